// Stand-in for the Cast framework (part of the cast stand-in): the receiver application ids.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    /** The receiver that plays a media URL it is given. */
    public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";
}
