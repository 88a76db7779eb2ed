/*
 * Redraws the playback widget for one update action. call has the AppWidget refresh the parts of
 * the RemoteViews that the action names, then pushes those views through AppWidgetManager to every
 * instance of the AppWidget provider.
 */
package app.library;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.lorleto.airplayer.widget.AppWidget;

import java.util.Objects;
import java.util.concurrent.Callable;

public final class WidgetUpdateTask implements Callable {
    public final AppWidget widget;
    public final Context context;
    public final RemoteViews views;
    public final String action;

    public WidgetUpdateTask(Context context, AppWidget appWidget, RemoteViews views, String action) {
        this.context = context;
        this.widget = appWidget;
        this.views = views;
        this.action = action;
    }

    @Override
    public final Object call() {
        AppWidget appWidget = this.widget;
        Context context = this.context;
        RemoteViews views = this.views;
        String action = this.action;
        // A null widget or action fails here with NullPointerException before any view is touched.
        Objects.requireNonNull(appWidget);
        Objects.requireNonNull(action);
        switch (action) {
            case "com.lorleto.airplayer.ACTION_WIDGET_QUEUE_POSITION":
                appWidget.updateViews(context, views);
                break;
            case "com.lorleto.airplayer.ACTION_WIDGET_TRACK_PLAYING":
                appWidget.updatePlayPauseButton(views);
                break;
            case "com.lorleto.airplayer.ACTION_WIDGET_PROGRESS":
                appWidget.updateProgress(views);
                break;
            // This action refreshes the track views and progress but leaves the play/pause button
            // as it is.
            case "com.lorleto.airplayer.ACTION_WIDGET_EXCLUDE_TRACK_PLAYING":
                appWidget.updateViews(context, views);
                appWidget.updateProgress(views);
                break;
            // Any unrecognised action refreshes all three parts.
            default:
                appWidget.updateViews(context, views);
                appWidget.updatePlayPauseButton(views);
                appWidget.updateProgress(views);
                break;
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(new ComponentName(context, AppWidget.class), views);
        // Returns null, because the task's only effect is the widget update.
        return null;
    }
}
