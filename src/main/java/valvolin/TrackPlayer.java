package valvolin;

import android.media.MediaPlayer;

import app.model.Track;

/**
 * A MediaPlayer that knows its track and its place in LocalPlayer's chain of players.
 */
public final class TrackPlayer extends MediaPlayer {
    public Track track;
    public boolean prepared, pauseOnPrepare, loadedDirectly;
    /** The preloaded next player, the player chained to follow this one, and the one it followed. */
    public TrackPlayer preparedNext, chainedNext, completedPlayer;

    public TrackPlayer(Track track) {
        this.track = track;
    }
}
