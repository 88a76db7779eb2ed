/*
 * Updates the artist screen's toolbar title item when a tab is selected. It shows the "all albums"
 * string for the artist albums tab and the "all tracks" string for the artist tracks tab. Unselect
 * and reselect events do nothing.
 */
package app.ui.listener;

import android.view.MenuItem;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.lorleto.airplayer.activity.ArtistActivity;
import com.google.android.material.tabs.TabLayout;

public class ArtistTabListener implements TabLayout.OnTabSelectedListener {
    public final ArtistActivity activity;

    public ArtistTabListener(ArtistActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The title item may not be in the menu; in that case nothing changes.
        final MenuItem menuItem = activity.toolbar.getMenu().findItem(R.id.title);
        if (menuItem != null) {
            // The tab is looked up from the pager's current item, not from the tab passed in. Tabs
            // other than the two handled leave the title unchanged.
            int position = activity.viewPager.getCurrentItem();
            switch (activity.pagerAdapter.tabs.get(position).fragmentId) {
                case com.lorleto.airplayer.R.id.fragment_artist_albums:
                    menuItem.setTitle(App.instance.getString(com.lorleto.airplayer.R.string.albums_capital_all));
                    break;

                case com.lorleto.airplayer.R.id.fragment_artist_tracks:
                    menuItem.setTitle(App.instance.getString(com.lorleto.airplayer.R.string.tracks_capital_all));
                    break;
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
