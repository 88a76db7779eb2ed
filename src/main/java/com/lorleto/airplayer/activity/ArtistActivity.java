/*
 * Shows one artist on two tabs, tracks and albums, using a ViewPager with a TabLayout. onCreate
 * reads the artist id and name from the intent and looks up the Artist. It then sets up the
 * toolbar menu, the floating button, the pager and tabs, Cast and a banner ad. Menu actions and
 * the floating button work on the current tab's selection. Selected track rows become a Track list
 * through selectedTracks, and selected albums become track lists through SongLists. Both fragments
 * receive one shared argument bundle holding the artist id.
 */
package com.lorleto.airplayer.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import app.ui.adapter.TabPagerAdapter;
import callback.StringCallback;
import app.ui.listener.ArtistTabListener;
import app.model.Album;
import app.model.AlbumSelection;
import app.model.Artist;
import app.model.TabItem;
import app.model.Track;
import app.playback.PlaybackHelper;
import app.music.query.ArtistQuery;
import app.music.query.SongLists;
import app.tasks.ProcessAlbumsTask;
import app.tasks.ProcessTracksTask;
import app.ui.ArtistAlbumsFragment;
import app.ui.TrackListFragment;
import app.audio.player.viewmodel.ArtistViewModel;

import java.util.ArrayList;
import java.util.List;

public class ArtistActivity extends AppCompatActivity {
    public Toolbar toolbar;
    public ArtistViewModel viewModel;
    public Artist artistInfo;

    public long artistId;
    public String artistName;

    public ViewPager viewPager;
    public TabPagerAdapter pagerAdapter;
    public TabLayout tabLayout;

    public TrackListFragment tracksFragment;
    public ArtistAlbumsFragment albumsFragment;

    public List<TabItem> tabs;
    public CastContext castContext;

    /**
     * Lets the anonymous listeners pass the activity, since inside them this refers to the
     * listener.
     */
    public ArtistActivity self = this;

    /**
     * Titles read as a count, a space and the label, so counts index 0 and 1 must follow the tab
     * order of tracks then albums. For example, counts 12 and 3 give "12" plus the tracks label
     * and "3" plus the albums label.
     */
    public void updateTabTitles() {
        tabLayout.getTabAt(0).setText(String.valueOf(viewModel.counts.get(0)) + " " +
                getString(tabs.get(0).titleRes));
        tabLayout.getTabAt(1).setText(String.valueOf(viewModel.counts.get(1)) + " " +
                getString(tabs.get(1).titleRes));
    }

    @Override
    public void onBackPressed() {
        // Only the tracks adapter's bar is checked; while it is visible, back clears the selection
        // on both tabs.
        ViewGroup selectionBar = tracksFragment.adapter.overlayToolbar;

        if(selectionBar != null && selectionBar.getVisibility() == View.VISIBLE) {
            tracksFragment.adapter.closeSelection();
            albumsFragment.adapter.clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist);
        // ViewModelProvider returns the same ArtistViewModel across configuration changes, so the
        // counts survive rotation.
        viewModel = new ViewModelProvider(this).get(ArtistViewModel.class);

        Bundle intentExtras = getIntent().getExtras();

        // Without any extras, artistId keeps its default of 0 and artistName stays null; extras
        // that lack the id key give -1.
        if(intentExtras != null) {
            artistId = intentExtras.getLong("KEY_ARTIST_ID", -1);
            artistName = intentExtras.getString("KEY_ARTIST_NAME");
        }
        // Looked up once here; both Info actions show this object.
        artistInfo = ArtistQuery.findArtist(artistId);
        toolbar = findViewById(R.id.fragment_artist_toolbar);

        toolbar.setNavigationIcon(R.drawable.icon_arrow_back_black);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        toolbar.setTitle(artistName);
        toolbar.inflateMenu(R.menu.menu_fragment_artist);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener () {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The action is chosen by the current page's fragmentId rather than its position,
                // so the mapping holds if the tab order changes.
                int selectedTabId = pagerAdapter.tabs.get(viewPager.getCurrentItem()).fragmentId;

                if(selectedTabId == R.id.fragment_artist_tracks) {
                    // Each press builds a fresh list; the shuffled cases replace it with the
                    // result of shuffleList before using it.
                    List<Track> selectedTracks = selectedTracks();

                    switch(item.getItemId()) {
                        case R.id.add_to_playlist:
                            PlaybackHelper.openAddToPlaylist(self, selectedTracks);
                            break;
                        case R.id.add_to_playlist_shuffled:
                            selectedTracks = PlaybackHelper.shuffleList(selectedTracks);
                            PlaybackHelper.openAddToPlaylist(self, selectedTracks);
                            break;
                        case R.id.add_to_queue:
                            PlaybackHelper.addTracksToQueue(self, selectedTracks);
                            break;
                        case R.id.add_to_queue_shuffled:
                            selectedTracks = PlaybackHelper.shuffleList(selectedTracks);
                            PlaybackHelper.addTracksToQueue(self, selectedTracks);
                            break;
                        case R.id.delete:
                            // A separate local is needed because the anonymous callback can
                            // capture only an effectively final variable, and selectedTracks is
                            // reassigned in other cases.
                            List<Track> tracksToDelete = selectedTracks;

                            // The callback ignores its string and opens the track deletion dialog;
                            // the first dialog is given the track count and a label naming the
                            // artist in quotes.
                            PlaybackHelper.showDeleteDialog(self, new StringCallback() {
                                @Override
                                public void accept(String s) {
                                    PlaybackHelper.showDeleteTracksDialog(self, tracksToDelete);
                                }
                            }, selectedTracks.size(), App.instance.getString(R.string.artist) +
                                    " \"" + artistName + "\"");
                            break;
                        case R.id.info:
                            PlaybackHelper.showArtistInfo(self, artistInfo);
                            break;
                        case R.id.play:
                            PlaybackHelper.playTracks(selectedTracks);
                            break;
                        case R.id.play_next:
                            PlaybackHelper.addTracksToQueueNext(self, selectedTracks);
                            break;
                        case R.id.play_next_shuffled:
                            selectedTracks = PlaybackHelper.shuffleList(selectedTracks);
                            PlaybackHelper.addTracksToQueueNext(self, selectedTracks);
                            break;
                        case R.id.play_shuffled:
                            // playShuffledTracks receives both orders: the selection order and the
                            // list from shuffleList.
                            List<Track> shuffledTracks = PlaybackHelper.shuffleList(selectedTracks);
                            PlaybackHelper.playShuffledTracks(selectedTracks, shuffledTracks);
                            break;
                    }
                } else if(selectedTabId == R.id.fragment_artist_albums) {
                    // Albums are taken from the selection map's values, in that map's iteration
                    // order.
                    List<Album> selectedAlbums = new ArrayList<>(albumsFragment.adapter.selectedItems.values());

                    switch(item.getItemId()) {
                        case R.id.add_to_playlist:
                            // buildAlbumQueue supplies both a plain and a shuffled track list; the
                            // cases ending in _all use buildAlbumQueueRandomFirst instead.
                            AlbumSelection selection = SongLists.buildAlbumQueue(selectedAlbums);
                            PlaybackHelper.openAddToPlaylist(self, selection.tracks);
                            break;
                        case R.id.add_to_playlist_shuffled:
                            selection = SongLists.buildAlbumQueue(selectedAlbums);
                            PlaybackHelper.openAddToPlaylist(self, selection.shuffledTracks);
                            break;
                        case R.id.add_to_playlist_shuffled_all:
                            selection = SongLists.buildAlbumQueueRandomFirst(selectedAlbums);
                            PlaybackHelper.openAddToPlaylist(self, selection.shuffledTracks);
                            break;
                        case R.id.add_to_queue:
                            selection = SongLists.buildAlbumQueue(selectedAlbums);
                            PlaybackHelper.addTracksToQueue(self, selection.tracks);
                            break;
                        case R.id.add_to_queue_shuffled:
                            selection = SongLists.buildAlbumQueue(selectedAlbums);
                            PlaybackHelper.addTracksToQueue(self, selection.shuffledTracks);
                            break;
                        case R.id.add_to_queue_shuffled_all:
                            selection = SongLists.buildAlbumQueueRandomFirst(selectedAlbums);
                            PlaybackHelper.addTracksToQueue(self, selection.shuffledTracks);
                            break;
                        case R.id.delete:
                            // Kept in its own effectively final local so the callback can read it;
                            // the count shown is the number of tracks, not albums.
                            AlbumSelection deletion = SongLists.buildAlbumQueue(selectedAlbums);

                            PlaybackHelper.showDeleteDialog(self, new StringCallback() {
                                        @Override
                                        public void accept(String s) {
                                            PlaybackHelper.showDeleteTracksDialog(self, deletion.tracks);
                                        }
                                    }, deletion.tracks.size(),
                                    App.instance.getString(R.string.selected_albums));
                            break;
                        case R.id.info:
                            PlaybackHelper.showArtistInfo(self, artistInfo);
                            break;
                        case R.id.play:
                            selection = SongLists.buildAlbumQueue(selectedAlbums);
                            PlaybackHelper.playTracks(selection.tracks);
                            break;
                        case R.id.play_next:
                            selection = SongLists.buildAlbumQueue(selectedAlbums);
                            PlaybackHelper.addTracksToQueueNext(self, selection.tracks);
                            break;
                        case R.id.play_next_shuffled:
                            selection = SongLists.buildAlbumQueue(selectedAlbums);
                            PlaybackHelper.addTracksToQueueNext(self, selection.shuffledTracks);
                            break;
                        case R.id.play_next_shuffled_all:
                            selection = SongLists.buildAlbumQueueRandomFirst(selectedAlbums);
                            PlaybackHelper.addTracksToQueueNext(self, selection.shuffledTracks);
                            break;
                        case R.id.play_shuffled:
                            selection = SongLists.buildAlbumQueue(selectedAlbums);
                            PlaybackHelper.playShuffledTracks(selection.tracks, selection.shuffledTracks);
                            break;
                        case R.id.play_shuffled_all:
                            selection = SongLists.buildAlbumQueueRandomFirst(selectedAlbums);
                            PlaybackHelper.playShuffledTracks(selection.tracks, selection.shuffledTracks);
                            break;
                    }
                }
                // Returning false reports the click as not consumed, even though the chosen action
                // has already run.
                return false;
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        FloatingActionButton floatingActionButton = findViewById(R.id.fragment_artist_floating_action_button);

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same fragmentId lookup as the menu; each task gets a new list holding
                // the current selection.
                switch(pagerAdapter.tabs.get(viewPager.getCurrentItem()).fragmentId) {
                    case R.id.fragment_artist_albums:
                        new ProcessAlbumsTask(
                                new ArrayList<>(albumsFragment.adapter.selectedItems.values())).execute();
                        break;
                    case R.id.fragment_artist_tracks:
                        new ProcessTracksTask(
                                selectedTracks()).execute();
                        break;
                }
            }
        });

        Bundle bundle = new Bundle();

        // Both fragments share this one Bundle instance, which carries only the artist id.
        bundle.putLong("KEY_ARTIST_ID", artistId);
        tracksFragment = new TrackListFragment();
        albumsFragment = new ArtistAlbumsFragment();

        tracksFragment.setArguments(bundle);
        albumsFragment.setArguments(bundle);
        // This order fixes pager positions 0 for tracks and 1 for albums, and updateTabTitles and
        // the tag lookups below rely on it.
        tabs = new ArrayList<TabItem>();
        tabs.add(new TabItem(R.id.fragment_artist_tracks, R.string.tracks_capital_all, -1, -1,
                R.drawable.icon_shuffle_black, tracksFragment));
        tabs.add(new TabItem(R.id.fragment_artist_albums, R.string.albums_capital_all, -1, -1,
                R.drawable.icon_shuffle_black, albumsFragment));
        pagerAdapter = new TabPagerAdapter(this, getSupportFragmentManager(), 0x0, tabs);
        viewPager = findViewById(R.id.fragment_artist_view_pager);
        // Keeps count minus one pages alive on each side of the current page, so with two tabs
        // both fragments stay created.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        viewPager.setAdapter(pagerAdapter);

        // use the fragments the pager restored instead of the new ones
        if(savedInstanceState != null) {
            // Positions 0x0 and 0x1 must match the tab order; if no fragment has that tag, the
            // field becomes null.
            tracksFragment = (TrackListFragment) getSupportFragmentManager().findFragmentByTag(
                    makeFragmentTag(viewPager.getId(), 0x0));
            albumsFragment = (ArtistAlbumsFragment) getSupportFragmentManager().findFragmentByTag(
                    makeFragmentTag(viewPager.getId(), 0x1));
        }
        tabLayout = findViewById(R.id.fragment_artist_tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        // register the tab listener only once
        ArtistTabListener tabListener = new ArtistTabListener(this);

        tabLayout.addOnTabSelectedListener(tabListener);
        // Sets the titles from whatever counts the view model holds at this point.
        updateTabTitles();

        // Cast is set up only when Play services are available; otherwise castContext stays null
        // and onResume passes null on.
        if(PlaybackHelper.isPlayServicesAvailable()) {
            castContext = CastContext.getSharedInstance(this);
            CastButtonFactory.setUpMediaRouteButton(this, toolbar.getMenu(), R.id.media_route_menu_item);
        }
        PlaybackHelper.loadBannerAd(this, (FrameLayout) findViewById(R.id.ad_view_container),
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the fields, which after recreation point at the restored fragments.
        tracksFragment.adapter.closeSelection();
        albumsFragment.adapter.clearSelection();
    }

    /**
     * The tracks tab's selected tracks, in the order the rows were selected.
     */
    public List<Track> selectedTracks() {
        // Each key of selectedIds is used as an index into the adapter's track list, in the key
        // set's iteration order. For example, keys 4 and then 1 give tracks.get(4) followed by
        // tracks.get(1).
        List<Track> selectedTracks = new ArrayList<>();
        for (Integer position : tracksFragment.adapter.selectedIds.keySet()) {
            selectedTracks.add(tracksFragment.adapter.tracks.get(position));
        }
        return selectedTracks;
    }

    /**
     * For example, view id 2131 and id 1 give "android:switcher:2131:1".
     */
    public static String makeFragmentTag(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantedResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
        PlaybackHelper.onStoragePermissionResult(requestCode, grantedResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so castContext may be null here.
        PlaybackHelper.registerCastListener(castContext);
    }
}
