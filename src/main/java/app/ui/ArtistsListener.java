/*
 * Reacts to library events for an ArtistListFragment. While the fragment is stopped, each key goes
 * into its eventKeys set; otherwise LISTENER_ARTISTS redraws the list from library.artists, and
 * every other key is ignored.
 */
package app.ui;

import callback.StringCallback;

public class ArtistsListener implements StringCallback
{
    public final ArtistListFragment fragment;

    public ArtistsListener(ArtistListFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override public void accept(String key)
    {
        // While the fragment is stopped, events are queued and replayed in onResume
        if(fragment.paused)
        {
            fragment.eventKeys .add(key);
        }
        else
        {
            switch(key)
            {
                case "LISTENER_ARTISTS":
                {
                    fragment.showArtists(fragment. library.artists);
                    break;
                }
            }
        }
    }
}
