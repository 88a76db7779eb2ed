/*
 * Builds track lists and play queues from the shared track library in appState.tracks, which
 * querySongs fills from the MediaStore audio table while skipping hidden folders. The grouping
 * helpers bucket a snapshot of that library by album, artist, folder entry or playlist, keeping
 * the caller's order of groups through a LinkedHashMap. The buildXQueue methods take those groups,
 * shuffle their order and fill an AlbumSelection with an ordered list and a shuffled list.
 * Playlist contents come from text files on external storage holding one track path per line,
 * matched exactly against library paths.
 */
package app.music.query;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import util.TextHelper;
import app.player.AppSettings;
import app.model.Album;
import app.model.AlbumSelection;
import app.model.Artist;
import app.model.Folder;
import app.model.FolderEntry;
import app.model.Playlist;
import app.model.Track;
import app.playback.PlaybackHelper;
import app.playback.comparator.SongTitleComparator;
import app.playback.comparator.TrackComparator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

public class SongLists {
    /**
     * Shared settings singleton; every method that reads the library or the hidden folders goes
     * through this field, so all results reflect its tracks at the moment of the call.
     */
    public static AppSettings appState = AppSettings.getInstance();

    /**
     * Seeds one empty list per album id before scanning, so groups follow the given album order
     * and an album with no tracks still appears with an empty list. Tracks whose albumId is not
     * among the albums are dropped, and tracks within a group keep library order. Repeated album
     * ids collapse into one group.
     */
    public static LinkedHashMap<Long, List<Track>> groupSongsByAlbum(List<Album> albums) {
        ArrayList<Album> items = new ArrayList<>(albums);
        // The loops run over a copy, so changes to appState.tracks while grouping don't reach this
        // scan.
        ArrayList<Track> allSongs = new ArrayList<>(appState.tracks);
        LinkedHashMap<Long, List<Track>> groupedSongs = new LinkedHashMap<>();
        for (Album album : items) {
            groupedSongs.put(album.id, new ArrayList<>());
        }
        for (Track song : allSongs) {
            List<Track> albumSongs = groupedSongs.get(song.albumId);
            if (albumSongs != null) {
                groupedSongs.get(song.albumId).add(song);
            }
        }
        return groupedSongs;
    }

    /**
     * Same scheme as the album grouping, keyed by artist id: empty groups stay, tracks of unlisted
     * artists are dropped and library order is kept within each artist.
     */
    public static LinkedHashMap<Long, List<Track>> groupSongsByArtist(List<Artist> artists) {
        ArrayList<Artist> items = new ArrayList<>(artists);
        ArrayList<Track> allSongs = new ArrayList<>(appState.tracks);
        LinkedHashMap<Long, List<Track>> groupedSongs = new LinkedHashMap<>();
        for (Artist artist : items) {
            groupedSongs.put(artist.id, new ArrayList<>());
        }
        for (Track song : allSongs) {
            List<Track> artistSongs = groupedSongs.get(song.artistId);
            if (artistSongs != null) {
                groupedSongs.get(song.artistId).add(song);
            }
        }
        return groupedSongs;
    }

    /**
     * Each entry becomes its own group keyed by entry id and filled through songsForFolders. A
     * folder entry yields every library track under its path, and a track entry yields just that
     * track. Entries sharing an id collapse into one key holding the last entry's list; ids from
     * folderEntries are row positions and so differ within one listing.
     */
    public static LinkedHashMap<Long, List<Track>> groupSongsByFolder(List<FolderEntry> playableItems) {
        ArrayList<FolderEntry> items = new ArrayList<>(playableItems);
        LinkedHashMap<Long, List<Track>> groupedSongs = new LinkedHashMap<>();
        for (FolderEntry item : items) {
            groupedSongs.put(item.id, songsForFolders(Arrays.asList(item)));
        }
        return groupedSongs;
    }

    /**
     * Each playlist becomes its own group keyed by playlist id, filled by reading that playlist's
     * file alone; playlists sharing an id keep only the last one's tracks.
     */
    public static LinkedHashMap<Long, List<Track>> groupSongsByPlaylist(List<Playlist> playlists) {
        ArrayList<Playlist> items = new ArrayList<>(playlists);
        LinkedHashMap<Long, List<Track>> groupedSongs = new LinkedHashMap<>();
        for (Playlist playlist : items) {
            groupedSongs.put(playlist.id, songsForPlaylists(Arrays.asList(playlist)));
        }
        return groupedSongs;
    }

    /**
     * Linear scan over every library track, then a TrackComparator sort; an album with no tracks
     * gives an empty list.
     */
    public static List<Track> songsByAlbum(long albumId) {
        List<Track> allSongs = appState.tracks;
        ArrayList<Track> songs = new ArrayList<>(allSongs);
        ArrayList<Track> results = new ArrayList<>();
        for (Track song : songs) {
            if (song.albumId == albumId) {
                results.add(song);
            }
        }
        Collections.sort(results, new TrackComparator());
        return results;
    }

    /**
     * Gives the same result as songsByAlbum: exact albumId filter, then a TrackComparator sort.
     */
    public static List<Track> songsOfAlbum(long albumId) {
        ArrayList<Track> allSongs = new ArrayList<>(appState.tracks);
        ArrayList<Track> results = new ArrayList<>();
        for (Track song : allSongs) {
            if (song.albumId == albumId) {
                results.add(song);
            }
        }
        Collections.sort(results, new TrackComparator());
        return results;
    }

    /**
     * Unlike the album lookups, no sort is applied, so tracks come back in library order.
     */
    public static List<Track> songsByArtist(long artistId) {
        ArrayList<Track> songs = new ArrayList<>(appState.tracks);
        ArrayList<Track> results = new ArrayList<>();
        for (Track song : songs) {
            if (song.artistId == artistId) {
                results.add(song);
            }
        }
        return results;
    }

    /**
     * Plain string prefix test, so "/music/a" also matches "/music/ab/x.mp3"; pass a path ending
     * in "/" to keep to one folder and its subfolders.
     */
    public static List<Track> songsWithPathPrefix(Context mContext, String param) {
        List<Track> allSongs = appState.tracks;
        ArrayList<Track> songs = new ArrayList<>(allSongs);
        ArrayList<Track> results = new ArrayList<>();
        for (Track song : songs) {
            if (song.path.startsWith(param)) {
                results.add(song);
            }
        }
        return results;
    }

    /**
     * One level of the folders tab: the folders directly below folderPath (sorted by name, each
     * with the count of songs anywhere under it), then the songs directly in folderPath, in the
     * order given. Folder paths end in "/", like the saved folder path. Entry ids are the row
     * positions, so they are unique within the returned list.
     */
    public static List<FolderEntry> folderEntries(List<Track> songs, String folderPath) {
        // Normalising to a trailing "/" makes "/m" and "/m/" list the same folder and stops the
        // prefix test below from matching a sibling such as "/mx/".
        String basePath = folderPath.endsWith("/") ? folderPath : folderPath + "/";
        HashMap<String, Folder> subfolders = new HashMap<>();
        ArrayList<Track> folderSongs = new ArrayList<>();
        for (Track song : new ArrayList<>(songs)) {
            // Tracks with no path, or outside basePath, are skipped and counted nowhere.
            if (song.path == null || !song.path.startsWith(basePath)) {
                continue;
            }
            // Example with basePath "/m/": "/m/y.mp3" leaves rest "y.mp3" with no slash, so it is
            // a direct song; "/m/a/b/x.mp3" leaves "a/b/x.mp3", slash at 1, so it counts toward
            // subfolder "a" at path "/m/a/".
            String rest = song.path.substring(basePath.length());
            int slash = rest.indexOf('/');
            if (slash < 0) {
                folderSongs.add(song);
                continue;
            }
            String name = rest.substring(0, slash);
            Folder folder = subfolders.get(name);
            if (folder == null) {
                folder = new Folder();
                folder.path = basePath + name + "/";
                folder.title = name;
                subfolders.put(name, folder);
            }
            // Counts songs at any depth below the subfolder, not only its direct children.
            folder.trackCount++;
        }
        ArrayList<Folder> sortedFolders = new ArrayList<>(subfolders.values());
        // Order comes from Folder's own compareTo, since HashMap values have no stable order.
        Collections.sort(sortedFolders);

        List<FolderEntry> entries = new ArrayList<>();
        for (Folder folder : sortedFolders) {
            FolderEntry entry = new FolderEntry();
            // Numbering continues across both loops, so folders take ids 0 to n-1 and songs follow
            // from n.
            entry.id = entries.size();
            entry.folder = folder;
            entries.add(entry);
        }
        for (Track song : folderSongs) {
            FolderEntry entry = new FolderEntry();
            entry.id = entries.size();
            entry.track = song;
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Builds a path-to-track map; when two library tracks share a path the later one wins. Each
     * line must equal a path exactly, with no trimming, and lines with no match are skipped. A
     * missing file gives an empty list, and a read failure keeps the tracks matched before it.
     */
    public static List<Track> loadPlaylistFile(String filePathToLoad) {
        ArrayList<Track> songs = new ArrayList<>(appState.tracks);
        HashMap<String, Track> songMap = new HashMap<>();
        for (Track song : songs) {
            songMap.put(song.path, song);
        }
        ArrayList<Track> results = new ArrayList<>();
        File destFile;
        // The playlist name is turned into a relative path by PlaybackHelper.getPlaylistPath and
        // resolved under the external storage root.
        destFile = new File(Environment.getExternalStorageDirectory(), PlaybackHelper.getPlaylistPath(filePathToLoad));
        if (destFile.exists()) {
            // The reader is closed also when a read fails.
            try (BufferedReader br = new BufferedReader(new FileReader(destFile))) {
                String line;
                while ((line = br.readLine()) != null) {
                    Track song = songMap.get(line);
                    if (song != null) {
                        results.add(song);
                    }
                }
            } catch (Exception ignored) {}
        }
        return results;
    }

    /**
     * Groups like groupSongsByAlbum, then sorts each album's tracks with TrackComparator and joins
     * the groups in the given album order into one flat list.
     */
    public static List<Track> albumSongsSorted(List<Album> albums) {
        ArrayList<Album> items = new ArrayList<>(albums);
        ArrayList<Track> allSongs = new ArrayList<>(appState.tracks);
        LinkedHashMap<Long, List<Track>> groupedSongs = new LinkedHashMap<>();
        for (Album album : items) {
            groupedSongs.put(album.id, new ArrayList<Track>());
        }
        for (Track song : allSongs) {
            List<Track> albumsongs = groupedSongs.get(song.albumId);
            if (albumsongs != null) {
                groupedSongs.get(song.albumId).add(song);
            }
        }
        List<Track> sumOfSongs = new ArrayList<>();
        ArrayList<Long> keys = new ArrayList<>(groupedSongs.keySet());
        for (Long key : keys) {
            List<Track> albumGroup = groupedSongs.get(key);
            if (albumGroup != null) {
                Collections.sort(albumGroup, new TrackComparator());
                sumOfSongs.addAll(albumGroup);
            }
        }
        return sumOfSongs;
    }

    /**
     * Groups like groupSongsByArtist, then shuffles songs within each artist; the artists
     * themselves stay in the given order.
     */
    public static List<Track> artistSongsShuffled(List<Artist> artists) {
        ArrayList<Artist> items = new ArrayList<>(artists);
        ArrayList<Track> allSongs = new ArrayList<>(appState.tracks);
        LinkedHashMap<Long, List<Track>> groupedSongs = new LinkedHashMap<>();
        for (Artist artist : items) {
            groupedSongs.put(artist.id, new ArrayList<Track>());
        }
        for (Track song : allSongs) {
            List<Track> artistsongs = groupedSongs.get(song.artistId);
            if (artistsongs != null) {
                groupedSongs.get(song.artistId).add(song);
            }
        }
        List<Track> sumOfSongs = new ArrayList<>();
        ArrayList<Long> keys = new ArrayList<>(groupedSongs.keySet());
        for (Long key : keys) {
            List<Track> artistGroup = groupedSongs.get(key);
            if (artistGroup != null) {
                Collections.shuffle(artistGroup, new Random());
                sumOfSongs.addAll(artistGroup);
            }
        }
        return sumOfSongs;
    }

    /**
     * Folder tracks come first, folder by folder in library order, and directly chosen tracks are
     * appended at the end regardless of where they sat in the input. A track is added once per
     * matching folder, so selecting a folder together with its subfolder, or a folder plus one of
     * its tracks, lists that track more than once.
     */
    public static List<Track> songsForFolders(List<FolderEntry> playableItems) {
        ArrayList<FolderEntry> items = new ArrayList<>(playableItems);
        ArrayList<Track> allSongs = new ArrayList<>(appState.tracks);

        ArrayList<Folder> folders = new ArrayList<>();
        ArrayList<Track> tracks = new ArrayList<>();
        for (FolderEntry playableItem : items) {
            // One entry may carry both a folder and a track; both are collected.
            if (playableItem.folder != null) {
                folders.add(playableItem.folder);
            }
            if (playableItem.track != null) {
                tracks.add(playableItem.track);
            }
        }

        ArrayList<Track> returnTracks = new ArrayList<>();
        for (Folder folder : folders) {
            for (Track song : allSongs) {
                // Folder paths built by folderEntries end in "/", so this prefix test does not
                // pull in sibling folders that share a name prefix.
                if (song.path.startsWith(folder.path)) {
                    returnTracks.add(song);
                }
            }
        }

        returnTracks.addAll(tracks);

        return returnTracks;
    }

    /**
     * Each playlist's title names its file. Files are read in playlist order and their matches
     * concatenated, so a path listed twice, or in two playlists, yields the track twice. Missing
     * files are skipped.
     */
    public static List<Track> songsForPlaylists(List<Playlist> playlists) {
        ArrayList<Playlist> items = new ArrayList<>(playlists);

        ArrayList<String> filePaths = new ArrayList<>();
        for (Playlist playlist : items) {
            filePaths.add(playlist.title);
        }

        List<Track> songs = new ArrayList<>(appState.tracks);
        HashMap<String, Track> songMap = new HashMap<>();
        for (Track song : songs) {
            // Duplicate library paths keep the later track, as in loadPlaylistFile.
            songMap.put(song.path, song);
        }
        ArrayList<Track> results = new ArrayList<>();
        for (String filePath : filePaths) {
            File destFile = new File(Environment.getExternalStorageDirectory(), PlaybackHelper.getPlaylistPath(filePath));
            if (destFile.exists()) {
                try {
                    FileReader fileReader = new FileReader(destFile);
                    BufferedReader br = new BufferedReader(fileReader);
                    String line;
                    while ((line = br.readLine()) != null) {
                        Track track = songMap.get(line);
                        if (track != null) {
                            results.add(track);
                        }
                    }
                    br.close();
                } catch (Exception ignored) {}
            }
        }

        return results;
    }

    /**
     * A cursor passed in is read as it is and must hold the columns in songColumns order; with
     * null, the MediaStore external audio table is queried. Either way the cursor is closed here,
     * so callers must not reuse it. A null result from the query gives an empty list.
     */
    public static List<Track> querySongs(Context context, Cursor cursor) {
        // Each excluded path adds one placeholder and one argument, so exclusions and
        // selectionArgs must stay the same length and in the same order. With no exclusions, the
        // selection is just "is_music".
        String exclusions = "";
        ArrayList<String> excludedPathsCopy = new ArrayList<>(appState.hiddenFolders);
        ArrayList<String> selectionArgs = new ArrayList<>();
        for (String excludedPath : excludedPathsCopy) {
            // bound as an argument so quotes in folder names can't break the selection
            exclusions += " AND _data NOT LIKE ?";
            // The trailing "%" turns LIKE into a prefix match, so hiding "/sdcard/Podcasts/" also
            // hides everything below it.
            selectionArgs.add(excludedPath + "%");
        }

        if (cursor == null) {
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    songColumns(), TextHelper.concat("is_music", exclusions),
                    selectionArgs.toArray(new String[0]), "lower(title)");
        }

        ArrayList<Track> returnList = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column indices follow the order of songColumns; reordering that array means
                // changing every index here.
                long id = cursor.getLong(0);
                String title = cursor.getString(1);
                String artist = cursor.getString(2);
                long artistId = cursor.getLong(3);
                String album = cursor.getString(4);
                long albumId = cursor.getLong(5);
                String year = cursor.getString(6);
                int duration = cursor.getInt(7);
                String path = cursor.getString(8);
                String tracknumber = cursor.getString(9);
                cursor.getLong(10);

                Track song = new Track();
                song.id = id;
                song.title = title;
                song.artistId = artistId;
                // Artist and Album objects are built fresh for each track, so two tracks of one
                // album hold separate Album instances with equal ids.
                song.artist = new Artist();
                song.artist.id = artistId;
                song.artist.name = artist;
                song.albumId = albumId;
                song.album = new Album();
                song.album.id = albumId;
                song.album.title = album;
                song.year = year;
                song.albumArt = PlaybackHelper.getAlbumArtUri(albumId);
                song.duration = duration;
                song.durationText = PlaybackHelper.formatDuration(duration);
                song.path = path;

                int trackNumber = 0;
                if (tracknumber != null) {
                    // A four-character value drops its first character before parsing: "2014"
                    // gives 14, while "3/12" gives "/12", which fails to parse and leaves 0. Other
                    // lengths parse whole, so "7" gives 7; any non-numeric value stays 0.
                    if (tracknumber.length() == 4) {
                        try {
                            trackNumber = Integer.parseInt(tracknumber.substring(1));
                        } catch (Exception ignored) {}
                    } else {
                        try {
                            trackNumber = Integer.parseInt(tracknumber);
                        } catch (Exception ignored) {}
                    }
                }
                song.trackNumber = trackNumber;
                // Zero, whether missing or unparseable, shows as "-".
                song.trackNumberText = trackNumber == 0 ? "-" : Integer.toString(trackNumber);

                File file = new File(path);
                // The folder, with a trailing "/", is set only when the file and its parent exist
                // on disk; otherwise song.folder is left as Track leaves it.
                if (file.exists()) {

                    if (file.getParentFile().exists()) {
                        song.folder = file.getParentFile().getPath() + "/";
                    }
                }

                returnList.add(song);
            }
            cursor.close();
        }

        // The provider's lower(title) order is replaced by this comparator's order in the returned
        // list.
        Collections.sort(returnList, new SongTitleComparator());
        return returnList;
    }

    /**
     * The position of each name is the index querySongs reads it by.
     */
    public static String[] songColumns() {
        return new String[]{"_id", "title", "artist", "artist_id", "album", "album_id", "year", "duration", "_data", "track", "_size"};
    }

    /**
     * The album order is shuffled once and shared by both lists. tracks holds each album in
     * TrackComparator order, and shuffledTracks holds the same albums in the same order with songs
     * shuffled within each album.
     */
    public static AlbumSelection buildAlbumQueue(List<Album> albums) {
        LinkedHashMap<Long, List<Track>> albumGroups = groupSongsByAlbum(albums);

        AlbumSelection queue = new AlbumSelection();
        ArrayList<Long> keys = new ArrayList<>(albumGroups.keySet());
        Collections.shuffle(keys, new Random());
        for (Long key : keys) {
            List<Track> albumGroup = albumGroups.get(key);
            if (albumGroup != null) {
                Collections.sort(albumGroup, new TrackComparator());
                queue.tracks.addAll(albumGroup);
                // addAll copies the elements at the time of the call, so tracks keeps the sorted
                // order even though the same group list is shuffled in place afterwards.
                Collections.shuffle(albumGroup, new Random());
                queue.shuffledTracks.addAll(albumGroup);

            }
        }
        return queue;
    }

    /**
     * shuffledTracks is shuffled across all albums, not per album. The ordered list then starts
     * with the album of the first shuffled track, followed by the other albums, each sorted by
     * TrackComparator.
     */
    public static AlbumSelection buildAlbumQueueRandomFirst(List<Album> albums) {
        LinkedHashMap<Long, List<Track>> albumGroups = groupSongsByAlbum(albums);

        AlbumSelection queue = new AlbumSelection();
        ArrayList<Long> keys = new ArrayList<>(albumGroups.keySet());
        Collections.shuffle(keys, new Random());
        for (Long key : keys) {
            List<Track> albumGroup = albumGroups.get(key);
            if (albumGroup != null) {
                queue.shuffledTracks.addAll(albumGroup);
            }
        }
        Collections.shuffle(queue.shuffledTracks, new Random());

        // move the album of the first shuffled song to the front of the ordered queue
        if (queue.shuffledTracks.size() > 0) {
            Track firstSong = queue.shuffledTracks.get(0);
            if (firstSong != null) {
                // Swapping exchanges two slots only: with keys [7, 3, 9] and a first track from
                // album 9, the order becomes [9, 3, 7].
                Collections.swap(keys, 0, keys.indexOf(firstSong.albumId));
            }
        }

        for (Long key : keys) {
            List<Track> albumGroup = albumGroups.get(key);
            if (albumGroup != null) {
                Collections.sort(albumGroup, new TrackComparator());
                queue.tracks.addAll(albumGroup);
            }
        }

        return queue;
    }

    /**
     * Same layout as buildAlbumQueue, but tracks within an artist are not sorted, so the ordered
     * list keeps library order inside each artist.
     */
    public static AlbumSelection buildArtistQueue(List<Artist> artists) {
        LinkedHashMap<Long, List<Track>> artistGroups = groupSongsByArtist(artists);

        AlbumSelection queue = new AlbumSelection();
        ArrayList<Long> keys = new ArrayList<>(artistGroups.keySet());
        Collections.shuffle(keys, new Random());
        for (Long key : keys) {
            List<Track> artistGroup = artistGroups.get(key);
            if (artistGroup != null) {
                queue.tracks.addAll(artistGroup);
                Collections.shuffle(artistGroup, new Random());
                queue.shuffledTracks.addAll(artistGroup);
            }
        }
        return queue;
    }

    /**
     * Shuffles across all artists, then puts the artist of the first shuffled track at the front
     * of the ordered list; tracks inside each artist stay in library order.
     */
    public static AlbumSelection buildArtistQueueRandomFirst(List<Artist> artists) {
        LinkedHashMap<Long, List<Track>> artistGroups = groupSongsByArtist(artists);

        AlbumSelection queue = new AlbumSelection();
        ArrayList<Long> keys = new ArrayList<>(artistGroups.keySet());
        Collections.shuffle(keys, new Random());
        for (Long key : keys) {
            List<Track> artistGroup = artistGroups.get(key);
            if (artistGroup != null) {
                queue.shuffledTracks.addAll(artistGroup);
            }
        }
        Collections.shuffle(queue.shuffledTracks, new Random());

        // move the artist of the first shuffled song to the front of the ordered queue
        if (queue.shuffledTracks.size() > 0) {
            Track firstSong = queue.shuffledTracks.get(0);
            if (firstSong != null) {
                // As in the album version, only the first slot and that artist's slot trade
                // places; the other artists keep their shuffled order.
                Collections.swap(keys, 0, keys.indexOf(firstSong.artistId));
            }
        }

        for (Long key : keys) {
            List<Track> artistGroup = artistGroups.get(key);
            if (artistGroup != null) {
                queue.tracks.addAll(artistGroup);
            }
        }

        return queue;
    }

    /**
     * Groups are keyed by entry id. A folder entry's group holds every track under it and a track
     * entry's group holds that track; both lists share one shuffled group order.
     */
    public static AlbumSelection buildFolderQueue(List<FolderEntry> playableItems) {
        LinkedHashMap<Long, List<Track>> folderGroups = groupSongsByFolder(playableItems);

        AlbumSelection queue = new AlbumSelection();
        ArrayList<Long> keys = new ArrayList<>(folderGroups.keySet());
        Collections.shuffle(keys, new Random());
        for (Long key : keys) {
            List<Track> folderGroup = folderGroups.get(key);
            if (folderGroup != null) {
                queue.tracks.addAll(folderGroup);
                Collections.shuffle(folderGroup, new Random());
                queue.shuffledTracks.addAll(folderGroup);

            }
        }
        return queue;
    }

    /**
     * Folder groups have no id on the track to look up, so the group holding the first shuffled
     * track is found by searching each group.
     */
    public static AlbumSelection buildFolderQueueRandomFirst(List<FolderEntry> playableItems) {
        LinkedHashMap<Long, List<Track>> folderGroups = groupSongsByFolder(playableItems);

        AlbumSelection queue = new AlbumSelection();
        ArrayList<Long> keys = new ArrayList<>(folderGroups.keySet());
        Collections.shuffle(keys, new Random());
        for (Long key : keys) {
            List<Track> folderGroup = folderGroups.get(key);
            if (folderGroup != null) {
                queue.shuffledTracks.addAll(folderGroup);
            }
        }
        Collections.shuffle(queue.shuffledTracks, new Random());

        // move the group holding the first shuffled song to the front of the ordered queue
        if (queue.shuffledTracks.size() > 0) {
            Track firstSong = queue.shuffledTracks.get(0);
            if (firstSong != null) {
                // Groups can overlap when a track lies under several selected folders; the first
                // group in shuffled key order that holds it moves to the front.
                for (Long key : keys) {
                    List<Track> folderGroup = folderGroups.get(key);
                    if (folderGroup != null) {
                        // indexOf matches with Track.equals, so the test depends on how Track
                        // defines equality.
                        if (folderGroup.indexOf(firstSong) > -1) {
                            Collections.swap(keys, 0, keys.indexOf(key));
                            break;
                        }
                    }
                }
            }
        }

        for (Long key : keys) {
            List<Track> folderGroup = folderGroups.get(key);
            if (folderGroup != null) {
                queue.tracks.addAll(folderGroup);
            }
        }

        return queue;
    }

    /**
     * Each playlist becomes one group read from its file; group order is shuffled once, and songs
     * are shuffled within each group for shuffledTracks only.
     */
    public static AlbumSelection buildPlaylistQueue(List<Playlist> playlists) {
        LinkedHashMap<Long, List<Track>> playlistGroups = groupSongsByPlaylist(playlists);

        AlbumSelection queue = new AlbumSelection();
        ArrayList<Long> keys = new ArrayList<>(playlistGroups.keySet());
        Collections.shuffle(keys, new Random());
        for (Long key : keys) {
            List<Track> playlistGroup = playlistGroups.get(key);
            if (playlistGroup != null) {
                queue.tracks.addAll(playlistGroup);
                Collections.shuffle(playlistGroup, new Random());
                queue.shuffledTracks.addAll(playlistGroup);

            }
        }
        return queue;
    }

    /**
     * Shuffles across all playlists, then puts the group holding the first shuffled track at the
     * front of the ordered list, which otherwise keeps the shuffled group order.
     */
    public static AlbumSelection buildPlaylistQueueRandomFirst(List<Playlist> playlists) {
        LinkedHashMap<Long, List<Track>> playlistGroups = groupSongsByPlaylist(playlists);

        AlbumSelection queue = new AlbumSelection();
        ArrayList<Long> keys = new ArrayList<>(playlistGroups.keySet());
        Collections.shuffle(keys, new Random());
        for (Long key : keys) {
            List<Track> playlistGroup = playlistGroups.get(key);
            if (playlistGroup != null) {
                queue.shuffledTracks.addAll(playlistGroup);
            }
        }
        Collections.shuffle(queue.shuffledTracks, new Random());

        // move the group holding the first shuffled song to the front of the ordered queue
        if (queue.shuffledTracks.size() > 0) {
            Track firstSong = queue.shuffledTracks.get(0);
            if (firstSong != null) {
                // A track found in several playlists moves the first such playlist in shuffled key
                // order.
                for (Long key : keys) {
                    List<Track> playlistGroup = playlistGroups.get(key);
                    if (playlistGroup != null) {
                        if (playlistGroup.indexOf(firstSong) > -1) {
                            Collections.swap(keys, 0, keys.indexOf(key));
                            break;
                        }
                    }
                }
            }
        }

        for (Long key : keys) {
            List<Track> playlistGroup = playlistGroups.get(key);
            if (playlistGroup != null) {
                queue.tracks.addAll(playlistGroup);
            }
        }

        return queue;
    }

    /**
     * The ordered list is a new list with the caller's tracks in their given order, so later
     * changes to the caller's list do not alter queue.tracks.
     */
    public static AlbumSelection buildSongQueue(List<Track> songs) {
        ArrayList<Track> returnOrderedList = new ArrayList<>(songs);

        AlbumSelection queue = new AlbumSelection();
        // Replaces the lists AlbumSelection created with the copy and the list returned by
        // PlaybackHelper.shuffleList.
        queue.tracks = returnOrderedList;
        queue.shuffledTracks = PlaybackHelper.shuffleList(returnOrderedList);

        return queue;
    }
}
