/*
 * Shows the library's artists in a RecyclerView, fed by the global artists LiveData through a
 * ListObserver bound to the view lifecycle. The list adapter is shared with a
 * SelectionBarFragment, so both see the same selection. While no row is selected, a tap opens the
 * artist; while any row is selected, a tap toggles that row instead. A long press opens a context
 * menu for the single row, and the selection bar's events come back through onActionEvent to clear
 * the selection or open a menu for all selected rows. context is set in onAttach and must be set
 * before onCreateView builds the layout manager.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import app.adapter.MediaListAdapter;
import app.playback.ListObserver;
import app.playback.MediaActions;
import app.scroll.FastScroller;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

import app.model.ActionRequest;
import app.model.Artist;
import app.model.Track;
import listener.ItemListener;

public class ArtistsFragment extends Fragment implements View.OnClickListener, ItemListener {

    /**
     * Set in onAttach and null before attachment; click handlers cast it to Activity or
     * AppCompatActivity, so the host must be one.
     */
    public Context context;
    /**
     * A new bar is made for each view, wrapping the adapter built just before it, so the selection
     * state lives in the adapter.
     */
    public SelectionBarFragment selectionController;
    public MediaListAdapter listAdapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        TextView textViewTitle = view.findViewById(R.id.textViewTitle);
        textViewTitle.setText(getString(R.string.artists));

        listAdapter = new MediaListAdapter(this, this, true);
        listAdapter.setHasStableIds(true);

        // Both this fragment and the bar read one selection, so the getSelectedCount check in
        // onItemClick and the bar's toggles always agree.
        selectionController = new SelectionBarFragment(listAdapter);
        MediaActions.showSelectionFragment(this, selectionController);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(listAdapter);
        recyclerView.setNestedScrollingEnabled(true);
        // Tells RecyclerView that adapter changes never resize the list view itself, so item
        // updates do not request a full layout pass.
        recyclerView.setHasFixedSize(true);

        // Fastscroller
        new FastScroller(recyclerView, view.findViewById(R.id.scrollBar), view.findViewById(R.id.appBar));

        ImageView imageViewBack = view.findViewById(R.id.imageViewBack);
        imageViewBack.setId(R.id.imageViewBack);
        imageViewBack.setOnClickListener(this);

        ImageView imageViewSearch = view.findViewById(R.id.imageViewSearch);
        imageViewSearch.setId(R.id.imageViewSearch);
        imageViewSearch.setOnClickListener(this);

        FloatingActionButton fabShuffle = view.findViewById(R.id.floatingActionButtonShuffle);
        fabShuffle.setId(R.id.floatingActionButtonShuffle);
        // The shared list layout carries a shuffle button, which this screen hides.
        fabShuffle.setVisibility(View.GONE);

        TextView emptyView = view.findViewById(R.id.textViewRecyclerView);
        ProgressBar progressBar = view.findViewById(R.id.progressBarRecyclerview);
        // Because the observer uses the view lifecycle owner, it is removed when the view is
        // destroyed and a fresh one is added with each new view. It gets the empty-state text and
        // the progress bar along with the fragment.
        App.instance.artists.observe(getViewLifecycleOwner(), new ListObserver(this, emptyView, progressBar, 1));

        return view;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        // Only the back and search buttons are handled; any other view id is ignored.
        int id = v.getId();
        if (id == R.id.imageViewBack) {
            ((Activity) context).onBackPressed();
        } else if (id == R.id.imageViewSearch) {
            MediaActions.showFragment((androidx.appcompat.app.AppCompatActivity) context, new SearchFragment());
        }
    }

    @Override
    public final void onItemClick(int position) {
        // With, say, two rows selected, tapping row 5 adds or removes row 5 from the selection and
        // does not open anything.
        if (listAdapter.getSelectedCount() > 0) {
            selectionController.toggleItem(position);
        } else {
            // Rows in this list are cast to Artist, so a non-Artist item would throw
            // ClassCastException here.
            Artist artist = (Artist) listAdapter.items.get(position);
            MediaActions.openArtist(context, artist.id);
        }
    }

    @Override
    public final void onItemRemove(int position) {
        // In this list a remove request only flips the row's selection and never deletes anything.
        selectionController.toggleItem(position);
    }

    @Override
    public final void onItemLongClick(View view, int position) {
        ActionRequest request = new ActionRequest();
        request.context = context;
        request.anchorView = view;
        request.listener = this;
        request.items = listAdapter.items;
        // Only the tapped row. fromSelection false separates this menu from the selection menu
        // built in onActionEvent.
        request.positions = new LinkedHashSet<>(Collections.singletonList(position));
        request.fromSelection = false;
        // The selection menu in onActionEvent uses the same sourceType 13.
        request.sourceType = 13;
        request.playlist = null;
        request.playlistTracks = null;
        // The other category lists are empty but never null.
        request.albums = new ArrayList<>();
        request.artists = new ArrayList<>();
        request.genres = new ArrayList<>();
        request.playlists = new ArrayList<>();
        request.folders = new ArrayList<>();
        request.tracks = new ArrayList<>();
        MediaActions.showContextMenu(request);
    }

    @Override
    public final void onActionEvent(int event, Object obj) {
        // Event 3 clears the selection, event 2 opens the selection menu, and all other events are
        // ignored.
        switch (event) {
            case 3:
                selectionController.clearSelection();
                break;

            case 2: {
                // This list starts empty and the request holds it, so whatever fills
                // request.tracks fills this same list.
                ArrayList<Track> tracks = new ArrayList<>();
                ActionRequest request = new ActionRequest();
                request.context = context;
                // The selection menu is anchored to the selection bar's more button rather than to
                // a row.
                request.anchorView = selectionController.moreButton;
                request.listener = this;
                request.items = listAdapter.items;
                // The live selected-position set is assigned directly, not copied.
                request.positions = listAdapter.viewModel.selectedPositions;
                request.fromSelection = true;
                request.sourceType = 13;
                request.playlist = null;
                request.playlistTracks = null;
                request.albums = new ArrayList<>();
                request.artists = new ArrayList<>();
                request.genres = new ArrayList<>();
                request.playlists = new ArrayList<>();
                request.folders = new ArrayList<>();
                request.tracks = tracks;
                MediaActions.showContextMenu(request);
                break;
            }
        }
    }
}
