package app.playback;

import android.database.Cursor;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import java.util.ArrayList;

import persistence.EventStore;
import queue.QueueState;
import sync.SyncException;
import app.library.TaskRunner;
import wrapper.BytesWrapper;

public final class QueueCursorMapper implements TaskRunner.ResultCallback2, EventStore.EventStoreListener {
    /**
     * Shared stateless instances; kind picks the branch in onResult or apply.
     */
    public static final QueueCursorMapper queueWriter = new QueueCursorMapper(0);
    public static final QueueCursorMapper stateRestorer = new QueueCursorMapper(1);
    public static final QueueCursorMapper unshuffledQueueWriter = new QueueCursorMapper(2);
    public static final QueueCursorMapper longReader = new QueueCursorMapper(4);
    public static final QueueCursorMapper lockTimeoutMapper = new QueueCursorMapper(5);
    public static final QueueCursorMapper blobMerger = new QueueCursorMapper(6);

    public final int kind;

    @Override
    public void onResult(final Object o) {
        switch (kind) {
            case 0: {
                final String s = (String) o;
                // Kind 0 stores the shuffled queue and the default branch stores the unshuffled
                // one, under separate preference keys.
                App.instance.preferences.edit().putString(App.instance.getString(R.string.preference_queue), s).apply();
                return;
            }
            case 1: {
                final QueueState queueState = (QueueState) o;
                // Shuffle mode and both queues are restored before playIndex(0) runs, so it sees
                // the restored queues.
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

    @Override
    public Object apply(final Object o) {
        switch (kind) {
            // The first pass sizes the result exactly and the second copies rows in cursor order.
            // Blobs of 3 and 5 bytes give an 8-byte array, with the second starting at offset 3.
            // No rows give an empty array.
            default: {
                // Concatenate the blob column of every row into one array
                final Cursor cursor = (Cursor) o;
                final BytesWrapper bytesWrapper = EventStore.defaultWrapper;
                final ArrayList<byte[]> list = new ArrayList<byte[]>();
                int n = 0;
                while (cursor.moveToNext()) {
                    final byte[] blob = cursor.getBlob(0);
                    list.add(blob);
                    // A total above Integer.MAX_VALUE overflows n and makes the allocation below
                    // fail.
                    n += blob.length;
                }
                final byte[] array = new byte[n];
                int n2 = 0;
                for (int i = 0; i < list.size(); ++i) {
                    final byte[] src = list.get(i);
                    System.arraycopy(src, 0, array, n2, src.length);
                    n2 += src.length;
                }
                return array;
            }
            case 5: {
                final Throwable t = (Throwable) o;
                final BytesWrapper bytesWrapper2 = EventStore.defaultWrapper;
                // This branch never returns; the cause is kept on the SyncException.
                throw new SyncException("Timed out while trying to acquire the lock.", t);
            }
            case 4: {
                final Cursor cursor2 = (Cursor) o;
                final BytesWrapper bytesWrapper3 = EventStore.defaultWrapper;
                // Only the first row's first column is read, and an empty cursor yields 0.
                return cursor2.moveToNext() ? cursor2.getLong(0) : 0L;
            }
        }
    }

    public QueueCursorMapper(final int kind) {
        this.kind = kind;
    }
}
