/*
 * Drives the permission flow end to end in one test. The launched activity first shows
 * PermissionFragment in its fragment container, a denied storage request leaves it there, and an
 * allowed one brings HomeFragment once the track list has loaded. Home's list and the library size
 * are then checked against the catalog. Two back presses test the exit: the first only shows a
 * toast, the second finishes the activity.
 */
package com.lorleto.airplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.ui.HomeFragment;
import app.ui.PermissionFragment;

/** The permission screen until storage is allowed, then home; back twice on home leaves. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void permissionScreenThenHomeAndBackTwiceFinishes() throws Exception {
        Activity activity = Host.launch(Host.boot());
        assertTrue(screen(activity) instanceof PermissionFragment);

        activity.findViewById(R.id.buttonGrantPermission).performClick();
        Host.answerPermissions(activity, false);
        // Denial loads nothing, so the condition is already true and nothing is awaited.
        Host.settle(() -> true);
        assertTrue(screen(activity) instanceof PermissionFragment);

        activity.findViewById(R.id.buttonGrantPermission).performClick();
        Host.answerPermissions(activity, true);
        Host.settle(() -> App.instance.tracks.getValue() != null);
        Fragment home = screen(activity);
        assertTrue(home instanceof HomeFragment);
        assertEquals(5, ((RecyclerView) home.requireView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // The catalog's twenty music files (its notification sound is no music)
        assertEquals(20, App.instance.tracks.getValue().size());

        // The first press must only warn with the press-again toast and leave the activity
        // running.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns whatever fragment sits in the container now, or null; the cast needs the activity to
     * be a FragmentActivity.
     */
    private static Fragment screen(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }
}
