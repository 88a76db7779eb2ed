/*
 * Routes events to QueueFragment: they are queued in its view model while it is stopped. Otherwise
 * "LISTENER_QUEUE" redraws from appState.queue, and "LISTENER_QUEUE_INDEX" only refreshes the
 * adapter.
 */
package app.ui;

import callback.StringCallback;

public class QueueListener implements StringCallback {

    public final QueueFragment fragment;

    public QueueListener(QueueFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void accept(String event) {
        if (fragment.stopped) {
            fragment.viewModel.pendingEvents.add(event);
        } else {
            switch (event) {
                case "LISTENER_QUEUE":
                    fragment.showTracks(fragment.appState.queue);
                    break;
                case "LISTENER_QUEUE_INDEX":
                    fragment.adapter.refresh();
                    break;
            }
        }
    }
}
