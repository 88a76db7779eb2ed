// Stand-in for Android's media provider (authority "media"), which Robolectric lacks: an SQLite
// database with MediaStore's table, view and column names, filled from the track catalog
// media-catalog.tsv (a class path resource taken from stubs/). It answers the queries, updates,
// deletes and write/delete requests the app makes. The start and the tests register it with
// Robolectric.setupContentProvider(MediaProvider.class, "media").
package com.android.providers.media;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class MediaProvider extends ContentProvider {
    // Even codes are collections, the odd code after each is one row of it (its _id in the URI).
    private static final int AUDIO = 0, AUDIO_ID = 1, ALBUMS = 2, ALBUMS_ID = 3, ARTISTS = 4, ARTISTS_ID = 5,
            FILES = 6, FILES_ID = 7, ALBUM_ART = 9;
    /** The view each collection is read from, by code / 2. */
    private static final String[] VIEWS = {"audio", "album_info", "artist_info", "file_info"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media", AUDIO);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/albums", ALBUMS);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/albums/#", ALBUMS_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/artists", ARTISTS);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/artists/#", ARTISTS_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/file", FILES);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/file/#", FILES_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/albumart/#", ALBUM_ART);
    }

    private static final String[] SCHEMA = {
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                    + " relative_path TEXT, mime_type TEXT, media_type INTEGER, title TEXT, _size INTEGER,"
                    + " date_added INTEGER, date_modified INTEGER, is_music INTEGER, is_pending INTEGER DEFAULT 0,"
                    + " artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, album_art TEXT,"
                    + " duration INTEGER, track INTEGER, disc_number TEXT, cd_track_number TEXT, year INTEGER,"
                    + " genre TEXT)",
            // Ids of artists and albums follow their names, as the system's scanner derives them.
            "CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT UNIQUE)",
            "CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist_id INTEGER,"
                    + " UNIQUE(album, artist_id))",
            // Pending rows are left out of queries; updates and deletes reach them.
            "CREATE VIEW file_info AS SELECT * FROM files WHERE is_pending=0",
            "CREATE VIEW audio AS SELECT * FROM file_info WHERE media_type=2",
            "CREATE VIEW album_info AS SELECT album_id AS _id, album_id, album, artist_id, artist,"
                    + " COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear, MAX(album_art) AS album_art"
                    + " FROM audio WHERE is_music GROUP BY album_id",
            "CREATE VIEW artist_info AS SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id) AS number_of_albums,"
                    + " COUNT(*) AS number_of_tracks FROM audio WHERE is_music GROUP BY artist_id",
    };

    /** Gives every audio row the artist and album ids of its artist and album names. */
    private static final String[] RELINK = {
            "INSERT OR IGNORE INTO artists (artist) SELECT DISTINCT artist FROM files WHERE media_type=2",
            "UPDATE files SET artist_id=(SELECT _id FROM artists WHERE artists.artist=files.artist) WHERE media_type=2",
            "INSERT OR IGNORE INTO albums (album, artist_id) SELECT DISTINCT album, artist_id FROM files WHERE media_type=2",
            "UPDATE files SET album_id=(SELECT _id FROM albums WHERE albums.album=files.album"
                    + " AND albums.artist_id=files.artist_id) WHERE media_type=2",
    };

    private SQLiteOpenHelper helper;
    private int requestCount;

    @Override
    public boolean onCreate() {
        // An in-memory database (no name), filled from the catalog when it is first opened
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
                loadCatalog(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Reads media-catalog.tsv: a header line of column names (_data, title, artist, album, track,
     * year, genre, duration), then one file per line; lines starting with '#' are comments. The
     * other columns are filled in as the system's scanner would from the path and duration.
     */
    private void loadCatalog(SQLiteDatabase db) {
        InputStream in = MediaProvider.class.getResourceAsStream("/media-catalog.tsv");
        if (in == null) {
            throw new IllegalStateException("media-catalog.tsv is not on the class path");
        }
        long now = System.currentTimeMillis() / 1000;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String[] header = null;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] cells = line.split("\t", -1);
                if (header == null) {
                    header = cells;
                    continue;
                }
                ContentValues values = new ContentValues();
                for (int i = 0; i < header.length && i < cells.length; i++) {
                    if (!cells[i].isEmpty()) {
                        values.put(header[i], cells[i]);
                    }
                }
                String path = values.getAsString(MediaStore.MediaColumns.DATA);
                File file = new File(path);
                String name = file.getName();
                String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
                boolean playlist = extension.startsWith("m3u");
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        file.getParent().replaceFirst("^/storage/emulated/0/?", "") + "/");
                values.put(MediaStore.MediaColumns.MIME_TYPE, playlist ? "audio/x-mpegurl"
                        : extension.equals("mp3") ? "audio/mpeg" : extension.equals("m4a") ? "audio/mp4" : "audio/" + extension);
                values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, playlist
                        ? MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST : MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
                values.put(MediaStore.MediaColumns.DATE_ADDED, now);
                values.put(MediaStore.MediaColumns.DATE_MODIFIED, now);
                if (!playlist) {
                    // Sounds in the system's sound folders are not music
                    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC,
                            path.matches(".*/(Ringtones|Notifications|Alarms|Podcasts|Recordings)/.*") ? 0 : 1);
                    if (!values.containsKey(MediaStore.Audio.AudioColumns.ARTIST)) {
                        values.put(MediaStore.Audio.AudioColumns.ARTIST, MediaStore.UNKNOWN_STRING);
                    }
                    if (!values.containsKey(MediaStore.Audio.AudioColumns.ALBUM)) {
                        values.put(MediaStore.Audio.AudioColumns.ALBUM, file.getParentFile().getName());
                    }
                    // About 320 kbit/s: 40 bytes a millisecond
                    values.put(MediaStore.MediaColumns.SIZE, 40L * values.getAsLong(MediaStore.Audio.AudioColumns.DURATION));
                }
                db.insertOrThrow("files", null, values);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        relink(db);
    }

    private static void relink(SQLiteDatabase db) {
        for (String sql : RELINK) {
            db.execSQL(sql);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match < AUDIO || match > FILES_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if ((match & 1) == 1) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(VIEWS[match / 2]);
        return builder.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Updating an album or an artist updates all of its tracks. A track given another artist or album
     * name moves to that artist's or album's id; an album or artist renamed as a whole keeps its id.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] scope = scope(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        String album = values.getAsString(MediaStore.Audio.AudioColumns.ALBUM);
        String artist = values.getAsString(MediaStore.Audio.AudioColumns.ARTIST);
        int match = MATCHER.match(uri);
        if (match == ARTISTS_ID && artist != null) {
            db.execSQL("UPDATE OR IGNORE artists SET artist=? WHERE _id=?", new Object[]{artist, scope[1]});
        } else if (match == ALBUMS_ID) {
            if (album != null) {
                db.execSQL("UPDATE OR IGNORE albums SET album=? WHERE _id=?", new Object[]{album, scope[1]});
            }
            if (artist != null) {
                db.execSQL("INSERT OR IGNORE INTO artists (artist) VALUES (?)", new Object[]{artist});
                db.execSQL("UPDATE OR IGNORE albums SET artist_id=(SELECT _id FROM artists WHERE artist=?) WHERE _id=?",
                        new Object[]{artist, scope[1]});
            }
        }
        int count = db.update("files", values, DatabaseUtils.concatenateWhere(scope[0], selection),
                args(scope[1], selectionArgs));
        relink(db);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] scope = scope(uri);
        int count = helper.getWritableDatabase().delete("files", DatabaseUtils.concatenateWhere(scope[0], selection),
                args(scope[1], selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /** The rows of the files table a URI stands for: a where clause and its one argument (or null). */
    private static String[] scope(Uri uri) {
        String id = uri.getLastPathSegment();
        switch (MATCHER.match(uri)) {
            case AUDIO: return new String[]{"media_type=2", null};
            case AUDIO_ID: return new String[]{"media_type=2 AND _id=?", id};
            case ALBUMS_ID: return new String[]{"media_type=2 AND album_id=?", id};
            case ARTISTS_ID: return new String[]{"media_type=2 AND artist_id=?", id};
            case FILES: return new String[]{null, null};
            case FILES_ID: return new String[]{"_id=?", id};
            default: throw new UnsupportedOperationException("Cannot change " + uri);
        }
    }

    /** The URI's id (if any) followed by the caller's selection arguments. */
    private static String[] args(String id, String[] selectionArgs) {
        if (id == null) {
            return selectionArgs;
        }
        return DatabaseUtils.appendSelectionArgs(new String[]{id}, selectionArgs == null ? new String[0] : selectionArgs);
    }

    /**
     * MediaStore.createWriteRequest and createDeleteRequest come here. The answer is the
     * PendingIntent of the system's consent screen: its intent carries the method as action and the
     * URIs as ClipData. When the user allows a delete request, the system deletes those URIs.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("create_write_request".equals(method) || "create_delete_request".equals(method)) {
            Intent intent = new Intent(method);
            intent.setClipData((ClipData) extras.getParcelable("clip_data"));
            Bundle result = new Bundle();
            // A request code per request keeps each PendingIntent with its own URIs
            result.putParcelable("result", PendingIntent.getActivity(getContext(), ++requestCount, intent,
                    PendingIntent.FLAG_IMMUTABLE));
            return result;
        }
        return super.call(method, arg, extras);
    }

    /** Album art: the file an album's album_art names, if any. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) == ALBUM_ART) {
            try (Cursor cursor = helper.getReadableDatabase().query("album_info", new String[]{"album_art"},
                    "_id=?", new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null)) {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
        }
        throw new FileNotFoundException("No file for " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Cannot insert into " + uri);
    }
}
