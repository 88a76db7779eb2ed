/*
 * Animator listener that, when an animation finishes without being cancelled, swaps in any pending
 * menu held on the BottomAppBar and then positions the menu view through a
 * BottomAppBarTranslationTask. Cancellation is kept in a flag because onAnimationEnd also runs
 * after a cancel.
 */
package app.bottombar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.appcompat.widget.ActionMenuView;

import com.google.android.material.bottomappbar.BottomAppBar;

import java.util.Objects;

public final class MenuSwapAnimationListener extends AnimatorListenerAdapter {
    public final BottomAppBar bottomAppBar;

    public final ActionMenuView menuView;

    public final boolean targetAttached;

    public final int targetMode;

    public boolean cancelled;

    @Override
    public final void onAnimationCancel(Animator animation) {
        this.cancelled = true;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        if (this.cancelled) {
            return;
        }
        // f0 holds a pending menu resource id; zero means none, so the current menu is kept.
        int pendingMenuResId = bottomAppBar.f0;
        boolean menuReplaced = pendingMenuResId != 0;
        if (pendingMenuResId != 0) {
            // Reset to zero before the menu is cleared and n is called with the id, so a later end
            // event does not repeat the swap.
            bottomAppBar.f0 = 0;
            bottomAppBar.getMenu().clear();
            bottomAppBar.n(pendingMenuResId);
        }
        Objects.requireNonNull(bottomAppBar);
        BottomAppBarTranslationTask task = new BottomAppBarTranslationTask(bottomAppBar, this.menuView, this.targetMode, this.targetAttached);
        // After a menu change the view needs a layout pass before it can be positioned
        if (menuReplaced) {
            this.menuView.post(task);
        } else {
            task.run();
        }
    }

    public MenuSwapAnimationListener(BottomAppBar bottomAppBar, ActionMenuView menuView, int targetMode, boolean targetAttached) {
        this.bottomAppBar = bottomAppBar;
        this.menuView = menuView;
        this.targetMode = targetMode;
        this.targetAttached = targetAttached;
    }
}
