/*
 * Handles popup menu clicks for library selections held in an ActionRequest: type 0 works on its
 * playlists, and any other type on its artists. A click may open a confirmation or rename dialog,
 * or forward the item id and gathered tracks to MediaActions. For playlists it can instead hand
 * the work to a background job whose SleepTimerObserver callback finishes it. After the action, a
 * listener that is set and marked fromSelection receives event 3, and the click is always reported
 * as handled.
 */
package app.playback;

import android.content.Context;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.list.ListItem;
import app.library.HiddenFoldersJob;
import app.library.TaskRunner;
import app.model.ActionRequest;
import app.model.Artist;
import app.model.Playlist;
import listener.ItemListener;

public final class LibraryMenuListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * Supplies the context, selection lists, fragment and listener; its lists are read when the
     * click arrives, and the delete path changes the playlist list itself.
     */
    public final ActionRequest request;
    /**
     * 0 selects the playlist branch; every other value selects the artist branch.
     */
    public final int type;

    public LibraryMenuListener(ActionRequest request, int type) {
        this.type = type;
        this.request = request;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        switch (this.type) {
            case 0:
                ActionRequest playlistsRequest = this.request;
                int itemId = menuItem.getItemId();
                if (itemId == R.id.deletePlaylist) {
                    Context context = playlistsRequest.context;
                    List playlists = playlistsRequest.playlists;
                    if (playlists != null) {
                        int size = playlists.size();
                        // Only editable playlists can be deleted.
                        while (true) {
                            // Walking from the end lets remove(size) drop entries without shifting
                            // the ones still to visit. With three playlists where the second fails
                            // isFolderInLibrary, two remain in the request's own list.
                            size--;
                            if (size < 0) {
                                break;
                            } else if (!MediaActions.isFolderInLibrary(((Playlist) playlists.get(size)).path)) {
                                playlists.remove(size);
                            }
                        }
                        // If the filter left nothing, no dialog is shown.
                        if (playlists.size() == 0) {
                            MediaActions.showNothingSelected(context);
                        } else {
                            int playlistCount = playlists.size();
                            // A single playlist is named in quotes, while several are counted, so
                            // two playlists give a message ending in "(2)?".
                            String format = playlistCount == 1
                                    ? String.format(Locale.getDefault(), App.instance.getString(R.string.are_you_sure_you_want_to_delete_playlist) + " '%s'?", ((Playlist) playlists.get(0)).title)
                                    : String.format(Locale.getDefault(), App.instance.getString(R.string.are_you_sure_you_want_to_delete_playlists) + " (%s)?", Integer.valueOf(playlistCount));
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            String title = String.format(Locale.getDefault(), App.instance.getString(R.string.delete) + " %s?", MediaActions.playlistLabel(playlistCount));
                            builder.setTitle(title);
                            builder.setMessage(format);
                            builder.setNegativeButton(App.instance.getString(R.string.cancel), DismissDialogListener.deletePlaylistCancel);
                            // The filtered list goes to the positive button, so only the kept
                            // playlists reach it.
                            builder.setPositiveButton(App.instance.getString(R.string.delete), new MultiActionClickListener(context, playlists, 1));
                            builder.show();
                        }
                    }
                } else if (itemId != R.id.renamePlaylist || playlistsRequest.playlists.size() != 1) {
                    String str = "TYPE_BACKUP";
                    if (itemId == R.id.backupPlaylist) {
                        MediaActions.showPlaylistPicker(str, playlistsRequest.fragment, playlistsRequest.playlists);
                    } else {
                        // Work already queued on the shared load runner is cancelled before this
                        // job is submitted.
                        TaskRunner runner = MediaActions.playlistLoadRunner;
                        runner.cancelAll();
                        // The job result reaches SleepTimerObserver.onResult, which calls
                        // handleMenuAction with this item id.
                        runner.submit(new HiddenFoldersJob(playlistsRequest.playlists, 0), new SleepTimerObserver(playlistsRequest, itemId));
                    }
                } else {
                    Context renameContext = playlistsRequest.context;
                    Playlist playlist = (Playlist) playlistsRequest.playlists.get(0);
                    // Rename is refused with an error for a playlist whose path fails
                    // isFolderInLibrary, the same test the delete filter uses.
                    if (!MediaActions.isFolderInLibrary(playlist.path)) {
                        MediaActions.showPlaylistError(renameContext);
                    } else {
                        LinearLayout linearLayout = new LinearLayout(renameContext);
                        // 1 is LinearLayout.VERTICAL, which stacks the name field above the error
                        // label.
                        linearLayout.setOrientation(1);
                        EditText createEditText = MediaActions.createEditText(renameContext);
                        createEditText.setText(playlist.title);
                        // The cursor starts after the current title.
                        createEditText.setSelection(createEditText.getText().length());
                        linearLayout.addView(createEditText);
                        TextView textView = MediaActions.createTextView(renameContext);
                        textView.setTextColor(UiConstants.RED_700_COLOR);
                        // 8 is View.GONE, so the error label takes no space until it is shown.
                        textView.setVisibility(8);
                        linearLayout.addView(textView);
                        AlertDialog.Builder renameBuilder = new AlertDialog.Builder(renameContext);
                        String renameTitle = App.instance.getString(R.string.rename_playlist);
                        renameBuilder.setTitle(renameTitle);
                        renameBuilder.setView(linearLayout);
                        // Both buttons get null listeners here. When the dialog is shown,
                        // PlaylistDialogShowListener receives the dialog, the field, the playlist
                        // and the error label.
                        renameBuilder.setPositiveButton(App.instance.getString(R.string.rename), null);
                        renameBuilder.setNegativeButton(App.instance.getString(R.string.cancel), null);
                        AlertDialog create = renameBuilder.create();
                        create.setOnShowListener(new PlaylistDialogShowListener(create, createEditText, playlist, textView, renameContext));
                        // 4 is WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE, so the
                        // keyboard is requested along with the dialog.
                        create.getWindow().setSoftInputMode(4);
                        create.show();
                    }
                }
                ItemListener playlistsListener = playlistsRequest.listener;
                // This runs after every playlist outcome, including a null list or an empty filter
                // result.
                if (playlistsListener != null && playlistsRequest.fromSelection) {
                    playlistsListener.onActionEvent(3, null);
                }
                return true;
            default:
                ActionRequest artistsRequest = this.request;
                int artistsItemId = menuItem.getItemId();
                // Tracks of all selected artists are joined in selection order; a track listed
                // under two artists appears twice.
                ArrayList artistTracks = new ArrayList();
                Iterator artistIterator = artistsRequest.artists.iterator();
                while (artistIterator.hasNext()) {
                    artistTracks.addAll(((Artist) artistIterator.next()).tracks);
                }
                if (artistsItemId == R.id.delete) {
                    int size = artistsRequest.artists.size();
                    String format = size == 1
                            ? String.format(Locale.getDefault(), App.instance.getString(R.string.are_you_sure_you_want_to_delete_artist) + " '%s'?", artistsRequest.artists.get(0).name)
                            : String.format(Locale.getDefault(), App.instance.getString(R.string.are_you_sure_you_want_to_delete_artists) + " (%s)?", Integer.valueOf(size));
                    Context context = artistsRequest.context;
                    int labelId;
                    // The label passed to confirmDelete is singular for one artist and plural
                    // otherwise.
                    if (size == 1) {
                        labelId = R.string.artist_lower;
                    } else {
                        labelId = R.string.artists_lower;
                    }
                    MediaActions.confirmDelete(context, App.instance.getString(labelId), format, artistTracks);
                } else if (artistsItemId != R.id.editTags || artistsRequest.artists.size() != 1) {
                    MediaActions.handleMenuAction(artistsRequest.context, artistsItemId, artistTracks);
                } else {
                    MediaActions.openTags(artistsRequest.context, (ListItem) artistsRequest.artists.get(0));
                }
                ItemListener artistsListener = artistsRequest.listener;
                if (artistsListener != null && artistsRequest.fromSelection) {
                    artistsListener.onActionEvent(3, null);
                }
                return true;
        }
    }
}
