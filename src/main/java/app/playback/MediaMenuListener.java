/*
 * Dispatches popup menu clicks on media selections, each read from the ActionRequest: type 0
 * covers mixed list items, 1 albums, 2 tracks, and any other type folders. Most branches flatten
 * the selection into one track list and pass it with the menu item id to
 * MediaActions.handleMenuAction. Delete, tag editing, navigation, playlist removal and hiding
 * folders get their own handling. Removing several playlist rows runs as a job on a shared save
 * runner whose ListObserver receives the removed tracks. Every path returns true except navigation
 * to a missing album or artist, which returns false and skips the selection event.
 */
package app.playback;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.lorleto.airplayer.activity.MainActivity;
import com.lorleto.airplayer.activity.PlayerActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.list.ListItem;
import app.library.PlayJob;
import app.library.TaskRunner;
import app.model.ActionRequest;
import app.model.Album;
import app.model.Artist;
import app.model.Folder;
import app.model.Playlist;
import app.model.Track;
import listener.ItemListener;

/**
 * Both fields are final, so the branch and the request are fixed for the listener's lifetime; the
 * lists inside the request are still read when the click arrives.
 */
public final class MediaMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final ActionRequest request;
    public final int type;

    public MediaMenuListener(ActionRequest request, int type) {
        this.type = type;
        this.request = request;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        List list;
        switch (this.type) {
            case 0:
                ActionRequest itemsRequest = this.request;
                int itemId = menuItem.getItemId();
                ArrayList itemTracks = new ArrayList();
                // Items are visited in selection order, so their tracks keep that order in the
                // combined list.
                Iterator<? extends ListItem> it = itemsRequest.items.iterator();
                while (it.hasNext()) {
                    ListItem listItem = it.next();
                    // The item type decides how each item becomes tracks: 1 is the track itself, 2
                    // album tracks, 3 artist tracks, 4 tracks loaded from the playlist and 5
                    // tracks collected from the folder; any other type adds nothing.
                    int itemType = listItem.getType();
                    if (itemType == 1) {
                        itemTracks.add((Track) listItem);
                    } else if (itemType != 2) {
                        if (itemType != 3) {
                            if (itemType == 4) {
                                // Playlist tracks are loaded at click time with a null second
                                // argument, unlike albums and artists, which already hold their
                                // tracks in a field.
                                list = MediaActions.loadPlaylistTracks((Playlist) listItem, null);
                            } else if (itemType == 5) {
                                Folder folder = (Folder) listItem;
                                list = folder.collectTracks(folder);
                            } else {
                                // continue skips the addAll shared by the playlist and folder
                                // cases.
                                continue;
                            }
                            itemTracks.addAll(list);
                        } else {
                            list = ((Artist) listItem).tracks;
                            itemTracks.addAll(list);
                        }
                    } else {
                        list = ((Album) listItem).tracks;
                        itemTracks.addAll(list);
                    }
                }
                // In this branch every item id, delete included, goes straight to
                // handleMenuAction; the list is empty when no item has a known type.
                MediaActions.handleMenuAction(itemsRequest.context, itemId, itemTracks);
                ItemListener itemsListener = itemsRequest.listener;
                // Code 3 is sent only after the action, and only when fromSelection is set.
                if (itemsListener != null && itemsRequest.fromSelection) {
                    itemsListener.onActionEvent(3, null);
                }
                return true;
            case 1:
                ActionRequest albumsRequest = this.request;
                int albumsItemId = menuItem.getItemId();
                ArrayList albumTracks = new ArrayList();
                // Album tracks are joined in selection order without removing duplicates.
                Iterator albumIterator = albumsRequest.albums.iterator();
                while (albumIterator.hasNext()) {
                    albumTracks.addAll(((Album) albumIterator.next()).tracks);
                }
                if (albumsItemId == R.id.delete) {
                    // One album is named in quotes and several are counted; the singular or plural
                    // label goes to confirmDelete with all gathered tracks.
                    int size = albumsRequest.albums.size();
                    String format = size == 1
                            ? String.format(Locale.getDefault(), App.instance.getString(R.string.are_you_sure_you_want_to_delete_album) + " '%s'?", albumsRequest.albums.get(0).title)
                            : String.format(Locale.getDefault(), App.instance.getString(R.string.are_you_sure_you_want_to_delete_albums) + " (%s)?", Integer.valueOf(size));
                    Context context = albumsRequest.context;
                    int labelId;
                    if (size == 1) {
                        labelId = R.string.album_lower;
                    } else {
                        labelId = R.string.albums_lower;
                    }
                    MediaActions.confirmDelete(context, App.instance.getString(labelId), format, albumTracks);
                } else if (albumsItemId != R.id.editTags || albumsRequest.albums.size() != 1) {
                    MediaActions.handleMenuAction(albumsRequest.context, albumsItemId, albumTracks);
                } else {
                    MediaActions.openTags(albumsRequest.context, (ListItem) albumsRequest.albums.get(0));
                }
                // goToArtist has already passed through handleMenuAction above; this extra step
                // applies only to a single album.
                if (albumsRequest.albums.size() == 1) {
                    Album album = (Album) albumsRequest.albums.get(0);
                    if (albumsItemId == R.id.goToArtist) {
                        Artist artist = album.artist;
                        if (artist == null) {
                            // Returning false leaves the click unhandled and skips the selection
                            // event.
                            return false;
                        }
                        MediaActions.openArtist(albumsRequest.context, artist.id);
                    }
                }
                ItemListener albumsListener = albumsRequest.listener;
                if (albumsListener != null && albumsRequest.fromSelection) {
                    albumsListener.onActionEvent(3, null);
                }
                return true;
            case 2:
                ActionRequest tracksRequest = this.request;
                int tracksItemId = menuItem.getItemId();
                // Every track item id goes to handleMenuAction first; the checks below add
                // navigation, playlist removal and tag handling on top of that.
                MediaActions.handleMenuAction(tracksRequest.context, tracksItemId, tracksRequest.tracks);
                String str = "com.lorleto.airplayer.ACTION_ALBUM_ID";
                // Navigation needs exactly one selected track; with several, goToAlbum only
                // reaches handleMenuAction above.
                if (tracksItemId == R.id.goToAlbum && tracksRequest.tracks.size() == 1) {
                    Track track = (Track) tracksRequest.tracks.get(0);
                    Album album = track.album;
                    if (album == null) {
                        return false;
                    }
                    Context albumContext = tracksRequest.context;
                    // From the player screen, that activity is finished and MainActivity is
                    // started with the album action and the id; elsewhere openAlbum is called
                    // directly.
                    if (!(albumContext instanceof PlayerActivity)) {
                        MediaActions.openAlbum(albumContext, album.id);
                    } else {
                        ((AppCompatActivity) albumContext).finish();
                        Intent intent = new Intent(tracksRequest.context, MainActivity.class);
                        intent.setAction(str);
                        // The album id is sent as a string extra, like the artist and track extras
                        // below.
                        intent.putExtra("com.lorleto.airplayer.EXTRA_ALBUM_ID", String.valueOf(track.album.id));
                        tracksRequest.context.startActivity(intent);
                    }
                } else if (tracksItemId == R.id.goToArtist && tracksRequest.tracks.size() == 1) {
                    // The artist case follows the album case, with its own action and extra.
                    Track track = (Track) tracksRequest.tracks.get(0);
                    Artist artist = track.artist;
                    if (artist == null) {
                        return false;
                    }
                    Context artistContext = tracksRequest.context;
                    if (!(artistContext instanceof PlayerActivity)) {
                        MediaActions.openArtist(artistContext, artist.id);
                    } else {
                        ((AppCompatActivity) artistContext).finish();
                        Intent intent = new Intent(tracksRequest.context, MainActivity.class);
                        str = "com.lorleto.airplayer.ACTION_ARTIST_ID";
                        intent.setAction(str);
                        intent.putExtra("com.lorleto.airplayer.EXTRA_ARTIST_ID", String.valueOf(track.artist.id));
                        tracksRequest.context.startActivity(intent);
                    }
                } else if (tracksItemId != R.id.removeFromPlaylist || tracksRequest.playlist == null) {
                    if (tracksItemId == R.id.editTags && tracksRequest.tracks.size() == 1) {
                        Context tagsContext = tracksRequest.context;
                        // From the player screen, tags for a single track open in MainActivity
                        // through the view-tags action.
                        if (tagsContext instanceof PlayerActivity) {
                            ((AppCompatActivity) tagsContext).finish();
                            Intent intent = new Intent(tracksRequest.context, MainActivity.class);
                            intent.setAction("com.lorleto.airplayer.ACTION_VIEW_TAGS");
                            intent.putExtra("com.lorleto.airplayer.EXTRA_TRACK_ID", String.valueOf(((Track) tracksRequest.tracks.get(0)).id));
                            tracksRequest.context.startActivity(intent);
                        } else {
                            MediaActions.openTags(tagsContext, (ListItem) tracksRequest.tracks.get(0));
                        }
                    }
                } else {
                    Context playlistContext = tracksRequest.context;
                    List playlistTracks = tracksRequest.playlistTracks;
                    Playlist playlist = tracksRequest.playlist;
                    ItemListener playlistListener = tracksRequest.listener;
                    // A single selected row is reported to the listener as event 5 with its
                    // position, instead of running a save job.
                    if (tracksRequest.positions.size() == 1) {
                        playlistListener.onActionEvent(5, new ArrayList(tracksRequest.positions).get(0));
                    } else {
                        // positions index into playlistTracks. Tracks are split by
                        // position into kept and removed, keeping their order.
                        ArrayList allTracks = new ArrayList(playlistTracks);
                        ArrayList keptTracks = new ArrayList();
                        ArrayList removedTracks = new ArrayList();
                        int position = 0;
                        // Example: with rows A, B, C, D and positions {0, 2}, B and D are kept and
                        // A and C are removed.
                        for (Object next : allTracks) {
                            if (tracksRequest.positions.contains(position)) {
                                removedTracks.add((Track) next);
                            } else {
                                keptTracks.add((Track) next);
                            }
                            position++;
                        }
                        // Pending work on the save runner is cancelled, then the playlist and kept
                        // tracks go to PlayJob; ListObserver is given the removed tracks.
                        TaskRunner runner = MediaActions.playlistSaveRunner;
                        runner.cancelAll();
                        runner.submit(new PlayJob(playlist, keptTracks), new ListObserver(playlistContext, playlist, removedTracks, 0));
                    }
                }
                ItemListener tracksListener = tracksRequest.listener;
                if (tracksListener != null && tracksRequest.fromSelection) {
                    tracksListener.onActionEvent(3, null);
                }
                return true;
            default:
                ActionRequest foldersRequest = this.request;
                int foldersItemId = menuItem.getItemId();
                // Paths are gathered for every folder. Tracks are collected only when the item is
                // not addToHiddenFolders, so hiding walks no folder contents and hands
                // handleMenuAction an empty list.
                ArrayList folderPaths = new ArrayList();
                ArrayList folderTracks = new ArrayList();
                Iterator folderIterator = foldersRequest.folders.iterator();
                while (folderIterator.hasNext()) {
                    Folder folder = (Folder) folderIterator.next();
                    folderPaths.add(folder.path);
                    if (foldersItemId != R.id.addToHiddenFolders) {
                        folderTracks.addAll(folder.collectTracks(folder));
                    }
                }
                if (foldersItemId == R.id.delete) {
                    int size = folderPaths.size();
                    // The single-folder delete message uses the folder title, while the hide
                    // message below uses its path.
                    String format = size == 1
                            ? String.format(Locale.getDefault(), App.instance.getString(R.string.are_you_sure_you_want_to_delete_folder) + " '%s'?", foldersRequest.folders.get(0).title)
                            : String.format(Locale.getDefault(), App.instance.getString(R.string.are_you_sure_you_want_to_delete_folders) + " (%s)?", Integer.valueOf(size));
                    Context context = foldersRequest.context;
                    int labelId;
                    if (size == 1) {
                        labelId = R.string.folder_lower;
                    } else {
                        labelId = R.string.folders_lower;
                    }
                    MediaActions.confirmDelete(context, App.instance.getString(labelId), format, folderTracks);
                } else {
                    // addToHiddenFolders also reaches handleMenuAction here, with an empty track
                    // list, before its dialog is built.
                    MediaActions.handleMenuAction(foldersRequest.context, foldersItemId, folderTracks);
                }
                if (foldersItemId == R.id.addToHiddenFolders) {
                    // The dialog names a single folder by its path or counts several, for example
                    // "(3)?" for three folders.
                    int folderCount = foldersRequest.folders.size();
                    AlertDialog.Builder builder = new AlertDialog.Builder(foldersRequest.context);
                    builder.setTitle(App.instance.getString(R.string.add_to_hidden_folders));
                    String message;
                    if (folderCount == 1) {
                        message = String.format(Locale.getDefault(), App.instance.getString(R.string.hide_folder) + " '%s'?", foldersRequest.folders.get(0).path);
                    } else {
                        message = String.format(Locale.getDefault(), App.instance.getString(R.string.hide_folders) + " (%s)?", Integer.valueOf(folderCount));
                    }
                    builder.setMessage(message);
                    builder.setNegativeButton(App.instance.getString(R.string.cancel), DismissDialogListener.hideFoldersCancel);
                    // The positive button receives the request and every gathered path.
                    builder.setPositiveButton(App.instance.getString(R.string.hide), new MultiActionClickListener(foldersRequest, folderPaths, 2));
                    builder.show();
                }
                ItemListener foldersListener = foldersRequest.listener;
                if (foldersListener != null && foldersRequest.fromSelection) {
                    foldersListener.onActionEvent(3, null);
                }
                return true;
        }
    }
}
