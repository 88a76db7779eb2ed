// Stand-in for the Cast framework (part of the cast stand-in): picks the image of a media that the
// framework's UI shows, the first one.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

public class ImagePicker {

    public WebImage onPickImage(MediaMetadata mediaMetadata, ImageHints imageHints) {
        return mediaMetadata.getImages().isEmpty() ? null : mediaMetadata.getImages().get(0);
    }
}
