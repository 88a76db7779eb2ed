// Stand-in for the Cast framework's media channel of a cast session (part of the cast stand-in): it
// hands the app's media requests to the ReceiverDevice and reads back the status the device reports.
// A request's result says whether the device took it.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.ReceiverDevice;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This stub doesn't check that calls come from the main thread, unlike the Cast framework, which
 * throws IllegalStateException there.
 */
public class RemoteMediaClient {

    public interface MediaChannelResult extends Result {
    }

    public abstract static class Callback {
        public void onStatusUpdated() {
        }

        public void onMetadataUpdated() {
        }

        public void onQueueStatusUpdated() {
        }

        public void onPreloadStatusUpdated() {
        }

        public void onSendingRemoteMediaRequest() {
        }

        public void onAdBreakStatusUpdated() {
        }
    }

    private final ReceiverDevice device;

    public RemoteMediaClient(ReceiverDevice device) {
        this.device = device;
    }

    /**
     * Playback always starts at position 0 here, unlike the Cast framework, which starts at the
     * request's current time; a null autoplay counts as true.
     */
    public PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
        MediaInfo media = request.getMediaInfo();
        return result(media != null && device.load(Collections.singletonList(media), 0,
                !Boolean.FALSE.equals(request.getAutoplay()), 0));
    }

    /**
     * repeatMode and customData are ignored in this stub, while the Cast framework sends them to
     * the receiver.
     */
    public PendingResult<MediaChannelResult> queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode, long playPosition, JSONObject customData) {
        List<MediaInfo> queue = new ArrayList<>();
        for (MediaQueueItem item : items) {
            queue.add(item.getMedia());
        }
        return result(device.load(queue, startIndex, items[startIndex].getAutoplay(), playPosition));
    }

    public PendingResult<MediaChannelResult> play() {
        return result(device.play());
    }

    public PendingResult<MediaChannelResult> pause() {
        return result(device.pause());
    }

    public PendingResult<MediaChannelResult> stop() {
        return result(device.stop());
    }

    public PendingResult<MediaChannelResult> seek(MediaSeekOptions options) {
        return result(device.seek(options));
    }

    public PendingResult<MediaChannelResult> setStreamMute(boolean muted) {
        device.setStreamMute(muted);
        return result(true);
    }

    public boolean isPlaying() {
        MediaStatus status = device.getMediaStatus();
        return status != null && status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public long getApproximateStreamPosition() {
        return device.getPosition();
    }

    public MediaStatus getMediaStatus() {
        return device.getMediaStatus();
    }

    public MediaInfo getMediaInfo() {
        return device.getMediaInfo();
    }

    public void registerCallback(Callback callback) {
        device.registerCallback(callback);
    }

    public void unregisterCallback(Callback callback) {
        device.unregisterCallback(callback);
    }

    /** Code 0 when the device took the request, 2100 (failed) when it had nothing to act on. */
    private static PendingResult<MediaChannelResult> result(boolean taken) {
        Status status = new Status(taken ? 0 : 2100);
        return new PendingResult<>(() -> status);
    }
}
