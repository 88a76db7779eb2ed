/*
 * Builds a play queue from the given artists off the main thread, then starts playback with both
 * its normal and its shuffled order.
 */
package app.tasks;

import android.os.AsyncTask;

import app.music.query.SongLists;
import app.model.AlbumSelection;
import app.model.Artist;
import app.playback.PlaybackHelper;

import java.util.ArrayList;
import java.util.List;

public class ProcessArtistsTask extends AsyncTask<Void, Void, AlbumSelection> {

   public List<Artist> mArtists;

   public ProcessArtistsTask(List<Artist> artists) {
      // The list is copied so later changes to the caller's list cannot reach the background work.
      mArtists = new ArrayList<Artist>(artists);
   }

   @Override
   public AlbumSelection doInBackground(Void... params) {
      return SongLists.buildArtistQueue(mArtists);
   }

   @Override
   public void onPostExecute(AlbumSelection result) {
      super.onPostExecute(result);

      PlaybackHelper.playShuffledTracks(result.tracks, result.shuffledTracks);
   }
}
