/*
 * Lists folder path strings as checkbox rows. Each row's checked state comes from the
 * position-based selection kept by SelectableAdapter, so toggling a position and rebinding it
 * updates the box. A null folders list shows no rows.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.holder.CheckBoxViewHolder;

import com.lorleto.airplayer.R;

import java.util.List;

import listener.ItemListener;

public final class HiddenFolderAdapter extends SelectableAdapter {
    public List<String> folders;

    public HiddenFolderAdapter(Fragment fragment, ItemListener callback) {
        super(fragment, callback);
    }

    @Override
    public final int getItemCount() {
        return folders == null ? 0 : folders.size();
    }

    @Override
    public final long getItemId(int position) {
        // The stable id is the path's String hashCode, so two different paths with equal hash
        // codes share an id.
        return hasStableIds() ? folders.get(position).hashCode() : super.getItemId(position);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CheckBoxViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hidden_folder, parent, false), callback);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        CheckBoxViewHolder holder = (CheckBoxViewHolder) rawHolder;
        String folderPath = folders.get(position);

        holder.checkBox.setText(folderPath);
        // Selection is held by position, so if folders is reordered the checked boxes stay on the
        // same rows, not on the same paths.
        holder.checkBox.setChecked(isSelected(position));
    }
}
