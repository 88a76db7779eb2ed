package app.model;

import android.os.CountDownTimer;

import app.playback.MediaActions;

/**
 * The sleep timer. A duration of 0 stops playback at the end of the track (the track change
 * handles it); any other duration stops playback when it runs out.
 */
public class SleepTimer extends CountDownTimer {

    public long durationMillis;
    public long remainingMillis;

    public SleepTimer(long durationMillis) {
        super(durationMillis, 1000);
        this.durationMillis = durationMillis;
        this.remainingMillis = durationMillis;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        remainingMillis = millisUntilFinished;
        // Republishes the timer so its observers show the remaining time.
        MediaActions.setSleepTimer(this);
    }

    @Override
    public void onFinish() {
        remainingMillis = 0;
        if (durationMillis != 0) {
            MediaActions.setSleepTimer(null);
            MediaActions.stopPlayback();
        }
    }
}
