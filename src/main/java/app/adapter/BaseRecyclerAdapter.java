/*
 * Base class for the list adapters here. It keeps the context and item listener passed in and,
 * once attached to a RecyclerView, turns off change animations and caches that view's layout
 * manager. layoutManager stays null until attachment, so anything that reads it, such as the
 * visible-range refreshes, must run after that.
 */
package app.adapter;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.library.TaskRunner;
import app.playback.MediaActions;
import listener.ItemListener;

public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public final Context context;
    public ItemListener callback;
    public LinearLayoutManager layoutManager;

    public BaseRecyclerAdapter(Context context, ItemListener callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Unused read; it only makes sure MediaActions is loaded.
        TaskRunner albumArtQueue = MediaActions.albumArtQueue;

        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();

        if (itemAnimator != null) {
            // With change animations on, each notifyItemChanged would crossfade between two
            // holders; with them off, the same holder is rebound in place.
            itemAnimator.setSupportsChangeAnimations(false);
        }

        // The cast throws if the view's layout manager is not a LinearLayoutManager or a subclass
        // of it.
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
    }
}
