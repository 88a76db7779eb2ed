/*
 * Routes player events to one playlist screen. A playlist change looks the playlist up again,
 * follows a rename and reloads its tracks; a queue index change only redraws the rows. Events are
 * queued while the owner is stopped, as in the player listener.
 */
package app.ui;

import callback.StringCallback;

import app.model.Playlist;
import app.music.query.PlaylistQuery;

public class PlaylistEventListener implements StringCallback
{
    public final PlaylistFragment owner;

    public PlaylistEventListener(final PlaylistFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void accept(final String data)
    {
        // While stopped, events are queued and replayed on resume
        if (owner.stopped)
        {
            owner.eventViewModel.pendingEvents.add(data);

            return;
        }

        switch (data)
        {
            case "LISTENER_PLAYLISTS":
                // The lookup is by id, so a renamed playlist is still found here; if it is gone,
                // the hosting activity is closed and nothing else runs.
                final Playlist playlist = PlaylistQuery.findPlaylist(owner.playlistId);

                if (playlist == null)
                {
                    owner.getActivity().finish();

                    return;
                }

                final String newTitle = playlist.title;

                // The title must be updated before reloading, because loadSavedTracks builds the
                // file path from playlistTitle and would otherwise read the old name's file.
                if (!owner.playlistTitle.equals(newTitle))
                {
                    owner.playlistTitle = newTitle;
                    owner.toolbar.setTitle(newTitle);
                }

                // This reload runs on the thread that delivered the event, unlike the background
                // load started when the view is created.
                owner.showTracks(owner.loadSavedTracks());
                break;

            case "LISTENER_QUEUE_INDEX":
                owner.adapter.refresh();
                break;
        }
    }
}
