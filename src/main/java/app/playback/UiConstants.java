/*
 * Holds app-wide display values and mutable settings as static fields. Colors and strings are
 * resolved from App.instance resources when the class is initialized. The static block then sets
 * the image transition, cache strategy and default artwork URI, and loads the settings from
 * App.instance.preferences. App.instance and its preferences must therefore be ready before any
 * field here is first read. The settings fields are plain mutable statics shared across the
 * process.
 */
package app.playback;

import android.net.Uri;
import android.os.Environment;
import android.text.InputFilter;

import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import java.io.File;

import app.player.PlaylistPaths;

public final class UiConstants {
    /**
     * Each color is read once, at class initialization, so later resource changes do not reach
     * these final values.
     */
    public static final int ACCENT_COLOR = ResourcesCompat.getColor(App.instance.getResources(), R.color.blue_500, null);
    public static final String APP_NAME = App.instance.getString(R.string.app_name);
    public static final int BLACK_900_COLOR = ResourcesCompat.getColor(App.instance.getResources(), R.color.black_900, null);
    public static final int BLACK_COLOR = ResourcesCompat.getColor(App.instance.getResources(), R.color.black, null);
    public static final int BLACK_TRANSPARENT_COLOR = ResourcesCompat.getColor(App.instance.getResources(), R.color.black_transparent, null);
    public static final Uri DEFAULT_ART_URI;
    public static final int GREEN_700_COLOR = ResourcesCompat.getColor(App.instance.getResources(), R.color.green_700, null);
    public static final DrawableTransitionOptions IMAGE_LOADER;
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    public static final int RED_700_COLOR = ResourcesCompat.getColor(App.instance.getResources(), R.color.red_700, null);
    public static String lastDirectory;
    public static String lastDirectoryRoot;
    public static Integer repeatMode;
    public static boolean gaplessPlayback;
    public static Integer shuffleMode;
    public static boolean showArtwork;
    public static boolean resumeFocus;
    public static String theme;
    public static int progressMode;
    /** The playlists directory (one .m3u file per playlist). */
    public static String playlistsDirectory;
    /** The directory playlist backups are written under, one dated folder per backup. */
    public static String backupsDirectory;
    /** The startup page: TRACKS, ALBUMS, ARTISTS, FOLDERS or PLAYLISTS; any other value opens home only. */
    public static String startupPage;
    public static final DiskCacheStrategy THUMBNAIL_CACHE;
    public static String lyricsTitle;
    public static String lyricsUrl;
    public static String PATH_SEPARATOR = "/";
    /**
     * This "/" initializer runs before the static block, which replaces it with the stored base
     * folder path, again defaulting to "/".
     */
    public static String baseFolderPath = "/";
    /**
     * Limits title input to 127 characters.
     */
    public static final InputFilter[] TITLE_FILTERS = new InputFilter[]{new InputFilter.LengthFilter(127)};
    public static final int WHITE_COLOR = ResourcesCompat.getColor(App.instance.getResources(), R.color.white, null);
    public static final int WHITE_SECONDARY_COLOR = ResourcesCompat.getColor(App.instance.getResources(), R.color.white_secondary, null);
    public static final int WHITE_TRANSPARENT_COLOR = ResourcesCompat.getColor(App.instance.getResources(), R.color.white_transparent, null);

    static {
        DrawableTransitionOptions imageLoader = new DrawableTransitionOptions();
        // Images loaded with these options cross-fade in over 300 ms.
        imageLoader.crossFade(300);
        IMAGE_LOADER = imageLoader;
        THUMBNAIL_CACHE = DiskCacheStrategy.RESOURCE;
        DEFAULT_ART_URI = MediaActions.resourceUri(R.drawable.bg_ic_audiotrack_black_900_large);
        // The settings start from the stored preferences; their setters keep both in step.
        android.content.SharedPreferences prefs = App.instance.preferences;
        // Some preference keys come from string resources and others are literal strings; both
        // kinds must stay identical to the keys the values are saved under.
        repeatMode = prefs.getInt(App.instance.getString(R.string.preference_repeat_mode), 0);
        shuffleMode = prefs.getInt(App.instance.getString(R.string.preference_shuffle_mode), 0);
        progressMode = prefs.getInt(App.instance.getString(R.string.preference_progress_mode), 0);
        baseFolderPath = prefs.getString(App.instance.getString(R.string.preference_base_folder_path), "/");
        // A missing startup page reads as an empty string and a missing theme as null.
        startupPage = prefs.getString("preference_startup_page", "");
        theme = prefs.getString("preference_theme", null);
        resumeFocus = prefs.getBoolean("preference_resume_focus", false);
        gaplessPlayback = prefs.getBoolean("preference_gapless_playback", false);
        // showArtwork is loaded from the dynamic background key.
        showArtwork = prefs.getBoolean("preference_dynamic_background", false);
        playlistsDirectory = new File(PlaylistPaths.DIRECTORY).getPath();
        // Backups go to a fixed folder under external storage, while the playlists directory comes
        // from PlaylistPaths.DIRECTORY.
        backupsDirectory = new File(Environment.getExternalStorageDirectory(), "AirPlayer/Backups").getPath();
    }
}
