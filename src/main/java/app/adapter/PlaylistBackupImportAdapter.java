/*
 * Lists backup entries as checkbox rows showing each entry's title and path, checked from the
 * position-based selection in SelectableAdapter. It passes no listener, so holders get null, and a
 * null backups list shows no rows.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.holder.CheckBoxTitleViewHolder;

import com.lorleto.airplayer.R;

import java.util.List;

import app.model.MediaItem;

public final class PlaylistBackupImportAdapter extends SelectableAdapter {
    public List<MediaItem> backups;

    public PlaylistBackupImportAdapter(Fragment fragment) {
        super(fragment, null);
    }

    @Override
    public final int getItemCount() {
        return backups == null ? 0 : backups.size();
    }

    @Override
    public final long getItemId(int position) {
        // Stable ids come from the path's hashCode, so two entries with the same path share an id.
        return hasStableIds() ? backups.get(position).path.hashCode() : super.getItemId(position);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CheckBoxTitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist_backup_import, parent, false), callback);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        CheckBoxTitleViewHolder holder = (CheckBoxTitleViewHolder) rawHolder;
        MediaItem backupEntry = backups.get(position);

        // Selection is per position, so reordering backups leaves the checks on the same rows.
        holder.checkBox.setChecked(isSelected(position));
        holder.title.setText(backupEntry.title);
        holder.subtitle.setText(backupEntry.path);
    }
}
