/*
 * Receives background task results that save or restore the play queue. Writers store a string
 * result in app preferences under one of two keys. The restorer rebuilds playback from a
 * QueueState.
 */
package app.playback;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import app.model.QueueState;
import app.library.TaskRunner;

public final class QueueCursorMapper implements TaskRunner.ResultCallback {
    /**
     * Shared stateless instances; kind picks the branch in onResult.
     */
    public static final QueueCursorMapper queueWriter = new QueueCursorMapper(0);
    public static final QueueCursorMapper stateRestorer = new QueueCursorMapper(1);
    public static final QueueCursorMapper unshuffledQueueWriter = new QueueCursorMapper(2);

    /**
     * 0 writes the queue key, 1 restores state, and any other value writes the unshuffled-queue
     * key.
     */
    public final int kind;

    @Override
    public void onResult(final Object o) {
        switch (kind) {
            case 0: {
                final String s = (String) o;
                // apply() commits the preference write asynchronously.
                App.instance.preferences.edit().putString(App.instance.getString(R.string.preference_queue), s).apply();
                return;
            }
            case 1: {
                final QueueState queueState = (QueueState) o;
                // The shuffle mode is set first, then the play queue and the queue are loaded with
                // their flags set to true, and playback starts at index 0.
                MediaActions.setShuffleModeValue(1);
                MediaActions.setPlayQueue(queueState.playQueue, true);
                MediaActions.setQueue(queueState.queue, true);
                MediaActions.playIndex(0, true);
                return;
            }
            default: {
                final String s = (String) o;
                App.instance.preferences.edit().putString(App.instance.getString(R.string.preference_queue_unshuffled), s).apply();
                return;
            }
        }
    }

    public QueueCursorMapper(final int kind) {
        this.kind = kind;
    }
}
