/*
 * Background task whose result is the playlist list returned by MediaActions.listPlaylists.
 */
package app.library;

import java.util.concurrent.Callable;

import app.playback.MediaActions;

public final class DefaultLibraryLoader implements Callable {
    @Override
    public final Object call() {
        return MediaActions.listPlaylists();
    }
}
