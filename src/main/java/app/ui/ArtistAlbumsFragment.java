/*
 * Shows the albums of one artist inside ArtistActivity; the artist's ID comes from the fragment
 * arguments. LoadAlbumsTask first queries the list off the main thread. After that, an
 * ArtistAlbumsListener registered in appState.listeners refreshes it whenever a tracks event
 * arrives. The shown list lives in AlbumsViewModel and events received while stopped live in
 * EventViewModel; both are scoped to this fragment, so they outlast configuration changes.
 * showAlbums closes the activity when the artist has no albums, and otherwise updates the grid,
 * the activity's album count and its tab titles.
 */
package app.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Album;
import app.music.query.AlbumQuery;
import app.playback.Connectivity;
import app.playback.PlaybackHelper;
import app.player.AppSettings;
import app.ui.adapter.AlbumAdapter;
import app.viewmodel.AlbumsViewModel;
import app.viewmodel.EventViewModel;
import callback.StringCallback;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.lorleto.airplayer.activity.ArtistActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ArtistAlbumsFragment extends Fragment {

    public AlbumsViewModel albumsViewModel;
    public EventViewModel queueViewModel;

    public AlbumAdapter adapter;
    public TextView warningView;
    public AppSettings appState = AppSettings.getInstance();

    public StringCallback listener;
    public long artistId;

    public boolean stopped;

    public Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();

        //Setup Albums ViewModel
        albumsViewModel = new ViewModelProvider(this).get(AlbumsViewModel.class);

        //Setup EventViewModel
        queueViewModel = new ViewModelProvider(this).get(EventViewModel.class);

        //Get Arguments
        Bundle bundle = getArguments();
        // With arguments but no "KEY_ARTIST_ID", the ID is -1; with no arguments at all, it keeps
        // the field default of 0.
        if (bundle != null)
            artistId = bundle.getLong("KEY_ARTIST_ID", -1L);

        //Initialize Album Adapter
        adapter = new AlbumAdapter(context, R.id.fragment_artist_albums, albumsViewModel.albums);
        // Declared here, before onCreateView attaches the adapter, which RecyclerView requires.
        adapter.setHasStableIds(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_1, container, false);

        //Initialize RecyclerView
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setItemAnimator(null);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(context, PlaybackHelper.getColumnCount(context, 480)));
        // The adapter already holds albumsViewModel.albums, so a recreated view shows the last
        // list at once while LoadAlbumsTask queries again.
        recyclerView.setAdapter(adapter);

        //Initialize Warning TextView
        warningView = rootView.findViewById(R.id.text_view_warning);
        PlaybackHelper.showPermissionError(context, warningView);

        //Get Albums From MediaStore (async)
        new LoadAlbumsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //Add Listener
        // A view created again (back stack, pager) replaces the listener of the earlier view.
        appState.listeners.remove(listener);
        listener = new ArtistAlbumsListener(this);
        appState.listeners.add(listener);

        //Load Data From MediaStore
        if (Connectivity.isGranted() && !appState.tracksLoaded)
            PlaybackHelper.loadPlaylists();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering drops appState's reference to this fragment, so later events no longer
        // reach it.
        appState.listeners.remove(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag lets ArtistAlbumsListener apply events directly until onStop.
        stopped = false;

        //Handle Pending Events
        PlaybackHelper.sortedForEach(listener, queueViewModel.pendingEvents);
    }

    @Override
    public void onStop() {
        super.onStop();
        // While this flag is set, ArtistAlbumsListener queues events in
        // queueViewModel.pendingEvents.
        stopped = true;
    }

    //Show The Artist's Albums
    public void showAlbums(List<Album> albums) {

        //If The Artist Has No Albums, Close Activity
        if (albums.size() < 1) {
            // An empty result ends the whole activity rather than showing an empty grid; the
            // return skips every view update below.
            getActivity().finish();
            return;
        }

        //Reset Selection
        adapter.clearSelection();

        //Notify Adapter Of Changed Data Set
        final ArrayList<Album> newAlbums = new ArrayList<>(albums);
        // Storing the copy in the ViewModel lets a recreated fragment build its adapter from the
        // last shown list.
        albumsViewModel.albums = newAlbums;
        adapter.updateAlbums(newAlbums);

        //Update The Album Count In The Artist Activity
        ArtistActivity artistActivity = (ArtistActivity) context;
        // The host context is taken to be an ArtistActivity; a null context skips the count
        // update.
        if (artistActivity != null) {
            int albumCount = newAlbums.size();
            // The album count goes into slot 1 of the activity's counts; for example, 4 albums set
            // that slot to 4 before updateTabTitles redraws the tabs.
            artistActivity.viewModel.counts.set(1, albumCount);
            artistActivity.updateTabTitles();
        }

        //Update Album Count Text
        if (appState.albumsLoaded)
            PlaybackHelper.updateEmptyState(context,
                    warningView,
                    newAlbums.size(),
                    App.instance.getString(R.string.albums),
                    true);
    }

    //Get Albums From MediaStore
    public static class LoadAlbumsTask extends AsyncTask<Void, Void, List<Album>> {

        /**
         * Weak, so a pending query does not keep a destroyed fragment in memory.
         */
        public WeakReference<ArtistAlbumsFragment> fragmentRef;

        public LoadAlbumsTask(ArtistAlbumsFragment fragment) {
            super();
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public List<Album> doInBackground(Void... voids) {
            // Runs on a worker thread; if the fragment has already been collected, the task
            // returns null without querying.
            ArtistAlbumsFragment fragment = fragmentRef.get();
            if (fragment == null)
                return null;
            return AlbumQuery.getAlbumsByArtist(fragment.artistId);
        }

        @Override
        public void onPostExecute(List<Album> albums) {
            super.onPostExecute(albums);

            // Runs on the main thread; the albums reach the views only if the fragment is still
            // referenced and still added to its activity.
            ArtistAlbumsFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded()) {
                fragment.showAlbums(albums);
            }
        }
    }
}
