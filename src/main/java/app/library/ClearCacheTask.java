package app.library;

import android.content.Context;

import com.bumptech.glide.Glide;

import java.util.List;
import java.util.concurrent.Callable;

import app.model.Playlist;
import app.model.Track;
import app.playback.MediaActions;

/**
 * Background jobs picked by kind: 0 clears the image disk cache of the Context given (null
 * result); 1 loads the tracks of the Playlist given; 3 writes the Track list given as the text
 * stored for a queue, one track id per line (LibraryDataTask reads it back).
 */
public final class ClearCacheTask implements Callable {
    public final Object value;
    public final int kind;

    public ClearCacheTask(Object value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final Object call() {
        switch (kind) {
            case 0:
                // Must run off the main thread.
                Glide.get((Context) value).clearDiskCache();
                return null;
            case 1:
                return MediaActions.loadPlaylistTracks((Playlist) value, null);
            default: {
                StringBuilder text = new StringBuilder();
                for (Track track : (List<Track>) value) {
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(track.id);
                }
                return text.toString();
            }
        }
    }
}
