/*
 * Collects the tracks whose path starts with the given prefix, makes a randomly ordered copy in
 * the background, and on the main thread passes both the original and the shuffled list to
 * PlaybackHelper.playShuffledTracks.
 */
package app.tasks;

import android.content.Context;
import android.os.AsyncTask;

import app.music.query.SongLists;
import app.model.Track;
import app.playback.PlaybackHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ShufflePlaylistTask extends AsyncTask<Void, Void, Void> {

   public String path;
   public Context context;

   public List<Track> tracks;
   public List<Track> shuffled;

   public ShufflePlaylistTask(Context context, String path) {
      this.context = context;
      this.path = path;
   }

   @Override
   public Void doInBackground(Void... params) {
      tracks = new ArrayList<Track>(SongLists.songsWithPathPrefix(context, path));
      // Shuffling a copy keeps tracks in the order songsWithPathPrefix returned them.
      shuffled = new ArrayList<Track>(tracks);

      Random rng = new Random();
      Collections.shuffle(shuffled, rng);

      return null;
   }

   @Override
   public void onPostExecute(Void result) {

      super.onPostExecute(result);

      PlaybackHelper.playShuffledTracks(tracks, shuffled);
   }
}
