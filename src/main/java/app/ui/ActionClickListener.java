/*
 * Handles taps on the playlist backup dialog's positive button. The first tap hides the selection
 * controls and relabels the button Cancel. It then collects the selected backup items and posts
 * them to the dialog's worker handler as a PendingTask. A tap while the dialog is running clears
 * its running flag and hides the button. The listener keeps no state beyond the target and action
 * id it was given.
 */
package app.ui;

import android.view.View;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import app.fragment.PendingTask;
import app.model.MediaItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * actionId chooses the behaviour. 0 starts or cancels the backup dialog's work. The target type
 * must match.
 */
public final class ActionClickListener implements View.OnClickListener {
    public ActionClickListener(Object target, int actionId) {
        this.actionId = actionId;
        this.targetObject = target;
    }

    public void onClick(View v) {
        switch (this.actionId) {
            case 0:
                PlaylistBackupDialog dialog = (PlaylistBackupDialog) this.targetObject;
                // The select button and list container are hidden on either tap, so the selection
                // cannot be changed once work has been started.
                dialog.selectButton.setEnabled(false);
                dialog.selectButton.setVisibility(8);
                dialog.container.setVisibility(8);
                dialog.positiveButton.setText(dialog.getString(R.string.cancel));
                // The first tap starts the work and sets running. A later tap on the button, now
                // labelled Cancel, clears the flag and hides it.
                if (dialog.running) {
                    dialog.running = false;
                    dialog.positiveButton.setEnabled(false);
                    dialog.positiveButton.setVisibility(8);
                } else {
                    dialog.dialog.setTitle(App.instance.getString(
                            dialog.type.equals("TYPE_IMPORT") ? R.string.importing_playlists :
                                    R.string.backing_up_playlists));
                    ArrayList<MediaItem> selected = new ArrayList();
                    // The positions are copied into an insertion-ordered set, so items are
                    // collected in selection order. Each position must be a valid index into the
                    // adapter's backups, or get throws.
                    Iterator iterator = (new LinkedHashSet(dialog.adapter.viewModel.selectedPositions)).iterator();

                    while (iterator.hasNext()) {
                        int position = (Integer) iterator.next();
                        selected.add((MediaItem) dialog.adapter.backups.get(position));
                    }
                    dialog.running = true;
                    dialog.adapter.clearSelection();
                    // All queued callbacks on both handlers are removed before posting, so earlier
                    // queued work does not run alongside the new task.
                    dialog.mainHandler.removeCallbacksAndMessages(null);
                    dialog.workerHandler.removeCallbacksAndMessages(null);
                    dialog.workerHandler.post(new PendingTask(dialog, selected, 3));
                }
                break;
        }

    }

    public final int actionId;
    public final Object targetObject;
}
