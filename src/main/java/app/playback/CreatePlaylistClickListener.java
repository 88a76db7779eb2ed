/*
 * Handles the positive button of the create-playlist dialog: it validates the typed name, creates
 * an empty .m3u file, registers the file with the media scanner and calls scanPlaylists.
 * Validation errors are written into the dialog's message view and the dialog stays open. Only a
 * successful create dismisses the dialog and shows a snackbar naming the playlist.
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

import java.io.File;

public  final class CreatePlaylistClickListener implements View.OnClickListener {
    public final EditText nameInput;
    public final TextView messageView;
    public final DialogInterface dialog;
    public final Context context;

    public CreatePlaylistClickListener(EditText editText, TextView textView, DialogInterface dialogInterface, Context context) {
        this.nameInput = editText;
        this.messageView = textView;
        this.dialog = dialogInterface;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        EditText editText = this.nameInput;
        TextView textView = this.messageView;
        DialogInterface dialogInterface = this.dialog;
        Context context = this.context;
        String trimmed = String.valueOf(editText.getText()).trim();
        // The name is trimmed and placed in UiConstants.playlistsDirectory. For example, " Road " becomes
        // playlistsDirectory + "/Road.m3u".
        File file = new File(UiConstants.playlistsDirectory + "/" + trimmed + ".m3u");
        // The parent directory is ensured before validation, so it can be created even when the
        // name is then rejected.
        MediaActions.ensureParentDir(file.getAbsolutePath());
        try {
            String error = "";
            if (trimmed.isEmpty()) {
                error = App.instance.getString(R.string.playlist_name_cannot_be_empty);
            } else if (file.exists()) {
                error = App.instance.getString(R.string.playlist_name_already_exists);
            } else {
                // If createNewFile returns false, the method returns with no message and the
                // dialog stays open.
                if (file.createNewFile()) {
                    String path = file.getAbsolutePath();
                    // Scanning the new path lets the media store index the file before
                    // scanPlaylists runs.
                    MediaScannerConnection.scanFile(App.instance, new String[] {path}, null, null);
                    MediaActions.scanPlaylists();
                    dialogInterface.dismiss();
                    MediaActions.showSnackbar(context, String.format(App.instance.getString(R.string.playlist_created) + " '%s'", trimmed)).show();
                }
                return;
            }
            textView.setText(error);
            textView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            textView.setText(App.instance.getString(R.string.playlist_could_not_be_created));
            textView.setVisibility(View.VISIBLE);
        }
    }
}
