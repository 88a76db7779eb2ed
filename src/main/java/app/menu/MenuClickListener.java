package app.menu;

import com.lorleto.airplayer.App;

import app.library.TaskRunner;
import app.model.Playlist;
import app.playback.MediaActions;
import app.ui.PlaylistDetailFragment;

/**
 * Receives the result of saving a playlist's new order from PlaylistDetailFragment (a Boolean from
 * the save job). A saved file is announced like any other playlist change; a failed save shows
 * the playlist error and reloads the tracks the file still holds.
 */
public final class MenuClickListener implements TaskRunner.ResultCallback<Object> {

    public final PlaylistDetailFragment fragment;
    public final Playlist playlist;

    public MenuClickListener(PlaylistDetailFragment fragment, Playlist playlist) {
        this.fragment = fragment;
        this.playlist = playlist;
    }

    @Override
    public void onResult(Object result) {
        if (Boolean.TRUE.equals(result)) {
            MediaActions.notifyAndroidAuto(App.instance.playlists.getValue(), true);
        } else {
            MediaActions.showPlaylistError(fragment.context);
            fragment.loadTracks();
        }
    }
}
