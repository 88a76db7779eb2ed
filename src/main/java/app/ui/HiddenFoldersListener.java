/*
 * Forwards app-state event keys to the hidden-folders fragment. While the fragment is in the
 * background, each key is queued in the view model's eventKeys. Otherwise the hidden-folders key
 * reloads the folder list from appState.
 */
package app.ui;

import callback.StringCallback;

public class HiddenFoldersListener implements StringCallback {
    public final HiddenFoldersFragment fragment;

    @Override
    public void accept(String event) {
        // Keep events for later while the fragment is stopped
        if (fragment.inBackground) {
            fragment.viewModel.eventKeys.add(event);
            return;
        }
        switch (event) {
            case "LISTENER_HIDDEN_FOLDERS":
                fragment.updateFolders(fragment.appState.hiddenFolders);
                break;
        }
    }

    public HiddenFoldersListener(HiddenFoldersFragment fragment) {
        this.fragment = fragment;
    }
}
