/*
 * Runnable jobs for the media service's foreground notification and session state, chosen by kind.
 * Kind 0 blocks the running thread for 200 ms. It then sets the notification's second action to
 * pause or play to match playback, and re-posts the foreground notification only when that action
 * or the current track has changed. Any other kind rebuilds the session's PlaybackState from the
 * current one. It keeps state, position and speed, and sets the active queue item from the current
 * queue position.
 */
package app.playback;

import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;

import com.lorleto.airplayer.MediaService;

import app.model.Track;

import java.util.Objects;

public  final class MediaNotificationTask implements Runnable {
    public final int kind;
    public final MediaService service;

    public MediaNotificationTask(MediaService service, int i) {
        this.kind = i;
        this.service = service;
    }

    @Override
    public final void run() {
        NotificationCompat.Action pauseAction;
        switch (kind) {
            case 0:
                MediaService service = this.service;
                MediaService mediaService = MediaService.instance;
                Objects.requireNonNull(service);
                try {
                    // An interrupt ends the wait early and is swallowed.
                    Thread.sleep(200L);
                } catch (Exception e) {
                }
                // After the pause the service may have stopped or be shutting down, so no
                // notification is posted in that case.
                if (service.stopped || service.destroying) {
                    return;
                }
                // notificationBuilder must be non-null after this call, because the lines below
                // dereference it.
                if (service.notificationBuilder == null) {
                    service.createNotificationChannel();
                }
                if (MediaActions.isPlaying()) {
                    pauseAction = service.pauseAction;
                } else {
                    pauseAction = service.playAction;
                }
                // Skips the update when the action and the current song are unchanged
                if (service.notificationBuilder.mActions.get(1) != pauseAction || service.currentSong == null || service.lastSessionId == null || service.currentSong.id != service.lastSessionId.longValue()) {
                    // Index 1 is the play/pause slot, so the rebuilt notification shows the button
                    // that matches the playback state.
                    service.notificationBuilder.mActions.set(1, pauseAction);
                    Track track = service.currentSong;
                    if (track != null) {
                        // lastSessionId records the posted track id, so a later run with the same
                        // track and action returns early; with no current track the check never
                        // skips.
                        service.lastSessionId = Long.valueOf(track.id);
                    }
                    // 30057 is the id passed to startForeground; posting with the same id replaces
                    // the existing foreground notification.
                    service.startForeground(30057, service.notificationBuilder.build());
                    break;
                } else {
                    return;
                }
            default:
                MediaService service2 = this.service;
                MediaSessionCompat mediaSessionCompat = service2.mediaSession;
                if (mediaSessionCompat != null) {
                    // Without a session or a current playback state, nothing changes.
                    PlaybackStateCompat state = mediaSessionCompat.getController().getPlaybackState();
                    if (state != null) {
                        PlaybackStateCompat.Builder builder = service2.createPlaybackState();
                        builder.setState(state.getState(), state.getPosition(), state.getPlaybackSpeed());
                        // Only the active queue item id differs from the current state; the
                        // builder is also kept in playbackStateBuilder.
                        builder.setActiveQueueItemId(service2.getQueueIdForPosition(MediaActions.getQueuePosition()));
                        service2.playbackStateBuilder = builder;
                        service2.mediaSession.setPlaybackState(builder.build());
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
