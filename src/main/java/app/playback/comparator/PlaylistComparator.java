package app.playback.comparator;

import java.util.Comparator;

import app.model.Playlist;

/** Playlists by title, ignoring case (Playlist's natural order). */
public class PlaylistComparator implements Comparator<Playlist> {

    @Override
    public int compare(Playlist first, Playlist second) {
        return first.compareTo(second);
    }
}
