/*
 * Loads the playlists a backup dialog offers, in two steps chosen by actionId. Step 0 builds
 * MediaItems, either from playlist files found through MediaStore for an import or from the app's
 * own playlists for a backup. It stores them in the dialog's selected field and posts step 1 to
 * the dialog's main handler. Any other actionId diffs the stored list into the adapter and
 * reselects the items whose paths appear in selectedPaths. If anything ends up selected, it clicks
 * the positive button programmatically.
 */
package app.ui;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;

import app.adapter.PlaylistBackupImportAdapter;
import app.diff.PlaylistDiffCallback;
import app.model.MediaItem;
import app.model.Playlist;
import app.playback.MediaActions;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class PlaylistLoaderRunnable implements Runnable {
    public PlaylistLoaderRunnable(PlaylistBackupDialog owner, TextView trackText, ProgressBar progressBar, LinkedHashSet<String> selectedPaths, int actionId) {
        this.actionId = actionId;
        this.owner = owner;
        this.trackText = trackText;
        this.progressBar = progressBar;
        this.selectedPaths = selectedPaths;
    }

    @Override
    public void run() {
        switch (actionId) {
            case 0:
                // Load the playlists in the background
                PlaylistBackupDialog backupDialog = owner;
                TextView trackText = this.trackText;
                ProgressBar progressBar = this.progressBar;
                LinkedHashSet<String> selectedPaths = this.selectedPaths;

                ArrayList<MediaItem> backups;
                if (backupDialog.type.equals("TYPE_IMPORT")) {
                    backups = new ArrayList<>();
                    String[] projection = new String[]{MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.TITLE};
                    // Matches playlist files whose path contains ".m3u" in any case, so
                    // "/Music/Road.M3U8" matches. Results are sorted by lowercase title, and by
                    // newest modification first where titles are equal.
                    String selection = MediaStore.Files.FileColumns.MEDIA_TYPE +
                            "=" +
                            MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST +
                            " AND LOWER(" +
                            MediaStore.Files.FileColumns.DATA +
                            ") LIKE LOWER(?)";
                    String[] selectionArgs = new String[]{"%.m3u%"};
                    Uri uri = MediaStore.Files.getContentUri("external");
                    Cursor cursor = backupDialog.context.getContentResolver().query(
                            uri,
                            projection,
                            selection,
                            selectionArgs,
                            "LOWER(" +
                                    MediaStore.Files.FileColumns.TITLE +
                                    ")" +
                                    ", " +
                                    MediaStore.Files.FileColumns.DATE_MODIFIED +
                                    " DESC");
                    int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                    int columnIndex2 = cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE);

                    while (cursor.moveToNext()) {
                        String path = cursor.getString(columnIndex);
                        String name = cursor.getString(columnIndex2);
                        MediaItem mediaItem = new MediaItem();
                        mediaItem.title = name;
                        mediaItem.path = path;
                        backups.add(mediaItem);
                    }
                    // The cursor is closed only after every row has been copied into a MediaItem.
                    cursor.close();
                } else {
                    backups = new ArrayList<>();
                    // The values of the map returned by listPlaylists are copied so they can be
                    // iterated in order.
                    ArrayList<Playlist> playlists = new ArrayList<>(MediaActions.listPlaylists().values());
                    for (Playlist playlist : playlists) {
                        MediaItem mediaItem = new MediaItem();
                        mediaItem.title = (String) playlist.title;
                        mediaItem.path = playlist.path;
                        backups.add(mediaItem);
                    }
                }
                // The dialog's selected field carries the loaded list to step 1, which reads it
                // back from the dialog instead of receiving it directly.
                backupDialog.selected = backups;
                // Step 1 receives the same selectedPaths set object, so its clear at the end
                // empties the set held here too.
                backupDialog.mainHandler.post(new PlaylistLoaderRunnable(backupDialog, trackText, progressBar, selectedPaths, 1));
                break;
            default:
                // Show the loaded playlists and restore the previous selection
                PlaylistBackupDialog dialog = owner;
                TextView trackTextView = this.trackText;
                ProgressBar backupProgressBar = this.progressBar;
                java.util.Collection<String> selectedBackups = this.selectedPaths;
                PlaylistBackupImportAdapter playlistBackupImportAdapter = dialog.adapter;
                ArrayList<MediaItem> loadedBackups = dialog.selected;
                // The diff is computed against the old backups before the swap. The adapter list
                // is replaced before dispatching, so rebinding sees the new items.
                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new PlaylistDiffCallback(playlistBackupImportAdapter.backups, loadedBackups));
                playlistBackupImportAdapter.backups = loadedBackups;
                diffResult.dispatchUpdatesTo(playlistBackupImportAdapter);
                MediaActions.showEmptyState(dialog.selected.size(), trackTextView, backupProgressBar);

                View positiveButton = dialog.positiveButton;
                LinkedHashSet<Integer> selectedPositions = new LinkedHashSet<>();
                int index = 0;
                // With selectedPaths {b, d} and loaded paths [a, b, c, d], positions {1, 3} are
                // selected and the list scrolls to index 1.
                boolean found = false;

                // Every item whose path was previously selected is selected again. Only the first
                // match's index is scrolled to.
                for (MediaItem backup : dialog.selected) {
                    if (selectedBackups.contains(backup.path)) {
                        if (!found) {
                            dialog.adapter.layoutManager.scrollToPosition(index);
                            found = true;
                        }

                        selectedPositions.add(index);
                    }
                    ++index;
                }
                dialog.adapter.setSelection(selectedPositions);
                dialog.updateControls();
                // This reads the adapter's view-model selection after setSelection rather than the
                // local set, so only a selection the adapter accepted triggers the click.
                if (dialog.adapter.viewModel.selectedPositions.size() > 0) {
                    positiveButton.callOnClick();
                }
                // Emptying the shared set means a later load neither restores this selection nor
                // clicks the button again.
                selectedBackups.clear();
        }
    }

    public final int actionId;
    public final PlaylistBackupDialog owner;
    public final TextView trackText;
    public final ProgressBar progressBar;
    public final java.util.LinkedHashSet selectedPaths;
}
