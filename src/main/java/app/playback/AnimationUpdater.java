package app.playback;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * With type 0 the target must be a View and values Integer colors. A mismatch throws
 * ClassCastException.
 */
public final class AnimationUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final Object target;
    public final int type;

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        Object animatedValue = valueAnimator.getAnimatedValue();
        switch (this.type) {
            case 0:
                ((View) this.target).setBackgroundColor(((Integer) animatedValue).intValue());
                return;
        }
    }

    public AnimationUpdater(Object target, int type) {
        this.type = type;
        this.target = target;
    }
}
