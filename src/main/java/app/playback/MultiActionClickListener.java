/*
 * Positive-button handler for three confirmation dialogs, chosen by kind: deleting tracks,
 * deleting playlist files and hiding folders. target and items are cast per kind: a Context with
 * the items to delete, a Context with a list of Playlist, or an ActionRequest with folder entries.
 * The last two kinds report the outcome in a snackbar and dismiss the dialog. The hide branch also
 * offers an undo, which calls removeHiddenFolders.
 */
package app.playback;

import android.content.Context;
import android.content.DialogInterface;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import app.model.ActionRequest;
import app.model.Playlist;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public final class MultiActionClickListener implements DialogInterface.OnClickListener
{
    public final int kind;
    public final Object target;
    public final List items;

    @Override
    public final void onClick(DialogInterface dialog, int i)
    {
        switch (kind)
        {
            case 0:
                // Kind 0 passes the dialog on to deleteTracks and does not dismiss it here.
                MediaActions.deleteTracks((Context) target, items, dialog);
                break;

            case 1:
                Context context = (Context) target;
                List playlists = items;
                // If the playlist map has not been loaded, no file is deleted and no snackbar is
                // shown, but the dialog is still dismissed below.
                if (App.instance.playlists.getValue() != null) {
                    int deletedCount = 0;
                    for (Playlist playlist : (List<Playlist>) playlists) {
                        File file = new File(playlist.path);
                        // A playlist leaves the map only when its file existed and was deleted; a
                        // file that does not exist counts as a failure.
                        if (file.exists() && file.delete()) {
                            App.instance.playlists.getValue().remove(playlist.path);
                            deletedCount += 1;
                        }
                    }

                    // Android Auto is refreshed from a fresh listing only when at least one
                    // playlist was removed.
                    if (deletedCount > 0)
                        MediaActions.notifyAndroidAuto(MediaActions.listPlaylists(), true);

                    int count = playlists.size();
                    Snackbar snackbar;
                    // Success needs every selected playlist deleted. For example, 3 selected with
                    // 2 deleted shows the error snackbar even though 2 files are gone, while 2 of
                    // 2 shows "2 " followed by the plural text.
                    if (deletedCount == playlists.size()) {
                        String msg;

                        if (count == 1) {
                            msg = String.format(Locale.getDefault(), App.instance.getString(R.string.playlist_deleted)+" '%s'", ((Playlist) playlists.get(0)).title);
                        } else {
                            msg = String.format(Locale.getDefault(), "%s "+App.instance.getString(R.string.playlists_deleted_lower), Integer.valueOf(count));
                        }
                        snackbar = MediaActions.showSnackbar(context, msg);
                    } else {
                        snackbar = MediaActions.showErrorSnackbar(context, App.instance.getString(R.string.playlists_could_not_be_deleted));
                    }
                    snackbar.show();
                }
                dialog.dismiss();
                break;
            default:
                ActionRequest request = (ActionRequest) target;
                List folders = items;
                Context context2 = request.context;
                // When no set exists yet a new one is used, so the first hide still saves; as a
                // set it ignores folders that are already hidden.
                LinkedHashSet hiddenFolders = App.instance.hiddenFolders.getValue();
                if (hiddenFolders == null) {
                    hiddenFolders = new LinkedHashSet();
                }
                hiddenFolders.addAll(folders);
                MediaActions.saveHiddenFolders(hiddenFolders, true);

                int count2 = folders.size();
                // Undo is offered only for a single folder; hiding several shows a count with no
                // undo action.
                if (count2 == 1) {
                    Snackbar snackbar2 = MediaActions.showSnackbar(context2, String.format(Locale.getDefault(), "'%s' "+App.instance.getString(R.string.added_to_hidden_folders_lower), folders.get(0)));
                    snackbar2.setAction(context2.getString(R.string.undo), new UndoClickListener(context2, folders));
                    int accentColor = UiConstants.ACCENT_COLOR;
                    ((SnackbarContentLayout) ((android.view.ViewGroup) snackbar2.getView()).getChildAt(0)).getActionView().setTextColor(accentColor);
                    snackbar2.show();
                } else {
                    MediaActions.showSnackbar(context2, String.format(Locale.getDefault(), "%s "+App.instance.getString(R.string.folders_added_to_hidden_folders_lower), Integer.valueOf(count2))).show();
                }
                dialog.dismiss();
                break;
        }
    }

    public MultiActionClickListener(Object o, List items, int i)
    {
        kind = i;
        target = o;
        this.items = items;
    }
}
