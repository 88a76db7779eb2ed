/*
 * Observer that feeds one of two LiveData streams into a SearchFragment, chosen by kind. Kind 0
 * takes a LinkedHashMap of library items, keeps its values in insertion order as libraryTracks,
 * and reruns the search for the text currently in the search view. Any other kind passes a Boolean
 * to the adapter's playing state.
 */
package app.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class ResultObserver implements androidx.lifecycle.Observer {

    public final SearchFragment owner;
    public final int kind;

    public ResultObserver(SearchFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onChanged(Object data) {
        switch (kind) {
            case 0: {
                SearchFragment _this = owner;
                LinkedHashMap items = (LinkedHashMap) data;
                // A new list replaces libraryTracks, so a search already running keeps the list it
                // read earlier.
                _this.libraryTracks = new ArrayList<>(items.values());
                _this.scheduleSearch(String.valueOf(_this.searchView.getQuery()), false, true);
                break;
            }
            default: {
                SearchFragment _this = owner;
                Boolean paused = (Boolean) data;
                _this.adapter.setPlayingState(paused, _this.adapter.items, false);
                break;
            }
        }
    }
}
