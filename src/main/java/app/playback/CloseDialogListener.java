/*
 * Shared cancel handler for dialog buttons: the single INSTANCE closes whichever dialog was
 * clicked, whatever the button.
 */
package app.playback;

import android.content.DialogInterface;

import app.library.TaskRunner;

public final class CloseDialogListener implements DialogInterface.OnClickListener
{
    public static final CloseDialogListener INSTANCE = new CloseDialogListener();

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        TaskRunner taskQueue = MediaActions.albumArtQueue;
        dialog.dismiss();
    }
}
