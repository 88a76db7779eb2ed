// Stand-in for the Cast framework (part of the cast stand-in): the cast media notification's buttons
// and the activity it opens.
package com.google.android.gms.cast.framework.media;

public class NotificationOptions {

    private final NotificationActionsProvider actionsProvider;
    /**
     * This is stored but can't be read back here, while the Cast framework's class returns it from
     * getTargetActivityClassName.
     */
    private final String targetActivityClassName;

    private NotificationOptions(NotificationActionsProvider actionsProvider, String targetActivityClassName) {
        this.actionsProvider = actionsProvider;
        this.targetActivityClassName = targetActivityClassName;
    }

    public NotificationActionsProvider getNotificationActionsProvider() {
        return actionsProvider;
    }

    public static class Builder {
        private NotificationActionsProvider actionsProvider;
        private String targetActivityClassName;

        public Builder setNotificationActionsProvider(NotificationActionsProvider actionsProvider) {
            this.actionsProvider = actionsProvider;
            return this;
        }

        public Builder setTargetActivityClassName(String targetActivityClassName) {
            this.targetActivityClassName = targetActivityClassName;
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions(actionsProvider, targetActivityClassName);
        }
    }
}
