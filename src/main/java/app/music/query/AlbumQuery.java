/*
 * Looks up albums in the shared AppSettings library and builds the album list from the device's
 * MediaStore. findAlbum and getAlbumsByArtist read only library.albums and library.tracks, so they
 * return nothing useful until those lists are filled. queryAlbums reads MediaStore but recounts
 * each album's tracks from library.tracks, so tracks must be loaded before albums are queried. All
 * three methods iterate copies of the library lists rather than the lists themselves.
 */
package app.music.query;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.LongSparseArray;

import app.player.AppSettings;
import app.model.Album;
import app.model.Artist;
import app.model.Track;
import app.playback.PlaybackHelper;
import app.playback.comparator.AlbumComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AlbumQuery {

    /**
     * Shared library state read by every method here, fetched once when the class is initialised.
     */
    public static AppSettings library = AppSettings.getInstance();

    /**
     * Linear scan that returns the first album whose id matches, or null when none does or the
     * library is empty.
     */
    public static Album findAlbum(long id) {
        List<Album> items = new ArrayList<>(library.albums);
        for (Album album : items) {
            if(album.id == id) {
                return album;
            }
        }
        return null;
    }
    /**
     * Returns the albums holding at least one track by the given artist, sorted by
     * AlbumComparator, or an empty list when the artist has no tracks.
     */
    public static List<Album> getAlbumsByArtist(long artistId) {
        List<Track> tracks = new ArrayList<>(library.tracks);
        List<Album> albums = new ArrayList<>(library.albums);
        // Sparse arrays
        final LongSparseArray<Album> albumSets = new LongSparseArray<>();
        // Index albums by id so each track's album is found without rescanning the album list.
        for(Album item : albums) {
            albumSets.put(item.id, item);
        }
        // Insertion-ordered map keyed by album id: tracks with album ids 5, 5 and 7 for this
        // artist give albums 5 and 7, once each.
        Map<Long, Album> albumMap = new LinkedHashMap<>();
        for (Track track : tracks) {
            // The null check keeps the first occurrence, so each album id is added once however
            // many tracks share it. An album not yet loaded into library.albums is left out.
            if(track.artistId == artistId && albumMap.get(track.albumId) == null && albumSets.get(track.albumId) != null) {
                albumMap.put(track.albumId, albumSets.get(track.albumId));
            }
        }
        List<Album> items = new ArrayList<>(albumMap.values());
        Collections.sort(items, new AlbumComparator());
        return items;
    }
    /**
     * Builds albums from MediaStore rows in lower-cased title order and keeps that order,
     * returning only albums with at least one track in library.tracks.
     */
    public static List<Album> queryAlbums(Context context) {
        final String sortOrder = "lower(album)";
        final String[] projection = {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST_ID,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS
        };
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                projection, null, null, sortOrder
        );

        List<Album> items = new ArrayList<>();

        if(cursor != null) {
            while(cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);
                long artistId = cursor.getLong(2);
                String artistName = cursor.getString(3);
                int trackCount = cursor.getInt(4);

                Album item = new Album();
                item.id = id;
                item.title = name;
                item.artUri = PlaybackHelper.getAlbumArtUri(id);
                // Only the artist name is set on this object here.
                item.artist = new Artist();
                item.artist.name = artistName;
                item.trackCount = trackCount;

                items.add(item);
            }
            cursor.close();
        }
        final LongSparseArray<Album> sets = new LongSparseArray<>();

        for(Album item : items) {
            // The MediaStore song count is discarded and rebuilt from library.tracks; an album
            // MediaStore reports with 12 songs but with 3 library tracks ends with trackCount 3.
            item.trackCount = 0;
            sets.put(item.id, item);
        }

        List<Track> tracks = new ArrayList<>(library.tracks);
        for(Track track : tracks) {
            Album item = sets.get(track.albumId);
            if(item != null) {
                item.trackCount = item.trackCount + 1;
            }
        }
        List<Album> data = new ArrayList<>();

        // Albums with no library tracks are dropped, so an empty library.tracks yields an empty
        // list.
        for(Album item : items) {
            if(item.trackCount > 0) {
                data.add(item);
            }
        }
        return data;
    }
}
