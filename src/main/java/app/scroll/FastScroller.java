/*
 * Custom fast-scroll thumb for a RecyclerView with a LinearLayoutManager: the first visible
 * position maps to the thumb's Y, and dragging maps the thumb's Y back to a position. update
 * derives the geometry from list height, thumb height, item height, item count and the app bar
 * offset; the adapter observer, layout listener and app bar listener all call it. The thumb fades
 * after scrolling stops, reappears on scroll or touch, and dragging collapses the app bar.
 */
package app.scroll;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.airplayer.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

public final class FastScroller extends RecyclerView.OnScrollListener implements View.OnTouchListener {
    public final RecyclerView recyclerView;
    public final View thumb;
    public final AppBarLayout appBar;

    public LinearLayoutManager layoutManager;
    public RecyclerView.Adapter<?> adapter;

    public FadeOutAnimatorListener fadeListener;

    /**
     * Last valid adapter position; -1 for an empty adapter.
     */
    public int maxItemIndex;
    public int startPosition;

    public float itemHeight;
    /**
     * itemStep is thumb pixels per item while dragging; scrollRatio is thumb pixels per
     * first-visible position while the list scrolls on its own.
     */
    public float itemStep;
    public float lastOffset;
    public float maxTranslation;
    /**
     * Space kept for the app bar: the full toolbar height when expanded, down to 0 when collapsed;
     * it shortens the thumb's travel.
     */
    public float offset;
    public float recyclerHeight;
    public float scrollRatio;
    public float toolbarHeight;

    public boolean dragging;
    public boolean thumbVisible;
    public boolean appBarExpanded = true;
    public boolean collapsingToolbarPinned;

    public FastScroller(RecyclerView recyclerView, View thumb, AppBarLayout appBarLayout) {
        this.recyclerView = recyclerView;
        this.thumb = thumb;
        this.appBar = appBarLayout;
        this.recyclerView.setVerticalScrollBarEnabled(false);
        this.recyclerView.setHorizontalScrollBarEnabled(false);
        this.fadeListener = new FadeOutAnimatorListener(this);
        // The list must already have a LinearLayoutManager and an adapter: the cast fails
        // otherwise, and a null adapter fails when the observer is registered below.
        this.layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        this.adapter = recyclerView.getAdapter();
        Resources resources = recyclerView.getContext().getResources();
        this.toolbarHeight = resources.getDimension(R.dimen.toolbar_height);
        this.itemHeight = resources.getDimension(R.dimen.list_item_height);
        if (appBarLayout != null) {
            appBarLayout.addOnOffsetChangedListener(new AppBarOffsetListener(this));
            CollapsingToolbarLayout collapsingToolbarLayout = appBarLayout.findViewById(R.id.collapsingToolbarLayout);
            if (collapsingToolbarLayout != null) {
                AppBarLayout.LayoutParams appBarLayoutParams = (AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();
                // Only scroll flags of 3 mark the toolbar as pinned. Pinned keeps the
                // offset out of scrollRatio and skips re-expanding the bar on release.
                if (appBarLayoutParams.getScrollFlags() == 3) {
                    this.collapsingToolbarPinned = true;
                }
            }
        }
        RecyclerView.AdapterDataObserver adapterDataObserver = new AdapterChangeObserver(this);
        recyclerView.addOnScrollListener(this);
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(this));
        adapter.registerAdapterDataObserver(adapterDataObserver);
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                recyclerView.stopScroll();
                dragging = true;
                show();
                // The first visible position at touch-down is kept so release can tell whether the
                // list ended up above where it started.
                startPosition = layoutManager.findFirstVisibleItemPosition();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                hide();
                final AppBarLayout appBarLayout = appBar;
                if ((appBarLayout != null) && (!collapsingToolbarPinned)) {
                    // The bar is expanded again only if the list ended above its start position or
                    // the thumb is at the very top.
                    appBarExpanded = ((layoutManager.findFirstVisibleItemPosition() < startPosition) || (thumb.getY() == 0));
                    appBar.setExpanded(appBarExpanded, false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                show();
                final AppBarLayout appBarLayout2 = appBar;
                // Collapses the bar on the first move only; the flag prevents repeated calls.
                if ((appBarLayout2 != null) && (appBarExpanded)) {
                    appBarExpanded = false;
                    appBar.setExpanded(false, false);
                }
                // event.getY is relative to the thumb, so adding it moves the thumb by the
                // finger's offset, clamped to 0 through maxTranslation.
                thumb.setY(Math.max(0, Math.min(thumb.getY() + event.getY(), maxTranslation)));
                // Example: thumb Y 300 with itemStep 3 gives position 100, then clamped to 0
                // through maxItemIndex.
                int position = (int) Math.max(0, Math.min(maxItemIndex, thumb.getY() / itemStep));
                recyclerView.scrollToPosition(position);
        }
        // Every event is consumed, so the list behind the thumb does not also receive it.
        return true;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState != RecyclerView.SCROLL_STATE_IDLE) {
            show();
        } else {
            hide();
        }
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // During a drag the finger sets the thumb position, so scroll callbacks must not move it
        // back.
        if (dragging) {
            return;
        }
        syncThumb();
    }

    public final void hide() {
        if (!thumbVisible) {
            return;
        }
        // Fades to transparent over 1.5 s after a 1.5 s delay; show cancels it if scrolling or
        // touching resumes first.
        thumb.animate()
          .setDuration(1500L)
          .setStartDelay(1500L)
          .alpha(0.0F)
          .setListener(fadeListener);
    }

    public final void update() {
        final int itemCount = adapter.getItemCount();
        recyclerHeight = recyclerView.getHeight();
        maxItemIndex = (itemCount - 1);
        final float scrollable = recyclerHeight - thumb.getHeight();
        // Example: height 1000 and item height 56 give ceil(17.86) = 18 items per screen.
        final float itemsPerScreen = (float) Math.ceil(recyclerHeight / itemHeight);
        maxTranslation = (scrollable - offset);
        // Example: scrollable 900, offset 0, 100 items and 18 per screen give 900/82 ≈ 10.98 px
        // per position, so first position 82, the last full screen, puts the thumb at the bottom.
        scrollRatio = (itemCount > 0)
          ? (scrollable - (collapsingToolbarPinned ? 0.0F : offset)) / (itemCount - itemsPerScreen)
          : 0.0F;
        // Divides by all items instead: 900/100 = 9 px, so a thumb at 900 gives position 100,
        // which is clamped to 99.
        itemStep = (itemCount > 0)
          ? (scrollable - offset) / itemCount
          : 0.0F;
        // The thumb is only shown when the list is longer than two screens
        thumbVisible = (itemCount > (itemsPerScreen * 2));
        if (thumbVisible) {
            thumb.setVisibility(View.VISIBLE);
            thumb.setOnTouchListener(this);
        } else {
            thumb.setVisibility(View.GONE);
            thumb.setOnTouchListener(null);
        }
        syncThumb();
    }

    public final void syncThumb() {
        // The clamp also absorbs a -1 position from an empty list.
        thumb.setY(Math.max(0, Math.min(maxTranslation, layoutManager.findFirstVisibleItemPosition() * scrollRatio)));
    }

    public final void show() {
        if (!thumbVisible) {
            return;
        }
        thumb.clearAnimation();
        thumb.animate().cancel();
        thumb.setAlpha(1.0F);
        // The listener is set after the cancel, because ending the fade runs its end callback,
        // which removes the listener.
        thumb.setOnTouchListener(this);
    }
}
