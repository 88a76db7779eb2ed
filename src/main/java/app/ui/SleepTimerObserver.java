/*
 * Reflects sleep timer state in a player icon and label, and the constructor used decides which
 * LiveData value onChanged expects. The icon-then-label constructor sets type 0, which takes an
 * Integer mode. The label-then-icon constructor sets type 1, which takes a SleepTimer or null.
 * Both write into the PlayerFragment passed in, and the mode case also clears its skipRequested
 * flag.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.lorleto.airplayer.R;

import java.util.concurrent.TimeUnit;

import app.model.SleepTimer;
import app.playback.UiConstants;

public final class SleepTimerObserver implements Observer {

    @Override
    public final void onChanged(Object value) {
        switch(this.type) {
            case 0: {
                Integer mode = (Integer) value;
                // Only mode 1 tints the icon with the accent color and shows the label; any other
                // value removes the tint and hides the label while keeping its space in the
                // layout.
                if (mode.intValue() == 1) {
                    icon.setColorFilter(UiConstants.ACCENT_COLOR);
                    label.setVisibility(View.VISIBLE);
                } else {
                    icon.setColorFilter(null);
                    label.setVisibility(View.INVISIBLE);
                }
                state.skipRequested = false;
                break;
            }
            default: {
                SleepTimer timer = (SleepTimer) value;

                int drawable;
                // A null timer means none is running, so the label is cleared and the alarm-off
                // icon is shown.
                if (timer == null) {
                    label.setText(null);
                    drawable = R.drawable.ic_alarm_off;
                } else {
                    // Nonzero countdowns are shown as whole minutes, rounded up by adding 59999 ms
                    // before truncating: 61000 ms shows 2, 60000 ms shows 1 and 1 ms shows 1.
                    long millis = timer.remainingMillis;
                    // A zero countdown means the timer stops at the end of the track
                    label.setText(millis == 0L
                            ? ">"
                            : String.valueOf(TimeUnit.MILLISECONDS.toMinutes(millis + 59999L)));
                    drawable = R.drawable.ic_alarm_on;
                }
                icon.setImageResource(drawable);
                break;
            }
        }
    }

    /**
     * Set only by the constructors, to 0 or 1; 0 takes the mode branch and every other value takes
     * the timer branch.
     */
    public final int type;
    public final PlayerFragment state;
    public final ImageView icon;
    public final TextView label;

    public SleepTimerObserver(PlayerFragment state, ImageView icon, TextView label) {
        this.type = 0;
        this.state = state;
        this.icon = icon;
        this.label = label;
    }

    public SleepTimerObserver(PlayerFragment state, TextView label, ImageView icon) {
        this.type = 1;
        this.state = state;
        this.label = label;
        this.icon = icon;
    }
}
