/*
 * Shows every track in a scrollable list with back, search and shuffle controls, and lets the user
 * play tracks, select them or open an action menu for them. onCreateView builds the list adapter
 * and wraps it in a SelectionBarFragment shown through MediaActions. It also subscribes observers
 * to the app's track list, queue position and playing state. A tap plays from the tapped row,
 * unless a selection is active, in which case it toggles the row. A long press and the selection
 * bar's more action each build an ActionRequest for MediaActions.showContextMenu: the first for a
 * single row, the second for the selected rows.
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

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.adapter.MediaListAdapter;
import app.compat.DispatchingCallback;
import app.model.ActionRequest;
import app.model.Track;
import app.playback.ListObserver;
import app.playback.MultiTaskAdapter;
import app.playback.MediaActions;
import app.scroll.FastScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

import listener.ItemListener;

/**
 * A simple {@link Fragment} subclass.
 */
public class TracksFragment extends Fragment
        implements View.OnClickListener, ItemListener {

    public Context context;
    public MediaListAdapter adapter;
    /**
     * Created in onCreateView around the adapter; the click, action and removal callbacks call
     * into it, so they rely on the view having been created.
     */
    public SelectionBarFragment controller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list, container, false);

        TextView title = view.findViewById(R.id.textViewTitle);
        title.setText(getString(R.string.tracks));

        // The adapter is created before the controller because SelectionBarFragment wraps it.
        adapter = new MediaListAdapter(this, this, true);
        adapter.setHasStableIds(true);

        controller = new SelectionBarFragment(adapter);
        // The selection bar is shown as soon as the view is built, and onItemClick and
        // onItemRemove toggle rows through this same controller.
        MediaActions.showSelectionFragment(this, controller);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setHasFixedSize(true);

        // Built only for its effect on the list, scroll bar and app bar it is given; no reference
        // to it is kept here.
        new FastScroller(
                recyclerView,
                view.findViewById(R.id.scrollBar),
                (AppBarLayout) view.findViewById(R.id.appBar));

        ImageView back = view.findViewById(R.id.imageViewBack);
        back.setId(R.id.imageViewBack);
        back.setOnClickListener(this);

        ImageView search = view.findViewById(R.id.imageViewSearch);
        search.setId(R.id.imageViewSearch);
        search.setOnClickListener(this);

        FloatingActionButton shuffle = view.findViewById(R.id.floatingActionButtonShuffle);
        shuffle.setId(R.id.floatingActionButtonShuffle);
        shuffle.setOnClickListener(this);



        TextView place = view.findViewById(R.id.textViewRecyclerView);
        ProgressBar progressBar = view.findViewById(R.id.progressBarRecyclerview);

        // Each observer is bound to the view's lifetime; the numbers 3, 7 and 10 are passed to the
        // observer classes unchanged.
        App.instance.tracks.observe(
                getViewLifecycleOwner(),
                new ListObserver(this, place, progressBar, 3));

        App.instance.queuePosition.observe(
                getViewLifecycleOwner(),
                new DispatchingCallback(this, 7));

        App.instance.playing.observe(
                getViewLifecycleOwner(),
                new MultiTaskAdapter(this, 10));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageViewBack:
                ((Activity) context).onBackPressed();
                break;
            case R.id.imageViewSearch:
                MediaActions.showFragment((AppCompatActivity) context, new SearchFragment());
                break;
            case R.id.floatingActionButtonShuffle:
                // Shuffle uses the adapter's getSelectedTracks result, the same call whose result
                // a plain tap passes to playTracks.
                MediaActions.shuffleTracks(context, adapter.getSelectedTracks());
                break;
        }
    }

    @Override
    public void onItemClick(int position) {
        // While any row is selected, a tap adds the row to the selection or takes it out instead
        // of playing; with nothing selected, playback starts at the tapped position.
        if (adapter.getSelectedCount() > 0) {
            controller.toggleItem(position);
            return;
        }
        MediaActions.playTracks(context, adapter.getSelectedTracks(), position);
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // The albums, artists, folders, playlists and tracks lists all start empty; the menu gets
        // its rows through items and positions.
        ActionRequest request = new ActionRequest();
        request.context = context;
        request.anchorView = view;
        request.listener = this;
        request.items = adapter.items;
        // A LinkedHashSet keeps positions in insertion order. Here it holds just the pressed row,
        // and fromSelection is false.
        request.positions = new LinkedHashSet<>(Collections.singletonList(Integer.valueOf(position)));
        request.fromSelection = false;
        // 11 is the tracks category
        request.sourceType = 11;
        request.albums = new ArrayList<>();
        request.artists = new ArrayList<>();
        request.folders = new ArrayList<>();
        request.playlists = new ArrayList<>();
        request.tracks = new ArrayList<Track>();
        MediaActions.showContextMenu(request);
    }

    @Override
    public void onActionEvent(int action, Object data) {
        // Action 3 clears the selection after a menu action. Action 2 opens the multi-select menu
        // anchored at the controller's view. Any other action is ignored.
        switch (action) {
            case 3:
                controller.clearSelection();
                break;
            case 2: {
                ActionRequest request = new ActionRequest();
                request.context = context;
                request.anchorView = controller.moreButton;
                request.listener = this;
                request.items = adapter.items;
                // The view model's own set of selected positions is passed, not a copy, so later
                // changes to the selection are visible through the request.
                request.positions = adapter.viewModel.selectedPositions;
                request.fromSelection = true;
                // 11 is the tracks category
                request.sourceType = 11;
                request.albums = new ArrayList<>();
                request.artists = new ArrayList<>();
                request.folders = new ArrayList<>();
                request.playlists = new ArrayList<>();
                request.tracks = new ArrayList<Track>();
                MediaActions.showContextMenu(request);
                break;
            }
        }
    }

    @Override
    public void onItemRemove(int position) {
        // A removed row is handed to the controller as a toggle of that position, the same call
        // used for taps while a selection is active.
        controller.toggleItem(position);
    }
}
