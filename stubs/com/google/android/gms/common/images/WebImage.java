// Stand-in for Google Play services' web image, an image's URL (part of the cast stand-in).
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {

    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }
}
