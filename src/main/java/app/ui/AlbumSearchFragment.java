/*
 * Shows a grid of albums from the shared AppSettings library, filtered by the title text typed
 * into a toolbar SearchView. Each query change calls reload, which cancels any unfinished
 * SearchAlbumsTask and starts a new one. The task filters a copy of library.albums on a background
 * thread, and its onPostExecute puts the result into the view model and the adapter. An
 * AlbumSearchListener on library.listeners reloads the list when the library reports an album
 * change; events that arrive while the fragment is stopped are queued in the EventViewModel and
 * replayed on resume. The query survives recreation through the saved-instance bundle.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.player.AppSettings;
import callback.StringCallback;
import app.model.Album;
import app.playback.Connectivity;
import app.playback.PlaybackHelper;
import app.viewmodel.AlbumsViewModel;
import app.viewmodel.EventViewModel;
import app.ui.adapter.AlbumAdapter;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AlbumSearchFragment extends Fragment
{
	/**
	 * Static, so the nested task can read the same singleton without going through a fragment
	 * instance.
	 */
	public static AppSettings library = AppSettings.getInstance();
	/**
	 * Holds the fragment only weakly, so a running search does not keep a destroyed fragment
	 * alive; scrollToTop is fixed for each run.
	 */
	public static class SearchAlbumsTask extends AsyncTask<Void, Void, List<Album>> {
		public WeakReference<AlbumSearchFragment> fragmentRef;

		public boolean scrollToTop;

		public SearchAlbumsTask(AlbumSearchFragment fragment, boolean scrollToTop) {
			this.fragmentRef = new WeakReference<>(fragment);
			this.scrollToTop = scrollToTop;
		}

		@Override
		protected List<Album> doInBackground(Void[] params) {
			AlbumSearchFragment fragment = fragmentRef.get();
			// When the fragment is gone, the search is skipped and onPostExecute drops the null result.
			if (fragment == null) {
				return null;
			}

			// Copies the library list, so the filtered or returned list is separate from
			// library.albums.
			List<Album> albums = new ArrayList<>(library.albums);
			// A blank or whitespace-only query returns every album. Otherwise the untrimmed query
			// is lower-cased and matched as a substring of each lower-cased title, so "song" keeps
			// "Night Songs".
			if (!fragment.searchQuery.trim().isEmpty()) {
				String query = fragment.searchQuery.toLowerCase();
				List<Album> filteredList = new ArrayList<>();
				for (Album album : albums) {
					if (album.title.toLowerCase().contains(query)) {
						filteredList.add(album);
					}
				}
				albums = filteredList;
			}

			return albums;
		}

		@Override
		protected void onPostExecute(List<Album> albums) {
			super.onPostExecute(albums);

			AlbumSearchFragment fragment = fragmentRef.get();
			// isAdded also drops results for a fragment object that still exists but is no longer
			// attached to an activity.
			if (fragment != null && fragment.isAdded()) {
				// Any fling in progress is stopped before the data is swapped; only searches
				// started by a query change jump back to the first item.
				fragment.recyclerView.stopScroll();
				if (scrollToTop) {
					fragment.recyclerView.scrollToPosition(0);
				}
				fragment.adapter.clearSelection();
				// The same new list goes to the view model and to the adapter, so a recreated
				// fragment builds its adapter from the latest results.
				List<Album> data = new ArrayList<>(albums);
				fragment.viewModel.albums = data;
				fragment.adapter.updateAlbums(data);

				// The empty-state view is only updated once the library reports albums as loaded;
				// before that it is left as it is.
				if (library.albumsLoaded) {
					PlaybackHelper.updateEmptyState(fragment.context, fragment.warningView, data.size(), App.instance.getString(R.string.albums), true);
				}
				// Cleared only here. A cancelled task never reaches onPostExecute, so the flag
				// stays set until a later task completes.
				fragment.loading = false;
			}
		}
	}
	/**
	 * Current filter text, read by the task on its background thread and written to the bundle in
	 * onSaveInstanceState.
	 */
	public String searchQuery = "";
	public Context context;
	public RecyclerView recyclerView;
	public AlbumAdapter adapter;
	/**
	 * True from onStop until onResume; while it is set, the listener queues events instead of
	 * reloading.
	 */
	public boolean paused;
	public StringCallback listener;
	public boolean loading;
	public SearchAlbumsTask loadTask;
	public CastContext castContext;
	public TextView warningView;
	public AlbumsViewModel viewModel;
	public EventViewModel playerViewModel;
	public Toolbar toolbar;
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = getContext();
		 // Both view models are scoped to this fragment, so the last results and the queued events
		 // survive a configuration change.
		 viewModel =   new ViewModelProvider(this).get(AlbumsViewModel.class);
		 playerViewModel = new ViewModelProvider(this).get(EventViewModel.class);
		 // The adapter starts from the view model's last results, so after recreation the previous
		 // list stays on screen until the first search finishes.
		 adapter = new AlbumAdapter(context, R.id.fragment_search,   viewModel.albums);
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
		toolbar.setTitle(App.instance.getString(R.string.search_albums_capital));
		toolbar.inflateMenu(R.menu.menu_fragment_search);
		SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
		searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		searchView.setQueryHint(App.instance.getString(R.string.search_albums_capital));
		searchView.setIconified(false);
		searchView.setIconifiedByDefault(false);
		// The restored query is set before the text listener is attached, so restoring it does not
		// start a second search.
		searchView.setQuery(searchQuery, false);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override public boolean onQueryTextSubmit(String query)
			{
				// Searching already happens on every change; returning false leaves submit to
				// SearchView's default handling.
				return false;
			}

			@Override public boolean onQueryTextChange(String newText)
			{
				// Only a real change to the text starts a search, and those searches scroll back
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
		recyclerView.setLayoutManager(new GridLayoutManager(context, PlaybackHelper.getColumnCount(context, 480)));
		recyclerView.setAdapter(adapter);
		warningView = layout.findViewById(R.id.text_view_warning);
		PlaybackHelper.showPermissionError(context, warningView);
		// The first search runs without scrolling and uses the restored or empty query.
		reload(false);
		// A view created again (back stack, pager) replaces the listener of the earlier view.
		library.listeners.remove(listener);
		listener = new AlbumSearchListener(this) ;
		library.listeners.add(listener);
		if (Connectivity.isGranted() && !library.playlistsLoaded)
		{
			PlaybackHelper.loadPlaylists();
		}
		if (PlaybackHelper.isPlayServicesAvailable())
		{
			// The cast button is only set up when Play Services are available; otherwise
			// castContext stays null.
			castContext = CastContext.getSharedInstance(context);
			CastButtonFactory.setUpMediaRouteButton(context, toolbar.getMenu(), R.id.media_route_menu_item);
		}
		return layout;
	}
	@Override public void onDestroy()
	{
		super.onDestroy();
		// The listener holds this fragment strongly, so it is taken off the shared library list
		// here.
		library.listeners.remove(listener);
	}
	@Override public void onResume()
	{
		super.onResume();
		paused = false;
		// Hands the events queued while paused to the listener; paused is cleared first, so the
		// listener acts on them instead of queuing them again.
		PlaybackHelper.sortedForEach(listener, playerViewModel.pendingEvents);
		PlaybackHelper.registerCastListener(castContext);
	}
	@Override public void onStop()
	{
		super.onStop();
		paused = true;
	}
	public void reload(boolean scrollToTop) {
		// An unfinished earlier search is cancelled so that only the newest result is applied;
		// execute runs the tasks one after another on AsyncTask's serial executor.
		if (loading && loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}

		loadTask = new SearchAlbumsTask(this, scrollToTop);
		loadTask.execute();

		// Setting the flag after execute still works, because onPostExecute is posted to the main
		// thread and cannot run before this method returns.
		loading = true;
	}
	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("KEY_SEARCH_QUERY", searchQuery);
	}
}
