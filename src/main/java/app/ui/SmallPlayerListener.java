/*
 * Updates the small player fragment from app event keys. Seek progress goes to the seek bar, the
 * playing state picks the play or pause icon, and queue and queue-index changes go to the
 * fragment's static update methods. Unlike the other listeners it has no stopped check, so each
 * key is applied as soon as it arrives.
 */
package app.ui;

import android.widget.ImageView;

import com.lorleto.airplayer.R;
import com.lorleto.airplayer.fragment.SmallPlayerFragment;

import callback.StringCallback;

public class SmallPlayerListener implements StringCallback {
    public final SmallPlayerFragment player;

    @Override
    public void accept(String event) {
        switch(event) {
            case "LISTENER_SEEK_BAR_PROGRESS":
                player.seekBar.setProgress(player.playerState.seekProgress);
                break;
            case "LISTENER_TRACK_PLAYING":
                // Play icon by default; the pause icon replaces it while playerState reports
                // playing.
                int resource = R.drawable.icon_play_black;
                if (player.playerState.playing) {
                    resource = R.drawable.icon_pause_black;
                }
                ImageView button = player.playPauseButton;
                button.setImageResource(resource);
                break;
            case "LISTENER_QUEUE":
                SmallPlayerFragment.updateQueue(player);
                break;
            case "LISTENER_QUEUE_INDEX":
                SmallPlayerFragment.updateQueueIndex(player);
                break;
        }
    }

    public SmallPlayerListener(SmallPlayerFragment fragment) {
        this.player = fragment;
    }
}
