/*
 * Reacts to app state events for the playlists screen. While the fragment is stopped it queues
 * each event in the fragment's pendingEvents; otherwise a playlists change redraws the list and
 * other events are ignored.
 */
package app.ui;

import callback.StringCallback;

public class PlaylistsStateListener implements StringCallback
{
    public final PlaylistsFragment fragment;

    public PlaylistsStateListener(PlaylistsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void accept(String value)
    {
        if (fragment.stopped) {
            fragment.pendingEvents.add(value);
            return;
        }

        switch (value) {
            case "LISTENER_PLAYLISTS":
                fragment.showPlaylists(fragment.appState.playlists);
                break;
        }
    }
}
