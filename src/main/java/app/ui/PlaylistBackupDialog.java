/*
 * Shows a selectable list of playlists for import or backup, chosen by the "KEY_TYPE" argument;
 * anything but "TYPE_IMPORT" is treated as backup for the title and positive button. onCreate
 * reads the type and starts a worker thread with a handler, plus a main-thread handler.
 * onCreateDialog builds the list, the buttons and a DialogShowListener that receives the empty
 * view, progress bar and backup paths. Row taps and the select button change the adapter's
 * selection, after which updateControls syncs the title and buttons. onDestroy stops the worker,
 * and onDismiss clears running.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import app.adapter.PlaylistBackupImportAdapter;
import app.model.MediaItem;
import app.model.Playlist;
import app.playback.DialogShowListener;
import app.playback.MediaActions;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import listener.ItemListener;

public class PlaylistBackupDialog extends DialogFragment implements View.OnClickListener {

    public static final int DEFAULT_ID = 0x0;

    public Context context;
    public AlertDialog dialog;
    /**
     * Read from the arguments in onCreate; it must be non-null before onCreateDialog, since equals
     * is called on it.
     */
    public String type;

    public PlaylistBackupImportAdapter adapter;
    /**
     * While null, the title leaves out the count and the select button stays disabled.
     */
    public ArrayList<MediaItem> selected;
    public Button positiveButton;
    public Button selectButton;
    public TextView statusText;
    public View container;
    public Handler workerHandler;
    public Handler mainHandler;

    /**
     * Counts as a selection for enabling the positive button; onDismiss resets it to false.
     */
    public boolean running;

    /**
     * Playlists passed in for a backup; only their paths are handed on.
     */
    public List<Playlist> playlists;

    public PlaylistBackupDialog() {
    }

    public PlaylistBackupDialog(List<Playlist> playlists) {
        this.playlists = playlists;
    }

    public final String buildTitle() {
        // With 5 items and 2 selected rows this gives "<title> (2/5)"; with selected null only the
        // title is shown.
        int total = selected == null ? 0 : selected.size();
        int selectedItems = adapter.viewModel.selectedPositions.size();
        String title = App.instance.getString(type.equals("TYPE_IMPORT") ? R.string.import_playlists : R.string.backup_playlists);
        String message = selected == null ? String.format(Locale.getDefault(), "%s", title) : String.format(Locale.getDefault(), "%s (%s/%s)", title, selectedItems, total);

        return message;
    }

    public final void updateControls() {
        dialog.setTitle(buildTitle());
        // The positive button is enabled while at least one row is selected, or whenever running
        // is true.
        positiveButton.setEnabled((adapter.viewModel.selectedPositions.size() > 0) || running);

        if ((selected == null) || (selected.size() == 0)) {
            selectButton.setEnabled(false);
        } else {
            selectButton.setEnabled(true);
            // The label offers unselect all when every item is selected, for example 4 of 4, and
            // select all otherwise.
            selectButton.setText((selected.size() == adapter.getSelectedCount()) ? getString(R.string.unselect_all) : getString(R.string.select_all));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View customView = getLayoutInflater().inflate(R.layout.fragment_playlist_backup_import, null);
        selectButton = customView.findViewById(R.id.buttonSelect);
        selectButton.setId(R.id.buttonSelect);
        selectButton.setOnClickListener(this);

        TextView emptyText = customView.findViewById(R.id.textViewRecyclerView);
        ProgressBar progressBar = customView.findViewById(R.id.progressBarRecyclerview);
        adapter = new PlaylistBackupImportAdapter(this);
        adapter.setHasStableIds(true);

        // For a backup, every given playlist path is collected up front and passed to the show
        // listener, which matches the listed playlists by path. For an import, or when no list was given, the set stays empty.
        LinkedHashSet selectedPlaylists = new LinkedHashSet<>();
        if (type.equals("TYPE_BACKUP")) {

            if (playlists != null) {

                // An empty list shows a playlist error and requests dismissal.
                if (playlists.size() == 0) {
                    MediaActions.showPlaylistError(context);
                    this.dismiss();
                }

                for (Playlist playlist : playlists) {
                    selectedPlaylists.add(playlist.path);
                }
            }
        }

        // Only taps are handled: each one toggles its row and refreshes the title and buttons.
        adapter.callback = new ItemListener() {
            @Override
            public void onItemClick(int position) {
                adapter.toggleSelection(position);
                updateControls();
            }

            @Override
            public void onItemRemove(int position) {
            }

            @Override
            public void onItemLongClick(View anchor, int position) {
            }

            @Override
            public void onActionEvent(int type, Object data) {
            }
        };

        AlertDialog.Builder builder;
        if (type.equals("TYPE_IMPORT")) {
            builder = new AlertDialog.Builder(context);
            builder.setPositiveButton(App.instance.getString(R.string.import_string), null);
        } else {
            builder = new AlertDialog.Builder(context);
            builder.setPositiveButton(App.instance.getString(R.string.backup), null);
        }

        // Close button - Dismiss
        builder.setNegativeButton(App.instance.getString(R.string.close), null);
        // adapter already exists at this point, which buildTitle needs in order to read the
        // selection size.
        String message = buildTitle();

        // Set the title preemptively
        builder.setTitle(message);

        // Set the dialog
        dialog = builder.create();
        adapter.setHasStableIds(true);

        container = customView.findViewById(R.id.recyclerViewContainer);
        RecyclerView recyclerView = customView.findViewById(R.id.recyclerView);
        final LinearLayoutManager linearLayout = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayout);
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);
        // Fixed size is off since the row count can change.
        recyclerView.setHasFixedSize(false);
        recyclerView.setVerticalScrollBarEnabled(true);

        statusText = customView.findViewById(R.id.textViewStatus);

        dialog.setView(customView);
        // The show listener receives the empty view, the progress bar and the collected paths for
        // use once the dialog is shown.
        dialog.setOnShowListener(new DialogShowListener(this, emptyText, progressBar, selectedPlaylists));
        // The dialog starts with no rows selected.
        adapter.clearSelection();
        return dialog;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.buttonSelect) {
            int itemCount = this.adapter.getItemCount();
            // There is nothing to select in an empty list, so the click is ignored.
            if (itemCount == 0) {
                return;
            }

            // Toggles all rows: with 4 rows and 4 selected it clears, and with 2 selected it
            // selects the first 4, which is every row.
            if (itemCount == this.adapter.getSelectedCount()) {
                this.adapter.clearSelection();
            } else {
                this.adapter.selectFirstN(itemCount);
            }
            updateControls();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            type = getArguments().getString("KEY_TYPE");
        }

        // getContext is valid here because the fragment is attached before onCreate.
        context = getContext();

        // The worker thread is named after the class. workerHandler runs tasks on that thread, and
        // mainHandler posts to the main thread, where view updates must run.
        HandlerThread thread = new HandlerThread(getClass().getName());
        thread.start();
        workerHandler = new Handler(thread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        // Drops queued worker tasks so none run after the fragment is destroyed, then ends the
        // worker thread started in onCreate.
        workerHandler.removeCallbacksAndMessages(null);
        workerHandler.getLooper().quit();
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, so running is false again after this point.
        running = false;
        super.onDismiss(dialog);
    }

}
