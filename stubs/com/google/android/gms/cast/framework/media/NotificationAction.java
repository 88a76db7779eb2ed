// Stand-in for the Cast framework (part of the cast stand-in): a cast notification button, the
// broadcast action it sends to the app's media intent receiver, its icon and description.
package com.google.android.gms.cast.framework.media;

public class NotificationAction {

    private final String action;
    private final int iconResId;
    private final String contentDescription;

    private NotificationAction(String action, int iconResId, String contentDescription) {
        this.action = action;
        this.iconResId = iconResId;
        this.contentDescription = contentDescription;
    }

    public String getAction() {
        return action;
    }

    public static class Builder {
        private String action;
        private int iconResId;
        private String contentDescription;

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        public Builder setIconResId(int iconResId) {
            this.iconResId = iconResId;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public NotificationAction build() {
            return new NotificationAction(action, iconResId, contentDescription);
        }
    }
}
