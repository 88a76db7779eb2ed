/*
 * Adapts results from TaskRunner callbacks and LiveData-style Observer updates onto UI targets,
 * with one class serving many screens. The caller picks a target object and an integer kind at
 * construction, and each callback casts both target and result to the types that kind expects.
 * onResult handles kind 0 and sends every other kind to its default branch. onChanged handles
 * kinds 2 to 8 and sends every other kind, including 0 and 1, to the TracksFragment branch, so a
 * kind must match the callback it is registered for.
 */
package app.playback;

import android.content.Context;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.lorleto.airplayer.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.LinkedHashMap;
import java.util.List;

import app.library.TaskRunner;
import app.ui.DetailFragment;
import app.ui.PlayerFragment;
import app.ui.QueueFragment;
import app.ui.SearchFragment;
import app.ui.SelectionBarFragment;
import app.ui.SettingsPreferencesFragment;
import app.ui.TracksFragment;

/**
 * Shared callback implementation; {@code kind} selects which action runs on {@code target}.
 */
public final class MultiTaskAdapter implements TaskRunner.ResultCallback, Observer<Object> {
    /**
     * Receiver of each update; its runtime type must match what the kind's branch casts to, or a
     * ClassCastException is thrown when the callback fires.
     */
    public final Object target;
    /**
     * Selector fixed at construction; the same value is read by both onResult and onChanged, whose
     * switches use different cases.
     */
    public final int kind;

    public MultiTaskAdapter(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onResult(Object result) {
        switch (kind) {
            case 0: {
                MediaActions.showSnackbar((Context) target, (String) result).show();
                return;
            }
            // Every kind except 0 lands here, so the target must then be a
            // SettingsPreferencesFragment.
            default: {
                final SettingsPreferencesFragment fragment = (SettingsPreferencesFragment) target;
                // The cast only asserts that the result is null or a Void; its value is unused and
                // the snackbar text comes from a string resource.
                final Void nothing = (Void) result;
                MediaActions.showSnackbar(fragment.context, fragment.getString(R.string.cache_cleared)).show();
            }
        }
    }

    @Override
    public void onChanged(Object result) {
        switch (kind) {
            case 2: {
                final DetailFragment fragment = (DetailFragment) target;
                final Integer i = (Integer) result;
                // Passes false here, while the queue screen in case 6 passes true for the same
                // call.
                fragment.adapter.setPlayingPosition(i, fragment.adapter.items, false);
                return;
            }
            case 3:
                ((SeekBar)target).setProgress((Integer) result);
                return;
            case 4: {
                final PlayerFragment fragment = (PlayerFragment) target;
                final List tracks = (List) result;
                // When the queue has emptied, the fragment's context, an AppCompatActivity, is finished
                // instead of the slider being refreshed.
                if (MediaActions.getQueueSize() == 0) {
                    ((AppCompatActivity) fragment.context).finish();
                } else {
                    // Keep the track swap and notifyDataSetChanged between the unregister and
                    // register calls that take pageChangeListener; updateQueueText runs last.
                    fragment.trackSliderPager.unregisterOnPageChangeCallback(fragment.pageChangeListener);
                    fragment.trackSliderAdapter.tracks = tracks;
                    fragment.trackSliderAdapter.notifyDataSetChanged();
                    fragment.trackSliderPager.registerOnPageChangeCallback(fragment.pageChangeListener);
                    fragment.updateQueueText();
                }
                return;
            }
            case 5: {
                final FloatingActionButton fab = (FloatingActionButton) target;
                final Boolean success = (Boolean) result;
                // A true value shows the pause icon and a false value shows the play icon.
                fab.setImageResource(success ? R.drawable.ic_pause_black : R.drawable.ic_play_black);
                return;
            }
            case 6: {
                final QueueFragment fragment = (QueueFragment) target;
                final Integer i = (Integer) result;
                fragment.adapter.setPlayingPosition(i, fragment.adapter.items, true);
                return;
            }
            case 7: {
                final SearchFragment fragment = (SearchFragment) target;
                final Integer i = (Integer) result;
                fragment.adapter.setPlayingPosition(i, fragment.adapter.items, false);
                return;
            }
            case 8: {
                final SelectionBarFragment fragment = (SelectionBarFragment) target;
                // The emitted map is only type-checked; any change clears the whole selection.
                final LinkedHashMap<Integer, Integer> nothing = (LinkedHashMap<Integer, Integer>) result;
                fragment.clearSelection();
                return;
            }
            // Catches kinds 0, 1 and anything above 8, casting the target to TracksFragment and
            // unboxing the result as a Boolean.
            default: {
                final TracksFragment fragment = (TracksFragment) target;
                final Boolean success = (Boolean) result;
                fragment.adapter.setPlayingState(success, fragment.adapter.items, false);
            }
        }
    }
}
