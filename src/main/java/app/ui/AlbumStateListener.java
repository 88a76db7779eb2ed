/*
 * Reacts to app state events for an album screen. While the fragment is stopped it queues each
 * event for onResume to replay; otherwise a track change reloads the album and a queue index
 * change refreshes the rows.
 */
package app.ui;

import java.util.List;

import app.model.Track;
import app.music.query.SongLists;

import callback.StringCallback;

public class AlbumStateListener implements StringCallback
{
    public final AlbumFragment fragment;

    public AlbumStateListener(AlbumFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void accept(String value)
    {
        if (fragment.stopped) {
            fragment.eventViewModel.pendingEvents.add(value);
            return;
        }

        switch (value) {
            case "LISTENER_TRACKS":
                // This list only tests whether the album still has songs; the list shown comes
                // from loadAlbumTracks.
                List<Track> tracks = SongLists.songsByAlbum(fragment.albumId);

                if (tracks.size() > 0) {
                    fragment.showTracks(fragment.loadAlbumTracks());
                }
                else {
                    fragment.getActivity().finish();
                }
                break;

            case "LISTENER_QUEUE_INDEX":
                fragment.adapter.refresh();
                break;
        }
    }
}
