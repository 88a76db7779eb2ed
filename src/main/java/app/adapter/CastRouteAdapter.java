/*
 * Lists media router routes, one row per entry in routes, which the owner assigns directly; a null
 * list shows no rows. Each row shows a speaker or generic device icon, the route name and a
 * subtitle, with the icon and name in the accent color when the route is selected. Rows are built
 * with no item listener.
 */
package app.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.holder.ImageTitleViewHolder;
import app.playback.UiConstants;

import com.lorleto.airplayer.R;

import androidx.core.content.ContextCompat;
import androidx.mediarouter.media.MediaRouter;

import java.util.List;

public final class CastRouteAdapter extends BaseRecyclerAdapter {
    public List<MediaRouter.RouteInfo> routes;

    public CastRouteAdapter(Context context) {
        super(context, null);
    }

    @Override
    public final int getItemCount() {
        return routes == null ? 0 : routes.size();
    }

    @Override
    public final long getItemId(int position) {
        // Only used when stable ids are on. Routes whose id has the same hashCode get the same id.
        return hasStableIds() ? routes.get(position).getId().hashCode() : super.getItemId(position);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImageTitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cast_route, parent, false), callback);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        ImageTitleViewHolder holder = (ImageTitleViewHolder) rawHolder;
        MediaRouter.RouteInfo route = routes.get(position);

        // Device type 2 is a speaker.
        holder.thumbnail.setImageDrawable(ContextCompat.getDrawable(context, route.getDeviceType() == MediaRouter.RouteInfo.DEVICE_TYPE_SPEAKER ? R.drawable.ic_speaker : R.drawable.ic_device));
        // Both colors are set on every bind, selected or not, so a recycled row never keeps the
        // accent of a route it showed before.
        holder.thumbnail.setColorFilter(route.isSelected() ? UiConstants.ACCENT_COLOR : UiConstants.WHITE_SECONDARY_COLOR, PorterDuff.Mode.MULTIPLY);
        holder.title.setText(route.getName());
        holder.title.setTextColor(route.isSelected() ? UiConstants.ACCENT_COLOR : UiConstants.BLACK_900_COLOR);

        // isDefault() wins over the description. INVISIBLE rather than GONE keeps the subtitle's space, so rows keep one
        // height with or without it.
        if (route.isDefault() || (route.getDescription() != null && !route.getDescription().trim().isEmpty())) {
            // Reached only for a default route or one with non-blank text; a description made only
            // of spaces trims to empty and takes the hidden branch instead.
            holder.subtitle.setText(route.isDefault() ? context.getString(R.string.this_device) : route.getDescription());
            // Needed because a recycled holder may have been left INVISIBLE by an earlier route
            // without a subtitle.
            holder.subtitle.setVisibility(View.VISIBLE);
        } else {
            holder.subtitle.setVisibility(View.INVISIBLE);
        }
    }
}
