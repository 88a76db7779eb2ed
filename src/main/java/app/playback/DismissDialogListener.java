/*
 * Cancel handler shared by several confirmation dialogs. Four static instances exist, one per
 * dialog, and every kind, 0 through 3 or any other value, just dismisses the dialog.
 */
package app.playback;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener
{
    public static final DismissDialogListener deleteTracksCancel;
    public static final DismissDialogListener deletePlaylistCancel;
    public static final DismissDialogListener hideFoldersCancel;
    public static final DismissDialogListener storagePermissionCancel;
    /**
     * Only tells the instances apart; onClick does the same thing for each value.
     */
    public final int kind;

    static
    {
        deleteTracksCancel = new DismissDialogListener(0);
        deletePlaylistCancel = new DismissDialogListener(1);
        hideFoldersCancel = new DismissDialogListener(2);
        storagePermissionCancel = new DismissDialogListener(3);
    }

    @Override
    public final void onClick(DialogInterface dialog, int i)
    {
        switch (kind)
        {
            case 0:
            {
                dialog.dismiss();
                break;
            }
            case 1:
            {
                dialog.dismiss();
                break;
            }
            case 2:
            {
                dialog.dismiss();
                break;
            }
            default:
            {
                dialog.dismiss();
                break;
            }
        }
    }

    /**
     * The constructor is public, so kinds outside 0–3 can be created; they reach the default
     * branch, which also dismisses.
     */
    public DismissDialogListener(int i)
    {
        kind = i;
    }
}
