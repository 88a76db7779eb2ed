// Stand-in for the Cast framework (part of the cast stand-in): the media notification's options and
// the receiver class that its buttons' broadcasts go to.
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {

    private final NotificationOptions notificationOptions;
    private final String mediaIntentReceiverClassName;

    private CastMediaOptions(NotificationOptions notificationOptions, String mediaIntentReceiverClassName) {
        this.notificationOptions = notificationOptions;
        this.mediaIntentReceiverClassName = mediaIntentReceiverClassName;
    }

    public NotificationOptions getNotificationOptions() {
        return notificationOptions;
    }

    public String getMediaIntentReceiverClassName() {
        return mediaIntentReceiverClassName;
    }

    public static class Builder {
        private NotificationOptions notificationOptions;
        private String mediaIntentReceiverClassName;

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            this.notificationOptions = notificationOptions;
            return this;
        }

        public Builder setMediaIntentReceiverClassName(String mediaIntentReceiverClassName) {
            this.mediaIntentReceiverClassName = mediaIntentReceiverClassName;
            return this;
        }

        /**
         * An unset receiver class name stays null in this stub, whereas the Cast framework falls
         * back to its own MediaIntentReceiver.
         */
        public CastMediaOptions build() {
            return new CastMediaOptions(notificationOptions, mediaIntentReceiverClassName);
        }
    }
}
