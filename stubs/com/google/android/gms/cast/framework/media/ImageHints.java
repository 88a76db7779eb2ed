// Stand-in for the Cast framework (part of the cast stand-in): what kind of image the framework's
// UI asks an image picker for.
package com.google.android.gms.cast.framework.media;

public class ImageHints {

    private final int type;

    public ImageHints(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
