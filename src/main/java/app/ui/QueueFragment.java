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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import app.adapter.MediaListAdapter;
import com.lorleto.airplayer.app.playback.FragmentObserver;
import app.playback.PlaybackHelper;
import app.scroll.FastScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

import contract.ItemListener;
import contract.ListItem;
import model.ActionRequest;
import model.Track;

/**
 * Shows the play queue. Rows can be dragged to reorder or swiped to remove, and each change is
 * pushed back to playback so the playing position stays on the same track.
 */
public class QueueFragment extends BaseListFragment implements View.OnClickListener, ItemListener {

    public Context context;
    public MediaListAdapter adapter;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public ProgressBar progressBar;
    public TextView emptyView;
    public static final int NO_OFFSET = 0;
    /**
     * State for one drag gesture: oldPosition is where it began and toPosition is the latest
     * target. All three are reset to NO_POSITION when the drag ends.
     */
    public boolean dragging = false;
    public int fromPosition;
    public int toPosition;
    public int oldPosition;

    public final androidx.recyclerview.widget.n_2 touchHelper = new androidx.recyclerview.widget.n_2(new androidx.recyclerview.widget.n_2.g_2() {

        @Override
        public final void f() {

        }

        @Override
        public final void h() {

        }

        @Override
        public final void a(RecyclerView recyclerView, RecyclerView.b0 viewHolder) {
            super.a(recyclerView, viewHolder);
            // After the base handling, the row background is reset to transparent (0).
            viewHolder.c.setBackgroundColor(0);
        }

        @Override
        public final void k(@androidx.annotation.NonNull RecyclerView.b0 source, @androidx.annotation.NonNull RecyclerView.b0 target) {
            fromPosition = source.e();
            toPosition = target.e();

            // During the drag only the adapter list changes. The queue is rewritten once, in l,
            // when the drag ends, not on every step.
            Collections.swap(adapter.items, fromPosition, toPosition);
            adapter.notifyItemMoved(fromPosition, toPosition);

            // Steps arrive one after another, so only the first step's source is kept as the
            // drag's start.
            if (!dragging) {
                oldPosition = fromPosition;
                dragging = true;
            }
        }

        @Override
        public final void m(RecyclerView.b0 viewHolder) {

            // Queue position and size are read before the row is removed, so they describe the
            // queue as it was.
            int swipePosition = viewHolder.e();
            int queuePosition = PlaybackHelper.getQueuePosition();
            int queueSize = PlaybackHelper.getQueueSize();

            int removePosition = viewHolder.e();
            ListItem item = adapter.items.get(removePosition);
            adapter.items.remove(removePosition);
            adapter.notifyItemRemoved(removePosition);
            Track track = (Track) item;

            // Removing an earlier track shifts the playing one up by one. Example: playing index
            // 4, swipe row 1, new position 3.
            if (swipePosition < queuePosition) {
                removeTrack(QueueFragment.this, track);
                PlaybackHelper.setQueue(adapter.getSelectedTracks(), true);
                PlaybackHelper.setQueuePosition(queuePosition - 1, true);

            } else if (swipePosition == queuePosition) {
                if (swipePosition == queueSize - 1) {
                    if (queueSize > 1) {
                        removeTrack(QueueFragment.this, track);
                        PlaybackHelper.setQueue(adapter.getSelectedTracks(), true);
                        PlaybackHelper.moveToNextTrack(true, queuePosition, PlaybackHelper.getNextIndex(), queueSize);
                    } else {
                        PlaybackHelper.clearQueue(context);
                    }
                } else {
                    removeTrack(QueueFragment.this, track);
                    PlaybackHelper.setQueue(adapter.getSelectedTracks(), true);
                    PlaybackHelper.moveToNextTrack(true, queuePosition, queuePosition, queueSize);
                }
            } else {
                // Removing a later track leaves the playing index unchanged.
                removeTrack(QueueFragment.this, track);
                PlaybackHelper.setQueue(adapter.getSelectedTracks(), true);
            }
        }

        @Override
        public final void l(int actionState) {
            // State 0 marks the end of the gesture. Only then, and only after a drag, is the queue
            // rewritten.
            if ((actionState == 0) && dragging) {
                // A drag that ends where it started changes nothing.
                if (toPosition != oldPosition) {
                    PlaybackHelper.setQueue(adapter.getSelectedTracks(), true);
                    int queuePosition = PlaybackHelper.getQueuePosition();

                    // Keep the same track playing, for example with the playing track at 3.
                    // Dragging 3 to 6 gives 6. Dragging 5 to 1 puts a track above it, giving 4.
                    // Dragging 1 to 5 takes one from above it, giving 2.
                    if (oldPosition == queuePosition) {
                        queuePosition = toPosition;
                        PlaybackHelper.setQueuePosition(queuePosition, true);
                    } else if (oldPosition > queuePosition && toPosition <= queuePosition) {
                        queuePosition++;
                        PlaybackHelper.setQueuePosition(queuePosition, true);
                    } else if (oldPosition < queuePosition && toPosition >= queuePosition) {
                        queuePosition--;
                        PlaybackHelper.setQueuePosition(queuePosition, true);
                    }
                }
                // Reset even when nothing moved, so the next drag records a fresh start.
                dragging = false;
                oldPosition = RecyclerView.NO_POSITION;
                fromPosition = RecyclerView.NO_POSITION;
                toPosition = RecyclerView.NO_POSITION;
            }
        }

        @Override
        public final void e() {

        }

        @Override
        public final void i() {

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
        layoutManager = new LinearLayoutManager(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setHasFixedSize(true);

        // Fastscroller
        new FastScroller(recyclerView, view.findViewById(R.id.scrollBar), view.findViewById(R.id.appBar));
        recyclerView.o0();
        layoutManager.m1(PlaybackHelper.getQueuePosition(), NO_OFFSET);

        ImageView imageViewBack = view.findViewById(R.id.imageViewBack);
        imageViewBack.setId(R.id.imageViewBack);
        imageViewBack.setOnClickListener(this);

        View imageViewMore = view.findViewById(R.id.imageViewMore);
        imageViewMore.setId(R.id.imageViewMore);
        imageViewMore.setOnClickListener(this);

        touchHelper.h(recyclerView);

        emptyView = view.findViewById(R.id.textViewRecyclerView);
        progressBar = view.findViewById(R.id.progressBarRecyclerview);

        // All three observers are tied to the view lifecycle. Queue state and queue items share
        // QueueObserver with different modes.
        App.instance.queueState.observe(getViewLifecycleOwner(), new QueueObserver(this, 0));
        App.instance.trackData.observe(getViewLifecycleOwner(), new FragmentObserver(this, 6));
        App.instance.queueItems.observe(getViewLifecycleOwner(), new QueueObserver(this, 1));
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
            PlaybackHelper.showPopupMenu(context, v, this);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Tapping the playing row toggles pause. Any other row starts playback at that index.
        if (adapter.playingPosition == position) {
            PlaybackHelper.togglePlayPause();
        } else {
            PlaybackHelper.playIndex(position, true);
        }
    }

    /**
     * Queue rows take no selection, so toggles are ignored.
     */
    @Override
    public final void onItemToggle(int position) {

    }

    @Override
    public final void onItemMenu(View view, int position) {
        ActionRequest request = new ActionRequest();
        request.context = context;
        request.anchorView = view;
        request.listener = this;
        request.items = adapter.items;
        request.positions = new LinkedHashSet<>(Collections.singletonList(position));
        request.fromSelection = false;
        request.sourceType = 11;
        request.playlist = null;
        request.folderPath = null;
        request.albums = new ArrayList<>();
        request.artists = new ArrayList<>();
        request.genres = new ArrayList<>();
        request.playlists = new ArrayList<>();
        request.folders = new ArrayList<>();
        request.tracks = new ArrayList<>();
        PlaybackHelper.showContextMenu(request);
    }

    @Override
    public final void onEvent(int event, Object obj) {

        switch (event) {

            // Event 1 carries a row's view holder, which is handed to the touch helper.
            case 1:
                RecyclerView.b0 dragged = (RecyclerView.b0) obj;
                touchHelper.s(dragged);
                break;

            // Event 4 repeats the positioning from onCreateView using the current queue position.
            case 4:
                recyclerView.o0();
                layoutManager.m1(PlaybackHelper.getQueuePosition(), NO_OFFSET);
                break;
        }
    }

    @Override
    public final int getType() {
        // Type reported through TypedFragment.
        return 20;
    }

    /**
     * Removes the track from the shared play queue and republishes it. Swipe handling then also
     * sets the queue from the adapter list.
     */
    public static void removeTrack(QueueFragment fragment, Track track) {
        App.instance.playQueue.remove(track);
        PlaybackHelper.setPlayQueue(App.instance.playQueue, true);
    }
}
