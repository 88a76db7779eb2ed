/*
 * Runs a search: it copies the library list and splits the normalised query on spaces into
 * distinct terms. It keeps every track whose title, album title and artist name together contain
 * all the terms, and collects the distinct albums and artists of those tracks. It then builds one
 * flat list of sections, each a Header with its count followed by its items, in the order tracks,
 * albums, artists. The list is posted as a SearchUpdateTask to the fragment's main handler, even
 * when it is empty.
 */
package app.ui;

import android.text.TextUtils;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.list.ListItem;
import app.model.Header;
import app.model.Track;
import util.StringUtils;

/**
 * Searches a snapshot of libraryTracks and posts grouped sections to the main handler.
 */
public final class SearchRunnable implements Runnable {

    public final SearchFragment owner;
    public final String query;
    public final boolean immediate;

    public SearchRunnable(SearchFragment owner, String query, boolean immediate) {
        this.owner = owner;
        this.query = query;
        this.immediate = immediate;
    }

    @Override
    public final void run() {

        SearchFragment _this = owner;
        String text = query;
        boolean now = immediate;

        // If the library is not loaded yet, libraryTracks is null and an empty result list is
        // still posted, so the shown list is cleared.
        ArrayList items = _this.libraryTracks;
        ArrayList results = new ArrayList<>();

        // Search media items
        if (items != null) {

            // Clone it
            List<ListItem> clone = new ArrayList<>(items);

            // Split into segments
            Set<String> segments = new HashSet<>(Arrays.asList(StringUtils.normalize(text).split(" ")));
            // The HashSet removes repeated words, so a query such as "blue blue sky" checks only
            // blue and sky. Term order does not matter.
            if (segments.size() > 0) {

                // Search tracks
                ArrayList<Track> tracks = new ArrayList<>();
                ArrayList albums = new ArrayList<>();
                ArrayList artists = new ArrayList<>();

                for (ListItem item : clone) {

                    Track track = (Track) item;
                    boolean match = true;
                    // Every track needs a non-null album and artist, or this line throws.
                    String fullText = TextUtils.join(" ", Arrays.asList(track.title, track.album.title, track.artist.name));

                    for (String term : segments) {
                        // A track matches only if every term is found somewhere in its joined
                        // text; the first missing term stops the loop.
                        if (!StringUtils.normalize(fullText).contains(term) || !match) {
                            match = false;
                            break;
                        }
                    }

                    if (match) {
                        tracks.add(track);
                        // contains relies on equals and scans the list each time, so this step
                        // gets slower as the number of matches grows.
                        if (!albums.contains(track.album)) {
                            albums.add(track.album);
                        }
                        if (!artists.contains(track.artist)) {
                            artists.add(track.artist);
                        }
                    }
                }

                // Add tracks results if any
                if (tracks.size() > 0) {
                    // Sections with no items are left out, so a query matching nothing yields an
                    // empty list.
                    results.add(new Header(App.instance.getString(R.string.tracks), tracks.size()));
                    results.addAll(tracks);
                }

                // Add album results if any
                if (albums.size() > 0) {
                    results.add(new Header(App.instance.getString(R.string.albums), albums.size()));
                    results.addAll(albums);
                }

                // Add artist results if any
                if (artists.size() > 0) {
                    results.add(new Header(App.instance.getString(R.string.artists), artists.size()));
                    results.addAll(artists);
                }
            }
        }

        // The results are applied through the main handler, not in this method, and the query text
        // and immediate flag go with them.
        _this.mainHandler.post(new SearchUpdateTask(_this, now, text, results));
    }
}
