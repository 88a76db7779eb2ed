package app.ui;

import android.app.Activity;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.music.model.Track;
import app.playback.PlaybackHelper;
import app.ui.adapter.TrackAdapter;

import com.lorleto.airplayer.MusicService;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Drag reorders the queue and swipe removes a track, keeping the stored queue index pointing at
 * the same playing track.
 */
public class QueueTouchCallback extends ItemTouchHelper.SimpleCallback {

    public final QueueFragment fragment;

    public QueueTouchCallback(QueueFragment fragment, int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
        this.fragment = fragment;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

        //Get The Queue Size Before Removing The Selected Track
        final int queueSize = fragment.adapter.tracks.size();

        //Get The Current Queue Index Before Removing The Selected Track
        final int currentIndex = fragment.appState.queueIndex;

        //Get The Index Of The Selected Track
        final int selectedIndex = viewHolder.e();

        //Get The ID Of The Selected Track Before It Has Been Removed
        final long selectedTrackId = fragment.adapter.tracks.get(viewHolder.e()).id;

        //Remove Selected Track From The Views' Queue Data Set
        TrackAdapter adapter = fragment.adapter;
        int position = viewHolder.e();
        adapter.tracks.remove(position);
        adapter.notifyItemRemoved(position);

        //Save The Player's Updated Track Queue
        fragment.appState.saveQueue(fragment.adapter.tracks);

        //Update The Player's Queue Index To Prevent It From Changing If The Selected Track Was Before It
        if (selectedIndex < currentIndex) {
            fragment.appState.setQueueIndex(currentIndex - 1);
        } else if (selectedIndex == currentIndex) { //Selected Track Was The Current Track. Play The Next Available Track.
            // The last track was playing, so playback wraps to index 0.
            if (selectedIndex == (queueSize - 1)) { //Selected Track Was The Last Track In The Queue. Play the First Track.
                MusicService.getInstance().pendingPause = true;
                PlaybackHelper.playAt(0);
            } else {
                MusicService.getInstance().pendingPause = !fragment.appState.shuffled;
                // After removal the next track has moved into currentIndex, so playing that index
                // plays the next track.
                PlaybackHelper.playAt(currentIndex);
            }
        }

        //Remove The Selected Track From The Shuffled Queue
        ArrayList<Track> shuffledQueueCopy = new ArrayList<>(fragment.appState.shuffledQueue);
        // The copy is looped over so removing from shuffledQueue cannot break the iteration;
        // only the first track with a matching id is removed.
        for (Track t : shuffledQueueCopy) {
            if (t.id == selectedTrackId) {
                fragment.appState.shuffledQueue.remove(t);
                break;
            }
        }

        //Save The Shuffled Queue
        fragment.appState.saveShuffledQueue(fragment.appState.shuffledQueue);

        //No Tracks Remain. Shut Down The Player And Close The Activity.
        if (PlaybackHelper.isQueueEmpty()) {
            MusicService.getInstance().shutdown(false);
            ((Activity) fragment.context).finish();
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        fragment.dragFrom = source.e();
        fragment.dragTo = target.e();

        //Update The Adapters' Data Set
        TrackAdapter adapter = fragment.adapter;
        // Swapping one step at a time moves the item along as onMove is called for each neighbour
        // it passes.
        Collections.swap(adapter.tracks, fragment.dragFrom, fragment.dragTo);
        adapter.notifyItemMoved(fragment.dragFrom, fragment.dragTo);

        //Remember The Original Position Of The Selected Item
        if (!fragment.dragging) {
            fragment.dragStart = fragment.dragFrom;
            fragment.dragging = true;
        }
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {

            //Check If Selected Item Has Moved
            if (fragment.dragging) {
                // A drag that ends at its start changes nothing and saves nothing.
                if (fragment.dragTo != fragment.dragStart) {

                    //Unregister Listener
                    fragment.appState.listeners.remove(fragment.listener);

                    //Save The Updated Queue Data Set
                    fragment.appState.saveQueue(fragment.adapter.tracks);

                    //Get The Queue Index Before The Item Was Moved
                    int queueIndex = fragment.appState.queueIndex;

                    //Adjust The Queue Index If The Move Crossed The Current Track
                    if ((fragment.dragStart >= queueIndex || fragment.dragTo >= queueIndex)
                            && (fragment.dragStart <= queueIndex || fragment.dragTo <= queueIndex)) {

                        //The Current Track Was Moved
                        if (fragment.dragStart == queueIndex) {
                            fragment.appState.setQueueIndex(fragment.dragTo);
                        } else if (fragment.dragTo < fragment.dragStart) { //Moved Lower Than Current Track
                            // Moved from after to before the playing track: dragStart 5, dragTo 1,
                            // queueIndex 3 becomes 4.
                            fragment.appState.setQueueIndex(queueIndex + 1);
                        } else if (fragment.dragTo > fragment.dragStart) { //Moved Higher Than Current Track
                            // Moved from before to after it: dragStart 1, dragTo 5, queueIndex 3
                            // becomes 2.
                            fragment.appState.setQueueIndex(queueIndex - 1);
                        }
                    }

                    //Register The Listener Again
                    fragment.appState.listeners.add(fragment.listener);
                }

                //Reset Selected Item Movement Variables
                fragment.dragging = false;
                // Reset so the next drag records a fresh start position.
                fragment.dragStart = -1;
                fragment.dragTo = -1;
                fragment.dragFrom = -1;
            }
        }
    }
}
