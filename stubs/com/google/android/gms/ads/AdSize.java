// Stand-in for Google Mobile Ads (no ad network here): only the members this app calls.
package com.google.android.gms.ads;

import android.content.Context;

/** A banner size in dp; -1 as width means the full width of the screen. */
public class AdSize {

    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** An anchored banner of the given width: 50 dp high on phones, 90 dp from 728 dp on. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, width >= 728 ? 90 : 50);
    }

    public int getHeight() {
        return height;
    }
}
