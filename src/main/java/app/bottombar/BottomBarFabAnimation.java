/*
 * FloatingActionButton callback that moves the button horizontally to the offset BottomAppBar.D
 * returns for the stored index, then passes a nested callback and true to fab.o.
 */
package app.bottombar;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Objects;

public final class BottomBarFabAnimation extends FloatingActionButton.a_2 {
    public final BottomAppBar bottomAppBar;
    public final int buttonIndex;

    @Override
    public final void a(FloatingActionButton fab) {
        fab.setTranslationX(bottomAppBar.D(buttonIndex));
        fab.o(new FloatingActionButton.a_2() {
            @Override
            public final void b() {
                // The nested callback only checks that the bar reference is non-null and does
                // nothing else.
                Objects.requireNonNull(BottomBarFabAnimation.this.bottomAppBar);
            }
        }, true);
    }

    public BottomBarFabAnimation(BottomAppBar bottomAppBar, int buttonIndex) {
        super();
        this.bottomAppBar = bottomAppBar;
        this.buttonIndex = buttonIndex;
    }
}
