/*
 * Lists the folders hidden from the library and lets the user select some or all of them and
 * remove them from the hidden set. Taps toggle selection in the adapter, and each selection change
 * ends in updateRemoveButton, which enables the remove button only while something is selected.
 * The list is fed by observing the app's hidden folders for the view's lifetime, and that callback
 * also receives the empty-text and progress views. Long presses, item removals and action events
 * have no effect here.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.HiddenFolderAdapter;
import app.playback.MediaActions;
import listener.ItemListener;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import java.util.ArrayList;

public class HiddenFoldersFragment extends Fragment implements View.OnClickListener, ItemListener {

    public Context context;

    public ImageView selectAllButton;
    public Button removeButton;

    public HiddenFolderAdapter hiddenAdapter;

    @Override
    public final void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_hidden_folders, container, false);

        v.findViewById(R.id.imageViewBack).setId(R.id.imageViewBack);
        v.findViewById(R.id.imageViewBack).setOnClickListener(this);

        selectAllButton = v.findViewById(R.id.imageViewSelectAll);
        selectAllButton.setId(R.id.imageViewSelectAll);
        selectAllButton.setOnClickListener(this);

        removeButton = v.findViewById(R.id.buttonRemoveHiddenFolders);
        removeButton.setId(R.id.buttonRemoveHiddenFolders);
        removeButton.setOnClickListener(this);

        final RecyclerView recyclerView = v.findViewById(R.id.recyclerView);

        hiddenAdapter = new HiddenFolderAdapter(this,this);
        hiddenAdapter.setHasStableIds(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(hiddenAdapter);
        // Nested scrolling and fixed size are both off, so the list's own height can change as
        // hidden folders are added or removed.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(false);
        recyclerView.setVerticalScrollBarEnabled(true);

        TextView emptyText = v.findViewById(R.id.textViewRecyclerView);
        ProgressBar progressBar = v.findViewById(R.id.progressBarRecyclerview);

        // The empty-text and progress views go only to the callback; this fragment keeps no fields
        // for them.
        App.instance.hiddenFolders.observe(getViewLifecycleOwner(), new ActionCallback(this, emptyText, progressBar, 2));

        return v;
    }

    @Override
    public final void onClick(View v) {

        int id = v.getId();

        if (id == R.id.imageViewBack) {

            ((Activity) context).onBackPressed();

        } else if (id == R.id.buttonRemoveHiddenFolders) {

            // Pressing remove with nothing selected does nothing.
            if (hiddenAdapter.getSelectedCount() == 0) {
                return;
            }

            ArrayList<String> folderPaths = new ArrayList<>();

            // The selected positions are copied into a list before the loop. Each position indexes
            // the adapter's folders list, so position 2 yields the third hidden path.
            ArrayList<Integer> selection = new ArrayList<>(hiddenAdapter.viewModel.selectedPositions);

            for (int index : selection) {

                folderPaths.add(hiddenAdapter.folders.get(index));
            }

            updateRemoveButton();

            // INVISIBLE keeps the button's layout space, so the toolbar does not shift when the
            // list empties.
            selectAllButton.setVisibility(hiddenAdapter.getItemCount() > 0 ? View.VISIBLE : View.INVISIBLE);

            // Removal is requested by path, not by row position.
            MediaActions.removeHiddenFolders(context, folderPaths);

        } else if (id == R.id.imageViewSelectAll) {

            // Select-all works as a toggle and does nothing on an empty list.
            int size = hiddenAdapter.getItemCount();

            if (size == 0) {
                return;
            }

            // With 4 rows and 4 selected, the press clears the selection. With 4 rows and 2
            // selected, it calls selectFirstN with 4.
            if (size == hiddenAdapter.getSelectedCount()) {

                hiddenAdapter.clearSelection();

            } else {

                hiddenAdapter.selectFirstN(size);
            }

            updateRemoveButton();
        }
    }

    @Override
    public final void onItemClick(int position) {

        // Each tap toggles the row and then re-checks whether remove can be pressed.
        hiddenAdapter.toggleSelection(position);

        updateRemoveButton();
    }

    @Override
    public final void onItemRemove(int position) {

    }

    @Override
    public final void onItemLongClick(View v, int position) {

    }

    /**
     * Call this after every selection change so the remove button matches the selection count.
     */
    public final void updateRemoveButton() {

        removeButton.setEnabled(hiddenAdapter.getSelectedCount() > 0);
    }

    @Override
    public final void onActionEvent(int action, Object object) {

    }
}
