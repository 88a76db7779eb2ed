/*
 * Bundles several callbacks in one class. As a TaskRunner result callback it reports whether
 * tracks were added to a playlist. As a LiveData observer it pushes new data into one of three
 * screens chosen by kind. The three untyped fields hold that screen's fragment and views, and are
 * cast again on each call. Album maps go to an album list, track lists to the bottom track pager,
 * and folder sets to the hidden-folders list; each branch then refreshes the empty state or
 * related controls.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.viewpager2.widget.ViewPager2;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.lorleto.airplayer.fragment.BottomFragment;

import app.adapter.HiddenFolderAdapter;
import app.adapter.TrackSliderAdapter;
import app.diff.FolderDiffCallback;
import app.library.TaskRunner;
import app.model.Album;
import app.model.Playlist;
import app.model.Track;
import app.playback.MediaActions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * kind picks the onChanged branch and decides how first, second and third are cast: 0 means album
 * fragment, empty text and progress bar; 1 means bottom fragment, container view and pager;
 * anything else means hidden-folders fragment, empty text and progress bar. onResult ignores kind
 * and reads the fields as playlists fragment, target playlist and track list.
 */
public final class ActionCallback implements Observer<Object>, TaskRunner.ResultCallback<Object> {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public ActionCallback(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void onResult(Object result) {
        PlaylistsFragment fragment = (PlaylistsFragment) this.first;
        Playlist playlist = (Playlist) this.second;
        List<Track> trackList = (List<Track>) this.third;
        // The result must be a non-null Boolean, since the if below unboxes it.
        Boolean success = (Boolean) result;
        int noId = PlaylistsFragment.NO_ID;

        if (success) {
            MediaActions.notifyAndroidAuto(App.instance.playlists.getValue(), true);
        } else {
            Context ctx = fragment.context;
            TaskRunner taskRunner = MediaActions.albumArtQueue;
            int trackCount = trackList.size();
            String error;

            // One track is named by its title, while several are given as a count: adding 3 tracks
            // to a playlist titled Mix yields "3 " + the tracks message + " 'Mix'".
            if (trackCount == 1) {
                error = String.format(Locale.getDefault(),
                        "'%s' " + App.instance.getString(R.string.could_not_be_added_to_playlist_lower) + " '%s'",
                        (String) trackList.get(0).title, (String) playlist.title);
            } else {
                error = String.format(Locale.getDefault(),
                        "%s " + App.instance.getString(R.string.tracks_could_not_be_added_to_playlist_lower) + " '%s'",
                        trackCount, (String) playlist.title);
            }

            MediaActions.showErrorSnackbar(ctx, error).show();
        }
    }

    @Override
    public void onChanged(Object arg) {
        switch (kind) {
            case 0: {
                Object second = this.second;
                Object third = this.third;
                LinkedHashMap<Long, Album> map = (LinkedHashMap<Long, Album>) arg;
                AlbumListFragment fragment = (AlbumListFragment) this.first;
                TextView emptyText = (TextView) second;
                ProgressBar progress = (ProgressBar) third;
                // The map is a LinkedHashMap, so albums keep its insertion order.
                ArrayList<Album> albums = new ArrayList<>(map.values());
                fragment.adapter.submitList(albums);
                MediaActions.showEmptyState(fragment.adapter.getItemCount(), emptyText, progress);
                break;
            }
            case 1: {
                List<Track> tracks = (List<Track>) arg;
                BottomFragment fragment = (BottomFragment) this.first;
                View container = (View) this.second;
                ViewPager2 pager = (ViewPager2) this.third;
                int defaultIndex = BottomFragment.defaultIndex;
                // An empty queue hides the container and resets its background; a non-empty list
                // leaves its visibility as it is.
                if (tracks.size() == 0) {
                    container.setVisibility(View.GONE);
                    container.setBackgroundColor(fragment.defaultBackgroundColour);
                }
                // The page listener is detached while the adapter's track list is replaced and
                // notified, then attached again, so it is not registered during the refresh.
                pager.unregisterOnPageChangeCallback(fragment.pageChangeListener);
                TrackSliderAdapter sliderAdapter = fragment.trackAdapter;
                sliderAdapter.tracks = tracks;
                sliderAdapter.notifyDataSetChanged();
                pager.registerOnPageChangeCallback(fragment.pageChangeListener);
                break;
            }
            default: {
                LinkedHashSet uriSet = (LinkedHashSet) arg;
                HiddenFoldersFragment fragment = (HiddenFoldersFragment) this.first;
                TextView emptyText = (TextView) this.second;
                ProgressBar progress = (ProgressBar) this.third;
                // Selection is cleared before the folder list changes, since selected positions
                // refer to the old rows.
                fragment.hiddenAdapter.clearSelection();
                HiddenFolderAdapter adapter = fragment.hiddenAdapter;
                List oldList = adapter.folders;
                ArrayList newList = new ArrayList<>(uriSet);
                // The diff compares the adapter's current list with the new set in iteration
                // order. folders is reassigned before dispatching so that rows rebound by the
                // updates read the new list.
                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new FolderDiffCallback(oldList, newList));
                adapter.folders = newList;
                diffResult.dispatchUpdatesTo(adapter);

                fragment.updateRemoveButton();
                // INVISIBLE rather than GONE keeps the select-all button's space in the layout
                // when there are no folders.
                int visibility = fragment.hiddenAdapter.getItemCount() > 0 ? View.VISIBLE : View.INVISIBLE;
                fragment.selectAllButton.setVisibility(visibility);
                MediaActions.showEmptyState(fragment.hiddenAdapter.getItemCount(), emptyText, progress);
                break;
            }
        }
    }
}
