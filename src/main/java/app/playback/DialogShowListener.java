/*
 * Wires dialog buttons once a dialog is shown, since an AlertDialog's buttons exist only after
 * show. Kind 0, from the four-argument constructor, prepares the create-playlist dialog. Its
 * positive button starts disabled, and a NonBlankTextWatcher enables it once the name has
 * non-blank text. CreatePlaylistClickListener is set on the button itself, which replaces the
 * default auto-dismiss, so errors leave the dialog open. The other constructor sets kind 1 for a
 * PlaylistBackupDialog: its buttons get listeners and its worker handler starts a
 * PlaylistLoaderRunnable.
 */
package app.playback;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.ActionClickListener;
import app.ui.PlaylistBackupDialog;
import app.ui.PlaylistLoaderRunnable;
import app.ui.SwitchClickListener;

import java.util.LinkedHashSet;

public final class DialogShowListener implements DialogInterface.OnShowListener
{
    public final int kind;
    /**
     * owner, view, label and extra hold different types per kind, and onShow casts them back to
     * the types the matching constructor stored.
     */
    public final Object owner;
    public final View view;
    public final TextView label;
    public final Object extra;

    @Override
    public final void onShow(DialogInterface dialogInterface)
    {
        switch (kind) {
            case 0:
                androidx.appcompat.app.AlertDialog alertDialog = (androidx.appcompat.app.AlertDialog) owner;
                EditText et = (EditText) view;
                TextView txtMsg = label;
                Context ctx = (Context) this.extra;
                Button pos = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                pos.setEnabled(false);
                pos.setOnClickListener(new CreatePlaylistClickListener(et, txtMsg, dialogInterface, ctx));
                et.addTextChangedListener(new NonBlankTextWatcher(pos));
                break;
            default:
                PlaylistBackupDialog dlg = (PlaylistBackupDialog) owner;
                TextView label = this.label;
                ProgressBar progressBar = (ProgressBar) view;
                LinkedHashSet visited = (LinkedHashSet) this.extra;

                dlg.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new SwitchClickListener(dlg, 0));

                dlg.positiveButton = dlg.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                dlg.positiveButton.setOnClickListener(new ActionClickListener(dlg, 0));

                // Pending work on the worker handler is cleared before posting, so showing the
                // dialog again does not queue a second loader beside an earlier one.
                dlg.workerHandler.removeCallbacksAndMessages(null);
                dlg.workerHandler.post(new PlaylistLoaderRunnable(dlg, label, progressBar, visited, 0));

                // Runs last, after positiveButton has been assigned and both buttons have
                // listeners.
                dlg.updateControls();
                break;
        }
    }

    public DialogShowListener(androidx.appcompat.app.AlertDialog task, EditText view, TextView textView, Context context)
    {
        kind = 0;
        owner = task;
        this.view = view;
        label = textView;
        extra = context;
    }

    public DialogShowListener(PlaylistBackupDialog playlistBackupDialog, TextView textView, ProgressBar progressBar, LinkedHashSet visited)
    {
        kind = 1;
        owner = playlistBackupDialog;
        label = textView;
        view = progressBar;
        extra = visited;
    }
}
