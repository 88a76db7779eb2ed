/*
 * Shows a vertical list of artists from the shared AppSettings library, filtered by the name text
 * typed into a toolbar SearchView. Each query change calls reload, which cancels any unfinished
 * SearchArtistsTask and starts a new one. The task filters a copy of library.artists on a
 * background thread, and its onPostExecute stores the result in the view model and the adapter. An
 * ArtistSearchListener registered on library.listeners triggers reloads; events that arrive while
 * the fragment is stopped are queued in the EventViewModel until onResume. The query is saved in
 * the instance bundle and restored in onCreate.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.player.AppSettings;
import callback.StringCallback;
import app.model.Artist;
import app.playback.Connectivity;
import app.playback.PlaybackHelper;
import app.viewmodel.ArtistsViewModel;
import app.viewmodel.EventViewModel;
import app.ui.adapter.ArtistAdapter;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ArtistSearchFragment extends Fragment
{
	/**
	 * Static, so the nested task can use the same singleton without a fragment reference.
	 */
	public static AppSettings library = AppSettings.getInstance();
	/**
	 * The weak reference lets a destroyed fragment be collected while a search is still running;
	 * scrollToTop is chosen when the task is created.
	 */
	public static class SearchArtistsTask extends AsyncTask<Void, Void, List<Artist>> {
		public WeakReference<ArtistSearchFragment> fragmentRef;

		public boolean scrollToTop;

		public SearchArtistsTask(ArtistSearchFragment fragment, boolean scrollToTop) {
			this.fragmentRef = new WeakReference<>(fragment);
			this.scrollToTop = scrollToTop;
		}

		@Override
		protected List<Artist> doInBackground(Void[] params) {
			ArtistSearchFragment fragment = fragmentRef.get();
			// When the fragment is gone, the search is skipped and onPostExecute drops the null result.
			if (fragment == null) {
				return null;
			}

			// Works on a copy of library.artists, so the list that is returned is never the
			// library's own list.
			List<Artist> artists = new ArrayList<>(library.artists);
			// A whitespace-only query keeps every artist. Otherwise each lower-cased name is
			// matched against the lower-cased query as a substring, so "ann" keeps both "Anna" and
			// "Joanna".
			if (!fragment.searchQuery.trim().isEmpty()) {
				String query = fragment.searchQuery.toLowerCase();
				List<Artist> filteredList = new ArrayList<>();
				for (Artist artist : artists) {
					if (artist.name.toLowerCase().contains(query)) {
						filteredList.add(artist);
					}
				}
				artists = filteredList;
			}
			return artists;
		}

		@Override
		protected void onPostExecute(List<Artist> artists) {
			super.onPostExecute(artists);

			ArtistSearchFragment fragment = fragmentRef.get();
			// Results are dropped when the fragment has been collected or is no longer attached to
			// an activity.
			if (fragment != null && fragment.isAdded()) {
				// Stops any fling before the new data arrives; only query-driven searches return
				// to the first row.
				fragment.recyclerView.stopScroll();
				if (scrollToTop) {
					fragment.recyclerView.scrollToPosition(0);
				}
				fragment.adapter.clearSelection();
				// The view model and the adapter share this new list, so a recreated fragment
				// starts from the latest results.
				List<Artist> data = new ArrayList<>(artists);
				fragment.viewModel.artists = data;
				fragment.adapter.updateArtists(data);

				// The empty-state view is left untouched until the library reports artists as
				// loaded.
				if (library.artistsLoaded) {
					PlaybackHelper.updateEmptyState(fragment.context, fragment.warningView, data.size(), App.instance.getString(R.string.artists), true);
				}

				// Only a completed task clears this flag; a cancelled task never reaches
				// onPostExecute.
				fragment.loading = false;
			}
		}
	}

	/**
	 * Filter text, read by the background task and kept across recreation through
	 * onSaveInstanceState.
	 */
	public String searchQuery = "";
	public Context context;
	public RecyclerView recyclerView;
	public ArtistAdapter adapter;
	/**
	 * Set in onStop and cleared in onResume; while it is set, incoming events are queued rather
	 * than handled.
	 */
	public boolean paused;
	public StringCallback listener;
	public boolean loading;
	public SearchArtistsTask loadTask;
	public CastContext castContext;
	public TextView warningView;
	public ArtistsViewModel viewModel;
	public EventViewModel playerViewModel;
	public Toolbar toolbar;
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = getContext();
		// Both view models are scoped to this fragment, so the previous results and the pending
		// events outlive a configuration change.
		viewModel =   new ViewModelProvider(this).get(ArtistsViewModel.class);
		playerViewModel = new ViewModelProvider(this).get(EventViewModel.class);
		// The adapter is built on the view model's last results, which stay visible after
		// recreation until the first search completes.
		adapter = new ArtistAdapter(context, R.id.fragment_search,   viewModel.artists);
		adapter.setHasStableIds(true);
		if(savedInstanceState!=null)
		{
			searchQuery = savedInstanceState.getString("KEY_SEARCH_QUERY");
		}
	}
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View layout = inflater.inflate(R.layout.fragment_2, 	container, false);
		 toolbar = layout.findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.icon_arrow_back_black);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((Activity) context).onBackPressed();
			}
		});
		toolbar.setTitle(App.instance.getString(R.string.search_artists_capital));
		toolbar.inflateMenu(R.menu.menu_fragment_search);
		SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
		searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		searchView.setQueryHint(App.instance.getString(R.string.search_artists_capital));
		searchView.setIconified(false);
		searchView.setIconifiedByDefault(false);
		// The query is restored before the text listener exists, so restoring it starts no extra
		// search.
		searchView.setQuery(searchQuery, false);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override public boolean onQueryTextSubmit(String query)
			{
				// Searches already run on each change; false keeps SearchView's default submit
				// behaviour.
				return false;
			}

			@Override public boolean onQueryTextChange(String newText)
			{
				// Text that equals the current query is ignored; a new query searches and scrolls
				// to the top.
				if(!searchQuery.equals(newText))
				{

					searchQuery = newText;
					reload(true);
				}
				return false;
			}
		});
		searchView.setBackground(null);

		recyclerView = layout.findViewById(R.id.recycler_view);
		recyclerView.setItemAnimator(null);
		recyclerView.setNestedScrollingEnabled(false);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setAdapter(adapter);
		warningView = layout.findViewById(R.id.text_view_warning);
		PlaybackHelper.showPermissionError(context, warningView);
		// The initial search does not scroll and uses the restored or empty query.
		reload(false);
		// A view created again (back stack, pager) replaces the listener of the earlier view.
		library.listeners.remove(listener);
		listener = new ArtistSearchListener(this) ;
		// Registered on the shared library; the last one is removed in onDestroy.
		library.listeners.add(listener);
		if (Connectivity.isGranted() && !library.playlistsLoaded)
		{
			PlaybackHelper.loadPlaylists();
		}
		if (PlaybackHelper.isPlayServicesAvailable())
		{
			// Without Play Services, castContext stays null and no cast button is set up.
			castContext = CastContext.getSharedInstance(context);
			CastButtonFactory.setUpMediaRouteButton(context, toolbar.getMenu(), R.id.media_route_menu_item);
		}
		return layout;
	}
	@Override public void onDestroy()
	{
		super.onDestroy();
		// The listener keeps a strong reference to this fragment, so it must leave the shared
		// library list here.
		library.listeners.remove(listener);
	}
	@Override public void onResume()
	{
		super.onResume();
		paused = false;
		// Passes events that were queued while stopped to the listener, after paused is cleared so
		// that they are acted on.
		PlaybackHelper.sortedForEach(listener, playerViewModel.pendingEvents);
		PlaybackHelper.registerCastListener(castContext);
	}
	@Override public void onStop()
	{
		super.onStop();
		paused = true;
	}

	public void reload(boolean scrollToTop) {
		// Cancels a search that has not finished yet, so a slower earlier query cannot overwrite
		// the newer result; execute queues tasks on AsyncTask's serial executor.
		if (loading && loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}

		loadTask = new SearchArtistsTask(this, scrollToTop);
		loadTask.execute();

		// Safe to set after execute, since onPostExecute is posted to the main thread and runs
		// only after this method returns.
		loading = true;
	}
	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("KEY_SEARCH_QUERY", searchQuery);
	}
}
