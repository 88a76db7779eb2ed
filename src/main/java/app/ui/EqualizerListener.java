/*
 * Applies settings change keys to an EqualizerFragment. While the fragment is stopped, each key is
 * queued in its view model for replay on resume; otherwise the key selects which control is
 * refreshed from the settings.
 */
package app.ui;

import callback.StringCallback;

public class EqualizerListener implements StringCallback
{
    public final EqualizerFragment owner;

    public EqualizerListener(EqualizerFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void accept(String key)
    {
        if(owner.stopped)
        {
            owner.viewModel.pendingEvents.add(key);
            return;
        }

        switch(key)
        {
            case "LISTENER_EQUALIZER_POSITION":
            {
                // Null until onCreateView has built the views.
                if(owner.presetSpinner != null)
                {
                    int position = owner.settings.equalizerPreset;

                    // A preset index beyond the spinner's items is ignored: with 5 presets,
                    // position 5 leaves the selection as it is.
                    if(position < owner.presetSpinner.getAdapter().getCount())
                    {
                        owner.presetSpinner.setSelection(position);
                    }
                }
            }
            break;

            case "LISTENER_EQUALIZER_ENABLED":
            {
                if(owner.enableSwitch != null)
                {
                    owner.enableSwitch.setChecked(owner.settings.equalizerEnabled);
                }
            }
            break;

            case "LISTENER_BASS_STRENGTH":
            {
                owner.updateBass();
            }
            break;

            case "LISTENER_VIRTUALIZER_STRENGTH":
            {
                owner.updateVirtualizer();
            }
            break;
        }
    }
}
