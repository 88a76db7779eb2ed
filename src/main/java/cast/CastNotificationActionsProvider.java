/*
 * Defines the buttons of the Cast media notification: skip back, play and pause toggle, skip
 * forward and stop casting, in that order.
 */
package cast;

import android.content.Context;

import com.lorleto.airplayer.R;
import com.google.android.gms.cast.framework.media.NotificationAction;
import com.google.android.gms.cast.framework.media.NotificationActionsProvider;

import java.util.ArrayList;
import java.util.List;

public final class CastNotificationActionsProvider extends NotificationActionsProvider
{
    public CastNotificationActionsProvider(Context context) {
        super(context);
    }

    @Override
    public final int[] getCompactViewActionIndices() {
        // Indices into the list from getNotificationActions: skip back, toggle and skip forward
        // show in the compact view, while stop casting appears only when expanded.
        return new int[] {0, 1, 2};
    }

    @Override
    public final List<NotificationAction> getNotificationActions() {
        ArrayList actionsIds = new ArrayList();
        actionsIds.add(new NotificationAction.Builder().setAction("com.lorleto.airplayer.ACTION_SKIP_PREV").setIconResId(R.drawable.cast_ic_notification_skip_prev).build());
        // The two framework action strings are handled by the Cast SDK; only the app's skip
        // actions set their own icon here.
        actionsIds.add(new NotificationAction.Builder().setAction("com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK").build());
        actionsIds.add(new NotificationAction.Builder().setAction("com.lorleto.airplayer.ACTION_SKIP_NEXT ").setIconResId(R.drawable.cast_ic_notification_skip_next).build());
        actionsIds.add(new NotificationAction.Builder().setAction("com.google.android.gms.cast.framework.action.STOP_CASTING").build());
        return actionsIds;
    }
}
