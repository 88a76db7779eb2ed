/*
 * Queries the album library off the main thread and, back on the main thread, stores a copy of the
 * result in the shared AppSettings store, marks albums as loaded and notifies the albums
 * listeners.
 */
package app.tasks;

import android.os.AsyncTask;

import app.player.AppSettings;
import app.music.query.AlbumQuery;
import app.model.Album;

import com.lorleto.airplayer.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Async task that loads the list of albums and publishes it to the shared store.
 */
public class LoadAlbumsTask extends AsyncTask<Void, Void, List<Album>> {

   public AppSettings mStore;

   public LoadAlbumsTask() {

      mStore = AppSettings.getInstance();
   }

   @Override
   public void onPreExecute() {

      super.onPreExecute();
   }

   @Override
   public List<Album> doInBackground(Void... params) {

      return AlbumQuery.queryAlbums(App.instance);
   }

   @Override
   public void onPostExecute(List<Album> result) {

      super.onPostExecute(result);
      // The flag is set before notifying, so listeners already see albums as loaded.
      mStore.albumsLoaded = true;
      mStore.albums = new ArrayList<Album>(result);
      mStore.notifyListeners("LISTENER_ALBUMS");
   }
}
