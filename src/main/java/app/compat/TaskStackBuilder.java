/*
 * Holds an ordered list of Intents for a back stack and fills it by walking the parent-activity
 * metadata that NavUtils reads. addParentStack asks for the parent of the current component until
 * none is left, inserting each at the same index. For a chain C→B→A it adds B and then A, leaving
 * A before B, root first. The list is exposed directly and through iterator.
 */
package app.compat;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NavUtils;

import java.util.ArrayList;
import java.util.Iterator;

public final class TaskStackBuilder implements Iterable<Intent> {

    public final ArrayList<Intent> intents = new ArrayList<>();

    public final Context context;

    public static final class PendingIntentApi16 {

        public static PendingIntent getActivities(Context context, int requestCode,
                                                  Intent[] intents, int flags, Bundle options) {
            return PendingIntent.getActivities(context, requestCode, intents, flags, options);
        }
    }

    public interface SupportParentable {

        Intent getSupportParentActivityIntent();
    }

    public TaskStackBuilder(Context context) {
        this.context = context;
    }

    @SuppressWarnings("UnusedReturnValue")
    public TaskStackBuilder addParentStack(ComponentName sourceActivityName) {
        final int insertAt = intents.size();
        try {
            Context context1 = context;
            ComponentName componentName = sourceActivityName;
            while (true) {
                final Intent parent = NavUtils.getParentActivityIntent(context1, componentName);
                if (parent == null) {
                    // Stops at the first component with no declared parent, so a root activity
                    // adds nothing.
                    break;
                }
                intents.add(insertAt, parent);
                context1 = context;
                componentName = parent.getComponent();
            }
            return this;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    @Deprecated
    public Iterator<Intent> iterator() {
        return intents.iterator();
    }
}
