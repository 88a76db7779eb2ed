/*
 * Reacts to change keys for the folder screen. While the fragment is paused the key is stored in
 * expandedFolders and nothing else runs. Otherwise a folders key redraws the folder list from the
 * player state. A queue-index key walks the adapter items in order and moves the selection mark
 * onto the rows whose track id matches the player's current track. Any other key is ignored.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.airplayer.R;
import media.player.app.model.FolderEntry;
import app.ui.adapter.LibraryAdapter;
import callback.StringCallback;

import java.util.ArrayList;

public class FolderListener implements StringCallback {

    public final FolderFragment fragment;

    public FolderListener(FolderFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void accept(String key) {
        // Add request to pending requests if the fragment is stopped
        if (fragment.paused) {
            fragment.expandedFolders.add(key);
            return;
        }

        switch (key) {
            case "LISTENER_FOLDERS":
                fragment.showFolders(fragment.playerState.folders, false);
                break;
            case "LISTENER_QUEUE_INDEX":
                final LibraryAdapter adapter = fragment.adapter;
                // With no attached RecyclerView there are no rows to update, so the queue-index
                // key does nothing.
                if (adapter.recyclerView != null) {
                    final long trackId = adapter.player.currentTrackId;
                    int index = 0;

                    // Iterates over a copy of the items, and index counts along with it so each
                    // item lines up with its adapter position.
                    for (final FolderEntry item : new ArrayList<>(adapter.items)) {
                        final RecyclerView.b0 baseHolder = adapter.recyclerView.G(index);

                        if (baseHolder != null) {
                            if (baseHolder.g == R.id.item_view_type_track) {
                                final LibraryAdapter.TrackHolder holder = (LibraryAdapter.TrackHolder) adapter.recyclerView.G(index);

                                // The old mark is cleared before the new one is set, so a row that
                                // keeps the current track is unmarked and then marked again.
                                if (adapter.checkedPositions.get(index))
                                    adapter.unmarkSelected(holder);

                                if ((item.track.id == trackId))
                                    adapter.markSelected(holder);
                            }
                        } else if (adapter.checkedPositions.get(index))
                            adapter.notifyItemChanged(index);

                        index++;
                    }
                }
                break;
        }
    }
}
