/*
 * Lets the user pick playlist files found on the device and import them into the app's playlists.
 * onCreateDialog collects the paths of already-known playlists, lists only files outside that set
 * that still exist, and records checked rows in an index-to-path map. The positive button's
 * handler is attached in the show listener, so the dialog closes only through its own dismiss
 * call. That handler maps each track by path, imports each selected file, re-sorts
 * appState.playlists and reports how many succeeded.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import app.music.query.PlaylistQuery;
import app.playback.PlaybackHelper;
import app.player.AppSettings;
import app.model.Playlist;
import app.model.Track;
import app.playback.comparator.PlaylistComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PlaylistImportDialog extends DialogFragment {
    public Context context;
    public AlertDialog dialog;
    /**
     * Shared settings instance; its playlists and tracks lists are read here and its playlists
     * list is re-sorted.
     */
    public AppSettings appState = AppSettings.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<Playlist> playlists = new ArrayList<>(appState.playlists);
        // Used as a set: keys are the paths getPlaylistPathFor gives for known playlist titles,
        // and values are always TRUE.
        final HashMap<String, Boolean> map = new HashMap<>();
        final List<File> files;
        for (Playlist playlist : playlists) {
            map.put(PlaybackHelper.getPlaylistPathFor(playlist.title), Boolean.TRUE);
        }
        // Offer only existing playlist files that are not already known
        files = new ArrayList<>();
        for (File file : PlaylistQuery.queryPlaylistFiles(context)) {
            // A null lookup means no known playlist maps to this path.
            if (map.get(file.getPath()) == null && file.exists()) {
                files.add(file);
            }
        }
        final ArrayList<String> files2 = new ArrayList<>();
        for (File file : files) {
            files2.add(file.getPath());
        }
        // Row positions in this array match indices in files, and the checkbox listener relies on
        // that match.
        String[] filesArray = files2.toArray(new String[0]);
        // Maps a checked row index to its file path; an index is present only after an odd number
        // of clicks on that row.
        final HashMap<Integer, String> selected = new HashMap<>();
        AlertDialog.Builder b = new AlertDialog.Builder(context)
                .setTitle(App.instance.getString(R.string.import_playlists_capital))
                .setNegativeButton(App.instance.getString(R.string.cancel_capital), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .setPositiveButton(App.instance.getString(R.string.import_capital), null);
        if (files2.size() > 0) {
            b.setMultiChoiceItems(filesArray, null, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Toggles by presence in the map rather than by reading isChecked.
                    if (selected.get(which) == null) {
                        selected.put(which, files.get(which).getPath());
                    } else {
                        selected.remove(which);
                    }
                    Button positiveButton = PlaylistImportDialog.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // Guard in case the dialog's button has not been created yet.
                    if (positiveButton != null) {
                        positiveButton.setEnabled(selected.size() > 0);
                    }
                }
            });
        } else {
            // With no candidates only a message is shown, and the positive button stays disabled
            // because selected is empty.
            b.setMessage(App.instance.getString(R.string.no_playlists_to_import));
        }
        dialog = b.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Dialog buttons are available from getButton once the dialog is shown, so the
                // handler is attached here rather than in the builder.
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Get all tracks and create a hash map
                        ArrayList<Track> tracks = new ArrayList<>(appState.tracks);
                        // Path-to-track lookup handed to importPlaylistFile; when two tracks share
                        // a path, the later one wins.
                        HashMap<String, Track> fileTrackMap = new HashMap<>();
                        for (Track track : tracks) {
                            fileTrackMap.put(track.path, track);
                        }
                        ArrayList<String> selectedFiles = new ArrayList<>(selected.values());
                        int playlistsAdded = 0;
                        for (String path : selectedFiles) {
                            File file = new File(path);
                            // Only files for which importPlaylistFile returns true are counted as
                            // added.
                            boolean added = PlaybackHelper.importPlaylistFile(fileTrackMap, file, 0);
                            if (added) {
                                playlistsAdded++;
                            }
                        }
                        // Re-sorted so imported playlists take their place in the order
                        // PlaylistComparator defines.
                        Collections.sort(appState.playlists, new PlaylistComparator());
                        // Example: two of three selected files imported shows "2/3 " followed by
                        // the imported text.
                        android.widget.Toast.makeText(App.instance, playlistsAdded + "/" + selectedFiles.size() + " " + App.instance.getString(R.string.playlists_imported), Toast.LENGTH_SHORT).show();
                        dismiss();
                    }
                });
                // Starts disabled because nothing is checked when the dialog first opens.
                button.setEnabled(selected.size() > 0);
            }
        });
        return dialog;
    }
}
