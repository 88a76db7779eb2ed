/*
 * Drives the app's playlist features end to end under Robolectric: creating, filling, opening,
 * reordering, removing from, renaming, deleting, backing up and importing playlists, plus the name
 * checks. Each test first calls start, which boots the app, rewrites the playlists folder with the
 * given playlists and grants storage permission. The tests then act through the UI only, by
 * tapping rows, opening row menus and dialogs, or sending raw touch events. They check the result
 * on disk by reading the .m3u files line by line, or through the app's live queue values. Most
 * actions are followed by Host.settle with a condition, before anything is read.
 */
package com.lorleto.airplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.app.Activity;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.SnackbarContentLayout;

import com.lorleto.airplayer.activity.MainActivity;
import com.lorleto.airplayer.activity.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.adapter.MediaListAdapter;
import app.model.Track;
import app.playback.UiConstants;
import app.ui.PlaylistBackupDialog;
import app.ui.PlaylistDetailFragment;
import app.ui.PlaylistsFragment;
import app.ui.SelectionBarFragment;

/** The playlists: create, add tracks, open, rename, reorder, remove, delete, back up and import. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * The main screen launched by start; screen, touch and click all reach the UI through it, so
     * start must run before any helper.
     */
    private FragmentActivity activity;
    /**
     * The playlists folder that start rewrites; each playlist is the file name plus ".m3u" in it.
     */
    private File dir;

    /**
     * The name typed with spaces around it comes out trimmed, both as the file name Road.m3u and
     * as the row title.
     */
    @Test
    public void createAddTracksAndOpen() throws Exception {
        start();
        // Row 4 of the main list opens the playlists screen, as the next assertion checks.
        tap(4);
        assertTrue(screen() instanceof PlaylistsFragment);
        screen().requireView().findViewById(R.id.floatingActionButtonAdd).performClick();
        Host.settle(() -> true);
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(create.getWindow().getDecorView()).setText(" Road ");
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File road = new File(dir, "Road.m3u");
        // Waits for the new playlist's row before checking that its file exists and that the
        // dialog has closed.
        Host.settle(() -> list().getAdapter().getItemCount() == 1);
        assertTrue(road.isFile());
        assertFalse(create.isShowing());
        assertEquals("Road", text(0));

        // The tracks screen: a row's menu, "add to playlist", then the playlist
        activity.onBackPressed();
        Host.settle(() -> true);
        // Row 0 of the main list opens the track list, whose adapter items track reads.
        tap(0);
        Track first = track(0);
        // "Add to playlist" swaps in the playlists screen as a picker, so the tap on row 0 adds to
        // Road instead of opening it.
        menu(0, R.id.addToPlaylist);
        assertTrue(screen() instanceof PlaylistsFragment);
        tap(0);
        // The file starts empty, so a non-zero length means the addition has been written.
        Host.settle(() -> road.length() > 0);
        assertEquals(Arrays.asList(first.path), Files.readAllLines(road.toPath()));

        activity.onBackPressed();
        Host.settle(() -> true);
        // Back on the main list: row 4 opens the playlists screen, and row 0 there opens Road's
        // detail screen.
        tap(4);
        tap(0);
        assertTrue(screen() instanceof PlaylistDetailFragment);
        Host.settle(() -> list().getAdapter().getItemCount() == 1);
        assertEquals("Road", ((TextView) screen().requireView().findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals(first.title, text(0));
    }

    @Test
    public void reorderRemoveRenameAndDelete() throws Exception {
        // A line of a track no longer there is left out; one from another storage is found by folder and name
        start(new String[]{"Mix", "/storage/emulated/0/Music/Gone/01 Gone.mp3", A,
                "/sdcard/Music/Marlow Reyes/Harbor Lights/02 Salt and Cedar.mp3", C});
        // Mix.m3u holds four lines: the Gone path, A, the /sdcard copy of B, and C. Only three
        // rows load, A, B and C, and row 1 shows B's title.
        File mix = new File(dir, "Mix.m3u");
        tap(4);
        tap(0);
        Host.settle(() -> list().getAdapter().getItemCount() == 3);
        assertEquals("Salt and Cedar", text(1));

        // Drag the first row by its handle below the second
        View handle = row(0).findViewById(R.id.imageViewDrag);
        // Centre of the drag handle in window coordinates, where the touch sequence starts.
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        float x = at[0] + handle.getWidth() / 2f;
        float y = at[1] + handle.getHeight() / 2f;
        // Six moves of a quarter row each bring the finger 1.5 rows down, past the middle of the
        // second row, so the rows swap.
        float step = row(0).getHeight() / 4f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 6; i++) {
            touch(MotionEvent.ACTION_MOVE, x, y + i * step);
        }
        touch(MotionEvent.ACTION_UP, x, y + 6 * step);
        Host.settle(() -> true);
        // The saved order is B, A, C. The Gone line is dropped, and the /sdcard line is written
        // back as B's own path.
        assertEquals(Arrays.asList(B, A, C), Files.readAllLines(mix.toPath()));

        // Removing row 2 (C) rewrites the file right away, with no settle before the check.
        menu(2, R.id.removeFromPlaylist);
        assertEquals(Arrays.asList(B, A), Files.readAllLines(mix.toPath()));
        assertEquals(2, list().getAdapter().getItemCount());
        // Tapping row 1 plays the whole playlist starting at that row: the queue is B, A and the
        // position is 1.
        tap(1);
        Host.settle(() -> App.instance.queue.getValue() != null);
        assertEquals(Arrays.asList(B, A), Arrays.asList(App.instance.queue.getValue().get(0).path, App.instance.queue.getValue().get(1).path));
        assertEquals(1, (int) App.instance.queuePosition.getValue());

        // Back on the playlists list, where Mix is row 0.
        activity.onBackPressed();
        Host.settle(() -> true);
        menu(0, R.id.renamePlaylist);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(rename.getWindow().getDecorView()).setText("Trip");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(() -> true);
        File trip = new File(dir, "Trip.m3u");
        // Renaming moves the file: Mix.m3u is gone and Trip.m3u keeps the same lines.
        assertFalse(mix.exists());
        assertEquals(Arrays.asList(B, A), Files.readAllLines(trip.toPath()));
        assertEquals("Trip", text(0));
        // The renamed file is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(trip.getAbsolutePath()));

        // Deleting asks for confirmation first; the positive button removes both the file and the
        // row.
        menu(0, R.id.deletePlaylist);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(() -> true);
        assertFalse(trip.exists());
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void backupAndImport() throws Exception {
        start(new String[]{"Mix", A, B}, new String[]{"Calm", C});
        // Calling write with no playlists just empties or creates the backup folder, so listFiles
        // then shows only this run's output.
        File backups = new File(UiConstants.backupsDirectory);
        write(backups);
        tap(4);

        // Backup: select all, then the backup button writes a dated folder with each playlist
        screen().requireView().findViewById(R.id.floatingActionButtonBackup).performClick();
        // Waits until both playlists are listed and row 0 is bound.
        AlertDialog backup = picker(2);
        // The dialog's worker thread is taken before the dialog closes, so the test can check
        // afterwards that it stops.
        Thread worker = ((PlaylistBackupDialog) screen().getChildFragmentManager().findFragmentByTag(PlaylistBackupDialog.class.getName())).workerHandler.getLooper().getThread();
        // The select button marks every row, so the positive button backs up both playlists.
        backup.findViewById(R.id.buttonSelect).performClick();
        backup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The status text turning visible marks the end of the backup.
        Host.settle(() -> backup.findViewById(R.id.textViewStatus).getVisibility() == View.VISIBLE);
        // Exactly one new folder, holding a copy of each playlist under its own name.
        File[] dated = backups.listFiles();
        assertEquals(1, dated.length);
        assertEquals(Arrays.asList(A, B), Files.readAllLines(new File(dated[0], "Mix.m3u").toPath()));
        assertEquals(Arrays.asList(C), Files.readAllLines(new File(dated[0], "Calm.m3u").toPath()));
        backup.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle(() -> true);
        assertFalse(backup.isShowing());
        // Its worker thread ends with it
        worker.join(1000);
        assertFalse(worker.isAlive());

        // Import: a downloaded playlist that MediaStore lists (the catalog's .m3u row)
        File download = new File("/storage/emulated/0/Download/Road Songs.m3u");
        download.getParentFile().mkdirs();
        download.deleteOnExit();
        Files.write(download.toPath(), Arrays.asList(C, A));
        screen().requireView().findViewById(R.id.floatingActionButtonImport).performClick();
        // Only the downloaded .m3u is offered, as the single row.
        AlertDialog imports = picker(1);
        ((RecyclerView) imports.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        imports.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(() -> imports.findViewById(R.id.textViewStatus).getVisibility() == View.VISIBLE);
        // The import copies the lines into the playlists folder under the same name, and the list
        // grows to Mix, Calm and Road Songs.
        assertEquals(Arrays.asList(C, A), Files.readAllLines(new File(dir, "Road Songs.m3u").toPath()));
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void selectedTracksAddedRemovedAndUndone() throws Exception {
        start(new String[]{"Mix", A});
        File mix = new File(dir, "Mix.m3u");
        // Row 0 of the main list opens the track list.
        tap(0);
        // Paths of rows 2 and 3, taken before the long clicks select those rows.
        String[] picked = {track(2).path, track(3).path};
        row(2).performLongClick();
        row(3).performLongClick();
        selectionMenu(R.id.addToPlaylist);
        assertTrue(screen() instanceof PlaylistsFragment);
        tap(0);
        // A.length() + 1 bytes is A's line and its newline, so a longer file means the picked
        // lines were appended.
        Host.settle(() -> mix.length() > A.length() + 1);
        assertEquals(Arrays.asList(A, picked[0], picked[1]), Files.readAllLines(mix.toPath()));

        activity.onBackPressed();
        Host.settle(() -> true);
        tap(4);
        tap(0);
        Host.settle(() -> list().getAdapter().getItemCount() == 3);
        // Selecting rows 0 (A) and 2 (picked[1]) and removing them leaves only picked[0].
        row(0).performLongClick();
        row(2).performLongClick();
        selectionMenu(R.id.removeFromPlaylist);
        Host.settle(() -> list().getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList(picked[0]), Files.readAllLines(mix.toPath()));

        // One row removed from its menu, then put back with the snackbar's undo
        menu(0, R.id.removeFromPlaylist);
        // Removing from the row menu empties the file at once.
        assertEquals(0, Files.readAllLines(mix.toPath()).size());
        // The snackbar's action view is the undo; it writes picked[0] back and brings its row
        // back.
        find(activity.getWindow().getDecorView(), SnackbarContentLayout.class).getActionView().performClick();
        Host.settle(() -> true);
        assertEquals(Arrays.asList(picked[0]), Files.readAllLines(mix.toPath()));
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void namesTakenOrBlankAreRefused() throws Exception {
        start(new String[]{"Mix", A}, new String[]{"Road", B});
        tap(4);
        screen().requireView().findViewById(R.id.floatingActionButtonAdd).performClick();
        Host.settle(() -> true);
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = editText(create.getWindow().getDecorView());
        // A blank name leaves the positive button disabled.
        name.setText("   ");
        assertFalse(create.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // "Mix " trims to the existing name, so the dialog stays open with the error and Mix.m3u
        // keeps its single line.
        name.setText("Mix ");
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(() -> true);
        assertTrue(create.isShowing());
        assertTrue(shown(create, R.string.playlist_name_already_exists));
        assertEquals(Arrays.asList(A), Files.readAllLines(new File(dir, "Mix.m3u").toPath()));
        create.dismiss();

        // Renaming Mix to the taken name Road is refused the same way; both files and both rows
        // stay.
        menu(0, R.id.renamePlaylist);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(rename.getWindow().getDecorView()).setText("Road");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(() -> true);
        assertTrue(rename.isShowing());
        assertTrue(shown(rename, R.string.playlist_name_already_exists));
        assertEquals(Arrays.asList(B), Files.readAllLines(new File(dir, "Road.m3u").toPath()));
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void playlistMenuPlaysAddsToAnotherAndBacksUp() throws Exception {
        start(new String[]{"Mix", A, B}, new String[]{"Road", C});
        File backups = new File(UiConstants.backupsDirectory);
        write(backups);
        tap(4);
        // Playing Mix from its menu queues both of its tracks, B second.
        menu(0, R.id.play);
        Host.settle(() -> App.instance.queue.getValue() != null && App.instance.queue.getValue().size() == 2);
        assertEquals(B, ((Track) App.instance.queue.getValue().get(1)).path);

        menu(0, R.id.addToPlaylist);
        assertTrue(screen() instanceof PlaylistsFragment);
        tap(1);
        // The wait ends once Road.m3u is longer than its single C line plus newline.
        Host.settle(() -> new File(dir, "Road.m3u").length() > C.length() + 1);
        assertEquals(Arrays.asList(C, A, B), Files.readAllLines(new File(dir, "Road.m3u").toPath()));

        // The full player's menu hands the playing track to the main screen's playlist picker
        activity.findViewById(R.id.viewOverlay).performClick();
        Activity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Host.settle(() -> true);
        player.findViewById(R.id.imageViewMore).performClick();
        // The player finishes and starts an intent, which the test hands to the main activity's
        // onNewIntent to open the picker there.
        click(R.id.addToPlaylist);
        assertTrue(player.isFinishing());
        ((MainActivity) activity).onNewIntent(shadowOf(player).getNextStartedActivity());
        Host.settle(() -> true);
        tap(1);
        // With one byte per character of these paths, the lines C, A, B, A and their four newlines
        // come to 2A + B + C + 4 bytes, so a length greater than that sum plus 3 means the playing
        // track, A, has been appended.
        Host.settle(() -> new File(dir, "Road.m3u").length() > 2 * A.length() + B.length() + C.length() + 3);
        assertEquals(Arrays.asList(C, A, B, A), Files.readAllLines(new File(dir, "Road.m3u").toPath()));

        // The queue screen's menu hands the whole queue
        activity.findViewById(R.id.viewOverlay).performClick();
        Activity queue = Robolectric.buildActivity(PlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Host.settle(() -> true);
        // Opens the queue screen inside the player, whose own more button gives the menu.
        queue.findViewById(R.id.imageViewQueue).performClick();
        Host.settle(() -> true);
        ((FragmentActivity) queue).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).requireView().findViewById(R.id.imageViewMore).performClick();
        click(R.id.addToPlaylist);
        ((MainActivity) activity).onNewIntent(shadowOf(queue).getNextStartedActivity());
        Host.settle(() -> true);
        tap(1);
        // The six lines C, A, B, A, A, B and their newlines come to 3A + 2B + C + 6 bytes,
        // matching the threshold of plus 5, so the whole queue A, B is appended.
        Host.settle(() -> new File(dir, "Road.m3u").length() > 3 * A.length() + 2 * B.length() + C.length() + 5);
        assertEquals(Arrays.asList(C, A, B, A, A, B), Files.readAllLines(new File(dir, "Road.m3u").toPath()));

        // Backing up one playlist from its menu starts at once with that playlist alone
        menu(0, R.id.backupPlaylist);
        // The single-playlist backup needs no dialog: one dated folder appears, holding only
        // Mix.m3u.
        Host.settle(() -> backups.list().length == 1 && backups.listFiles()[0].list().length == 1);
        assertEquals(Arrays.asList("Mix.m3u"), Arrays.asList(backups.listFiles()[0].list()));
    }

    /**
     * Whether the dialog shows a visible TextView whose text equals the given string resource.
     */
    private static boolean shown(AlertDialog dialog, int message) {
        String text = dialog.getContext().getString(message);
        return find(dialog.getWindow().getDecorView(), TextView.class, v -> v.getText().toString().equals(text)
                && v.getVisibility() == View.VISIBLE) != null;
    }

    /**
     * The item behind a row, taken from the adapter's list instead of the screen.
     */
    private Track track(int position) {
        return (Track) ((MediaListAdapter) list().getAdapter()).items.get(position);
    }

    /** A tap where the selection bar's menu button shows (what shows above it there gets the tap), then the menu item. */
    private void selectionMenu(int item) {
        Host.settle(() -> true);
        for (Fragment child : screen().getChildFragmentManager().getFragments()) {
            if (child instanceof SelectionBarFragment) {
                // The tap is sent as touch events at the button's centre instead of performClick,
                // so whichever view lies on top at that point receives it; each
                // SelectionBarFragment found gets the tap.
                View more = ((SelectionBarFragment) child).moreButton;
                int[] at = new int[2];
                more.getLocationInWindow(at);
                touch(MotionEvent.ACTION_DOWN, at[0] + more.getWidth() / 2f, at[1] + more.getHeight() / 2f);
                touch(MotionEvent.ACTION_UP, at[0] + more.getWidth() / 2f, at[1] + more.getHeight() / 2f);
            }
        }
        click(item);
    }

    /** The backup/import dialog once it lists {@code count} playlists. */
    private AlertDialog picker(int count) {
        Host.settle(() -> true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView rows = dialog.findViewById(R.id.recyclerView);
        // Waits for both the row count and a bound row 0, since callers click row 0 right after.
        Host.settle(() -> rows.getAdapter().getItemCount() == count && rows.findViewHolderForAdapterPosition(0) != null);
        assertEquals(count, rows.getAdapter().getItemCount());
        return dialog;
    }

    /**
     * Three tracks from the same folder, differing only by track number, so A, B, C is their list
     * order.
     */
    private static final String A = "/storage/emulated/0/Music/Marlow Reyes/Harbor Lights/01 Harbor Lights.mp3";
    private static final String B = "/storage/emulated/0/Music/Marlow Reyes/Harbor Lights/02 Salt and Cedar.mp3";
    private static final String C = "/storage/emulated/0/Music/Marlow Reyes/Harbor Lights/03 Low Tide Waltz.mp3";

    /**
     * Builds an event with both its down time and event time set to now and no meta state, and
     * sends it to the decor view, which routes it to the view under the point as a real touch
     * would.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        Host.settle(() -> true);
    }

    private void start(String[]... playlists) throws Exception {
        android.app.Application app = Host.boot();
        // The app's playlist folder, emptied of an earlier test's files
        dir = new File(UiConstants.playlistsDirectory);
        // Rewriting the folder before launch means the app loads only these playlists.
        write(dir, playlists);
        activity = (FragmentActivity) Host.launch(app);
        // Taps the permission button and grants the request, so the app can read storage.
        activity.findViewById(R.id.buttonGrantPermission).performClick();
        Host.answerPermissions(activity, true);
        // Waits until both the track list and the playlist list have loaded, which every test
        // relies on.
        Host.settle(() -> App.instance.tracks.getValue() != null && App.instance.playlists.getValue() != null);
    }

    /** Empties the folder (or makes it) and writes each playlist given as name followed by its lines. */
    private static void write(File dir, String[]... playlists) throws Exception {
        // Clears earlier contents first, so only the given playlists exist afterwards.
        delete(dir);
        dir.mkdirs();
        for (String[] playlist : playlists) {
            // Example: {"Mix", A, B} writes Mix.m3u with the lines A and B; an array holding only
            // a name writes an empty file.
            Files.write(new File(dir, playlist[0] + ".m3u").toPath(),
                    Arrays.asList(playlist).subList(1, playlist.length));
        }
    }

    /**
     * Depth-first delete. listFiles returns null for a plain file or a missing path, so those are
     * treated as having no children, and the result of delete is ignored.
     */
    private static void delete(File file) {
        File[] files = file.listFiles();
        for (File child : files == null ? new File[0] : files) {
            delete(child);
        }
        file.delete();
    }

    /**
     * The fragment currently shown in the main container; it changes as the tests navigate.
     */
    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private RecyclerView list() {
        return screen().requireView().findViewById(R.id.recyclerView);
    }

    private View row(int position) {
        // Waits until the row at that position has a bound view holder, since a RecyclerView
        // creates its rows after layout.
        Host.settle(() -> list().findViewHolderForAdapterPosition(position) != null);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position) {
        return ((TextView) row(position).findViewById(R.id.textViewTitle)).getText().toString();
    }

    private static EditText editText(View view) {
        return find(view, EditText.class);
    }

    private void tap(int position) {
        row(position).performClick();
        Host.settle(() -> true);
    }

    /** The row's menu button, then the menu item. */
    private void menu(int position, int item) {
        row(position).findViewById(R.id.imageViewMore).performClick();
        click(item);
    }

    /** The item of the menu just opened. */
    private void click(int item) {
        // Looks for the ListView inside the latest popup window and clicks each entry whose id
        // matches; if nothing matches, no click happens.
        Host.settle(() -> true);
        ListView menu = find(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == item) {
                // Clicks the entry with no view, passing i as both its position and its id.
                menu.performItemClick(null, i, i);
            }
        }
        Host.settle(() -> true);
    }

    /**
     * Returns the first view of the given type, searching depth-first from the given view itself.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, v -> true);
    }

    private static <T extends View> T find(View view, Class<T> type, java.util.function.Predicate<T> test) {
        // The view itself comes before its children; after that, children are searched in order
        // and the first match is returned, or null if none matches.
        if (type.isInstance(view) && test.test(type.cast(view))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
