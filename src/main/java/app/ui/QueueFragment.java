/*
 * Shows the play queue as a list that can be reordered by dragging a row's handle, trimmed by
 * swiping, and played by tapping. The ItemTouchHelper callback edits adapter.items in place, then
 * writes the result back through MediaActions and shifts the queue position so the same track
 * stays current. Drag state is kept in dragging, oldPosition, fromPosition and toPosition: onMove
 * fills them and onSelectedChanged uses and resets them when the drag ends. Observers on the
 * queue, queue position and playing state refresh the list for the view's lifetime.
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

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import app.adapter.MediaListAdapter;
import app.playback.MediaActions;
import app.playback.MultiTaskAdapter;
import app.scroll.FastScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

import app.list.ListItem;
import app.model.ActionRequest;
import app.model.Track;
import listener.ItemListener;

public class QueueFragment extends BaseListFragment implements View.OnClickListener, ItemListener {

    public Context context;
    public MediaListAdapter adapter;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public ProgressBar progressBar;
    public TextView emptyView;
    /**
     * Pixel offset from the top used when scrolling the current track into view.
     */
    public static final int NO_OFFSET = 0;
    /**
     * True from the first onMove of a drag until onSelectedChanged sees the gesture end.
     */
    public boolean dragging = false;
    public int fromPosition;
    public int toPosition;
    /**
     * Row where the current drag began; fromPosition and toPosition hold only the latest single
     * step.
     */
    public int oldPosition;

    /**
     * Drags start from the row's handle (onActionEvent 1); a swipe removes the row.
     */
    public final ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

        @Override
        public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Rows move up or down and are swiped toward start or end.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public final boolean isLongPressDragEnabled() {
            // Long-press dragging is off, so a drag starts only through startDrag in onActionEvent
            // event 1.
            return false;
        }

        @Override
        public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Colour 0 is fully transparent, so the row's background is cleared when the gesture
            // ends, because holders are reused for other rows.
            viewHolder.itemView.setBackgroundColor(0);
        }

        @Override
        public final boolean onMove(@androidx.annotation.NonNull RecyclerView recyclerView, @androidx.annotation.NonNull RecyclerView.ViewHolder source, @androidx.annotation.NonNull RecyclerView.ViewHolder target) {
            fromPosition = source.getAdapterPosition();
            toPosition = target.getAdapterPosition();

            // During the drag only the adapter list changes. The queue is rewritten once, in
            // onSelectedChanged, when the drag ends, not on every step.
            Collections.swap(adapter.items, fromPosition, toPosition);
            adapter.notifyItemMoved(fromPosition, toPosition);

            // Dragging row 2 to row 5 gives steps 2 to 3, 3 to 4 and 4 to 5. oldPosition stays 2
            // and toPosition ends at 5.
            if (!dragging) {
                oldPosition = fromPosition;
                dragging = true;
            }
            return true;
        }

        @Override
        public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            int swipePosition = viewHolder.getAdapterPosition();
            // Queue position and size are read before the removal, so each branch below compares
            // against the queue as it was before the swipe.
            int queuePosition = MediaActions.getQueuePosition();
            int queueSize = MediaActions.getQueueSize();

            int removePosition = viewHolder.getAdapterPosition();
            ListItem item = adapter.items.get(removePosition);
            adapter.items.remove(removePosition);
            adapter.notifyItemRemoved(removePosition);
            Track track = (Track) item;

            // Removing a row above the current track moves that track up one place: swiping row 1
            // while row 4 plays sets the position to 3.
            if (swipePosition < queuePosition) {
                removeTrack(QueueFragment.this, track);
                MediaActions.setQueue(adapter.getSelectedTracks(), true);
                MediaActions.setQueuePosition(queuePosition - 1, true);

            } else if (swipePosition == queuePosition) {
                // The swiped row is the current track. If it is last and other tracks remain, play
                // moves on using getNextIndex. If it is the only track, the whole queue is cleared
                // instead.
                if (swipePosition == queueSize - 1) {
                    if (queueSize > 1) {
                        removeTrack(QueueFragment.this, track);
                        MediaActions.setQueue(adapter.getSelectedTracks(), true);
                        MediaActions.moveToNextTrack(true, queuePosition, MediaActions.getNextIndex(), queueSize);
                    } else {
                        MediaActions.clearQueue(context);
                    }
                } else {
                    // After the removal, the track that followed now sits at queuePosition, which
                    // is passed as the index to move to.
                    removeTrack(QueueFragment.this, track);
                    MediaActions.setQueue(adapter.getSelectedTracks(), true);
                    MediaActions.moveToNextTrack(true, queuePosition, queuePosition, queueSize);
                }
            } else {
                // Removing a row below the current track leaves the queue position unchanged.
                removeTrack(QueueFragment.this, track);
                MediaActions.setQueue(adapter.getSelectedTracks(), true);
            }
        }

        @Override
        public final void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // Action state 0 is the idle state, meaning the row was released. Swipes never set
            // dragging, so only drags get this far.
            if ((actionState == 0) && dragging) {
                // A row dropped where it started causes no queue write.
                if (toPosition != oldPosition) {
                    MediaActions.setQueue(adapter.getSelectedTracks(), true);
                    int queuePosition = MediaActions.getQueuePosition();

                    // If the dragged row was the current track, the position follows it.
                    // Otherwise, crossing the current track shifts it by one: with row 4 playing,
                    // dragging row 6 to row 2 gives 5, and dragging row 1 to row 4 gives 3.
                    if (oldPosition == queuePosition) {
                        queuePosition = toPosition;
                        MediaActions.setQueuePosition(queuePosition, true);
                    } else if (oldPosition > queuePosition && toPosition <= queuePosition) {
                        queuePosition++;
                        MediaActions.setQueuePosition(queuePosition, true);
                    } else if (oldPosition < queuePosition && toPosition >= queuePosition) {
                        queuePosition--;
                        MediaActions.setQueuePosition(queuePosition, true);
                    }
                }
                // All fields are reset to NO_POSITION (-1) so the next drag records its own start.
                dragging = false;
                oldPosition = RecyclerView.NO_POSITION;
                fromPosition = RecyclerView.NO_POSITION;
                toPosition = RecyclerView.NO_POSITION;
            }
        }
    });

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_queue, container, false);

        adapter = new MediaListAdapter(this, this, false);
        adapter.setHasStableIds(false);

        recyclerView = view.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setHasFixedSize(true);

        // Fastscroller
        new FastScroller(recyclerView, view.findViewById(R.id.scrollBar), view.findViewById(R.id.appBar));
        // Any fling is stopped first so the jump is not overridden, which leaves the current queue
        // track at the top.
        recyclerView.stopScroll();
        layoutManager.scrollToPositionWithOffset(MediaActions.getQueuePosition(), NO_OFFSET);

        ImageView imageViewBack = view.findViewById(R.id.imageViewBack);
        imageViewBack.setId(R.id.imageViewBack);
        imageViewBack.setOnClickListener(this);

        View imageViewMore = view.findViewById(R.id.imageViewMore);
        imageViewMore.setId(R.id.imageViewMore);
        imageViewMore.setOnClickListener(this);

        // Must follow setAdapter, since the helper reads adapter positions from the attached list.
        touchHelper.attachToRecyclerView(recyclerView);

        emptyView = view.findViewById(R.id.textViewRecyclerView);
        progressBar = view.findViewById(R.id.progressBarRecyclerview);

        // All three observers are tied to the view lifecycle. Queue state and queue items share
        // ChangeObserver with different modes.
        App.instance.queue.observe(getViewLifecycleOwner(), new ChangeObserver(this, 0));
        App.instance.queuePosition.observe(getViewLifecycleOwner(), new MultiTaskAdapter(this, 6));
        App.instance.playing.observe(getViewLifecycleOwner(), new ChangeObserver(this, 1));
        return view;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imageViewBack) {
            ((Activity) context).onBackPressed();
        } else if (id == R.id.imageViewMore) {
            MediaActions.showPopupMenu(context, v, this);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Tapping the row that is already playing toggles pause rather than restarting it.
        if (adapter.playingPosition == position) {
            MediaActions.togglePlayPause();
        } else {
            MediaActions.playIndex(position, true);
        }
    }

    /**
     * Left empty: queue rows are removed only by swiping.
     */
    @Override
    public final void onItemRemove(int position) {

    }

    @Override
    public final void onItemLongClick(View view, int position) {
        ActionRequest request = new ActionRequest();
        request.context = context;
        request.anchorView = view;
        request.listener = this;
        request.items = adapter.items;
        request.positions = new LinkedHashSet<>(Collections.singletonList(position));
        request.fromSelection = false;
        // Queue menus use sourceType 11, while the artists list uses 13.
        request.sourceType = 11;
        request.playlist = null;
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

        // Event 1 carries the ViewHolder whose handle was touched and starts its drag. Event 4
        // scrolls back to the current track. All other events are ignored.
        switch (event) {

            case 1:
                RecyclerView.ViewHolder dragged = (RecyclerView.ViewHolder) obj;
                touchHelper.startDrag(dragged);
                break;

            case 4:
                recyclerView.stopScroll();
                layoutManager.scrollToPositionWithOffset(MediaActions.getQueuePosition(), NO_OFFSET);
                break;
        }
    }

    @Override
    public final int getType() {
        return 20;
    }

    /**
     * The track is dropped from App.instance.originalQueue, and that collection is then passed to
     * setPlayQueue. The swipe handler then sets the active queue from the adapter.
     */
    public static void removeTrack(QueueFragment fragment, Track track) {
        App.instance.originalQueue.remove(track);
        MediaActions.setPlayQueue(App.instance.originalQueue, true);
    }
}
