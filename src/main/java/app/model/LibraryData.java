package app.model;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/** The result of a library scan. */
public class LibraryData {

    public LinkedHashSet<String> hiddenFolders;
    public LinkedHashMap<String, Folder> folders;
    public LinkedHashMap<Long, Album> albums;
    public LinkedHashMap<Long, Artist> artists;
    public LinkedHashMap<String, Playlist> playlists;
    public LinkedHashMap<Long, Track> tracksById;
    public LinkedHashMap<String, Track> tracksByPath;
    /** Keyed by album title, "/" and file name. */
    public LinkedHashMap<String, Track> tracksByAlbumFileName;
}
