/*
 * Runs a forwarded listener call and stops any exception it throws from escaping, logging it
 * through the wrapper's logger instead.
 */
package app.mediation.wrapper;

import com.applovin.mediation.MaxAdListener;

public class ListenerForwardTask implements Runnable {
    public final MediationAdapterWrapper.ListenerHolder listenerHolder;
    public final Runnable forwardedCall;
    public final MaxAdListener listener;
    public final String methodName;

    public ListenerForwardTask(MediationAdapterWrapper.ListenerHolder listenerHolder, Runnable forwardedCall, MaxAdListener listener, String methodName) {
        this.listenerHolder = listenerHolder;
        this.forwardedCall = forwardedCall;
        this.listener = listener;
        this.methodName = methodName;
    }

    @Override
    public void run() {
        // Only Exception is caught, so Errors thrown by the forwarded call still propagate.
        try {
            forwardedCall.run();
        } catch (Exception e) {
            // The listener may be null; the message then names null as the target class, and
            // methodName labels which call failed.
            String listenerClassName = (listener != null) ? listener.getClass().getName() : null;
            listenerHolder.wrapper.logger.error("MediationAdapterWrapper", Boolean.TRUE, "Failed to forward call (" + methodName + ") to " + listenerClassName, e);
        }
    }
}
