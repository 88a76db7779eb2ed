package app.tasks;

import android.os.AsyncTask;

import app.player.AppSettings;
import app.music.query.SongLists;
import app.model.FolderEntry;
import app.model.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * Async task that builds the folder list for the current folder path
 * and publishes it to the shared store.
 */
public class LoadFoldersTask extends AsyncTask<Void, Void, List<FolderEntry>> {

   public AppSettings mStore;

   public LoadFoldersTask() {

      mStore = AppSettings.getInstance();
   }

   @Override
   public void onPreExecute() {

      super.onPreExecute();
   }

   @Override
   public List<FolderEntry> doInBackground(Void... paramss) {

      List<FolderEntry> folders = null;
      String checkPath = mStore.folderDirectory;

      // If no track lies under the saved path any more, reset the path to root.
      boolean originalPathStillExists = false;
      // Iterates a copy so a concurrent replacement of the store's tracks cannot break the loop.
      ArrayList<Track> tracks = new ArrayList<Track>(mStore.tracks);
      for (Track track : tracks) {
         // Plain prefix test: a saved path "/Music" also matches "/MusicOld/a.mp3".
         if (track.path.startsWith(checkPath)) {
            originalPathStillExists = true;
            break;
         }
      }
      if (originalPathStillExists) {
         folders = SongLists.folderEntries(mStore.tracks, checkPath);
      } else {
         // The store's path is reset too, so the saved path agrees with the folders returned.
         mStore.setFolderDirectory("/");
         folders = SongLists.folderEntries(mStore.tracks, "/");
      }
      return folders;
   }

   @Override
   public void onPostExecute(List<FolderEntry> result) {

      super.onPostExecute(result);
      mStore.foldersLoaded = true;
      // Copies the result, so the store does not share the task's list.
      mStore.folders = new ArrayList<FolderEntry>(result);
      mStore.notifyListeners("LISTENER_FOLDERS");
   }
}
