package app.library;

import android.content.ContentUris;
import android.provider.MediaStore;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import app.model.Track;
import app.playback.MediaActions;

/**
 * Deletes the tracks' files and their MediaStore rows (the path below Android 11, where the app
 * deletes by itself). The result is the message to show: the title of one track, or the count of
 * the tracks deleted.
 */
public final class RemoveItemsTask implements Callable {
    public final List files;

    public RemoveItemsTask(List files) {
        this.files = files;
    }

    @Override
    public final Object call() {
        int deleted = 0;
        Track last = null;
        for (Object item : files) {
            Track track = (Track) item;
            try {
                File file = new File(track.path);
                if (!file.exists() || file.delete()) {
                    App.instance.getContentResolver().delete(
                            ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track.id), null, null);
                    deleted++;
                    last = track;
                }
            } catch (Exception ignored) {
            }
        }
        if (deleted == 1) {
            return String.format(Locale.getDefault(), "'%s' %s", last.title, App.instance.getString(R.string.deleted));
        }
        return String.format(Locale.getDefault(), "%s %s %s", deleted, MediaActions.trackLabel(deleted), App.instance.getString(R.string.deleted));
    }
}
