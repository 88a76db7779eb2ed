/*
 * Updates the player screen from one LiveData stream, chosen by the type given to the constructor.
 * Type 0 takes the queue position, type 1 takes the playback progress, and any other type
 * refreshes the progress text. The observer writes straight into fields of the PlayerFragment it
 * holds, so the fragment's pager, adapter, labels and seek bar must exist before a value arrives.
 */
package app.ui;

import android.widget.ProgressBar;

import androidx.lifecycle.Observer;

import com.lorleto.airplayer.R;

import app.model.Track;
import app.playback.MediaActions;
import app.playback.UiConstants;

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
                // skipRequested decides whether the pager animates to the new page; it is set back
                // to true at the end of this case, so the next position change animates unless
                // something clears the flag first.
                boolean smoothScroll = state.skipRequested;
                state.lastPageIndex = position;
                // Detach the page callback so the programmatic scroll is not reported back
                state.trackSliderPager.unregisterOnPageChangeCallback(state.pageChangeListener);
                if (state.trackSliderPager.getCurrentItem() != position.intValue()) {
                    state.trackSliderPager.setCurrentItem(position, smoothScroll);
                }
                state.trackSliderPager.registerOnPageChangeCallback(state.pageChangeListener);
                // The bounds check keeps a position of -1, or one past the end of the adapter's
                // list, from indexing the track list; the page move above happens either way.
                if (position.intValue() >= 0 && position.intValue() < state.trackSliderAdapter.getItemCount()) {
                    Track track = state.trackSliderAdapter.tracks.get(position);
                    state.currentTrack = track;
                    long currentTrackId = state.currentTrackId;
                    long trackId = track.id;
                    // Labels, duration, seek bar range and artwork are refreshed only when the
                    // track id changes, so a repeated position or a new position holding the same
                    // track skips that work; the queue text is still updated every time.
                    if (currentTrackId != trackId) {
                        state.currentTrackId = trackId;
                        state.trackTitleText.setText((String) track.title);
                        state.artistText.setText((String) state.currentTrack.artist.name);
                        state.durationText.setText(MediaActions.formatDuration(state.currentTrack.duration, false));
                        state.seekBar.setMax(state.currentTrack.duration);
                        Track current = state.currentTrack;
                        if (UiConstants.showArtwork) {
                            MediaActions.loadArtworkDefault(state.backgroundImage, current.album, null, R.drawable.bg_ic_audiotrack_black_900_large, true, true);
                        }
                    }
                    state.updateQueueText();
                }
                state.skipRequested = true;
                break;
            }
            case 1: {
                Integer progress = (Integer) value;
                // While the user drags the seek bar, progress updates are dropped so the thumb is
                // not pulled away from the finger; state.progress keeps the last value that was
                // applied.
                if (!state.userSeeking) {
                    ProgressBar progressBar = state.seekBar;
                    state.progress = progress;
                    progressBar.setProgress(progress.intValue());
                }
                break;
            }
            default:
                // Redraws the text from the last stored progress; the received value is not used
                // here.
                state.updateProgressText(state.progress);
                break;
        }
    }
}
