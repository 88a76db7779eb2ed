/*
 * Home-screen player widget provider. It builds the widget layout, attaches click intents and
 * pushes the views to every placed instance of the widget. onEnabled and onUpdate only rebuild the
 * layout. onReceive rebuilds it and, once the app state is restored, passes the views and the
 * action to a WidgetUpdateTask on the shared static dispatcher, with
 * ActionDispatcher.onWidgetUpdated as the callback. The remaining public methods fill title,
 * artist, artwork, progress and the play/pause icon from the current track, and lastThumbnailUri
 * lets artwork loading be skipped when it hasn't changed.
 */
package com.lorleto.airplayer.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.lorleto.airplayer.activity.MainActivity;

import java.io.InputStream;

import app.library.TaskRunner;
import app.library.WidgetUpdateTask;
import app.model.Track;
import app.playback.ActionDispatcher;
import app.playback.MediaActions;

public class AppWidget extends AppWidgetProvider {

  public static final int FLAG_NONE = 0;
  /**
   * Static, so every provider instance queues its WidgetUpdateTask on the same runner.
   */
  public static final TaskRunner dispatcher = new TaskRunner();
  /**
   * Art URI handled by the last thumbnail update; it starts null, so the first track with artwork
   * always triggers a load.
   */
  public String lastThumbnailUri;

  @Override
  public final void onDeleted(final Context context, final int[] appWidgetIds) {
    super.onDeleted(context, appWidgetIds);
  }

  @Override
  public final void onDisabled(final Context context) {
    super.onDisabled(context);
  }

  @Override
  public final void onEnabled(final Context context) {
    super.onEnabled(context);
    final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    final ComponentName widget = new ComponentName(context, AppWidget.class);
    // Pushes the initial layout with its click intents to every widget id already registered for
    // this provider.
    onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(widget));
  }

  @Override
  public final void onReceive(final Context context, final Intent intent) {
    super.onReceive(context, intent);
    final String action = intent.getAction();

    if (action == null) {
      return;
    }

    // The call has already pushed the bare layout to all widgets; the same RemoteViews object is
    // then handed to the task to fill in.
    final RemoteViews remoteViews = buildRemoteViews(context);

    // Title, artwork and progress only change through the task once the state is restored.
    // Otherwise the widget keeps its previous content.
    if (App.instance.stateRestored) {
      dispatcher.submit(new WidgetUpdateTask(context, this, remoteViews, action), ActionDispatcher.onWidgetUpdated);
    }
  }

  @Override
  public final void onRestored(final Context context, final int[] oldWidgetIds, final int[] newWidgetIds) {
    super.onRestored(context, oldWidgetIds, newWidgetIds);
  }

  @Override
  public final void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
    super.onUpdate(context, appWidgetManager, appWidgetIds);
    // The given appWidgetIds are not used; buildRemoteViews looks up all ids for this provider
    // itself.
    buildRemoteViews(context);
  }

  public final RemoteViews buildRemoteViews(final Context context) {
    // A new RemoteViews holds only what is set on it here, so content such as text, image and
    // progress must come from the update methods.
    final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_player);

    final TaskRunner dispatcher = MediaActions.albumArtQueue;

    // Tapping anywhere on the widget opens MainActivity; request code 0 with FLAG_UPDATE_CURRENT
    // makes a matching pending intent reuse its slot with fresh extras.
    remoteViews.setOnClickPendingIntent(R.id.linearLayoutWidgetPlayer,
      PendingIntent.getActivity(
        App.instance.getApplicationContext(), FLAG_NONE,
        MediaActions.buildServiceIntent("com.lorleto.airplayer.ACTION_CONTENT", MainActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      )
    );

    // Each button broadcasts a distinct action string that AppWidgetReceiver switches on.
    remoteViews.setOnClickPendingIntent(
      R.id.imageViewPlayPauseContainer,
      MediaActions.broadcastPendingIntent("com.lorleto.airplayer.ACTION_WIDGET_TOGGLE", AppWidgetReceiver.class)
    );

    remoteViews.setOnClickPendingIntent(
      R.id.imageViewSkipPreviousContainer,
      MediaActions.broadcastPendingIntent("com.lorleto.airplayer.ACTION_WIDGET_SKIP_PREVIOUS", AppWidgetReceiver.class)
    );

    remoteViews.setOnClickPendingIntent(
      R.id.imageViewSkipNextContainer,
      MediaActions.broadcastPendingIntent("com.lorleto.airplayer.ACTION_WIDGET_SKIP_NEXT", AppWidgetReceiver.class)
    );

    final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    final ComponentName widget = new ComponentName(context, AppWidget.class);
    final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widget);
    // The same views go to every instance; with no widgets placed the id array is empty and
    // nothing is shown.
    appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    return remoteViews;
  }

  public final void updateProgress(final RemoteViews remoteViews) {
    final Track track = MediaActions.getCurrentTrack();

    // With no track the bar gets max 0 and progress 0, so it shows empty; otherwise progress is
    // relative to the duration, e.g. 50000 of 200000 fills a quarter.
    if (track == null) {
      remoteViews.setProgressBar(R.id.progressBar, 0, 0, false);
    } else {
      remoteViews.setProgressBar(R.id.progressBar, track.duration, MediaActions.getProgress(), false);
    }
  }

  public final void updateViews(final Context context, final RemoteViews remoteViews) {
    final Track track = MediaActions.getCurrentTrack();

    if (track == null) {
      remoteViews.setTextViewText(R.id.textViewTitle, "-");
      remoteViews.setTextViewText(R.id.textViewArtist, "-");
      remoteViews.setImageViewResource(R.id.imageViewThumbnail, R.drawable.bg_ic_audiotrack_black_large);
    } else {
      remoteViews.setTextViewText(R.id.textViewTitle, (String) track.title);
      remoteViews.setTextViewText(R.id.textViewArtist, (String) track.artist.name);

      // Only reload the thumbnail when the artwork changed since the last update
      if (!track.album.artUri.equals(lastThumbnailUri)) {
        try {
          final RequestBuilder<Bitmap> builder = Glide.with(context).asBitmap();
          final ContentResolver contentResolver = App.instance.getContentResolver();

          // Fall back to the placeholder when the artwork cannot be opened
          boolean accessible = false;
          // The stream is opened only to test that the URI can be read, and try-with-resources
          // closes it at once; any exception leaves accessible false.
          try (InputStream stream = contentResolver.openInputStream(Uri.parse(track.album.artUri))) {
            accessible = true;
          } catch (final Exception ignore) {
          }

          // Loads either the artwork URI string or the placeholder drawable id through the same
          // Glide pipeline.
          final RequestBuilder<Bitmap> update = builder.load(accessible ? track.album.artUri : Integer.valueOf(R.drawable.bg_ic_audiotrack_black_large));

          final DownsampleStrategy preset = DownsampleStrategy.CENTER_OUTSIDE;
          final FutureTarget<Bitmap> update2 = update.transform(new CenterCrop()).submit();
          // get() blocks the calling thread until Glide has decoded and center-cropped the bitmap.
          final Bitmap thumbnail = (Bitmap) update2.get();
          remoteViews.setImageViewBitmap(R.id.imageViewThumbnail, thumbnail);
        } catch (final Exception ignore) {
        }

        // Recorded even when loading failed, so the same URI is not retried until the artwork
        // changes.
        lastThumbnailUri = track.album.artUri;
      }
    }
  }

  public final void updatePlayPauseButton(final RemoteViews remoteViews) {
    // setInt calls setBackgroundResource on the image view: pause icon while playing, play icon
    // otherwise.
    remoteViews.setInt(R.id.imageViewPlayPause, "setBackgroundResource", MediaActions.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
  }

}
