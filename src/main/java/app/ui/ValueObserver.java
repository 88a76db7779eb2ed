/*
 * Feeds LiveData values into a DetailFragment, with type choosing the handling. Type 0 expects a
 * map of artists keyed by id and rebuilds the fragment's list for its artistId. Any other type
 * expects a Boolean, which goes to the adapter's setPlayingState.
 */
package app.ui;

import androidx.lifecycle.Observer;

import app.adapter.MediaListAdapter;
import app.list.ListItem;
import app.model.Artist;
import app.model.Header;
import app.playback.MediaActions;

import com.lorleto.airplayer.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class ValueObserver implements Observer {

    public final int type;
    public final DetailFragment owner;

    public ValueObserver(DetailFragment owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public void onChanged(Object value) {

        switch (this.type) {

            case 0:

                LinkedHashMap<Long, Artist> data = (LinkedHashMap<Long, Artist>) value;

                DetailFragment fragment = this.owner;
                MediaListAdapter adapter = fragment.adapter;

                long artistId = fragment.artistId;

                // artistId is boxed to Long here, matching the map's key type, so the lookup finds
                // the entry. The result is stored on the fragment even when it is null.
                Artist artist = data.get(artistId);
                fragment.artist = artist;

                // A missing artist, or an id of -1, shows an error and pops the back stack instead
                // of rendering.
                if (artist == null || artistId == -1) {

                    MediaActions.showArtistError(fragment.context);
                    MediaActions.popBackStack(fragment.context);
                }
                else {

                    // Each non-empty section is a Header carrying its count, followed by its rows.
                    // E.g. 2 albums and 5 tracks give 9 items: header(2), 2 albums, header(5), 5
                    // tracks. An artist with neither gets an empty list.
                    List<ListItem> items = new ArrayList<>();

                    if (artist.albums.size() > 0) {

                        Header header = new Header(fragment.getString(R.string.albums), artist.albums.size());

                        items.add(header);
                        items.addAll(artist.albums);
                    }

                    if (artist.tracks.size() > 0) {

                        Header header = new Header(fragment.getString(R.string.tracks), artist.tracks.size());

                        items.add(header);
                        items.addAll(artist.tracks);
                    }

                    adapter.submitList(items);

                    fragment.updateHeader(true);
                }

                break;

            default:

                Boolean state = (Boolean) value;

                MediaListAdapter adapter2 = this.owner.adapter;

                adapter2.setPlayingState(state, adapter2.items, false);

                break;
        }
    }
}
