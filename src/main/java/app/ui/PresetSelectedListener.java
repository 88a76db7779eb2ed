/*
 * Responds to a preset chosen in the spinner. It saves the position only when it differs from the
 * equalizer's current preset, then moves every band's seek bar to that band's current level.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;

public class PresetSelectedListener implements AdapterView.OnItemSelectedListener {

    public final EqualizerFragment owner;

    public PresetSelectedListener(EqualizerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int preset, long id) {
        // Change preset
        if (owner.equalizer.getCurrentPreset() != (short) preset) {
            owner.settings.setEqualizerPosition(preset);
            // Saves equalizerPreset after setEqualizerPosition has run, so the stored value is the
            // one settings holds.
            owner.settings.editor.putInt("SHARED_PREFERENCES_EQUALIZER_POSITION", owner.settings.equalizerPreset).apply();
        }

        // Update the equalizer bands
        final short bands = owner.equalizer.getNumberOfBands();
        final short minLevel = owner.equalizer.getBandLevelRange()[0];

        for (short i = 0; i < bands; i++) {
            // Bands with no stored seek bar id, or whose view cannot be found in bandsContainer,
            // are skipped.
            final Integer id0 = owner.seekBarIds.get(i);
            if (id0 != null) {
                final SeekBar bar = owner.bandsContainer.findViewById(id0);

                if (bar != null)
                    bar.setProgress(owner.equalizer.getBandLevel(i) - minLevel);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
