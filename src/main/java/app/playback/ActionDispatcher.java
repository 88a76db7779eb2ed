/*
 * Receives the results of background jobs and applies them to playback and library state through
 * MediaActions and App.instance. Each kind has one shared instance in a static field, and onResult
 * casts the value to the type that kind expects: a QueueState, a PaletteResult, a LibraryData, a
 * String of hidden folders, or a playlist map. The media-scan branch publishes the scanned library
 * to App's observable holders. It then submits a follow-up LibraryDataTask, whose result comes
 * back through a DispatchingCallback.
 */
package app.playback;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import app.compat.DispatchingCallback;
import app.library.LibraryDataTask;
import app.library.TaskRunner;
import app.model.Album;
import app.model.Artist;
import app.model.Folder;
import app.model.LibraryData;
import app.model.QueueState;
import app.model.Track;
import app.palette.PaletteResult;

import java.util.LinkedHashMap;

/**
 * The result callback of the library, queue and artwork jobs. The kind given at construction picks
 * which branch onResult runs, and the instances carry no other state.
 */
public final class ActionDispatcher implements TaskRunner.ResultCallback
{
    public static final ActionDispatcher onQueueShuffled = new ActionDispatcher(0);
    public static final ActionDispatcher onArtworkLoaded = new ActionDispatcher(1);
    public static final ActionDispatcher onMediaScanned = new ActionDispatcher(2);
    public static final ActionDispatcher onHiddenFoldersSaved = new ActionDispatcher(3);
    public static final ActionDispatcher onPlaylistsScanned = new ActionDispatcher(4);
    /**
     * onWidgetUpdated has kind 5, which onResult sends to the default branch, where it returns
     * without acting.
     */
    public static final ActionDispatcher onWidgetUpdated = new ActionDispatcher(5);
    // Selects which handler runs
    public final int kind;

    @Override
    public final void onResult(Object value)
    {
        switch (kind)
        {
            case 0:
            {
                QueueState result = (QueueState) value;
                // The shuffled queue is applied only if shuffle is still on when the result
                // arrives; if shuffle was turned off in the meantime, the result is dropped. The
                // position is reset to 0 so that it indexes into the new order.
                if (MediaActions.getShuffleMode() != 0)
                {
                    MediaActions.setPlayQueue(result.playQueue, true);
                    MediaActions.setQueue(result.queue, true);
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
                MediaActions.saveHiddenFolders(result.hiddenFolders, false);
                LinkedHashMap<String, Folder> folders = result.folders;
                App.instance.folders.setValue(folders);
                LinkedHashMap<Long, Album> albums = result.albums;
                App.instance.albums.setValue(albums);
                LinkedHashMap<Long, Artist> artists = result.artists;
                App.instance.artists.setValue(artists);
                App app = App.instance;
                // tracksByPath and tracksByRelativePath are plain fields assigned without
                // notifying anyone, while folders, albums, artists and tracks go through setValue
                // to their observers.
                app.tracksByPath = result.tracksByPath;
                app.tracksByRelativePath = result.tracksByAlbumFileName;
                LinkedHashMap<Long, Track> tracks = result.tracksById;
                app.tracks.setValue(tracks);
                MediaActions.notifyAndroidAuto(result.playlists, false);
                // Kind 2 is passed both to the follow-up task and to its callback.
                MediaActions.libraryTaskQueue.submit(new LibraryDataTask(result, 2), new DispatchingCallback(result, 2));
                return;
            }

            case 3:
            {
                String value1 = (String) value;
                // Kind 3 stores the hidden-folder string under the preference key and then rescans
                // so the library follows the new hidden set; apply() updates the in-memory
                // preferences at once and writes to disk in the background.
                App.instance.preferences.edit().putString(App.instance.getString(R.string.preference_hidden_folders), value1).apply();
                MediaActions.scanMediaStore();
                return;
            }

            case 4:
                // Kind 4 takes a raw map of scanned playlists and passes true, unlike the false
                // passed after a full media scan.
                MediaActions.notifyAndroidAuto((LinkedHashMap) value, true);
                return;

            default:
            {
                return;
            }
        }
    }

    public ActionDispatcher(int i)
    {
        kind = i;
    }
}
