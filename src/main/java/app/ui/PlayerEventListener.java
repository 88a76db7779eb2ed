/*
 * Turns event names sent by the player into updates of the player screen's controls. Each handled
 * name reads its current value from the fragment's playerState, not from the event string. While
 * the fragment is stopped, nothing is drawn and the name is only appended to the view model's
 * pending list. Names not matched by the switch have no effect.
 */
package app.ui;

import callback.StringCallback;

import com.lorleto.airplayer.R;

public class PlayerEventListener implements StringCallback
{
    public final PlayerFragment fragment;

    public PlayerEventListener(final PlayerFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void accept(final String data)
    {
        // While stopped, events are queued and replayed on resume
        if (fragment.stopped)
        {
            fragment.viewModel.pendingEvents.add(data);
            return;
        }

        switch (data)
        {
            // The plain seek bar always follows playback. The drag seek bar is left alone while
            // the user is seeking, so a thumb being dragged is not pulled back to the playback
            // position.
            case "LISTENER_SEEK_BAR_PROGRESS":
                final int progress = fragment.playerState.progress;
                fragment.seekBar.setProgress(progress);

                if (!fragment.isSeeking)
                {
                    fragment.dragSeekBar.setProgress(progress);
                }
                break;

            case "LISTENER_TRACK_PLAYING":
                // The button shows the action a tap would take: the pause icon while playing and
                // the play icon while paused.
                fragment.playButton.setImageResource(fragment.playerState.playing ? R.drawable.icon_pause_black : R.drawable.icon_play_black);
                break;

            case "LISTENER_REPEAT_MODE":
                fragment.updateRepeatIcon();
                break;

            case "LISTENER_SHUFFLED":
                fragment.shuffleButton.setImageDrawable(fragment.playerState.shuffled ? fragment.shuffleOnIcon : fragment.shuffleOffIcon);
                break;

            case "LISTENER_QUEUE":
                fragment.updateQueue();
                break;

            case "LISTENER_QUEUE_INDEX":
                fragment.updateTrack();
                break;

            case "LISTENER_SLEEP_TIMER":
                fragment.sleepTimerButton.setImageResource(fragment.playerState.sleepTimerRunning ? R.drawable.icon_alarm_on_green : R.drawable.icon_alarm_off_black);
                break;
        }
    }
}
