// Stand-in for the Cast framework (part of the cast stand-in): a session with a receiver device,
// connecting from the device's selection until it has answered, connected until it ends.
package com.google.android.gms.cast.framework;

public abstract class Session {

    boolean connecting;
    boolean connected;

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnected() {
        return connected;
    }
}
