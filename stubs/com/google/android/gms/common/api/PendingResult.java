// Stand-in for Google Play services' pending result (part of the cast stand-in): the result of a
// request to the receiver device, handed to its callbacks and listeners on the main thread, as the
// framework hands them.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

    public interface StatusListener {
        void onComplete(Status status);
    }

    private final R result;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        mainHandler.post(() -> callback.onResult(result));
    }

    public void addStatusListener(StatusListener listener) {
        mainHandler.post(() -> listener.onComplete(result.getStatus()));
    }
}
