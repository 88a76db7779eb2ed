/*
 * Receives media control intents from the cast framework's notification and controls. It lets the
 * framework's receiver handle each intent first, then maps the toggle, stop-casting and two skip
 * actions onto MediaActions and the running MediaService.
 */
package com.lorleto.airplayer.cast;

import android.content.Context;
import android.content.Intent;

import com.lorleto.airplayer.MediaService;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;

import app.playback.MediaActions;

import app.library.TaskRunner;

public class MediaIntentReceiverCast extends MediaIntentReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // The superclass runs first so the framework's own handling still happens; a null action
        // then ends processing.
        super.onReceive(context, intent);
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK:
                MediaActions.togglePlayPause();
                break;
            case MediaIntentReceiver.ACTION_STOP_CASTING: {
                TaskRunner taskRunner = MediaActions.albumArtQueue;
                // MediaService.instance is null when no service is running, in which case stop
                // casting does nothing here.
                final MediaService service = MediaService.instance;
                if (service != null) {
                    service.stopPlayback(false);
                }
                break;
            }
            // Custom skip actions are matched by their exact strings.
            case "com.lorleto.airplayer.ACTION_SKIP_PREV":
                MediaActions.playPrevious();
                break;
            case "com.lorleto.airplayer.ACTION_SKIP_NEXT ":
                MediaActions.skipToNext();
                break;
        }
    }
}
