package app.task;

import android.content.ContentUris;
import android.content.Context;
import android.provider.MediaStore;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

import app.model.Track;
import callback.Marker;

/**
 * Deletes one track: its MediaStore row and its file, then tells the marker. A task that starts
 * after its executor was shut down (the deletion was cancelled) does nothing and reports nothing.
 */
public final class TrackDeleter implements Runnable {
    public final ThreadPoolExecutor executor;
    public final Context context;
    public final Track track;
    public final Marker marker;

    public TrackDeleter(ThreadPoolExecutor executor, Context context, Track track, Marker marker) {
        this.executor = executor;
        this.context = context;
        this.track = track;
        this.marker = marker;
    }

    @Override
    public void run() {
        if (executor.isShutdown()) {
            return;
        }
        try {
            context.getContentResolver().delete(
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track.id), null, null);
        } catch (Exception ignored) {
        }
        if (track.path != null) {
            new File(track.path).delete();
        }
        marker.onComplete();
    }
}
