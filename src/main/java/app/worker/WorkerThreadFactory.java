/*
 * Names each new thread with a prefix chosen by wmPrefix plus a counter starting at 1, for example
 * WM.task-1, WM.task-2.
 */
package app.worker;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class WorkerThreadFactory implements ThreadFactory {
    public final boolean wmPrefix;

    public final AtomicInteger threadCounter;

    @Override
    public final Thread newThread(Runnable r) {
        final String prefix = wmPrefix ? "WM.task-" : "androidx.work-";
        // incrementAndGet keeps the numbers unique when threads are created concurrently.
        return new Thread(r, android.support.v4.media.a_2.p(prefix).append(threadCounter.incrementAndGet()).toString());
    }

    public WorkerThreadFactory(boolean wmPrefix) {
        this.wmPrefix = wmPrefix;
        threadCounter = new AtomicInteger(0);
    }
}
