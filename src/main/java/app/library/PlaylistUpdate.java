package app.library;

import java.util.List;
import java.util.concurrent.Callable;

import app.model.Playlist;
import app.model.Track;
import app.playback.MediaActions;

/**
 * Appends the tracks to the playlist's file; the result tells whether the write succeeded.
 */
public final class PlaylistUpdate implements Callable {
    public final Playlist playlist;
    public final List<Track> tracks;

    public PlaylistUpdate(Playlist playlist, List<Track> tracks) {
        this.playlist = playlist;
        this.tracks = tracks;
    }

    @Override
    public final Object call() {
        return MediaActions.savePlaylistFile(tracks, playlist, true);
    }
}
