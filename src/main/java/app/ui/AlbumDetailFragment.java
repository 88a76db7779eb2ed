/*
 * Shows one album's tracks, found by the album id passed in the arguments. onCreate reads the id
 * and takes the album from the app's album map if it is already loaded. onCreateView builds the
 * header, track list, selection bar and buttons, and subscribes to album, queue-position and
 * playing updates for the view's lifetime. The album observer re-reads the album and calls
 * updateHeader(true), while the header call at the end of onCreateView only fills in titles. Taps
 * play or toggle selection, and long presses or selection actions open the shared context menu.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.adapter.MediaListAdapter;
import app.compat.DispatchingCallback;
import app.library.TaskRunner;
import app.model.ActionRequest;
import app.model.Album;
import app.model.Track;
import app.playback.MediaActions;
import app.scroll.FastScroller;
import listener.ItemListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class AlbumDetailFragment extends BaseListFragment implements View.OnClickListener, ItemListener {

    public static final int DEFAULT_FLAGS = 0x0;

    /**
     * May be null until the album map delivers an entry for albumId.
     */
    public Album album;

    public MediaListAdapter adapter;

    /**
     * -1 means no id was given; DetailObserver treats it as an error and leaves the screen.
     */
    public long albumId = -1L;
    /**
     * Set in onAttach, so it is available to onCreate and onCreateView.
     */
    public Context context;
    public TextView detailTitle;
    public TextView titleText;
    public ImageView thumbnail;

    public TextView emptyText;
    public ProgressBar progress;

    public TextView subtitlePrimary;
    public TextView subtitleSecondary;

    /**
     * Created in onCreateView around adapter and used for toggling and clearing the selection.
     */
    public SelectionBarFragment presenter;

    public AlbumDetailFragment() {
    }

    @Override
    public void onActionEvent(int eventType, Object value) {
        // Event 3 clears the selection and event 2 opens a context menu for the selected rows;
        // other events are ignored.
        switch (eventType) {
            case 3:
                presenter.clearSelection();
                break;
            case 2: {
                // Menu for the current selection
                Context context = this.context;
                ArrayList<Track> tracks = new ArrayList<>();
                ArrayList albums = new ArrayList<>();
                ArrayList artists = new ArrayList<>();
                ArrayList genres = new ArrayList<>();
                ArrayList folders = new ArrayList<>();
                ArrayList playlists = new ArrayList<>();
                ImageView anchor = presenter.moreButton;
                List items = adapter.items;
                // The adapter's own selected-position set is passed, not a copy.
                LinkedHashSet<Integer> positions = adapter.viewModel.selectedPositions;
                ActionRequest request = new ActionRequest();
                request.context = context;
                request.anchorView = anchor;
                request.listener = this;
                request.items = items;
                request.positions = positions;
                request.fromSelection = true;
                // 17 matches this fragment's getType().
                request.sourceType = 17;
                request.playlist = null;
                request.playlistTracks = null;
                request.albums = albums;
                request.artists = artists;
                request.genres = genres;
                request.folders = folders;
                request.playlists = playlists;
                request.tracks = tracks;
                MediaActions.showContextMenu(request);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            albumId = arguments.getLong("com.lorleto.airplayer.EXTRA_ALBUM_ID");
            TaskRunner albumArtQueue = MediaActions.albumArtQueue;

            LinkedHashMap<Long, Album> albums = App.instance.albums.getValue();
            // Without a loaded map or a matching key, album stays null; the album observer fills
            // it in later.
            album = (albums != null) && albums.containsKey(albumId) ? albums.get(albumId) : null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);

        titleText = rootView.findViewById(R.id.textViewTitle);
        detailTitle = rootView.findViewById(R.id.textViewDetailTitle);

        subtitlePrimary = rootView.findViewById(R.id.textViewDetailSubtitlePrimary);
        subtitlePrimary.setId(R.id.textViewDetailSubtitlePrimary);
        subtitlePrimary.setOnClickListener(this);
        subtitlePrimary.setVisibility(View.VISIBLE);

        subtitleSecondary = rootView.findViewById(R.id.textViewDetailSubtitleSecondary);
        subtitleSecondary.setId(R.id.textViewDetailSubtitleSecondary);
        thumbnail = rootView.findViewById(R.id.imageViewThumbnail);

        // Stable ids let the list keep row identity across updates.
        adapter = new MediaListAdapter(this, this, true);
        adapter.setHasStableIds(true);

        // Selection
        presenter = new SelectionBarFragment(adapter);
        MediaActions.showSelectionFragment(this, presenter);

        // Tracks
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        // context is already set because onAttach runs before onCreateView.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(true);

        recyclerView.setHasFixedSize(true);
        new FastScroller(recyclerView, rootView.findViewById(R.id.scrollBar), (AppBarLayout) rootView.findViewById(R.id.appBar));

        // Back
        ImageView buttonBack = rootView.findViewById(R.id.imageViewBack);
        buttonBack.setId(R.id.imageViewBack);
        buttonBack.setOnClickListener(this);

        // Search
        ImageView buttonSearch = rootView.findViewById(R.id.imageViewSearch);
        buttonSearch.setId(R.id.imageViewSearch);
        buttonSearch.setOnClickListener(this);

        // Shuffle
        FloatingActionButton buttonShuffle = rootView.findViewById(R.id.floatingActionButtonShuffle);
        buttonShuffle.setId(R.id.floatingActionButtonShuffle);
        buttonShuffle.setOnClickListener(this);

        // Empty view
        emptyText = rootView.findViewById(R.id.textViewRecyclerView);
        progress = rootView.findViewById(R.id.progressBarRecyclerview);

        LinearLayout detailsLayout = rootView.findViewById(R.id.linearLayoutDetails);
        AppBarLayout appBarLayout = rootView.findViewById(R.id.appBar);
        appBarLayout.addOnOffsetChangedListener(new AppBarOffsetListener(this, detailsLayout));

        // These observers use the view lifecycle owner, so they stop when the view is destroyed
        // and are added again when it is recreated. The album observer refreshes the list and
        // header, and the playing observer updates row play state.
        App.instance.albums.observe(getViewLifecycleOwner(), new DetailObserver(this, 0));
        App.instance.queuePosition.observe(getViewLifecycleOwner(), new DispatchingCallback(this, 3));
        App.instance.playing.observe(getViewLifecycleOwner(), new DetailObserver(this, 1));

        // With false, only the titles and artist name are set; the counts, artwork and empty state
        // wait for the album observer.
        updateHeader(false);
        return rootView;
    }

    @Override
    public int getType() {
        // 17 identifies this screen type and is also used as the context menu source type.
        return 17;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Branches on view id; each id was set on its view in onCreateView.
        if (id == R.id.imageViewBack) {
            ((Activity) context).onBackPressed();
        } else if (id == R.id.imageViewSearch) {
            AppCompatActivity activity = (AppCompatActivity) context;
            MediaActions.showFragment(activity, new SearchFragment());
        } else if (id == R.id.floatingActionButtonShuffle) {
            // With no album loaded, null is passed as the track list.
            MediaActions.shuffleTracks(context, album != null ? album.tracks : null);
        } else if (id == R.id.textViewDetailSubtitlePrimary) {
            // Both the album and its artist must be known before the artist page is opened.
            if ((album != null) && (album.artist != null)) {
                MediaActions.openArtist(context, album.artist.id);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Once any row is selected, taps change the selection instead of starting playback.
        if (adapter.getSelectedCount() > 0) {
            presenter.toggleItem(position);
        } else {
            MediaActions.playTracks(context, adapter.getSelectedTracks(), position);
        }
    }

    @Override
    public void onItemRemove(int position) {
        // Remove gestures only toggle the row's selection.
        presenter.toggleItem(position);
    }

    @Override
    public void onItemLongClick(View anchor, int position) {
        // Menu for a single item
        Context context = this.context;
        ArrayList<Track> tracks = new ArrayList<>();
        ArrayList albums = new ArrayList<>();
        ArrayList artists = new ArrayList<>();
        ArrayList genres = new ArrayList<>();
        ArrayList folders = new ArrayList<>();
        ArrayList playlists = new ArrayList<>();
        List items = adapter.items;
        // A one-element set holds just the pressed position, with fromSelection false, so the
        // request names only that row.
        LinkedHashSet positions = new LinkedHashSet<>(Collections.singletonList(Integer.valueOf(position)));
        ActionRequest request = new ActionRequest();
        request.context = context;
        request.anchorView = anchor;
        request.listener = this;
        request.items = items;
        request.positions = positions;
        request.fromSelection = false;
        request.sourceType = 17;
        request.playlist = null;
        request.playlistTracks = null;
        request.albums = albums;
        request.artists = artists;
        request.genres = genres;
        request.folders = folders;
        request.playlists = playlists;
        request.tracks = tracks;
        MediaActions.showContextMenu(request);
    }

    /**
     * update false sets only the title texts and artist name; true also writes the track count and
     * duration line, the artwork and the empty state. If album is set, its artist must be
     * non-null, because its name is read without a check.
     */
    public final void updateHeader(boolean update) {
        if (album != null) {
            titleText.setText((String) album.title);
            detailTitle.setText((String) album.title);
            subtitlePrimary.setText((String) album.artist.name);
        }

        if (update) {
            if (album != null) {
                // For 12 tracks this reads "12 " + trackLabel(12) + " · " + the formatted album
                // duration.
                subtitleSecondary.setText(adapter.getItemCount() + " " + MediaActions.trackLabel(adapter.getItemCount()) + " \u00b7 " + MediaActions.formatDuration(album.duration, true));
                subtitleSecondary.setVisibility(View.VISIBLE);
            }
            // Called even when album is null, with R.drawable.bg_ic_album_black_900_large passed
            // as the default image.
            MediaActions.loadArtworkDefault(thumbnail, album, null, R.drawable.bg_ic_album_black_900_large, true, false);
            MediaActions.showEmptyState(adapter.getItemCount(), emptyText, progress);
        }
    }

}
