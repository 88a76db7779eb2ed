/*
 * Updates the hidden-folders row of the settings list when its key arrives. While paused the key
 * goes to the view model's pendingKeys. Otherwise it finds that row's position and sets its shown
 * value to the number of hidden folders.
 */
package app.ui;

import com.lorleto.airplayer.R;
import media.player.app.model.SettingItem;
import callback.StringCallback;

import java.util.ArrayList;

public class SettingsListener implements StringCallback {

    public final SettingsFragment fragment;

    public SettingsListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void accept(String key) {
        // Add request to pending requests if the fragment is stopped
        if (fragment.paused) {
            fragment.queueViewModel.pendingKeys.add(key);
            return;
        }

        switch (key) {
            case "LISTENER_HIDDEN_FOLDERS":
                // The items list is replaced by a copy before it is scanned.
                fragment.items = new ArrayList<>(fragment.items);
                int position = 0;

                // Counts rows until the first one with the hidden-folders id; if none matches,
                // position ends equal to the list size.
                for (SettingItem item : fragment.items) {
                    if (item.id == R.id.setting_hidden_folders)
                        break;

                    position++;
                }

                // No hidden folders setting found
                if (position == fragment.items.size())
                    position = -1;

                if (position != -1) {
                    // The value is the hidden folder count as text, such as "2", written at the
                    // same position in adapter.settings and then redrawn.
                    fragment.adapter.settings.get(position).value = Integer.toString(fragment.playerState.hiddenFolders.size());
                    fragment.adapter.notifyItemChanged(position);
                }

                break;
        }
    }
}
