/*
 * Plays queued tracks on the device with TrackPlayer media players and keeps MediaService and
 * MediaActions in step with them. prepare runs its load on a single-thread executor: it reuses or
 * creates currentPlayer, optionally preloads the next track into preparedNext, and hands the rest
 * to the worker thread; onPrepared then seeks to the stored progress and plays or pauses. play
 * requests audio focus before starting, and AudioFocusListener reads and writes the focus flags
 * here. When a track ends, onCompletion switches to a player chained with setNextPlayer, when
 * there is one, and advances the queue. currentPlayer and its linked players are touched from the
 * executor, the worker handler and MediaPlayer callbacks.
 */
package valvolin;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.session.PlaybackStateCompat;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.MediaService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.fragment.PendingTask;
import app.playback.MediaActions;
import app.playback.UiConstants;
import app.model.Track;

/** LocalPlayer plays tracks on this device with {@link MediaPlayer} instances, handles audio focus
 * and can preload the next queued track into a second player.
 *
 * @see Player
 * @see Track
 * @see MediaService
 * */
public final class LocalPlayer extends Player implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {
    /**
     * Shared with AudioFocusListener. wasPlayingOnLoss is set on a transient loss, resumeOnFocus
     * on a delayed grant, and both are cleared on a gain before play is called. hasFocus gates
     * every start.
     */
    public boolean wasPlayingOnLoss, resumeOnFocus, hasFocus;

    public AudioManager audioManager;
    /**
     * Built only on API 26 and above; on older versions play and abandonFocus use the listener
     * directly.
     */
    public AudioFocusRequest focusRequest;
    public AudioFocusListener focusListener;

    public Handler workerHandler, mainHandler;
    /**
     * Removed by setNextPlayer and prepareNextPlayer, and posted again by ResetThread 100 ms after
     * it preloads.
     */
    public PlayerTask pollRunnable;

    /**
     * Links to other players: preparedNext is the preload, chainedNext is the one attached with
     * setNextMediaPlayer, and completedPlayer is the finished player kept after a handover.
     */
    public TrackPlayer currentPlayer;
    /**
     * A single thread, so loads started by successive prepare calls run one at a time and in
     * order.
     */
    public ExecutorService executor;

    public final MediaService service;

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // mp is the player that just finished, so it is marked unprepared whichever player
        // currentPlayer is.
        TrackPlayer currentPlayer2 = (TrackPlayer) mp;
        currentPlayer2.prepared = false;

        // With a chained player, MediaPlayer has already started it, so it becomes current. The
        // finished one is kept as completedPlayer unless the new current was loaded directly, and
        // the next prepare releases it. Only prepare sets loadedDirectly in this code.
        if (this.currentPlayer.chainedNext != null)
            this.currentPlayer = this.currentPlayer.chainedNext;
        if (!this.currentPlayer.loadedDirectly)
            this.currentPlayer.completedPlayer = currentPlayer2;

        /* Moves the queue on to the next track. */
        MediaActions.moveToNextTrack(false, MediaActions.getQueuePosition (), MediaActions.getNextIndex (), MediaActions.getQueueSize ());
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        // Seeks to the stored progress before starting. pauseOnPrepare, or playWhenReady being
        // false, leaves the player paused.
        currentPlayer = (TrackPlayer) mp;
        currentPlayer.prepared = true;
        // The seek comes before start, so playback resumes at the stored progress rather than at
        // zero.
        seekTo (MediaActions.getProgress ());
        if (!currentPlayer.pauseOnPrepare && playWhenReady) play();
        else pause();
    }

    @Override
    public final int getPosition () {
        // The live position is read only from a prepared, playing player; in every other case the
        // last stored progress is returned.
        return currentPlayer != null && currentPlayer.prepared && isPlayingNow() ? currentPlayer.getCurrentPosition()
                : MediaActions.getProgress ();
    }

    @Override
    public final void pause() {
        // Read before pausing so the stored progress matches where playback stopped.
        int pausedProgress = getPosition();
        try {
            if (isPlayingNow()) currentPlayer.pause ();
        } catch (Exception ignored) {}
        // State is published only when the player really stopped, so a failed pause leaves the
        // playing state in place.
        if (!isPlayingNow()) {
            service.cancelCleanup ();
            service.unregisterCastReceiver ();
            service.scheduleSeek (PlaybackStateCompat.STATE_PAUSED, pausedProgress, 0.0F);
            MediaActions.setPlayingState (false);
            MediaActions.setProgress(pausedProgress, true);
            service.scheduleNotificationUpdate ();
        }
    }

    @Override
    public final void play() {
        int handleResult;
        if (Build.VERSION.SDK_INT >= 26) handleResult = audioManager.requestAudioFocus(focusRequest);
        else handleResult = audioManager.requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // Example: a DELAYED answer sets resumeOnFocus and returns below. A later AUDIOFOCUS_GAIN
        // in AudioFocusListener sees the flag, clears it and calls play again, which is granted
        // this time.
        synchronized (this) {
            switch (handleResult) {
                case AudioManager.AUDIOFOCUS_REQUEST_GRANTED: hasFocus = true; break;
                case AudioManager.AUDIOFOCUS_REQUEST_FAILED: hasFocus = false; break;
                case AudioManager.AUDIOFOCUS_REQUEST_DELAYED: resumeOnFocus = true; hasFocus = false; break;
            }
        }

        // A failed or delayed request never starts playback; hasFocus keeps the value of the last
        // answer.
        if (!hasFocus) return;

        try {
            // A start error, for example on a player not yet prepared, is swallowed; isPlayingNow
            // then stays false and nothing is published.
            if (!isPlayingNow()) currentPlayer.start ();
        } catch (Exception ignored) {}

        if (isPlayingNow()) {
            int playProgress = getPosition();
            service.cancelCleanup ();
            // Cancelling and then posting leaves a single cleanup due one second later.
            service.mainHandler.postDelayed (service.cleanupRunnable, 1000L);
            try {
                // The cast-state receiver is registered only while playing; pause and release
                // unregister it.
                service.registerReceiver (service.castStateReceiver, service.castFilter);
            } catch (Exception ignored) {}
            service.scheduleSeek (PlaybackStateCompat.STATE_PLAYING, playProgress, 1.0F);
            MediaActions.setPlayingState (true);
            MediaActions.setProgress(playProgress, true);
            service.scheduleNotificationUpdate ();
        }
    }

    @Override
    public final void release() {
        int stopProgress = getPosition();
        try {
            if (isPlayingNow())  currentPlayer.stop ();
        } catch (Exception ignored) {}
        if (!isPlayingNow()) {
            service.cancelCleanup();
            service.unregisterCastReceiver();
            service.scheduleSeek (PlaybackStateCompat.STATE_STOPPED, stopProgress, 0.0F);
            MediaActions.setPlayingState (false);
            MediaActions.setProgress(stopProgress, true);
            service.scheduleNotificationUpdate ();
        }

        // Focus is given up even when the stop failed.
        abandonFocus ();
        mainHandler.removeCallbacksAndMessages (null);
        workerHandler.removeCallbacksAndMessages (null);

        TrackPlayer onDestroyPlayer = currentPlayer;
        // Posted after both handlers were cleared, so this task is not removed with the older
        // ones.
        workerHandler.post (new PendingTask (this, onDestroyPlayer, 5));
    }

    @Override
    public final boolean isPrepared() {
        return currentPlayer != null && currentPlayer.prepared;
    }

    @Override
    public final void prepare (final Track track, final boolean paused) {
        // Pending tasks from an earlier load are dropped before the new load is queued.
        mainHandler.removeCallbacksAndMessages (null);
        workerHandler.removeCallbacksAndMessages (null);

        Thread loadThread = new PlayerThread() {
            @Override
            public final void run() {
                // A recorded completedPlayer means a chained handover happened since the last
                // load.
                boolean waiting = currentPlayer != null && currentPlayer.completedPlayer != null;
                // The finished player is released unless it is the current player itself, which
                // happens when a player that was not loaded directly finishes without a chain.
                if (currentPlayer != null && currentPlayer != currentPlayer.completedPlayer) {
                    if (currentPlayer.completedPlayer != null) {
                        try {
                            if (currentPlayer.completedPlayer.isPlaying()) currentPlayer.completedPlayer.pause();
                        } catch (Exception ignored) {}
                        try {
                            currentPlayer.completedPlayer.release();
                        } catch (Exception ignored) {}
                    }
                }
                if (currentPlayer != null)
                    currentPlayer.completedPlayer = null;

                // Gapless shortcut: after a handover the chained player is already playing. When
                // it holds the requested track, it is kept instead of being reloaded.
                if (UiConstants.gaplessPlayback && currentPlayer != null && waiting && currentPlayer.prepared) {
                    Track currentTrack = MediaActions.getCurrentTrack();
                    // -1 stands for no current track in MediaActions.
                    long trackId = currentTrack == null ? -1 : currentTrack.id;
                    if (trackId == currentPlayer.track.id) {
                        /* The running player already holds the requested track, so it is kept and
                         only the next player is prepared again. */
                        currentPlayer.pauseOnPrepare = paused;
                        // The old preload and chain are dropped and a new preload is made for the
                        // track after the kept one.
                        LocalPlayer.releasePlayers(LocalPlayer.this);
                        prepareNextPlayer();
                        setNextPlayer();

                        mainHandler.post (new PlayerTask(this, 5));
                        return;
                    }
                }

                // Linked next players are released before currentPlayer is reused for the new
                // track.
                LocalPlayer.releasePlayers (LocalPlayer.this );

                // The existing player object is reused when there is one; only its track changes
                // here.
                if (currentPlayer == null) currentPlayer = new TrackPlayer (track);
                else currentPlayer.track = track;

                currentPlayer.loadedDirectly = true;
                currentPlayer.pauseOnPrepare = paused;

                currentPlayer.prepared = false;
                currentPlayer.setOnCompletionListener (LocalPlayer.this);
                currentPlayer.setOnErrorListener(LocalPlayer.this);
                currentPlayer.setOnPreparedListener(LocalPlayer.this);
                currentPlayer.completedPlayer = null;
                // A partial wake lock keeps the CPU running during playback with the screen off.
                currentPlayer.setWakeMode(App.instance.getApplicationContext (), PowerManager.PARTIAL_WAKE_LOCK);

                /* Prepares a next player to the player for this cycle. */
                prepareNextPlayer ();
                // The remaining load steps go to the worker thread with the track. onPrepared,
                // registered above, continues once the player reports ready.
                workerHandler.post (new PendingTask (this, track, 6));
            }
        };

        executor.execute (loadThread);
    }

    @Override
    public final void seekTo(int seek) {
        try {
            // Errors are swallowed, for example when there is no current player; the seek is still
            // reported to the service.
            currentPlayer.seekTo(seek);
        } catch (Exception ignored) {}
        // Speed is reported as 1.0 while playing and 0.0 otherwise.
        service.scheduleSeek(null, seek, isPlayingNow() ? 1.0F : 0.0F);
    }

    public final void abandonFocus () {
        if (Build.VERSION.SDK_INT >= 26) audioManager.abandonAudioFocusRequest(focusRequest);
        else audioManager.abandonAudioFocus(focusListener);
    }

    public final boolean isPlayingNow () {
        try {
            // MediaPlayer.isPlaying throws in an illegal state, for example after release; that
            // case counts as not playing.
            return currentPlayer != null && currentPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Releases the given player and every player linked to it. currentPlayer is cleared afterwards
     * even when a different player was passed in.
     */
    public final void releasePlayer (TrackPlayer player) {
        if (player == null) return;
        try {
            if (player.isPlaying()) player.pause();
        } catch (Exception ignored) {}
        try {
            player.release();
        } catch (Exception ignored) {}
        if (player.completedPlayer != null) {
            try {
                if (player.completedPlayer.isPlaying()) player.completedPlayer.pause();
            } catch (Exception ignored) {}
            try {
                player.completedPlayer.release();
            } catch (Exception ignored) {}
        }
        if (player.preparedNext != null) {
            try {
                if (player.preparedNext.isPlaying()) player.preparedNext.pause();
            } catch (Exception ignored) {}
            try {
                player.preparedNext.release();
            } catch (Exception ignored) {}
        }
        if (player.chainedNext != null) {
            try {
                if (player.chainedNext.isPlaying()) player.chainedNext.pause();
            } catch (Exception ignored) {}
            try {
                player.chainedNext.release();
            } catch (Exception ignored) {}
        }
        // prepare then creates a fresh TrackPlayer instead of reusing a released one.
        currentPlayer = null;
    }

    /**
     * Chains the preloaded player behind the current one with
     * {@link MediaPlayer#setNextMediaPlayer(MediaPlayer)} when it still holds the next track.
     * */
    public final void setNextPlayer () {
        workerHandler.removeCallbacks (pollRunnable);
        if (currentPlayer == null) return;
        // Only a preload that finished preparing can be chained.
        if (currentPlayer.preparedNext == null || !currentPlayer.preparedNext.prepared) return;

        Track nextTrack = MediaActions.getNextTrack();
        long trackId = nextTrack == null ? -1 : nextTrack.id;

        // The queue may have changed since the preload. Example: track 7 was preloaded but the
        // next track is now 9, so nothing is chained and the queue advances normally.
        if ((trackId == currentPlayer.preparedNext.track.id)) {
            try {
                // If setNextMediaPlayer throws, chainedNext stays unset and onCompletion keeps the
                // finished player as current.
                currentPlayer.setNextMediaPlayer(currentPlayer.preparedNext);
                // onCompletion hands over to the chained player.
                currentPlayer.chainedNext = currentPlayer.preparedNext;
            } catch (Exception ignored) {}
        }
    }

    /** Preloads the next queued track into a second player when gapless playback is enabled. */
    public final void prepareNextPlayer () {
        workerHandler.removeCallbacks(pollRunnable);
        // Without gapless playback nothing is preloaded and preparedNext keeps its value.
        if (!UiConstants.gaplessPlayback) return;

        Track track = MediaActions.getNextTrack();
        TrackPlayer nextMediaPlayer;

        // No preload is made when there is no current player or the queue has no next track.
        if (currentPlayer != null && track != null) {
            nextMediaPlayer = new TrackPlayer(track);
            currentPlayer.preparedNext = nextMediaPlayer;
            nextMediaPlayer.setWakeMode(App.instance.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            nextMediaPlayer.setOnCompletionListener (this);
            nextMediaPlayer.setOnErrorListener (this);
            nextMediaPlayer.completedPlayer = null;
            try {
                nextMediaPlayer.setDataSource (track.path);
                // The synchronous prepare blocks the calling thread, here the load executor or a
                // ResetThread. On failure the new player is released and preparedNext is cleared.
                nextMediaPlayer.prepare ();
                nextMediaPlayer.prepared = true;
            } catch (Exception e) {
                try {
                    nextMediaPlayer.release();
                } catch (Exception ignored) {}
                if (currentPlayer != null) currentPlayer.preparedNext = null;
            }
        }
    }

    /**
     * Releases the preloaded and the chained next players of the given player's current player.
     * */
    public static void releasePlayers (LocalPlayer ap) {
        // The current player itself is kept; only its preload and chained player are released and
        // unlinked. The identity checks keep a player linked to itself from being released.
        TrackPlayer currentPlayer2 = ap.currentPlayer;
        if (currentPlayer2 != null) {
            TrackPlayer preparedNext = currentPlayer2.preparedNext;
            if (preparedNext != null && currentPlayer2 != preparedNext) {
                preparedNext.prepared = false;
                currentPlayer2.preparedNext = null;
                try {
                    if (preparedNext.isPlaying()) preparedNext.pause();
                } catch (Exception ignored) {}
                try {
                    preparedNext.release();
                } catch (Exception ignored) {}
            }
            TrackPlayer chainedNext = currentPlayer2.chainedNext;
            if (chainedNext != null && currentPlayer2 != chainedNext) {
                chainedNext.prepared = false;
                currentPlayer2.chainedNext = null;
                try {
                    // The chain is removed before release, so the current player no longer hands
                    // over to a player about to be released.
                    currentPlayer2.setNextMediaPlayer(null);
                } catch (Exception ignored) {}
                try {
                    if (chainedNext.isPlaying()) chainedNext.pause();
                } catch (Exception ignored) {}
                try {
                    chainedNext.release();
                } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // for it.
        return true;
    }

    /** The load thread; PendingTask kind 6 and PlayerTask kind 5 reach the player through it. */
    public class PlayerThread extends Thread {
        public final LocalPlayer localPlayer = LocalPlayer.this;
    }

    public LocalPlayer (MediaService mediaService) {
        service = mediaService;

        // Worker thread for posted tasks, named after this class.
        HandlerThread workerThread = new HandlerThread (LocalPlayer.class.getName());
        workerThread.start();

        workerHandler = new Handler(workerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());

        // Created once and reused, so removeCallbacks in setNextPlayer and prepareNextPlayer finds
        // the same instance that ResetThread posts.
        pollRunnable = new PlayerTask(this, 4);
        executor = Executors.newSingleThreadExecutor();

        audioManager = (AudioManager) App.instance.getSystemService (Context.AUDIO_SERVICE);
        focusListener = new AudioFocusListener (this);
        // The AudioFocusRequest used on API 26+ carries the same listener that older versions pass
        // directly.
        if (Build.VERSION.SDK_INT >= 26) {
            AudioAttributes playbackAttr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(playbackAttr)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
    }
}
