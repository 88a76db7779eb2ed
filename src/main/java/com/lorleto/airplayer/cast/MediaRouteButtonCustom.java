/*
 * Media route button built on a ContextThemeWrapper using Theme_MediaRouter, so it takes that
 * style whatever theme the host screen uses.
 */
package com.lorleto.airplayer.cast;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import androidx.mediarouter.app.MediaRouteButton;

import com.lorleto.airplayer.R;

public class MediaRouteButtonCustom extends MediaRouteButton {
    public MediaRouteButtonCustom(final Context context, final AttributeSet attrs) {
        super(new ContextThemeWrapper(context, R.style.Theme_MediaRouter), attrs);
    }
}
