/*
 * Drives the library-changing screens through a shared LibraryTest helper and checks each change
 * against the media provider's own rows, not only the lists on screen. Each test starts the app,
 * reaches a tracks, albums or settings screen, and acts through row menus, confirmation dialogs
 * and the media-write request that Host answers with a refusal or a grant. The private uri, column
 * and count helpers query the provider directly, so an assertion can tell a stored change from a
 * displayed one. The after-hook puts back the static UiConstants values that the settings test
 * changes.
 */
package com.lorleto.airplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.model.Track;
import app.playback.UiConstants;
import app.ui.AlbumListFragment;
import app.ui.EditTagsFragment;
import app.ui.TracksFragment;

/** Changing the library: edit a track's tags, delete a track, reload the library and clear the cache. */
@RunWith(RobolectricTestRunner.class)
public class LibraryEditTest {
    /**
     * Used only for its helpers: its non-static methods (start, screen, menu, shows, preference)
     * read its activity field, which start assigns and the restore test replaces.
     */
    final LibraryTest ui = new LibraryTest();

    /** The process ends: the next one reads no startup page and no gapless playback from its fresh preferences. */
    @After
    public void freshSettings() {
        UiConstants.startupPage = "";
        UiConstants.gaplessPlayback = false;
    }

    /**
     * Writing tags needs the user's permission. The first save is refused and must leave both the
     * provider row and the tags screen as they were. The save with the bad number is rejected
     * before any request. Only the third save is granted.
     */
    @Test
    public void editTagsWritesTheTitleOnceAllowed() throws Exception {
        Track track = openTracks();
        ui.menu(LibraryTest.list(ui.screen()), 0, R.id.editTags);
        EditTagsFragment tags = (EditTagsFragment) ui.screen();
        assertEquals(track.title, tags.titleField.getText().toString());
        tags.titleField.setText("Live Take");

        tags.requireView().findViewById(R.id.imageViewSave).performClick();
        Host.answerMediaRequest(ui.activity, false);
        Host.settle(() -> true);
        assertEquals(track.title, column(track.id, MediaStore.Audio.Media.TITLE));
        assertTrue(ui.screen() instanceof EditTagsFragment);

        // A track number that is no number: the user is told, nothing crashes
        tags.trackNumberField.setText("5x");
        tags.requireView().findViewById(R.id.imageViewSave).performClick();
        Host.settle(() -> true);
        assertTrue(ui.shows(ui.activity.getString(R.string.enter_a_valid_number)));
        // Waits for the number message to leave the window before the next save is made.
        Host.settle(() -> !ui.shows(ui.activity.getString(R.string.enter_a_valid_number)));

        tags.discNumberField.setText("2");
        tags.trackNumberField.setText("5");
        tags.requireView().findViewById(R.id.imageViewSave).performClick();
        Host.answerMediaRequest(ui.activity, true);
        Host.settle(() -> true);
        // The provider's TRACK column holds disc and track together: disc 2 and track 5 give 2 *
        // 1000 + 5 = 2005, which the check after the album one expects.
        assertEquals("Live Take", column(track.id, MediaStore.Audio.Media.TITLE));
        // Only the changed tag is written
        assertEquals(track.album.title, column(track.id, MediaStore.Audio.Media.ALBUM));
        // The disc in the thousands
        assertEquals("2005", column(track.id, MediaStore.Audio.Media.TRACK));
        // A granted save closes the tags screen and returns to the tracks list it was opened from.
        assertTrue(ui.screen() instanceof TracksFragment);
        assertTrue(ui.shows(ui.activity.getString(R.string.tags_updated_successfully)));
        // The list shows the new title
        Host.settle(() -> "Live Take".equals(title(track.id)));
        assertEquals("Live Take", title(track.id));
    }

    /**
     * The tags screen is restored from saved state for a track whose provider row is already gone,
     * so it holds an id with nothing behind it. Saving must report an error.
     */
    @Test
    public void editTagsRestoredAfterItsTrackWentSavesNothing() throws Exception {
        Track track = openTracks();
        ui.menu(LibraryTest.list(ui.screen()), 0, R.id.editTags);
        // The system ends the process with the tags screen open, and another app removes the track
        Bundle state = new Bundle();
        // The state is captured before the delete, so the restored tags screen still refers to the
        // deleted track.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(ui.activity, state);
        ui.activity.getContentResolver().delete(uri(track.id), null, null);
        // The app starts again and the system restores the screen
        App.instance.onCreate();
        Host.settle(() -> App.instance.tracks.getValue().size() == 19);
        // setup(state) passes the saved bundle into the activity's creation, so its fragment
        // manager rebuilds the open tags screen.
        ui.activity = Robolectric.buildActivity(ui.activity.getClass(), ui.activity.getIntent()).setup(state).get();
        Host.settle(() -> true);
        ui.screen().requireView().findViewById(R.id.imageViewSave).performClick();
        Host.settle(() -> true);
        assertTrue(ui.shows(ui.activity.getString(R.string.error_saving_tags)));
    }

    /**
     * Home row 1 opens the albums list. The album's title is edited once, then every provider row
     * with that album id is read back: all three of its tracks must carry the new name.
     */
    @Test
    public void editAlbumTagsRenamesAllItsTracks() throws Exception {
        ui.start();
        LibraryTest.tap(LibraryTest.list(ui.screen()), 1);
        app.adapter.MediaListAdapter albums = (app.adapter.MediaListAdapter) LibraryTest.list(ui.screen()).getAdapter();
        // The album is found by its title rather than a fixed row, and its id is kept for the
        // provider query at the end.
        int row = LibraryTest.index(albums.items, i -> "Route 9".equals(((app.model.Album) i).title));
        long id = albums.items.get(row).getId();
        ui.menu(LibraryTest.list(ui.screen()), row, R.id.editTags);
        EditTagsFragment tags = (EditTagsFragment) ui.screen();
        assertEquals("Route 9", tags.albumField.getText().toString());
        tags.albumField.setText("Route 10");
        tags.requireView().findViewById(R.id.imageViewSave).performClick();
        Host.answerMediaRequest(ui.activity, true);
        Host.settle(() -> true);
        try (Cursor cursor = ui.activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.ALBUM}, MediaStore.Audio.Media.ALBUM_ID + "=?",
                new String[]{String.valueOf(id)}, null)) {
            assertEquals(3, cursor.getCount());
            while (cursor.moveToNext()) {
                assertEquals("Route 10", cursor.getString(0));
            }
        }
    }

    /**
     * As with tag edits, a refused delete request must leave the provider row in place. The
     * second, granted delete removes it, and the rows with IS_MUSIC=1 drop from 20 to 19.
     */
    @Test
    public void deleteTrackRemovesItsRowOnceAllowed() throws Exception {
        Track track = openTracks();
        ui.menu(LibraryTest.list(ui.screen()), 0, R.id.delete);
        LibraryTest.dialogYes();
        Host.answerMediaRequest(ui.activity, false);
        assertEquals(track.title, column(track.id, MediaStore.Audio.Media.TITLE));
        ui.menu(LibraryTest.list(ui.screen()), 0, R.id.delete);
        LibraryTest.dialogYes();
        Host.answerMediaRequest(ui.activity, true);
        Host.settle(() -> true);
        assertEquals(null, column(track.id, MediaStore.Audio.Media.TITLE));
        assertEquals(19, count());
        // The list no longer shows it
        Host.settle(() -> title(track.id) == null);
        assertEquals(null, title(track.id));
    }

    /**
     * A provider row is deleted behind the app's back, so only the settings reload can take the
     * library from 20 to 19 tracks. Clear cache is then checked on a file planted in the image
     * cache folder.
     */
    @Test
    public void settingsReloadLibraryAndClearCache() throws Exception {
        // A new process: no image loader left from an earlier test, with its cache in that test's folder
        com.bumptech.glide.Glide.tearDown();
        ui.start();
        // Another app removes a file
        ui.activity.getContentResolver().delete(uri(App.instance.tracks.getValue().keySet().iterator().next()), null, null);
        ui.screen().requireView().findViewById(R.id.imageViewSettings).performClick();
        Host.settle(() -> true);
        ui.preference("preference_reload_library");
        Host.settle(() -> App.instance.tracks.getValue().size() == 19);
        assertEquals(19, App.instance.tracks.getValue().size());
        assertTrue(ui.shows(ui.activity.getString(R.string.reloaded_library)));

        // createNewFile returning true proves the file did not exist before, so its absence at the
        // end shows clear cache deleted it.
        File cached = new File(ui.activity.getCacheDir(), "image_manager_disk_cache/cover.0");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        ui.preference("preference_clear_cache");
        Host.settle(() -> ui.shows(ui.activity.getString(R.string.cache_cleared)));
        assertTrue(ui.shows(ui.activity.getString(R.string.cache_cleared)));
        assertFalse(cached.exists());
    }

    /**
     * Two preferences are changed, then settings is left and reopened so the values are read back
     * from storage, not from the open screen. Finally a new activity must open on the chosen page.
     */
    @Test
    public void settingsKeepTheChosenStartupPageAndGapless() throws Exception {
        ui.start();
        ui.screen().requireView().findViewById(R.id.imageViewSettings).performClick();
        Host.settle(() -> true);
        ui.preference("preference_startup_page");
        // Albums, the third entry of the page list; then gapless switched on
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // A tap on the switch preference toggles it; the isChecked check after reopening expects
        // it on.
        ui.preference("preference_gapless_playback");
        ui.activity.onBackPressed();
        Host.settle(() -> true);
        ui.screen().requireView().findViewById(R.id.imageViewSettings).performClick();
        Host.settle(() -> true);
        // The preference fragment is nested in the settings screen, so it is reached through that
        // screen's child fragment manager.
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) ui.screen().getChildFragmentManager().findFragmentById(R.id.fragmentSettingsPreferencesContainer);
        assertEquals("ALBUMS", ((ListPreference) settings.findPreference("preference_startup_page")).getValue());
        assertTrue(((SwitchPreferenceCompat) settings.findPreference("preference_gapless_playback")).isChecked());
        // A new launch opens the chosen page
        ui.activity = (FragmentActivity) Host.launch(App.instance);
        assertTrue(ui.screen() instanceof AlbumListFragment);
    }

    /** Home, then the tracks tile; the first row's track. */
    private Track openTracks() throws Exception {
        ui.start();
        LibraryTest.tap(LibraryTest.list(ui.screen()), 0);
        return (Track) ((TracksFragment) ui.screen()).adapter.items.get(0);
    }

    /** The title of a track's row in the tracks list, null when the list shows no such track. */
    private String title(long id) {
        for (Object item : ((TracksFragment) ui.screen()).adapter.items) {
            if (((Track) item).id == id) {
                return ((Track) item).title;
            }
        }
        return null;
    }

    /**
     * Appends the id to the external audio URI, giving the single-row URI that column and the
     * deletes use.
     */
    private static Uri uri(long id) {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    /** A column of a track's row in the media provider, null when there is no such row. */
    private String column(long id, String column) {
        try (Cursor cursor = ui.activity.getContentResolver().query(uri(id), new String[]{column}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Counts provider rows with IS_MUSIC=1, whatever the app's own library holds.
     */
    private int count() {
        try (Cursor cursor = ui.activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Audio.Media.IS_MUSIC + "=1", null, null)) {
            return cursor.getCount();
        }
    }
}
