/*
 * Shows the library's albums in a scrolling list and routes taps, long presses and selection-bar
 * events to album actions. onCreateView builds the list and attaches a SelectionBarFragment that
 * shares the adapter. It also observes App.instance.albums for the view's lifetime. The adapter
 * and that bar are the state every later callback reads. A tap toggles selection while any row is
 * selected and otherwise opens the album. Long presses and the bar's more button both build an
 * ActionRequest for the context menu.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MediaListAdapter;
import app.list.ListItem;
import app.model.ActionRequest;
import app.model.Album;
import app.playback.MediaActions;
import app.scroll.FastScroller;
import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import listener.ItemListener;

public class AlbumListFragment extends Fragment implements View.OnClickListener, ItemListener {

    /**
     * Set in onAttach. onClick casts it to Activity and to AppCompatActivity, so the host must be
     * an AppCompatActivity or those branches throw ClassCastException.
     */
    public Context context;

    public MediaListAdapter adapter;
    /**
     * Built around the same adapter, so toggling or clearing through it changes the selected count
     * that onItemClick reads.
     */
    public SelectionBarFragment adapterTouchHelper;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {

        View result = inflater.inflate(R.layout.fragment_list, viewGroup, false);

        TextView titleText = result.findViewById(R.id.textViewTitle);
        titleText.setText(getString(R.string.albums));

        TextView emptyText = result.findViewById(R.id.textViewRecyclerView);
        ProgressBar emptyProgress = result.findViewById(R.id.progressBarRecyclerview);

        adapter = new MediaListAdapter(this, this, true);
        adapter.setHasStableIds(true);

        adapterTouchHelper = new SelectionBarFragment(adapter);
        MediaActions.showSelectionFragment(this, adapterTouchHelper);

        RecyclerView recyclerView = result.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setHasFixedSize(true);

        AppBarLayout appBarLayout = result.findViewById(R.id.appBar);

        new FastScroller(recyclerView, result.findViewById(R.id.scrollBar), appBarLayout);

        ImageView backButton = result.findViewById(R.id.imageViewBack);
        backButton.setId(R.id.imageViewBack);
        backButton.setOnClickListener(this);

        ImageView searchButton = result.findViewById(R.id.imageViewSearch);
        searchButton.setId(R.id.imageViewSearch);
        searchButton.setOnClickListener(this);

        FloatingActionButton shuffleButton = result.findViewById(R.id.floatingActionButtonShuffle);
        shuffleButton.setId(R.id.floatingActionButtonShuffle);
        // Hidden and given no click listener, unlike the back and search buttons, so the album
        // list offers no shuffle.
        shuffleButton.setVisibility(View.GONE);

        // Bound to the view lifecycle owner, so LiveData drops this observer when the view is
        // destroyed, and a re-created view registers a fresh one with its own empty-state views.
        App.instance.albums.observe(getViewLifecycleOwner(), new ActionCallback(this, emptyText, emptyProgress, 0));

        return result;
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        // Only back and search get listeners here; any other id falls through and does nothing.
        if (id == R.id.imageViewBack) {
            ((Activity) context).onBackPressed();
        }
        else if (id == R.id.imageViewSearch) {
            MediaActions.showFragment((AppCompatActivity) context, new SearchFragment());
        }
    }

    @Override
    public void onItemClick(int position) {

        // While at least one row is selected, taps grow or shrink the selection instead of opening
        // anything; e.g. with 2 rows selected, tapping position 4 adds it as a third.
        if (adapter.getSelectedCount() > 0) {
            adapterTouchHelper.toggleItem(position);
        }
        else {

            // Cast without a check, so every row in adapter.items must be an Album.
            Album album = (Album) adapter.items.get(position);

            MediaActions.openAlbum(context, album.id);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

        List<? extends ListItem> items = adapter.items;
        // The set holds just the pressed row, so the menu acts on that one album even when others
        // are selected.
        LinkedHashSet<Integer> positions = new LinkedHashSet<>(Collections.singletonList(position));

        ActionRequest request = new ActionRequest();
        request.context = context;
        request.anchorView = view;
        request.listener = this;
        request.items = items;
        request.positions = positions;
        request.fromSelection = false;
        // Same source value as the selection-bar request below.
        request.sourceType = 12;
        request.playlist = null;
        request.playlistTracks = null;
        // All six collections start as empty lists rather than null.
        request.albums = new ArrayList<>();
        request.artists = new ArrayList<>();
        request.genres = new ArrayList<>();
        request.folders = new ArrayList<>();
        request.playlists = new ArrayList<>();
        request.tracks = new ArrayList<>();

        MediaActions.showContextMenu(request);
    }

    @Override
    public void onItemRemove(int position) {
        // A remove event only toggles that row's selection; nothing is taken out of the list.
        adapterTouchHelper.toggleItem(position);
    }

    @Override
    public void onActionEvent(int action, Object data) {

        // Only actions 3 and 2 are handled; any other code is ignored.
        if (action == 3) {
            adapterTouchHelper.clearSelection();
        }
        else if (action == 2) {

            ActionRequest request = new ActionRequest();
            request.context = context;
            // Anchored on the selection bar's more button. The adapter's selected-positions set is
            // passed by reference, not copied here, with fromSelection true.
            request.anchorView = adapterTouchHelper.moreButton;
            request.listener = this;
            request.items = adapter.items;
            request.positions = adapter.viewModel.selectedPositions;
            request.fromSelection = true;
            request.sourceType = 12;
            request.playlist = null;
            request.playlistTracks = null;
            request.albums = new ArrayList<>();
            request.artists = new ArrayList<>();
            request.genres = new ArrayList<>();
            request.folders = new ArrayList<>();
            request.playlists = new ArrayList<>();
            request.tracks = new ArrayList<>();

            MediaActions.showContextMenu(request);
        }
    }
}
