package app.ui;

import androidx.lifecycle.Observer;

import app.list.ListItem;
import app.model.Folder;
import app.playback.PlaybackHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Lets one class serve two LiveData observers, chosen by selector.
 */
public final class ObserverWrapper implements Observer {

    public final int selector;
    public final RenameDialogListener owner;

    // selector 0 receives the folder map, any other selector the playing state
    @Override public final void onChanged(Object obj) {

        switch (this.selector) {
            case 0:
                RenameDialogListener renameDialogListener = this.owner;

                // The map is keyed by folder path. If the path is missing or blank, the header is
                // cleared and the list is left as it was.
                renameDialogListener.folder = (Folder) ((LinkedHashMap) obj).get(renameDialogListener.folderPath);

                if (renameDialogListener.folder == null || renameDialogListener.folderPath.trim().isEmpty()) {
                    renameDialogListener.folderHeader.clear();
                }
                else {
                    renameDialogListener.folderHeader.bind(renameDialogListener.folder);

                    Folder createdFolder = renameDialogListener.folder;
                    ArrayList<ListItem> items = new ArrayList<>();
                    // Unsorted entries are listed before subfolders.
                    items.addAll(createdFolder.unsorted);
                    items.addAll(createdFolder.folders);
                    renameDialogListener.adapter.submitList(items);

                    PlaybackHelper.updateEmptyState(renameDialogListener.adapter.getItemCount(), renameDialogListener.emptyText, renameDialogListener.progressBar);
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
    public ObserverWrapper(RenameDialogListener renameDialogListener, int obj) {
        this.selector = obj;
        this.owner = renameDialogListener;
    }
}
