package app.diff;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

import app.model.CategoryItem;

/**
 * Compares two lists of home tiles: the same id is the same tile, and its contents are its title
 * and icon. A null list counts as empty.
 */
public final class ListDiffCallback extends DiffUtil.Callback {
    public final List<CategoryItem> oldList;
    public final List<CategoryItem> newList;

    public ListDiffCallback(List<CategoryItem> oldList, List<CategoryItem> newList) {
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
        return oldList.get(oldItemPosition).id == newList.get(newItemPosition).id;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        CategoryItem oldItem = oldList.get(oldItemPosition);
        CategoryItem newItem = newList.get(newItemPosition);
        return Objects.equals(oldItem.title, newItem.title) && oldItem.iconRes == newItem.iconRes;
    }
}
