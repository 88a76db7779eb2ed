/*
 * Keeps the main screen's custom tab views and controls in step with the selected tab. When a tab
 * is selected, its icon and title colour switch to the selected style taken from pagerAdapter. The
 * floating action button takes that tab's action icon, or is hidden when there is none, and the
 * search item is hidden on the folders tab. When a tab is unselected, it gets the unselected icon
 * and colour back.
 */
package app.ui.listener;

import android.annotation.SuppressLint;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.music.model.TabItem;

import com.lorleto.airplayer.R;
import com.lorleto.airplayer.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;

public class MainTabListener implements TabLayout.d_2 {
    public final MainActivity activity;

    public MainTabListener(MainActivity activity) {
        this.activity = activity;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        ((ImageView) tab.e_3.findViewById(R.id.custom_tab_image_view_icon)).setImageResource(activity.pagerAdapter.tabs.get(tab.d).selectedIconRes);
        ((TextView) tab.e_3.findViewById(R.id.custom_tab_text_view_title)).setTextColor(d.i.i.a.b(activity.pagerAdapter.context, activity.pagerAdapter.selectedTextColor));

        // The TabItem in pagerAdapter.tabs found by tab.d supplies the icons, the action icon and
        // the fragment id.
        TabItem item = activity.pagerAdapter.tabs.get(tab.d);
        // -1 marks a tab with no action; such a tab hides the floating action button instead of
        // showing a stale icon.
        if (item.actionIconRes != -1) {
            activity.floatingActionButton.setImageResource(item.actionIconRes);
            activity.floatingActionButton.setVisibility(View.VISIBLE);
        } else {
            activity.floatingActionButton.setVisibility(View.GONE);
        }

        // The search item may not be in the menu; in that case its visibility is left alone.
        final MenuItem menuItem = activity.toolbar.getMenu().findItem(R.id.search);
        if (menuItem != null) {
            if (item.fragmentId == R.id.fragment_folders) {
                menuItem.setVisible(false);
            } else {
                menuItem.setVisible(true);
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        ((ImageView) tab.e_3.findViewById(R.id.custom_tab_image_view_icon)).setImageResource(activity.pagerAdapter.tabs.get(tab.d).unselectedIconRes);
        ((TextView) tab.e_3.findViewById(R.id.custom_tab_text_view_title)).setTextColor(d.i.i.a.b(activity.pagerAdapter.context, activity.pagerAdapter.unselectedTextColor));
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
