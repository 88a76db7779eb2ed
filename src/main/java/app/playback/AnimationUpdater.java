package app.playback;

import android.animation.ValueAnimator;
import android.view.View;

import java.util.Objects;

import app.adapter.ItemHolder;
import app.adapter.ThumbViewHolder;

/**
 * With type 0 the target must be a View and values Integer colors. Otherwise the target is a
 * ThumbViewHolder and values Float scales. A mismatch throws ClassCastException.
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
            default:
                ItemHolder holder = (ThumbViewHolder) this.target;
                // A null holder fails here before the animated value is used.
                Objects.requireNonNull(holder);
                float floatValue = ((Float) animatedValue).floatValue();
                holder.iconView.setScaleX(floatValue);
                holder.iconView.setScaleY(floatValue);
                return;
        }
    }

    public AnimationUpdater(Object target, int type) {
        this.type = type;
        this.target = target;
    }
}
