/*
 * Reacts to app-state event keys for the all-tracks fragment. While the fragment is stopped, each
 * key is queued in its pendingTrackIds. Otherwise a queue-index key refreshes the adapter and a
 * tracks key reloads the list from appState.
 */
package app.ui;

import callback.StringCallback;

public class AllTracksListener implements StringCallback {
    public final AllTracksFragment owner;

    public AllTracksListener(AllTracksFragment owner) {
        this.owner = owner;
    }

    @Override
    public void accept(String event) {
        // Keep events for later while the fragment is stopped
        if (this.owner.stopped) {
            this.owner.pendingTrackIds.add(event);
            return;
        }
        // Keys other than these two are ignored.
        switch (event) {
            case "LISTENER_QUEUE_INDEX":
                this.owner.adapter.refresh();
                break;
            case "LISTENER_TRACKS":
                this.owner.updateTracks(this.owner.appState.tracks);
                break;
        }
    }
}
