/*
 * Deferred step that sets an ActionMenuView's horizontal translation to the value BottomAppBar.C
 * returns for the stored gravity and animate flag. MenuSwapAnimationListener posts it to the menu
 * view so the value is computed after the next layout pass.
 */
package app.bottombar;

import androidx.appcompat.widget.ActionMenuView;

import com.google.android.material.bottomappbar.BottomAppBar;

public final class BottomAppBarTranslationTask implements Runnable {
    public final BottomAppBar bottomAppBar;

    public final ActionMenuView menuView;

    public final int menuGravity;

    public final boolean animate;

    @Override
    public final void run() {
        menuView.setTranslationX(bottomAppBar.C(menuView, menuGravity, animate));
    }

    public BottomAppBarTranslationTask(BottomAppBar bottomAppBar, ActionMenuView menuView, int menuGravity, boolean animate) {
        this.bottomAppBar = bottomAppBar;
        this.menuView = menuView;
        this.menuGravity = menuGravity;
        this.animate = animate;
    }
}
