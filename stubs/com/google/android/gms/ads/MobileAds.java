// Stand-in for Google Mobile Ads (no ad network here): only the members this app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /** Nothing to start: there is no ad network behind this stand-in. */
    public static void initialize(Context context) {
    }
}
