package app.library;

import android.content.SharedPreferences;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;

import app.model.LibraryData;
import app.model.QueueState;
import app.model.Track;
import app.playback.MediaActions;

/**
 * Kind 2 runs after a library scan: it rebuilds the saved queues, position and progress from the
 * preferences against the scanned tracks. Tracks no longer in the library are dropped; then the
 * queues are saved again (saveQueue, savePlayQueue). The saved track id picks the position
 * when the saved index no longer points at it. wasPlaying keeps playback going across a rescan.
 */
public final class LibraryDataTask implements Callable {
    public final LibraryData library;
    public final int kind;

    public LibraryDataTask(LibraryData library, int kind) {
        this.library = library;
        this.kind = kind;
    }

    @Override
    public final Object call() {
        SharedPreferences prefs = App.instance.prefs;
        LinkedHashMap<Long, Track> tracks = library.tracksById != null ? library.tracksById : new LinkedHashMap<>();
        QueueState state = new QueueState();

        String[] savedQueue = lines(prefs.getString(App.instance.getString(R.string.preference_queue), ""));
        state.queue = restore(savedQueue, tracks);
        state.saveQueue = state.queue.size() != savedQueue.length;
        String[] savedPlayQueue = lines(prefs.getString(App.instance.getString(R.string.preference_queue_unshuffled), ""));
        state.playQueue = restore(savedPlayQueue, tracks);
        state.savePlayQueue = state.playQueue.size() != savedPlayQueue.length;

        int position = prefs.getInt(App.instance.getString(R.string.preference_queue_position), -1);
        long trackId = prefs.getLong(App.instance.getString(R.string.preference_queue_track_id), -1L);
        boolean sameTrack = position >= 0 && position < state.queue.size() && state.queue.get(position).id == trackId;
        if (!sameTrack) {
            int found = -1;
            for (int i = 0; i < state.queue.size(); i++) {
                if (state.queue.get(i).id == trackId) {
                    found = i;
                    break;
                }
            }
            if (found >= 0) {
                position = found;
                sameTrack = true;
            } else {
                position = state.queue.size() == 0 ? -1 : Math.max(0, Math.min(position, state.queue.size() - 1));
            }
            state.saveQueue = true;
        }
        state.queuePosition = position;
        // Progress belongs to the saved track only.
        state.progress = sameTrack ? prefs.getInt(App.instance.getString(R.string.preference_track_progress), 0) : 0;
        state.wasPlaying = MediaActions.isPlaying();
        return state;
    }

    public static String[] lines(String text) {
        return text == null || text.trim().isEmpty() ? new String[0] : text.trim().split("\n");
    }

    public static List<Track> restore(String[] ids, LinkedHashMap<Long, Track> tracks) {
        List<Track> result = new ArrayList<>();
        for (String id : ids) {
            try {
                Track track = tracks.get(Long.parseLong(id.trim()));
                if (track != null) {
                    result.add(track);
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }
}
