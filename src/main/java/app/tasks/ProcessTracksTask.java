/*
 * SongLists.buildSongQueue turns the copied tracks into an AlbumSelection in the background, and
 * its tracks and shuffledTracks lists go to PlaybackHelper.playShuffledTracks on the main thread.
 */
package app.tasks;

import android.os.AsyncTask;

import app.music.query.SongLists;
import app.model.AlbumSelection;
import app.model.Track;
import app.playback.PlaybackHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a queue from the given tracks and starts playing it.
 */
public class ProcessTracksTask extends AsyncTask<Void, Void, AlbumSelection> {

   public List<Track> mTracks;

   public ProcessTracksTask(List<Track> tracks) {
      // The list is copied so later changes to the caller's list cannot reach the background work.
      mTracks = new ArrayList<Track>(tracks);
   }

   @Override
   public AlbumSelection doInBackground(Void... params) {
      return SongLists.buildSongQueue(mTracks);
   }

   @Override
   public void onPostExecute(AlbumSelection result) {
      super.onPostExecute(result);

      PlaybackHelper.playShuffledTracks(result.tracks, result.shuffledTracks);
   }
}
