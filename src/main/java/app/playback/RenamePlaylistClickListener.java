/*
 * Handles the rename dialog's positive button: it trims the typed name and renames the playlist's
 * file to that name with a .m3u extension. It then rescans both paths and calls scanPlaylists.
 * Validation failures appear in the message view and leave the dialog open. A name equal to the
 * current title just closes the dialog.
 */
package app.playback;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import app.model.Playlist;

import java.io.File;

public  final class RenamePlaylistClickListener implements View.OnClickListener {
    public final EditText nameInput;
    public final Playlist playlist;
    public final TextView messageView;
    public final DialogInterface dialog;
    public final Context context;

    public RenamePlaylistClickListener(EditText editText, Playlist playlist, TextView textView, DialogInterface dialogInterface, Context context) {
        this.nameInput = editText;
        this.playlist = playlist;
        this.messageView = textView;
        this.dialog = dialogInterface;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        EditText editText = this.nameInput;
        Playlist playlist = this.playlist;
        TextView textView = this.messageView;
        DialogInterface dialogInterface = this.dialog;
        Context context = this.context;
        String trimmed = String.valueOf(editText.getText()).trim();
        File file = new File(playlist.path);
        // The target always lies in UiConstants.playlistsDirectory, whatever folder playlist.path is in.
        File file2 = new File(UiConstants.playlistsDirectory + "/" + trimmed + ".m3u");
        // ensureParentDir is given the current file's path, not the target's.
        MediaActions.ensureParentDir(file.getAbsolutePath());
        try {
            String error = "";
            if (trimmed.isEmpty()) {
                error = App.instance.getString(R.string.playlist_name_cannot_be_empty);
            } else if (playlist.title.equals(trimmed)) {
                dialogInterface.dismiss();
                return;
            } else if (file2.exists()) {
                error = App.instance.getString(R.string.playlist_name_already_exists);
            } else {
                // If renameTo returns false, for example across storage volumes, the method
                // returns with no message and the dialog stays open.
                if (file.renameTo(file2)) {
                    // file still names the old path after renameTo, because File objects do not
                    // change.
                    String path = file.getAbsolutePath();
                    // The old path drops the stale entry, the new one indexes the renamed file.
                    MediaScannerConnection.scanFile(App.instance, new String[] {path, file2.getAbsolutePath()}, null, null);
                    MediaActions.scanPlaylists();
                    dialogInterface.dismiss();
                    MediaActions.showSnackbar(context, App.instance.getString(R.string.playlist_renamed)).show();
                }
                return;
            }
            textView.setText(error);
            textView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            textView.setText(App.instance.getString(R.string.playlist_could_not_be_renamed));
            textView.setVisibility(View.VISIBLE);
        }
    }
}
