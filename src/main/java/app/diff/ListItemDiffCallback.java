package app.diff;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import app.list.ListItem;

/**
 * Compares two lists of media rows: rows of the same kind and id are the same row, and a row keeps
 * its contents while it is the same object. A null list counts as empty.
 */
public final class ListItemDiffCallback extends DiffUtil.Callback {
    public final List<? extends ListItem> oldList;
    public final List<? extends ListItem> newList;

    public ListItemDiffCallback(List<? extends ListItem> oldList, List<? extends ListItem> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList == null ? 0 : oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList == null ? 0 : newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        ListItem oldItem = oldList.get(oldItemPosition);
        ListItem newItem = newList.get(newItemPosition);
        return oldItem.getType() == newItem.getType() && oldItem.getId() == newItem.getId();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldList.get(oldItemPosition) == newList.get(newItemPosition);
    }
}
