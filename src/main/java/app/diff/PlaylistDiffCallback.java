package app.diff;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

import app.model.MediaItem;

/**
 * Compares two lists of playlist files (backup/import dialog): the same path is the same file,
 * and its contents are its title and target playlist. A null list counts as empty.
 */
public final class PlaylistDiffCallback extends DiffUtil.Callback {
    public final List<MediaItem> oldList;
    public final List<MediaItem> newList;

    public PlaylistDiffCallback(List<MediaItem> oldList, List<MediaItem> newList) {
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
        return Objects.equals(oldList.get(oldItemPosition).path, newList.get(newItemPosition).path);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        MediaItem oldItem = oldList.get(oldItemPosition);
        MediaItem newItem = newList.get(newItemPosition);
        return Objects.equals(oldItem.title, newItem.title) && Objects.equals(oldItem.playlistPath, newItem.playlistPath);
    }
}
