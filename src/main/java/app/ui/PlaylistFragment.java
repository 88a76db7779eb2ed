/*
 * Shows the tracks of one saved playlist, chosen by the id and title passed in the arguments. The
 * tracks come from a playlist file on external storage whose lines are paths matched against the
 * app's track list. They are loaded once on a background thread when the view is created and again
 * whenever PlaylistEventListener gets a playlist event; showTracks puts each result into the view
 * model and the adapter. Toolbar menu actions hand the adapter's current list to PlaybackHelper.
 * One listener stays registered with the shared AppSettings from view creation to onDestroy, and
 * the stopped flag set in onStop and cleared in onResume makes it queue events and later replay
 * them.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.player.AppSettings;
import callback.StringCallback;
import app.model.Playlist;
import app.model.Track;
import app.music.query.PlaylistQuery;
import app.playback.PlaybackHelper;
import app.tasks.ProcessTracksTask;
import app.ui.adapter.TrackAdapter;
import app.viewmodel.AlbumTracksViewModel;
import app.viewmodel.EventViewModel;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaylistFragment extends Fragment
{
    public Context context;
    /**
     * Shared instance that holds the listener list and the full track list read by
     * loadSavedTracks.
     */
    public AppSettings player = AppSettings.getInstance();
    public Toolbar toolbar;
    public TextView warningView;
    public CastContext castContext;
    public AlbumTracksViewModel playlistViewModel;
    public EventViewModel eventViewModel;
    public String playlistTitle;
    public long playlistId;
    public TrackAdapter adapter;
    public Toast toast;
    public RecyclerView recyclerView;
    public int selectedPosition = -1;
    public int scrollPosition = -1;
    public int draggedPosition = -1;
    public StringCallback playlistListener;
    /**
     * Read by PlaylistEventListener to decide between handling an event and queueing it.
     */
    public boolean stopped;
    public boolean hasLoaded;

    public PlaylistFragment()
    {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = getContext();
        // Both view models are scoped to this fragment, so the track list and the pending events
        // survive a configuration change.
        playlistViewModel = new ViewModelProvider(this).get(AlbumTracksViewModel.class);
        eventViewModel = new ViewModelProvider(this).get(EventViewModel.class);

        if (getArguments() != null)
        {
            // Missing keys give -1 and an empty title; without any arguments bundle the fields
            // keep their defaults, 0 and null.
            playlistId = getArguments().getLong("KEY_PLAYLIST_ID", -1L);
            playlistTitle = getArguments().getString("KEY_PLAYLIST_TITLE", "");
        }

        // The adapter starts from the view model's list, so a recreated screen shows the earlier
        // tracks until the reload finishes.
        adapter = new TrackAdapter(context, R.id.fragment_playlist, playlistViewModel.tracks);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.fragment_3, container, false);

        toolbar = v.findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(R.drawable.icon_arrow_back_black);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View v)
            {
                ((Activity) context).onBackPressed();
            }
        });

        toolbar.setTitle(playlistTitle);
        toolbar.inflateMenu(R.menu.menu_fragment_playlist);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(final MenuItem item)
            {
                // The playlist is looked up again on every click; only rename, delete and clear
                // use it.
                final Playlist playlist = PlaylistQuery.findPlaylist(playlistId);
                final List<Track> tracks;

                switch (item.getItemId())
                {
                    case R.id.play:
                        PlaybackHelper.playTracks(adapter.tracks);

                        return false;

                    case R.id.add_to_queue:
                        PlaybackHelper.addTracksToQueue(context, adapter.tracks);

                        return false;

                    case R.id.play_next:
                        PlaybackHelper.addTracksToQueueNext(context, adapter.tracks);

                        return false;

                    case R.id.play_shuffled:
                        // The shuffled copy is passed together with the unshuffled adapter list.
                        tracks = PlaybackHelper.shuffleList(adapter.tracks);
                        PlaybackHelper.playShuffledTracks(adapter.tracks, tracks);

                        return false;

                    case R.id.add_to_queue_shuffled:
                        PlaybackHelper.addTracksToQueue(context, PlaybackHelper.shuffleList(adapter.tracks));

                        return false;

                    case R.id.play_next_shuffled:
                        PlaybackHelper.addTracksToQueueNext(context, PlaybackHelper.shuffleList(adapter.tracks));

                        return false;

                    case R.id.add_to_playlist:
                        PlaybackHelper.openAddToPlaylist(context, adapter.tracks);

                        return false;

                    case R.id.add_to_playlist_shuffled:
                        PlaybackHelper.openAddToPlaylist(context, PlaybackHelper.shuffleList(adapter.tracks));

                        return false;

                    case R.id.rename:
                        PlaybackHelper.showRenamePlaylistDialog((AppCompatActivity) context, playlist);

                        return false;

                    case R.id.delete:
                        // For a playlist titled Mix, the toast reads the capitalised playlist
                        // word, then "Mix" in quotes, then the deleted word.
                        final String playlistString = App.instance.getString(R.string.playlist_capital) + " \"";

                        final String title = playlistString + playlist.title + "\"";

                        // The callback runs only when the dialog is confirmed; it deletes the
                        // playlist and then shows the toast.
                        PlaybackHelper.showDeleteDialog(context, new StringCallback() {
                            @Override
                            public void accept(final String data) {
                                PlaybackHelper.deletePlaylist(context, playlist);

                                Toast.makeText(App.instance, title + " " + App.instance.getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                            }
                        }, 1, App.instance.getString(R.string.playlist) + " \"" + playlist.title + "\"");

                        return false;

                    case R.id.clear_playlist:
                        PlaybackHelper.showClearPlaylistDialog(context, playlist, null);

                        return false;
                }

                return false;
            }
        });

        recyclerView = v.findViewById(R.id.recycler_view);
        // With no item animator, updateTracks and refresh redraw rows at once, without change
        // animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        final FloatingActionButton processFab = v.findViewById(R.id.floating_action_button);

        processFab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // The task gets the adapter's list as it is at the moment of the click.
                new ProcessTracksTask(adapter.tracks).execute(new Void[0]);
            }
        });

        // The touch callback gets this fragment and direction flags that combine up, down, left
        // and right.
        final ItemTouchHelper.Callback dragCallback = new PlaylistTouchCallback(this, 0,
                ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);

        new ItemTouchHelper(dragCallback).attachToRecyclerView(recyclerView);

        warningView = v.findViewById(R.id.text_view_warning);
        PlaybackHelper.showPermissionError(context, warningView);
        // The first load runs on a background thread, and its result is shown in onPostExecute.
        new LoadTracksTask(this).execute();

        // A view created again (back stack, pager) replaces the listener of the earlier view.
        player.listeners.remove(playlistListener);
        playlistListener = new PlaylistEventListener(this);

        // Registered here and the last one removed in onDestroy, so events keep arriving while
        // stopped and are queued by the listener.
        player.listeners.add(playlistListener);

        // Cast is set up only when Play services are available; otherwise castContext stays null
        // and null is what onResume passes on.
        if (PlaybackHelper.isPlayServicesAvailable())
        {
            castContext = CastContext.getSharedInstance(context);

            CastButtonFactory.setUpMediaRouteButton(context, toolbar.getMenu(), R.id.media_route_menu_item);
        }

        FrameLayout ad = v.findViewById(R.id.ad_view_container);
        PlaybackHelper.loadBannerAd(context, ad, "ca-app-pub-0000000000000000/0000000000");

        return v;
    }

    public void showTracks(final List<Track> savedTracks)
    {
        // The caller's list is copied, so the view model and adapter hold their own list.
        final List<Track> newTracks = new ArrayList<>(savedTracks);

        playlistViewModel.tracks = newTracks;

        adapter.updateTracks(newTracks);

        // The empty state is driven by the track count, here 0 for a playlist file with no
        // matching lines.
        PlaybackHelper.updateEmptyState(context, warningView, newTracks.size(), App.instance.getString(R.string.tracks), true);
    }

    /**
     * Holds the fragment through a weak reference, so a running load does not keep a destroyed
     * fragment in memory.
     */
    public static class LoadTracksTask extends AsyncTask<Void, Void, List<Track>>
    {
        public WeakReference<PlaylistFragment> ownerRef;

        public LoadTracksTask(final PlaylistFragment fragment)
        {
            this.ownerRef = new WeakReference<>(fragment);
        }

        @Override
        public List<Track> doInBackground(final Void... params)
        {
            final PlaylistFragment fragment = ownerRef.get();

            // Returns null when the fragment has already been collected.
            return fragment != null ? fragment.loadSavedTracks() : null;
        }

        @Override
        public void onPostExecute(final List<Track> tracks)
        {
            super.onPostExecute(tracks);

            final PlaylistFragment fragment = ownerRef.get();

            // Tracks are shown only if the fragment still exists and is attached.
            if (fragment != null && fragment.isAdded())
            {
                fragment.showTracks(tracks);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Removes the listener created by the latest onCreateView; earlier ones were already
        // removed there.
        player.listeners.remove(playlistListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Cleared before replaying, or the listener would queue each replayed event again.
        stopped = false;

        PlaybackHelper.sortedForEach(playlistListener, eventViewModel.pendingEvents);

        PlaybackHelper.registerCastListener(castContext);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // From here until onResume, the listener queues events instead of handling them.
        stopped = true;
    }

    // Reads the playlist file line by line and keeps the lines that match a known track
    public List<Track> loadSavedTracks()
    {
        // A copy of the shared list is iterated, not the list itself.
        final List<Track> allTracks = new ArrayList<>(player.tracks);
        final List<Track> newTracks = new ArrayList<>();
        final File playlistFile = new File(Environment.getExternalStorageDirectory(), PlaybackHelper.getPlaylistPath(playlistTitle));
        // Index by file path; if two tracks share a path, the later one wins.
        final Map<String, Track> tracksByPath = new HashMap<>();

        for (final Track track : allTracks)
        {
            tracksByPath.put(track.path, track);
        }

        // Without the file, the result is an empty list.
        if (playlistFile.exists())
        {
            try
            {
                final BufferedReader br = new BufferedReader(new FileReader(playlistFile));
                String line;

                // Each line must equal a track path exactly. Lines with no match are skipped, file
                // order is kept, and a path listed twice yields its track twice.
                while ((line = br.readLine()) != null)
                {
                    final Track track = tracksByPath.get(line);

                    if (track != null)
                    {
                        newTracks.add(track);
                    }
                }

                br.close();
            }
            catch (final Exception e)
            {
            }
        }

        return newTracks;
    }
}
