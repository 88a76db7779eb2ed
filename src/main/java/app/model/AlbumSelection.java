package app.model;

import java.util.ArrayList;
import java.util.List;

/** The tracks of a play or shuffle action, in order and shuffled. */
public class AlbumSelection {

    public List<Track> tracks = new ArrayList<>();
    public List<Track> shuffledTracks = new ArrayList<>();
}
