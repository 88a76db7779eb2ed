/*
 * Robolectric tests that drive the older playback stack end to end: MusicService bound into the
 * app, the AppSettings singleton filled by PlaybackHelper's loaders, and the screens that
 * PlaybackHelper opens. Each test calls start() first, so the service exists and binding the
 * intent App uses reaches it; most then call load() so the library is in AppSettings before any
 * screen or playback call reads it. Progress is checked through Robolectric shadows (the player's
 * data source and volume, foreground notifications, started intents, toasts) after Host.settle has
 * waited on the given condition. The @After method destroys the service and clears the listeners
 * left on the shared AppSettings instance.
 */
package com.lorleto.airplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ListView;
import androidx.core.view.MenuItemCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import java.nio.charset.StandardCharsets;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.airplayer.activity.AlbumActivity;
import com.lorleto.airplayer.activity.ArtistActivity;
import com.lorleto.airplayer.activity.EqualizerActivity;
import com.lorleto.airplayer.activity.HiddenFoldersActivity;
import com.lorleto.airplayer.activity.PlaylistActivity;
import com.lorleto.airplayer.activity.PlaylistsAddActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.model.Track;
import app.playback.MediaActions;
import app.playback.PlaybackHelper;
import app.player.AppSettings;

/** The older generation: App's bound MusicService, AppSettings and its loaders, PlaybackHelper and its screens. */
@RunWith(RobolectricTestRunner.class)
public class LegacyTest {
    /**
     * Root of the device's music files. Playlist lines written by the tests are built from it, so
     * they match the paths of tracks in the library.
     */
    private static final String MUSIC = "/storage/emulated/0/Music/";

    /**
     * Controller of the service made by start(). end() destroys it, and press() delivers
     * notification intents through it as start commands.
     */
    private ServiceController<MusicService> running;

    /** The phone with storage allowed and MusicService up, bound the way App binds it. */
    private MusicService start() {
        // Storage permission is granted before the service is created, so code that checks it at
        // creation sees it allowed.
        Application app = Host.boot();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        running = Robolectric.buildService(MusicService.class).create();
        MusicService service = running.get();
        // Binding the same intent App binds now yields this instance's binder, so App and the test
        // share one service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MusicService.class),
                new ComponentName(app, MusicService.class), service.onBind(null));
        return service;
    }

    /** The library loaded into AppSettings by the older screens' loader, as their listeners hear it. */
    private static AppSettings load() {
        AppSettings settings = AppSettings.getInstance();
        Set<String> heard = new HashSet<>();
        // Records every listener name that AppSettings notifies, so the wait below can tell when
        // each loader has finished.
        settings.listeners.add(heard::add);
        PlaybackHelper.loadPlaylists();
        // Waits until all six kinds (tracks, albums, artists, folders, playlists, queue) have been
        // announced; a screen checked before this could see a partly loaded library.
        Host.settle(() -> heard.containsAll(Arrays.asList("LISTENER_TRACKS", "LISTENER_ALBUMS", "LISTENER_ARTISTS",
                "LISTENER_FOLDERS", "LISTENER_PLAYLISTS", "LISTENER_QUEUE")));
        return settings;
    }

    /** The process ends: the system destroys the service, the screens' listeners on the AppSettings singleton go too. */
    @After
    public void end() {
        // Null when a test failed before start() built the service.
        if (running != null) {
            running.destroy();
        }
        // Drops the listeners that load() and the screens added, so a later test does not count
        // notifications aimed at this one.
        AppSettings.getInstance().listeners.clear();
    }

    /** MusicService's player plays this track. */
    private static boolean playing(Track track) {
        // Both conditions must hold: a paused player still holding the track, or a playing player
        // holding a different file, gives false.
        return MusicService.mediaPlayer.isPlaying()
                && DataSource.toDataSource(track.path).equals(shadowOf(MusicService.mediaPlayer).getDataSource());
    }

    @Test
    public void appBindsMusicServiceAndRestoresSettings() {
        MusicService service = start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.instance);
        // The settings an earlier run saved; commit() writes them before App.onCreate reads them
        // below.
        prefs.edit().putString("SHARED_PREFERENCES_REPEAT_MODE", "REPEAT_MODE_ON")
                .putBoolean("SHARED_PREFERENCES_SHUFFLED", true)
                .putString("SHARED_PREFERENCES_HIDDEN_FOLDERS", "[\"/storage/emulated/0/Download\"]")
                .putInt("SHARED_PREFERENCES_BASS_STRENGTH", 40).commit();
        // The system starts the app's process again: App.onCreate binds the service and restores the settings
        App.instance.onCreate();
        // The binding arrives later through a service connection, so the test waits for the binder
        // before comparing it.
        Host.settle(() -> App.instance.musicBinder != null);
        assertSame(service.binder, App.instance.musicBinder);
        // A media browser of the app connects to the service's session
        Intent browse = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(new ComponentName(App.instance, MusicService.class));
        // The browser binds with the browse intent, so that intent is mapped to the binder onBind
        // returns for it.
        shadowOf(App.instance).setComponentNameAndServiceForBindServiceForIntent(browse, browse.getComponent(), service.onBind(browse));
        MediaBrowserCompat browser = new MediaBrowserCompat(App.instance, browse.getComponent(), new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        Host.settle(browser::isConnected);
        assertTrue(browser.isConnected());
        // The browser is given the session token the service published, which shows it reached the
        // service's own session.
        assertEquals(service.getSessionToken(), browser.getSessionToken());
        AppSettings settings = App.instance.settings;
        assertEquals("REPEAT_MODE_ON", settings.repeatMode);
        assertTrue(settings.shuffled);
        assertEquals(40, settings.bassStrength);
        // A hidden folder's track stays out of the library the loaders read
        load();
        // One track sits in the hidden Download folder: 20 tracks exist (see the next test), minus
        // that one gives 19.
        assertEquals(19, settings.tracks.size());
    }

    @Test
    public void loadersReadTheLibraryIntoAppSettings() throws Exception {
        start();
        // The playlist folder under external storage that the loaders scan for .m3u files.
        File dir = new File(Environment.getExternalStorageDirectory(), "AirPlayer/Playlists");
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, "Road.m3u"))) {
            // Three lines, one of which (/gone.mp3) is not in the library, so the playlist should
            // count 2 tracks.
            out.write(MUSIC + "Dust & Copper/Route 9/01 Route 9.mp3\n/gone.mp3\n" + MUSIC + "Lena Voss/Paper Moons/03 Satellite.mp3\n");
        }
        // Browsing starts at the storage root, so the folder list holds its subfolders.
        AppSettings.getInstance().setFolderDirectory("/storage/emulated/0");
        AppSettings settings = load();
        assertEquals(20, settings.tracks.size());
        assertEquals(7, settings.albums.size());
        assertEquals(5, settings.artists.size());
        assertEquals(1, settings.playlists.size());
        // Only lines matching library tracks count: 3 lines minus /gone.mp3 gives 2.
        assertEquals(2, settings.playlists.get(0).trackCount);
        // The saved folder's entries: its subfolders with their track counts
        assertEquals("Download", settings.folders.get(0).folder.title);
        // Download holds the remaining track: 19 here plus 1 there makes the 20 above.
        assertEquals(19, settings.folders.get(1).folder.trackCount);
        assertEquals(2, settings.folders.size());

        // A saved folder that holds no music any more falls back to the top;
        // the queue saved by an earlier run comes back, at its saved track, without playing
        settings.setFolderDirectory("/storage/emulated/0/Podcasts");
        Track satellite = find(settings, "Satellite");
        Track signal = find(settings, "Signal");
        // Saved queue of ids signal, 9999 and satellite, with saved index 2 and saved track
        // satellite. The id 9999 matches no track and is dropped, giving [signal, satellite]; the
        // index is found again from the saved track id, so it becomes 1 rather than the saved 2,
        // which would be out of range.
        settings.preferences.edit().putString("SHARED_PREFERENCES_QUEUE", "[" + signal.id + ",9999," + satellite.id + "]")
                .putInt("SHARED_PREFERENCES_QUEUE_INDEX", 2).putLong("SHARED_PREFERENCES_QUEUE_TRACK_ID", satellite.id).commit();
        load();
        assertEquals(Arrays.asList(signal, satellite), settings.queue);
        assertEquals(1, settings.queueIndex);
        // Restoring the queue must not start playback.
        assertFalse(MusicService.mediaPlayer.isPlaying());
        // The saved Podcasts folder holds no music, so the loader falls back to the root "/",
        // whose first entry is "storage".
        assertEquals("/", settings.folderDirectory);
        assertEquals("storage", settings.folders.get(0).folder.title);
    }

    @Test
    public void playbackHelperPlaysAListThroughMusicService() {
        MusicService service = start();
        AppSettings settings = load();
        List<Track> tracks = Arrays.asList(find(settings, "Signal"), find(settings, "Route 9"), find(settings, "Satellite"));
        // Playing a list replaces the queue with it and starts at index 0.
        PlaybackHelper.playTracks(tracks);
        Host.settle(() -> playing(tracks.get(0)));
        assertTrue(playing(tracks.get(0)));
        assertTrue(settings.trackPlaying);
        assertEquals(tracks, settings.queue);
        assertEquals(0, settings.queueIndex);
        // A short sound over the music ducks it; the gain after it brings the volume back
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(App.instance.getSystemService(AudioManager.class))
                .getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the player to 0.2 of full volume instead of pausing it.
        assertEquals(0.2f, shadowOf(MusicService.mediaPlayer).getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playing(tracks.get(0)));
        assertEquals(1.0f, shadowOf(MusicService.mediaPlayer).getLeftVolume(), 0f);
        // A call that comes and goes while paused leaves it paused
        service.pause();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // The condition is already true; it only gives scheduled work a turn before the check.
        Host.settle(() -> true);
        assertFalse(MusicService.mediaPlayer.isPlaying());

        // From index 0, next moves to index 1.
        PlaybackHelper.playNext();
        Host.settle(() -> playing(tracks.get(1)));
        assertEquals(1, settings.queueIndex);
        assertSame(tracks.get(1), service.currentTrack);
        // Two steps back from index 1: the first reaches 0, the second wraps to the last track,
        // index 2, as the asserts below check.
        PlaybackHelper.playPrevious();
        PlaybackHelper.playPrevious();
        Host.settle(() -> playing(tracks.get(2)));
        assertTrue(playing(tracks.get(2)));
        assertEquals(2, settings.queueIndex);
        // The current track's id is saved on each change, so a later load can find the queue
        // position again.
        assertEquals(tracks.get(2).id, settings.preferences.getLong("SHARED_PREFERENCES_QUEUE_TRACK_ID", -1));
    }

    /** MusicService's notification shows the playing track; its buttons skip, pause and close. */
    @Test
    public void musicServiceNotificationControlsPlayback() throws Exception {
        MusicService service = start();
        AppSettings settings = load();
        List<Track> tracks = Arrays.asList(find(settings, "Signal"), find(settings, "Route 9"));
        PlaybackHelper.playTracks(tracks);
        // The foreground notification is posted after playback begins, so both are awaited.
        Host.settle(() -> playing(tracks.get(0)) && shadowOf(service).getLastForegroundNotification() != null);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Signal", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Aiko Brandt", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Action 2 skips ahead, action 1 pauses, action 3 closes, as the asserts after each press
        // show.
        press(shown.actions[2]);
        Host.settle(() -> playing(tracks.get(1)));
        assertEquals(1, settings.queueIndex);
        press(shown.actions[1]);
        Host.settle(() -> !settings.trackPlaying);
        assertFalse(MusicService.mediaPlayer.isPlaying());
        press(shown.actions[3]);
        // Closing makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The repost that the quick updates before the close scheduled shows nothing after it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(App.instance).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** A pause from the session (a headset, a car) before anything is queued pauses nothing and shows no notification. */
    @Test
    @Config(shadows = Host.SessionService.class)
    public void sessionPauseWithNothingQueued() {
        MusicService service = start();
        // A fresh process: nothing queued yet
        AppSettings settings = AppSettings.getInstance();
        // An empty queue with index -1 is the state before anything has been played.
        settings.queue = new ArrayList<>();
        settings.queueIndex = -1;
        MediaControllerCompat controller = new MediaControllerCompat(App.instance, service.getSessionToken());
        controller.getTransportControls().pause();
        // The session still reports a paused state even though there was nothing to pause.
        Host.settle(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        assertFalse(settings.trackPlaying);
        // No foreground notification may be posted for an empty queue.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    /** The system delivers a notification button's intent to the service. */
    private void press(Notification.Action action) throws Exception {
        // Clears earlier starts so the next started service is the one this action sends.
        shadowOf(App.instance).clearStartedServices();
        action.actionIntent.send();
        // Starts the service with the intent the action sent, using flags 0 and start id 2, as the
        // system would deliver it.
        running.withIntent(shadowOf(App.instance).getNextStartedService()).startCommand(0, 2);
    }

    /** At a track's end the repeat mode picks what follows: the next one, the same one, or the first one paused. */
    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        start();
        AppSettings settings = load();
        List<Track> tracks = Arrays.asList(find(settings, "Signal"), find(settings, "Route 9"));
        // With repeat off in mid-queue the next track follows.
        settings.setRepeatMode("REPEAT_MODE_OFF");
        PlaybackHelper.playTracks(tracks);
        Host.settle(() -> playing(tracks.get(0)));
        finish(tracks.get(0));
        Host.settle(() -> playing(tracks.get(1)));
        assertEquals(1, settings.queueIndex);

        // Single repeat replays the same track, so the index stays at 1.
        settings.setRepeatMode("REPEAT_MODE_SINGLE");
        finish(tracks.get(1));
        Host.settle(() -> playing(tracks.get(1)));
        assertEquals(1, settings.queueIndex);

        // The end of the queue with repeat off: back to its first track, paused
        settings.setRepeatMode("REPEAT_MODE_OFF");
        // The last track ends with repeat off: the queue goes back to index 0 and stays paused.
        finish(tracks.get(1));
        Host.settle(() -> settings.queueIndex == 0 && !settings.trackPlaying);
        assertEquals(0, settings.queueIndex);
        assertFalse(MusicService.mediaPlayer.isPlaying());
        // The player is loaded with the first track's file but not started.
        assertEquals(DataSource.toDataSource(tracks.get(0).path), shadowOf(MusicService.mediaPlayer).getDataSource());
    }

    /** A track the player fails to decode midway ends as a finished one does: the next one plays. */
    @Test
    public void aPlayerErrorMovesOnToTheNextTrack() {
        start();
        AppSettings settings = load();
        List<Track> tracks = Arrays.asList(find(settings, "Signal"), find(settings, "Route 9"));
        settings.setRepeatMode("REPEAT_MODE_OFF");
        PlaybackHelper.playTracks(tracks);
        Host.settle(() -> playing(tracks.get(0)));
        // The error codes are passed to the player's error listener, which has to move on the way
        // the end of a track does.
        shadowOf(MusicService.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        Host.settle(() -> playing(tracks.get(1)));
        assertTrue(playing(tracks.get(1)));
        assertEquals(1, settings.queueIndex);
        assertTrue(settings.trackPlaying);
    }

    /** The user drags the player to the last moments of the track, and they pass. */
    private static void finish(Track track) {
        // Seeks to 300 ms before the end; idling the main looper 500 ms carries the shadow player
        // 200 ms past it, so the completion handling runs.
        MusicService.getInstance().seek(track.duration - 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void artistScreenShowsItsTracksAndAlbumsAndOpensAnAlbum() throws Exception {
        start();
        AppSettings settings = load();
        Activity home = Host.launch(App.instance);
        // The artist is looked up through a track of theirs; the screen is started from the intent
        // the helper sent.
        PlaybackHelper.openArtist(home, find(settings, "Porch Light").artistId);
        ArtistActivity artist = Robolectric.buildActivity(ArtistActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The adapters fill once the data has loaded, so the test waits for the five tracks.
        Host.settle(() -> artist.tracksFragment.adapter.getItemCount() == 5);
        assertEquals("Marlow Reyes", artist.toolbar.getTitle().toString());
        assertEquals(5, artist.tracksFragment.adapter.getItemCount());
        assertEquals(2, artist.albumsFragment.adapter.getItemCount());
        // Tab titles begin with their counts: 5 tracks and 2 albums.
        assertTrue(artist.tabLayout.getTabAt(0).getText().toString().startsWith("5 "));
        assertTrue(artist.tabLayout.getTabAt(1).getText().toString().startsWith("2 "));
        // A tap on an album opens its screen
        artist.viewPager.setCurrentItem(1);
        Host.settle(() -> true);
        RecyclerView albums = artist.albumsFragment.getView().findViewById(R.id.recycler_view);
        // A tap that comes while the list is being updated, before it is laid out again, opens nothing
        View first = albums.findViewHolderForAdapterPosition(0).itemView;
        // A tracks notification makes the list update; a tap on the old row before layout must not
        // start anything.
        settings.notifyListeners("LISTENER_TRACKS");
        first.performClick();
        assertNull(shadowOf(artist).getNextStartedActivity());
        Host.settle(() -> true);
        // After settling, the row from the fresh layout opens the album screen.
        albums.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(artist).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), intent.getComponent().getClassName());
    }

    /** The screen of the track's album, opened as PlaybackHelper opens it, with its tracks listed. */
    private static AlbumActivity openAlbum(Track track) throws Exception {
        Activity home = Host.launch(App.instance);
        // The helper starts the album screen from home; the started intent is handed to
        // Robolectric to build it.
        PlaybackHelper.openAlbum(home, track.albumId);
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Returns only once the album's track list has entries.
        Host.settle(() -> album.albumFragment.adapter.getItemCount() > 0);
        return album;
    }

    @Test
    public void artistScreenOpenedFirstLetsTheLibraryLoad() throws Exception {
        start();
        AppSettings settings = load();
        Activity home = Host.launch(App.instance);
        PlaybackHelper.openArtist(home, find(settings, "Porch Light").artistId);
        // The process starts again with nothing loaded, and the system opens the artist screen first
        settings.tracks = new ArrayList<>();
        settings.albums = new ArrayList<>();
        settings.artists = new ArrayList<>();
        settings.tracksLoaded = settings.albumsLoaded = settings.artistsLoaded = settings.foldersLoaded = settings.playlistsLoaded = false;
        Set<String> heard = new HashSet<>();
        settings.listeners.add(heard::add);
        Robolectric.buildActivity(ArtistActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        // The screen has to trigger the loaders itself; the wait covers albums, artists, folders
        // and queue.
        Host.settle(() -> heard.containsAll(Arrays.asList("LISTENER_ALBUMS", "LISTENER_ARTISTS", "LISTENER_FOLDERS", "LISTENER_QUEUE")));
        assertTrue(settings.albumsLoaded && settings.artistsLoaded && settings.foldersLoaded && settings.playlistsLoaded);
        assertEquals(7, settings.albums.size());
    }

    @Test
    public void albumScreenShowsTheAlbumsTracksAndPlaysFromATappedOne() throws Exception {
        MusicService service = start();
        AppSettings settings = load();
        // Opens the album that holds this track.
        AlbumActivity album = openAlbum(find(settings, "Glasshouse"));
        assertEquals("Slow Bloom", album.albumFragment.toolbar.getTitle().toString());
        RecyclerView list = album.findViewById(R.id.recycler_view);
        assertEquals(4, list.getAdapter().getItemCount());
        // Row 2 of four: the whole album becomes the queue and playback starts at index 2.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Host.settle(() -> playing(find(settings, "Paper Kites")));
        assertEquals(4, settings.queue.size());
        assertEquals(2, settings.queueIndex);
        assertEquals("Paper Kites", service.currentTrack.title);

        // Its shuffle button plays the album's tracks shuffled, keeping their order to go back to
        List<Track> tracks = new ArrayList<>(settings.queue);
        album.findViewById(R.id.floating_action_button).performClick();
        Host.settle(() -> settings.shuffled);
        assertTrue(settings.shuffled);
        // The order before shuffling is kept in originalQueue, and the shuffled queue has the same
        // tracks.
        assertEquals(tracks, settings.originalQueue);
        assertEquals(new HashSet<>(tracks), new HashSet<>(settings.queue));
        // Playback moves to the first track of the shuffled queue.
        assertSame(settings.queue.get(0), service.currentTrack);
    }

    @Test
    public void hiddenFoldersScreenListsTheHiddenFolders() throws Exception {
        start();
        // Hides Download through the app's preferences under the resource key, then rescans so
        // App.instance.tracks is filled.
        App.instance.prefs.edit().putString(App.instance.getString(R.string.preference_hidden_folders), "/storage/emulated/0/Download").commit();
        MediaActions.scanMediaStore();
        Host.settle(() -> App.instance.tracks.getValue() != null);
        Activity home = Host.launch(App.instance);
        PlaybackHelper.openHiddenFolders(home);
        Activity hidden = Robolectric.buildActivity(HiddenFoldersActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Host.settle(() -> true);
        RecyclerView list = hidden.findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        // Looks inside the first row for a text view showing the hidden path.
        TextView row = (TextView) find(list.findViewHolderForAdapterPosition(0).itemView, "/storage/emulated/0/Download");
        assertNotNull(row);
        // Selected and removed: the list empties and a snackbar tells so
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        hidden.findViewById(R.id.buttonRemoveHiddenFolders).performClick();
        Host.settle(() -> true);
        assertEquals(0, list.getAdapter().getItemCount());
        // The snackbar's text is the quoted path followed by the removed-from-hidden-folders
        // string.
        assertNotNull(find(hidden.getWindow().getDecorView(), "'/storage/emulated/0/Download' " + hidden.getString(R.string.removed_from_hidden_folders_lower)));
    }

    @Test
    public void equalizerScreenShowsBandsAndSwitchesTheEffects() {
        start();
        // The phone's equalizer: its level range, current preset, and each band's centre and level
        Equalizer equalizer = MusicService.equalizer;
        // Sets up the shadow equalizer's level range (-1500 to 1500) and preset before the screen
        // reads them.
        equalizer.setParameter(new int[]{1}, new short[]{-1500, 1500});
        equalizer.setParameter(6, (short) 0);
        for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
            // Centres are in milliHertz and grow fourfold per band: band 0 is 60000 (60 Hz), band
            // 1 is 240000 (240 Hz). Every level starts at 0.
            equalizer.setParameter(new int[]{3, band}, new int[]{60000 << (2 * band)});
            equalizer.setBandLevel(band, (short) 0);
        }
        ActivityController<EqualizerActivity> controller = Robolectric.buildActivity(EqualizerActivity.class).setup();
        EqualizerActivity screen = controller.get();
        Host.settle(() -> true);
        LinearLayout bands = screen.findViewById(R.id.fragment_equalizer_linear_layout_bands);
        // Each band adds two children to the layout: a frequency label and a row holding its bar.
        assertEquals(2 * equalizer.getNumberOfBands(), bands.getChildCount());
        assertEquals("60 Hz", ((TextView) bands.getChildAt(0)).getText().toString());
        SeekBar first = (SeekBar) ((ViewGroup) bands.getChildAt(1)).getChildAt(1);
        // Progress is the level minus the minimum: 0 - (-1500) = 1500.
        assertEquals(1500, first.getProgress());
        // The user moves the bass bar one step
        SeekBar bass = screen.findViewById(R.id.fragment_equalizer_seek_bar_bass);
        // One right step on the bass bar gives a strength of 5, shown as "5%".
        bass.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(5, AppSettings.getInstance().bassStrength);
        assertEquals("5%", ((TextView) screen.findViewById(R.id.fragment_equalizer_text_view_bass)).getText().toString());

        Switch enable = screen.findViewById(R.id.equalizer_switch);
        // Turning the switch on enables the equalizer and the bass boost of the service together.
        enable.performClick();
        assertTrue(AppSettings.getInstance().equalizerEnabled);
        assertTrue(equalizer.getEnabled());
        assertTrue(MusicService.bassBoost.getEnabled());

        // Turned, the screen keeps one settings listener; closed, it leaves none
        int listeners = AppSettings.getInstance().listeners.size();
        controller.recreate();
        assertEquals(listeners, AppSettings.getInstance().listeners.size());
        controller.pause().stop().destroy();
        // Destroying the screen removes its listener, so one fewer remains.
        assertEquals(listeners - 1, AppSettings.getInstance().listeners.size());
        // Without storage allowed the screen closes at once
        shadowOf(App.instance).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission denied the new screen finishes while it is being set up.
        assertTrue(Robolectric.buildActivity(EqualizerActivity.class).setup().get().isFinishing());
    }

    @Test
    public void addToPlaylistAppendsTheTracksAndAPlaylistOpensItsScreen() throws Exception {
        start();
        File dir = new File(Environment.getExternalStorageDirectory(), "AirPlayer/Playlists");
        dir.mkdirs();
        File road = new File(dir, "Road.m3u");
        try (FileWriter out = new FileWriter(road)) {
            // A playlist with one track, so the appended tracks follow it.
            out.write(MUSIC + "Dust & Copper/Route 9/01 Route 9.mp3\n");
        }
        AppSettings settings = load();
        Activity home = Host.launch(App.instance);
        PlaybackHelper.openAddToPlaylist(home, Arrays.asList(find(settings, "Satellite"), find(settings, "Signal")));
        PlaylistsAddActivity picker = Robolectric.buildActivity(PlaylistsAddActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Host.settle(() -> true);
        // Tapping the only playlist appends the pending tracks and closes the picker.
        picker.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(picker.isFinishing());
        List<String> lines = Files.readAllLines(road.toPath());
        // The file keeps its line and gains the two paths in the order they were passed: Satellite
        // then Signal.
        assertEquals(Arrays.asList(MUSIC + "Dust & Copper/Route 9/01 Route 9.mp3", find(settings, "Satellite").path, find(settings, "Signal").path), lines);

        // The picker opened again with no tracks pending (restored by the system) opens the tapped playlist
        load();
        // Built without an intent, so no tracks are pending and a tap opens the playlist instead.
        PlaylistsAddActivity again = Robolectric.buildActivity(PlaylistsAddActivity.class).setup().get();
        Host.settle(() -> true);
        again.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        PlaylistActivity playlist = Robolectric.buildActivity(PlaylistActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
        // The playlist now has 1 + 2 = 3 tracks.
        Host.settle(() -> playlist.playlistFragment.adapter.getItemCount() == 3);
        assertEquals(3, playlist.playlistFragment.adapter.getItemCount());

        // Rename from the screen's menu once storage is taken away: the dialog closes at once
        shadowOf(App.instance).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Rename is chosen after storage is denied.
        playlist.playlistFragment.toolbar.getMenu().performIdentifierAction(R.id.rename, 0);
        Host.settle(() -> true);
        // No dialog fragment may remain once the permission check fails.
        assertTrue(playlist.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof DialogFragment));
    }

    /** PlaybackHelper's openers open nothing for an album or artist that is not there, or for no tracks. */
    @Test
    public void openersRefuseWhatIsNotThere() throws Exception {
        start();
        load();
        Activity home = Host.launch(App.instance);
        shadowOf(home).clearNextStartedActivities();
        // No album or artist has id 4242, so each opener shows its not-found toast.
        PlaybackHelper.openAlbum(home, 4242);
        assertEquals(home.getString(R.string.album_not_found), ShadowToast.getTextOfLatestToast());
        PlaybackHelper.openArtist(home, 4242);
        assertEquals(home.getString(R.string.artist_not_found), ShadowToast.getTextOfLatestToast());
        // An empty list shows the no-tracks toast instead of opening the picker.
        PlaybackHelper.openAddToPlaylist(home, new ArrayList<Track>());
        assertEquals(home.getString(R.string.no_tracks_to_be_added), ShadowToast.getTextOfLatestToast());
        // None of the three calls started an activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Returns the first library track with this exact title; a missing title fails the test with
     * an AssertionError carrying that title.
     */
    private static Track find(AppSettings settings, String title) {
        for (Track track : settings.tracks) {
            if (track.title.equals(title)) {
                return track;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * Searches depth first in child order for a TextView whose text equals the given one; returns
     * null if none is found.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The device, as MusicService's cast session sees it: it has the track loaded and is playing it. */
    private static boolean casting(Track track) {
        // Null when there is no cast session, as asserted after casting stops.
        RemoteMediaClient device = PlaybackHelper.getRemoteMediaClient();
        return device != null && device.isPlaying()
                && track.title.equals(device.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
    }

    /** The album screen's cast button lists the device; choosing it moves MusicService's playback there, and back at the session's end. */
    @Test
    public void albumScreenCastsToTheDevice() throws Exception {
        MusicService service = start();
        AppSettings settings = load();
        AlbumActivity album = openAlbum(find(settings, "Glasshouse"));
        RecyclerView list = album.findViewById(R.id.recycler_view);
        // Row 1 starts the album from index 1; its track is the one cast below.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Track first = settings.queue.get(1);
        Host.settle(() -> playing(first));
        Host.storeMusicFiles(App.instance);
        // Gives the track's file known content, so what the local server serves for it can be
        // checked.
        Files.write(new File(first.path).toPath(), "album track 2".getBytes(StandardCharsets.UTF_8));

        MediaRouteActionProvider cast = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(
                album.albumFragment.toolbar.getMenu().findItem(R.id.media_route_menu_item));
        // The album toolbar's cast button opens the route chooser dialog.
        cast.getMediaRouteButton().performClick();
        Host.settle(() -> true);
        MediaRouteChooserDialogFragment chooser = (MediaRouteChooserDialogFragment) album.getSupportFragmentManager()
                .findFragmentByTag("android.support.v7.mediarouter:MediaRouteChooserDialogFragment");
        ListView routes = chooser.getDialog().findViewById(androidx.mediarouter.R.id.mr_chooser_list);
        // The route list fills later, so the test waits for the single device before tapping it.
        Host.settle(() -> routes.getAdapter() != null && routes.getAdapter().getCount() == 1);
        routes.performItemClick(routes.getAdapter().getView(0, null, routes), 0, 0);
        Host.settle(() -> casting(first));
        assertTrue(casting(first));
        assertTrue(settings.castConnected);
        // Once casting, the local player stops.
        assertFalse(MusicService.mediaPlayer.isPlaying());
        // The device is given a content id on the app's server; fetching it on the server's port
        // returns the whole file.
        assertEquals("album track 2", new String(Host.fetch(settings.server.getListeningPort(),
                PlaybackHelper.getRemoteMediaClient().getMediaInfo().getContentId()), StandardCharsets.UTF_8));
        // A range from byte 6 skips the six bytes of "album " and returns "track 2".
        assertEquals("track 2", new String(Host.fetch(settings.server.getListeningPort(),
                PlaybackHelper.getRemoteMediaClient().getMediaInfo().getContentId(), "bytes=6-"), StandardCharsets.UTF_8));

        // Pause and resume from the service reach the device.
        service.pause();
        Host.settle(() -> !settings.trackPlaying);
        assertFalse(PlaybackHelper.getRemoteMediaClient().isPlaying());
        service.resume();
        Host.settle(() -> casting(first) && settings.trackPlaying);
        assertTrue(casting(first));
        // Next casts queue index 2.
        PlaybackHelper.playNext();
        Host.settle(() -> casting(settings.queue.get(2)));
        assertTrue(casting(settings.queue.get(2)));
        // At the track's end on the device, the next one is cast.
        service.seek(settings.queue.get(2).duration - 300);
        Host.settle(() -> casting(settings.queue.get(3)));
        assertTrue(casting(settings.queue.get(3)));
        assertEquals(3, settings.queueIndex);
        // Stopped on the device itself, the playback there ends and the queue stays on the track.
        PlaybackHelper.getRemoteMediaClient().stop();
        Host.settle(() -> true);
        assertFalse(PlaybackHelper.getRemoteMediaClient().isPlaying());
        assertEquals(3, settings.queueIndex);

        // The cast button, now with the session on, offers to stop casting: playback comes back here, paused where the device was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        long there = PlaybackHelper.getRemoteMediaClient().getApproximateStreamPosition();
        cast.getMediaRouteButton().performClick();
        Host.settle(() -> true);
        MediaRouteControllerDialogFragment controller = (MediaRouteControllerDialogFragment) album.getSupportFragmentManager()
                .findFragmentByTag("android.support.v7.mediarouter:MediaRouteControllerDialogFragment");
        // The dialog's stop-casting button ends the session.
        controller.getDialog().findViewById(android.R.id.button1).performClick();
        Host.settle(() -> !settings.castConnected);
        assertNull(PlaybackHelper.getRemoteMediaClient());
        assertFalse(settings.trackPlaying);
        // Local playback stays paused but takes over the device's position, within one second.
        assertTrue(Math.abs(MusicService.mediaPlayer.getCurrentPosition() - there) < 1000);
    }
}
