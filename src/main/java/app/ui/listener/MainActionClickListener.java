/*
 * Handles the main screen's floating action button, choosing an action from the fragment id of the
 * selected tab. On the folders tab it shuffles the folder currently shown, and on the playlists
 * tab it opens the create-playlist dialog. On the tracks, artists and albums tabs it starts a
 * processing task on the matching appConfig list. Any other tab does nothing.
 */
package app.ui.listener;

import android.view.View;

import app.music.model.TabItem;
import app.playback.PlaybackHelper;
import app.tasks.ProcessAlbumsTask;
import app.tasks.ProcessArtistsTask;
import app.tasks.ProcessTracksTask;
import app.tasks.ShufflePlaylistTask;

import com.lorleto.airplayer.R;
import com.lorleto.airplayer.activity.MainActivity;

public class MainActionClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public MainActionClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The selected tab position indexes pagerAdapter.tabs, so the tab order and that list must
        // line up.
        TabItem item = activity.pagerAdapter.tabs.get(activity.tabLayout.getSelectedTabPosition());
        switch (item.fragmentId) {
            case R.id.fragment_folders:
                // Reads the folders fragment's current path at the moment of the tap.
                new ShufflePlaylistTask(MainActivity.context, activity.foldersFragment.folderState.currentPath).execute();
                break;

            case R.id.fragment_playlists:
                PlaybackHelper.showCreatePlaylistDialog(MainActivity.context);
                break;

            case R.id.fragment_tracks:
                new ProcessTracksTask(activity.appConfig.tracks).execute();
                break;

            case R.id.fragment_artists:
                new ProcessArtistsTask(activity.appConfig.artists).execute();
                break;

            case R.id.fragment_albums:
                new ProcessAlbumsTask(activity.appConfig.albums).execute();
                break;
        }
    }
}
