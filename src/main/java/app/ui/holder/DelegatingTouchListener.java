/*
 * Touch listener that, for every kind value, treats target as a TouchController. On ACTION_UP it
 * clears the pressed flag if set and asks the controller to refresh its state and views. It always
 * returns false, so the event is not consumed and the view's own handling still runs.
 */
package app.ui.holder;

import android.view.MotionEvent;
import android.view.View;

import java.util.Objects;

import control.TouchController;

/** Touch listener whose behaviour is selected by {@code kind}. */
public final class DelegatingTouchListener implements View.OnTouchListener {

    public final int kind;
    public final Object target;

    public DelegatingTouchListener(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.kind) {
            default:
                final TouchController observer = (TouchController) this.target;
                // A null target throws NullPointerException here for every action, before the
                // ACTION_UP check.
                Objects.requireNonNull(observer);
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (observer.isPressed()) {
                        observer.pressed = false;
                    }
                    observer.updateState();
                    observer.updateViews();
                    return false;
                }
                return false;
        }
    }
}
