// Stand-in for the Cast framework's load request (part of the cast stand-in): the media to load and
// whether it plays at once.
package com.google.android.gms.cast;

public final class MediaLoadRequestData {

    private final MediaInfo mediaInfo;
    private final Boolean autoplay;

    private MediaLoadRequestData(MediaInfo mediaInfo, Boolean autoplay) {
        this.mediaInfo = mediaInfo;
        this.autoplay = autoplay;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public Boolean getAutoplay() {
        return autoplay;
    }

    public static class Builder {
        private MediaInfo mediaInfo;
        private Boolean autoplay = Boolean.TRUE;

        public Builder setMediaInfo(MediaInfo mediaInfo) {
            this.mediaInfo = mediaInfo;
            return this;
        }

        public Builder setAutoplay(Boolean autoplay) {
            this.autoplay = autoplay;
            return this;
        }

        public MediaLoadRequestData build() {
            return new MediaLoadRequestData(mediaInfo, autoplay);
        }
    }
}
