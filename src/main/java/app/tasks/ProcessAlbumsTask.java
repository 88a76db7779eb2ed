/*
 * Builds a play queue from the given albums off the main thread, then starts playback with both
 * its normal and its shuffled order.
 */
package app.tasks;

import android.os.AsyncTask;

import app.music.query.SongLists;
import app.model.Album;
import app.model.AlbumSelection;
import app.playback.PlaybackHelper;

import java.util.ArrayList;
import java.util.List;

public class ProcessAlbumsTask extends AsyncTask<Void, Void, AlbumSelection> {

   public List<Album> mAlbums;

   public ProcessAlbumsTask(List<Album> albums) {
      // The list is copied so later changes to the caller's list cannot reach the background work.
      mAlbums = new ArrayList<Album>(albums);
   }

   @Override
   public AlbumSelection doInBackground(Void... params) {
      return SongLists.buildAlbumQueue(mAlbums);
   }

   @Override
   public void onPostExecute(AlbumSelection result) {
      super.onPostExecute(result);

      PlaybackHelper.playShuffledTracks(result.tracks, result.shuffledTracks);
   }
}
