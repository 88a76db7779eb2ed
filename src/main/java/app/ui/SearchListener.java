/*
 * Handles change keys for the search screen. While paused it queues the key in the view model's
 * pendingKeys. Otherwise a tracks key reruns the search and shows the results, and a queue-index
 * key refreshes the adapter.
 */
package app.ui;

import callback.StringCallback;

public class SearchListener implements StringCallback {

    public final SearchFragment fragment;

    public SearchListener(SearchFragment fragment) {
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
            case "LISTENER_TRACKS":
                fragment.showTracks(fragment.searchTracks());
                break;
            case "LISTENER_QUEUE_INDEX":
                fragment.adapter.refresh();
                break;
        }
    }
}
