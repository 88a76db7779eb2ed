package app.library;

import android.graphics.Bitmap;

import androidx.palette.graphics.Palette;

import com.bumptech.glide.Glide;
import com.lorleto.airplayer.App;

import java.util.concurrent.Callable;

import app.model.Album;
import app.palette.PaletteResult;

/**
 * Loads the album's art and picks its dominant colour. Art that can't be loaded gives a result
 * with no swatch, so the default colour comes back.
 */
public final class ArtworkJob implements Callable {
    public final Album album;

    public ArtworkJob(Album album) {
        this.album = album;
    }

    @Override
    public final Object call() {
        Palette.Swatch swatch = null;
        try {
            // get() blocks this background thread until the bitmap is loaded.
            Bitmap bitmap = Glide.with(App.instance).asBitmap().load(album.artUri).submit().get();
            swatch = Palette.from(bitmap).generate().getDominantSwatch();
        } catch (Exception ignored) {
        }
        return new PaletteResult(swatch);
    }
}
