/*
 * Lets the user reorder a playlist by long-press drag and remove tracks by swiping, saving the
 * list after each change. The drag's state lives in PlaylistFragment fields: hasLoaded marks a
 * drag in progress and draggedPosition holds its starting row. onSelectedChanged saves the list
 * and resets these fields when the drag ends.
 */
package app.ui;

import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.playback.PlaybackHelper;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import util.TextHelper;

import java.util.Collections;

public class PlaylistTouchCallback extends ItemTouchHelper.SimpleCallback
{
    public final PlaylistFragment playlistFragment;

    public PlaylistTouchCallback(PlaylistFragment fragment, int dragDirs, int swipeDirs)
    {
        super(dragDirs, swipeDirs);
        playlistFragment = fragment;
    }

    @Override
    public boolean isLongPressDragEnabled()
    {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled()
    {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
    {
        // These flags are fixed here, whatever directions were passed to the constructor.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
    {
        playlistFragment.selectedPosition = viewHolder.getAdapterPosition();
        playlistFragment.scrollPosition = target.getAdapterPosition();

        // Collections.swap exchanges the two rows; when a drag passes one row at a time this
        // equals a move, so dragging row 2 down to 4 gives swaps 2-3 then 3-4.
        Collections.swap(playlistFragment.adapter.tracks, playlistFragment.selectedPosition, playlistFragment.scrollPosition);
        playlistFragment.adapter.notifyItemMoved(playlistFragment.selectedPosition, playlistFragment.scrollPosition);

        // Only the first move of a drag records draggedPosition, the row where the drag began.
        if (! playlistFragment.hasLoaded) {
            playlistFragment.draggedPosition = playlistFragment.selectedPosition;
            playlistFragment.hasLoaded = true;
        }

        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
    {
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && playlistFragment.hasLoaded) {
            // Drags that end where they began are not saved: moving 2 to 3 and back 3 to 2 leaves
            // draggedPosition 2 and scrollPosition 2, so nothing is written.
            if (playlistFragment.scrollPosition != playlistFragment.draggedPosition) {
                PlaybackHelper.saveTracksToPlaylistAsync(playlistFragment.playlistId, playlistFragment.adapter.tracks);
            }

            playlistFragment.hasLoaded = false;
            playlistFragment.draggedPosition = -1;
            playlistFragment.scrollPosition = -1;
            playlistFragment.selectedPosition = -1;
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
    {
        int position = viewHolder.getAdapterPosition();

        // The message is built before the removal below, while the track is still at this
        // position.
        String message = new StringBuilder("\"")
                .append(playlistFragment.adapter.tracks.get(position).title)
                .append("\" ")
                .append(playlistFragment.getString(R.string.removed_from_playlist))
                .toString();

        // Cancelling the previous toast keeps quick swipes from queuing a line of messages.
        if (playlistFragment.toast != null) {
            playlistFragment.toast.cancel();
        }

        playlistFragment.toast = Toast.makeText(App.instance, message, Toast.LENGTH_SHORT);
        playlistFragment.toast.show();

        playlistFragment.adapter.tracks.remove(position);
        playlistFragment.adapter.notifyItemRemoved(position);
        PlaybackHelper.saveTracksToPlaylistAsync(playlistFragment.playlistId, playlistFragment.adapter.tracks);
    }
}
