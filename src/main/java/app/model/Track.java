package app.model;

import app.list.ListItem;

/** An audio file of the library (one MediaStore row). Tracks are the same when their ids are. */
public class Track implements ListItem, Comparable<Track> {

    public long id;
    public String title;
    public String path;
    public int duration;
    public String durationText;
    public int trackNumber;
    public String trackNumberText;
    public int disc;
    public String year;
    public String genre;
    public long artistId;
    public long albumId;
    public Artist artist;
    public Album album;
    /** Album art URI. */
    public String albumArt;
    public String folder;

    @Override
    public int getType() {
        return TYPE_TRACK;
    }

    @Override
    public long getId() {
        return id;
    }

    /** Album order: by disc, then by track number. */
    @Override
    public int compareTo(Track other) {
        if (disc != other.disc)
            return Integer.compare(disc, other.disc);
        return Integer.compare(trackNumber, other.trackNumber);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Track && ((Track) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
