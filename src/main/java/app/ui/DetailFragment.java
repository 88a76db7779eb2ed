/*
 * Shows one artist's detail screen: onCreate reads the artist id from the fragment arguments and
 * looks it up in the shared App.instance.artists map, and onCreateView builds a list with a
 * selection bar, fast scroller and collapsing header. For the view's lifetime it also observes the
 * artists map, the queue position and the playing flag. Taps either toggle selection while one is
 * active or open an album or play tracks, and long presses or the selection bar's more action open
 * a context menu built from an ActionRequest. updateHeader fills the header from the current
 * artist.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

import app.adapter.MediaListAdapter;
import app.list.ListItem;
import app.model.Album;
import app.model.Artist;
import app.model.ActionRequest;
import app.playback.MultiTaskAdapter;
import app.playback.MediaActions;
import app.scroll.FastScroller;
import listener.ItemListener;

public class DetailFragment extends Fragment implements View.OnClickListener, ItemListener {

    public static final int NO_ID = 0;
    /**
     * Set in onAttach; the click handlers cast it to Activity or AppCompatActivity, so the host
     * must be an AppCompatActivity.
     */
    public Context context;
    public Artist artist;
    public ImageView thumbnailView;
    /**
     * Stays -1 when the fragment has no arguments, and artist then stays null.
     */
    public long artistId = -1;
    public TextView titleView;
    public TextView detailTitleView;
    public TextView subtitleView;
    public TextView emptyView;
    public ProgressBar progressBar;
    public MediaListAdapter adapter;
    public SelectionBarFragment selectionController;

    // Required empty public constructor
    public DetailFragment() {
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        if (extras != null) {
            artistId = extras.getLong("com.lorleto.airplayer.EXTRA_ARTIST_ID");
            Long id = artistId;
            // artist is null when the map has no value yet or lacks this id; updateHeader and the
            // shuffle button check for that.
            artist = App.instance.artists.getValue() != null && App.instance.artists.getValue().containsKey(id)
                    ? App.instance.artists.getValue().get(id) : null;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);
        titleView = rootView.findViewById(R.id.textViewTitle);
        detailTitleView = rootView.findViewById(R.id.textViewDetailTitle);
        TextView textViewDetailSubtitlePrimary = rootView.findViewById(R.id.textViewDetailSubtitlePrimary);
        textViewDetailSubtitlePrimary.setVisibility(View.GONE);
        subtitleView = rootView.findViewById(R.id.textViewDetailSubtitleSecondary);
        subtitleView.setId(R.id.textViewDetailSubtitleSecondary);
        thumbnailView = rootView.findViewById(R.id.imageViewThumbnail);
        adapter = new MediaListAdapter(this, this, true);
        adapter.setHasStableIds(true);
        // The selection bar is given this adapter, and item clicks, swipes and the menu actions
        // below route selection changes through it.
        selectionController = new SelectionBarFragment(adapter);
        MediaActions.showSelectionFragment(this, selectionController);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setHasFixedSize(true);
        new FastScroller(recyclerView, rootView.findViewById(R.id.scrollBar), rootView.findViewById(R.id.appBar));
        ImageView imageViewBack = rootView.findViewById(R.id.imageViewBack);
        imageViewBack.setId(R.id.imageViewBack);
        imageViewBack.setOnClickListener(this);
        ImageView imageViewSearch = rootView.findViewById(R.id.imageViewSearch);
        imageViewSearch.setId(R.id.imageViewSearch);
        imageViewSearch.setOnClickListener(this);
        FloatingActionButton fab = rootView.findViewById(R.id.floatingActionButtonShuffle);
        fab.setId(R.id.floatingActionButtonShuffle);
        fab.setOnClickListener(this);
        LinearLayout layoutDetails = rootView.findViewById(R.id.linearLayoutDetails);
        emptyView = rootView.findViewById(R.id.textViewRecyclerView);
        progressBar = rootView.findViewById(R.id.progressBarRecyclerview);
        AppBarLayout appBar = rootView.findViewById(R.id.appBar);
        // Variant 0 is the OffsetChangeListener branch that casts to DetailFragment and fades
        // thumbnailView, layoutDetails and titleView.
        appBar.addOnOffsetChangedListener(new OffsetChangeListener(this, layoutDetails, 0));
        // Observers are tied to the view lifecycle, so they stop when the view is destroyed and
        // are registered again on the next onCreateView.
        App.instance.artists.observe(getViewLifecycleOwner(), new ValueObserver(this, 0));
        App.instance.queuePosition.observe(getViewLifecycleOwner(), new MultiTaskAdapter(this, 2));
        App.instance.playing.observe(getViewLifecycleOwner(), new ValueObserver(this, 1));
        // Passing false sets only the titles; the subtitle, artwork and empty state are filled
        // only by a call with true.
        updateHeader(false);
        return rootView;
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imageViewBack) {
            ((Activity) context).onBackPressed();
        } else if (id == R.id.imageViewSearch) {
            MediaActions.showFragment((AppCompatActivity) context, new SearchFragment());
        } else if (id == R.id.floatingActionButtonShuffle) {
            // With no artist the shuffle call receives null instead of a track list.
            MediaActions.shuffleTracks(context, artist != null ? artist.tracks : null);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // While any row is selected, a tap toggles that row's selection instead of opening it.
        if (adapter.getSelectedCount() > 0) {
            selectionController.toggleItem(position);
            return;
        }
        ListItem li = adapter.items.get(position);
        switch (li.getType()) {
            // Rows of type 2 are cast to Album and open that album by its id.
            case 2:
                Album album = (Album) li;
                MediaActions.openAlbum(context, album.id);
                break;
            case 1:
                // Tracks follow a header row and, if there are albums, the albums plus their header
                int offset = 1;
                int count = artist.albums.size();
                if (count > 0) {
                    offset += count + 1;
                }
                // Example: an artist with 3 albums gives offset 1 + 3 + 1 = 5, so the row at
                // position 7 plays artist.tracks from index 2; with no albums the offset is 1 and
                // position 1 plays index 0.
                int selection = position - offset;
                MediaActions.playTracks(context, artist.tracks, selection);
                break;
        }
    }

    @Override
    public final void onItemRemove(int position) {
        // A remove gesture on a row toggles its selection rather than deleting anything here.
        selectionController.toggleItem(position);
    }

    @Override
    public final void onItemLongClick(View view, int position) {
        // Builds a menu request for just the pressed row: the LinkedHashSet holds the single
        // position, and each per-type list starts empty.
        ActionRequest menuRequest = new ActionRequest();
        menuRequest.context = context;
        menuRequest.anchorView = view;
        menuRequest.listener = this;
        menuRequest.items = adapter.items;
        menuRequest.positions = new LinkedHashSet<>(Collections.singletonList(Integer.valueOf(position)));
        menuRequest.fromSelection = false;
        menuRequest.sourceType = 18;
        menuRequest.playlist = null;
        menuRequest.playlistTracks = null;
        menuRequest.albums = new ArrayList<>();
        menuRequest.artists = new ArrayList<>();
        menuRequest.playlists = new ArrayList<>();
        menuRequest.folders = new ArrayList<>();
        menuRequest.genres = new ArrayList<>();
        menuRequest.tracks = new ArrayList<>();
        MediaActions.showContextMenu(menuRequest);
    }

    @Override
    public final void onActionEvent(int action, Object request) {
        // Action 2 opens the same menu for the whole selection, anchored on the selection bar's
        // more button; action 3 clears the selection; other actions are ignored.
        switch (action) {
            case 2:
                ActionRequest menuRequest = new ActionRequest();
                menuRequest.context = context;
                menuRequest.anchorView = selectionController.moreButton;
                menuRequest.listener = this;
                menuRequest.items = adapter.items;
                // The adapter's live selection set is passed, not a copy, so later selection
                // changes show through it.
                menuRequest.positions = adapter.viewModel.selectedPositions;
                menuRequest.fromSelection = true;
                menuRequest.sourceType = 18;
                menuRequest.playlist = null;
                menuRequest.playlistTracks = null;
                menuRequest.albums = new ArrayList<>();
                menuRequest.artists = new ArrayList<>();
                menuRequest.playlists = new ArrayList<>();
                menuRequest.folders = new ArrayList<>();
                menuRequest.genres = new ArrayList<>();
                menuRequest.tracks = new ArrayList<>();
                MediaActions.showContextMenu(menuRequest);
                break;
            case 3:
                selectionController.clearSelection();
                break;
        }
    }

    /**
     * Titles are set whenever an artist is known; with animate true, the duration subtitle is
     * shown, the artwork loads from the first album, and the empty view and progress bar are
     * updated from the adapter's item count.
     */
    public final void updateHeader(boolean animate) {
        if (artist != null) {
            titleView.setText((String) artist.name);
            detailTitleView.setText((String) artist.name);
        }
        if (animate) {
            if (artist != null) {
                subtitleView.setText(MediaActions.formatDuration(artist.duration, true));
                subtitleView.setVisibility(View.VISIBLE);
            }
            // With no artist or no albums, null is passed as the album along with the artist
            // placeholder drawable.
            Album album = artist != null && artist.albums.size() > 0 ? (Album) artist.albums.get(0) : null;
            MediaActions.loadArtworkDefault(thumbnailView, album, null, R.drawable.bg_ic_artist_black_900_large, true, false);
            MediaActions.showEmptyState(adapter.getItemCount(), emptyView, progressBar);
        }
    }
}
