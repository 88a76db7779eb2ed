/*
 * Runs when the thumb's fade-out ends and removes its touch listener, so a faded thumb no longer
 * takes drags until show attaches the listener again.
 */
package app.scroll;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class FadeOutAnimatorListener extends AnimatorListenerAdapter {
    public final FastScroller owner;

    @Override
    public final void onAnimationEnd(Animator animator) {
        owner.thumb.setOnTouchListener(null);
    }

    public FadeOutAnimatorListener(FastScroller owner) {
        super();
        this.owner = owner;
    }
}
