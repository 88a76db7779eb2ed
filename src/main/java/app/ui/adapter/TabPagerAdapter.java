/*
 * Supplies the pages of a ViewPager from a list of tab items, each carrying its fragment, a title
 * resource and a selected and unselected icon. The pager asks for titles, count and fragments by
 * position, while getTabView builds a custom tab view styled as selected or not. The list is kept
 * as given, not copied, so changes to it change the pages.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import app.model.TabItem;

import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
    public Context context;
    /**
     * Colour resource ids, not colour values; they are resolved with ContextCompat when a tab view
     * is built.
     */
    public int selectedTextColor = R.color.colorBlack;
    public int unselectedTextColor = R.color.colorGreyLight;

    public List<TabItem> tabs;

    public TabPagerAdapter(Context context, FragmentManager fragmentManager, int behavior, List<TabItem> tabs) {
        super(fragmentManager, behavior);
        this.context = context;
        // Stored without copying.
        this.tabs = tabs;
    }

    // Title of the page at the given position
    @Override
    public CharSequence getPageTitle(int position) {
        TabItem tab = tabs.get(position);
        return App.instance.getString(tab.titleRes);
    }

    // Number of pages
    @Override
    public int getCount() {
        return tabs.size();
    }

    // The page's fragment is the one its tab carries
    @Override
    public Fragment getItem(int position) {
        return tabs.get(position).fragment;
    }

    public View getTabView(int position, boolean isSelected) {
        // Inflated with no parent, so whoever shows the view must attach it; layout parameters on
        // the layout's root are not applied.
        View tab = LayoutInflater.from(context).inflate(R.layout.custom_tab, null);
        ImageView imageView = (ImageView) tab.findViewById(R.id.custom_tab_image_view_icon);
        TextView title = (TextView) tab.findViewById(R.id.custom_tab_text_view_title);

        TabItem tabInfo = tabs.get(position);
        title.setText(App.instance.getString(tabInfo.titleRes));

        // The selected state switches both the icon and the title colour.
        if (isSelected) {
            imageView.setImageResource(tabInfo.selectedIconRes);
            title.setTextColor(ContextCompat.getColor(context, selectedTextColor));
        } else {
            imageView.setImageResource(tabInfo.iconRes);
            title.setTextColor(ContextCompat.getColor(context, unselectedTextColor));
        }

        return tab;
    }
}
