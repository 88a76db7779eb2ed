/*
 * Passes settings change keys to a PlaylistSearchFragment. While the fragment is stopped, each key
 * is queued in appViewModel; otherwise the playlists key calls refresh(false), keeping the scroll
 * position.
 */
package app.ui;

import callback.StringCallback;

public class PlaylistsListener implements StringCallback
{
    public final PlaylistSearchFragment owner;

    public PlaylistsListener(PlaylistSearchFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void accept(String key)
    {
        if(owner.stopped)
        {
            owner.appViewModel.pendingEvents.add(key);
            return;
        }

        switch(key)
        {
            case "LISTENER_PLAYLISTS":
            {
                owner.refresh(false);
            }
            break;
        }
    }
}
