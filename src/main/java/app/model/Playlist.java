package app.model;

import app.list.ListItem;

/** A playlist: an .m3u file (path) with its title. */
public class Playlist implements ListItem, Comparable<Playlist> {

    public long id;
    public String title;
    /** Absolute path of the playlist file. */
    public String path;
    public int trackCount;
    public String sectionLetter;
    public String details;

    @Override
    public int getType() {
        return TYPE_PLAYLIST;
    }

    /** The MediaStore id, or for a playlist known by its file alone, a number from its path. */
    @Override
    public long getId() {
        return id != 0 || path == null ? id : path.hashCode();
    }

    /** By title, ignoring case. */
    @Override
    public int compareTo(Playlist other) {
        return String.valueOf(title).compareToIgnoreCase(String.valueOf(other.title));
    }
}
