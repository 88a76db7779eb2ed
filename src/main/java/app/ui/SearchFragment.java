/*
 * Runs a search as the user types and lists the results, which may be tracks, albums or artists.
 * Each text change goes through scheduleSearch, which cancels pending work on both handlers and
 * posts a SearchRunnable to the fragment's own worker thread after 100 ms. Results reach the list
 * through showResults, which also stores them in the SearchViewModel, so a recreated view shows
 * them again. Taps play a track or open an album or artist, long presses open a context menu, and
 * whether the search box has focus is kept across recreation.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MediaListAdapter;
import app.list.ListItem;
import app.model.ActionRequest;
import app.model.Album;
import app.model.Artist;
import app.model.Track;
import app.playback.MultiTaskAdapter;
import app.playback.MediaActions;
import app.scroll.FastScroller;
import app.viewmodel.SearchViewModel;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import listener.ItemListener;

public class SearchFragment extends Fragment implements View.OnClickListener, ItemListener {

    /**
     * Matched against getType() of a tapped item to choose between playing, opening an album and
     * opening an artist.
     */
    private static final int TYPE_TRACK = 1;
    private static final int TYPE_ALBUM = 2;
    private static final int TYPE_ARTIST = 3;

    public Context context;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public TextView emptyText;
    /**
     * scheduleSearch ignores typed queries while this is still null.
     */
    public ArrayList<ListItem> libraryTracks;
    public MediaListAdapter adapter;
    public SearchView searchView;
    /**
     * Starts true, so a fresh screen focuses the search box; onCreate replaces it from saved
     * state.
     */
    public boolean searchFocused = true;
    /**
     * Posts searches to the fragment's HandlerThread, while mainHandler posts to the main looper;
     * both are cleared on each new search and in onDestroy.
     */
    public final Handler workerHandler;
    public final Handler mainHandler;
    /**
     * Last typed query, starting empty; scheduleSearch compares the trimmed new text against it.
     */
    public String query = "";
    public SearchViewModel viewModel;

    /**
     * Each instance starts its own HandlerThread, which onDestroy quits; because the constructor
     * sets both handlers, they exist before any lifecycle call.
     */
    public SearchFragment() {
        HandlerThread thread = new HandlerThread(getClass().getName());
        thread.start();
        workerHandler = new Handler(thread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        searchView = rootView.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override public boolean onQueryTextChange(String newText) {
                // Every edit is scheduled as a typed query (delay false) with resultsCleared true.
                scheduleSearch(newText, true, false);
                return true;
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new SearchFocusListener(this));
        if (searchFocused) searchView.requestFocus();

        adapter = new MediaListAdapter(this, this, false);
        adapter.setHasStableIds(true);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        new FastScroller(recyclerView, rootView.findViewById(R.id.scrollBar), rootView.findViewById(R.id.appBar));

        ImageView backImageView = rootView.findViewById(R.id.imageViewBack);
        backImageView.setId(R.id.imageViewBack);
        backImageView.setOnClickListener(this);

        emptyText = rootView.findViewById(R.id.textViewRecyclerView);
        progressBar = rootView.findViewById(R.id.progressBarRecyclerview);

        // The observers are tied to the view lifecycle, so they stop when the view is destroyed
        // and are added again with each new view.
        App.instance.tracks.observe(getViewLifecycleOwner(), new ResultObserver(this, 0));
        App.instance.queuePosition.observe(getViewLifecycleOwner(), new MultiTaskAdapter(this, 7));
        App.instance.playing.observe(getViewLifecycleOwner(), new ResultObserver(this, 1));

        // viewModel is set in onCreate, which runs before onCreateView, so the last stored results
        // show at once.
        showResults(viewModel.results);

        return rootView;
    }

    @Override public void onItemLongClick(View view, int position) {

        Context context = this.context;
        ArrayList<Track> tracks = new ArrayList<>();
        ArrayList albums = new ArrayList<>();
        ArrayList artists = new ArrayList<>();
        ArrayList genres = new ArrayList<>();
        ArrayList folders = new ArrayList<>();
        ArrayList playlists = new ArrayList<>();

        List<? extends ListItem> items = adapter.items;
        // The long-pressed row is the only selected position, and the request is given empty lists
        // of each kind.
        LinkedHashSet<Integer> selectedPositions = new LinkedHashSet<>(Collections.singletonList(position));
        ActionRequest request = new ActionRequest();
        request.context = context;
        request.anchorView = view;
        request.listener = this;
        request.items = items;
        request.positions = selectedPositions;
        request.fromSelection = false;
        request.sourceType = 16;
        request.albums = albums;
        request.artists = artists;
        request.genres = genres;
        request.folders = folders;
        request.playlists = playlists;
        request.tracks = tracks;

        MediaActions.showContextMenu(request);
    }

    @Override public void onActionEvent(int fromPosition, Object payload) {

        // clearFocus can fire the focus-change listener set in onCreateView, so the flag is saved
        // first and put back, keeping the focus state to restore unchanged.
        boolean savedState = searchFocused;
        searchView.clearFocus();
        searchFocused = savedState;
    }

    @Override public void onItemRemove(int position) {}

    @Override public void onItemClick(int position) {

        ListItem item = adapter.items.get(position);

        switch (item.getType()) {
            case TYPE_TRACK:
                // A tapped track is played on its own, as a one-track list from index 0, not
                // together with the other results.
                MediaActions.playTracks(context, new ArrayList<>(Collections.singletonList((Track) item)), 0);
                break;
            case TYPE_ALBUM:
                MediaActions.openAlbum(context, ((Album) item).id);
                break;
            case TYPE_ARTIST:
                MediaActions.openArtist(context, ((Artist) item).id);
                break;
        }

        searchView.clearFocus();
    }

    /**
     * A typed query (delay false) is skipped if, after trimming, it equals the current one, or if
     * libraryTracks is still null. Otherwise it becomes the current query. With delay true, both
     * checks are bypassed and this.query is left unchanged.
     */
    public void scheduleSearch(String query, boolean resultsCleared, boolean delay) {

        if (!delay) {
            if (query.trim().equals(this.query.trim())) return;
            if (libraryTracks == null) return;

            this.query = query;
        }

        // Clearing both handlers before posting debounces typing: "r", "ro" and "roc" typed within
        // 100 ms leave only the "roc" search to run, and anything already queued on mainHandler is
        // dropped.
        workerHandler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacksAndMessages(null);
        workerHandler.postDelayed(new SearchRunnable(this, query, resultsCleared), 100L);
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageViewBack:
                searchView.clearFocus();
                ((Activity) context).onBackPressed();
                break;
        }
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) searchFocused = savedInstanceState.getBoolean("KEY_SEARCH_VIEW_FOCUSED");

        viewModel = new ViewModelProvider(this).get(SearchViewModel.class);
    }

    @Override public void onDestroy() {
        // Pending callbacks are removed before the worker looper is quit.
        workerHandler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacksAndMessages(null);
        // The fragment's own search thread ends with it.
        workerHandler.getLooper().quit();
        super.onDestroy();
    }

    @Override public void onSaveInstanceState(@NonNull Bundle outState) {
        // Read back under the same key in onCreate.
        outState.putBoolean("KEY_SEARCH_VIEW_FOCUSED", searchFocused);
        super.onSaveInstanceState(outState);
    }

    public void showResults(List<ListItem> results) {

        MediaListAdapter adapter = this.adapter;
        // Stored in the view model so onCreateView can show them again after the view is
        // recreated.
        viewModel.results = results;
        adapter.submitList(results);
        // Uses the result count to switch between the list and the empty-state text.
        MediaActions.showEmptyState(results.size(), emptyText, progressBar);
    }
}
