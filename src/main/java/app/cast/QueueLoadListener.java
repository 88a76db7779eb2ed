/*
 * Finishes a Cast queue load. Whatever the status, it registers the shared cast callback, unmutes
 * the receiver and seeks to the saved position while keeping the play/pause state.
 */
package app.cast;

import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import app.playback.PlaybackHelper;

public class QueueLoadListener implements PendingResult.StatusListener
{
    public final CastPlayer player;

    public QueueLoadListener(CastPlayer player)
    {
        this.player = player;
    }

    @Override
    public void onComplete(Status status)
    {
        player.mediaClient.registerCallback(PlaybackHelper.castCallback);
        player.mediaClient.setStreamMute(false);

        // seekProgress is read again now rather than reused from the load, so progress saved in
        // between is used.
        player.mediaClient.seek(
                player.seekOptions.setPosition(player.appState.seekProgress).setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED).build()
        );
    }
}
