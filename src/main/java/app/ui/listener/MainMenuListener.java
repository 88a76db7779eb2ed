/*
 * Handles the main toolbar menu. Refresh library asks PlaybackHelper to load playlists, and search
 * opens SearchActivity for the current tab. Other items are ignored.
 */
package app.ui.listener;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.playback.PlaybackHelper;

import com.lorleto.airplayer.R;
import com.lorleto.airplayer.activity.MainActivity;
import com.lorleto.airplayer.activity.SearchActivity;

public class MainMenuListener implements Toolbar.OnMenuItemClickListener {
    public final MainActivity activity;

    public MainMenuListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh_library:
                PlaybackHelper.loadPlaylistsIfPermitted(MainActivity.context);
                break;

            case R.id.search:
                Intent searchActivityIntent = new Intent(MainActivity.context, SearchActivity.class);
                // The selected tab's fragment id travels under KEY_FRAGMENT_TAG, so SearchActivity
                // can tell which tab it was opened from.
                searchActivityIntent.putExtra("KEY_FRAGMENT_TAG", activity.pagerAdapter.tabs.get(activity.tabLayout.getSelectedTabPosition()).fragmentId);
                activity.startActivity(searchActivityIntent);
                break;

        }

        // Returns false for every item, including the two handled above.
        return false;
    }
}
