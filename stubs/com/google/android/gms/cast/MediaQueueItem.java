// Stand-in for the Cast framework's queue item (part of the cast stand-in): a media with its autoplay
// flag and start time in seconds (a queue load's play position is where its start item begins).
package com.google.android.gms.cast;

public final class MediaQueueItem {

    private final MediaInfo media;
    private boolean autoplay = true;
    private double startTime;

    private MediaQueueItem(MediaInfo media) {
        this.media = media;
    }

    public MediaInfo getMedia() {
        return media;
    }

    public boolean getAutoplay() {
        return autoplay;
    }

    public static class Builder {
        private final MediaQueueItem item;

        public Builder(MediaInfo media) {
            item = new MediaQueueItem(media);
        }

        public Builder setAutoplay(boolean autoplay) {
            item.autoplay = autoplay;
            return this;
        }

        public Builder setStartTime(double startTime) {
            item.startTime = startTime;
            return this;
        }

        public MediaQueueItem build() {
            return item;
        }
    }
}
