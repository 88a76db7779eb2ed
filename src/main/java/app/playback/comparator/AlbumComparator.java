package app.playback.comparator;

import java.util.Comparator;

import app.model.Album;

/** Albums by title, ignoring case (Album's natural order). */
public class AlbumComparator implements Comparator<Album> {

    @Override
    public int compare(Album first, Album second) {
        return first.compareTo(second);
    }
}
