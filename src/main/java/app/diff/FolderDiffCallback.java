/*
 * Hands DiffUtil two raw lists of folder paths, with a null list counted as empty. Both checks
 * compare entries with Objects.equals, so a path that stays in the list is matched and left
 * unchanged.
 */
package app.diff;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

/**
 * Compares two lists of folder paths (the hidden folders). A path is its own identity and its own
 * content.
 */
public final class FolderDiffCallback extends DiffUtil.Callback {
    public final List oldList;
    public final List newList;

    public FolderDiffCallback(List oldList, List newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        // A null list gives size 0, so DiffUtil never asks for items of it.
        return oldList == null ? 0 : oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList == null ? 0 : newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Objects.equals also treats two null entries as equal, so a null path does not throw.
        return Objects.equals(oldList.get(oldItemPosition), newList.get(newItemPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return Objects.equals(oldList.get(oldItemPosition), newList.get(newItemPosition));
    }
}
