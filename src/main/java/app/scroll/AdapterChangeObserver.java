/*
 * Forwards every RecyclerView adapter change event to FastScroller.update, so the thumb geometry
 * and visibility are recomputed whenever the list contents change.
 */
package app.scroll;

import androidx.recyclerview.widget.RecyclerView;

public final class AdapterChangeObserver extends RecyclerView.AdapterDataObserver {
    public final FastScroller owner;

    public AdapterChangeObserver(FastScroller owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onChanged() {
        // Positions and counts are ignored; update reads the item count from the adapter itself.
        owner.update();
    }

    @Override
    public final void onItemRangeChanged(int positionStart, int itemCount) {
        owner.update();
    }

    @Override
    public final void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
        // onItemRangeChanged(int, int) already calls update, so update runs twice for this event.
        onItemRangeChanged(positionStart, itemCount);
        owner.update();
    }

    @Override
    public final void onItemRangeInserted(int positionStart, int itemCount) {
        // Inserts and removes change the item count, which decides in update whether the thumb is
        // shown.
        owner.update();
    }

    @Override
    public final void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        owner.update();
    }

    @Override
    public final void onItemRangeRemoved(int positionStart, int itemCount) {
        owner.update();
    }
}
