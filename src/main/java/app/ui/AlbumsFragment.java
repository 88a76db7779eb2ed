/*
 * Shows the shared album list from AppSettings in a grid and keeps it current through a
 * string-event listener registered in appState.listeners. onCreate builds the adapter over
 * appState.albums. onCreateView wires up the RecyclerView and the warning text, shows the albums
 * and registers an AlbumsListener. While the fragment is stopped, the listener parks events in
 * pendingEvents, and onResume hands them back, together with the listener, to
 * PlaybackHelper.sortedForEach. onDestroy unregisters the listener so the shared settings object
 * stops calling into this fragment.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Album;
import app.playback.Connectivity;
import app.playback.PlaybackHelper;
import app.player.AppSettings;
import app.ui.adapter.AlbumAdapter;
import callback.StringCallback;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class AlbumsFragment extends Fragment {

    public AlbumAdapter adapter;
    public TextView warningView;
    public AppSettings appState = AppSettings.getInstance();

    public boolean stopped;
    public StringCallback listener;
    /**
     * Holds events that arrive while the fragment is stopped; because it is a set, a repeated
     * event is kept once, in first-arrival order.
     */
    public LinkedHashSet<String> pendingEvents = new LinkedHashSet<>();

    public Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();

        //Initialize Album Adapter
        adapter = new AlbumAdapter(context, R.id.fragment_albums, appState.albums);
        // Stable IDs must be declared before the adapter is attached to a RecyclerView, and that
        // happens later, in onCreateView.
        adapter.setHasStableIds(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_1, container, false);

        //Initialize RecyclerView
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        // With no item animator, data-set updates redraw without change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(context, PlaybackHelper.getColumnCount(context, 480)));
        recyclerView.setAdapter(adapter);

        //Initialize Warning TextView
        warningView = rootView.findViewById(R.id.text_view_warning);
        PlaybackHelper.showPermissionError(context, warningView);

        //Show Albums
        showAlbums(appState.albums);

        //Add Listener
        // A view created again (back stack, pager) replaces the listener of the earlier view.
        appState.listeners.remove(listener);
        listener = new AlbumsListener(this);
        // The listener is registered before the load below is started, so events raised by that
        // load can reach this view.
        appState.listeners.add(listener);

        //Load Data
        if (Connectivity.isGranted() && !appState.tracksLoaded)
            PlaybackHelper.loadPlaylists();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the listener drops the shared object's reference to this fragment; otherwise
        // events would keep reaching a destroyed fragment.
        appState.listeners.remove(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag here means the listener applies events directly from now until onStop
        // sets it again.
        stopped = false;

        //Handle Pending Events
        PlaybackHelper.sortedForEach(listener, pendingEvents);
    }

    @Override
    public void onStop() {
        super.onStop();
        // From here until onResume, AlbumsListener queues events instead of updating views.
        stopped = true;
    }

    public final void showAlbums(List<Album> albums) {
        // The selection is cleared first because the positions it refers to may not match the new
        // list.
        adapter.clearSelection();

        //Notify Adapter Of Changed Data Set
        final ArrayList<Album> newAlbums = new ArrayList<>(albums);
        // The adapter gets its own list copy, so later changes to appState.albums reach it only
        // through the next showAlbums call. The count text below is touched only once albumsLoaded
        // is set, so a list shown before loading ends produces no empty-state message.
        adapter.updateAlbums(newAlbums);

        //Update The Album Count Text
        if (appState.albumsLoaded)
            PlaybackHelper.updateEmptyState(context,
                    warningView,
                    newAlbums.size(),
                    App.instance.getString(R.string.albums),
                    true);
    }

}
