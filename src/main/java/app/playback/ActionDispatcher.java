package app.playback;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.lorleto.airplayer.widget.AppWidget;
import com.google.android.material.textfield.TextInputLayout;

import app.library.LibraryDataTask;
import app.library.TaskRunner;
import app.model.Album;
import app.model.Artist;
import app.model.Folder;
import app.model.LibraryData;
import app.model.QueueState;
import app.model.Track;
import app.palette.PaletteResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One class serves several callback interfaces. The kind given at construction picks which branch
 * apply or accept runs, and the instances carry no other state.
 */
public final class ActionDispatcher implements TaskRunner.ResultCallback2, r4.n_2.a_2, TextInputLayout.f_2
{
    /**
     * Shared instances, one per kind. They hold no mutable state, so they can be reused freely.
     */
    public static final ActionDispatcher handler0 = new ActionDispatcher(0);
    public static final ActionDispatcher handler1 = new ActionDispatcher(1);
    public static final ActionDispatcher handler2 = new ActionDispatcher(2);
    public static final ActionDispatcher handler3 = new ActionDispatcher(3);
    public static final ActionDispatcher handler4 = new ActionDispatcher(4);
    public static final ActionDispatcher handler5 = new ActionDispatcher(5);
    public static final ActionDispatcher handler6 = new ActionDispatcher(6);
    public static final ActionDispatcher handler7 = new ActionDispatcher(7);
    public static final ActionDispatcher handler8 = new ActionDispatcher(8);
    public static final ActionDispatcher handler9 = new ActionDispatcher(9);
    public static final ActionDispatcher handler10 = new ActionDispatcher(10);
    public static final ActionDispatcher handler11 = new ActionDispatcher(11);
    public static final ActionDispatcher handler12 = new ActionDispatcher(12);
    public static final ActionDispatcher handler13 = new ActionDispatcher(13);
    // Selects which handler runs
    public final int kind;

    @Override
    public final Object apply(Object value)
    {
        int kind = this.kind;
        boolean found = false;
        Long none = null;
        switch (kind)
        {
            case 7:
            {
                // Loads the transport contexts that still have events
                SQLiteDatabase database = (SQLiteDatabase) value;
                h4.b_2 encoding = r4.n_2.h;
                // The join keeps only contexts that have at least one event. DISTINCT stops a
                // context with several events from appearing once per event. Rows are turned into
                // objects by handler9, which reads columns 1 to 3 of this query.
                return (List) r4.n_2.p(database.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0]), handler9);
            }

            case 8:
            {
                Throwable error = (Throwable) value;
                h4.b_2 encoding = r4.n_2.h;
                // Always throws. The original error is kept as the cause.
                throw new s4.a_2("Timed out while trying to open db.", error);
            }

            case 9:
            {
                // Column order follows the kind 7 query: 1 is backend_name, 2 is priority and 3 is
                // extras. Column 0 (_id) is not read.
                Cursor cursor = (Cursor) value;
                h4.b_2 encoding = r4.n_2.h;
                ArrayList list = new ArrayList<>();
                while (cursor.moveToNext())
                {
                    k4.q_2.a_2 builder = k4.q_2.a();
                    builder.a(cursor.getString(1));
                    h4.d_2 priority = u4.a_2.b(cursor.getInt(2));
                    k4.i_2.a_2 contextBuilder = (k4.i_2.a_2) builder;
                    contextBuilder.c = priority;
                    String extras = cursor.getString(3);
                    // A null extras column stays null. Otherwise the text is decoded as Base64
                    // with default flags.
                    contextBuilder.b = extras == null ? null : Base64.decode(extras, 0);
                    list.add(contextBuilder.b());
                }
                return list;
            }

            case 10:
            {
                Cursor cursor = (Cursor) value;
                h4.b_2 encoding = r4.n_2.h;
                // Returns the first column of the first row, or null when the cursor has no rows.
                return cursor.moveToNext() ? Long.valueOf(cursor.getLong(0)) : none;
            }

            case 11:
            {
                Cursor cursor = (Cursor) value;
                h4.b_2 encoding = r4.n_2.h;
                // True when the cursor has at least one row. The cursor position is not moved.
                return cursor.getCount() > 0 ? true : found;
            }

            default:
                return ((Cursor) value).moveToNext();
        }
    }

    @Override
    public final void accept(Object value)
    {
        switch (kind)
        {
            case 0:
            {
                QueueState result = (QueueState) value;
                // The loaded queue is applied only while shuffle mode is non-zero. Otherwise the
                // result is dropped.
                if (MediaActions.getShuffleMode() != 0)
                {
                    MediaActions.setPlayQueue(result.playQueue, true);
                    MediaActions.setQueue(result.queue, true);
                    // Playback position restarts at the first entry of the new queue.
                    MediaActions.setQueuePosition(0, true);
                }
                return;
            }

            case 1:
                MediaActions.setPlaybackListener((PaletteResult) value);
                return;

            case 2:
            {
                LibraryData result = (LibraryData) value;
                TaskRunner taskQueue = MediaActions.albumArtTaskQueue;
                // Memory is updated collection by collection before the follow-up task is queued
                // on the last line, so that task is submitted only after all these values are set.
                MediaActions.saveHiddenFolders(result.hiddenFolders, false);
                LinkedHashMap<String, Folder> folders = result.folders;
                App.instance.folders.j(folders);
                LinkedHashMap<Long, Album> albums = result.albums;
                App.instance.albums.j(albums);
                LinkedHashMap<Long, Artist> artists = result.artists;
                App.instance.artists.j(artists);
                App app = App.instance;
                app.librarySummary = result.summary;
                app.libraryDetails = result.details;
                LinkedHashMap<Long, Track> tracks = result.tracks;
                app.tracks.j(tracks);
                MediaActions.notifyAndroidAuto(result.playlists, false);
                MediaActions.libraryTaskQueue.submit(new LibraryDataTask(result, 2), new c0.b_2(result, 2));
                return;
            }

            case 3:
            {
                String value1 = (String) value;
                TaskRunner taskQueue = MediaActions.albumArtTaskQueue;
                // Writes the hidden folder string under its preference key, then rescans albums so
                // the new list takes effect. apply() writes to disk asynchronously.
                App.instance.preferences.edit().putString(App.instance.getString(R.string.preference_hidden_folders), value1).apply();
                MediaActions.applyAlbumScan();
                return;
            }

            case 4:
                MediaActions.notifyAndroidAuto((LinkedHashMap) value, true);
                return;

            default:
            {
                Void unused = (Void) value;
                int widgetState = AppWidget.widgetState;
                return;
            }
        }
    }

    public ActionDispatcher(int i)
    {
        kind = i;
    }
}
