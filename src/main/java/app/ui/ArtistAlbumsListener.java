/*
 * Reacts to events for ArtistAlbumsFragment: while the fragment is stopped, any event is queued in
 * its EventViewModel. Otherwise "LISTENER_TRACKS" rechecks the artist's tracks and either reloads
 * the albums or closes the activity; other events are ignored.
 */
package app.ui;

import app.model.Track;
import app.music.query.AlbumQuery;
import app.music.query.SongLists;
import callback.StringCallback;

import java.util.ArrayList;

public class ArtistAlbumsListener implements StringCallback {

    public final ArtistAlbumsFragment fragment;

    public ArtistAlbumsListener(ArtistAlbumsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void accept(String event) {
        if (fragment.stopped) {
            fragment.queueViewModel.pendingEvents.add(event);
        } else {
            switch (event) {
                case "LISTENER_TRACKS":

                    //Show Albums
                    ArrayList<Track> tracksByArtist = (ArrayList<Track>) SongLists.songsByArtist(fragment.artistId);
                    // Tracks are checked first, so an artist with no tracks left closes the
                    // activity without any album query.
                    if (tracksByArtist.size() > 0) {
                        fragment.showAlbums(AlbumQuery.getAlbumsByArtist(fragment.artistId));
                    } else {
                        fragment.getActivity().finish();
                    }

                    break;
            }
        }
    }
}
