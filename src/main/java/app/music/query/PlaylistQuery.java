/*
 * Finds and summarises .m3u playlists. listPlaylists scans a fixed folder on external storage
 * directly, while queryPlaylistFiles asks MediaStore for playlist-type files, and the two do not
 * share results. For each file, listPlaylists counts the lines that exactly match the path of a
 * track in library.tracks, so tracks must be loaded first and any other line is ignored.
 */
package app.music.query;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import app.player.AppSettings;
import app.model.Playlist;
import app.model.Track;
import app.playback.PlaybackHelper;
import app.playback.comparator.PlaylistComparator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaylistQuery {

    public static AppSettings library = AppSettings.getInstance();

    /**
     * Linear scan over a copy of library.playlists, returning null when no id matches.
     */
    public static Playlist findPlaylist(long id) {
        List<Playlist> items = new ArrayList<>(library.playlists);
        for (Playlist item : items) {
            if(item.id == id) {
                return item;
            }
        }
        return null;
    }
    /**
     * Builds one playlist per readable .m3u file in the folder, sorted by PlaylistComparator; the
     * list is empty when the folder is missing or unreadable.
     */
    public static List<Playlist> listPlaylists() {
        List<Track> filtTracks = new ArrayList<>(library.tracks);
        // Keyed by file path; if two tracks share a path, the later one replaces the earlier.
        Map<String, Track> tracksMap = new HashMap<>();
        for(Track track : filtTracks) {
            tracksMap.put(track.path, track);
        }
        File folder = new File(Environment.getExternalStorageDirectory(), "AirPlayer/Playlists/");
        // listFiles returns null when the path is not a directory or cannot be read, which the
        // check below handles.
        File[] listOfFiles = folder.listFiles();
        List<Playlist> playlists = new ArrayList<>();
        // Ids follow the order listFiles returns and are assigned before sorting, so an id is a
        // position in that listing, not a stable key.
        long autoId = 0;
        if(listOfFiles != null) {
            for (File listOfFile : listOfFiles) {
                File f = listOfFile;
                if(f.exists()) {
                    String absPath = f.getAbsoluteFile().toString();
                    // Only .m3u files count as playlists
                    if(absPath.endsWith(".m3u")) {
                        try {
                            Playlist pl = new Playlist();
                            pl.id = autoId;
                            pl.title = PlaybackHelper.removeExtension(f.getName());
                            BufferedReader br = new BufferedReader(new FileReader(f));
                            String tmpPath;
                            int trackCount = 0;
                            // Each line is compared whole to track paths: a file with three known
                            // paths and one comment line gives trackCount 3.
                            while((tmpPath = br.readLine()) != null) {
                                Track tmptrack = tracksMap.get(tmpPath);
                                if(tmptrack != null) {
                                    trackCount = trackCount + 1;
                                }
                            }
                            br.close();
                            pl.trackCount = trackCount;
                            playlists.add(pl);
                            // Incremented only after a successful read, so a file that throws
                            // leaves no gap in the ids.
                            autoId++;
                        } catch (Exception e) { }
                    }
                }
            }
        }
        Collections.sort(playlists, new PlaylistComparator());
        return playlists;
    }
    /**
     * Returns existing .m3u files that MediaStore indexes as playlists, ordered by lower-cased
     * title; here the extension check ignores case.
     */
    public static List<File> queryPlaylistFiles(Context context) {
        final String sortOrder = "lower(title)";
        final String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST;
        final String[] projection = {
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.DATA
        };
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                projection, selection, null, sortOrder
        );
        List<File> items = new ArrayList<>();
        if(cursor != null) {
            while(cursor.moveToNext()) {
                String absPath = cursor.getString(1);
                // absPath is null if the DATA column is empty; such a row is skipped.
                if(absPath != null && absPath.toLowerCase().endsWith(".m3u")) {
                    File file = new File(absPath);
                    // Skips files MediaStore still lists but that no longer exist on disk.
                    if(file.exists()) {
                        items.add(file);
                    }
                }
            }
            cursor.close();
        }
        return items;
    }
}
