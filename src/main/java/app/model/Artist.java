/*
 * Holds one library artist for the media lists, where ListItemDiffCallback matches rows by getType
 * and getId.
 */
package app.model;

import app.list.ListItem;

import java.util.ArrayList;

/** An artist of the library with its albums and tracks. */
public class Artist implements ListItem {

    public long id;
    public String name;
    public String subtitle;
    public int albumCount;
    public int trackCount;
    public ArrayList<Album> albums = new ArrayList<>();
    public ArrayList<Track> tracks = new ArrayList<>();
    public long duration;

    @Override
    public int getType() {
        return TYPE_ARTIST;
    }

    @Override
    public long getId() {
        // The artist's own id is its row id.
        return id;
    }
}
