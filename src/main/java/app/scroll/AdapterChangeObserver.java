package app.scroll;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Every adapter change recomputes the scroller, since the item count drives the thumb's
 * visibility, step and ratio.
 */
public final class AdapterChangeObserver extends RecyclerView.g_2 {
    public final FastScroller owner;

    public AdapterChangeObserver(FastScroller owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void a() {
        owner.update();
    }

    @Override
    public final void b() {
        owner.update();
    }

    @Override
    public final void c(int positionStart, int itemCount, Object payload) {
        // b() already calls update, so update runs twice for this event.
        b();
        owner.update();
    }

    @Override
    public final void d(int positionStart, int itemCount) {
        owner.update();
    }

    @Override
    public final void e(int positionStart, int itemCount) {
        owner.update();
    }

    @Override
    public final void f(int positionStart, int itemCount) {
        owner.update();
    }
}
