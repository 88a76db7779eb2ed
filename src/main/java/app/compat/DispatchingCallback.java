package app.compat;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputContentInfo;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.MediaService;
import com.lorleto.airplayer.R;
import com.lorleto.airplayer.fragment.BottomFragment;
import com.lorleto.airplayer.widget.AppWidgetReceiver;

import app.adapter.MediaListAdapter;
import app.library.TaskRunner;
import app.playback.PlaybackHelper;
import app.ui.AlbumDetailFragment;
import app.ui.FolderFragment;
import app.ui.SelectionBarFragment;
import app.ui.TrackListFragment;

import bytes.BytesWrapper;
import config.ConfigStore;
import content.ContentPayload;
import content.ViewHelper;
import data.LibraryData;
import events.EventStore;
import events.StoreAction;
import input.CommitContentListener;
import input.InputContent;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Callback shared by several owners; {@code kind} selects the behaviour of {@link #c(Object)}. */
public final class DispatchingCallback implements
        TaskRunner.ResultCallback2, CommitContentListener,
        ConfigStore.ConfigListener, androidx.lifecycle.r_2,
        EventStore.EventStoreListener {

    public final int kind;
    public final Object target;

    public DispatchingCallback(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final boolean onCommitContent(InputContent inputContent, int flags, Bundle bundle) {
        // For this path, target must be the View that receives the committed content.
        final View view = (View) this.target;
        final int sdk = Build.VERSION.SDK_INT;
        boolean z = false;
        // From API 25, when flag bit 1 is set, the URI permission is requested first. If that
        // throws, the content is refused with false before anything reaches the view.
        if (sdk >= 25 && (flags & 1) != 0) {
            try {
                inputContent.impl.requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return z;
            }
            final InputContentInfo info = (InputContentInfo) inputContent.impl.getInfo();
            // The caller's Bundle is copied, never modified, before the content info is added.
            if (bundle == null) {
                bundle = new Bundle();
            } else {
                bundle = new Bundle(bundle);
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info);
        }
        ClipData clipData = new ClipData(inputContent.impl.getDescription(),
                new ClipData.Item(inputContent.impl.getContentUri()));
        ContentPayload.Builder builder;
        // From API 31 the platform builder is used. Both builders get the same clip, link URI and
        // extras.
        if (sdk >= 31) {
            builder = new ContentPayload.PlatformBuilder(clipData, 2);
        } else {
            builder = new ContentPayload.CompatBuilder(clipData, 2);
        }
        builder.setLinkUri(inputContent.impl.getLinkUri());
        builder.setExtras(bundle);
        // True is returned only when receiveContent returns null. Any non-null result reports
        // false.
        if (ViewHelper.receiveContent(view, builder.build()) == null) {
            z = true;
        }
        return z;
    }

    @Override
    public final void onResult(Object queryResult) {
        // For this path, target must be LibraryData. The saved playback state comes from target,
        // and queryResult is only cast.
        final LibraryData data = (LibraryData) this.target;
        final LibraryData result = (LibraryData) queryResult;
        final TaskRunner taskRunner = PlaybackHelper.taskRunner;
        // Queues and position are restored before playIndex or setProgress runs below.
        PlaybackHelper.setPlayQueue(data.playQueue, data.playQueueOption);
        PlaybackHelper.setQueue(data.queue, data.queueOption);
        PlaybackHelper.setQueuePosition(data.queuePosition, data.queueOption);
        // resumeOnPrepare is set only when the service exists and is not already playing. The
        // second argument to playIndex is whether the service exists.
        if (data.wasPlaying) {
            final MediaService mediaService = MediaService.instance;
            if (mediaService != null && !PlaybackHelper.isPlaying()) {
                mediaService.resumeOnPrepare = true;
            }
            PlaybackHelper.playIndex(data.queuePosition, mediaService != null);
        } else {
            PlaybackHelper.setProgress(data.progress, false);
        }
        final App app = App.instance;
        // stateRestored is set before any widget broadcast goes out.
        app.stateRestored = true;
        final String action = app.pendingWidgetAction;
        // With no pending widget action, widgets just get an update. Otherwise, a toggle first
        // sends the exclude broadcast. Then the pending action goes explicitly to
        // AppWidgetReceiver and is cleared, so it runs once.
        if (action == null) {
            PlaybackHelper.sendWidgetBroadcast("com.lorleto.airplayer.ACTION_WIDGET_UPDATE");
        } else {
            if (action.equals("com.lorleto.airplayer.ACTION_WIDGET_TOGGLE")) {
                PlaybackHelper.sendWidgetBroadcast("com.lorleto.airplayer.ACTION_WIDGET_EXCLUDE_TRACK_PLAYING");
            }
            final String widgetAction = App.instance.pendingWidgetAction;
            final Intent widgetIntent = new Intent();
            widgetIntent.setComponent(new ComponentName(App.instance, AppWidgetReceiver.class));
            widgetIntent.setAction(widgetAction);
            App.instance.sendBroadcast(widgetIntent);
            App.instance.pendingWidgetAction = null;
        }

        // This is sent in both branches, after the widget broadcasts.
        App.instance.sendBroadcast(new Intent("com.lorleto.airplayer.ACTION_AA_NOTIFY"));
    }

    @Override
    public final void c(Object object) {
        // Kinds 3, 5 and the default differ only in fragment type; each marks the given Integer as
        // the playing position in that fragment's adapter. Kind 4 needs a non-null Boolean: true
        // shows pause, false shows play. Kind 6 clears the selection.
        switch (this.kind) {
            default:
                /* app.ui.TrackListFragment */
                final TrackListFragment trackListFragment = (TrackListFragment) this.target;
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
                bottomFragment.playPauseButton.setImageResource(b ? R.drawable.ic_pause : R.drawable.ic_play);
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
                final int keyDefault = SelectionBarFragment.DEFAULT_MODE;
                selectionBarFragment.clearSelection();
                return;
        }
    }

    @Override
    public final Object execute() {
        // For this path, target must be a StoreAction. Its result is returned unchanged.
        return ((StoreAction) target).perform();
    }

    @Override
    public final Object apply(Object obj) {
        final Map map = (Map) this.target;
        // Reads from the cursor's current position to its end and groups rows by the long in
        // column 0. For example, rows (7,a,b), (7,c,d) and (9,e,f) give 7 → {(a,b),(c,d)} and 9 →
        // {(e,f)}. Always returns null, and the map is filled in place.
        final Cursor cursor = (Cursor) obj;
        final BytesWrapper bytesWrapper = EventStore.bytesWrapper;
        while (cursor.moveToNext()) {
            final long id = cursor.getLong(0);
            // id is boxed to Long here, so the map must use Long keys. Integer keys would never
            // match and would create duplicate groups.
            Set hashSet = (Set) map.get(id);
            if (hashSet == null) {
                hashSet = new HashSet();
                map.put(id, hashSet);
            }
            hashSet.add(new EventStore.Entry(cursor.getString(1), cursor.getString(2)));
        }
        return null;
    }
}
