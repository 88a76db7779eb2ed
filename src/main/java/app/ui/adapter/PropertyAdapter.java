/*
 * Shows key and value pairs as two-text rows in a RecyclerView; the list is copied on construction
 * and each bind writes one item's key and value into its holder, with no click handling.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.airplayer.R;

import app.model.PropertyItem;

import java.util.ArrayList;
import java.util.List;

public class PropertyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    public List<PropertyItem> properties;

    public PropertyAdapter(Context context, List<PropertyItem> properties) {
        this.context = context;
        // Copied so later changes to the caller's list do not reach the adapter without a refresh.
        this.properties = new ArrayList<>(properties);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_property, parent, false);
        return new PropertyHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PropertyHolder propertyHolder = (PropertyHolder) holder;
        PropertyItem item = properties.get(position);
        propertyHolder.keyView.setText(item.key);
        propertyHolder.valueView.setText(item.value);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return properties != null ? properties.size() : 0;
    }

    /**
     * Holds the key and value text views, looked up once per row.
     */
    public class PropertyHolder extends RecyclerView.ViewHolder {
        public TextView keyView;
        public TextView valueView;

        public PropertyHolder(View view) {
            super(view);
            keyView = (TextView) view.findViewById(R.id.item_property_text_view_key);
            valueView = (TextView) view.findViewById(R.id.item_property_text_view_value);
        }
    }
}
