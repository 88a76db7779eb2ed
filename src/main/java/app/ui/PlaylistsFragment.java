/*
 * Lists the playlists from App.instance.playlists in one of two modes set by a fragment argument.
 * In browsing mode a tap opens a PlaylistDetailFragment; in add mode a tap adds the tracks given
 * to the constructor to that playlist and closes the screen. The tracks are mirrored into a
 * PlaylistViewModel in onCreate, so a fragment recreated through the empty constructor still has
 * them. The floating buttons start playlist import, playlist backup and a create-playlist dialog.
 * Selection, swipe and long-press handling follow the same SelectionBarFragment and ActionRequest
 * pattern as DetailFragment.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import app.adapter.MediaListAdapter;
import app.library.PlaylistUpdate;
import app.list.ListItem;
import app.model.ActionRequest;
import app.model.Playlist;
import app.model.Track;
import app.playback.DialogShowListener;
import app.playback.ListObserver;
import app.playback.MediaActions;
import app.playback.UiConstants;
import app.scroll.FastScroller;
import app.viewmodel.PlaylistViewModel;
import listener.ItemListener;

public class PlaylistsFragment extends Fragment implements View.OnClickListener, ItemListener {

    public static final int NO_ID = 0;
    /**
     * True when the EXTRA_PLAYLIST_ADD argument is set; it is read in onCreate before onCreateView
     * uses it for the title, the banner and the search button.
     */
    public boolean addMode;
    /**
     * Tracks to add in add mode, set by the one-argument constructor or, after recreation,
     * restored from the view model.
     */
    public List<Track> selectedTracks;
    public Context context;
    public MediaListAdapter adapter;
    public SelectionBarFragment selectionController;

    // Required empty public constructor
    public PlaylistsFragment() {
    }

    /**
     * Tracks passed here live only in this instance until onCreate copies them into the view
     * model.
     */
    public PlaylistsFragment(List<Track> selectedTracks) {
        this.selectedTracks = selectedTracks;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        if (extras != null) {
            addMode = extras.getBoolean("com.lorleto.airplayer.EXTRA_PLAYLIST_ADD");
        }
        // The view model is scoped to this fragment and outlives its recreation. The first
        // creation stores the constructor's tracks in it, and a recreated instance, which came
        // through the empty constructor with null tracks, reads them back.
        PlaylistViewModel model = new ViewModelProvider(this).get(PlaylistViewModel.class);
        if (selectedTracks == null) {
            selectedTracks = model.selectedTracks;
        } else {
            model.selectedTracks = selectedTracks;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playlists, container, false);
        TextView textViewFolderPath = rootView.findViewById(R.id.textViewFolderPath);
        textViewFolderPath.setText(UiConstants.playlistsDirectory);
        TextView textViewTitle = rootView.findViewById(R.id.textViewTitle);
        // In add mode the path line becomes a centred, accent-coloured hint about adding the
        // selected tracks, replacing the directory text set just above.
        if (addMode) {
            textViewTitle.setText(getString(R.string.add_to_playlist));
            textViewFolderPath.setText(getString(R.string.add_selected_tracks_to_playlist));
            textViewFolderPath.setGravity(Gravity.CENTER);
            textViewFolderPath.setTextColor(UiConstants.WHITE_COLOR);
            textViewFolderPath.setBackgroundColor(UiConstants.ACCENT_COLOR);
        } else {
            textViewTitle.setText(getString(R.string.playlists));
        }
        adapter = new MediaListAdapter(this, this, true);
        adapter.setHasStableIds(true);
        selectionController = new SelectionBarFragment(adapter);
        MediaActions.showSelectionFragment(this, selectionController);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setHasFixedSize(true);
        new FastScroller(recyclerView, rootView.findViewById(R.id.scrollBar), rootView.findViewById(R.id.appBar));
        ImageView imageViewBack = rootView.findViewById(R.id.imageViewBack);
        imageViewBack.setId(R.id.imageViewBack);
        imageViewBack.setOnClickListener(this);
        ImageView imageViewSearch = rootView.findViewById(R.id.imageViewSearch);
        imageViewSearch.setId(R.id.imageViewSearch);
        // INVISIBLE hides the search button but keeps its space, and in add mode it gets no click
        // listener.
        if (addMode) {
            imageViewSearch.setVisibility(View.INVISIBLE);
        } else {
            imageViewSearch.setOnClickListener(this);
        }
        FloatingActionButton fabImport = rootView.findViewById(R.id.floatingActionButtonImport);
        fabImport.setId(R.id.floatingActionButtonImport);
        fabImport.setOnClickListener(this);
        FloatingActionButton fabBackup = rootView.findViewById(R.id.floatingActionButtonBackup);
        fabBackup.setId(R.id.floatingActionButtonBackup);
        fabBackup.setOnClickListener(this);
        FloatingActionButton fabAdd = rootView.findViewById(R.id.floatingActionButtonAdd);
        fabAdd.setId(R.id.floatingActionButtonAdd);
        fabAdd.setOnClickListener(this);
        TextView emptyView = rootView.findViewById(R.id.textViewRecyclerView);
        ProgressBar progressBar = rootView.findViewById(R.id.progressBarRecyclerview);
        // The playlists are observed with ListObserver, which is handed this fragment, the empty
        // view and the progress bar.
        App.instance.playlists.observe(getViewLifecycleOwner(), new ListObserver(this, emptyView, progressBar, 2));
        return rootView;
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imageViewBack) {
            ((Activity) context).onBackPressed();
        } else if (id == R.id.imageViewSearch) {
            MediaActions.showFragment((AppCompatActivity) context, new SearchFragment());
        } else if (id == R.id.floatingActionButtonImport) {
            // Every adapter row is cast to Playlist, so this screen's list must hold only
            // playlists; the copy is then handed to the import picker.
            ArrayList<? extends ListItem> items = new ArrayList<>(adapter.items);
            ArrayList<Playlist> playlists = new ArrayList<>();
            for (ListItem li : items) {
                playlists.add((Playlist) li);
            }
            MediaActions.showPlaylistPicker("TYPE_IMPORT", this, playlists);
        } else if (id == R.id.floatingActionButtonAdd) {
            // Dialog with a name field and a hidden error line below it
            Context context = this.context;
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            EditText editText = MediaActions.createEditText(context);
            layout.addView(editText);
            TextView errorView = MediaActions.createTextView(context);
            errorView.setTextColor(UiConstants.RED_700_COLOR);
            errorView.setVisibility(View.GONE);
            layout.addView(errorView);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(App.instance.getString(R.string.create_new_playlist));
            builder.setView(layout);
            // The create button gets no listener here; the dialog, field and error line are handed
            // to DialogShowListener, which runs when the dialog is shown.
            builder.setPositiveButton(App.instance.getString(R.string.create), null);
            builder.setNegativeButton(App.instance.getString(R.string.cancel), null);
            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogShowListener(dialog, editText, errorView, context));
            // Asks for the keyboard to open with the dialog so the name can be typed at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
        } else if (id == R.id.floatingActionButtonBackup) {
            // With rows selected, only those playlists go to the backup picker, in the selection
            // set's iteration order; with none selected the picker gets null. The selection is
            // cleared either way.
            if (adapter.viewModel.selectedPositions.size() > 0) {
                ArrayList<ListItem> items = new ArrayList<>(adapter.items);
                ArrayList<Integer> positions = new ArrayList<>(adapter.viewModel.selectedPositions);
                ArrayList<Playlist> playlists = new ArrayList<>();
                // Positions index the snapshot of adapter rows taken just above.
                for (Integer position : positions) {
                    playlists.add((Playlist) items.get(position.intValue()));
                }
                MediaActions.showPlaylistPicker("TYPE_BACKUP", this, playlists);
            } else {
                MediaActions.showPlaylistPicker("TYPE_BACKUP", this, null);
            }
            selectionController.clearSelection();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A tap while rows are selected only toggles the tapped row.
        if (adapter.getSelectedCount() > 0) {
            selectionController.toggleItem(position);
            return;
        }
        Playlist playlist = (Playlist) adapter.items.get(position);
        // Add mode filters the given tracks, closes this screen, reports the result in a snackbar
        // and queues the playlist save.
        if (addMode) {
            List<Track> tracks = new ArrayList<>(selectedTracks);
            int i = tracks.size();
            // Walking backwards lets remove(i) drop an entry without shifting the ones not yet
            // checked: for [a, null, b] it keeps b, removes null and keeps a, giving [a, b]. Null
            // tracks and tracks no longer in the library are dropped.
            while (--i >= 0) {
                Track track = tracks.get(i);
                if (track == null || !MediaActions.isTrackInLibrary(track.id)) {
                    tracks.remove(i);
                }
            }
            ((Activity) context).onBackPressed();
            int count = tracks.size();
            String message;
            // Exactly one track is named in the message; any other count, including 0, uses the
            // count form.
            if (count == 1) {
                message = String.format(Locale.getDefault(),
                        "'%s' " + App.instance.getString(R.string.added_to_playlist_lower) + " '%s'",
                        (String) tracks.get(0).title, (String) playlist.title);
            } else {
                message = String.format(Locale.getDefault(),
                        "%s " + App.instance.getString(R.string.tracks_added_to_playlist_lower) + " '%s'",
                        Integer.valueOf(count), (String) playlist.title);
            }
            MediaActions.showSnackbar(context, message).show();
            // Pending saves are cancelled before this one is submitted, and ActionCallback variant
            // 3 is given the playlist and the filtered tracks.
            MediaActions.playlistSaveQueue.cancelAll();
            MediaActions.playlistSaveQueue.submit(new PlaylistUpdate(playlist, tracks), new ActionCallback(this, playlist, tracks, 3));
        } else {
            Fragment fragment = new PlaylistDetailFragment();
            Bundle bundle = new Bundle();
            // The detail screen gets the playlist id (its path, the key of App.playlists) through
            // its arguments, which a recreated fragment keeps.
            bundle.putString("com.lorleto.airplayer.EXTRA_PLAYLIST_ID", playlist.path);
            fragment.setArguments(bundle);
            MediaActions.showFragment((AppCompatActivity) context, fragment);
        }
    }

    @Override
    public final void onItemRemove(int position) {
        // Swipe-to-remove does nothing in add mode; elsewhere it toggles the row's selection.
        if (addMode) {
            return;
        }
        selectionController.toggleItem(position);
    }

    @Override
    public final void onItemLongClick(View view, int position) {
        // Same single-row request as DetailFragment builds, except that it also carries this
        // fragment and leaves playlist and playlistTracks at their defaults.
        ActionRequest menuRequest = new ActionRequest();
        menuRequest.context = context;
        menuRequest.anchorView = view;
        menuRequest.fragment = this;
        menuRequest.items = adapter.items;
        menuRequest.positions = new LinkedHashSet<>(Collections.singletonList(Integer.valueOf(position)));
        menuRequest.fromSelection = false;
        menuRequest.sourceType = 15;
        menuRequest.listener = this;
        menuRequest.albums = new ArrayList<>();
        menuRequest.artists = new ArrayList<>();
        menuRequest.playlists = new ArrayList<>();
        menuRequest.folders = new ArrayList<>();
        menuRequest.genres = new ArrayList<>();
        menuRequest.tracks = new ArrayList<>();
        MediaActions.showContextMenu(menuRequest);
    }

    @Override
    public final void onActionEvent(int action, Object request) {
        // Action 2 opens the menu for the current selection on the selection bar's more button,
        // passing the live selection set; action 3 clears the selection; other actions do nothing.
        switch (action) {
            case 2:
                ActionRequest menuRequest = new ActionRequest();
                menuRequest.context = context;
                menuRequest.anchorView = selectionController.moreButton;
                menuRequest.fragment = this;
                menuRequest.items = adapter.items;
                menuRequest.positions = adapter.viewModel.selectedPositions;
                menuRequest.fromSelection = true;
                menuRequest.sourceType = 15;
                menuRequest.listener = this;
                menuRequest.albums = new ArrayList<>();
                menuRequest.artists = new ArrayList<>();
                menuRequest.playlists = new ArrayList<>();
                menuRequest.folders = new ArrayList<>();
                menuRequest.genres = new ArrayList<>();
                menuRequest.tracks = new ArrayList<>();
                MediaActions.showContextMenu(menuRequest);
                break;
            case 3:
                selectionController.clearSelection();
                break;
        }
    }
}
