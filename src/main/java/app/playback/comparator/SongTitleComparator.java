/*
 * Sorts tracks alphabetically by title, ignoring case.
 */
package app.playback.comparator;

import java.util.Comparator;

import app.model.Track;

/** Tracks by title, ignoring case. */
public class SongTitleComparator implements Comparator<Track> {

    @Override
    public int compare(Track first, Track second) {
        // A null title is compared as the text "null" instead of throwing.
        return String.valueOf(first.title).compareToIgnoreCase(String.valueOf(second.title));
    }
}
