// Stand-in for the Cast framework (part of the cast stand-in): the buttons of the cast media
// notification, in order, and which of them the compact view shows.
package com.google.android.gms.cast.framework.media;

import android.content.Context;

import java.util.List;

public abstract class NotificationActionsProvider {

    public NotificationActionsProvider(Context context) {
    }

    public abstract List<NotificationAction> getNotificationActions();

    public abstract int[] getCompactViewActionIndices();
}
