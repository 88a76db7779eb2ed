package app.library;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A single-thread executor runs submitted tasks one at a time, in submit order.
 */
public final class TaskRunner {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ArrayList futures = new ArrayList<>();
    public ExecutorService executor = Executors.newSingleThreadExecutor();

    public final void cancelAll() {
        // Cancels from a copy of the list, then forgets them all.
        ArrayList futures = new ArrayList<>(this.futures);
        Iterator it = futures.iterator();
        while (it.hasNext()) {
            Future future = (Future) it.next();
            future.cancel(true);
        }
        this.futures.removeAll(futures);
    }

    // Runs the callable in the background and delivers its result on the main thread
    public final <R> void submit(Callable<R> callable, ResultCallback<? super R> callback) {
        // Finished futures are dropped so the list holds only pending work.
        futures.removeIf(future -> ((Future) future).isDone());
        futures.add(executor.submit(new Runnable() {
            @Override
            public final void run() {
                // If the callable throws, the callback never runs.
                try {
                    R result = callable.call();
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            callback.onResult(result);
                        }
                    });
                } catch (Exception ignored) {

                }

            }
        }));
    }

    public interface ResultCallback<R> {
        void onResult(R r);
    }
}
