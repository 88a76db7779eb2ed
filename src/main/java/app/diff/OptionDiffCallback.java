package app.diff;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

import app.model.TimerOption;

/**
 * Compares two lists of sleep timer options: the same minutes are the same option, and its
 * contents are its label. A null list counts as empty.
 */
public final class OptionDiffCallback extends DiffUtil.Callback {
    public final List<TimerOption> oldList;
    public final List<TimerOption> newList;

    public OptionDiffCallback(List<TimerOption> oldList, List<TimerOption> newList) {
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
        return oldList.get(oldItemPosition).minutes == newList.get(newItemPosition).minutes;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return Objects.equals(oldList.get(oldItemPosition).label, newList.get(newItemPosition).label);
    }
}
