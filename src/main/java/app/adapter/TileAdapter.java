/*
 * Shows category tiles, each with a title and an icon resource taken from its CategoryItem, in
 * holders built with the given listener; a null tiles list shows no rows.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.holder.IconTitleViewHolder;

import com.lorleto.airplayer.R;

import java.util.List;

import listener.ItemListener;
import app.model.CategoryItem;

public final class TileAdapter extends BaseRecyclerAdapter {
    /**
     * Assigned by the owner and read directly by getItemCount and onBindViewHolder, so a
     * replacement needs a notify call to show.
     */
    public List<CategoryItem> tiles;

    public TileAdapter(Context context, ItemListener callback) {
        super(context, callback);
    }

    @Override
    public final int getItemCount() {
        return tiles == null ? 0 : tiles.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new IconTitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tile, parent, false), callback);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        IconTitleViewHolder holder = (IconTitleViewHolder) rawHolder;
        CategoryItem item = tiles.get(position);

        holder.title.setText(item.title);
        // iconRes is passed to setImageResource, so it must be a valid drawable resource id.
        holder.icon.setImageResource(item.iconRes);
    }
}
