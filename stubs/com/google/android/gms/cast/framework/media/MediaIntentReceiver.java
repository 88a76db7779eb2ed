// Stand-in for the Cast framework (part of the cast stand-in): the receiver of the cast notification's
// buttons. The framework's own stop action ends the cast session; the app's subclass acts on the rest.
package com.google.android.gms.cast.framework.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.cast.framework.CastContext;

public class MediaIntentReceiver extends BroadcastReceiver {
    public static final String ACTION_TOGGLE_PLAYBACK = "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK";
    public static final String ACTION_STOP_CASTING = "com.google.android.gms.cast.framework.action.STOP_CASTING";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_STOP_CASTING.equals(intent.getAction())) {
            CastContext.getSharedInstance(context).getSessionManager().endCurrentSession(true);
        }
    }
}
