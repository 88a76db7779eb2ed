/*
 * Creates a ListenableWorker by reflection from a class name: it loads the class, requires it to
 * extend ListenableWorker and calls its (Context, WorkerParameters) constructor. Lookup and
 * construction failures are logged and give null instead of throwing.
 */
package app.worker;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import java.lang.reflect.Constructor;

public abstract class WorkerFactory {
    public static final String TAG = WorkLogger.tag("WorkerFactory");

    public final ListenableWorker createWorker2(Context appContext, String workerClassName, WorkerParameters workerParams) {
        ListenableWorker instance = null;
        Class<? extends ListenableWorker> clazz = null;
        try {
            // asSubclass throws ClassCastException for a class that is not a worker, which is
            // caught and logged like a missing class.
            clazz = Class.forName(workerClassName).asSubclass(ListenableWorker.class);
        } catch (Throwable throwable) {
            WorkLogger.get().error(TAG, android.support.v4.media.a_2.n("Invalid class: ", workerClassName), throwable);
        }

        if (clazz != null) {
            Constructor<? extends ListenableWorker> constructor = null;
            try {
                // Only the exact (Context, WorkerParameters) signature is looked up; a worker
                // without it is logged and null is returned.
                constructor = clazz.getDeclaredConstructor(Context.class, WorkerParameters.class);
                instance = constructor.newInstance(appContext, workerParams);
            } catch (Throwable exception) {
                WorkLogger.get().error(TAG, android.support.v4.media.a_2.n("Could not instantiate ", workerClassName), exception);
            }
        }

        // A worker already marked used is rejected with IllegalStateException, since each call
        // must hand out a new instance.
        if ((instance != null) && instance.isUsed()) {
            final String message = String.format("WorkerFactory (%s) returned an instance of a ListenableWorker (%s) which has already been invoked. createWorker() must always return a new instance of a ListenableWorker.", getClass().getName(), workerClassName);
            throw new IllegalStateException(message);
        }
        return instance;
    }
}
