/*
 * Controls playback on a Cast device through the session's RemoteMediaClient, while a local
 * MediaHttpServer serves the track and art. prepare clears pending work, makes sure a server
 * exists and posts a CastLoadTask to a worker thread. When a load result reaches onResult and
 * succeeds, it registers CastStatusCallback, seeks to the stored progress, plays or pauses, and
 * sets loaded. play, pause and release send the remote command first. They push state to
 * MediaService and MediaActions only when isRemotePlaying afterwards agrees with the intended
 * state. loaded stays false from prepare or release until the next successful onResult.
 */
package valvolin;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;

import com.lorleto.airplayer.MediaService;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import app.playback.MediaActions;
import cast.MediaHttpServer;
import app.model.Track;

/** CastPlayer is a Cast delegate for device playback control. The Player class provides another
 * implementation that differs based on its topic. This one plays content on a cast device that
 * fetches it from a local HTTP server.
 *
 * @see Player
 * */
public final class CastPlayer extends Player implements ResultCallback {
    /**
     * Runs CastLoadTask off the main thread; its looper comes from a HandlerThread started in the
     * constructor.
     */
    public Handler workerHandler;
    /**
     * Receives the finished load request from CastLoadTask so it is issued on the main looper.
     */
    public Handler mainHandler;

    /**
     * Reused for every load; each CastLoadTask overwrites its MediaInfo before building.
     */
    public MediaLoadRequestData.Builder loadBuilder;
    /**
     * Built with RESUME_STATE_UNCHANGED, so a seek keeps the device's current play or pause state.
     */
    public MediaSeekOptions.Builder seekBuilder;

    public final MediaService service;
    public final CastSession session;
    public CastStatusCallback statusCallback;
    public boolean loaded;

    /**
     * Null between release and the next prepare; prepare and the constructor both create and start
     * it when missing.
     */
    public MediaHttpServer mediaState;

    @Override
    public final int getPosition () {
        // The remote position is used only while loaded and actually playing. Otherwise, for
        // example while paused or before onResult finishes, the last stored MediaActions progress
        // is returned.
        return loaded && isRemotePlaying() && session != null && session.getRemoteMediaClient() != null
                ? (int)session.getRemoteMediaClient().getApproximateStreamPosition()
                : MediaActions.getProgress();
    }

    @Override
    public final void pause() {
        // The position is read before the pause command, so it is the playing position rather than
        // the stored one.
        int trackProgress = getPosition();
        try {
            if (session != null && session.getRemoteMediaClient() != null && isRemotePlaying())
                session.getRemoteMediaClient().pause ();
        } catch (Exception ignored) {}
        // The remote state is checked after the command. If the device still reports playing,
        // local state is left alone. CastStatusCallback calls pause again when a PAUSED status
        // arrives, and that call then updates it.
        if (!isRemotePlaying()) {
            service.cancelCleanup();
            service.scheduleSeek (PlaybackStateCompat.STATE_PAUSED, trackProgress, 0.0F);
            MediaActions.setPlayingState (false);
            MediaActions.setProgress(trackProgress, true);
            service.scheduleNotificationUpdate ();
        }
    }

    @Override
    public final void play() {
        try {
            if (session != null && session.getRemoteMediaClient() != null && !isRemotePlaying())
                session.getRemoteMediaClient().play ();
        } catch (Exception ignored) {}
        if (isRemotePlaying()) {
            int trackProgress = getPosition();
            service.cancelCleanup();
            // Cancelling and then posting replaces any pending cleanup with a single one due one
            // second from now.
            service.mainHandler.postDelayed(service.cleanupRunnable, 1000L);
            service.scheduleSeek (PlaybackStateCompat.STATE_PLAYING, trackProgress, 1.0F);
            MediaActions.setPlayingState (true);
            MediaActions.setProgress(trackProgress, true);
            service.scheduleNotificationUpdate ();
        }
    }

    @Override
    public final void release() {
        int trackProgress = getPosition();
        try {
            if (session != null && session.getRemoteMediaClient() != null && isRemotePlaying())
                session.getRemoteMediaClient().stop ();
        } catch (Exception ignored) {}
        // Clearing both handlers drops a queued CastLoadTask and any load request not yet sent.
        workerHandler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacksAndMessages (null);
        // A later play finds the player unprepared and loads the track again at the stored
        // progress, since the device has nothing to resume after stop.
        loaded = false;
        if (!isRemotePlaying()) {
            service.cancelCleanup();
            service.scheduleSeek (PlaybackStateCompat.STATE_STOPPED, trackProgress, 0.0F);
            MediaActions.setPlayingState (false);
            MediaActions.setProgress(trackProgress, true);
            service.scheduleNotificationUpdate ();
        }
        try {
            if (mediaState != null) {
                mediaState.stop ();
                mediaState = null;
            }
        } catch (Exception ignored) {}
    }

    @Override
    public final boolean isPrepared() {
        return loaded;
    }

    @Override
    public final void prepare (final Track track, final boolean paused) {
        // A new load invalidates the previous one, so position and isPrepared fall back to stored
        // state until onResult succeeds.
        loaded = false;
        workerHandler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacksAndMessages(null);
        // release stopped and cleared the server; a load after it starts a new one, as the
        // constructor does.
        if (mediaState == null) {
            mediaState = new MediaHttpServer ();
            try {
                mediaState.startServer ();
            } catch (Exception ignored) {}
        }
        workerHandler.post(new CastLoadTask(this, track, paused));
    }

    @Override
    public final void seekTo(int seek) {
        if (session != null && session.getRemoteMediaClient() != null)
            session.getRemoteMediaClient().seek(seekBuilder.setPosition (seek).build ());
        // The seek is reported with speed 1.0 while the remote plays and 0.0 otherwise, without a
        // new playback state.
        service.scheduleSeek(null, seek, isRemotePlaying() ? 1.0F : 0.0F);
    }

    /**
     * @return {@code true} if the remote client is playing and the session is connected or
     * connecting, otherwise {@code false}.
     * */
    public final boolean isRemotePlaying () {
        // Playing means the client reports isPlaying or its status says PLAYER_STATE_PLAYING, and
        // the session is connected or connecting. A missing session or client counts as not
        // playing.
        return session != null && session.getRemoteMediaClient() != null
                && (session.getRemoteMediaClient().isPlaying()
                || (session.getRemoteMediaClient().getMediaStatus() != null
                && session.getRemoteMediaClient().getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING))
                && (session.isConnected() || session.isConnecting());
    }

    @Override
    public final void onResult(Result result) {
        // A failed load, or a client gone by now, leaves loaded false and sends no commands.
        if (((RemoteMediaClient.MediaChannelResult) result).getStatus ().isSuccess ()
                && session.getRemoteMediaClient() != null) {
            RemoteMediaClient remote = session.getRemoteMediaClient();
            remote.registerCallback(statusCallback);
            // Resumes at the stored progress. Pause wins when the metadata flag is 1 or
            // playWhenReady is false.
            seekTo(MediaActions.getProgress());
            if ((remote.getMediaInfo() != null && remote.getMediaInfo().getMetadata () != null
                    && remote.getMediaInfo().getMetadata().getInt("SHOULD_PAUSE_KEY") == 1)
                    || !playWhenReady) pause();
            else play();
            // loaded is set only after play or pause, so getPosition inside those calls still
            // returns the stored progress rather than the remote position.
            loaded = true;
        }
    }

    public CastPlayer (MediaService mediaService, CastSession castSession) {
        service = mediaService;
        session = castSession;

        statusCallback = new CastStatusCallback (this);

        loadBuilder = new MediaLoadRequestData.Builder ();
        seekBuilder = new MediaSeekOptions.Builder().setResumeState (MediaSeekOptions.RESUME_STATE_UNCHANGED);

        // The worker thread is named after this class.
        HandlerThread workerThread = new HandlerThread (CastPlayer.class.getName ());
        workerThread.start ();
        workerHandler = new Handler (workerThread.getLooper ());
        mainHandler = new Handler (Looper.getMainLooper ());

        // The server is started at construction; a start failure is swallowed and leaves the
        // server object in place.
        if (mediaState == null) {
            mediaState = new MediaHttpServer ();
            try {
                mediaState.startServer ();
            } catch (Exception ignored) {}
        }
    }
}
