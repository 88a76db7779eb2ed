package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.viewpager2.widget.ViewPager2;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.lorleto.airplayer.fragment.BottomFragment;

import app.adapter.HiddenFolderAdapter;
import app.adapter.TrackSliderAdapter;
import app.diff.FolderDiffCallback;
import app.library.TaskRunner;
import app.model.Album;
import app.model.Playlist;
import app.model.Track;
import app.playback.PlaybackHelper;
import app.playback.QueueCursorMapper;
import config.ConfigStore;
import encoding.BytesWrapper;
import events.Event;
import events.EventPayload;
import events.EventRecord;
import events.EventRecordImpl;
import eventstore.EventItem;
import eventstore.EventStore;
import scheduling.EventScheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * What first, second and third hold depends on which interface method is called, and for
 * onChanged(Object) on kind. Wrong types throw ClassCastException.
 */
public final class ActionCallback implements Observer<Object>, TaskRunner.ResultCallback, ConfigStore.ConfigListener, EventStore.EventStoreListener {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public ActionCallback(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Each row becomes an EventItem appended to events, and null is returned. Columns: 0 id, 1
     * key, 2 timestamp, 3 sequence, 4 encoding, 5 inline bytes, 6 optional status, 7 inline flag.
     */
    @Override
    public Object apply(Object arg) {
        EventStore store = (EventStore) this.first;
        List<EventItem> events = (List<EventItem>) this.second;
        Event event = (Event) this.third;
        Cursor cursor = (Cursor) arg;
        BytesWrapper EMPTY = EventStore.EMPTY;
        while (cursor.moveToNext()) {
            long eventId = cursor.getLong(0);
            boolean isInline = cursor.getInt(7) != 0;
            EventRecord.EventRecordBuilder builder = EventRecord.builder();
            builder.setKey(cursor.getString(1));
            builder.setTimestamp(cursor.getLong(2));
            builder.setSequence(cursor.getLong(3));

            if (isInline) {
                String payload = cursor.getString(4);
                // A null encoding column becomes EventStore.EMPTY, and the bytes come straight
                // from column 5.
                EventPayload inlinePayload = new EventPayload(payload == null ? EventStore.EMPTY : new BytesWrapper(payload), cursor.getBlob(5));
                ((EventRecordImpl.Builder) builder).payload = inlinePayload;
            } else {
                String stringData = cursor.getString(4);
                BytesWrapper encoding = stringData == null ? EventStore.EMPTY : new BytesWrapper(stringData);

                // Payload stored in chunks in a separate table
                SQLiteDatabase db = store.getDatabase();
                // Ordering by sequence_num keeps the chunks in stored order before they are merged
                // into one array.
                Cursor chunksCursor = db.query(
                        "event_payloads",
                        new String[]{"bytes"},
                        "event_id = ?",
                        new String[]{String.valueOf(eventId)},
                        null,
                        null,
                        "sequence_num"
                );

                byte[] chunkedData = (byte[]) EventStore.mapBlob(chunksCursor, QueueCursorMapper.blobMerger);
                ((EventRecordImpl.Builder) builder).payload = new EventPayload(encoding, chunkedData);
            }

            // status is set only when column 6 is not null. Otherwise the builder keeps its
            // default.
            if (!cursor.isNull(6)) {
                Integer status = cursor.getInt(6);
                ((EventRecordImpl.Builder) builder).status = status;
            }

            EventRecord record = builder.build();
            events.add(new EventItem(eventId, event, record));
        }
        return null;
    }

    @Override
    public void onResult(Object result) {
        // first is the fragment, second the target playlist, third the tracks that were being
        // added.
        PlaylistsFragment fragment = (PlaylistsFragment) this.first;
        Playlist playlist = (Playlist) this.second;
        List<Track> trackList = (List<Track>) this.third;
        Boolean success = (Boolean) result;
        int noId = PlaylistsFragment.NO_ID;

        if (success) {
            PlaybackHelper.notifyAndroidAuto(App.instance.playlists.getValue(), true);
        } else {
            Context ctx = fragment.context;
            TaskRunner taskRunner = PlaybackHelper.albumArtQueue;
            int trackCount = trackList.size();
            String error;

            // One track is named by title. Several are counted: 3 tracks give "3 <message>
            // '<playlist>'".
            if (trackCount == 1) {
                error = String.format(Locale.getDefault(),
                        "'%s' " + App.instance.getString(R.string.could_not_be_added_to_playlist_lower) + " '%s'",
                        (String) trackList.get(0).title, (String) playlist.title);
            } else {
                error = String.format(Locale.getDefault(),
                        "%s " + App.instance.getString(R.string.tracks_could_not_be_added_to_playlist_lower) + " '%s'",
                        trackCount, (String) playlist.title);
            }

            PlaybackHelper.showErrorSnackbar(ctx, error).l();
        }
    }

    @Override
    public void onChanged(Object arg) {
        switch (kind) {
            case 0: {
                Object second = this.second;
                Object third = this.third;
                LinkedHashMap<Long, Album> map = (LinkedHashMap<Long, Album>) arg;
                AlbumListFragment fragment = (AlbumListFragment) this.first;
                TextView emptyText = (TextView) second;
                ProgressBar progress = (ProgressBar) third;
                ArrayList<Album> albums = new ArrayList<>(map.values());
                fragment.adapter.submitList(albums);
                PlaybackHelper.updateEmptyState(fragment.adapter.getItemCount(), emptyText, progress);
                break;
            }
            case 1: {
                List<Track> tracks = (List<Track>) arg;
                BottomFragment fragment = (BottomFragment) this.first;
                View container = (View) this.second;
                ViewPager2 pager = (ViewPager2) this.third;
                int defaultIndex = BottomFragment.defaultIndex;
                // An empty queue hides the bar and resets its colour. The pager is still updated
                // below.
                if (tracks.size() == 0) {
                    container.setVisibility(View.GONE);
                    container.setBackgroundColor(fragment.defaultBackgroundColour);
                }
                // The page callback is off during the swap, so any page change caused by
                // notifyDataSetChanged is not reported to the fragment.
                pager.unregisterOnPageChangeCallback(fragment.pageChangeListener);
                TrackSliderAdapter sliderAdapter = fragment.trackAdapter;
                sliderAdapter.tracks = tracks;
                sliderAdapter.notifyDataSetChanged();
                pager.registerOnPageChangeCallback(fragment.pageChangeListener);
                break;
            }
            default: {
                LinkedHashSet uriSet = (LinkedHashSet) arg;
                HiddenFoldersFragment fragment = (HiddenFoldersFragment) this.first;
                TextView emptyText = (TextView) this.second;
                ProgressBar progress = (ProgressBar) this.third;
                // Selection is cleared before the diff because row positions may shift.
                fragment.hiddenAdapter.clearSelection();
                HiddenFolderAdapter adapter = fragment.hiddenAdapter;
                List oldList = adapter.folders;
                ArrayList newList = new ArrayList<>(uriSet);
                // The diff compares the old and new lists. folders is replaced before dispatch so
                // the adapter binds from the new list.
                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new FolderDiffCallback(oldList, newList));
                adapter.folders = newList;
                diffResult.dispatchUpdatesTo(adapter);

                fragment.updateRemoveButton();
                // INVISIBLE hides the button but keeps its layout space.
                int visibility = fragment.hiddenAdapter.getItemCount() > 0 ? View.VISIBLE : View.INVISIBLE;
                fragment.selectAllButton.setVisibility(visibility);
                PlaybackHelper.updateEmptyState(fragment.hiddenAdapter.getItemCount(), emptyText, progress);
                break;
            }
        }
    }

    @Override
    public Object onChanged() {
        EventScheduler eventStore = (EventScheduler) this.first;
        Event event = (Event) this.second;
        EventRecord record = (EventRecord) this.third;
        // The record is written before the event is dispatched.
        eventStore.writer.write(event, record);
        eventStore.dispatcher.dispatch(event, 1);
        return null;
    }
}
