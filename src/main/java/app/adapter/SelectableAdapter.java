/*
 * Adds multi-selection to the base adapter, holding selected positions in a LinkedHashSet inside a
 * SelectionViewModel scoped to the fragment. Changes are shown by notifying rows with payload 2,
 * either one row on toggle or every row within four of the visible range. Selection is by
 * position, not by item.
 */
package app.adapter;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.viewmodel.SelectionViewModel;
import listener.ItemListener;

import java.util.LinkedHashSet;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends BaseRecyclerAdapter<VH> {
    public final SelectionViewModel viewModel;
    public Fragment fragment;

    public final boolean isSelected(int position) {
        return viewModel.selectedPositions.contains(position);
    }

    public final int getSelectedCount() {
        return viewModel.selectedPositions.size();
    }

    public final void setSelection(LinkedHashSet<Integer> selection) {
        // Replaces the set reference, so later changes to the caller's set show up in the
        // selection.
        viewModel.selectedPositions = selection;
        refreshVisibleItems();
    }

    public final void clearSelection() {
        if (getSelectedCount() > 0) {
            // The notify call only schedules rebinds, which run after the clear below, so the
            // markers read the emptied set.
            refreshVisibleItems();
            viewModel.selectedPositions.clear();
        }
    }

    public final void selectFirstN(int n) {
        LinkedHashSet<Integer> set = new LinkedHashSet<>();

        // For example, n = 3 selects {0, 1, 2}, and n of zero or less gives an empty selection.
        for (int i = 0; i < n; i++) {
            set.add(i);
        }

        setSelection(set);
    }

    public final void toggleSelection(int position) {
        if (viewModel.selectedPositions.contains(position)) {
            // position is boxed, so this removes that value from the set; a Set has no index-based
            // remove.
            viewModel.selectedPositions.remove(position);
        } else {
            viewModel.selectedPositions.add(position);
        }

        // Payload 2 only refreshes the selection marker.
        notifyItemChanged(position, 2);
    }

    public final void refreshVisibleItems() {
        int firstVisibleItemPos = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPos = layoutManager.findLastVisibleItemPosition();

        firstVisibleItemPos = Math.max(0, firstVisibleItemPos - 4);
        lastVisibleItemPos = Math.min(getItemCount(), lastVisibleItemPos + 4);

        notifyItemRangeChanged(firstVisibleItemPos, lastVisibleItemPos - firstVisibleItemPos, 2);
    }

    public SelectableAdapter(Fragment fragment, ItemListener itemListener) {
        super(fragment.getContext(), itemListener);

        this.fragment = fragment;
        viewModel = new ViewModelProvider(fragment).get(SelectionViewModel.class);
        // Cleared on every construction, so a view model that outlived an earlier adapter does not
        // carry its selection over.
        viewModel.selectedPositions.clear();
    }
}
