/*
 * Plays the test library through the real MediaService and checks the ways of controlling it shown
 * here: lists and mini player, the full player activity, the media session, the queue screen,
 * notification, widget, audio focus and a cast device. The service runs only when driven by hand:
 * serviceUp drains the intents the app started and feeds each MediaService one to a Robolectric
 * ServiceController, so tests call it after any action that may start the service. Most checks go
 * through playing, which requires the queue position, the playing flag, the local player's track
 * and the shadow MediaPlayer's state to agree. The before and after hooks reset the static state a
 * test leaves.
 */
package com.lorleto.airplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import androidx.fragment.app.DialogFragment;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationAction;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import java.util.function.IntConsumer;
import cast.CastChooserDialog;
import cast.CastChooserDialogFragment;
import cast.CastControllerDialogFragment;
import valvolin.CastPlayer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import app.adapter.MediaListAdapter;
import app.model.Album;
import app.model.Track;
import app.playback.MediaActions;
import app.playback.UiConstants;
import app.ui.DetailFragment;
import app.ui.QueueFragment;
import app.ui.TracksFragment;
import com.lorleto.airplayer.activity.PlayerActivity;
import com.lorleto.airplayer.widget.AppWidget;
import valvolin.LocalPlayer;
import valvolin.TrackPlayer;

/** The MediaService stack: a tapped track plays; the controls, session, queue, timer and notification act on it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.SessionService.class, Host.WidgetService.class})
public class PlaybackTest {
    // The main activity the test drives; openPlayer builds a second one for the full player.
    private Activity activity;
    // Created by serviceUp at the first MediaService start, reused for later commands, and
    // destroyed in the after-hook.
    private ServiceController<MediaService> service;
    // The tracks screen's list at the time of the tap. playing compares the player's track with
    // its entries by reference.
    private List<Track> listed;

    /** Home with storage allowed, the Tracks tile, then a tap on row {@code position}: it plays. */
    private void playRow(int position) throws Exception {
        home();
        tap(screen(activity).requireView().findViewById(R.id.recyclerView), 0);
        Host.settle(() -> true);
        TracksFragment tracks = (TracksFragment) screen(activity);
        // listed is read before the tap, so it is the order the queue should start in.
        listed = tracks.adapter.getSelectedTracks();
        tap(tracks.requireView().findViewById(R.id.recyclerView), position);
        serviceUp();
        // Returns only after serviceUp has run the service and playback has begun, so callers can
        // check the player at once.
        Host.settle(MediaActions::isPlaying);
    }

    /** Each test is a fresh process: no service from an earlier test, the modes as the fresh preferences hold them. */
    @Before
    public void freshProcess() {
        MediaService.instance = null;
        // 0 is REPEAT_MODE_NONE for repeat and off for shuffle; shuffle on reads back as 1 in the
        // checks.
        UiConstants.repeatMode = UiConstants.shuffleMode = 0;
    }

    @After
    public void stopService() {
        // Runs only when this test created the service and MediaService.instance is still set, so
        // a test that already destroyed the service does not destroy it twice.
        if (service != null && MediaService.instance != null) {
            service.destroy();
        }
    }

    /** Home with storage allowed and the library scanned. */
    private void home() throws Exception {
        activity = Host.launch(Host.boot());
        // The music files are stored before permission is granted, so the scan that follows the
        // grant finds them.
        Host.storeMusicFiles(activity.getApplication());
        activity.findViewById(R.id.buttonGrantPermission).performClick();
        Host.answerPermissions(activity, true);
        Host.settle(() -> App.instance.tracks.getValue() != null);
    }

    /** The system starts (or hands a command to) the MediaService the app asked for. */
    private void serviceUp() {
        // Takes every pending started-service intent in order and skips those for other services.
        // The first MediaService intent creates the service with startId 1. Later ones reuse the
        // same controller with startId 2, unless MediaService.instance is null, in which case a
        // new service is built.
        for (Intent intent; (intent = shadowOf(App.instance).getNextStartedService()) != null; ) {
            if (!intent.getComponent().getClassName().equals(MediaService.class.getName())) {
                continue;
            }
            service = service == null || MediaService.instance == null
                    ? Robolectric.buildService(MediaService.class, intent).create().startCommand(0, 1)
                    : service.withIntent(intent).startCommand(0, 2);
        }
        Host.settle(() -> true);
    }

    private TrackPlayer player() {
        // The TrackPlayer inside LocalPlayer. The cast fails while the service plays through a
        // cast device.
        return ((LocalPlayer) service.get().player).currentPlayer;
    }

    private boolean playing(int position) {
        // The && order checks player() for null before its track and shadow state are read. The
        // track is compared by reference with listed, so it must be the same Track object.
        return MediaActions.getQueuePosition() == position && MediaActions.isPlaying() && player() != null
                && player().track == listed.get(position) && shadowOf(player()).getState() == State.STARTED;
    }

    // Scroll-and-wait as in LibraryTest.row, but with no settle after the click; callers wait on
    // their own condition.
    private static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        Host.settle(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static Fragment screen(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** The mini player's overlay opens the full player. */
    private Activity openPlayer() {
        activity.findViewById(R.id.viewOverlay).performClick();
        // The overlay click only records an intent. The player activity is built from
        // Robolectric's next started activity, so that intent must be the PlayerActivity one.
        Activity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Host.settle(() -> true);
        return player;
    }

    // Row 2 is tapped, so the whole list is queued and the mini player's pager rests on page 2,
    // whose title must match. Moving the pager to page 3 must change the playing track, not only
    // the page shown.
    @Test
    public void tappedTrackPlaysAndMiniPlayerShowsIt() throws Exception {
        playRow(2);
        assertEquals(listed, MediaActions.getQueue());
        assertTrue(playing(2));

        View bottom = activity.findViewById(R.id.fragmentBottom);
        ViewPager2 pager = bottom.findViewById(R.id.viewPagerTrackSlider);
        assertEquals(View.VISIBLE, ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.fragmentBottom).requireView().getVisibility());
        assertEquals(2, pager.getCurrentItem());
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        View page = pages.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(listed.get(2).title, ((TextView) page.findViewById(R.id.textViewTitle)).getText().toString());

        // Swiping the mini player to the next page plays that track.
        pager.setCurrentItem(3);
        Host.settle(() -> playing(3));
        assertTrue(playing(3));
    }

    // After one skip the full player shows 4/20, the 1-based form of queue index 3 out of 20
    // tracks. The seek goes through the bar's listener as a drag does: start tracking, set 60000
    // ms, stop tracking. The player is then expected to reach at least that position.
    @Test
    public void playPauseNextPreviousAndSeek() throws Exception {
        playRow(2);
        View playPause = activity.findViewById(R.id.imageViewPlayPause);
        playPause.performClick();
        Host.settle(() -> !MediaActions.isPlaying());
        assertEquals(State.PAUSED, shadowOf(player()).getState());
        playPause.performClick();
        Host.settle(() -> playing(2));
        assertTrue(playing(2));

        Activity full = openPlayer();
        full.findViewById(R.id.imageViewSkipNext).performClick();
        Host.settle(() -> playing(3));
        assertTrue(playing(3));
        assertEquals(listed.get(3).title, ((TextView) full.findViewById(R.id.textViewTrack)).getText().toString());
        assertEquals("4/20", ((TextView) full.findViewById(R.id.textViewQueuePosition)).getText().toString());

        SeekBar seekBar = full.findViewById(R.id.seekBarProgress);
        SeekBar.OnSeekBarChangeListener user = shadowOf(seekBar).getOnSeekBarChangeListener();
        user.onStartTrackingTouch(seekBar);
        seekBar.setProgress(60000);
        user.onStopTrackingTouch(seekBar);
        Host.settle(() -> player().getCurrentPosition() >= 60000);
        assertTrue(player().getCurrentPosition() >= 60000);

        // Past three seconds, previous rewinds the track; then it steps back.
        full.findViewById(R.id.imageViewSkipPrevious).performClick();
        // The first previous press at over 60 s rewinds within the track: under 3000 ms, still
        // index 3. The second press, near the start, steps back to index 2.
        Host.settle(() -> player().getCurrentPosition() < 3000);
        assertTrue(playing(3));
        assertTrue(player().getCurrentPosition() < 3000);
        full.findViewById(R.id.imageViewSkipPrevious).performClick();
        Host.settle(() -> playing(2));
        assertTrue(playing(2));
    }

    /**
     * Pausing on the artist screen of the playing track with id 1, which also shows album 1 (media store ids
     * count per table), on a phone tall enough to show both rows.
     */
    @Test
    @Config(qualifiers = "h640dp")
    public void pauseOnTheArtistScreenOfTrackOne() throws Exception {
        home();
        // A LibraryTest helper on this activity gives access to its list helpers, which need its
        // activity field set.
        LibraryTest library = new LibraryTest();
        library.activity = (FragmentActivity) activity;
        LibraryTest.tap(LibraryTest.list(library.screen()), 0);
        TracksFragment tracks = (TracksFragment) library.screen();
        // The track with media store id 1 is found by id rather than by row.
        LibraryTest.tap(LibraryTest.list(tracks), LibraryTest.index(tracks.adapter.items, i -> i.getId() == 1));
        serviceUp();
        Host.settle(MediaActions::isPlaying);
        Track one = MediaActions.getCurrentTrack();
        activity.onBackPressed();
        Host.settle(() -> true);
        LibraryTest.tap(LibraryTest.list(library.screen()), 2);
        RecyclerView artists = LibraryTest.list(library.screen());
        LibraryTest.tap(artists, LibraryTest.index(((MediaListAdapter) artists.getAdapter()).items, i -> i.getId() == one.artist.id));
        // Confirms that the artist screen shows an album whose id equals the playing track's id 1
        // before the pause is pressed.
        assertTrue(((DetailFragment) library.screen()).adapter.items.stream().anyMatch(i -> i instanceof Album && i.getId() == one.id));

        activity.findViewById(R.id.imageViewPlayPause).performClick();
        Host.settle(() -> !MediaActions.isPlaying());
        assertEquals(State.PAUSED, shadowOf(player()).getState());
    }

    @Test
    public void sessionCommandsRepeatAndSearch() throws Exception {
        playRow(18);
        // A MediaControllerCompat on the service's session token sends commands as an outside
        // controller would.
        MediaControllerCompat controller = new MediaControllerCompat(App.instance, service.get().getSessionToken());
        MediaControllerCompat.TransportControls controls = controller.getTransportControls();
        // Seeking to 300 ms before the end of index 18 lets it finish on its own, so playback
        // moves to 19. With repeat one, the same seek on 19 restarts it, and its position drops
        // under 1000 ms.
        controls.seekTo(listed.get(18).duration - 300);
        Host.settle(() -> playing(19));
        assertTrue(playing(19));

        controls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
        controls.seekTo(listed.get(19).duration - 300);
        Host.settle(() -> playing(19) && player().getCurrentPosition() < 1000);
        assertTrue(playing(19));
        assertTrue(player().getCurrentPosition() < 1000);

        // The car's repeat button cycles one -> none; without repeat the last track's end goes back to the first, paused.
        controls.sendCustomAction("com.lorleto.airplayer.ACTION_AA_REPEAT", null);
        Host.settle(() -> UiConstants.repeatMode == PlaybackStateCompat.REPEAT_MODE_NONE);
        controls.seekTo(listed.get(19).duration - 300);
        // Index 19 is the last of 20. With repeat off its end wraps to index 0 and leaves playback
        // stopped.
        Host.settle(() -> MediaActions.getQueuePosition() == 0 && !MediaActions.isPlaying());
        assertEquals(0, MediaActions.getQueuePosition());
        assertFalse(MediaActions.isPlaying());

        // none -> all, which the session shows to its controllers.
        controls.sendCustomAction("com.lorleto.airplayer.ACTION_AA_REPEAT", null);
        // Repeat all is seen only through the custom action the playback state publishes, so the
        // wait looks for an action named by the repeat_all string.
        Host.settle(() -> controller.getPlaybackState().getCustomActions().stream().anyMatch(
                action -> action.getName().toString().equals(App.instance.getString(R.string.repeat_all))));
        assertTrue(controller.getPlaybackState().getCustomActions().stream().anyMatch(
                action -> action.getName().toString().equals(App.instance.getString(R.string.repeat_all))));
        // skipToNext from index 0 plays index 1.
        controls.skipToNext();
        Host.settle(() -> playing(1));
        assertTrue(playing(1));

        // A voice search plays the track it finds, alone.
        Track found = listed.get(7);
        // The query joins the track's title and artist name; the queue must become that one track,
        // playing.
        controls.playFromSearch(found.title + " " + found.artist.name, null);
        Host.settle(() -> MediaActions.getQueueSize() == 1 && MediaActions.isPlaying() && player().track == found);
        assertEquals(Collections.singletonList(found), MediaActions.getQueue());
        assertEquals(found, player().track);
        assertTrue(MediaActions.isPlaying());
    }

    // Shuffle on must reorder the queue but keep the same set of tracks and the current track.
    // Shuffle off must bring back exactly the listed order with index 2 playing, so the unshuffled
    // order has to survive the shuffle.
    @Test
    public void shuffleKeepsTheTrackAndRestoresTheOrder() throws Exception {
        playRow(2);
        Activity full = openPlayer();
        full.findViewById(R.id.imageViewShuffle).performClick();
        Host.settle(() -> !MediaActions.getQueue().equals(listed));
        List<Track> shuffled = MediaActions.getQueue();
        assertNotEquals(listed, shuffled);
        assertEquals(new HashSet<>(listed), new HashSet<>(shuffled));
        assertEquals(listed.get(2), MediaActions.getCurrentTrack());
        assertTrue(MediaActions.isPlaying());

        full.findViewById(R.id.imageViewShuffle).performClick();
        Host.settle(() -> MediaActions.getQueue().equals(listed));
        assertEquals(listed, MediaActions.getQueue());
        assertTrue(playing(2));
    }

    @Test
    public void queueScreenReordersAndRemoves() throws Exception {
        playRow(2);
        Activity full = openPlayer();
        full.findViewById(R.id.imageViewQueue).performClick();
        Host.settle(() -> true);
        QueueFragment queue = (QueueFragment) screen(full);
        RecyclerView rows = queue.recyclerView;
        // ItemTouchHelper's callback is read from its private mCallback field, so drags and swipes
        // can be called directly without touch events.
        ItemTouchHelper.Callback gesture = ReflectionHelpers.getField(queue.touchHelper, "mCallback");

        // The playing row is dragged from 2 down to 5.
        for (int from = 2; from < 5; from++) {
            // Each pass moves the row one place (2 to 3, 3 to 4, 4 to 5), scrolling first so the
            // target row's holder exists.
            rows.scrollToPosition(from + 1);
            final int to = from + 1;
            Host.settle(() -> rows.findViewHolderForAdapterPosition(to) != null);
            gesture.onMove(rows, rows.findViewHolderForAdapterPosition(from), rows.findViewHolderForAdapterPosition(to));
        }
        // The idle state ends the drag before the queue is checked.
        gesture.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        Host.settle(() -> true);
        // Moving listed[2] to index 5 shifts listed[3..5] up by one, so the queue holds listed[5]
        // at index 4.
        assertEquals(5, MediaActions.getQueuePosition());
        assertEquals(listed.get(2), MediaActions.getCurrentTrack());
        assertEquals(listed.get(5), MediaActions.getQueue().get(4));

        // Swiping the first row away moves the playing track up; swiping the playing row plays the next.
        rows.scrollToPosition(0);
        Host.settle(() -> rows.findViewHolderForAdapterPosition(0) != null);
        // Swiping index 0 removes listed[0]. That leaves 19 tracks and moves the playing track
        // from index 5 to 4.
        gesture.onSwiped(rows.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        Host.settle(() -> true);
        assertEquals(19, MediaActions.getQueueSize());
        assertEquals(4, MediaActions.getQueuePosition());
        assertEquals(listed.get(2), MediaActions.getCurrentTrack());
        Host.settle(() -> rows.findViewHolderForAdapterPosition(4) != null);
        // Index 4 is now the playing row. Swiping it drops the size to 18 and plays the track that
        // followed it, listed[6].
        gesture.onSwiped(rows.findViewHolderForAdapterPosition(4), ItemTouchHelper.END);
        Host.settle(() -> MediaActions.isPlaying() && player().track == listed.get(6));
        assertEquals(18, MediaActions.getQueueSize());
        assertEquals(listed.get(6), MediaActions.getCurrentTrack());
        assertEquals(listed.get(6), player().track);
        assertTrue(MediaActions.isPlaying());
    }

    @Test
    public void queueScreenDeletesATrackOnceAllowed() throws Exception {
        playRow(2);
        Activity full = openPlayer();
        full.findViewById(R.id.imageViewQueue).performClick();
        Host.settle(() -> true);
        QueueFragment queue = (QueueFragment) screen(full);
        // LibraryTest.menu needs an activity; here it is the full player's, which holds the queue
        // screen.
        LibraryTest rows = new LibraryTest();
        rows.activity = (FragmentActivity) full;
        Track gone = listed.get(0);
        // The same delete is refused, then allowed. When refused, the settle condition is true at
        // once and the track must remain. When allowed, the wait lasts until both the library and
        // the queue screen have lost it.
        for (boolean allow : new boolean[]{false, true}) {
            rows.menu(queue.recyclerView, 0, R.id.delete);
            LibraryTest.dialogYes();
            Host.answerMediaRequest(full, allow);
            Host.settle(() -> !allow || !App.instance.tracks.getValue().containsKey(gone.id) && !queue.adapter.items.contains(gone));
            assertEquals(allow, !App.instance.tracks.getValue().containsKey(gone.id));
        }
        assertEquals(19, App.instance.tracks.getValue().size());
        assertFalse(queue.adapter.items.contains(gone));
        assertFalse(MediaActions.getQueue().contains(gone));
        assertEquals(listed.get(2), MediaActions.getCurrentTrack());
    }

    @Test
    public void notificationShowsTheTrackAndItsButtonsControlPlayback() throws Exception {
        playRow(2);
        // Action 1 is play/pause, labelled by the current state, and action 4 stops the service.
        // Each send starts the service with a command, so serviceUp runs after every one.
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(listed.get(2).title, shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(listed.get(2).artist.name, shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(App.instance.getString(R.string.pause), shown.actions[1].title.toString());

        shown.actions[1].actionIntent.send();
        serviceUp();
        Host.settle(() -> !MediaActions.isPlaying());
        assertEquals(State.PAUSED, shadowOf(player()).getState());
        Host.settle(() -> shadowOf(service.get()).getLastForegroundNotification().actions[1].title
                .toString().equals(App.instance.getString(R.string.play)));
        shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(App.instance.getString(R.string.play), shown.actions[1].title.toString());

        shown.actions[1].actionIntent.send();
        serviceUp();
        Host.settle(() -> playing(2));
        assertTrue(playing(2));

        // The stop action must make the service stop itself and leave the foreground.
        shown.actions[4].actionIntent.send();
        serviceUp();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertFalse(MediaActions.isPlaying());

        // With the service gone, the mini player's play button starts it again on the same track.
        Thread worker = service.get().workerThread;
        service.destroy();
        // Its worker thread ended with it
        worker.join(5000);
        assertFalse(worker.isAlive());
        // The play button must start the service again. serviceUp builds a new controller when
        // MediaService.instance is null.
        activity.findViewById(R.id.imageViewPlayPause).performClick();
        serviceUp();
        Host.settle(() -> playing(2));
        assertTrue(playing(2));
    }

    @Test
    public void sleepTimerStopsPlayback() throws Exception {
        playRow(2);
        Activity full = openPlayer();
        // Row 0 of the timer list is five minutes. The main looper's clock is moved 4 minutes on,
        // where playback must still run, then one more, where it must stop and clear the timer.
        full.findViewById(R.id.imageViewSleepTimer).performClick();
        Host.settle(() -> true);
        Fragment timers = ((FragmentActivity) full).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        tap(timers.requireView().findViewById(R.id.recyclerView), 0);
        Host.settle(() -> MediaActions.getSleepTimer() != null);
        assertEquals(5 * 60000L, MediaActions.getSleepTimer().durationMillis);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        Host.settle(() -> true);
        assertTrue(MediaActions.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Host.settle(() -> !MediaActions.isPlaying());
        assertFalse(MediaActions.isPlaying());
        assertNull(MediaActions.getSleepTimer());

        // "End of track": playback goes on to the end of the track, then stops on the next one.
        full.findViewById(R.id.imageViewSleepTimer).performClick();
        Host.settle(() -> true);
        timers = ((FragmentActivity) full).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // Row 6 is the end-of-track entry. Playback is restarted from the full player, then a seek
        // to 300 ms before the end lets the track finish. The queue must then have moved one place
        // on, yet be stopped, with the timer cleared.
        tap(timers.requireView().findViewById(R.id.recyclerView), 6);
        Host.settle(() -> MediaActions.getSleepTimer() != null);
        int position = MediaActions.getQueuePosition();
        full.findViewById(R.id.buttonPlayPause).performClick();
        Host.settle(() -> playing(position));
        assertTrue(playing(position));
        service.get().transportControls.seekTo(listed.get(position).duration - 300);
        Host.settle(() -> MediaActions.getQueuePosition() == position + 1 && !MediaActions.isPlaying());
        assertEquals(position + 1, MediaActions.getQueuePosition());
        assertFalse(MediaActions.isPlaying());
        assertNull(MediaActions.getSleepTimer());
    }

    @Test
    public void widgetShowsTheTrackAndItsButtonsControlPlayback() throws Exception {
        playRow(2);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(App.instance));
        // getViewFor is called again for every check, so each one reads the widget's latest views.
        int widget = widgets.createWidget(AppWidget.class, R.layout.widget_player);

        widgets.getViewFor(widget).findViewById(R.id.imageViewSkipNextContainer).performClick();
        Host.settle(() -> playing(3) && listed.get(3).title.equals(
                ((TextView) widgets.getViewFor(widget).findViewById(R.id.textViewTitle)).getText().toString()));
        assertTrue(playing(3));
        assertEquals(listed.get(3).title, ((TextView) widgets.getViewFor(widget).findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals(listed.get(3).artist.name, ((TextView) widgets.getViewFor(widget).findViewById(R.id.textViewArtist)).getText().toString());

        widgets.getViewFor(widget).findViewById(R.id.imageViewPlayPauseContainer).performClick();
        Host.settle(() -> !MediaActions.isPlaying());
        assertEquals(State.PAUSED, shadowOf(player()).getState());
        widgets.getViewFor(widget).findViewById(R.id.imageViewSkipPreviousContainer).performClick();
        Host.settle(() -> playing(2));
        assertTrue(playing(2));
    }

    @Test
    public void callsAndUnpluggedHeadphonesPause() throws Exception {
        playRow(2);
        AudioManager audio = App.instance.getSystemService(AudioManager.class);
        // The focus listener comes from the last request the player made, as kept by the
        // AudioManager shadow.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        // A transient loss pauses and the next gain resumes the same track. A can-duck loss only
        // sets the volume to 0.5, checked without a wait, and the gain after it returns it to 1.0.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Host.settle(() -> !MediaActions.isPlaying());
        assertEquals(State.PAUSED, shadowOf(player()).getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.settle(() -> playing(2));
        assertTrue(playing(2));
        // A short sound over the music ducks it; the gain after it brings the volume back
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.5f, shadowOf(player()).getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.settle(() -> true);
        assertTrue(playing(2));
        assertEquals(1.0f, shadowOf(player()).getLeftVolume(), 0f);

        // The noisy broadcast, which the system sends when audio output leaves the headphones,
        // must pause playback.
        App.instance.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.settle(() -> !MediaActions.isPlaying());
        assertFalse(MediaActions.isPlaying());
        assertEquals(State.PAUSED, shadowOf(player()).getState());
    }

    @Test
    public void widgetWithNothingQueuedShufflesTheLibrary() throws Exception {
        // With nothing queued, the widget's play button must queue the whole library with shuffle
        // on (mode 1) and play it. The wait on the queue size comes before serviceUp, so the
        // service's start intent is drained after the button's work.
        home();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(App.instance));
        int widget = widgets.createWidget(AppWidget.class, R.layout.widget_player);
        widgets.getViewFor(widget).findViewById(R.id.imageViewPlayPauseContainer).performClick();
        Host.settle(() -> MediaActions.getQueueSize() > 0);
        serviceUp();
        Host.settle(MediaActions::isPlaying);
        assertEquals(new HashSet<>(App.instance.tracks.getValue().values()), new HashSet<>(MediaActions.getQueue()));
        assertEquals(1, MediaActions.getShuffleMode());
        assertTrue(MediaActions.isPlaying());
        assertEquals(MediaActions.getCurrentTrack(), player().track);
    }

    /** The receiver device's media channel while a cast session is on, else null. */
    private static RemoteMediaClient device() {
        CastSession session = CastContext.getSharedInstance(App.instance).getSessionManager().getCurrentCastSession();
        return session == null ? null : session.getRemoteMediaClient();
    }

    /** The device has {@code track} loaded, in player state {@code state}. */
    private static boolean deviceHas(Track track, int state) {
        RemoteMediaClient device = device();
        // Compares by the title in the loaded media's metadata. No session, or no media status,
        // gives false.
        return device != null && device.getMediaStatus() != null && device.getMediaStatus().getPlayerState() == state
                && track.title.equals(device.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
    }

    /** Another route provider of the system reports the device twice more, as the router gets it from two sources. */
    private static void sameDeviceReportedTwiceMore() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        MediaRouteProviderDescriptor.Builder routes = new MediaRouteProviderDescriptor.Builder();
        // Two routes, both named Receiver with ids again and once-more, declare remote playback.
        // Added to the router, they make one device appear through several routes.
        for (String id : new String[]{"again", "once-more"}) {
            routes.addRoute(new MediaRouteDescriptor.Builder(id, "Receiver").addControlFilter(filter)
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE).build());
        }
        // An empty anonymous subclass is enough: the provider only has to publish its descriptor.
        MediaRouteProvider provider = new MediaRouteProvider(App.instance) {
        };
        provider.setDescriptor(routes.build());
        MediaRouter.getInstance(App.instance).addProvider(provider);
        Host.settle(() -> true);
    }

    /**
     * The cast button in {@code screen} opens its dialog of kind {@code kind} (the chooser, or the controller
     * while casting), where the user taps the device's route, or this phone's; the dialog's status line is returned.
     */
    private static String tapCastRoute(Activity screen, Class<? extends DialogFragment> kind, boolean device) {
        screen.findViewById(R.id.mediaRouteButtonOverlay).performClick();
        Host.settle(() -> true);
        CastChooserDialog dialog = null;
        // Looks through the activity's fragments for a dialog of the requested kind; the last
        // match wins.
        for (Fragment fragment : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(fragment)) {
                dialog = (CastChooserDialog) ((DialogFragment) fragment).getDialog();
            }
        }
        // Each device is listed once, however many routes the router reports for it.
        assertEquals(dialog.routeAdapter.routes.size(), dialog.routeAdapter.routes.stream().map(MediaRouter.RouteInfo::getName).distinct().count());
        // Moves from route 0 to the first route whose isDefault differs from device. With device
        // true that is the first non-default route; with false it is the default route, this
        // phone.
        int route = 0;
        while (dialog.routeAdapter.routes.get(route).isDefault() == device) {
            route++;
        }
        // The status is read before the tap, which can change or close the dialog.
        String status = dialog.statusText.getText().toString();
        tap(dialog.findViewById(R.id.recyclerView), route);
        return status;
    }

    @Test
    public void castButtonPlaysOnTheDeviceAndItsControlsActThere() throws Exception {
        playRow(2);
        // Writes the text track 3 into the playing track's file, so the bytes served to the device
        // can be checked.
        Files.write(new File(listed.get(2).path).toPath(), "track 3".getBytes(StandardCharsets.UTF_8));
        // The extra routes check that the chooser lists the device once.
        sameDeviceReportedTwiceMore();
        tapCastRoute(activity, CastChooserDialogFragment.class, true);
        Host.settle(() -> deviceHas(listed.get(2), MediaStatus.PLAYER_STATE_PLAYING));
        assertTrue(service.get().player instanceof CastPlayer);
        assertTrue(deviceHas(listed.get(2), MediaStatus.PLAYER_STATE_PLAYING));
        assertTrue(MediaActions.isPlaying());
        CastPlayer cast = (CastPlayer) service.get().player;
        // The device fetches the file from the CastPlayer's listening port by content id. A full
        // request returns all 7 bytes. The range bytes=6- returns only the byte at offset 6, the
        // final "3".
        assertEquals("track 3", new String(Host.fetch(cast.mediaState.getListeningPort(), device().getMediaInfo().getContentId()), StandardCharsets.UTF_8));
        assertEquals("3", new String(Host.fetch(cast.mediaState.getListeningPort(), device().getMediaInfo().getContentId(), "bytes=6-"), StandardCharsets.UTF_8));

        View playPause = activity.findViewById(R.id.imageViewPlayPause);
        playPause.performClick();
        Host.settle(() -> deviceHas(listed.get(2), MediaStatus.PLAYER_STATE_PAUSED) && !MediaActions.isPlaying());
        assertTrue(deviceHas(listed.get(2), MediaStatus.PLAYER_STATE_PAUSED));
        assertFalse(MediaActions.isPlaying());
        playPause.performClick();
        Host.settle(() -> deviceHas(listed.get(2), MediaStatus.PLAYER_STATE_PLAYING) && MediaActions.isPlaying());
        assertTrue(deviceHas(listed.get(2), MediaStatus.PLAYER_STATE_PLAYING));

        Activity full = openPlayer();
        full.findViewById(R.id.imageViewSkipNext).performClick();
        Host.settle(() -> deviceHas(listed.get(3), MediaStatus.PLAYER_STATE_PLAYING));
        assertTrue(deviceHas(listed.get(3), MediaStatus.PLAYER_STATE_PLAYING));
        assertEquals(3, MediaActions.getQueuePosition());

        // A seek on the device, then a seek to 300 ms before the end: the device goes idle, and
        // the service loads index 4 there.
        service.get().transportControls.seekTo(60000);
        Host.settle(() -> device().getApproximateStreamPosition() >= 60000);
        assertTrue(device().getApproximateStreamPosition() >= 60000);
        // At the track's end the device goes idle and the next track is loaded on it.
        service.get().transportControls.seekTo(listed.get(3).duration - 300);
        Host.settle(() -> deviceHas(listed.get(4), MediaStatus.PLAYER_STATE_PLAYING));
        assertTrue(deviceHas(listed.get(4), MediaStatus.PLAYER_STATE_PLAYING));
        assertEquals(4, MediaActions.getQueuePosition());

        full.findViewById(R.id.imageViewSkipPrevious).performClick();
        Host.settle(() -> deviceHas(listed.get(3), MediaStatus.PLAYER_STATE_PLAYING));
        assertTrue(deviceHas(listed.get(3), MediaStatus.PLAYER_STATE_PLAYING));

        // Back to this phone: the controller dialog shows the session, and tapping this phone ends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The position is taken after the device has played 10 more seconds. Once playback is
        // handed back to the phone, the local player must resume index 3 within 2000 ms of it.
        long there = device().getApproximateStreamPosition();
        assertEquals(App.instance.getString(R.string.connected), tapCastRoute(activity, CastControllerDialogFragment.class, false));
        Host.settle(() -> service.get().player instanceof LocalPlayer && MediaActions.isPlaying());
        assertNull(device());
        assertTrue(playing(3));
        assertTrue(Math.abs(player().getCurrentPosition() - there) < 2000);
    }

    /** A controller's stop ends the playback on the device and stays on the track; play, or a skip, then plays there again. */
    @Test
    public void castStopStaysOnTheTrackThenPlayOrASkipPlaysThere() throws Exception {
        playRow(2);
        tapCastRoute(activity, CastChooserDialogFragment.class, true);
        Host.settle(() -> deviceHas(listed.get(2), MediaStatus.PLAYER_STATE_PLAYING));
        // stop keeps index 2, so play resumes the same track on the device, and a skip then moves
        // to index 3 there.
        service.get().transportControls.stop();
        Host.settle(() -> !MediaActions.isPlaying());
        assertFalse(MediaActions.isPlaying());
        assertEquals(2, MediaActions.getQueuePosition());
        service.get().transportControls.play();
        Host.settle(() -> deviceHas(listed.get(2), MediaStatus.PLAYER_STATE_PLAYING));
        assertTrue(deviceHas(listed.get(2), MediaStatus.PLAYER_STATE_PLAYING));
        service.get().transportControls.skipToNext();
        Host.settle(() -> deviceHas(listed.get(3), MediaStatus.PLAYER_STATE_PLAYING));
        assertTrue(deviceHas(listed.get(3), MediaStatus.PLAYER_STATE_PLAYING));
    }

    /** The cast notification's buttons, as the Cast framework sends them to the app's receiver, act on the device. */
    @Test
    public void castNotificationButtonsActOnTheDevice() throws Exception {
        playRow(2);
        tapCastRoute(activity, CastChooserDialogFragment.class, true);
        Host.settle(() -> deviceHas(listed.get(2), MediaStatus.PLAYER_STATE_PLAYING));
        // The buttons are read from the CastContext's notification options and sent as broadcasts
        // to its media intent receiver class. Index 1 toggles play and pause, 2 skips to the next
        // track, 0 skips to the previous one, and 3 stops casting.
        CastMediaOptions options = CastContext.getSharedInstance(App.instance).getCastOptions().getCastMediaOptions();
        List<NotificationAction> buttons = options.getNotificationOptions().getNotificationActionsProvider().getNotificationActions();
        IntConsumer press = button -> App.instance.sendBroadcast(new Intent(buttons.get(button).getAction())
                .setClassName(App.instance, options.getMediaIntentReceiverClassName()));

        press.accept(1);
        Host.settle(() -> deviceHas(listed.get(2), MediaStatus.PLAYER_STATE_PAUSED) && !MediaActions.isPlaying());
        assertTrue(deviceHas(listed.get(2), MediaStatus.PLAYER_STATE_PAUSED));
        press.accept(1);
        Host.settle(() -> deviceHas(listed.get(2), MediaStatus.PLAYER_STATE_PLAYING) && MediaActions.isPlaying());
        assertTrue(deviceHas(listed.get(2), MediaStatus.PLAYER_STATE_PLAYING));
        press.accept(2);
        Host.settle(() -> deviceHas(listed.get(3), MediaStatus.PLAYER_STATE_PLAYING));
        assertTrue(deviceHas(listed.get(3), MediaStatus.PLAYER_STATE_PLAYING));
        press.accept(0);
        Host.settle(() -> deviceHas(listed.get(2), MediaStatus.PLAYER_STATE_PLAYING));
        assertTrue(deviceHas(listed.get(2), MediaStatus.PLAYER_STATE_PLAYING));

        // Stop casting ends the session and the playback.
        press.accept(3);
        Host.settle(() -> device() == null);
        assertNull(device());
        // Stopping the cast also makes the service stop itself, with playback off and the queue
        // still at index 2.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(MediaActions.isPlaying());
        assertEquals(2, MediaActions.getQueuePosition());
    }
}
