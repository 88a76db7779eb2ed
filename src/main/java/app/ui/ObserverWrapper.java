package app.ui;

import androidx.lifecycle.Observer;

import app.list.ListItem;
import app.model.Folder;
import app.playback.MediaActions;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Lets one class serve two LiveData observers, chosen by selector.
 */
public final class ObserverWrapper implements Observer {

    public final int selector;
    public final FolderFragment owner;

    // selector 0 receives the folder map, any other selector the playing state
    @Override public final void onChanged(Object obj) {

        switch (this.selector) {
            case 0:
                FolderFragment renameDialogListener = this.owner;

                // The map is keyed by folder path. If the path is missing or blank, the header is
                // cleared and the list emptied, so no row of a folder gone from the library is tapped.
                renameDialogListener.pendingFolder = (Folder) ((LinkedHashMap) obj).get(renameDialogListener.folderId);

                if (renameDialogListener.pendingFolder == null || renameDialogListener.folderId.trim().isEmpty()) {
                    renameDialogListener.parentFragment.setCurrentFolder(null);
                    renameDialogListener.adapter.submitList(new ArrayList<ListItem>());
                    MediaActions.showEmptyState(renameDialogListener.adapter.getItemCount(), renameDialogListener.emptyText, renameDialogListener.progressBar);
                }
                else {
                    renameDialogListener.parentFragment.setCurrentFolder(renameDialogListener.pendingFolder);

                    Folder createdFolder = renameDialogListener.pendingFolder;
                    ArrayList<ListItem> items = new ArrayList<>();
                    // Subfolders are listed before the folder's tracks (FolderFragment.onItemClick
                    // counts on that order).
                    items.addAll(createdFolder.subfolders);
                    items.addAll(createdFolder.tracks);
                    renameDialogListener.adapter.submitList(items);

                    MediaActions.showEmptyState(renameDialogListener.adapter.getItemCount(), renameDialogListener.emptyText, renameDialogListener.progressBar);
                }
                return;
            default:
                this.owner.adapter.setPlayingState((Boolean) obj,
                        this.owner.adapter.items, false);
                return;
        }
    }

    /**
     * obj is the selector. 0 means the folder map; any other value means the playing state.
     */
    public ObserverWrapper(FolderFragment renameDialogListener, int obj) {
        this.selector = obj;
        this.owner = renameDialogListener;
    }
}
