package app.model;

import androidx.fragment.app.Fragment;

/** A page of a tab pager: its id, title, icons and fragment. An actionIconRes of -1 means no action. */
public class TabItem {

    public int fragmentId;
    public int titleRes;
    public int iconRes;
    public int selectedIconRes;
    public int actionIconRes;
    public Fragment fragment;

    public TabItem(int fragmentId, int titleRes, int iconRes, int selectedIconRes, int actionIconRes, Fragment fragment) {
        this.fragmentId = fragmentId;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.selectedIconRes = selectedIconRes;
        this.actionIconRes = actionIconRes;
        this.fragment = fragment;
    }
}
