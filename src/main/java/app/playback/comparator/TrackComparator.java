package app.playback.comparator;

import java.util.Comparator;

import app.model.Track;

/** Album order of tracks: by disc, then by track number (Track's natural order). */
public class TrackComparator implements Comparator<Track> {

    @Override
    public int compare(Track first, Track second) {
        return first.compareTo(second);
    }
}
