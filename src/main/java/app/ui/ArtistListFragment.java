/*
 * Shows every artist in the shared AppSettings library as a vertical list, with no filter.
 * onCreateView fills the adapter from library.artists and registers an ArtistsListener, which
 * calls showArtists again when the library reports an artist change. Keys that arrive while the
 * fragment is stopped collect in eventKeys and are replayed in onResume.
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

import app.player.AppSettings;
import callback.StringCallback;
import app.model.Artist;
import app.playback.Connectivity;
import app.playback.PlaybackHelper;
import app.ui.adapter.ArtistAdapter;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public  class   ArtistListFragment extends Fragment {

	/**
	 * An insertion-ordered set, so a key that repeats while the fragment is stopped is replayed
	 * only once.
	 */
	public LinkedHashSet<String> eventKeys = new LinkedHashSet<>();

	public   Context context;
	public AppSettings library = AppSettings.getInstance();
	public boolean paused;
	public   TextView warningView;

	public ArtistAdapter adapter;
	public StringCallback listener;
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = getContext();
		// The adapter starts on the library's own list; showArtists later gives it copies.
		adapter = new ArtistAdapter(context, R.id.fragment_artists, library.artists);
		adapter.setHasStableIds(true);
	}
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.fragment_1, container, false);
		RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
		recyclerView.setItemAnimator(null);
		recyclerView.setNestedScrollingEnabled(false);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setAdapter(adapter);
		warningView = rootView.findViewById(R.id.text_view_warning);
		PlaybackHelper.showPermissionError(context, warningView);

		// Fills the list right away from whatever library.artists holds at this moment.
		showArtists(library.artists);

		// A view created again (back stack, pager) replaces the listener of the earlier view.
		library.listeners.remove(listener);
		listener = new ArtistsListener(this);
		// Registered on the shared library; the last one is removed in onDestroy.
		library.listeners.add(listener);
		if (Connectivity.isGranted() && !library.playlistsLoaded)
		{
			PlaybackHelper.loadPlaylists();
		}
		return rootView;
	}
	@Override public void onDestroy()
	{
		super.onDestroy();
		library.listeners.remove(listener);
	}
	@Override public void onResume()
	{
		super.onResume();
		paused = false;
		// Replays the keys queued while the fragment was stopped; paused is cleared first, so the
		// listener acts on them.
		PlaybackHelper.sortedForEach(listener, eventKeys);
	}
	@Override public void onStop()
	{
		super.onStop();
		paused = true;
	}

	public final void showArtists(List<Artist> artists) {
		adapter.clearSelection();
		// A copy, so the adapter never holds library.artists itself after this call.
		List<Artist> data = new ArrayList<>(artists);
		adapter.updateArtists(data);

		// The empty-state count is only shown once the library reports artists as loaded.
		if (library.artistsLoaded)
		{
			PlaybackHelper.updateEmptyState(context, warningView, data.size(), App.instance.getString(R.string.artists), true);
		}
	}
}
