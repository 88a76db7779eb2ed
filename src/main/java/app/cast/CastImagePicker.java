/*
 * Decides which artwork the Cast framework uses for a media item. For hint type 1 it empties the
 * item's image list before deferring to the base picker; for every other type the base picker
 * decides alone.
 */
package app.cast;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.common.images.WebImage;

public class CastImagePicker extends ImagePicker
{
    @Override
    public WebImage onPickImage(MediaMetadata mediaMetadata, ImageHints imageHints)
    {
        // No image is picked for image type 1
        if (imageHints.getType() == 1) {
            mediaMetadata.clearImages();
        }

        return super.onPickImage(mediaMetadata, imageHints);
    }
}
