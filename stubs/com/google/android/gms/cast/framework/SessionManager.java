// Stand-in for the Cast framework's session manager (part of the cast stand-in): selecting the
// ReceiverDevice's route starts a cast session, unselecting it ends the session; the listeners are
// told on the main thread, the start once the device has answered.
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings({"rawtypes", "unchecked"})
public class SessionManager {

    private final ReceiverDevice device;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<SessionManagerListener> listeners = new CopyOnWriteArrayList<>();
    private CastSession currentSession;

    SessionManager(ReceiverDevice device) {
        this.device = device;
    }

    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.addIfAbsent(listener);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public Session getCurrentSession() {
        return currentSession;
    }

    /** Leaves the device's route; with stopCasting the device also stops playing. */
    public void endCurrentSession(boolean stopCasting) {
        MediaRouter.getInstance(device.getContext()).unselect(stopCasting
                ? MediaRouter.UNSELECT_REASON_STOPPED : MediaRouter.UNSELECT_REASON_DISCONNECTED);
    }

    /** The device's route was selected. */
    void start() {
        CastSession session = currentSession = new CastSession(device);
        session.connecting = true;
        for (SessionManagerListener listener : listeners) {
            listener.onSessionStarting(session);
        }
        mainHandler.post(() -> {
            if (currentSession != session) {
                return;
            }
            session.connecting = false;
            session.connected = true;
            String sessionId = UUID.randomUUID().toString();
            for (SessionManagerListener listener : listeners) {
                listener.onSessionStarted(session, sessionId);
            }
        });
    }

    /** The device's route was unselected. */
    void end(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        for (SessionManagerListener listener : listeners) {
            listener.onSessionEnding(session);
        }
        if (stopCasting) {
            device.stop();
        }
        device.disconnect();
        session.connecting = session.connected = false;
        currentSession = null;
        for (SessionManagerListener listener : listeners) {
            listener.onSessionEnded(session, 0);
        }
    }
}
