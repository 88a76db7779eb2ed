/*
 * Forwards seek bar moves for one equalizer band to the owning fragment's equalizer, turning
 * progress into a band level by adding the band's minimum level.
 */
package app.ui;

import android.widget.SeekBar;

public class EqualizerBandListener implements SeekBar.OnSeekBarChangeListener {

    public final short band, minLevel;
    public final EqualizerFragment owner;

    public EqualizerBandListener(EqualizerFragment owner, short i, short minLevel) {
        this.owner = owner;
        this.band = i;
        this.minLevel = minLevel;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress starts at zero while levels start at minLevel, so with minLevel -1500, progress
        // 0 sets -1500 and progress 1500 sets 0; updates from code and from the user are applied
        // alike.
        owner.equalizer.setBandLevel(band, (short) (progress + minLevel));
    }
}
