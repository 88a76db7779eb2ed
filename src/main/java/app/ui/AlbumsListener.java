/*
 * Forwards string events to AlbumsFragment: any event is queued while the fragment is stopped.
 * Otherwise only "LISTENER_ALBUMS" acts, redrawing from appState.albums, and other events are
 * ignored.
 */
package app.ui;

import callback.StringCallback;

public class AlbumsListener implements StringCallback {

    public final AlbumsFragment fragment;

    public AlbumsListener(AlbumsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void accept(String event) {
        if (fragment.stopped) {
            fragment.pendingEvents.add(event);
        } else {
            switch (event) {
                case "LISTENER_ALBUMS":
                    fragment.showAlbums(fragment.appState.albums);
                    break;
            }
        }
    }
}
