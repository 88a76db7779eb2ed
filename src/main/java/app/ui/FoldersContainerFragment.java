/*
 * Hosts the folder browser: a header showing the current path with back, search, shuffle and
 * navigate-up buttons, around the folder fragments opened inside it. Each FolderFragment reports
 * its folder through setCurrentFolder, which shows the path and saves it as the base folder, both
 * in UiConstants and in shared preferences. navigateUp moves from the current folder to its
 * parent, dropping the cached fragment for the folder being left.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.model.Folder;
import app.playback.MediaActions;
import app.playback.UiConstants;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import java.util.HashMap;

public class FoldersContainerFragment extends Fragment implements View.OnClickListener {

    public Context context;

    public TextView pathText;

    public Folder currentFolder;

    /**
     * Keyed by folder path. navigateUp removes the entry for the folder being left and clears the
     * whole map when no folder is current.
     */
    public final HashMap<String,FolderFragment> folderFragments = new HashMap<>();

    @Override
    public final void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_folders, container, false);

        pathText = v.findViewById(R.id.textViewFolderPath);

        v.findViewById(R.id.imageViewBack).setId(R.id.imageViewBack);
        v.findViewById(R.id.imageViewBack).setOnClickListener(this);

        v.findViewById(R.id.imageViewSearch).setId(R.id.imageViewSearch);
        v.findViewById(R.id.imageViewSearch).setOnClickListener(this);

        v.findViewById(R.id.floatingActionButtonShuffle).setId(R.id.floatingActionButtonShuffle);
        v.findViewById(R.id.floatingActionButtonShuffle).setOnClickListener(this);

        v.findViewById(R.id.floatingActionButtonNavigateBack).setId(R.id.floatingActionButtonNavigateBack);
        v.findViewById(R.id.floatingActionButtonNavigateBack).setOnClickListener(this);

        // Open base folder on startup.
        MediaActions.openFolder(context,this,UiConstants.baseFolderPath);

        return v;
    }

    @Override
    public final void onClick(View v) {

        // The clicked view's id picks the action, which is why a single listener is registered on
        // every button in onCreateView.
        switch (v.getId()) {

            case R.id.imageViewBack:

                ((Activity) context).onBackPressed();
                break;

            case R.id.imageViewSearch:

                MediaActions.showFragment((androidx.appcompat.app.AppCompatActivity) context, new SearchFragment());
                break;

            case R.id.floatingActionButtonShuffle:

                // With no current folder yet, null is passed to shuffleTracks instead of a track
                // list.
                MediaActions.shuffleTracks(context, currentFolder == null ? null : currentFolder.collectTracks(currentFolder));
                break;

            case R.id.floatingActionButtonNavigateBack:

                navigateUp();
                break;
        }
    }

    public final void setCurrentFolder(Folder folder) {

        currentFolder = folder;

        // A null folder is still stored, but the path label and the saved base folder keep their
        // old values.
        if (currentFolder == null) {
            return;
        }

        pathText.setText(currentFolder.path);

        String path = currentFolder.path;

        // Remember the folder as the new base folder.
        if (!UiConstants.baseFolderPath.equals(path)) {

            SharedPreferences.Editor editor = App.instance.preferences.edit();
            String key = App.instance.getString(R.string.preference_base_folder_path);

            // The static field and the preference are updated together, so the running app and the
            // next launch agree. apply() writes to disk in the background.
            UiConstants.baseFolderPath = path;

            editor.putString(key, path).apply();
        }
    }

    public final void navigateUp() {

        // When MediaActions reports that it handled the back press, the folder stays where it is.
        if (MediaActions.handleBackPressed(context)) {
            return;
        }

        // With no current folder, the cache is reset and the root folder is opened, but only if
        // the library has an item under "/".
        if (currentFolder == null) {

            folderFragments.clear();

            if (MediaActions.getItemByKey("/") != null) {

                MediaActions.openFolder(context,this,"/");
            }

            return;
        }

        String parentPath = MediaActions.parentPath(currentFolder.path);

        // Moving up stops at the top: nothing happens when the parent path equals the current path
        // or the current path is "/".
        if (!currentFolder.path.equals(parentPath) && !currentFolder.path.equals("/")) {

            folderFragments.remove(currentFolder.path);

            MediaActions.openFolder(context,this,parentPath);
        }
    }
}
