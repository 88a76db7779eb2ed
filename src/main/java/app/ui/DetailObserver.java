/*
 * Relays LiveData changes to an AlbumDetailFragment: kind 0 receives the album map and reloads the
 * album's tracks and header, and any other kind receives the playing flag for the rows.
 */
package app.ui;

import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.model.Album;
import app.model.Track;
import app.playback.MediaActions;

public final class DetailObserver implements Observer<Object> {

    public final int kind;
    public final AlbumDetailFragment owner;

    public DetailObserver(AlbumDetailFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onChanged(Object source) {
        switch (kind) {
            case 0: {
                LinkedHashMap<Long, Album> map = (LinkedHashMap<Long, Album>) source;
                AlbumDetailFragment fragment = owner;
                fragment.album = map.get(fragment.albumId);
                // A missing album or the -1 no-id value shows an error and pops the back stack
                // instead of filling the list.
                if (fragment.album == null || fragment.albumId == -1L) {
                    MediaActions.showAlbumError(fragment.context);
                    MediaActions.popBackStack(fragment.context);
                } else {
                    ArrayList<Track> tracks = fragment.album.tracks;
                    fragment.adapter.submitList(tracks);
                    // true makes the header add the track count, duration, artwork and empty
                    // state.
                    fragment.updateHeader(true);
                }
                break;
            }
            default: {
                Boolean value = (Boolean) source;
                AlbumDetailFragment fragment = owner;
                fragment.adapter.setPlayingState(value, fragment.adapter.items, false);
                break;
            }
        }
    }

}
