/*
 * Reacts to LiveData changes for a QueueFragment, with kind choosing how the value is read. Kind 0
 * takes a new queue list and either leaves the screen when the queue is empty or refreshes the
 * adapter and its empty state; any other kind takes a Boolean and passes it to the adapter's
 * playing state.
 */
package app.ui;

import androidx.lifecycle.Observer;

import java.util.List;

import app.playback.MediaActions;

public final class ChangeObserver implements Observer {
    public final QueueFragment owner;
    public final int kind;

    public ChangeObserver(QueueFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onChanged(Object value) {
        switch (kind) {
            case 0:
                QueueFragment queueFragment = owner;
                List items = (List) value;
                int queueSize = MediaActions.getQueueSize();
                // An empty playback queue pops the back stack instead of showing an empty list, so
                // nothing is submitted in that case.
                if (queueSize == 0) {
                    MediaActions.popBackStack(queueFragment.context);
                    return;
                }

                // Submit the new list if different
                if (!items.equals(queueFragment.adapter.items)) {
                    queueFragment.adapter.submitList(items);
                    MediaActions.showEmptyState(queueFragment.adapter.getItemCount(),
                            queueFragment.emptyView, queueFragment.progressBar);
                } else {
                    MediaActions.showEmptyState(queueFragment.adapter.getItemCount(),
                            queueFragment.emptyView, queueFragment.progressBar);
                }
                return;

            default:
                QueueFragment playingFragment = owner;
                Boolean checked = (Boolean) value;
                playingFragment.adapter.setPlayingState(checked, playingFragment.adapter.items, true);
                return;

        }
    }
}
