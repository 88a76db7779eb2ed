// Stand-in for the Cast framework (Google Play services, which Robolectric lacks), the part of the
// cast stand-in that the app asks for: built from the options provider that the app's manifest names
// (meta-data OPTIONS_PROVIDER_CLASS_NAME), it publishes one receiver device on this machine
// (ReceiverDevice) to MediaRouter under the category of the options' receiver application, and keeps
// the sessions with it (SessionManager). Called on the main thread, as the framework asks.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

public class CastContext {

    private static CastContext instance;

    private final Context context;
    private final CastOptions castOptions;
    private final SessionManager sessionManager;
    final MediaRouteSelector routeSelector;

    private CastContext(Context context) {
        this.context = context;
        try {
            String providerName = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
            OptionsProvider provider = (OptionsProvider) Class.forName(providerName).getDeclaredConstructor().newInstance();
            castOptions = provider.getCastOptions(context);
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("The options provider could not be made", e);
        }
        String category = "com.google.android.gms.cast.CATEGORY_CAST/" + castOptions.getReceiverApplicationId();
        routeSelector = new MediaRouteSelector.Builder().addControlCategory(category).build();
        ReceiverDevice device = new ReceiverDevice(context, category);
        sessionManager = device.sessionManager = new SessionManager(device);
        MediaRouter.getInstance(context).addProvider(device);
    }

    /** One for the application (a new application, as each test has, gets its own). */
    public static synchronized CastContext getSharedInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new CastContext(application);
        }
        return instance;
    }

    public static CastContext getSharedInstance() {
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public CastOptions getCastOptions() {
        return castOptions;
    }
}
