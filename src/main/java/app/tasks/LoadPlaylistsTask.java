package app.tasks;

import android.os.AsyncTask;

import app.player.AppSettings;
import app.music.query.PlaylistQuery;
import app.model.Playlist;

import java.util.List;

/**
 * Async task that loads the list of saved playlists.
 *
 */
public class LoadPlaylistsTask extends AsyncTask<Void, Void, List<Playlist>> {

   public AppSettings mStore;

   public LoadPlaylistsTask() {

      mStore = AppSettings.getInstance();
   }

   @Override
   public void onPreExecute() {

      super.onPreExecute();
   }

   @Override
   public List<Playlist> doInBackground(Void... params) {

      // Runs on a worker thread; the store is only updated in onPostExecute.
      return PlaylistQuery.listPlaylists();
   }

   @Override
   public void onPostExecute(List<Playlist> result) {

      super.onPostExecute(result);
      // Set before updatePlaylists, so anything that call triggers already sees the playlists as
      // loaded.
      mStore.playlistsLoaded = true;
      mStore.updatePlaylists(result);
   }
}
