/*
 * Reruns FastScroller.update after a layout pass only when the list height differs from the last
 * measured one, not on every layout.
 */
package app.scroll;

import android.view.ViewTreeObserver;

public final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final FastScroller owner;

    @Override
    public final void onGlobalLayout() {
        if (owner.recyclerView.getHeight() != owner.recyclerHeight) {
            owner.update();
        }
    }

    public GlobalLayoutListener(FastScroller owner) {
        this.owner = owner;
    }
}
