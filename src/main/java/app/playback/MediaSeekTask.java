package app.playback;

import com.lorleto.airplayer.MediaService;

/**
 * Publishes a playback state, position and speed on the service's session; posted by
 * MediaService.scheduleSeek on its worker thread.
 */
public final class MediaSeekTask implements Runnable {
    public final MediaService service;
    public final Integer state;
    public final long position;
    public final float speed;

    public MediaSeekTask(MediaService service, Integer state, long position, float speed) {
        this.service = service;
        this.state = state;
        this.position = position;
        this.speed = speed;
    }

    @Override
    public final void run() {
        service.updatePlaybackState(state, position, speed);
    }
}
