package app.library;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import app.model.Playlist;
import app.model.QueueState;
import app.model.Track;
import app.playback.MediaActions;

/**
 * With a playlist, rewrites its file with the tracks given (Boolean result). Without one, shuffles
 * the tracks into a QueueState: playQueue keeps their order, queue is the shuffled order, led by
 * the track at position when one is given.
 */
public final class PlayJob implements Callable {
    public final Playlist playlist;
    public final List<Track> tracks;
    public final Integer position;

    public PlayJob(Playlist playlist, List<Track> tracks) {
        this.playlist = playlist;
        this.tracks = tracks;
        this.position = null;
    }

    public PlayJob(List<Track> tracks, Integer position) {
        this.playlist = null;
        this.tracks = tracks;
        this.position = position;
    }

    @Override
    public final Object call() {
        if (playlist != null) {
            return MediaActions.savePlaylistFile(tracks, playlist, false);
        }
        QueueState state = new QueueState();
        state.playQueue = new ArrayList<>(tracks);
        ArrayList<Track> shuffled = new ArrayList<>(tracks);
        Track current = null;
        if (position != null && position >= 0 && position < shuffled.size()) {
            current = shuffled.remove((int) position);
        }
        Collections.shuffle(shuffled);
        if (current != null) {
            shuffled.add(0, current);
        }
        state.queue = shuffled;
        return state;
    }
}
