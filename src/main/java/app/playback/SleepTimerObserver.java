package app.playback;

import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.lorleto.airplayer.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.library.TaskRunner;
import app.model.ActionRequest;
import app.model.SleepTimer;
import app.ui.SleepTimerFragment;

/**
 * Each callback casts owner and reads kind differently. c needs a SleepTimerFragment and a text
 * color; onResult needs an ActionRequest and a menu item id.
 */
public final class SleepTimerObserver implements TaskRunner.ResultCallback, Observer<Object> {
    public final int kind;
    public final Object owner;

    public SleepTimerObserver(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onChanged(Object obj) {
        String str;
        SleepTimerFragment sleepTimerFragment = (SleepTimerFragment) this.owner;
        int color = this.kind;
        SleepTimer sleepTimer = (SleepTimer) obj;
        // No timer: removes the first row when its minutes are -1, then restores the label color and
        // text.
        if (sleepTimer == null) {
            if (sleepTimerFragment.adapter.timers.size() > 0 && sleepTimerFragment.adapter.timers.get(0).minutes == -1) {
                sleepTimerFragment.adapter.timers.remove(0);
                sleepTimerFragment.adapter.notifyItemRemoved(0);
            }
            sleepTimerFragment.stopAudioLabel.setTextColor(color);
            sleepTimerFragment.stopAudioLabel.setText(sleepTimerFragment.getString(R.string.stop_audio_in));
            return;
        }
        sleepTimerFragment.stopAudioLabel.setTextColor(UiConstants.GREEN_700_COLOR);
        TextView textView = sleepTimerFragment.stopAudioLabel;
        long remaining = sleepTimer.remainingMillis;
        String prefix;
        // Zero remaining means the timer stops at the end of the track.
        if (remaining == 0) {
            prefix = sleepTimerFragment.getString(R.string.stop_audio_at);
            str = sleepTimerFragment.getString(R.string.end_of_track_lower);
        } else {
            // Rounds the remaining time up to the next whole minute.
            long minutes = TimeUnit.MILLISECONDS.toMinutes(remaining + 60000);
            // Adding a full minute before truncating: 90000 ms shows 2 minutes, and exactly 60000
            // ms also shows 2.
            prefix = sleepTimerFragment.getString(R.string.stop_audio_in);
            str = new StringBuilder().append(minutes).append(" ")
                    .append(sleepTimerFragment.getString(minutes == 1 ? R.string.minute_lower : R.string.minutes_lower))
                    .toString();
        }
        textView.setText(prefix + " - " + str);
    }

    @Override
    public final void onResult(Object obj) {
        ActionRequest request = (ActionRequest) this.owner;
        // kind holds the menu item id given when the job was submitted.
        MediaActions.handleMenuAction(request.context, this.kind, (List) obj);
    }
}
