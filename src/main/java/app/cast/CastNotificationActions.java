/*
 * Supplies the buttons of the Cast media notification: skip previous, play/pause toggle, skip next
 * and stop casting, in that order. It marks the first three for the compact view.
 */
package app.cast;

import android.content.Context;

import com.lorleto.airplayer.R;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationAction;
import com.google.android.gms.cast.framework.media.NotificationActionsProvider;

import java.util.ArrayList;
import java.util.List;

public class CastNotificationActions extends NotificationActionsProvider
{
    public CastNotificationActions(Context context)
    {
        super(context);
    }

    @Override
    public List<NotificationAction> getNotificationActions()
    {
        // The order of this list fixes the indices that getCompactViewActionIndices returns.
        List<NotificationAction> list = new ArrayList<>();

        // The skip actions use plain action strings with an icon and description set here; the
        // toggle and stop entries set only a framework action constant.
        list.add(new NotificationAction.Builder()
                .setAction("CAST_SKIP_PREVIOUS")
                .setIconResId(R.drawable.cast_ic_notification_skip_prev)
                .setContentDescription("Skip previous").build()
        );

        list.add(new NotificationAction.Builder()
                .setAction(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK).build()
        );

        list.add(new NotificationAction.Builder()
                .setAction("CAST_SKIP_NEXT")
                .setIconResId(R.drawable.cast_ic_notification_skip_next)
                .setContentDescription("Skip next")
                .build()
        );

        list.add(new NotificationAction.Builder()
                .setAction(MediaIntentReceiver.ACTION_STOP_CASTING).build()
        );

        return list;
    }

    @Override
    public int[] getCompactViewActionIndices()
    {
        // Indices 0, 1 and 2 are previous, toggle and next, so stop casting is left out of the
        // compact view.
        return new int[]{ 0, 1, 2 };
    }
}
