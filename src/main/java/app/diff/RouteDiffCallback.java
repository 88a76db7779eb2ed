package app.diff;

import androidx.mediarouter.media.MediaRouter;
import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

/**
 * Compares two lists of media routes (cast chooser): the same route id is the same route, and its
 * contents are its name and description. A null list counts as empty.
 */
public final class RouteDiffCallback extends DiffUtil.Callback {
    public final List<MediaRouter.RouteInfo> oldList;
    public final List<MediaRouter.RouteInfo> newList;

    public RouteDiffCallback(List<MediaRouter.RouteInfo> oldList, List<MediaRouter.RouteInfo> newList) {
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
        return Objects.equals(oldList.get(oldItemPosition).getId(), newList.get(newItemPosition).getId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        MediaRouter.RouteInfo oldRoute = oldList.get(oldItemPosition);
        MediaRouter.RouteInfo newRoute = newList.get(newItemPosition);
        return Objects.equals(oldRoute.getName(), newRoute.getName()) && Objects.equals(oldRoute.getDescription(), newRoute.getDescription());
    }
}
