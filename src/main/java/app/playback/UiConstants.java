package app.playback;

import android.net.Uri;
import android.text.InputFilter;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import app.cache.ThumbnailCache;
import app.image.ImageCache;
import app.res.ColorResolver;

/**
 * Every field is read from App.instance when the class initializes. App.instance must be non-null
 * before first use, or class initialization fails.
 */
public final class UiConstants {
    public static final int ACCENT_COLOR = ColorResolver.getColor(App.instance.getResources(), R.color.blue_500);
    public static final String APP_NAME = App.instance.getString(R.string.app_name);
    public static final int BLACK_900_COLOR = ColorResolver.getColor(App.instance.getResources(), R.color.black_900);
    public static final int BLACK_COLOR = ColorResolver.getColor(App.instance.getResources(), R.color.black);
    public static final int BLACK_TRANSPARENT_COLOR = ColorResolver.getColor(App.instance.getResources(), R.color.black_transparent);
    public static final Uri DEFAULT_ART_URI;
    public static final int GREEN_700_COLOR = ColorResolver.getColor(App.instance.getResources(), R.color.green_700);
    public static final com.bumptech.glide.a_2 IMAGE_LOADER;
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    public static final int RED_700_COLOR = ColorResolver.getColor(App.instance.getResources(), R.color.red_700);
    /**
     * Mutable process-wide state for the last shown folder and playback. It lives only as long as
     * the process.
     */
    public static String lastDirectory;
    public static String lastDirectoryRoot;
    public static Integer lastDuration;
    public static boolean lastMuted;
    public static Integer lastPosition;
    public static boolean lastRepeat;
    public static boolean lastShuffle;
    public static String lastTitle;
    public static int lastVolume;
    public static final ThumbnailCache THUMBNAIL_CACHE;
    public static String lyricsTitle;
    public static String lyricsUrl;
    public static String PATH_SEPARATOR = "/";
    public static String URL_SEPARATOR = "/";
    /**
     * Caps title input at 127 characters.
     */
    public static final InputFilter[] TITLE_FILTERS = new InputFilter[]{new InputFilter.LengthFilter(127)};
    public static final int WHITE_COLOR = ColorResolver.getColor(App.instance.getResources(), R.color.white);
    public static final int WHITE_SECONDARY_COLOR = ColorResolver.getColor(App.instance.getResources(), R.color.white_secondary);
    public static final int WHITE_TRANSPARENT_COLOR = ColorResolver.getColor(App.instance.getResources(), R.color.white_transparent);

    static {
        // Static blocks run in text order, so the color fields above are already set here. The
        // loader gets its cache before it is published in the final field.
        com.bumptech.glide.a_2 imageLoader = new com.bumptech.glide.a_2();
        imageLoader.c = new ImageCache(300);
        IMAGE_LOADER = imageLoader;
        THUMBNAIL_CACHE = new ThumbnailCache();
        // Also triggers MediaActions initialization if it has not run yet.
        DEFAULT_ART_URI = MediaActions.getResourceUri(R.drawable.bg_ic_audiotrack_black_900_large);
    }
}
