/*
 * Turns app bar collapse offsets into the FastScroller's offset value and reruns its update.
 */
package app.scroll;

import com.google.android.material.appbar.AppBarLayout;

public final class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {
    public final FastScroller owner;

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // A repeated offset is ignored, so update runs only when the bar actually moved.
        if (verticalOffset != owner.lastOffset) {
            owner.lastOffset = verticalOffset;
            float a = 0.0F;
            if (verticalOffset != 0) {
                // a is the collapsed fraction: offset -60 with a scroll range of 120 gives 0.5, so
                // owner.offset becomes half the toolbar height; offset 0 keeps the full height.
                a = (float) -verticalOffset / appBarLayout.getTotalScrollRange();
            }
            owner.offset = (1 - a) * owner.toolbarHeight;
            owner.appBarExpanded = owner.offset > 0;
            owner.update();
        }
    }

    public AppBarOffsetListener(FastScroller owner) {
        this.owner = owner;
    }
}
