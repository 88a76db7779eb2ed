/*
 * Shows one folder's contents as a list and sends taps and long presses to playback, navigation,
 * selection and context-menu actions. onCreate settles the folder path, taking it from the
 * fragment arguments when there are any and from the stored base folder path otherwise, and looks
 * the folder up. onCreateView then builds the adapter, a selection bar bound to that same adapter,
 * and the list, and registers observers on shared app data for the view's lifetime. The parent
 * must be a FoldersContainerFragment, because it hosts the selection bar, supplies the app bar for
 * the fast scroller and receives this folder as its current one.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MediaListAdapter;
import app.compat.DispatchingCallback;
import app.list.ListItem;
import app.model.ActionRequest;
import app.model.Folder;
import app.playback.MediaActions;
import app.playback.UiConstants;
import app.scroll.FastScroller;
import listener.ItemListener;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

public class FolderFragment extends Fragment implements ItemListener {

    public Context context;

    /**
     * Path of the shown folder, set in onCreate and used as the key for looking the folder up.
     */
    public String folderId;

    public ProgressBar progressBar;
    public TextView emptyText;

    public SelectionBarFragment selectionFragment;
    public FoldersContainerFragment parentFragment;
    public MediaListAdapter adapter;

    /**
     * Folder found under folderId. It stays null when no arguments were given, and then
     * onCreateView hands no folder to the container.
     */
    public Folder pendingFolder;

    @Override
    public final void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The base path is only a default. Arguments, when present, overwrite it even if the key
        // is absent, and Bundle.getString then leaves folderId null.
        if (folderId == null) {
            folderId = UiConstants.baseFolderPath;
        }

        Bundle b = getArguments();

        if (b != null) {
            folderId = b.getString("com.lorleto.airplayer.EXTRA_FOLDER_ID");
            pendingFolder = MediaActions.getItemByKey(folderId);
        }

        // The cast is needed because later steps call the container's own methods. Hosting this
        // fragment under any other parent fails here with a ClassCastException.
        parentFragment = (FoldersContainerFragment) getParentFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_folder, container, false);

        adapter = new MediaListAdapter(this,this, true);
        // Stable ids let RecyclerView keep row views and animations tied to the same items across
        // data changes, which holds only while the adapter returns a distinct id per item.
        adapter.setHasStableIds(true);

        // The bar shares this adapter, so its selection state and the list stay in step.
        // onItemClick, onItemRemove and onActionEvent all reach the selection through it.
        selectionFragment = new SelectionBarFragment(adapter);

        MediaActions.showSelectionFragment(parentFragment,selectionFragment);

        final RecyclerView recyclerView = v.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(true);
        // A fixed size tells RecyclerView that adapter changes never change its own bounds, so it
        // can skip a full relayout on each update.
        recyclerView.setHasFixedSize(true);

        // The fast scroller needs the container's app bar, which exists only once the container's
        // view has been created; otherwise no scroller is attached.
        if (parentFragment.getView() != null) {
            new FastScroller(recyclerView, v.findViewById(R.id.scrollBar), parentFragment.getView().findViewById(R.id.appBar));
        }

        emptyText = v.findViewById(R.id.textViewRecyclerView);
        progressBar = v.findViewById(R.id.progressBarRecyclerview);

        // Binding to the view lifecycle removes these observers when the view is destroyed, so
        // recreating the view does not pile up duplicates.
        App.instance.folders.observe(getViewLifecycleOwner(), new ObserverWrapper(this,0));
        App.instance.queuePosition.observe(getViewLifecycleOwner(), new DispatchingCallback(this,5));
        App.instance.playing.observe(getViewLifecycleOwner(), new ObserverWrapper(this,1));

        if (pendingFolder != null) {
            // The container shows the folder's path and stores it as the new base folder.
            parentFragment.setCurrentFolder(pendingFolder);
        }

        return v;
    }

    @Override
    public final void onItemLongClick(View v, int position) {

        // Builds a context-menu request for the pressed row alone, anchored on that row's view.
        // positions is a one-element set, fromSelection is false, and each category list starts
        // empty.
        ActionRequest request = new ActionRequest();
        request.context = context;
        request.anchorView = v;
        request.listener = this;
        request.items = adapter.items;
        request.positions = new LinkedHashSet<>(Collections.singletonList(position));
        request.fromSelection = false;
        request.sourceType = 14;
        request.playlist = null;
        request.playlistTracks = null;
        request.albums = new ArrayList<>();
        request.artists = new ArrayList<>();
        request.genres = new ArrayList<>();
        request.folders = new ArrayList<>();
        request.playlists = new ArrayList<>();
        request.tracks = new ArrayList<>();

        MediaActions.showContextMenu(request);
    }

    @Override
    public final void onItemClick(int position) {

        // While at least one row is selected, a tap only toggles that row and never starts
        // playback or navigation.
        if (adapter.getSelectedCount() > 0) {

            selectionFragment.toggleItem(position);
            return;
        }

        ListItem item = adapter.items.get(position);

        switch (item.getType()) {

            // Track: play the folder's tracks starting at this one.
            case 1:

                // Subfolders are listed before tracks, so subtracting the subfolder count turns a
                // row position into a track index. For example, with 3 subfolders a tap on row 5
                // starts playback at track 2.
                int foldersSize = pendingFolder.subfolders.size();

                MediaActions.playTracks(context, pendingFolder.tracks, position - foldersSize);
                break;

            // Folder: open it.
            case 5:

                Folder folder = ((Folder) item);

                MediaActions.openFolder(context, parentFragment, folder.path);
                break;
        }
    }

    @Override
    public final void onItemRemove(int position) {

        // Toggling through the bar also refreshes its count and visibility.
        selectionFragment.toggleItem(position);
    }

    @Override
    public final void onActionEvent(int action, Object object) {

        // The selection bar's more button sends action 2 with a null object.
        switch (action) {

            // Show the context menu for the selected items.
            case 2: {

                ActionRequest request = new ActionRequest();
                request.context = context;
                // The request is anchored on the bar's more button rather than on a row.
                request.anchorView = selectionFragment.moreButton;
                request.listener = this;
                request.items = adapter.items;
                // This is the view model's own set, not a copy, so the request sees the selection
                // as it is when the menu acts on it.
                request.positions = adapter.viewModel.selectedPositions;
                request.fromSelection = true;
                request.sourceType = 14;
                request.playlist = null;
                request.playlistTracks = null;
                request.albums = new ArrayList<>();
                request.artists = new ArrayList<>();
                request.genres = new ArrayList<>();
                request.folders = new ArrayList<>();
                request.playlists = new ArrayList<>();
                request.tracks = new ArrayList<>();

                MediaActions.showContextMenu(request);
                break;
            }

            // Clear the current selection.
            case 3:

                selectionFragment.clearSelection();
                break;
        }
    }
}
