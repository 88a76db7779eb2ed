/*
 * Writes a playlist's tracks to its file on external storage in the background and reports failure
 * on the main thread. The constructor resolves the playlist by id and copies the tracks,
 * doInBackground writes the file and records success in saved, and onPostExecute shows a toast if
 * saving failed and publishes the store's playlists.
 */
package app.tasks;

import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import app.player.AppSettings;
import app.music.query.PlaylistQuery;
import app.model.Playlist;
import app.model.Track;
import app.playback.PlaybackHelper;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class SavePlaylistTask extends AsyncTask<Void, Void, Void> {

   public List<Track> tracks;
   public Playlist playlist;
   public AppSettings mStore;
   // True once the file is written without error; onPostExecute tells the user otherwise.
   public boolean saved;

   public SavePlaylistTask(long id, List<Track> tracks) {

      mStore = AppSettings.getInstance();

      this.playlist = PlaylistQuery.findPlaylist(id);
      this.tracks = new ArrayList<Track>(tracks);
   }

   @Override
   public Void doInBackground(Void... params) {

      StringBuilder m3uContent = new StringBuilder();
      for (Track track : tracks) {
         // The file holds only track paths, each followed by a newline; an empty track list writes
         // an empty file.
         m3uContent.append(track.path + "\n");
      }

      File storageDirectory = new File(Environment.getExternalStorageDirectory(), "AirPlayer/Playlists/");
      if (!storageDirectory.exists()) {
         // mkdirs also creates any missing parent folders.
         storageDirectory.mkdirs();
      }

      try {
         File m3uFile = new File(Environment.getExternalStorageDirectory(), PlaybackHelper.getPlaylistPath(playlist.title));

         PrintWriter out = new PrintWriter(m3uFile);
         out.write(m3uContent.toString());
         out.close();

         // The count is set on the playlist object itself, which the updatePlaylists call in
         // onPostExecute then publishes.
         playlist.trackCount = tracks.size();
         // PrintWriter keeps write errors to itself; checkError reports them.
         saved = !out.checkError();
      } catch (Exception e) {
         // Can't create file (or the playlist was not found): saved stays false.
      }
      return null;
   }

   @Override
   public void onPostExecute(Void result) {

      super.onPostExecute(result);
      if (!saved) {
         Toast.makeText(App.instance, App.instance.getString(R.string.playlist_could_not_be_saved), Toast.LENGTH_SHORT).show();
      }

      // Runs whether or not the save succeeded.
      mStore.updatePlaylists(mStore.playlists);
   }
}
