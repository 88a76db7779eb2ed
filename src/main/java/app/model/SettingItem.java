package app.model;

import android.graphics.drawable.Drawable;

/** A row of the settings list. */
public class SettingItem {

    public int id;
    public Drawable icon;
    public String title;
    public String subtitle;
}
