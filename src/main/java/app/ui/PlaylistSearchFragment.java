/*
 * Lets the user filter the app's playlists by name. Each change of the search text calls refresh,
 * which cancels any unfinished PlaylistSearchTask and starts a new one. The task copies the
 * playlists from the shared AppSettings, keeps those whose title contains the query ignoring case,
 * and on the main thread hands the result to the view model and the adapter. A PlaylistsListener
 * registered in the settings refreshes the list when playlists change, queuing the key in
 * appViewModel while the fragment is stopped, and onResume replays queued keys. The query is kept
 * in the saved state.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.player.AppSettings;
import app.ui.adapter.PlaylistAdapter;
import callback.StringCallback;
import app.model.Playlist;
import app.model.Track;
import app.playback.Connectivity;
import app.playback.PlaybackHelper;
import app.viewmodel.EventViewModel;
import app.viewmodel.PlaylistViewModel;
import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlaylistSearchFragment extends Fragment
{
    public Context context;
    public PlaylistViewModel playlistViewModel;
    public EventViewModel appViewModel;
    /**
     * Current search text; it starts empty so the first search lists every playlist.
     */
    public String query = "";
    /**
     * True from the start of a search until its onPostExecute, so refresh knows there may be a
     * task to cancel.
     */
    public boolean searching;
    public boolean stopped;
    public StringCallback listener;
    public Toolbar toolbar;
    public RecyclerView recyclerView;
    public PlaylistSearchTask searchTask;
    public PlaylistAdapter adapter;
    public TextView warningView;
    /**
     * The shared settings instance; the background task reads its playlists list and onPostExecute
     * checks playlistsLoaded.
     */
    public static AppSettings playlists = AppSettings.getInstance();
    public CastContext castContext;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.context = getContext();
        this.playlistViewModel = new ViewModelProvider(this).get(PlaylistViewModel.class);
        this.appViewModel = new ViewModelProvider(this).get(EventViewModel.class);
        // Created in onCreate around the view model's list, so the adapter is kept when only the
        // view is rebuilt.
        this.adapter = new PlaylistAdapter(context, R.id.fragment_search, playlistViewModel.playlists, new ArrayList<Track>());
        this.adapter.setHasStableIds(true);

        if(savedInstanceState != null)
        {
            // Restored before onCreateView, which puts it back into the search field.
            query = savedInstanceState.getString("KEY_SEARCH_QUERY");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.fragment_2, container, false);
        this.toolbar = (Toolbar) layout.findViewById(R.id.toolbar);
        this.toolbar.setNavigationIcon(R.drawable.icon_arrow_back_black);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Activity activity = (Activity) context;
                activity.onBackPressed();
            }
        });
        this.toolbar.setTitle(App.instance.getString(R.string.search_playlists_capital));
        this.toolbar.inflateMenu(R.menu.menu_fragment_search);
        final MenuItem searchItem = this.toolbar.getMenu().findItem(R.id.search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchView.setQueryHint(App.instance.getString(R.string.search_playlists_capital));
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        // The query is set before the text listener is attached, so restoring it does not start a
        // search; the refresh(false) below does that.
        searchView.setQuery(query, false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query)
            {
                // Only a real change of text searches again, and such a search scrolls the list
                // back to the top.
                if(!PlaylistSearchFragment.this.query.equals(query))
                {
                    PlaylistSearchFragment.this.query = query;
                    refresh(true);
                }

                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });
        searchView.setBackground(null);
        this.recyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
        this.recyclerView.setItemAnimator(null);
        this.recyclerView.setNestedScrollingEnabled(false);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        this.recyclerView.setAdapter(adapter);
        this.warningView = (TextView) layout.findViewById(R.id.text_view_warning);
        PlaybackHelper.showPermissionError(context, warningView);
        refresh(false);
        // Registered here and removed in onDestroy. The listener checks stopped to decide whether
        // to refresh now or queue the key. A view created again (back stack, pager) replaces the
        // listener of the earlier view.
        playlists.listeners.remove(listener);
        listener = new PlaylistsListener(this);
        playlists.listeners.add(listener);

        // loadPlaylists runs only with storage permission and while the playlists are not loaded.
        // Otherwise the list shows what settings already hold.
        if(Connectivity.isGranted() && !playlists.playlistsLoaded)
        {
            // Reached only with permission and before loading; the LISTENER_PLAYLISTS key then
            // makes the listener refresh with the loaded list.
            PlaybackHelper.loadPlaylists();
        }

        // castContext stays null when Play services are missing, and it is passed as is to
        // registerCastListener in onResume.
        if(PlaybackHelper.isPlayServicesAvailable())
        {
            castContext = CastContext.getSharedInstance(context);
            CastButtonFactory.setUpMediaRouteButton(context, toolbar.getMenu(), R.id.media_route_menu_item);
        }

        return layout;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        playlists.listeners.remove(listener);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Cleared before replaying, so PlaylistsListener refreshes for the queued keys instead of
        // queuing them again.
        stopped = false;
        PlaybackHelper.sortedForEach(listener, appViewModel.pendingEvents);
        PlaybackHelper.registerCastListener(castContext);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // From here until onResume, playlist change keys are queued in appViewModel.
        stopped = true;
    }

    public void refresh(boolean scrollToTop)
    {
        if(searching && searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            // Cancelling with interruption means the old task's onPostExecute is not called, so an
            // older, slower search cannot overwrite a newer result.
            searchTask.cancel(true);
        }

        searchTask = new PlaylistSearchTask(this, scrollToTop);
        searchTask.execute();
        searching = true;
    }

    /**
     * A static nested class holding the fragment through a WeakReference, so a running search does
     * not keep a destroyed fragment in memory.
     */
    public static class PlaylistSearchTask extends AsyncTask<Void, Void, List<Playlist>>
    {
        public WeakReference<PlaylistSearchFragment> fragmentRef;
        public boolean scrollToTop;

        public PlaylistSearchTask(PlaylistSearchFragment fragment, boolean scrollToTop)
        {
            this.fragmentRef = new WeakReference<>(fragment);
            this.scrollToTop = scrollToTop;
        }

        @Override
        public List<Playlist> doInBackground(Void... args)
        {
            PlaylistSearchFragment fragment = fragmentRef.get();
            // When the fragment is gone, the search is skipped and onPostExecute drops the null result.
            if(fragment == null)
            {
                return null;
            }
            // A new list built from the settings list, so filtering never changes the settings'
            // own list.
            List<Playlist> foundPlaylists = new ArrayList<>(PlaylistSearchFragment.playlists.playlists);

            // A query of only spaces returns every playlist. Otherwise the untrimmed, lowercased
            // query is matched as a substring: "Mix" matches "My mix 2".
            if(!fragment.query.trim().isEmpty())
            {
                String query = fragment.query.toLowerCase();
                List<Playlist> filteredPlaylists = new ArrayList<>();

                for(Playlist playlist : foundPlaylists)
                {
                    if(playlist.title.toLowerCase().contains(query))
                    {
                        filteredPlaylists.add(playlist);
                    }
                }

                foundPlaylists = filteredPlaylists;
            }

            return foundPlaylists;
        }

        @Override
        public void onPostExecute(List<Playlist> result)
        {
            super.onPostExecute(result);
            PlaylistSearchFragment fragment = fragmentRef.get();

            if(fragment == null || !fragment.isAdded())
            {
                return;
            }

            // Scrolling is stopped before the data changes so no fling keeps going over the new
            // list.
            fragment.recyclerView.stopScroll();

            if(scrollToTop)
            {
                fragment.recyclerView.scrollToPosition(0);
            }

            // The selection is cleared because it may point at items the new result no longer
            // holds.
            fragment.adapter.clearSelection();
            List<Playlist> copy = new ArrayList<>(result);
            // The view model and the adapter each get their own list, so a later change to one
            // does not alter the other.
            fragment.playlistViewModel.playlists = copy;
            fragment.adapter.playlists = new ArrayList<>(copy);
            fragment.adapter.notifyDataSetChanged();

            // The empty-state warning is updated only once settings report the playlists loaded,
            // so an empty list during loading is not reported as having no playlists.
            if(playlists.playlistsLoaded)
            {
                PlaybackHelper.updateEmptyState(fragment.context, fragment.warningView, copy.size(), App.instance.getString(R.string.playlists), false);
            }

            // Marks the search finished, so the next refresh does not try to cancel this task.
            fragment.searching = false;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved so the search field and results come back with the same text after recreation.
        outState.putString("KEY_SEARCH_QUERY", query);
    }
}
