/*
 * Shows one album's tracks and keeps them current. The album id and title come from the fragment
 * arguments, and AlbumTracksLoader filters and sorts the shared track list off the main thread
 * before handing it to showTracks. An AlbumStateListener on appState.listeners reacts to track and
 * queue changes. While the fragment is stopped it queues those events in the view model, and
 * onResume replays them. The toolbar carries the album menu handled by AlbumMenuListener and, when
 * Play Services are available, the Cast button.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Track;
import app.playback.Connectivity;
import app.playback.PlaybackHelper;
import app.playback.comparator.TrackComparator;
import app.player.AppSettings;
import app.tasks.ProcessTracksTask;
import app.ui.adapter.TrackAdapter;
import app.viewmodel.AlbumTracksViewModel;
import app.viewmodel.EventViewModel;
import callback.StringCallback;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlbumFragment extends Fragment
{

    public Context context;
    public AppSettings appState;

    public TrackAdapter adapter;
    public AlbumTracksViewModel tracksViewModel;
    public EventViewModel eventViewModel;

    public TextView warningView;
    public Toolbar toolbar;

    public long albumId;
    public String albumTitle;

    public CastContext castContext;
    public StringCallback listener;
    /**
     * True between onStop and onResume; while it is set the listener queues events instead of
     * handling them.
     */
    public boolean stopped;

    public AlbumFragment()
    {
        this.appState = AppSettings.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.context = getContext();

        this.tracksViewModel = new ViewModelProvider(this).get(AlbumTracksViewModel.class);
        this.eventViewModel = new ViewModelProvider(this).get(EventViewModel.class);

        //noinspection ConstantConditions
        if (getArguments() != null) {
            // A missing id key gives -1 and missing arguments leave 0; whatever the id, an album
            // with no matching tracks makes showTracks finish the activity.
            albumId = getArguments().getLong("KEY_ALBUM_ID", -1);
            albumTitle = getArguments().getString("KEY_ALBUM_TITLE");
        }

        // The adapter starts from the view model's list, so tracks shown before a configuration
        // change reappear before the loader finishes.
        this.adapter = new TrackAdapter(context, R.id.fragment_album, tracksViewModel.tracks);
        this.adapter.setHasStableIds(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_3, container, false);

        this.toolbar = layout.findViewById(R.id.toolbar);
        this.toolbar.setNavigationIcon(R.drawable.icon_arrow_back_black);

        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).onBackPressed();
            }
        });

        this.toolbar.setTitle(albumTitle);
        this.toolbar.inflateMenu(R.menu.menu_fragment_album);
        this.toolbar.setOnMenuItemClickListener(new AlbumMenuListener(this));

        RecyclerView recyclerView = layout.findViewById(R.id.recycler_view);
        recyclerView.setItemAnimator(null);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        FloatingActionButton fab = layout.findViewById(R.id.floating_action_button);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // adapter.tracks is read at click time, so the task gets the list shown at that
                // moment.
                new ProcessTracksTask(adapter.tracks).execute();
            }
        });

        this.warningView = layout.findViewById(R.id.text_view_warning);
        PlaybackHelper.showPermissionError(context, warningView);

        // Load tracks
        new AlbumTracksLoader(this).execute();

        // The listener is added here and removed in onDestroy. If the view is recreated
        // without destroying the fragment, the earlier view's listener is replaced.
        appState.listeners.remove(this.listener);
        this.listener = new AlbumStateListener(this);
        appState.listeners.add(this.listener);

        if (Connectivity.isGranted() && ! appState.playlistsLoaded) {
            PlaybackHelper.loadPlaylists();
        }

        // Set up cast
        if (PlaybackHelper.isPlayServicesAvailable()) {
            // castContext stays null when this branch is skipped, and onResume passes it to
            // registerCastListener as it is.
            castContext = CastContext.getSharedInstance(context);
            CastButtonFactory.setUpMediaRouteButton(context, toolbar.getMenu(), R.id.media_route_menu_item);
        }

        // Load ad
        FrameLayout adContainer = layout.findViewById(R.id.ad_view_container);
        PlaybackHelper.loadBannerAd(context, adContainer, "ca-app-pub-0000000000000000/0000000000");

        return layout;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the add in onCreateView so the app state stops calling into a destroyed
        // fragment.
        appState.listeners.remove(listener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // stopped must be cleared before the replay; otherwise the listener would put each
        // replayed event back into pendingEvents instead of handling it.
        stopped = false;
        PlaybackHelper.sortedForEach(listener, eventViewModel.pendingEvents);
        PlaybackHelper.registerCastListener(castContext);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        stopped = true;
    }

    public List<Track> loadAlbumTracks()
    {
        // Iterates a copy of the shared track list, because this runs on a background thread from
        // the loader as well as on the main thread from the state listener.
        ArrayList<Track> tracks = new ArrayList<>(appState.tracks);
        ArrayList<Track> sortedTracks = new ArrayList<>();

        for (Track track : tracks) {
            if (track.albumId == albumId) {
                sortedTracks.add(track);
            }
        }

        Collections.sort(sortedTracks, new TrackComparator());
        return sortedTracks;
    }

    public void showTracks(List<Track> tracks)
    {
        // An empty album closes the host activity instead of showing an empty list.
        if (tracks.size() < 1) {
            getActivity().finish();
            return;
        }

        ArrayList<Track> list = new ArrayList<>(tracks);

        // Selection is cleared because any selected positions refer to the list being replaced.
        adapter.clearSelection();

        tracksViewModel.tracks = list;
        adapter.updateTracks(list);

        // The empty-state view is only updated once all tracks have loaded; list is non-empty
        // here, since the empty case returned above.
        if (appState.tracksLoaded) {
            PlaybackHelper.updateEmptyState(context, warningView, list.size(), App.instance.getString(R.string.tracks), true);
        }
    }

    /**
     * Raw AsyncTask: doInBackground returns the list as an Object and onPostExecute casts it back.
     */
    public static class AlbumTracksLoader extends AsyncTask
    {
        public WeakReference<AlbumFragment> fragmentRef;

        public AlbumTracksLoader(AlbumFragment fragment)
        {
            // A weak reference lets the fragment be collected while the task runs; both steps
            // check for that.
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public Object doInBackground(Object[] voids) {
            AlbumFragment fragment = fragmentRef.get();

            // The fragment may already be gone
            if (fragment == null) {
                return null;
            }

            return fragment.loadAlbumTracks();
        }

        @Override
        public void onPostExecute(Object o)
        {
            List<Track> tracks = (List<Track>) o;
            super.onPostExecute(tracks);

            AlbumFragment fragment = fragmentRef.get();

            // isAdded keeps showTracks, which may call getActivity().finish(), from running on a
            // fragment that is no longer attached.
            if (fragment != null && tracks != null && fragment.isAdded()) {
                fragment.showTracks(tracks);
            }
        }
    }
}
