/*
 * Builds one LibraryData snapshot of the device's music library in a single call. It reads
 * hidden-folder prefixes from preferences and runs three MediaStore queries for tracks, artists
 * and albums. It then links each track to its artist and album by id, so all three queries must
 * finish before the linking loop. Tracks under a hidden prefix are dropped. The rest feed lookup
 * maps, per-artist and per-album totals, and a folder tree built through addToFolder. Albums and
 * artists left with no visible track are excluded, and playlists from MediaActions.listPlaylists
 * are attached at the end.
 */
package app.library;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import app.playback.MediaActions;

import app.model.Album;
import app.model.Artist;
import app.model.Folder;
import app.model.LibraryData;
import app.model.Track;

/**
 * Holds no fields, so each call builds fresh maps and a new LibraryData from scratch.
 */
public final class LibraryLoader implements Callable {
    @Override
    public final Object call() {
        Track aTrack;
        Album aAlbum;
        LibraryData result = new LibraryData();
        // Keeps the preference lines in their original order and stores a repeated line once.
        LinkedHashSet<String> hiddenFolders = new LinkedHashSet<>();
        SharedPreferences preferences = App.instance.preferences;
        // The key comes from a string resource, and the empty-string default means nothing is
        // hidden.
        String hidden = preferences.getString(App.instance.getString(R.string.preference_hidden_folders), "");
        if (!hidden.trim().isEmpty()) {
            // One hidden folder path per line
            try (BufferedReader reader = new BufferedReader(new StringReader(hidden))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    hiddenFolders.add(line);
                }
            } catch (Exception ignored) {
            }
        }
        // Built with an instance-initializer list so the GENRE column is requested only on API
        // level R (30) and above, the same condition under which it is read back below.
        String[] columns = new ArrayList<String>() {{
            add(android.provider.MediaStore.Audio.Media._ID);
            add(android.provider.MediaStore.Audio.Media.TITLE);
            add(android.provider.MediaStore.Audio.Media.ARTIST_ID);
            add(android.provider.MediaStore.Audio.Media.ALBUM_ID);
            add(android.provider.MediaStore.Audio.Media.DURATION);
            add(android.provider.MediaStore.Audio.Media.DATA);
            add(android.provider.MediaStore.Audio.Media.TRACK);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                add(android.provider.MediaStore.Audio.Media.GENRE);
            }
            add(android.provider.MediaStore.Audio.Media.YEAR);

        }}.toArray(new String[0]);
        // The selection is the IS_MUSIC column alone, so only rows where it is nonzero are
        // returned. They come back ordered by title ignoring case, and that order becomes the
        // iteration order of tracks and of every map filled from it. A null cursor leaves the
        // library with no tracks.
        Cursor cursor = App.instance.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, android.provider.MediaStore.Audio.Media.IS_MUSIC, null, "LOWER(" + android.provider.MediaStore.Audio.Media.TITLE + ")");
        LinkedHashMap<Long, Track> tracks = new LinkedHashMap<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int idCol = cursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID);
                int titleCol = cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE);
                int artistIdCol = cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST_ID);
                int albumIdCol = cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM_ID);
                int durationCol = cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DURATION);
                int dataCol = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                int trackCol = cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TRACK);
                int yearCol = cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.YEAR);
                long id = cursor.getLong(idCol);
                String title = cursor.getString(titleCol);
                long artistId = cursor.getLong(artistIdCol);
                long albumId = cursor.getLong(albumIdCol);
                int duration = cursor.getInt(durationCol);
                String data = cursor.getString(dataCol);
                String track = cursor.getString(trackCol);
                // Stays empty below API level R because the column was not requested there.
                String genre = "";
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    int genreCol = cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.GENRE);
                    genre = cursor.getString(genreCol);
                }
                String year = cursor.getString(yearCol);
                aTrack = new Track();
                aTrack.id = id;
                aTrack.title = title;
                aTrack.duration = duration;
                aTrack.path = data;
                aTrack.artistId = artistId;
                aTrack.albumId = albumId;
                // A four-digit track value holds the disc number in its first digit
                int disc = 0;
                try {
                    disc = (track.length() == 4) ? Integer.parseInt(track.substring(0, 1)) : 0;
                } catch (Exception ignored) {
                }
                aTrack.disc = disc;
                int number = 0;
                try {
                    // For a four-digit value the last three digits are parsed, so 2005 yields
                    // number 5.
                    number = (track.length() == 4) ? Integer.parseInt(track.substring(1)) : Integer.parseInt(track);
                } catch (Exception ignored) {

                }
                aTrack.trackNumber = number;
                aTrack.genre = genre;
                aTrack.year = year;
                // Keyed by the MediaStore id, so a repeated id would replace the earlier track.
                tracks.put(aTrack.id, aTrack);
            }
            cursor.close();
        }
        // Artists come back ordered by name ignoring case, which fixes the order of the visible
        // artist list.
        cursor = App.instance.getContentResolver().query(android.provider.MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[]{android.provider.MediaStore.Audio.Artists._ID, android.provider.MediaStore.Audio.Artists.ARTIST}, null, null, "LOWER(" + android.provider.MediaStore.Audio.Artists.ARTIST + ")");
        LinkedHashMap<Long, Artist> artists = new LinkedHashMap<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int idCol = cursor.getColumnIndex(android.provider.MediaStore.Audio.Artists._ID);
                int titleCol = cursor.getColumnIndex(android.provider.MediaStore.Audio.Artists.ARTIST);
                long id = cursor.getLong(idCol);
                String title = cursor.getString(titleCol);
                Artist aArtist = new Artist();
                aArtist.id = id;
                aArtist.name = title;
                artists.put(id, aArtist);
            }
            cursor.close();
        }
        // ARTIST_ID on albums is requested only from API level Q (29). Below that each album keeps
        // artistId 0 and later resolves to whatever artist is stored under id 0, or else to a
        // blank placeholder.
        List<String> projection = new ArrayList<String>() {{
            add(android.provider.MediaStore.Audio.Albums._ID);
            add(android.provider.MediaStore.Audio.Albums.ALBUM);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                add(android.provider.MediaStore.Audio.Albums.ARTIST_ID);
            }
            add(android.provider.MediaStore.Audio.Albums.FIRST_YEAR);
        }};
        cursor = App.instance.getContentResolver().query(android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection.toArray(new String[0]), null, null, "LOWER(" + android.provider.MediaStore.Audio.Albums.ALBUM + ")");
        LinkedHashMap<Long, Album> albums = new LinkedHashMap<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int idCol = cursor.getColumnIndex(android.provider.MediaStore.Audio.Albums._ID);
                int titleCol = cursor.getColumnIndex(android.provider.MediaStore.Audio.Albums.ALBUM);
                int yearCol = cursor.getColumnIndex(android.provider.MediaStore.Audio.Albums.FIRST_YEAR);
                long id = cursor.getLong(idCol);
                String title = cursor.getString(titleCol);
                long artistId = 0;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    int artistIdCol = cursor.getColumnIndex(android.provider.MediaStore.Audio.Albums.ARTIST_ID);
                    artistId = cursor.getLong(artistIdCol);
                }
                String year = cursor.getString(yearCol);
                aAlbum = new Album();
                aAlbum.id = id;
                aAlbum.title = title;
                // The art URI is derived from the album id alone, so album 42 gives a path ending
                // in /42.
                aAlbum.artUri = "content://media/external/audio/albumart/" + id;
                aAlbum.artistId = artistId;
                aAlbum.year = year;
                albums.put(aAlbum.id, aAlbum);
            }
            cursor.close();
        }
        // Only tracks that pass the hidden-folder test reach these maps. They index tracks by id,
        // by path, and by album title plus file name, and folders by absolute path. dupes holds
        // the disc of the first track seen for each album id.
        LinkedHashMap<Long, Track> allTracks = new LinkedHashMap<>();
        LinkedHashMap<String, Track> pathTracks = new LinkedHashMap<>();
        LinkedHashMap<String, Track> albumTracks = new LinkedHashMap<>();
        LinkedHashMap<String, Folder> folders = new LinkedHashMap<>();
        HashMap<Long, Integer> dupes = new HashMap<>();
        Integer num;
        for (Track aTrack2 : tracks.values()) {
            aTrack2.artist = artists.get(aTrack2.artistId);
            aTrack2.album = albums.get(aTrack2.albumId);
            // A track whose artist or album id has no match gets its own new placeholder, not
            // shared with other tracks. These placeholders are not in the artists or albums maps,
            // so they never appear in the visible lists.
            if (aTrack2.artist == null) {
                aTrack2.artist = new Artist();
            }
            if (aTrack2.album == null) {
                aTrack2.album = new Album();
            }
            boolean isHidden = false;
            // This is a plain string prefix test, so a hidden entry /music/a also hides
            // /music/ab/song.mp3.
            if (hiddenFolders.size() != 0) {
                for (String folder : hiddenFolders) {
                    if (aTrack2.path.startsWith(folder)) {
                        isHidden = true;
                        break;
                    }
                }
            }
            if (!isHidden) {
                allTracks.put(aTrack2.id, aTrack2);
                pathTracks.put(aTrack2.path, aTrack2);
                // Example: album Blue with path /sdcard/Music/Blue/01.mp3 gives the key
                // Blue/01.mp3. When the last slash is absent or at index 0, the whole path is
                // used. A later track with the same key replaces the earlier one.
                albumTracks.put(aTrack2.album.title + "/" + aTrack2.path.substring((aTrack2.path.lastIndexOf("/") > 0) ? (aTrack2.path.lastIndexOf("/") + 1) : 0), aTrack2);
                // Register the track in its folder and link every ancestor folder to its child
                File dir = new File(aTrack2.path).getParentFile();
                if (dir != null) {
                    // The track is added to its own directory, then each ancestor up to the root
                    // is linked to the folder below it. Every addToFolder call raises trackCount,
                    // so each folder counts all tracks in its subtree. For /a/b/t.mp3, the folders
                    // /a/b, /a and / each gain one.
                    Folder folder2 = addToFolder(folders, dir, null, aTrack2);
                    dir = dir.getParentFile();
                    if (dir != null) {
                        do {
                            folder2 = addToFolder(folders, dir, folder2, null);
                            dir = dir.getParentFile();
                        } while (dir != null);
                    }
                }
                // The contains check keeps each album once in the artist's list, even though this
                // runs once per track.
                if (!aTrack2.artist.albums.contains(aTrack2.album)) {
                    aTrack2.artist.albums.add(aTrack2.album);
                }
                // An album whose tracks carry different disc numbers spans several discs
                num = dupes.get(aTrack2.album.id);
                // num is an Integer and disc an int, so the comparison unboxes and compares
                // values. Any track whose disc differs from the first one recorded for that album
                // marks it multi-disc, for example discs 1 then 2.
                if (num == null) {
                    dupes.put(aTrack2.album.id, aTrack2.disc);
                } else if (num != aTrack2.disc) {
                    aAlbum = aTrack2.album;
                    if (!aAlbum.multiDisc) {
                        aAlbum.multiDisc = true;
                    }
                }
                aTrack2.artist.tracks.add(aTrack2);
                Artist aArtist2 = aTrack2.artist;
                // Durations are summed per artist and per album in the units MediaStore reports,
                // milliseconds.
                aArtist2.duration += aTrack2.duration;
                aTrack2.album.tracks.add(aTrack2);
                Album aAlbum2 = aTrack2.album;
                aAlbum2.duration += aTrack2.duration;
            }
        }
        // With no visible tracks a single root folder is added, so folders is never empty in the
        // result.
        if (folders.size() == 0) {
            Folder aFolder = new Folder();
            aFolder.title = "/";
            aFolder.path = "/";
            folders.put("/", aFolder);
        }
        for (Map.Entry<String, Folder> entry : folders.entrySet()) {
            Folder aFolder2 = entry.getValue();
            // This replaces the bare number set in addToFolder with the count followed by the word
            // from MediaActions.trackLabel. Subfolders are sorted by Folder's natural order, while
            // tracks within a folder keep the title order of the query.
            aFolder2.subtitle = aFolder2.trackCount + " " + MediaActions.trackLabel(aFolder2.trackCount);
            if (aFolder2.subfolders.size() != 0) {
                Collections.sort(aFolder2.subfolders);
            }
        }
        LinkedHashMap<Long, Album> visibleAlbums = new LinkedHashMap<>();
        for (Album aAlbum3 : albums.values()) {
            // Albums with no visible track are skipped. The album's artist is resolved from the
            // album's own artistId, which can differ from the artists of its tracks.
            if (aAlbum3.tracks.size() == 0) {
                continue;
            } else {
                aAlbum3.artist = artists.get(aAlbum3.artistId);
                if (aAlbum3.artist == null) {
                    aAlbum3.artist = new Artist();
                }
            }
            // Example: artist Ana with three tracks gives Ana, a middle dot, then 3 and the track
            // word.
            aAlbum3.subtitle = aAlbum3.artist.name + " \u00B7 " + aAlbum3.tracks.size() + " " + MediaActions.trackLabel(aAlbum3.tracks.size());
            visibleAlbums.put(aAlbum3.id, aAlbum3);
            // Sorts by Track's natural ordering, once all of the album's tracks have been added in
            // the loop above.
            Collections.sort(aAlbum3.tracks);
        }
        LinkedHashMap<Long, Artist> visibleArtists = new LinkedHashMap<>();
        for (Artist artist : artists.values()) {
            // Artists with no visible track are left out. The subtitle uses the singular album
            // string only for exactly one album, then adds the track count and its label.
            if (artist.tracks.size() == 0) {
                continue;
            }
            artist.subtitle = artist.albums.size() + " " + (artist.albums.size() == 1 ? App.instance.getString(R.string.album_lower) : App.instance.getString(R.string.albums_lower)) + " \u00B7 " + artist.tracks.size() + " " + MediaActions.trackLabel(artist.tracks.size());
            visibleArtists.put(artist.id, artist);
            Collections.sort(artist.albums);
        }
        // tracksByPath, tracksByAlbumFileName and tracksById hold only visible tracks, while
        // hiddenFolders passes on the parsed prefixes.
        result.hiddenFolders = hiddenFolders;
        result.folders = folders;
        result.albums = visibleAlbums;
        result.artists = visibleArtists;
        result.tracksByPath = pathTracks;
        result.tracksByAlbumFileName = albumTracks;
        result.tracksById = allTracks;
        // Playlists come from MediaActions after all library maps are set.
        result.playlists = MediaActions.listPlaylists();
        return result;
    }

    /**
     * Gets or creates the folder keyed by the absolute path of file, titled with its last name
     * segment, which File.getName returns as empty for the root. It links childFolder once,
     * appends track when one is given, and raises trackCount on every call. Callers must therefore
     * make exactly one call per track per directory level for the counts to stay right. It returns
     * the folder so the caller can pass it as the child for the next level up.
     */
    public final Folder addToFolder(LinkedHashMap<String, Folder> folders, File file, Folder childFolder, Track track) {
        Folder folder = folders.get(file.getAbsolutePath());
        if (folder == null) {
            folder = new Folder();
            folder.title = file.getName();
            folder.path = file.getAbsolutePath();
            folders.put(file.getAbsolutePath(), folder);
        }
        if (childFolder != null && !folder.subfolders.contains(childFolder)) {
            folder.subfolders.add(childFolder);
        }
        if (track != null) {
            folder.tracks.add(track);
        }
        folder.trackCount++;
        folder.subtitle = String.valueOf(folder.trackCount);
        return folder;
    }
}
