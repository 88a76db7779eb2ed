/*
 * Loads every track and then starts loading the rest of the library. onPreExecute flags tracks as
 * loading, doInBackground queries the songs, and onPostExecute stores a copy, notifies the tracks
 * listeners, then launches the album, artist, folder, playlist and queue-restore tasks.
 */
package app.tasks;

import android.os.AsyncTask;

import app.player.AppSettings;
import app.music.query.SongLists;
import app.model.Track;

import com.lorleto.airplayer.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Async task that loads the list of tracks, then starts loading
 * the rest of the library and restoring the queue.
 *
 */
public class LoadTracksTask extends AsyncTask<Void, Void, List<Track>> {

   public AppSettings mStore;

   public LoadTracksTask() {

      mStore = AppSettings.getInstance();
   }

   @Override
   public void onPreExecute() {

      super.onPreExecute();
      mStore.loadingTracks = true;
   }

   @Override
   public List<Track> doInBackground(Void... params) {

      return SongLists.querySongs(App.instance, null);
   }

   @Override
   public void onPostExecute(List<Track> result) {

      super.onPostExecute(result);
      mStore.tracksLoaded = true;
      mStore.tracks = new ArrayList<Track>(result);
      mStore.notifyListeners("LISTENER_TRACKS");

      // One empty argument array serves all five launches, since none of these tasks reads its
      // parameters.
      Void[] emptyArray = new Void[]{};

      // Load albums, artists, folders and playlists and restore the queue in parallel:
      LoadAlbumsTask loadAlbums = new LoadAlbumsTask();
      // THREAD_POOL_EXECUTOR lets the five tasks run at the same time instead of one after another
      // as plain execute would; they start only after mStore.tracks is filled, which the folder
      // and queue-restore tasks read.
      loadAlbums.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, emptyArray);

      LoadArtistsTask loadArtists = new LoadArtistsTask();
      loadArtists.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, emptyArray);

      LoadFoldersTask loadFolders = new LoadFoldersTask();
      loadFolders.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, emptyArray);

      LoadPlaylistsTask loadPlaylists = new LoadPlaylistsTask();
      loadPlaylists.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, emptyArray);

      RestoreQueueTask restoreQueue = new RestoreQueueTask();
      restoreQueue.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, emptyArray);
   }
}
