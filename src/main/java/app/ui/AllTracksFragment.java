/*
 * Shows the shared track list in a RecyclerView and registers a listener on AppSettings that keeps
 * it current. The adapter is built once per fragment and reused by every view the fragment
 * creates, while each new view replaces the listener. onStop and onResume toggle the stopped flag,
 * and onResume hands the pending ids and the listener to PlaybackHelper.sortedForEach.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import app.player.AppSettings;
import app.ui.adapter.TrackAdapter;
import callback.StringCallback;
import app.model.Track;
import app.playback.Connectivity;
import app.playback.PlaybackHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Track list screen. Updates from the shared AppSettings listeners are handled by AllTracksListener;
 * while the fragment is stopped, ids can collect in pendingTrackIds and are replayed in onResume.
 */
public class AllTracksFragment extends Fragment {
    public Context context;
    public TrackAdapter adapter;
    /**
     * Shared singleton: its listeners collection and track state are shared with the rest of the
     * app.
     */
    public AppSettings appState = AppSettings.getInstance();
    public TextView warningView;
    public StringCallback observer;
    public LinkedHashSet<String> pendingTrackIds = new LinkedHashSet<>();
    public boolean stopped;

    public void updateTracks(List<Track> list) {
        // Passes a copy, so later changes to the caller's list do not reach the list the adapter
        // receives.
        ArrayList<Track> copy = new ArrayList<>(list);
        adapter.clearSelection();
        adapter.updateTracks(copy);
        // The empty-state view is updated only after tracks have loaded, so a list that has not
        // loaded yet does not get an empty-state update for its count of 0.
        if (appState.tracksLoaded) {
            PlaybackHelper.updateEmptyState(context, warningView, copy.size(), App.instance.getString(R.string.tracks), true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getContext();
        // Created once in onCreate, so the same adapter serves each view created later; stable ids
        // must be set before RecyclerView registers as an observer.
        adapter = new TrackAdapter(context, R.id.fragment_tracks, appState.tracks);
        adapter.setHasStableIds(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_1, container, false);
        RecyclerView recyclerView = v.findViewById(R.id.recycler_view);
        recyclerView.setItemAnimator(null);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        warningView = v.findViewById(R.id.text_view_warning);
        PlaybackHelper.showPermissionError(context, warningView);
        // Fills the list from current state before the listener is registered.
        updateTracks(appState.tracks);
        // A view created again (back stack, pager) replaces the listener of the earlier view.
        appState.listeners.remove(observer);
        observer = new AllTracksListener(this);
        appState.listeners.add(observer);
        if (Connectivity.isGranted() && !appState.playlistsLoaded) {
            PlaybackHelper.loadPlaylists();
        }
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener stays registered between view destruction and onDestroy; the next
        // onCreateView replaces it.
        appState.listeners.remove(observer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before the pending ids are handed to sortedForEach with the listener.
        stopped = false;
        PlaybackHelper.sortedForEach(observer, pendingTrackIds);
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }
}
