/*
 * Observer that applies a palette colour or a repeat mode to the player UI, chosen by kind. For
 * kind 0, target is a BottomFragment and source is its bar View. The bar's background is animated
 * from its current colour to the palette swatch colour blended with an overlay, and that final
 * colour is saved. For any other kind, target and source are the repeat ImageView and TextView,
 * and the Integer mode sets the icon, tint and label.
 */
package app.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorleto.airplayer.R;
import app.playback.AnimationUpdater;
import app.playback.UiConstants;
import com.lorleto.airplayer.fragment.BottomFragment;

import app.palette.PaletteResult;

/**
 * kind decides how target and source are cast: 0 animates the palette colour and others show
 * repeat mode.
 */
public final class TaskDispatcher implements androidx.lifecycle.Observer {

    public final int kind;
    public final Object target;
    public final Object source;

    public TaskDispatcher(Object target, Object source, int kind) {
        this.kind = kind;
        this.target = target;
        this.source = source;
    }

    @Override
    public final void onChanged(Object result) {
        switch (kind) {
            case 0: {
                BottomFragment bottomFragment = (BottomFragment)target;
                View bottomBar = (View)source;
                PaletteResult palette = (PaletteResult) result;

                ArgbEvaluator evaluator = bottomFragment.colourEvaluator;
                // The bar's background must be a ColorDrawable, or this cast throws
                // ClassCastException.
                int startColour = ((ColorDrawable) bottomBar.getBackground()).getColor();
                // With no palette or no swatch, the bar animates to the fragment's default colour.
                int endColour = (palette != null && palette.swatch != null) ? palette.swatch.getRgb() : bottomFragment.defaultBackgroundColour;
                // Only palette colours are blended. The default colour, or a swatch equal to it,
                // is used unchanged.
                if (palette != null && (endColour != bottomFragment.defaultBackgroundColour)) {
                    // Blend 15% of the overlay colour into the palette colour
                    int overlay = UiConstants.BLACK_TRANSPARENT_COLOR;
                    // Each channel is 85% palette and 15% overlay, and the float is cut down to an
                    // int: a red of 200 against an overlay red of 0 gives 170.
                    float alpha = Color.alpha(endColour) * 0.85F + Color.alpha(overlay) * 0.15F;
                    float red = Color.red(endColour) * 0.85F + Color.red(overlay) * 0.15F;
                    float green = Color.green(endColour) * 0.85F + Color.green(overlay) * 0.15F;
                    float blue = Color.blue(endColour) * 0.85F + Color.blue(overlay) * 0.15F;
                    endColour = Color.argb((int) alpha, (int) red, (int) green, (int) blue);
                }
                // ArgbEvaluator interpolates each channel over 300 ms, and the update listener
                // applies each frame to the bar.
                ValueAnimator animator = ValueAnimator.ofObject(evaluator, startColour, endColour);
                animator.setDuration(300L);
                animator.addUpdateListener(new AnimationUpdater(bottomBar, 0));
                animator.start();

                // Store the updated colour
                int newColour = endColour;
                // Saved at once rather than when the animation ends, so readers see the target
                // colour while the bar is still changing.
                bottomFragment.paletteColour = newColour;
                break;
            }
            default: {
                ImageView repeatButton = (ImageView)target;
                TextView repeatText = (TextView)source;
                Integer data = (Integer) result;

                int mode = data;
                // Mode 1 shows the single-repeat icon and mode 2 the repeat icon, both tinted with
                // the accent colour and with the label shown. Any other mode shows the untinted
                // repeat icon and hides the label.
                if (mode != 1) {
                    repeatButton.setImageResource(R.drawable.ic_repeat);
                    if (mode != 2) {
                        repeatButton.setColorFilter(null);
                        repeatText.setVisibility(View.INVISIBLE);
                        // Returning here skips the accent tint and the label below.
                        return;
                    }
                } else {
                    repeatButton.setImageResource(R.drawable.ic_repeat_single);
                }

                repeatButton.setColorFilter(UiConstants.ACCENT_COLOR);
                repeatText.setVisibility(View.VISIBLE);
            }
        }
    }
}
