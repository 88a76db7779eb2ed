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

import d0.a_2;
import h1.i_2;

import java.util.List;

/**
 * No listener is passed, so every holder gets a null callback.
 */
public final class CastRouteAdapter extends BaseRecyclerAdapter {
    public List<i_2.h_2> routes;

    public CastRouteAdapter(Context context) {
        super(context, null);
    }

    @Override
    public final int getItemCount() {
        // A null list shows as empty rather than failing.
        return routes == null ? 0 : routes.size();
    }

    @Override
    public final long getItemId(int position) {
        // Only used when stable ids are on. Routes whose c has the same hashCode get the same id.
        return hasStableIds() ? routes.get(position).c.hashCode() : super.getItemId(position);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImageTitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cast_route, parent, false), callback);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        ImageTitleViewHolder holder = (ImageTitleViewHolder) rawHolder;
        i_2.h_2 route = routes.get(position);

        // Device type 2 is a speaker.
        holder.icon.setImageDrawable(a_2.getDrawable(context, route.m == 2 ? R.drawable.ic_speaker : R.drawable.ic_device));
        // MULTIPLY tints the drawable's pixels with the color and keeps its alpha shape.
        holder.icon.setColorFilter(route.j() ? UiConstants.ACCENT_COLOR : UiConstants.WHITE_SECONDARY_COLOR, PorterDuff.Mode.MULTIPLY);
        holder.title.setText(route.d);
        holder.title.setTextColor(route.j() ? UiConstants.ACCENT_COLOR : UiConstants.BLACK_900_COLOR);

        // f() wins over e. INVISIBLE rather than GONE keeps the subtitle's space, so rows keep one
        // height with or without it.
        if (route.f() || (route.e != null && !route.e.trim().isEmpty())) {
            holder.subtitle.setText(route.f() ? context.getString(R.string.this_device) : route.e);
            holder.subtitle.setVisibility(View.VISIBLE);
        } else {
            holder.subtitle.setVisibility(View.INVISIBLE);
        }
    }
}
