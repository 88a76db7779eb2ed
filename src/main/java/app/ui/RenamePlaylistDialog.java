/*
 * Renames a playlist file and its Playlist object through a dialog with one text field. onCreate
 * dismisses the dialog when Connectivity.isGranted() is false, and restores any typed text.
 * onCreateDialog builds the dialog around the static playlist, which must be assigned before the
 * dialog is created because its title is read at once. Saving validates the name, renames the file
 * under external storage, updates the title, resorts and saves appState.playlists, and shows a
 * toast.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.model.Playlist;
import app.player.AppSettings;
import app.playback.Connectivity;
import app.playback.PlaybackHelper;
import app.playback.comparator.PlaylistComparator;
import util.TextHelper;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import java.io.File;
import java.util.Collections;

public class RenamePlaylistDialog extends DialogFragment {

    public EditText nameInput;
    public AppSettings appState = AppSettings.getInstance();

    /**
     * Static, so one value is shared by every instance; only the typed text, not this reference,
     * is written to the saved Bundle.
     */
    public static Playlist playlist;

    /**
     * Stays empty until a saved Bundle supplies the text typed before recreation.
     */
    public String inputString = "";
    public Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first: a dismissed dialog is still created, and its views need the context.
        context = getContext();
        // Without storage permission the dialog is dismissed.
        if (!Connectivity.isGranted()) {
            dismiss();
            return;
        }

        // The key matches the one written in onSaveInstanceState.
        if (savedInstanceState != null)
            inputString = savedInstanceState.getString("KEY_EDIT_TEXT_STRING");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //Get Selected Playlist Name
        String playlistName = playlist.title;

        //Get "Rename Playlist" File
        final File playlistFile = new File(Environment.getExternalStorageDirectory(),
                PlaybackHelper.getPlaylistPath(playlistName));

        //Initialize EditText
        nameInput = new EditText(context);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // A fresh dialog starts with the current name, and a recreated one with what the user had
        // typed; for example, "Rock" edited to "Ro" comes back as "Ro".
        if (savedInstanceState == null)
            nameInput.setText(playlistName);
        else
            nameInput.setText(inputString);

        //Build Rename Playlist Dialog
        final AlertDialog renameDialog = new AlertDialog.Builder(context)
                .setTitle(App.instance.getString(R.string.rename_playlist_capital))
                .setView(nameInput)
                .setNegativeButton(App.instance.getString(R.string.cancel_capital), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Cancel only closes the dialog; nothing is renamed.
                        dismiss();
                    }
                })
                .setPositiveButton(App.instance.getString(R.string.save_capital), null)
                .create();

        //Overwriting the Positive Button Click Listener so that it does not close the dialog immediately
        renameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // The Save listener is attached in onShow because the button exists only once the
                // dialog is shown. Setting it on the button replaces AlertDialog's own click
                // handling, which would dismiss the dialog, so a failed check keeps it open for
                // correction.
                Button positiveButton = renameDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        //Playlist No Longer Exists. Cannot Rename "Deleted Playlist".
                        if (playlistFile == null || !playlistFile.exists()) {
                            TextHelper.showToast(App.instance,
                                    R.string.playlist_does_not_exist,
                                    App.instance,
                                    Toast.LENGTH_SHORT);
                            return;
                        }

                        //Playlist Name Cannot Be Empty
                        String newName = nameInput.getText().toString().trim();
                        // Surrounding spaces are dropped before every check, so "  Jazz " is
                        // checked and saved as "Jazz", and a name of only spaces counts as empty.
                        if (newName.isEmpty()) {
                            TextHelper.showToast(App.instance,
                                    R.string.playlist_name_cannot_be_empty,
                                    App.instance,
                                    Toast.LENGTH_SHORT);
                            return;
                        }

                        //Playlist With Entered Name Already Exists
                        if (PlaybackHelper.playlistExists(newName)) {
                            // A name that playlistExists reports is refused before any file is
                            // touched, so the rename never targets an existing playlist name.
                            TextHelper.showToast(App.instance,
                                    R.string.playlist_already_exists,
                                    App.instance,
                                    Toast.LENGTH_SHORT);
                            return;
                        }

                        //Get A Reference To The Renamed Playlist File
                        File renamedFile = new File(Environment.getExternalStorageDirectory(),
                                PlaybackHelper.getPlaylistPath(newName));

                        //Rename Playlist File
                        if (!playlistFile.exists() || !playlistFile.renameTo(renamedFile)) {

                            //Could Not Rename Playlist File
                            TextHelper.showToast(App.instance,
                                    R.string.could_not_rename_playlist,
                                    App.instance,
                                    Toast.LENGTH_SHORT);

                        } else {

                            //Rename Playlist Object
                            playlist.title = newName;

                            //Resort Playlists
                            Collections.sort(appState.playlists, new PlaylistComparator());

                            //Save Resorted Playlist Data Set
                            appState.updatePlaylists(appState.playlists);

                            //Display Success Toast
                            StringBuilder message = new StringBuilder();
                            // This is reached only after renameTo succeeded; a false result leaves
                            // the title and list untouched and the dialog open. The list was
                            // resorted because the new title can change the playlist's place. The
                            // text reads: the playlist_capital string with " '", the old name, "'
                            // ", renamed_to, " '", the new name, "'"; for example, …'Rock' renamed
                            // to 'Jazz'.
                            TextHelper.appendStringResource(App.instance, R.string.playlist_capital, message, " '");
                            Toast.makeText(App.instance,
                                    message
                                            .append(playlistName)
                                            .append("' ")
                                            .append(getString(R.string.renamed_to))
                                            .append(" '")
                                            .append(newName)
                                            .append("'")
                                            .toString(),
                                    Toast.LENGTH_SHORT)
                                    .show();

                            //Close Rename Playlist Dialog
                            dismiss();
                        }
                    }
                });
            }
        });

        //Return Dialog
        return renameDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the field's current text, so edits survive recreation; onCreate reads it back into
        // inputString under the same key.
        super.onSaveInstanceState(outState);

        //Save EditText String
        outState.putString("KEY_EDIT_TEXT_STRING", nameInput.getText().toString());
    }

}
