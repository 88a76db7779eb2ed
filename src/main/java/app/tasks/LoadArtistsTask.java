/*
 * Queries the artist library off the main thread and, back on the main thread, stores a copy of
 * the result in the shared AppSettings store, marks artists as loaded and notifies the artists
 * listeners.
 */
package app.tasks;

import android.os.AsyncTask;

import app.player.AppSettings;
import app.music.query.ArtistQuery;
import app.model.Artist;

import com.lorleto.airplayer.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Async task that loads the list of artists and publishes it to the shared store.
 */
public class LoadArtistsTask extends AsyncTask<Void, Void, List<Artist>> {

   public AppSettings mStore;

   public LoadArtistsTask() {

      mStore = AppSettings.getInstance();
   }

   @Override
   public void onPreExecute() {

      super.onPreExecute();
   }

   @Override
   public List<Artist> doInBackground(Void... params) {

      return ArtistQuery.queryArtists(App.instance);
   }

   @Override
   public void onPostExecute(List<Artist> result) {

      super.onPostExecute(result);
      // The flag is set before notifying, so listeners already see artists as loaded.
      mStore.artistsLoaded = true;
      mStore.artists = new ArrayList<Artist>(result);
      mStore.notifyListeners("LISTENER_ARTISTS");
   }
}
