/*
 * Looks up artists in the shared AppSettings library and builds the artist list from MediaStore.
 * queryArtists reads MediaStore rows, resets each artist's track count, recounts it from
 * library.tracks and keeps only artists that have tracks, so library.tracks must be loaded first.
 */
package app.music.query;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.LongSparseArray;

import app.player.AppSettings;
import app.model.Artist;
import app.model.Track;

import java.util.ArrayList;
import java.util.List;

public class ArtistQuery {

    public static AppSettings library = AppSettings.getInstance();

    /**
     * Linear scan over a copy of library.artists, returning null when no id matches.
     */
    public static Artist findArtist(long id) {
        List<Artist> items = new ArrayList<>(library.artists);
        for (Artist artist : items) {
            if(artist.id == id) {
                return artist;
            }
        }
        return null;
    }
    /**
     * Rows come back ordered by lower-cased artist name, and the returned list keeps that order.
     */
    public static List<Artist> queryArtists(Context context) {
        final String sortOrder = "lower(artist)";
        final String[] projection = {
                MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS
        };
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                projection, null, null, sortOrder
        );

        List<Artist> items = new ArrayList<>();

        if(cursor != null) {
            while(cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);
                int numberOfAlbums = cursor.getInt(2);
                int numberOfTracks = cursor.getInt(3);

                Artist item = new Artist();
                item.id = id;
                item.name = name;
                // The album count is kept as MediaStore reports it; only trackCount is recomputed
                // below.
                item.albumCount = numberOfAlbums;
                item.trackCount = numberOfTracks;
                items.add(item);
            }
            cursor.close();
        }
        final LongSparseArray<Artist> sets = new LongSparseArray<>();

        for(Artist item : items) {
            // Reset before recounting: an artist MediaStore lists with 20 tracks but matching 4
            // library tracks ends with trackCount 4.
            item.trackCount = 0;
            sets.put(item.id, item);
        }

        List<Track> tracks = new ArrayList<>(library.tracks);
        for(Track track : tracks) {
            Artist item = sets.get(track.artistId);
            if(item != null) {
                item.trackCount = item.trackCount + 1;
            }
        }
        List<Artist> data = new ArrayList<>();

        // Artists whose id matches no library track are left out.
        for(Artist item : items) {
            if(item.trackCount > 0) {
                data.add(item);
            }
        }

        return data;
    }
}
