package app.palette;

import androidx.palette.graphics.Palette;

/**
 * The colour picked from the current album's art (ArtworkJob); the mini player blends its
 * background towards it. A null swatch means no colour could be picked.
 */
public final class PaletteResult {
    public final Palette.Swatch swatch;

    public PaletteResult(Palette.Swatch swatch) {
        this.swatch = swatch;
    }
}
