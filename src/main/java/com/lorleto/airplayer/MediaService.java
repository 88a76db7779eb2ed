/*
 * Runs the app's media browser service. It owns one MediaSessionCompat whose callbacks run on the
 * main thread and drive a Player, which is either local or cast, and it publishes playback state,
 * metadata, a sliding queue window and a media notification. Browsing, search, seeks, prepare
 * follow-up work and notification updates are posted to one worker HandlerThread, and for most of
 * these each new post first removes the pending copy of the same kind. The static activeCastState
 * and the cast session events decide which Player exists, and switchPlaybackTarget releases the
 * old player before it builds the new one. onCreate must create both handlers and run setUpSession
 * before anything touches the session, the maps or the tasks, and onDestroy tears everything down
 * once, guarded by destroying and stopped.
 */
package com.lorleto.airplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.lorleto.airplayer.activity.MainActivity;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.bumptech.glide.Glide;

import app.fragment.PendingTask;

import app.playback.MediaActions;
import app.playback.MediaBrowseTask;
import app.playback.MediaCleanupTask;
import app.playback.MediaNotificationTask;
import app.playback.MediaSeekTask;
import app.playback.MediaServiceTask;
import app.playback.UiConstants;

import valvolin.CastPlayer;
import valvolin.LocalPlayer;
import valvolin.Player;

import app.model.Album;
import app.model.Track;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public class MediaService extends MediaBrowserServiceCompat {

    /**
     * Set in onCreate and set back to null in onDestroy, so a reader sees null once the service is
     * gone.
     */
    public static MediaService instance;
    /**
     * Set at the start of onDestroy so a second call returns at once.
     */
    public boolean destroying;
    /**
     * Set by stopPlayback and cleared by onPlay and onPrepare; onDestroy reads it to skip a second
     * release of the player and a second removal of the notification.
     */
    public boolean stopped;
    public final String channelId = String.valueOf(30057);
    public NotificationCompat.Builder notificationBuilder;
    public NotificationManager notificationManager;
    /**
     * Both are built in createNotificationChannel, but only pauseAction is added to the builder
     * there.
     */
    public NotificationCompat.Action playAction, pauseAction;
    public final NotifyChildrenReceiver notifyChildrenReceiver = new NotifyChildrenReceiver();

    public final CastStateReceiver castStateReceiver = new CastStateReceiver();
    /**
     * 0 means no target yet, 1 the local player and 2 the cast player, as switchPlaybackTarget
     * sets it. It is static, so it outlives one instance until onDestroy resets it to 0.
     */
    public static int activeCastState;

    public HandlerThread workerThread;
    /**
     * Both are created in onCreate before setUpSession, which passes mainHandler to setCallback
     * and later code posts to workerHandler.
     */
    public Handler mainHandler, workerHandler;

    public MediaSessionCallback sessionCallback;
    public MediaSessionCompat mediaSession;
    public MediaControllerCompat.TransportControls transportControls;
    public PlaybackStateCompat.Builder playbackStateBuilder;

    /**
     * Rebuilt by each updateQueue for the current queue window. This map turns a queue index into
     * a session queue id, and queueIdToPosition holds the same pairs reversed for
     * onSkipToQueueItem.
     */
    public HashMap<Integer, Long> positionToQueueId;
    public HashMap<Long, Integer> queueIdToPosition;

    /**
     * The last non-null state passed to updatePlaybackState.
     */
    public int lastPlaybackState;
    public IntentFilter actionFilter, castFilter;
    /**
     * Passed to player.prepare by onPrepare and then cleared, so it affects a single prepare.
     */
    public boolean resumeOnPrepare;
    public Track currentSong;

    public Player player;
    /**
     * Id of the song whose metadata was last published; updateMetadata skips work while it
     * matches, and onDestroy clears it.
     */
    public Long lastMetadataSongId;

    /**
     * Each task field holds the instance posted last, so removeCallbacks can drop that pending
     * copy before a new one is posted.
     */
    public MediaServiceTask prepareRunnable, sessionTask;
    public MediaSeekTask seekRunnable;
    public MediaBrowseTask browseRunnable;
    public MediaBrowseTask searchRunnable;
    public Runnable searchTimeoutRunnable;

    public MediaCleanupTask cleanupRunnable;
    public MediaNotificationTask notificationRunnable, resetRunnable;

    /**
     * Looked up by media id in onPlayFromMediaId to read the EXTRA_POSITION extra of a browsed
     * item.
     */
    public HashMap<String, MediaBrowserCompat.MediaItem> mediaItemsById;
    public ArrayList<MediaBrowserCompat.MediaItem> rootItems;
    public ArrayList<Track> visibleSongs, shuffleSongs;

    public boolean wasCasting;
    public CastSession castSession;

    /**
     * The parent id last asked for in onLoadChildren, starting at the root; NotifyChildrenReceiver
     * refreshes that parent.
     */
    public String parentId = "ROOT_ID";
    public Long lastSessionId;
    public final CastSessionCallback castSessionCallback = new CastSessionCallback();

    /**
     * Pauses through the session's transport controls on any broadcast it gets, but only while
     * activeCastState is 1, the local player. With a cast target the broadcast is ignored.
     */
    class CastStateReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (activeCastState == 1) {
                transportControls.pause();
            }
        }
    }

    class NotifyChildrenReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only the notify action leads to a refresh of the last browsed parent.
            if (intent.getAction().equals("com.lorleto.airplayer.ACTION_AA_NOTIFY")) {
                String id = parentId;
                if (id == null) {
                    throw new IllegalArgumentException("parentId cannot be null in notifyChildrenChanged");
                }
                // Notify connected browsers that the children of the current parent changed
                notifyChildrenChanged(id);
            }
        }
    }

    /** Moves playback to the cast device when a cast session starts, and back when it ends. */
    class CastSessionCallback implements SessionManagerListener<CastSession> {
        @Override
        public final void onSessionStarted(CastSession session, String sessionId) {
            // A start and a resume both ask for target 2. When the cast player already exists and
            // the session is non-null, switchPlaybackTarget returns without change.
            switchPlaybackTarget(2, session);
        }

        @Override
        public final void onSessionResumed(CastSession session, boolean wasSuspended) {
            switchPlaybackTarget(2, session);
        }

        @Override
        public final void onSessionEnded(CastSession session, int error) {
            // Playback goes back to the local target whatever the error code; a null session is
            // enough for the local player.
            switchPlaybackTarget(1, null);
        }

        /**
         * Only started, resumed and ended move playback; the other session events do nothing.
         */
        @Override
        public final void onSessionStarting(CastSession session) {
        }

        @Override
        public final void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public final void onSessionEnding(CastSession session) {
        }

        @Override
        public final void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public final void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public final void onSessionSuspended(CastSession session, int reason) {
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        workerThread = new HandlerThread(MediaService.class.getName());
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        // setUpSession needs both handlers, so it runs only after they exist.
        setUpSession();
        // Calls onStartCommand directly with a null intent, so the PendingTask it posts runs on
        // the main thread after onCreate returns.
        onStartCommand(null, -1, -1);
    }

    /**
     * Creates the session with its callback and controls, the notification, the posted tasks and
     * the receivers, then the player: cast when a cast session is connected, local otherwise.
     */
    public final void setUpSession() {
        mediaSession = new MediaSessionCompat(this, MediaService.class.getSimpleName());
        sessionCallback = new MediaSessionCallback();
        // The callbacks run on the main thread, where MediaActions writes the LiveData state.
        mediaSession.setCallback(sessionCallback, mainHandler);
        // Controls of the service's own session; receivers and syncTransportControls send commands
        // through them, and they reach sessionCallback.
        transportControls = mediaSession.getController().getTransportControls();
        playbackStateBuilder = createPlaybackState();
        mediaSession.setPlaybackState(playbackStateBuilder.build());
        mediaSession.setActive(true);
        // MediaBrowserServiceCompat accepts the token only once and throws if it is set again, so
        // setUpSession runs once per instance.
        setSessionToken(mediaSession.getSessionToken());
        // Also builds notificationBuilder and the play and pause actions, so they exist before the
        // player is created below.
        createNotificationChannel();

        // The maps and lists start empty, so getQueueIdForPosition and onPlayFromMediaId work
        // before the first updateQueue or browse.
        positionToQueueId = new HashMap<>();
        queueIdToPosition = new HashMap<>();
        mediaItemsById = new HashMap<>();
        visibleSongs = new ArrayList<>();
        shuffleSongs = new ArrayList<>();

        sessionTask = new MediaServiceTask(this, 1);
        notificationRunnable = new MediaNotificationTask(this, 0);
        resetRunnable = new MediaNotificationTask(this, 1);
        cleanupRunnable = new MediaCleanupTask(this);

        // castFilter holds the becoming-noisy audio action; this method registers only the notify
        // receiver.
        castFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        IntentFilter notifyFilter = new IntentFilter("com.lorleto.airplayer.ACTION_AA_NOTIFY");
        // From Android 13 a receiver of the app's own broadcast is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(notifyChildrenReceiver, notifyFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(notifyChildrenReceiver, notifyFilter);
        }

        // The listener is added before the current session is read, so an already connected
        // session sets the cast target here and later changes arrive through castSessionCallback.
        SessionManager sessionManager = CastContext.getSharedInstance(this).getSessionManager();
        sessionManager.addSessionManagerListener(castSessionCallback, CastSession.class);
        CastSession session = sessionManager.getCurrentCastSession();
        // On this first call activeCastState is 0, so switchPlaybackTarget only records the target
        // and builds the matching player.
        switchPlaybackTarget(session != null && session.isConnected() ? 2 : 1, session);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from recreating the service after it is killed with no
        // pending start.
        mainHandler.post(new PendingTask(this, intent, 1));
        return START_NOT_STICKY;
    }

    @Override
    public final BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root id; the package, uid and hints are not checked.
        return new BrowserRoot("ROOT_ID", null);
    }

    @Override
    public final void onLoadChildren(final String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        this.parentId = parentId;
        // Root children are built once, cached in rootItems and sent at once without worker work.
        if (parentId.equals("ROOT_ID")) {
            if (rootItems == null) {
                ArrayList<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
                MediaDescriptionCompat description;

                // Five browsable categories follow, each with a fixed media id that later browse
                // requests pass back as parentId.
                String label = getString(R.string.tracks);
                Uri icon = MediaActions.resourceUri(R.drawable.ic_audiotrack);
                description = new MediaDescriptionCompat.Builder().setMediaId("TRACKS_ID").setTitle(label).setIconUri(icon).build();
                mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                label = getString(R.string.artists);
                icon = MediaActions.resourceUri(R.drawable.ic_artist);
                description = new MediaDescriptionCompat.Builder().setMediaId("ARTISTS_ID").setTitle(label).setIconUri(icon).build();
                mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                label = getString(R.string.albums);
                icon = MediaActions.resourceUri(R.drawable.ic_album);
                description = new MediaDescriptionCompat.Builder().setMediaId("ALBUMS_ID").setTitle(label).setIconUri(icon).build();
                mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                label = getString(R.string.playlists);
                icon = MediaActions.resourceUri(R.drawable.ic_queue);
                description = new MediaDescriptionCompat.Builder().setMediaId("PLAYLISTS_ID").setTitle(label).setIconUri(icon).build();
                mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                label = getString(R.string.folders);
                icon = MediaActions.resourceUri(R.drawable.ic_folder);
                description = new MediaDescriptionCompat.Builder().setMediaId("FOLDERS_ID").setTitle(label).setIconUri(icon).build();
                mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                rootItems = mediaItems;
            }
            result.sendResult(rootItems);

        } else {
            // detach must come before returning so the worker task can send the result later; a
            // browse task that has not started yet is removed before the new one is posted.
            result.detach();
            workerHandler.removeCallbacks(browseRunnable);
            workerHandler.post(browseRunnable = new MediaBrowseTask(this, parentId, result, 0));
        }
    }

    /**
     * Only the newest seek stays queued, since the pending copy is removed before the new task is
     * posted.
     */
    public final void scheduleSeek(Integer state, long position, float speed) {
        workerHandler.removeCallbacks(seekRunnable);
        workerHandler.post(seekRunnable = new MediaSeekTask(this, state, position, speed));
    }

    public final PlaybackStateCompat.Builder createPlaybackState() {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        // The advertised action mask is fixed; only the custom shuffle and repeat buttons below
        // depend on the current modes.
        builder.setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH
                | PlaybackStateCompat.ACTION_SET_REPEAT_MODE | PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE);

        String label;
        PlaybackStateCompat.CustomAction newAction;
        // Both shuffle buttons share one action string, handled by onCustomAction; their label and
        // icon show the current mode. Any other mode, such as group shuffle, adds no shuffle
        // button.
        switch (UiConstants.shuffleMode) {
            case PlaybackStateCompat.SHUFFLE_MODE_NONE: {
                label = getString(R.string.shuffle_none);
                newAction = new PlaybackStateCompat.CustomAction.Builder("com.lorleto.airplayer.ACTION_AA_SHUFFLE", label, R.drawable.ic_aa_shuffle_none).build();
                builder.addCustomAction(newAction);
                break;
            }
            case PlaybackStateCompat.SHUFFLE_MODE_ALL: {
                label = getString(R.string.shuffle_all);
                newAction = new PlaybackStateCompat.CustomAction.Builder("com.lorleto.airplayer.ACTION_AA_SHUFFLE", label, R.drawable.ic_aa_shuffle_all).build();
                builder.addCustomAction(newAction);
                break;
            }
        }

        // The repeat button works the same way, with one icon for each of the three repeat modes
        // and the same action string for all.
        switch (UiConstants.repeatMode) {
            case PlaybackStateCompat.REPEAT_MODE_NONE: {
                label = getString(R.string.repeat_none);
                newAction = new PlaybackStateCompat.CustomAction.Builder("com.lorleto.airplayer.ACTION_AA_REPEAT", label, R.drawable.ic_aa_repeat_none).build();
                builder.addCustomAction(newAction);
                break;
            }
            case PlaybackStateCompat.REPEAT_MODE_ONE: {
                label = getString(R.string.repeat_single);
                newAction = new PlaybackStateCompat.CustomAction.Builder("com.lorleto.airplayer.ACTION_AA_REPEAT", label, R.drawable.ic_aa_repeat_single).build();
                builder.addCustomAction(newAction);
                break;
            }
            case PlaybackStateCompat.REPEAT_MODE_ALL: {
                label = getString(R.string.repeat_all);
                newAction = new PlaybackStateCompat.CustomAction.Builder("com.lorleto.airplayer.ACTION_AA_REPEAT", label, R.drawable.ic_aa_repeat_all).build();
                builder.addCustomAction(newAction);
                break;
            }
        }

        return builder;
    }

    public final void scheduleNotificationUpdate() {
        // Re-posting removes any pending copy, so at most one notification update is queued.
        workerHandler.removeCallbacks(notificationRunnable);
        workerHandler.post(notificationRunnable);
    }

    /**
     * Toggles playback from the current state of MediaActions; it does nothing before setUpSession
     * has set transportControls.
     */
    public final void syncTransportControls() {
        if (transportControls == null) {
            return;
        }

        if (MediaActions.isPlaying()) {
            transportControls.pause();
        } else {
            transportControls.play();
        }
    }

    /**
     * Setting stopped first lets onDestroy skip a second release and a second notification
     * removal.
     */
    public final void stopPlayback(boolean reset) {
        stopped = true;
        if (player != null) {
            player.release();
        }

        if (reset) {
            // A reset queues a seek task with STATE_NONE, position 0 and speed 0.
            scheduleSeek(PlaybackStateCompat.STATE_NONE, 0, 0);
        }

        // notificationManager stays null below Android O, see createNotificationChannel, hence the
        // check.
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        stopForeground(true);
        // stopSelf ends the started state; the service is destroyed once no client stays bound.
        stopSelf();
    }

    public final void cancelCleanup() {
        mainHandler.removeCallbacks(cleanupRunnable);
    }

    /**
     * For example, after a call with STATE_PLAYING, a later call with null and a new position
     * publishes STATE_PLAYING again at that position.
     */
    public final void updatePlaybackState(Integer playbackState, long position, float speed) {
        if (playbackState == null) {
            // A null state reuses the last stored one. lastPlaybackState holds that playback state,
            // not a queue index.
            playbackState = lastPlaybackState;
        } else {
            lastPlaybackState = playbackState;
        }

        if (mediaSession != null && playbackStateBuilder != null) {
            playbackStateBuilder.setState(playbackState, position, speed);
            // The active item is found through the window map, so a current index outside the last
            // updateQueue window gives -1.
            playbackStateBuilder.setActiveQueueItemId(getQueueIdForPosition(MediaActions.getQueuePosition()));
            mediaSession.setPlaybackState(playbackStateBuilder.build());
        }
    }

    /**
     * Publishes metadata only when currentSong is set and its id differs from lastMetadataSongId,
     * so repeated calls for one song return early.
     */
    public final void updateMetadata() {
        boolean update = (currentSong != null);
        if (update) {
            update = (lastMetadataSongId == null || currentSong.id != lastMetadataSongId);
        }
        if (update) {
            lastMetadataSongId = currentSong.id;
        } else {
            return;
        }

        MediaMetadataCompat mediaMetadata = null;
        if (currentSong != null) {
            Album album = currentSong.album;
            // A null artExists means not yet checked; the result is stored on the album, so each
            // album's art uri is probed only once.
            if (album.artExists == null) {
                // The art is used only if its content uri can be opened
                String artUri = album.artUri;
                ContentResolver contentResolver = App.instance.getContentResolver();
                boolean artExists = false;
                // Opening the stream is the whole test, and try-with-resources closes it; any
                // exception, including a bad uri, leaves artExists false.
                try (InputStream stream = contentResolver.openInputStream(Uri.parse(artUri))) {
                    artExists = true;
                } catch (Exception ignored) {
                }
                album.artExists = artExists;
            }

            Bitmap bitmap = null;
            try {
                // submit().get() blocks the calling thread until Glide finishes loading; on any
                // failure the bitmap stays null and the metadata carries no bitmap.
                bitmap = Glide.with(this).asBitmap()
                        .load(currentSong.album.artExists ? currentSong.album.artUri
                                : Integer.valueOf(R.drawable.audio_track_white)).submit().get();
            } catch (Exception ignored) {
            }

            // Without album art the uri fields get the default art uri while the bitmap comes from
            // the bundled drawable.
            String iconUri = currentSong.album.artExists ? currentSong.album.artUri : String.valueOf(UiConstants.DEFAULT_ART_URI);
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            // The media id is the numeric song id as text, the same form onPlayFromMediaId parses
            // with Long.parseLong.
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(currentSong.id));
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentSong.title);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentSong.artist.name);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, currentSong.album.artist.name);
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, currentSong.duration);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, iconUri);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, iconUri);
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap);
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
            mediaMetadata = builder.build();
        }

        mediaSession.setMetadata(mediaMetadata);

        // Only the builder's title, text and large icon change here; this method posts nothing to
        // NotificationManager.
        if (notificationBuilder != null && mediaMetadata != null) {
            notificationBuilder.setContentTitle(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            notificationBuilder.setContentText(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
            Bitmap art = null;
            try {
                art = mediaMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART);
            } catch (Exception e) {
                Log.w("MediaMetadata", "Failed to retrieve a key as Bitmap.", e);
            }
            notificationBuilder.setLargeIcon(art);
        }
    }

    /**
     * unregisterReceiver throws for a receiver that is not registered; that exception is
     * swallowed, so this can be called in any state.
     */
    public final void unregisterCastReceiver() {
        try {
            unregisterReceiver(castStateReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onDestroy() {
        if (destroying) {
            return;
        }
        destroying = true;

        // When stopPlayback already ran, the player was released there and is not released again.
        if (!stopped && player != null) {
            player.release();
        }
        cancelCleanup();
        CastContext castContext = CastContext.getSharedInstance(App.instance);
        SessionManager sessionManager = castContext.getSessionManager();
        // The listener is removed before the session ends, so onSessionEnded cannot call
        // switchPlaybackTarget during teardown; endCurrentSession(true) also stops casting on the
        // receiver.
        sessionManager.removeSessionManagerListener(castSessionCallback, CastSession.class);
        if (sessionManager.getCurrentSession() != null) {
            sessionManager.endCurrentSession(true);
        }
        unregisterCastReceiver();

        try {
            unregisterReceiver(notifyChildrenReceiver);
        } catch (Exception ignored) {
        }

        // All posted tasks on both handlers are dropped before the worker looper quits.
        mainHandler.removeCallbacksAndMessages(null);
        workerHandler.removeCallbacksAndMessages(null);
        // The worker thread ends with the service; onCreate starts a new one.
        workerThread.quitSafely();
        // Resetting to 0 makes the next switchPlaybackTarget take its first-call branch.
        activeCastState = 0;
        if (mediaSession != null) {
            try {
                mediaSession.release();
            } catch (Exception ignored) {
            }
        }

        lastMetadataSongId = lastSessionId = null;
        mediaSession = null;
        instance = null;

        // When stopPlayback already ran, it has already removed the notification and left the
        // foreground state.
        if (!stopped) {
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
            stopForeground(true);
        }

        super.onDestroy();
    }

    /**
     * Publishes at most 15 queue items around the current index and rebuilds both id maps from
     * them.
     */
    public final void updateQueue() {
        if (mediaSession == null || playbackStateBuilder == null) {
            return;
        }

        // Window of up to 7 tracks on each side of the current one, shifted to stay inside the queue
        int currentIndex = MediaActions.getQueuePosition();
        int start = currentIndex - 7;
        int end = currentIndex + 7;

        int total = MediaActions.getQueueSize();
        int lastIndex = total - 1;
        // For example, with index 3 of 20, start -4 and end 10 give startOverflow 4 and
        // endOverflow 0, so the window is 0 to 14. With index 18 of 20, start 11 and end 25 give
        // endOverflow 6, so the window is 5 to 19. With index 2 of 5, the window is clamped to 0
        // to 4.
        int startOverflow = start < 0 ? Math.abs(-start) : 0;
        int endOverflow = end > lastIndex ? Math.abs(end + 1 - total) : 0;

        start = Math.max(0, start - endOverflow);
        end = Math.min(lastIndex, end + startOverflow);

        MediaSessionCompat mediaSessionCompat = mediaSession;
        final List<Track> tracks = App.instance.queue.getValue();
        List<Track> finalTracks = new ArrayList<>();
        // Unless the queue is non-null and both ends pass isValidQueueIndex, the list stays empty
        // and the session gets an empty queue.
        if (tracks != null && MediaActions.isValidQueueIndex(start) && MediaActions.isValidQueueIndex(end)) {
            finalTracks = tracks.subList(start, end + 1);
        }

        positionToQueueId = new HashMap<>();
        queueIdToPosition = new HashMap<>();

        int overlap;
        // A HashSet smaller than the list means a track appears twice in the window.
        if (new HashSet<>(finalTracks).size() < finalTracks.size()) {
            overlap = 1;
        } else {
            overlap = 0;
        }

        long queueId;
        int num = start;
        ArrayList<MediaSessionCompat.QueueItem> items = new ArrayList<>();

        for (Track song : finalTracks) {
            // Queue ids are track ids unless a duplicate exists; then the queue index is used,
            // which keeps each id in the window distinct.
            queueId = overlap == 0 ? song.id : num;
            MediaDescriptionCompat descriptionCompat = new MediaDescriptionCompat.Builder().setMediaId(String.valueOf(song.id)).setTitle(song.title).setSubtitle(song.artist.name).build();
            items.add(new MediaSessionCompat.QueueItem(descriptionCompat, queueId));
            positionToQueueId.put(num, queueId);
            queueIdToPosition.put(queueId, num);
            num++;
        }

        Objects.requireNonNull(mediaSessionCompat);
        // A duplicate id is only logged by setQueue, and the list is still published.
        mediaSessionCompat.setQueue(items);
        mediaSessionCompat = mediaSession;
        PlaybackStateCompat.Builder stateBuilder = playbackStateBuilder;
        // The active item is set from the freshly built map, so it matches the queue just
        // published.
        stateBuilder.setActiveQueueItemId(getQueueIdForPosition(currentIndex));
        mediaSessionCompat.setPlaybackState(stateBuilder.build());
    }

    /**
     * Returns -1, the value of QueueItem.UNKNOWN_ID, for a negative position or one outside the
     * current window; with a window of 5 to 19, position 3 gives -1.
     */
    public final long getQueueIdForPosition(int position) {
        if (position >= 0 && positionToQueueId.containsKey(position)) {
            Long id = positionToQueueId.get(position);
            return id != null ? id : -1;
        } else {
            return -1;
        }
    }

    /**
     * Target 1 builds a LocalPlayer and target 2 a CastPlayer with the given session. A target of
     * 0 after a target is set ends in a NullPointerException.
     */
    public final void switchPlaybackTarget(final int playbackTarget, CastSession session) {
        int previousTarget = activeCastState;
        if (previousTarget == 0) {
            activeCastState = playbackTarget;
        } else {
            if (playbackTarget == 0) {
                throw null;
            }
            boolean isCast = playbackTarget == 2;
            // A cast request without a session takes the current cast session, and this path
            // always rebuilds the player.
            if (isCast && session == null) {
                CastContext castContext = CastContext.getSharedInstance();
                if (castContext != null) {
                    session = castContext.getSessionManager().getCurrentCastSession();
                }
            } else {
                // Any other request for the target already active returns early while a player
                // exists, so a repeated cast event does not rebuild it.
                if (previousTarget == playbackTarget) {
                    if (player != null) {
                        return;
                    }
                }
            }
        }

        castSession = session;
        // Whether playback was running is read before the old player is released.
        final boolean playback = MediaActions.isPlaying();
        if (player != null) {
            player.release();
        }

        if (playbackTarget == 2) {
            player = new CastPlayer(this, session);
        } else {
            player = new LocalPlayer(this);
        }

        // activeCastState still holds the previous target here. Only a switch from local to cast
        // with playback running, or with wasCasting set, calls prepare; on the first call the
        // field already equals the new target, so a first cast target skips this.
        if (activeCastState == 1) {
            if (playbackTarget == 0) {
                throw null;
            }
            if ((playbackTarget == 2)) {
                if (playback || wasCasting) {
                    wasCasting = false;
                    transportControls.prepare();
                }
            }
        }
        activeCastState = playbackTarget;
    }

    /**
     * Below Android O no channel is created and notificationManager stays null.
     */
    public final void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.app_name));
            notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        playAction = new NotificationCompat.Action(R.drawable.sharp_play_arrow_white_36, getString(R.string.play), MediaActions.servicePendingIntent("com.lorleto.airplayer.ACTION_PLAY", MediaService.class));
        pauseAction = new NotificationCompat.Action(R.drawable.sharp_pause_white_36, getString(R.string.pause), MediaActions.servicePendingIntent("com.lorleto.airplayer.ACTION_PAUSE", MediaService.class));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.ic_stat_icon);
        builder.setLargeIcon(null);
        builder.setShowWhen(false);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; the content
        // intent opens MainActivity.
        builder.setContentIntent(PendingIntent.getActivity(App.instance.getApplicationContext(), 0,
                MediaActions.buildServiceIntent("com.lorleto.airplayer.ACTION_CONTENT", MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setDeleteIntent(MediaActions.servicePendingIntent("com.lorleto.airplayer.ACTION_CLOSE", MediaService.class));
        builder.addAction(new NotificationCompat.Action(R.drawable.sharp_skip_previous_white_36, getString(R.string.skip_previous),
                MediaActions.servicePendingIntent("com.lorleto.airplayer.ACTION_PREVIOUS", MediaService.class)));
        builder.addAction(pauseAction);
        builder.addAction(new NotificationCompat.Action(R.drawable.sharp_skip_next_white_36, getString(R.string.skip_next),
                MediaActions.servicePendingIntent("com.lorleto.airplayer.ACTION_NEXT", MediaService.class)));
        // An action with an empty icon, no title and no intent sits between next and close.
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_empty, "", null));
        builder.addAction(new NotificationCompat.Action(R.drawable.sharp_close_white_36, getString(R.string.close),
                MediaActions.servicePendingIntent("com.lorleto.airplayer.ACTION_CLOSE", MediaService.class)));

        // VISIBILITY_PUBLIC shows the full notification on the lock screen.
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder = builder;
    }

    /**
     * Runs on the main thread, as set in setUpSession; most commands go straight to the player or
     * to MediaActions.
     */
    public final class MediaSessionCallback extends MediaSessionCompat.Callback {

        /**
         * playWhenReady is cleared before pause, so the player does not restart on its own after a
         * pause.
         */
        @Override
        public final void onPause() {
            super.onPause();
            player.playWhenReady = false;
            player.pause();
        }

        /**
         * A prepared player plays unless checkPlaybackError returns true; an unprepared one goes
         * through onPrepare, which prepares the current track.
         */
        @Override
        public final void onPlay() {
            super.onPlay();
            stopped = false;
            player.playWhenReady = true;
            if (player.isPrepared()) {
                if (!MediaActions.checkPlaybackError()) {
                    player.play();
                }
            } else {
                onPrepare();
            }
        }

        /**
         * Two fixed ids shuffle the visible or all tracks when that list is non-empty. Any other
         * id must be a numeric track id, since Long.parseLong throws otherwise.
         */
        @Override
        public final void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            if (mediaId.equals("SHUFFLE_ALL_VISIBLE_ID")) {
                if (visibleSongs.size() > 0) {
                    MediaActions.shuffleTracks(MediaService.this, visibleSongs);
                }
            } else if (mediaId.equals("SHUFFLE_ALL_TRACKS_ID")) {
                if (shuffleSongs.size() > 0) {
                    MediaActions.shuffleTracks(MediaService.this, shuffleSongs);
                }
            } else {
                LinkedHashMap<Long, Track> songsById = App.instance.tracks.getValue();
                if (songsById != null) {
                    Track song = songsById.get(Long.parseLong(mediaId));
                    int position;
                    if (song != null) {
                        MediaBrowserCompat.MediaItem item = mediaItemsById.get(mediaId);
                        // A track plays only when its browsed item carries EXTRA_POSITION; the
                        // whole visible list becomes the queue, and that position indexes into it.
                        if (item != null && visibleSongs.size() > 0) {
                            Bundle bundle = item.getDescription().getExtras();
                            if (bundle != null) {
                                if (bundle.containsKey("com.lorleto.airplayer.EXTRA_POSITION")) {
                                    position = bundle.getInt("com.lorleto.airplayer.EXTRA_POSITION");
                                    MediaActions.setQueue(visibleSongs, true);
                                    MediaActions.playIndex(position, true);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Order matters: buffering is published at the current progress with speed 0, the current
         * track is prepared with the one-shot resumeOnPrepare flag, and the flag is then cleared.
         */
        @Override
        public final void onPrepare() {
            super.onPrepare();
            stopped = false;
            scheduleSeek(PlaybackStateCompat.STATE_BUFFERING, MediaActions.getProgress(), 0);
            player.playWhenReady = true;
            player.prepare(currentSong = MediaActions.getCurrentTrack(), resumeOnPrepare);
            cancelCleanup();
            // Pending prepare and notification tasks are removed, so a stale notification update cannot follow
            // a new prepare.
            workerHandler.removeCallbacks(prepareRunnable);
            workerHandler.removeCallbacks(notificationRunnable);
            workerHandler.post(prepareRunnable = new MediaServiceTask(MediaService.this, 0));
            resumeOnPrepare = false;
            MediaActions.checkPlaybackError();
        }

        @Override
        public final void onSeekTo(long pos) {
            super.onSeekTo(pos);
            // pos is narrowed to int, so only values up to Integer.MAX_VALUE keep their meaning.
            int position = (int) pos;
            MediaActions.setProgress(position, true);
            player.seekTo(position);
        }

        /**
         * Ids come from the last updateQueue window; an id not in queueIdToPosition is ignored.
         */
        @Override
        public final void onSkipToQueueItem(long queueId) {
            super.onSkipToQueueItem(queueId);
            Integer position = queueIdToPosition.get(queueId);
            if (position != null) {
                MediaActions.playIndex(position, true);
            }
        }

        /**
         * Only the player is released; the service and its notification stay.
         */
        @Override
        public final void onStop() {
            super.onStop();
            if (player != null) {
                player.release();
            }
        }

        /**
         * Shuffle toggles between none and all, so any other shuffle mode becomes none; repeat is
         * cycled by MediaActions.
         */
        @Override
        public final void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);
            switch (action) {
                case "com.lorleto.airplayer.ACTION_AA_SHUFFLE": {
                    MediaActions.applyShuffleMode(UiConstants.shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_NONE ? PlaybackStateCompat.SHUFFLE_MODE_ALL : PlaybackStateCompat.SHUFFLE_MODE_NONE);
                    break;
                }
                case "com.lorleto.airplayer.ACTION_AA_REPEAT": {
                    MediaActions.cycleRepeatMode();
                    break;
                }
            }
        }

        /**
         * A pending search timeout on the main thread and a pending search on the worker are
         * removed, so only the newest query runs.
         */
        @Override
        public final void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            mainHandler.removeCallbacks(searchTimeoutRunnable);
            workerHandler.removeCallbacks(searchRunnable);
            workerHandler.post(searchRunnable = new MediaBrowseTask(MediaService.this, query, extras, 1));
        }

        /**
         * Prepare-from-search is handled exactly like play-from-search.
         */
        @Override
        public final void onPrepareFromSearch(String query, Bundle extras) {
            super.onPrepareFromSearch(query, extras);
            onPlayFromSearch(query, extras);
        }

        @Override
        public final void onSetRepeatMode(int repeatMode) {
            super.onSetRepeatMode(repeatMode);
            MediaActions.setRepeatMode(repeatMode);
        }

        @Override
        public final void onSetShuffleMode(int shuffleMode) {
            super.onSetShuffleMode(shuffleMode);
            MediaActions.applyShuffleMode(shuffleMode);
        }

        @Override
        public final void onSkipToNext() {
            super.onSkipToNext();
            MediaActions.skipToNext();
        }

        @Override
        public final void onSkipToPrevious() {
            super.onSkipToPrevious();
            MediaActions.playPrevious();
        }

    }
}
