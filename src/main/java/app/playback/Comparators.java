package app.playback;

import java.util.Comparator;

/**
 * Comparators of the older generation's helpers (PlaybackHelper.sortedForEach).
 */
public class Comparators {

    /** Natural String order, so event names are replayed alphabetically. */
    public static class StringComparator implements Comparator<String> {

        @Override
        public int compare(String first, String second) {
            return first.compareTo(second);
        }
    }
}
