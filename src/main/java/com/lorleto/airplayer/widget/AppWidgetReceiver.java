/*
 * Handles the broadcasts sent by the widget's buttons. Without storage permission nothing happens;
 * with an empty queue any action starts a shuffle of the whole library instead. Otherwise toggle,
 * next and previous run immediately once the app state is restored; before that, storeAction keeps
 * the action in App.pendingWidgetAction if the media service isn't running.
 */
package com.lorleto.airplayer.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.MediaService;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.playback.MediaActions;

public class AppWidgetReceiver extends BroadcastReceiver {

  // Keeps the action for later when the media service is not running yet
  public final void storeAction(final String action) {
    // Only one action is kept, so a newer press overwrites an older one; if the service exists but
    // state isn't restored yet, the press is dropped.
    if (MediaService.instance == null) {
      App.instance.pendingWidgetAction = action;
    }
  }

  @Override
  public final void onReceive(final Context context, final Intent intent) {
    final String action = intent.getAction();

    if (action != null) {
      if (!MediaActions.hasStoragePermission(context)) {
        return;
      }

      // With nothing queued, start playing the whole library instead
      if (MediaActions.getQueueSize() == 0) {
        final LinkedHashMap tracks = App.instance.tracks.getValue();

        // A null or empty library falls through to normal handling; when the shuffle starts, the
        // pressed action itself is discarded.
        if (tracks != null && tracks.values().size() > 0) {
          MediaActions.shuffleTracks(context, new ArrayList<>(tracks.values()));
          return;
        }
      }

      switch (action) {
        case "com.lorleto.airplayer.ACTION_WIDGET_TOGGLE":
          // Before the state is restored, the action falls through to storeAction.
          if (App.instance.stateRestored) {
            MediaActions.togglePlayPause();
            return;
          }

          break;
        case "com.lorleto.airplayer.ACTION_WIDGET_SKIP_NEXT":
          if (App.instance.stateRestored) {
            MediaActions.skipToNext();
            return;
          }

          break;
        case "com.lorleto.airplayer.ACTION_WIDGET_SKIP_PREVIOUS":
          if (App.instance.stateRestored) {
            MediaActions.playPrevious();
            return;
          }

          break;
        // Unknown actions return without being stored.
        default:
          return;
      }

      storeAction(action);
    }
  }
}
