package app.playback;

import com.lorleto.airplayer.MediaService;

import valvolin.Player;

/**
 * The progress tick while a track plays: each second it stores the player's position, which the
 * screens and the widget show. The players post it on start and cancelCleanup removes it.
 */
public final class MediaCleanupTask implements Runnable {
    public final MediaService service;

    public MediaCleanupTask(MediaService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        Player player = service.player;
        if (player == null) {
            return;
        }
        MediaActions.setProgress(player.getPosition(), true);
        service.mainHandler.postDelayed(this, 1000L);
    }
}
