package app.model;

import app.list.ListItem;

import java.util.ArrayList;
import java.util.List;

/** A folder of the library: its absolute path, its subfolders and its own tracks. */
public class Folder implements ListItem, Comparable<Folder> {

    /** Absolute path of the folder. */
    public String path;
    public String title;
    public String subtitle;
    /** Tracks of this folder and of all folders below it. */
    public int trackCount;
    public ArrayList<Folder> subfolders = new ArrayList<>();
    public ArrayList<Track> tracks = new ArrayList<>();

    @Override
    public int getType() {
        return TYPE_FOLDER;
    }

    @Override
    public long getId() {
        return path == null ? 0 : path.hashCode();
    }

    /** The tracks of the given folder and of all folders below it, folder by folder. */
    public List<Track> collectTracks(Folder folder) {
        List<Track> result = new ArrayList<>(folder.tracks);
        for (Folder subfolder : folder.subfolders)
            result.addAll(collectTracks(subfolder));
        return result;
    }

    /** By title, ignoring case. */
    @Override
    public int compareTo(Folder other) {
        return String.valueOf(title).compareToIgnoreCase(String.valueOf(other.title));
    }
}
