// Stand-in for one Cast receiver device on this machine (part of the cast stand-in). It is published
// to MediaRouter as one remote route in the cast category, so cast buttons and choosers list it;
// selecting the route starts a cast session (SessionManager), unselecting it ends the session. Asked
// to load media or a queue, it keeps the items it is given (URL, metadata) and reports the status a
// receiver reports: player state, a position that advances with the clock while playing, the current
// item, and at an item's end idle with reason finished, then the next item of the queue. It fetches
// nothing: the URLs are the app's own server's.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReceiverDevice extends MediaRouteProvider {

    SessionManager sessionManager;
    /** The device's volume, 0 to 1. */
    double volume = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<RemoteMediaClient.Callback> callbacks = new CopyOnWriteArrayList<>();
    private final Runnable itemEnd = this::finishItem;
    private final Runnable nextItem = this::startNextItem;
    private List<MediaInfo> items = new ArrayList<>();
    private int currentItem;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private boolean streamMuted;
    /** The position in ms at the clock time {@code since}. */
    private long position;
    private long since;

    ReceiverDevice(Context context, String category) {
        super(context);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(category);
        filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(new MediaRouteDescriptor.Builder("cast-receiver", "Receiver")
                .setDescription("Cast receiver on this machine")
                .addControlFilter(filter)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .setPlaybackStream(AudioManager.STREAM_MUSIC)
                .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                .setVolumeMax(20)
                .setVolume(20)
                .build()).build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        return new RouteController() {
            @Override
            public void onSelect() {
                sessionManager.start();
            }

            @Override
            public void onUnselect(int reason) {
                // The device closes the session once the route is left.
                handler.post(() -> sessionManager.end(reason == MediaRouter.UNSELECT_REASON_STOPPED));
            }
        };
    }

    public void registerCallback(RemoteMediaClient.Callback callback) {
        callbacks.addIfAbsent(callback);
    }

    public void unregisterCallback(RemoteMediaClient.Callback callback) {
        callbacks.remove(callback);
    }

    /** The session's media channel is gone with it. */
    void disconnect() {
        callbacks.clear();
    }

    /** Loads the items and begins with the start item at the position; false when there is nothing to play. */
    public synchronized boolean load(List<MediaInfo> queue, int startIndex, boolean autoplay, long startPosition) {
        if (queue.isEmpty()) {
            return false;
        }
        handler.removeCallbacks(nextItem);
        items = queue;
        currentItem = startIndex;
        setState(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, startPosition);
        return true;
    }

    /** Play, pause and seek act on loaded media that has not gone idle; false otherwise. */
    public synchronized boolean play() {
        return hasMedia() && setState(MediaStatus.PLAYER_STATE_PLAYING, getPosition());
    }

    public synchronized boolean pause() {
        return hasMedia() && setState(MediaStatus.PLAYER_STATE_PAUSED, getPosition());
    }

    public synchronized boolean seek(MediaSeekOptions options) {
        int state = options.getResumeState() == MediaSeekOptions.RESUME_STATE_PLAY ? MediaStatus.PLAYER_STATE_PLAYING
                : options.getResumeState() == MediaSeekOptions.RESUME_STATE_PAUSE ? MediaStatus.PLAYER_STATE_PAUSED : playerState;
        return hasMedia() && setState(state, Math.min(options.getPosition(), duration()));
    }

    public synchronized boolean stop() {
        if (!hasMedia()) {
            return false;
        }
        setState(MediaStatus.PLAYER_STATE_IDLE, getPosition());
        idleReason = MediaStatus.IDLE_REASON_CANCELED;
        return true;
    }

    public synchronized void setStreamMute(boolean muted) {
        streamMuted = muted;
        notifyStatus();
    }

    public synchronized long getPosition() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING
                ? Math.min(position + SystemClock.elapsedRealtime() - since, duration()) : position;
    }

    /** Null until media is loaded. */
    public synchronized MediaStatus getMediaStatus() {
        return items.isEmpty() ? null : new MediaStatus(playerState, idleReason, currentItem, streamMuted);
    }

    public synchronized MediaInfo getMediaInfo() {
        return items.isEmpty() ? null : items.get(currentItem);
    }

    private boolean hasMedia() {
        return !items.isEmpty() && playerState != MediaStatus.PLAYER_STATE_IDLE;
    }

    private long duration() {
        return items.get(currentItem).getStreamDuration();
    }

    private boolean setState(int state, long newPosition) {
        playerState = state;
        idleReason = MediaStatus.IDLE_REASON_NONE;
        position = newPosition;
        since = SystemClock.elapsedRealtime();
        handler.removeCallbacks(itemEnd);
        if (state == MediaStatus.PLAYER_STATE_PLAYING) {
            handler.postDelayed(itemEnd, duration() - newPosition);
        }
        notifyStatus();
        return true;
    }

    private synchronized void finishItem() {
        setState(MediaStatus.PLAYER_STATE_IDLE, duration());
        idleReason = MediaStatus.IDLE_REASON_FINISHED;
        if (currentItem + 1 < items.size()) {
            handler.post(nextItem);
        }
    }

    private synchronized void startNextItem() {
        currentItem++;
        setState(MediaStatus.PLAYER_STATE_PLAYING, 0);
    }

    /** Receivers report each change of their status; the app hears of it on the main thread. */
    private void notifyStatus() {
        handler.post(() -> {
            for (RemoteMediaClient.Callback callback : callbacks) {
                callback.onStatusUpdated();
            }
        });
    }
}
