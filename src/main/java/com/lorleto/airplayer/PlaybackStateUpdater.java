/*
 * Applies one playback state to the service's media session on stateExecutor, saving it as
 * playbackState and building the session state with that position and playback speed 0.
 */
package com.lorleto.airplayer;

public class PlaybackStateUpdater implements Runnable {

    public final MusicService service;
    public final int position;
    public final int state;

    public PlaybackStateUpdater(MusicService service, int state, int position) {
        this.service = service;
        this.state = state;
        this.position = position;
    }

    @Override
    public void run() {
        service.playbackState = state;
        service.playbackStateBuilder.setState(service.playbackState, position, 0);
        service.mediaSession.setPlaybackState(service.playbackStateBuilder.build());
    }
}
