/*
 * Wires the rename-playlist dialog once it is shown: its positive button gets a
 * RenamePlaylistClickListener for the stored playlist. A NonBlankTextWatcherCopy on the input then
 * keeps that button enabled only for non-blank names.
 */
package app.playback;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.model.Playlist;

public  final class PlaylistDialogShowListener implements DialogInterface.OnShowListener
{
    public final androidx.appcompat.app.AlertDialog dialog;
    public final EditText input;
    public final Playlist playlist;
    public final TextView label;
    public final Context context;

    public PlaylistDialogShowListener(androidx.appcompat.app.AlertDialog dialog, EditText editText, Playlist playlist, TextView textView, Context context) {
        this.dialog = dialog;
        this.input = editText;
        this.playlist = playlist;
        this.label = textView;
        this.context = context;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        androidx.appcompat.app.AlertDialog dialog = this.dialog;
        EditText input = this.input;
        Playlist playlist = this.playlist;
        TextView label = this.label;
        Context context = this.context;
        // Unlike the create dialog, the button is not disabled first, so it stays enabled until
        // the text first changes.
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The listener is set on the button itself, which replaces AlertDialog's auto-dismiss, so
        // a failed rename leaves the dialog open.
        button.setOnClickListener(new RenamePlaylistClickListener(input, playlist, label, dialogInterface, context));
        input.addTextChangedListener(new NonBlankTextWatcherCopy(button));
    }
}
