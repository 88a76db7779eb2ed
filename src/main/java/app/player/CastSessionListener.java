/*
 * Moves playback between the local MediaPlayer and a Cast device as session events arrive. When a
 * session starts, it unregisters the noisy-audio receiver, deactivates the media session and calls
 * switchToRemote; a resumed session calls switchToRemote directly. switchToRemote marks cast as
 * connected, pauses the local player, stores the position and hands playback to PlaybackHelper.
 * When a session is ending, the remote position is copied back into settings and the local player.
 * When it ends, the receiver and media session are restored. Ended, start-failed and resume-failed
 * sessions all call switchToLocal, which pauses if playing and clears the connected flag.
 */
package app.player;

import android.media.MediaPlayer;
import android.support.v4.media.session.MediaSessionCompat;

import com.lorleto.airplayer.MusicService;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import app.playback.PlaybackHelper;

public class CastSessionListener implements SessionManagerListener {

    public final MusicService service;

    public CastSessionListener(MusicService service) {

        this.service = service;
    }

    @Override
    public void onSessionStarted(Session session, String sessionId) {

        MusicService musicService = MusicService.getInstance();
        // These callbacks require a running service and fail fast otherwise.
        if (musicService == null) {
            throw new NullPointerException();
        }
        try {
            // unregisterReceiver throws if the receiver is not registered. That case is ignored.
            musicService.unregisterReceiver(musicService.noisyReceiver);
        } catch (Exception ignored) {
        }
        MediaSessionCompat mediaSession = MusicService.getInstance().mediaSession;
        if (mediaSession != null) {
            mediaSession.setActive(false);
        }
        switchToRemote();
    }

    @Override
    public void onSessionEnding(Session session) {

        MusicService musicService = MusicService.getInstance();
        if (musicService == null) {
            throw new NullPointerException();
        }
        // Keep the cast position so local playback continues from there.
        RemoteMediaClient client = PlaybackHelper.getRemoteMediaClient();
        int position;
        if (client != null) {
            // The remote position is truncated to int before being stored.
            position = (int) client.getApproximateStreamPosition();
        } else {
            // Without a remote client, the last stored progress is reused.
            position = musicService.settings.seekProgress;
        }
        service.settings.setSeekProgress(position);
        MediaPlayer mediaPlayer = MusicService.mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    @Override
    public void onSessionEnded(Session session, int error) {

        MusicService musicService = MusicService.getInstance();
        if (musicService == null) {
            throw new NullPointerException();
        }
        try {
            // Re-registration failures are ignored so the rest of the switch still runs.
            musicService.registerReceiver(musicService.noisyReceiver, musicService.noisyFilter);
        } catch (Exception ignored) {
        }
        MediaSessionCompat mediaSession = MusicService.getInstance().mediaSession;
        if (mediaSession != null) {
            mediaSession.setActive(true);
        }
        switchToLocal();
    }

    @Override
    public void onSessionResumed(Session session, boolean wasSuspended) {

        switchToRemote();
    }

    @Override
    public void onSessionResuming(Session session, String sessionId) {

    }

    @Override
    public void onSessionSuspended(Session session, int reason) {

    }

    @Override
    public void onSessionStarting(Session session) {

    }

    @Override
    public void onSessionResumeFailed(Session session, int error) {

        switchToLocal();
    }

    @Override
    public void onSessionStartFailed(Session session, int error) {

        switchToLocal();
    }

    public final void switchToLocal() {

        // Pauses only when something is playing, then clears the cast flag.
        if (service.settings.trackPlaying) {
            service.pause();
        }
        service.settings.setCastConnected(false);
    }

    public final void switchToRemote() {

        // The flag is set and listeners are notified before local playback is paused.
        service.settings.setCastConnected(true);
        if (MusicService.getInstance() == null) {
            throw new NullPointerException();
        }
        final MediaPlayer mediaPlayer = MusicService.mediaPlayer;
        if (mediaPlayer != null) {
            try {
                // isPlaying can throw in some player states, so any exception here is ignored.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            } catch (Exception ignored) {
            }
        }
        // The local position is saved before handing off, so the remote side can start from it.
        service.settings.setSeekProgress(service.getPlaybackPosition());
        if (service.currentTrack == null) {
            // With no current track, pendingPause copies the playing flag, and prepareTrack runs
            // only when nothing is playing.
            service.pendingPause = service.settings.trackPlaying;
            if (!service.pendingPause) {
                service.prepareTrack();
            }
        } else {
            // With a current track, PlaybackHelper is told whether cast playback should play.
            PlaybackHelper.setCastPlayback(service.settings.trackPlaying);
        }
    }
}
