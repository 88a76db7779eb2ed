package valvolin;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import app.playback.MediaActions;

/** CastStatusCallback is a RemoteMediaClient.Callback implementation for CastPlayer to observe a
 * remote media service for status updates from a cast device. Changes by a cast device are relayed
 * towards the local state controls.
 *
 * @see CastPlayer
 * @see RemoteMediaClient
 * */

public final class CastStatusCallback extends RemoteMediaClient.Callback {
    public final CastPlayer player;

    /**
     * Mirrors the remote state onto CastPlayer. Playing maps to play(), paused maps to pause(),
     * and every other state is ignored.
     */
    @Override
    public final void onStatusUpdated() {
        super.onStatusUpdated();
        RemoteMediaClient remote = player.session.getRemoteMediaClient();
        if (remote == null) return;
        MediaStatus status = remote.getMediaStatus();
        if (status == null) return;
        switch (status.getPlayerState()) {
            case MediaStatus.PLAYER_STATE_PLAYING:
                player.play();
                return;
            case MediaStatus.PLAYER_STATE_PAUSED:
                player.pause();
                return;
            // Idle after the track finished is the end of the track; idle for an error, a cancel
            // or an interruption is not. The callback unregisters itself first, so updates during
            // the next load cannot advance the queue again. CastPlayer.onResult registers it again
            // after a successful load.
            case MediaStatus.PLAYER_STATE_IDLE:
                if (status.getIdleReason() != MediaStatus.IDLE_REASON_FINISHED) return;
                remote.unregisterCallback(this);
                MediaActions.moveToNextTrack(
                        false,
                        MediaActions.getQueuePosition (),
                        MediaActions.getNextIndex(),
                        MediaActions.getQueueSize()
                );
                break;
            default:
                return;
        }
    }

    public CastStatusCallback (CastPlayer p2) {
        player = p2;
    }
}
