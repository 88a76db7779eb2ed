/*
 * Shows one playlist's tracks under a collapsing detail header, and lets the user play, shuffle,
 * select, drag-reorder and swipe-remove rows. onCreate resolves the playlist from
 * App.instance.playlists by the argument id and gets a PlaylistViewModel whose tracks list
 * outlives view re-creation. onCreateView wires the list, the observers and itemTouchHelper, then
 * shows any cached tracks. Loaded lists come back through ListObserver; removals and net reorders
 * go through persistOrder to a shared save queue, then refresh the header with updateSummary. The
 * moved and drag fields carry one gesture's state from onMove to onSelectedChanged.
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
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MediaListAdapter;
import app.library.ClearCacheTask;
import app.library.PlayJob;
import app.library.TaskRunner;
import app.list.ListItem;
import app.menu.MenuClickListener;
import app.model.ActionRequest;
import app.model.Album;
import app.model.Playlist;
import app.model.Track;
import app.playback.MediaActions;
import app.playback.UiConstants;
import app.scroll.FastScroller;
import app.viewmodel.PlaylistViewModel;
import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import listener.ItemListener;

public class PlaylistDetailFragment extends BaseListFragment implements View.OnClickListener, ItemListener {

    /**
     * Index of the row whose album supplies the header artwork, which is the first row.
     */
    public static final int defaultPosition = 0;

    public String playlistId;

    /**
     * Null when there are no arguments or the playlists map lacks playlistId; updateSummary then
     * leaves the titles unset.
     */
    public Playlist playlist;
    public MediaListAdapter adapter;

    public Context context;
    public SelectionBarFragment touchAdapter;

    public TextView titleView;
    public TextView detailTitleView;
    public TextView subtitleSecondaryView;
    public ImageView thumbnailView;

    public TextView emptyText;
    public ProgressBar progressBar;

    public PlaylistViewModel viewModel;

    /**
     * moved marks that onMove has run in the current gesture, dragStartPosition keeps that
     * gesture's first source, and dragToPosition keeps its latest target. All three are reset when
     * the gesture ends.
     */
    public boolean moved;
    public int dragFromPosition;
    public int dragToPosition;
    public int dragStartPosition;

    /**
     * Runs this fragment's track loads and is separate from the shared save queue used by
     * persistOrder; onDestroy cancels it.
     */
    public final TaskRunner taskRunner = new TaskRunner();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Bundle data = getArguments();

        if (data != null) {

            playlistId = data.getString("com.lorleto.airplayer.EXTRA_PLAYLIST_ID");

            // If the map is null or has no such key, the playlist stays null.
            playlist = App.instance.playlists.getValue() != null && App.instance.playlists.getValue().containsKey(playlistId)
                    ? App.instance.playlists.getValue().get(playlistId) : null;
        }

        // ViewModelProvider(this) scopes the view model to this fragment, so its tracks survive
        // the view being destroyed and re-created.
        viewModel = new ViewModelProvider(this).get(PlaylistViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {

        View result = inflater.inflate(R.layout.fragment_detail, viewGroup, false);

        titleView = result.findViewById(R.id.textViewTitle);

        detailTitleView = result.findViewById(R.id.textViewDetailTitle);

        TextView subtitlePrimaryView = result.findViewById(R.id.textViewDetailSubtitlePrimary);
        subtitlePrimaryView.setId(R.id.textViewDetailSubtitlePrimary);
        subtitlePrimaryView.setOnClickListener(this);
        subtitlePrimaryView.setVisibility(View.GONE);

        subtitleSecondaryView = result.findViewById(R.id.textViewDetailSubtitleSecondary);
        subtitleSecondaryView.setId(R.id.textViewDetailSubtitleSecondary);

        thumbnailView = result.findViewById(R.id.imageViewThumbnail);

        adapter = new MediaListAdapter(this, this, true);
        adapter.setHasStableIds(false);

        touchAdapter = new SelectionBarFragment(adapter);
        MediaActions.showSelectionFragment(this, touchAdapter);

        RecyclerView recyclerView = result.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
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
        shuffleButton.setOnClickListener(this);

        // itemTouchHelper is a field initialised when the fragment is constructed, so it already
        // exists here although it is declared further down.
        itemTouchHelper.attachToRecyclerView(recyclerView);

        emptyText = result.findViewById(R.id.textViewRecyclerView);
        progressBar = result.findViewById(R.id.progressBarRecyclerview);

        LinearLayout linearLayoutDetails = result.findViewById(R.id.linearLayoutDetails);

        appBarLayout.addOnOffsetChangedListener(new OffsetChangeListener(this, linearLayoutDetails, 1));

        // All three observers use the view lifecycle owner, so they stop when this view is
        // destroyed.
        App.instance.playlists.observe(getViewLifecycleOwner(), new PlaylistObserver(this, 0));

        App.instance.queuePosition.observe(getViewLifecycleOwner(), new ListObserver(this));

        App.instance.playing.observe(getViewLifecycleOwner(), new PlaylistObserver(this, 1));

        PlaylistViewModel viewModel = this.viewModel;

        // A non-null viewModel.tracks means a list from an earlier load is cached. With null,
        // updateSummary(false) sets only the titles, leaving counts, artwork and empty state until
        // ListObserver delivers a list.
        boolean cached = false;
        List<Track> tracks = viewModel.tracks;

        if (tracks != null) {
            cached = true;
        }

        adapter.submitList(tracks);
        updateSummary(cached);

        return result;
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        if (id == R.id.imageViewBack) {
            ((Activity) context).onBackPressed();
        }
        else if (id == R.id.imageViewSearch) {
            MediaActions.showFragment((AppCompatActivity) context, new SearchFragment());
        }
        else if (id == R.id.floatingActionButtonShuffle) {
            MediaActions.shuffleTracks(context, adapter.getSelectedTracks());
        }
    }

    @Override
    public void onActionEvent(int action, Object data) {

        // Code 3 clears the selection, 1 starts a drag on the ViewHolder in data, 2 opens the
        // selection menu, and 5 removes the row at the Integer position in data; other codes are
        // ignored.
        if (action == 3) {
            touchAdapter.clearSelection();
        }
        else if (action == 1) {
            RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder) data;
            // Needed because isLongPressDragEnabled returns false, so drags start only through
            // this call.
            itemTouchHelper.startDrag(viewHolder);
        }
        else if (action == 2) {

            ActionRequest request = new ActionRequest();
            request.context = context;
            request.anchorView = touchAdapter.moreButton;
            request.listener = this;
            request.items = adapter.items;
            request.positions = adapter.viewModel.selectedPositions;
            request.fromSelection = true;
            // Same value that getType returns.
            request.sourceType = 19;
            request.playlist = playlist;
            request.albums = new ArrayList<>();
            request.artists = new ArrayList<>();
            request.genres = new ArrayList<>();
            request.folders = new ArrayList<>();
            request.playlists = new ArrayList<>();
            // The selected positions index into this list when several rows are removed.
            request.playlistTracks = adapter.getSelectedTracks();

            MediaActions.showContextMenu(request);
        }
        else if (action == 5) {
            removeItem((Integer) data);
        }
    }

    @Override
    public void onItemClick(int position) {

        // While any row is selected, taps toggle selection. Otherwise playback starts at the
        // tapped position within the list from getSelectedTracks.
        if (adapter.getSelectedCount() > 0) {
            touchAdapter.toggleItem(position);
        }
        else {

            List<Track> tracks = adapter.getSelectedTracks();

            MediaActions.playTracks(context, tracks, position);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

        List<? extends ListItem> items = adapter.items;
        LinkedHashSet<Integer> positions = new LinkedHashSet<>(Collections.singletonList(position));

        // Single-row request anchored on the pressed view. Unlike the selection-bar request, it
        // sets tracks to an empty list and does not set playlistTracks.
        ActionRequest request = new ActionRequest();
        request.context = context;
        request.anchorView = view;
        request.listener = this;
        request.items = items;
        request.positions = positions;
        request.fromSelection = false;
        request.sourceType = 19;
        request.playlist = playlist;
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
        // A remove event only toggles selection; rows are actually removed through action 5 or a
        // swipe.
        touchAdapter.toggleItem(position);
    }

    @Override
    public int getType() {
        return 19;
    }

    @Override
    public void onDestroy() {
        // Cancels this fragment's own loads before teardown; the shared save queue is not
        // cancelled here.
        taskRunner.cancelAll();
        super.onDestroy();
    }

    public final void loadTracks() {

        // Cancels pending work on this runner before queuing the new load, whose result goes to a
        // fresh ListObserver.
        taskRunner.cancelAll();
        taskRunner.submit(new ClearCacheTask(playlist, 1), new ListObserver(this));
    }

    public final void updateSummary(boolean cached) {

        Playlist playlist = this.playlist;

        if (playlist != null) {

            titleView.setText((String) playlist.title);
            detailTitleView.setText((String) playlist.title);
        }

        // Count, duration, artwork and empty state are refreshed only when a list is available.
        // Callers pass true after a load, removal or saved reorder.
        if (cached) {

            long totalDuration = 0L;

            // Sums durations over a copy of the returned list; e.g. tracks of 180000 and 240000
            // give 420000 for formatDuration.
            for (Track track : new ArrayList<>(adapter.getSelectedTracks())) {
                totalDuration += track.duration;
            }

            // Shows the count, the label trackLabel gives for that count, a middle dot, then the
            // formatted total.
            subtitleSecondaryView.setText(adapter.getItemCount()
                    + " " + MediaActions.trackLabel(adapter.getItemCount()) + " · "
                    + MediaActions.formatDuration(totalDuration, true));

            subtitleSecondaryView.setVisibility(View.VISIBLE);

            Album artwork = null;

            // With no rows, artwork stays null and loadArtworkDefault gets null beside the large
            // queue drawable.
            if (adapter.getItemCount() > 0) {

                Track track = (Track) adapter.items.get(defaultPosition);

                artwork = track.album;
            }

            MediaActions.loadArtworkDefault(thumbnailView, artwork,
                    null, R.drawable.bg_ic_queue_black_900_large, true, false);

            MediaActions.showEmptyState(adapter.getItemCount(), emptyText, progressBar);
        }
    }

    /**
     * Drag handling for the list. A swipe removes the given holder's row, onMove swaps one pair
     * per call, and the order is saved when the state returns to idle (0). Drags start from the
     * row's handle (onActionEvent 1), since a long press toggles the selection.
     */
    public final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Rows drag vertically and swipe toward either horizontal edge; onSwiped treats both
            // swipe directions the same.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            removeItem(viewHolder.getAdapterPosition());
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

            dragFromPosition = viewHolder.getAdapterPosition();
            dragToPosition = target.getAdapterPosition();

            MediaListAdapter adapter = PlaylistDetailFragment.this.adapter;

            // A drag across several rows arrives as several calls. E.g. dragging row 1 to 3 gives
            // (1,2) then (2,3): the first call fixes dragStartPosition at 1, and dragToPosition
            // ends at 3.
            Collections.swap(adapter.items, dragFromPosition, dragToPosition);
            adapter.notifyItemMoved(dragFromPosition, dragToPosition);

            if (!moved) {

                dragStartPosition = dragFromPosition;
                moved = true;
            }
            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int state) {

            super.onSelectedChanged(viewHolder, state);

            // State 0 is ItemTouchHelper's idle state, reached when the gesture ends. A save
            // happens only if the net position changed. Dragging 1 to 3 saves. Dragging 1 to 3 and
            // back ends with dragToPosition 1, equal to the start, so nothing is saved, and the
            // swaps have already restored the order.
            if (state == 0) {

                if (moved) {

                    if (dragToPosition != dragStartPosition) {

                        // Cleared before saving so selected positions don't point at rows that
                        // have since shifted.
                        touchAdapter.clearSelection();

                        persistOrder(playlist);

                        updateSummary(true);
                    }

                    // Runs whether or not anything was saved, so the next gesture records a fresh
                    // start.
                    moved = false;
                    dragStartPosition = -1;
                    dragFromPosition = -1;
                    dragToPosition = -1;
                }
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

            super.clearView(recyclerView, viewHolder);
            // Colour int 0 is fully transparent, resetting the row's background once the
            // interaction ends.
            viewHolder.itemView.setBackgroundColor(0);
        }
    });

    public final void removeItem(int position) {

        MediaListAdapter adapter = this.adapter;
        // Read before removal so the message and the undo listener can still use it.
        ListItem item = adapter.items.get(position);

        // E.g. removing position 2 of 5 rows shifts rows 3 and 4 up to 2 and 3, leaving 4 rows.
        // The undo listener keeps position 2 and the removed item.
        adapter.items.remove(position);
        adapter.notifyItemRemoved(position);

        // Positions after the removed row now name different tracks, so the selection is cleared
        // before saving.
        touchAdapter.clearSelection();

        persistOrder(playlist);

        updateSummary(true);

        String message = MediaActions.removedFromPlaylistMessage(playlist, Collections.singletonList((Track) item));

        Snackbar snackbar = MediaActions.showSnackbar(context, message);
        // Below, the action's text colour is reached by casting the snackbar view's first child to
        // SnackbarContentLayout. That cast throws ClassCastException if the layout differs.
        snackbar.setAction(getString(R.string.undo), new AddToQueueClickListener(this, position, item));

        ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getActionView().setTextColor(UiConstants.ACCENT_COLOR);
        snackbar.show();
    }

    public final void persistOrder(Playlist playlist) {

        // Called after removeItem or a drag has already changed adapter.items. This list and the
        // playlist go to PlayJob, and MenuClickListener receives the result.
        List<Track> tracks = adapter.getSelectedTracks();

        // This runner is shared through MediaActions, so cancelAll also drops any other task
        // queued on it, not just an earlier save.
        TaskRunner taskRunner = MediaActions.playlistSaveQueue;

        taskRunner.cancelAll();
        taskRunner.submit(new PlayJob(playlist, tracks), new MenuClickListener(this, playlist));
    }
}
