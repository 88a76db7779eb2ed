// Stand-in for the Cast framework's cast session (part of the cast stand-in): the session with the
// ReceiverDevice, its media channel (RemoteMediaClient, there while connected) and its volume.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {

    private final ReceiverDevice device;
    private final RemoteMediaClient remoteMediaClient;

    CastSession(ReceiverDevice device) {
        this.device = device;
        remoteMediaClient = new RemoteMediaClient(device);
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return connected ? remoteMediaClient : null;
    }

    /** The device's volume, 0 to 1. */
    public double getVolume() {
        return device.volume;
    }

    public void setVolume(double volume) {
        device.volume = volume;
    }

    public boolean isMute() {
        return device.volume <= 0;
    }
}
