package app.library;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.model.Playlist;
import app.model.Track;
import app.playback.MediaActions;

/**
 * Background jobs picked by kind: 0 gathers the tracks of the Playlists given, playlist by
 * playlist; 1 joins the hidden folder paths given into the stored text, one path per line (the
 * form LibraryLoader reads).
 */
public final class HiddenFoldersJob implements Callable {
    public final List values;
    public final int kind;

    public HiddenFoldersJob(List values, int kind) {
        this.values = values;
        this.kind = kind;
    }

    @Override
    public final Object call() {
        switch (kind) {
            case 0: {
                List<Track> tracks = new ArrayList<>();
                for (Object playlist : values) {
                    tracks.addAll(MediaActions.loadPlaylistTracks((Playlist) playlist, null));
                }
                return tracks;
            }
            default: {
                StringBuilder text = new StringBuilder();
                for (Object folder : values) {
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append((String) folder);
                }
                return text.toString();
            }
        }
    }
}
