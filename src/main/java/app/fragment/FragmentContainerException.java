/*
 * Exception built from a fragment and a message for two cases: adding a fragment to a container
 * that is not a FragmentContainerView, and reusing a fragment under a previous ID.
 */
package app.fragment;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public final class FragmentContainerException extends DialogListeners {
    public ViewGroup container;

    public FragmentContainerException(Fragment fragment, ViewGroup container) {
        super(
          fragment,
          "Attempting to add fragment " + fragment + " to container " +
            container + " which is not a FragmentContainerView"
        );
        // Only this constructor sets the field; the other leaves it null.
        this.container = container;
    }

    public FragmentContainerException(Fragment fragment, String previousFragmentId) {
        super(
          fragment,
          "Attempting to reuse fragment " + fragment +
            " with previous ID " + previousFragmentId
        );
    }
}
