package app.model;

import app.list.ListItem;

import java.util.ArrayList;

/** An album of the library with its tracks. */
public class Album implements ListItem, Comparable<Album> {

    public long id;
    public String title;
    public String subtitle;
    public Artist artist;
    public long artistId;
    public String year;
    /** Content URI of the album art. */
    public String artUri;
    /** File path of the album art (MediaStore ALBUM_ART). */
    public String artPath;
    /** Whether the art exists; null while unknown. */
    public Boolean artExists;
    public int trackCount;
    public ArrayList<Track> tracks = new ArrayList<>();
    public long duration;
    public boolean multiDisc;

    @Override
    public int getType() {
        return TYPE_ALBUM;
    }

    @Override
    public long getId() {
        return id;
    }

    /** By title, ignoring case. */
    @Override
    public int compareTo(Album other) {
        return String.valueOf(title).compareToIgnoreCase(String.valueOf(other.title));
    }
}
