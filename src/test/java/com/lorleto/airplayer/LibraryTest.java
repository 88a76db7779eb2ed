/*
 * Walks the library from the home screen and checks what each screen lists and what a tap queues
 * for playback. An instance holds the current activity. Its helpers find the screen in the main
 * fragment container, scroll a list to a row before clicking it, open a row's popup menu, confirm
 * dialogs and tap settings rows; LibraryEditTest and PlaybackTest reuse them. The tests use home's
 * rows as tiles: 0 opens tracks, 1 albums, 2 artists and 3 folders. Most steps are followed by
 * Host.settle before the next assertion reads the views.
 */
package com.lorleto.airplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import app.adapter.MediaListAdapter;
import app.list.ListItem;
import app.model.Album;
import app.model.Artist;
import app.model.Folder;
import app.playback.MediaActions;
import app.ui.AlbumDetailFragment;
import app.ui.DetailFragment;
import app.ui.FolderFragment;
import app.ui.FoldersContainerFragment;
import app.ui.SearchFragment;

/** Browsing the library from home: albums, artists, folders (hiding one) and search. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Set by start, or assigned directly by other test classes that reuse these helpers on their
     * own activity. Every non-static helper reads it.
     */
    FragmentActivity activity;

    /**
     * Row 1 of the album's four tracks is its second. Tapping it makes the queue the album's track
     * list at position 1 and asks for the media service to start. Shuffle must then report mode 1
     * and keep the same set of tracks, with the queue moved to position 0.
     */
    @Test
    public void albumShowsItsTracksPlaysOneAndShuffles() throws Exception {
        start();
        tap(list(screen()), 1);
        MediaListAdapter albums = (MediaListAdapter) list(screen()).getAdapter();
        tap(list(screen()), index(albums.items, i -> "Slow Bloom".equals(((Album) i).title)));
        AlbumDetailFragment album = (AlbumDetailFragment) screen();
        assertEquals("Slow Bloom", album.detailTitle.getText().toString());
        assertEquals("The Velvet Orchard", album.subtitlePrimary.getText().toString());
        assertEquals(4, album.adapter.getItemCount());
        assertEquals("Glasshouse", text(list(album), 1));

        tap(list(album), 1);
        assertEquals(album.album.tracks, MediaActions.getQueue());
        assertEquals(1, MediaActions.getQueuePosition());
        assertNotNull(shadowOf(activity.getApplication()).getNextStartedService());

        album.requireView().findViewById(R.id.floatingActionButtonShuffle).performClick();
        Host.settle(() -> MediaActions.getShuffleMode() == 1);
        assertEquals(1, MediaActions.getShuffleMode());
        assertEquals(new HashSet<>(album.album.tracks), new HashSet<>(MediaActions.getQueue()));
        assertEquals(0, MediaActions.getQueuePosition());
    }

    /**
     * The artist screen's 9 rows put headers at 0 and 3, albums at 1-2 and tracks at 4-8. So row 6
     * is the third track, and its tap queues all of the artist's tracks. Row 2 opens the second
     * album, and back must return to the artist screen.
     */
    @Test
    public void artistShowsAlbumsAndTracks() throws Exception {
        start();
        tap(list(screen()), 2);
        MediaListAdapter artists = (MediaListAdapter) list(screen()).getAdapter();
        tap(list(screen()), index(artists.items, i -> "Marlow Reyes".equals(((Artist) i).name)));
        DetailFragment artist = (DetailFragment) screen();
        // A header, the two albums, a header, the five tracks
        assertEquals(9, artist.adapter.getItemCount());
        tap(list(artist), 6);
        assertEquals(artist.artist.tracks, MediaActions.getQueue());
        assertEquals(artist.adapter.items.get(6), MediaActions.getCurrentTrack());

        tap(list(artist), 2);
        assertEquals("Tin Roof Summer", ((AlbumDetailFragment) screen()).detailTitle.getText().toString());
        activity.onBackPressed();
        Host.settle(() -> true);
        assertTrue(screen() instanceof DetailFragment);
    }

    /**
     * The first wait is for any results; the second is for the count to move away from the 9 of
     * the previous query. In the velvet results the album row sits at 6 and the artist row at 8,
     * each after its header.
     */
    @Test
    public void searchFindsTracksAlbumsAndArtists() throws Exception {
        start();
        screen().requireView().findViewById(R.id.imageViewSearch).performClick();
        Host.settle(() -> true);
        SearchFragment search = (SearchFragment) screen();
        search.searchView.setQuery("velvet", false);
        Host.settle(() -> search.adapter.getItemCount() > 0);
        // Header + 4 tracks, header + album, header + artist
        assertEquals(9, search.adapter.getItemCount());
        assertEquals("Slow Bloom", ((Album) search.adapter.items.get(6)).title);
        assertEquals("The Velvet Orchard", ((Artist) search.adapter.items.get(8)).name);

        search.searchView.setQuery("paper kites", false);
        Host.settle(() -> search.adapter.getItemCount() != 9);
        assertEquals(6, search.adapter.getItemCount());
        // Index 5, the last of the six rows, is an artist, and its tap opens that artist's detail
        // screen.
        tap(list(search), 5);
        assertTrue(screen() instanceof DetailFragment);
        assertEquals("The Velvet Orchard", ((DetailFragment) screen()).artist.name);

        // Back home, the search screen's thread is gone with it
        Thread searching = search.workerHandler.getLooper().getThread();
        activity.onBackPressed();
        activity.onBackPressed();
        Host.settle(() -> !searching.isAlive());
        assertFalse(searching.isAlive());
    }

    /**
     * Browses from the file-system root: row 0 at three levels reaches /storage/emulated/0, then
     * Download, whose first row is a track that plays. Hiding Download takes its track out of the
     * library (20 to 19) and leaves the parent folder with one row. Settings then un-hides it and
     * the count returns to 20.
     */
    @Test
    public void foldersBrowseHideAndUnhide() throws Exception {
        // A new process reads the base folder from its fresh preferences (an earlier test's stays in the class)
        app.playback.UiConstants.baseFolderPath = "/";
        start();
        tap(list(screen()), 3);
        FoldersContainerFragment folders = (FoldersContainerFragment) screen();
        // "/" holds storage, then emulated, then 0
        for (int depth = 0; depth < 3; depth++) {
            tap(list(folder(folders)), 0);
        }
        assertEquals("/storage/emulated/0", folders.pathText.getText().toString());
        String download = "/storage/emulated/0/Download";
        int row = index(folder(folders).adapter.items, i -> download.equals(((Folder) i).path));
        tap(list(folder(folders)), row);
        assertEquals(download, folders.pathText.getText().toString());
        tap(list(folder(folders)), 0);
        assertEquals("Night Bus", MediaActions.getCurrentTrack().title);
        folders.requireView().findViewById(R.id.floatingActionButtonNavigateBack).performClick();
        Host.settle(() -> true);
        // After navigating back, the nested folder screen's id must be the parent path, not
        // Download.
        assertEquals("/storage/emulated/0", folder(folders).folderId);

        // row is still Download's index in the parent folder, found before entering it.
        menu(list(folder(folders)), row, R.id.addToHiddenFolders);
        dialogYes();
        Host.settle(() -> App.instance.tracks.getValue().size() == 19);
        assertFalse(App.instance.folders.getValue().containsKey(download));
        assertEquals(1, folder(folders).adapter.getItemCount());
        // Back from search, the same folder shows
        folders.requireView().findViewById(R.id.imageViewSearch).performClick();
        Host.settle(() -> true);
        activity.onBackPressed();
        Host.settle(() -> true);
        assertEquals("/storage/emulated/0", folders.pathText.getText().toString());
        // The count is read through the list view's adapter, so it covers the rows actually shown
        // after coming back from search.
        assertEquals(1, list(folder(folders)).getAdapter().getItemCount());

        // Settings, hidden folders: select the folder and remove it from the list
        activity.onBackPressed();
        Host.settle(() -> true);
        screen().requireView().findViewById(R.id.imageViewSettings).performClick();
        Host.settle(() -> true);
        preference("preference_hidden_folders");
        // Taken while the hidden-folders screen is current. The same RecyclerView is checked again
        // after removal and must then be empty.
        RecyclerView hidden = list(screen());
        assertEquals(1, hidden.getAdapter().getItemCount());
        tap(hidden, 0);
        screen().requireView().findViewById(R.id.buttonRemoveHiddenFolders).performClick();
        Host.settle(() -> App.instance.tracks.getValue().size() == 20);
        assertTrue(App.instance.folders.getValue().containsKey(download));
        assertEquals(0, hidden.getAdapter().getItemCount());
    }

    /**
     * Download holds one track. Deleting it with a granted request must bring the library to 19
     * and leave the open folder's list with no rows.
     */
    @Test
    public void aFolderEmptiedByADeleteListsNothing() throws Exception {
        app.playback.UiConstants.baseFolderPath = "/";
        start();
        tap(list(screen()), 3);
        FoldersContainerFragment folders = (FoldersContainerFragment) screen();
        for (int depth = 0; depth < 3; depth++) {
            tap(list(folder(folders)), 0);
        }
        tap(list(folder(folders)), index(folder(folders).adapter.items, i -> "/storage/emulated/0/Download".equals(((Folder) i).path)));
        // Its only track deleted, the folder leaves the library and its row the list
        menu(list(folder(folders)), 0, R.id.delete);
        dialogYes();
        Host.answerMediaRequest(activity, true);
        Host.settle(() -> App.instance.tracks.getValue().size() == 19);
        assertEquals(0, list(folder(folders)).getAdapter().getItemCount());
    }

    /**
     * A long press on the second track row starts a selection and brings up its bar. Every shown
     * round-mark button is grouped by colour: each colour must belong to one content description,
     * and there must be five colours, one per kind of button.
     */
    @Test
    public void iconButtonsOfDifferentThingsShowDifferentColours() throws Exception {
        start();
        tap(list(screen()), 0);
        row(list(screen()), 1).performLongClick();
        Host.settle(() -> true);
        // Back, Search, Close, All and More on the tracks screen with its selection bar: one colour each
        Map<Integer, Set<CharSequence>> marks = new HashMap<>();
        marks(activity.getWindow().getDecorView(), marks);
        for (Set<CharSequence> things : marks.values()) {
            assertEquals(things.toString(), 1, things.size());
        }
        assertEquals(5, marks.size());
    }

    /** The shown round-mark buttons by the mark's colour. */
    private static void marks(View view, Map<Integer, Set<CharSequence>> marks) {
        // Only shown ImageViews whose drawable is a GradientDrawable count. The key is the default
        // colour of its colour list, and the view's content description joins that colour's set.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof GradientDrawable && view.isShown()) {
            marks.computeIfAbsent(((GradientDrawable) ((ImageView) view).getDrawable()).getColor().getDefaultColor(),
                    colour -> new HashSet<>()).add(view.getContentDescription());
        }
        // With the instanceof test in the loop condition, a view that is not a group runs no
        // iterations. The walk is a full depth-first pass over the window.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            marks(((ViewGroup) view).getChildAt(i), marks);
        }
    }

    /**
     * Boots a fresh app, launches its activity and grants storage through the permission button
     * and Host's answer. It returns once App.instance.tracks holds a value, so callers start with
     * the library loaded.
     */
    void start() throws Exception {
        activity = (FragmentActivity) Host.launch(Host.boot());
        activity.findViewById(R.id.buttonGrantPermission).performClick();
        Host.answerPermissions(activity, true);
        Host.settle(() -> App.instance.tracks.getValue() != null);
    }

    /**
     * The fragment in the main container is the current screen; null when none is attached.
     */
    Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * The folders screen shows its current folder in a nested container, reached through its child
     * fragment manager.
     */
    static FolderFragment folder(FoldersContainerFragment folders) {
        return (FolderFragment) folders.getChildFragmentManager().findFragmentById(R.id.fragmentFolderContainer);
    }

    /**
     * Every list screen used here names its list recyclerView. requireView throws if the fragment
     * has no view.
     */
    static RecyclerView list(Fragment fragment) {
        return fragment.requireView().findViewById(R.id.recyclerView);
    }

    /**
     * Returns the first index whose item passes the test. With no match it fails with an
     * AssertionError rather than returning -1, so a missing fixture row is reported at once.
     */
    static int index(List<? extends ListItem> items, Predicate<ListItem> test) {
        for (int i = 0; i < items.size(); i++) {
            if (test.test(items.get(i))) {
                return i;
            }
        }
        throw new AssertionError("no such row");
    }

    /**
     * A RecyclerView only has holders for rows it has laid out. Scrolling first and waiting for
     * the holder lets rows beyond the screen be reached.
     */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        Host.settle(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.textViewTitle)).getText().toString();
    }

    /**
     * Settling after the click means the screen the click opens is current when the caller reads
     * screen().
     */
    static void tap(RecyclerView list, int position) {
        row(list, position).performClick();
        Host.settle(() -> true);
    }

    /** The row's menu button, then the menu item. */
    void menu(RecyclerView list, int position, int item) {
        // The popup's ListView is found inside Robolectric's latest popup window. Every entry
        // whose MenuItem id equals item is clicked; with no match nothing is clicked, and the
        // caller's later assertions fail instead.
        row(list, position).findViewById(R.id.imageViewMore).performClick();
        Host.settle(() -> true);
        ListView menu = find(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == item) {
                menu.performItemClick(null, i, i);
            }
        }
        Host.settle(() -> true);
    }

    /**
     * Clicks the positive button of the latest AlertDialog, the confirmation that delete and hide
     * open.
     */
    static void dialogYes() {
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(() -> true);
    }

    /** A tap on a settings row. */
    void preference(String key) {
        // findPreference returns null for an unknown key, so a wrong key throws here.
        Fragment settings = screen().getChildFragmentManager().findFragmentById(R.id.fragmentSettingsPreferencesContainer);
        ((androidx.preference.PreferenceFragmentCompat) settings).findPreference(key).performClick();
        Host.settle(() -> true);
    }

    /** Whether a text (a snackbar's, say) shows anywhere in the activity's window. */
    boolean shows(String text) {
        // Matches the whole text exactly, in any TextView under the decor view.
        return find(activity.getWindow().getDecorView(), TextView.class, text) != null;
    }

    static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, null);
    }

    /**
     * Pre-order, depth-first search: the view is tested before its children, and the first match
     * wins. When text is not null the match is cast to TextView, so type must then be TextView or
     * a subclass of it.
     */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
