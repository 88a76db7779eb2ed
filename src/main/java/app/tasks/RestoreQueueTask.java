/*
 * Rebuilds the saved play queue by matching track ids stored in preferences against the tracks
 * already in the AppSettings store. doInBackground drops ids that no longer match a track and
 * shifts the saved index for them; onPostExecute installs both queues, sets the position, carries
 * out any pending playback action and then lets the main activity handle its intent. It reads
 * mStore.tracks, so it runs after those are loaded.
 */
package app.tasks;

import static app.playback.PlaybackHelper.isQueueEmpty;
import static app.playback.PlaybackHelper.isValidIndex;
import static app.playback.PlaybackHelper.pausePlayback;
import static app.playback.PlaybackHelper.playNext;
import static app.playback.PlaybackHelper.playPrevious;
import static app.playback.PlaybackHelper.playerState;
import static app.playback.PlaybackHelper.resumePlayback;
import static app.playback.PlaybackHelper.shufflePlay;
import static app.playback.PlaybackHelper.playAt;

import android.os.AsyncTask;

import app.player.AppSettings;
import app.model.Track;

import com.lorleto.airplayer.MusicService;
import com.lorleto.airplayer.activity.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class RestoreQueueTask extends AsyncTask<Void, Void, Void> {

   public AppSettings mStore;
   public List<Track> mQueue;
   public List<Track> mOriginalQueue;
   /**
    * Set when the saved current track id matches no loaded track; it decides between starting
    * playback and only restoring the position.
    */
   public boolean mTrackMissing;

   public int mIndex;

   public RestoreQueueTask() {

      mStore = AppSettings.getInstance();

      mQueue = new ArrayList<Track>();
      mOriginalQueue = new ArrayList<Track>();
      mIndex = -1;
   }

   @Override
   public void onPreExecute() {

      super.onPreExecute();

      mStore.restoringQueue = true;
   }

   @Override
   public Void doInBackground(Void... unused) {

      ArrayList<Track> tracks = new ArrayList<Track>(mStore.tracks);

      // Built once so each saved id resolves directly; if two tracks share an id, the later one
      // wins.
      HashMap<Long, Track> trackIndex = new HashMap<Long, Track>();
      for (Track track : tracks) {
         trackIndex.put(track.id, track);
      }

      // Original queue:
      try {
         // A missing preference yields the empty string, which JSONArray rejects, so the catch
         // leaves the original queue empty; an entry that is not a number stops parsing there,
         // keeping the ids read so far.
         JSONArray originalQueueJson = new JSONArray(mStore.preferences.getString("SHARED_PREFERENCES_QUEUE_ORIGINAL", ""));
         for (int i = 0; i < originalQueueJson.length(); i++) {
            long trackId = Long.parseLong(originalQueueJson.getString(i));
            Track track = trackIndex.get(trackId);
            if (track != null) {
               mOriginalQueue.add(trackIndex.get(trackId));
            }
         }
      } catch (Exception e) {
         // error parsing
      }

      // Actually playing queue and its index:
      List<Long> backupQueue = new ArrayList<Long>();
      try {
         JSONArray queueJson = new JSONArray(mStore.preferences.getString("SHARED_PREFERENCES_QUEUE", ""));
         for (int i = 0; i < queueJson.length(); i++) {
            backupQueue.add(Long.parseLong(queueJson.getString(i)));
         }
      } catch (Exception e) {
         // error parsing
      }
      int index = mStore.preferences.getInt("SHARED_PREFERENCES_QUEUE_INDEX", -1);

      // Check if the saved current track still exists:
      Track current = trackIndex.get(mStore.preferences.getLong("SHARED_PREFERENCES_QUEUE_TRACK_ID", -1L));
      if (current == null) {
         mTrackMissing = true;
      }

      int trackCount = 0;
      int missing = 0;
      for (Long trackId : backupQueue) {
         Track track = trackIndex.get(trackId);
         if (track != null) {
            mQueue.add(track);
         } else {
            // Only entries before the saved index shift it. For saved ids [10, 20, 30, 40] with
            // index 2 and id 20 gone, missing is 1, the queue becomes [10, 30, 40] and mIndex is
            // 1, still on 30. If the entry at the index is itself gone, the index lands on the
            // track after it; with the default index -1, mIndex stays -1.
            if (trackCount < index) {
               missing++;
            }
         }
         trackCount++;
      }
      mIndex = index - missing;

      return null;
   }

   @Override
   public void onPostExecute(Void unused) {

      super.onPostExecute(unused);

      mStore.setOriginalQueue(mOriginalQueue);
      mStore.setQueue(mQueue);

      // An index rejected by isValidIndex falls back to the first track; with a non-empty queue
      // and repeat mode off, the service is also told to pause.
      if (!isValidIndex(mIndex)) {
         mIndex = 0;
         if (mStore.queue.size() > 0 && mStore.repeatMode.equals("REPEAT_MODE_OFF")) {
            MusicService.getInstance().pendingPause = true;
         }
      }

      if (mTrackMissing) {
         // the saved current track is gone, so play from the restored index
         playAt(mIndex);
      } else {
         // otherwise just restore the queue position
         mStore.setQueueIndex(mIndex);
      }

      // A playback action stored in playerState is carried out now that the queue is in place;
      // each branch uses shufflePlay when the queue is empty, and the action is cleared afterwards
      // so it runs only once, even an unrecognized one.
      if (playerState.pendingAction != null) {
         // apply a pending playback action
         switch (playerState.pendingAction) {
            case "BROADCAST_PLAY_PAUSE": {
               if (playerState.trackPlaying) {
                  pausePlayback();
               } else {
                  if (!isQueueEmpty()) {
                     resumePlayback();
                  } else {
                     shufflePlay();
                  }
               }
               break;
            }
            case "BROADCAST_SKIP_NEXT": {
               if (!isQueueEmpty()) {
                  playNext();
               } else {
                  shufflePlay();
               }
               break;
            }
            case "BROADCAST_SKIP_PREVIOUS": {
               if (!isQueueEmpty()) {
                  playPrevious();
               } else {
                  shufflePlay();
               }
               break;
            }
         }
         playerState.pendingAction = null;
      }

      // Called last, after the queues and position are set; skipped when there is no activity
      // instance.
      MainActivity mainActivity = MainActivity.getInstance();
      if (mainActivity != null) {
         mainActivity.handleIntent();
      }
   }
}
