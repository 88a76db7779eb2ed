package app.ui;

import android.widget.ProgressBar;

import androidx.lifecycle.Observer;

import com.lorleto.airplayer.R;

import app.model.Track;
import app.playback.PlaybackHelper;
import app.playback.UiConstants;

/**
 * Type 0 observes the current queue position, type 1 observes playback progress, and any other
 * type redraws the last stored progress.
 */
public final class PlayerObserver implements Observer {

    public final int type;
    public final PlayerFragment state;

    public PlayerObserver(PlayerFragment state, int type) {
        this.type = type;
        this.state = state;
    }

    @Override
    public void onChanged(Object value) {
        switch(this.type) {
            case 0: {
                Integer position = (Integer) value;
                // skipRequested decides whether the pager animates. It is set true after every
                // position update and reset to false by SleepTimerObserver, so the next jump after
                // that reset is not smoothed.
                boolean smoothScroll = state.skipRequested;
                state.currentPosition = position;
                // Detach the page callback so the programmatic scroll is not reported back
                state.viewPager.unregisterOnPageChangeCallback(state.pageChangeCallback);
                // The pager is moved only when its page actually differs.
                if (state.viewPager.getCurrentItem() != position.intValue()) {
                    state.viewPager.setCurrentItem(position, smoothScroll);
                }
                state.viewPager.registerOnPageChangeCallback(state.pageChangeCallback);
                // The pager is moved before this bounds check. The check stops out-of-range
                // positions, such as -1 or one past the end, from reading a track.
                if (position.intValue() >= 0 && position.intValue() < state.pagerAdapter.getItemCount()) {
                    Track track = state.pagerAdapter.items.get(position);
                    state.currentTrack = track;
                    long currentTrackId = state.currentTrackId;
                    long trackId = track.id;
                    // Text, duration and artwork are refreshed only when the track id changes.
                    // updateViews runs on every valid position.
                    if (currentTrackId != trackId) {
                        state.currentTrackId = trackId;
                        state.titleView.setText((String) track.title);
                        state.artistView.setText((String) state.currentTrack.artist.name);
                        state.durationView.setText(PlaybackHelper.formatDuration(state.currentTrack.duration, false));
                        state.progressBar.setMax(state.currentTrack.duration);
                        Track current = state.currentTrack;
                        if (UiConstants.showArtwork) {
                            PlaybackHelper.loadImage(state.artworkView, current.artworkUri, null, R.drawable.bg_ic_audiotrack_black_900_large, true, true);
                        }
                    }
                    state.updateViews();
                }
                state.skipRequested = true;
                break;
            }
            case 1: {
                Integer progress = (Integer) value;
                // While the user is seeking, incoming progress is dropped. Neither the bar nor
                // state.progress is updated, so the thumb is not pulled away.
                if (!state.seeking) {
                    ProgressBar progressBar = state.progressBar;
                    state.progress = progress;
                    progressBar.setProgress(progress.intValue());
                }
                break;
            }
            default:
                state.showProgress(state.progress);
                break;
        }
    }
}
