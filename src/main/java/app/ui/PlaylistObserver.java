/*
 * Relays LiveData changes to a PlaylistDetailFragment, either reloading its playlist tracks or
 * updating the row play state.
 */
package app.ui;

import androidx.lifecycle.Observer;

import java.util.LinkedHashMap;

import app.model.Playlist;
import app.playback.MediaActions;

/**
 * Kind 0 expects the playlist map keyed by playlist path (the id string the fragment holds). Any
 * other kind expects a Boolean playing flag.
 */
public final class PlaylistObserver implements Observer<Object> {

    public final int kind;
    public final PlaylistDetailFragment owner;

    public PlaylistObserver(PlaylistDetailFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onChanged(Object source) {
        switch (kind) {
            case 0: {
                LinkedHashMap<String, Playlist> map = (LinkedHashMap<String, Playlist>) source;
                PlaylistDetailFragment fragment = owner;
                fragment.playlist = map.get(fragment.playlistId);
                // A missing playlist, a null id or an id of only whitespace shows an error and
                // pops the back stack; for example, an id of "  " trims to empty and is rejected.
                if ((fragment.playlist == null) || (fragment.playlistId == null) || (fragment.playlistId.trim().isEmpty())) {
                    MediaActions.showPlaylistError(fragment.context);
                    MediaActions.popBackStack(fragment.context);
                } else {
                    // Track loading starts only after the playlist has been found.
                    fragment.loadTracks();
                }
                break;
            }
            default: {
                Boolean value = (Boolean) source;
                PlaylistDetailFragment fragment = owner;
                // The flag is passed together with the adapter's full item list.
                fragment.adapter.setPlayingState(value, fragment.adapter.items, false);
                break;
            }
        }
    }

}
