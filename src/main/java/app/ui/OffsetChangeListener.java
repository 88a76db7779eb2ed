/*
 * Fades a detail screen's header as its AppBarLayout collapses, with variant selecting the
 * fragment: 0 handles DetailFragment and any other value handles PlaylistDetailFragment. Both
 * branches apply the same arithmetic to the fragment's thumbnailView and titleView and to the
 * given layout.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;

public final class OffsetChangeListener implements AppBarLayout.OnOffsetChangedListener {
    public final Fragment fragment;
    public final LinearLayout layout;
    public final int variant;

    public OffsetChangeListener(Fragment fragment, LinearLayout layout, int variant) {
        this.variant = variant;
        this.fragment = fragment;
        this.layout = layout;
    }

    // Fades the header out and the toolbar title in as the app bar collapses
    @Override
    public final void onOffsetChanged(AppBarLayout layoutParent, int offset) {
        switch (variant) {
            case 0:
                DetailFragment detailFragment = (DetailFragment) fragment;
                View layout = this.layout;
                int distance = -offset;
                int range = layoutParent.getTotalScrollRange();
                // factor is the collapsed share of the scroll range: offset -100 with range 400
                // gives 0.25, so the thumbnail alpha is 0.75, the layout 1 - 0.375 = 0.625 and the
                // title 0.25.
                float factor = (float) distance / range;
                detailFragment.thumbnailView.setAlpha(1F - factor * 1F);
                // The 1.5 multiplier makes the details layout reach alpha 0 at two thirds of the
                // range, before the thumbnail does.
                layout.setAlpha((float) (1d - factor * 1.5));
                detailFragment.titleView.setAlpha(factor);
                return;

            default:
                PlaylistDetailFragment playlistFragment = (PlaylistDetailFragment) fragment;
                View playlistLayout = this.layout;
                int playlistDistance = -offset;
                int playlistRange = layoutParent.getTotalScrollRange();
                float playlistFactor = (float) playlistDistance / playlistRange;
                playlistFragment.thumbnailView.setAlpha(1F - playlistFactor * 1F);
                playlistLayout.setAlpha((float) (1d - playlistFactor * 1.5));
                playlistFragment.titleView.setAlpha(playlistFactor);
                return;

        }
    }
}
