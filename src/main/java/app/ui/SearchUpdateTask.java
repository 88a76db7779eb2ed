/*
 * Applies a finished search to a SearchFragment. If resetPosition is set, it stops any scroll and
 * jumps the list to the top; it then shows the results, or an empty list when the query is empty.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

public final class SearchUpdateTask implements Runnable {

    public final SearchFragment fragment;
    public final boolean resetPosition;
    public final String query;
    public final List results;

    public SearchUpdateTask(SearchFragment fragment, boolean resetPosition, String query, List results) {
        this.fragment = fragment;
        this.resetPosition = resetPosition;
        this.query = query;
        this.results = results;
    }

    @Override public final void run() {

        SearchFragment fragment = this.fragment;
        boolean resetPosition = this.resetPosition;
        String query = this.query;
        List results = this.results;

        if (resetPosition) {
            fragment.recyclerView.stopScroll();
            fragment.recyclerView.scrollToPosition(0);
        }

        // An empty query shows no results whatever the list holds, and showResults also stores
        // that empty list in the view model.
        if (query.isEmpty()) fragment.showResults(new ArrayList<>());
        else fragment.showResults(results);
    }
}
