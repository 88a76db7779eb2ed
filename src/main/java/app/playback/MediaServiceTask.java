/*
 * Runs one of two update steps on the given MediaService, so a caller can hand either step to a
 * thread or handler as a Runnable.
 */
package app.playback;

import com.lorleto.airplayer.MediaService;

import java.util.Objects;

/**
 * Kind 0 refreshes metadata and then schedules the notification update. Any other kind waits 200 ms and then
 * runs the delayed update.
 */
public  final class MediaServiceTask implements Runnable {
    public final int kind;
    public final MediaService service;

    public MediaServiceTask(MediaService service, int i) {
        this.kind = i;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MediaService service = this.service;
                MediaService mediaService = MediaService.instance;
                // Metadata is updated before the notification update is scheduled, so that
                // scheduling happens after the new metadata is set.
                service.updateMetadata();
                service.scheduleNotificationUpdate();
                return;
            }
            default: {
                MediaService service = this.service;
                MediaService mediaService = MediaService.instance;
                // A null service throws here, before the sleep rather than after it.
                Objects.requireNonNull(service);
                try {
                    // The sleep blocks the running thread; an interrupt ends it early and is
                    // ignored.
                    Thread.sleep(200L);
                } catch (Exception e) {
                }
                service.updateQueue();
                return;
            }
        }
    }
}
