/*
 * Passes settings change keys to an ArtistSearchFragment. While the fragment is paused, each key
 * is queued in its player view model; otherwise the artists key calls reload(false).
 */
package app.ui;

import callback.StringCallback;

public class ArtistSearchListener implements StringCallback
{
    public final ArtistSearchFragment owner;

    public ArtistSearchListener(ArtistSearchFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void accept(String key)
    {
        if(owner.paused)
        {
            owner.playerViewModel.pendingEvents.add(key);
            return;
        }
        switch(key)
        {
            case "LISTENER_ARTISTS":
            {
                owner.reload(false);
            }
            break;

        }
    }
}
