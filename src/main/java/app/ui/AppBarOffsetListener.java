/*
 * Fades the album detail header views as the app bar collapses, using the collapsed fraction of
 * its scroll range.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.appbar.AppBarLayout;

public final class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {

    public final AlbumDetailFragment detail;
    public final LinearLayout detailsLayout;

    public AppBarOffsetListener(AlbumDetailFragment detail, LinearLayout detailsLayout) {
        this.detail = detail;
        this.detailsLayout = detailsLayout;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        AlbumDetailFragment detail = this.detail;
        View detailsLayout = this.detailsLayout;

        // 0 when expanded and 1 when fully collapsed: an offset of -150 in a range of 300 gives
        // 0.5, so the thumbnail is at 0.5, the details at 0.25 and the title at 0.5, and the
        // details fade 1.5 times as fast.
        float intermediate = (float) -verticalOffset / appBarLayout.getTotalScrollRange();

        detail.thumbnail.setAlpha(1.0f - (1.0f * intermediate));
        detailsLayout.setAlpha((float) (1.0 - (intermediate * 1.5)));
        detail.titleText.setAlpha(intermediate * 1.0f);
    }

}
