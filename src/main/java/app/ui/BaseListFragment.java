/*
 * Abstract Fragment base that adds only the TypedFragment contract, so subclasses supply getType.
 */
package app.ui;

import androidx.fragment.app.Fragment;

import contract.TypedFragment;

public abstract class BaseListFragment extends Fragment implements TypedFragment {
}
