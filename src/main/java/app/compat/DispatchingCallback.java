/*
 * Applies a restored playback queue after a library scan and pushes observed values into UI
 * owners. As a TaskRunner result callback, onResult loads the restored QueueState into
 * MediaActions, then either resumes playback or restores the saved progress. It then marks the App
 * state as restored, sends or replays the widget action, and broadcasts a notify intent. As an
 * androidx Observer, onChanged uses kind, fixed at construction, to choose how to cast target and
 * the incoming value: an Integer marks an adapter's playing row, a Boolean switches the play/pause
 * icon, and any map clears a selection bar.
 */
package app.compat;

import android.content.ComponentName;
import android.content.Intent;

import androidx.lifecycle.Observer;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.MediaService;
import com.lorleto.airplayer.R;
import com.lorleto.airplayer.fragment.BottomFragment;
import com.lorleto.airplayer.widget.AppWidgetReceiver;

import app.adapter.MediaListAdapter;
import app.library.TaskRunner;
import app.model.QueueState;
import app.playback.MediaActions;
import app.ui.AlbumDetailFragment;
import app.ui.FolderFragment;
import app.ui.SelectionBarFragment;
import app.ui.TracksFragment;

import java.util.LinkedHashMap;

/**
 * Callback shared by several owners; {@code kind} selects the behaviour of
 * {@link #onChanged(Object)}. {@link #onResult(Object)} applies the queue restored after a
 * library scan.
 */
public final class DispatchingCallback implements
        TaskRunner.ResultCallback, Observer<Object> {

    /**
     * Chooses the onChanged branch. Values 3, 4, 5 and 6 have their own cases, and every other
     * value, including 0, falls to the default TracksFragment branch.
     */
    public final int kind;
    /**
     * Owner the callback acts on in onChanged. Its runtime type must match the branch that kind
     * selects, or the cast there throws ClassCastException; onResult does not read it.
     */
    public final Object target;

    public DispatchingCallback(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onResult(Object queryResult) {
        // For this path, target is the scanned LibraryData, and queryResult the playback state
        // that LibraryDataTask restored from it.
        final QueueState data = (QueueState) queryResult;
        // The play queue, queue and position are pushed in this order; the position reuses
        // saveQueue as its save flag rather than a flag of its own.
        MediaActions.setPlayQueue(data.playQueue, data.savePlayQueue);
        MediaActions.setQueue(data.queue, data.saveQueue);
        MediaActions.setQueuePosition(data.queuePosition, data.saveQueue);
        if (data.wasPlaying) {
            final MediaService mediaService = MediaService.instance;
            // resumeOnPrepare is raised only when a service exists and nothing is playing yet;
            // playIndex is then told whether a service instance was present at all.
            if (mediaService != null && !MediaActions.isPlaying()) {
                mediaService.resumeOnPrepare = true;
            }
            MediaActions.playIndex(data.queuePosition, mediaService != null);
        } else {
            // When playback was not running, only the saved progress is restored, with false as
            // the second argument.
            MediaActions.setProgress(data.progress, false);
        }
        final App app = App.instance;
        // Set before any widget broadcast below goes out.
        app.stateRestored = true;
        final String action = app.pendingWidgetAction;
        // With no pending action the widget is simply asked to update. Otherwise the stored action
        // is replayed to AppWidgetReceiver as an explicit broadcast and then cleared, so it is
        // sent once. A toggle action is preceded by the exclude-track broadcast.
        if (action == null) {
            MediaActions.sendWidgetBroadcast("com.lorleto.airplayer.ACTION_WIDGET_UPDATE");
        } else {
            if (action.equals("com.lorleto.airplayer.ACTION_WIDGET_TOGGLE")) {
                MediaActions.sendWidgetBroadcast("com.lorleto.airplayer.ACTION_WIDGET_EXCLUDE_TRACK_PLAYING");
            }
            final String widgetAction = App.instance.pendingWidgetAction;
            final Intent widgetIntent = new Intent();
            widgetIntent.setComponent(new ComponentName(App.instance, AppWidgetReceiver.class));
            widgetIntent.setAction(widgetAction);
            App.instance.sendBroadcast(widgetIntent);
            App.instance.pendingWidgetAction = null;
        }

        // Sent on both widget branches, after the queue and widget work.
        App.instance.sendBroadcast(new Intent("com.lorleto.airplayer.ACTION_AA_NOTIFY"));
    }

    @Override
    public final void onChanged(Object object) {
        // Each branch casts object to the type its owner sends: Integer for the three list
        // fragments, Boolean for the bottom bar, and LinkedHashMap for the selection bar. A value
        // of another type throws ClassCastException.
        switch (this.kind) {
            default:
                /* app.ui.TracksFragment */
                final TracksFragment trackListFragment = (TracksFragment) this.target;
                final Integer position = (Integer) object;
                final MediaListAdapter adapter = trackListFragment.adapter;
                adapter.setPlayingPosition(position, adapter.items, false);
                return;
            case 3:
                /* app.ui.AlbumDetailFragment */
                final AlbumDetailFragment albumDetailFragment = (AlbumDetailFragment) this.target;
                final Integer albumPosition = (Integer) object;
                final MediaListAdapter albumAdapter = albumDetailFragment.adapter;
                albumAdapter.setPlayingPosition(albumPosition, albumAdapter.items, false);
                return;
            case 4:
                /* com.lorleto.airplayer.fragment.BottomFragment */
                final BottomFragment bottomFragment = (BottomFragment) this.target;
                final Boolean b = (Boolean) object;
                final int defaultIndex = BottomFragment.defaultIndex;
                bottomFragment.getClass();
                // true shows the pause icon and false the play icon; a null Boolean would throw
                // NullPointerException on unboxing.
                bottomFragment.imageViewPlayPause.setImageResource(b ? R.drawable.ic_pause : R.drawable.ic_play);
                return;
            case 5:
                /* app.ui.FolderFragment */
                final FolderFragment folderFragment = (FolderFragment) this.target;
                final Integer folderPosition = (Integer) object;
                final MediaListAdapter folderAdapter = folderFragment.adapter;
                folderAdapter.setPlayingPosition(folderPosition, folderAdapter.items, false);
                return;
            case 6:
                final SelectionBarFragment selectionBarFragment = (SelectionBarFragment) this.target;
                final LinkedHashMap set = (LinkedHashMap) object;
                // Any change clears the selection, whatever the map holds.
                selectionBarFragment.clearSelection();
                return;
        }
    }
}
