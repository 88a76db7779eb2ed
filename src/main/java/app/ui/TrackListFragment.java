/*
 * Lists the tracks of one artist, chosen by the KEY_ARTIST_ID argument, inside an ArtistActivity.
 * onCreateView starts a LoadTracksTask that asks SongLists for that artist's tracks; its result
 * goes to showTracks, which fills the adapter, stores the list in the view model and writes the
 * count into the activity's counts. A TracksListener on the shared library re-queries when tracks
 * change and refreshes rows when the queue index changes, queuing events while the fragment is
 * stopped. An empty track list closes the host activity.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.player.AppSettings;
import callback.StringCallback;
import app.model.Track;
import app.music.query.SongLists;
import app.playback.Connectivity;
import app.playback.PlaybackHelper;
import app.viewmodel.AlbumTracksViewModel;
import app.viewmodel.EventViewModel;
import app.ui.adapter.TrackAdapter;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.lorleto.airplayer.activity.ArtistActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TrackListFragment extends Fragment
{
	/**
	 * Holds the fragment weakly, so an ongoing load does not keep a destroyed fragment alive.
	 */
	public static class LoadTracksTask extends AsyncTask<Void, Void, List<Track>> {
		public WeakReference<TrackListFragment> fragmentRef;

		public LoadTracksTask(TrackListFragment fragment) {
			this.fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected List<Track> doInBackground(Void[] params) {
			TrackListFragment fragment = fragmentRef.get();
			// When the fragment is gone, the load is skipped and onPostExecute drops the null result.
			if (fragment == null) {
				return null;
			}
			// Runs on a pool thread; artistId was already set in onCreate before the task was
			// started.
			return SongLists.songsByArtist(fragment.artistId);
		}

		@Override
		protected void onPostExecute(List<Track> tracks) {
			super.onPostExecute(tracks);

			TrackListFragment fragment = fragmentRef.get();
			// A null result only occurs when the fragment had been collected, and a collected
			// fragment never comes back, so showTracks never gets null from here.
			if (fragment != null && fragment.isAdded()) {
				fragment.showTracks(tracks);
			}
		}
	}
	public AppSettings library = AppSettings.getInstance();
	public TrackAdapter adapter;
	/**
	 * Stays 0 when there are no arguments and becomes -1 when the arguments lack the key.
	 */
	public long artistId;
	public Context context;
	public AlbumTracksViewModel trackViewModel;
	public EventViewModel playerViewModel;
	public boolean paused;
	public StringCallback listener;
	public TextView warningView;
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = getContext();
		trackViewModel = new ViewModelProvider(this).get(AlbumTracksViewModel.class);
		playerViewModel = new ViewModelProvider(this).get(EventViewModel.class);
		if (getArguments() != null)
		{
			artistId = getArguments().getLong("KEY_ARTIST_ID", -1);
		}
		// Built on the view model's last list, so a recreated fragment shows those tracks until
		// the new load completes.
		adapter  = new TrackAdapter(context, R.id.fragment_artist_tracks, trackViewModel.tracks);
		adapter.setHasStableIds(true);
	}
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_1, container, false);
		RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
		recyclerView.setItemAnimator(null);
		recyclerView.setNestedScrollingEnabled(false);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setAdapter(adapter);
		warningView = rootView.findViewById(R.id.text_view_warning);
		PlaybackHelper.showPermissionError(context, warningView);

		// Uses the thread pool instead of the serial executor, so this load does not wait behind
		// other queued AsyncTasks.
		new LoadTracksTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// A view created again (back stack, pager) replaces the listener of the earlier view.
		library.listeners.remove(listener);
		listener =  new TracksListener(this);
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
		PlaybackHelper.sortedForEach(listener, playerViewModel.pendingEvents);
	}
	@Override public void onStop()
	{
		super.onStop();
		paused = true;
	}
	public void showTracks(List<Track> tracks) {

		// An artist with no tracks has nothing to show, so the whole activity is closed instead of
		// showing an empty list.
		if(tracks.size()<1)
		{
			getActivity().finish();
			return;
		}

		List<Track> data = new ArrayList<>(tracks);

		adapter.clearSelection();
		trackViewModel.tracks = data;
		adapter.updateTracks(data);

		// The host must be an ArtistActivity; the track count is written to index 0 of its counts
		// before the tab titles are rebuilt.
		ArtistActivity activity = (ArtistActivity) context;
		if (activity != null)
		{
			// Fails if the activity's counts list has no entry at index 0.
			activity.viewModel.counts.set(0, data.size());
			activity.updateTabTitles();
		}
		// Empty lists have already returned above, so data.size() here is at least 1; the
		// empty-state view is only touched once the library reports tracks as loaded.
		if (library.tracksLoaded)
		{
			PlaybackHelper.updateEmptyState(context, warningView, data.size(), App.instance.getString(R.string.tracks), true);
		}
	}

}
