package cast;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.lorleto.airplayer.activity.MainActivity;
import com.lorleto.airplayer.cast.MediaIntentReceiverCast;

import java.util.List;

/**
 * Cast framework options, named in the manifest meta-data OPTIONS_PROVIDER_CLASS_NAME. Tracks are
 * loaded as plain URLs from MediaHttpServer, so the default media receiver plays them. The cast
 * notification takes its buttons from CastNotificationActionsProvider, and its button presses go
 * to MediaIntentReceiverCast.
 */
public final class CastOptionsProvider implements OptionsProvider
{
    @Override
    public final CastOptions getCastOptions(Context context)
    {
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setNotificationActionsProvider(new CastNotificationActionsProvider(context))
                .setTargetActivityClassName(MainActivity.class.getName())
                .build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptions)
                .setMediaIntentReceiverClassName(MediaIntentReceiverCast.class.getName())
                .build();
        return new CastOptions.Builder()
                .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public final List<SessionProvider> getAdditionalSessionProviders(Context context)
    {
        return null;
    }
}
