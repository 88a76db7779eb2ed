/*
 * Writes one progress line into the backup dialog's status text and makes it visible.
 */
package app.ui;

import android.view.View;

import java.util.Locale;

import app.model.MediaItem;
import app.playback.UiConstants;

public final class StatusTextUpdater implements Runnable {

    public final PlaylistBackupDialog fragment;
    public final String title;
    public final int position;
    public final int count;
    public final MediaItem track;

    public StatusTextUpdater(PlaylistBackupDialog fragment, String title, int position, int count, MediaItem track) {
        this.fragment = fragment;
        this.title = title;
        this.position = position;
        this.count = count;
        this.track = track;
    }

    @Override
    public void run() {
        // Title "Backup", position 3 and count 10 give "Backup (3/10):", a line separator, then
        // the item title; because this touches views, it must run on the main thread.
        String message = String.format(Locale.getDefault(), "%s (%d/%d):%s%s", title, position, count, UiConstants.LINE_SEPARATOR, track.title);
        fragment.statusText.setText(message);
        fragment.statusText.setVisibility(View.VISIBLE);
    }
}
