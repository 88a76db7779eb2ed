/*
 * Deletes a list of playlists in the background while a progress dialog is shown. onPreExecute
 * opens the dialog on the main thread, doInBackground removes each playlist's file and its entry
 * in the shared AppSettings store, and onPostExecute publishes the store's playlist list and
 * closes the dialog.
 */
package app.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import app.player.AppSettings;
import app.music.query.PlaylistQuery;
import app.model.Playlist;
import app.playback.PlaybackHelper;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Async task that deletes the selected playlists.
 * It creates a progress dialog to indicate the application is doing work.
 *
 */
public class DeletePlaylistsTask extends AsyncTask<Void, Void, Void> {

   public List<Playlist> mPlaylists;
   /**
    * Held weakly so the running task does not keep the context alive; it is read once, to build
    * the dialog.
    */
   public WeakReference<Context> mContextRef;
   public ProgressDialog mProgressDialog;
   public AppSettings mStore;

   /**
    * @param context Context.
    */
   public DeletePlaylistsTask(Context context, List<Playlist> playlists) {

      mStore = AppSettings.getInstance();
      mContextRef = new WeakReference<Context>(context);
      mPlaylists = playlists;
   }

   @Override
   public void onPreExecute() {

      super.onPreExecute();
      mProgressDialog = new ProgressDialog(mContextRef.get());
      mProgressDialog.setTitle(App.instance.getString(R.string.deleting_playlists_capital));
      mProgressDialog.setMessage(App.instance.getString(R.string.in_progress_capital));
      mProgressDialog.show();
   }

   @Override
   public Void doInBackground(Void... params) {

      for (Playlist playlist : mPlaylists) {
         File m3uFile = new File(Environment.getExternalStorageDirectory(), PlaybackHelper.getPlaylistPath(playlist.title));
         // The store entry is removed only when the file is already gone or is deleted now, so a
         // playlist whose file cannot be deleted stays listed.
         if (!m3uFile.exists() || m3uFile.delete()) {
            mStore.playlists.remove(PlaylistQuery.findPlaylist(playlist.id));
         }
      }
      return null;
   }

   @Override
   public void onPostExecute(Void result) {

      super.onPostExecute(result);
      // Passes the store's own list back in so the removals made in the background are published.
      mStore.updatePlaylists(mStore.playlists);
      if (mProgressDialog.isShowing()) {
         mProgressDialog.dismiss();
      }
   }
}
