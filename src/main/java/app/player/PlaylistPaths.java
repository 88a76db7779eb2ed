/*
 * Path of the playlist folder under external storage, ending in a slash for appending file names.
 */
package app.player;

import android.os.Environment;

public class PlaylistPaths {

    public static final String DIRECTORY = Environment.getExternalStorageDirectory() + "/AirPlayer/Playlists/";
}
