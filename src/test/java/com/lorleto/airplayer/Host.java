package com.lorleto.airplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.widget.RemoteViews;

import androidx.mediarouter.media.MediaRouter;

import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The parts of a phone that Robolectric does not bring, for the start and the tests: the media
 * provider with the music on the storage, the media player knowing those files, the launcher, and
 * the user's answers to the system's dialogs. Nothing here does the app's work.
 */
final class Host {
    private Host() {
    }

    /**
     * The phone as the app finds it: its media provider up, its media player knowing each file's length,
     * its media router service fresh.
     */
    static Application boot() {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(MediaRouter.class, "sGlobal", null);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION}, null, null, null)) {
            while (cursor.moveToNext()) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cursor.getString(0)),
                        new ShadowMediaPlayer.MediaInfo(cursor.getInt(1), 0));
            }
        }
        return app;
    }

    /** The launcher starts the app's launcher activity with the launcher intent. */
    static Activity launch(Application app) throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(() -> true);
        return activity;
    }

    /** The user answers the permission dialog of the app's last request. */
    static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * The user answers the system's consent screen for a MediaStore write or delete request that the
     * activity opened; when a delete is allowed, the system deletes the files' rows first.
     */
    static void answerMediaRequest(Activity activity, boolean allow) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ClipData uris = request.intent.getClipData();
        if (allow && "create_delete_request".equals(request.intent.getAction())) {
            for (int i = 0; i < uris.getItemCount(); i++) {
                activity.getContentResolver().delete(uris.getItemAt(i).getUri(), null, null);
            }
        }
        shadowOf(activity).receiveResult(request.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /**
     * Lets time pass on the main thread (20 ms a step) while the app's background threads run, until
     * {@code until} holds and the main thread has had nothing to do for ten steps; at most 15 s.
     */
    static void settle(BooleanSupplier until) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int step = 0, quiet = 0; quiet < 10 && step < 750; step++) {
            main.idleFor(Duration.ofMillis(20));
            quiet = until.getAsBoolean() && main.isIdle() ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The phone's storage holds the catalog's music files (empty stand-ins; the media player knows them from boot). */
    static void storeMusicFiles(Application app) throws IOException {
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            while (cursor.moveToNext()) {
                File file = new File(cursor.getString(0));
                ArrayDeque<File> missing = new ArrayDeque<>();
                for (File dir = file.getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
                    missing.push(dir);
                }
                for (File dir : missing) {
                    dir.mkdir();
                    dir.deleteOnExit();
                }
                if (file.createNewFile()) {
                    file.deleteOnExit();
                }
            }
        }
    }

    /** The cast device asks the app's server, at its port on this machine, for the path and query of the URL it was given. */
    static byte[] fetch(int port, String url) throws IOException {
        return fetch(port, url, null);
    }

    /** The same for a part of it, as a seeking device asks: {@code range} is the Range header ("bytes=6-"), or null. */
    static byte[] fetch(int port, String url, String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/?" + Uri.parse(url).getEncodedQuery()).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * The system's media session service, which Robolectric lacks: it hands a controller's transport
     * commands (prepare, play, pause, seekTo, next, ...) to the session's callback. A test that sends
     * session commands names it in {@code @Config(shadows = Host.SessionService.class)}.
     */
    @Implements(value = MediaSessionManager.class, isInAndroidSdk = false)
    public static class SessionService extends ShadowMediaSessionManager {
        @Implementation
        protected ISession createSession(MediaSession.CallbackStub session, String tag, Bundle info) {
            ISessionController none = ReflectionHelpers.createDeepProxy(ISessionController.class);
            ISessionController controller = (ISessionController) Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
                    new Class<?>[]{ISessionController.class}, (proxy, method, args) -> {
                        String name = method.getName().replaceFirst("^send", "").replace("skipToQueueItem", "skipToTrack");
                        name = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                        for (Method command : ISessionCallback.class.getMethods()) {
                            if (args != null && command.getName().equals(name) && command.getParameterCount() == args.length + 2) {
                                Object[] values = new Object[args.length + 2];
                                values[0] = args[0];
                                values[1] = Process.myPid();
                                values[2] = Process.myUid();
                                System.arraycopy(args, 1, values, 3, args.length - 1);
                                return command.invoke(session, values);
                            }
                        }
                        return method.invoke(none, args);
                    });
            ISession none2 = ReflectionHelpers.createDeepProxy(ISession.class);
            return (ISession) Proxy.newProxyInstance(ISession.class.getClassLoader(), new Class<?>[]{ISession.class},
                    (proxy, method, args) -> method.getName().equals("getController") ? controller : method.invoke(none2, args));
        }
    }

    /** The launcher's widget host: views pushed for a provider's component show in each of its widgets, as the system does. */
    @Implements(value = AppWidgetManager.class, isInAndroidSdk = false)
    public static class WidgetService extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }
}
