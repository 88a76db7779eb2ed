/*
 * Builds the media items for each node of the browse tree from the library maps that App.instance
 * holds, and finds a track for a spoken or typed search. run dispatches on kind: kind 0 sends the
 * list from loadChildren through result, and kind 1 hands the track from findTrack to the main
 * handler as a PendingTask. loadChildren picks a node by an exact root id or by an id prefix
 * followed by a key, and passes track lists to addTracks and folders to addFolder. Those two also
 * overwrite the service's mediaItemsById, visibleSongs and shuffleSongs, so that state follows the
 * last node whose tracks were listed.
 */
package app.playback;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;

import androidx.media.MediaBrowserServiceCompat;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.MediaService;
import com.lorleto.airplayer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import app.fragment.PendingTask;
import app.model.Album;
import app.model.Artist;
import app.model.Folder;
import app.model.Playlist;
import app.model.Track;

/**
 * Work of MediaService's browse tree on its worker thread. Kind 0 answers a browse request for
 * parentId with the children of that node; kind 1 plays the first track that matches a search.
 *
 * Track lists (all tracks, an artist's, an album's, a playlist's, a folder's own) become
 * visibleSongs, and their items carry EXTRA_POSITION, the index onPlayFromMediaId plays from. A
 * folder also offers SHUFFLE_ALL_TRACKS_ID over every track below it (shuffleSongs).
 */
public final class MediaBrowseTask implements Runnable {
    /**
     * Child ids join a prefix to the key of the map the item came from (artist or album id,
     * playlist or folder path); loadChildren strips the prefix to look the item up again.
     */
    public static final String ARTIST_PREFIX = "ARTIST_ID_";
    public static final String ALBUM_PREFIX = "ALBUM_ID_";
    public static final String PLAYLIST_PREFIX = "PLAYLIST_ID_";
    public static final String FOLDER_PREFIX = "FOLDER_ID_";
    /**
     * Key of the int in a track item's extras giving its index in the list that addTracks
     * received.
     */
    public static final String EXTRA_POSITION = "com.lorleto.airplayer.EXTRA_POSITION";

    public final MediaService service;
    /**
     * The parent id for kind 0, the search query for kind 1.
     */
    public final String value;
    /**
     * Each constructor sets only the one of result and extras that its kind needs, leaving the
     * other null.
     */
    public final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result;
    public final Bundle extras;
    public final int kind;

    public MediaBrowseTask(MediaService service, String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, int kind) {
        this.service = service;
        this.value = parentId;
        this.result = result;
        this.extras = null;
        this.kind = kind;
    }

    public MediaBrowseTask(MediaService service, String query, Bundle extras, int kind) {
        this.service = service;
        this.value = query;
        this.result = null;
        this.extras = extras;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // The list is complete when sent from this worker thread, and may be empty.
                result.sendResult(loadChildren(value));
                break;
            case 1: {
                Track track = findTrack(value);
                // Without a match nothing is posted and playback is left as it was.
                if (track != null) {
                    // A newer search removes this one from the main thread before it plays.
                    service.searchTimeoutRunnable = new PendingTask(service, track, 2);
                    service.mainHandler.post(service.searchTimeoutRunnable);
                }
                break;
            }
        }
    }

    public final List<MediaBrowserCompat.MediaItem> loadChildren(String parentId) {
        ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        LinkedHashMap<Long, Track> tracks = App.instance.tracks.getValue();
        // Before the library has loaded, or for a null parent id, the node answers with an empty
        // list; an unknown parent id also falls through to an empty list.
        if (tracks == null || parentId == null) {
            return items;
        }
        if (parentId.equals("TRACKS_ID")) {
            addTracks(items, new ArrayList<>(tracks.values()));
        } else if (parentId.equals("ARTISTS_ID")) {
            LinkedHashMap<Long, Artist> artists = App.instance.artists.getValue();
            if (artists != null) {
                for (Artist artist : artists.values()) {
                    items.add(browsable(ARTIST_PREFIX + artist.id, artist.name, artist.subtitle,
                            MediaActions.resourceUri(R.drawable.ic_artist)));
                }
            }
        } else if (parentId.equals("ALBUMS_ID")) {
            LinkedHashMap<Long, Album> albums = App.instance.albums.getValue();
            if (albums != null) {
                for (Album album : albums.values()) {
                    // An album with an art URI shows that art, any other the generic album icon.
                    items.add(browsable(ALBUM_PREFIX + album.id, album.title, album.subtitle,
                            album.artUri != null ? Uri.parse(album.artUri) : MediaActions.resourceUri(R.drawable.ic_album)));
                }
            }
        } else if (parentId.equals("PLAYLISTS_ID")) {
            LinkedHashMap<String, Playlist> playlists = App.instance.playlists.getValue();
            if (playlists != null) {
                for (Playlist playlist : playlists.values()) {
                    items.add(browsable(PLAYLIST_PREFIX + playlist.path, playlist.title, playlist.details,
                            MediaActions.resourceUri(R.drawable.ic_queue)));
                }
            }
        } else if (parentId.equals("FOLDERS_ID")) {
            // Starts at the base folder chosen for Android Auto, or at the root.
            Folder folder = MediaActions.getItemByKey(UiConstants.baseFolderPath);
            // If neither key resolves to a folder, addFolder adds nothing and the node is empty.
            addFolder(items, folder != null ? folder : MediaActions.getItemByKey("/"));
        } else if (parentId.startsWith(ARTIST_PREFIX)) {
            LinkedHashMap<Long, Artist> artists = App.instance.artists.getValue();
            // parseId turns a suffix that is not a number into -1, so the node lists the artist
            // stored under -1 if there is one, else nothing.
            Artist artist = artists != null ? artists.get(parseId(parentId.substring(ARTIST_PREFIX.length()))) : null;
            if (artist != null) {
                addTracks(items, artist.tracks);
            }
        } else if (parentId.startsWith(ALBUM_PREFIX)) {
            LinkedHashMap<Long, Album> albums = App.instance.albums.getValue();
            Album album = albums != null ? albums.get(parseId(parentId.substring(ALBUM_PREFIX.length()))) : null;
            if (album != null) {
                addTracks(items, album.tracks);
            }
        } else if (parentId.startsWith(PLAYLIST_PREFIX)) {
            LinkedHashMap<String, Playlist> playlists = App.instance.playlists.getValue();
            // Playlists are keyed by path, so the suffix is used as it stands, without parsing.
            Playlist playlist = playlists != null ? playlists.get(parentId.substring(PLAYLIST_PREFIX.length())) : null;
            if (playlist != null) {
                addTracks(items, MediaActions.loadPlaylistTracks(playlist, null));
            }
        } else if (parentId.startsWith(FOLDER_PREFIX)) {
            addFolder(items, MediaActions.getItemByKey(parentId.substring(FOLDER_PREFIX.length())));
        }
        return items;
    }

    /** A "shuffle all" item, then each track as a playable item at its index in visibleSongs. */
    public final void addTracks(List<MediaBrowserCompat.MediaItem> items, List<Track> tracks) {
        // An empty list adds no items and leaves mediaItemsById and visibleSongs unchanged, so
        // they still describe the node listed before.
        if (tracks.size() == 0) {
            return;
        }
        // New collections are published whole, since the session callbacks read them on the main
        // thread.
        HashMap<String, MediaBrowserCompat.MediaItem> itemsById = new HashMap<>();
        items.add(playable("SHUFFLE_ALL_VISIBLE_ID", App.instance.getString(R.string.shuffle_all), null,
                MediaActions.resourceUri(R.drawable.ic_aa_shuffle_all), null));
        // position counts tracks only, so the shuffle item does not shift it: with three tracks,
        // items 1 to 3 carry positions 0 to 2, the same as their indexes in visibleSongs.
        int position = 0;
        for (Track track : tracks) {
            Bundle bundle = new Bundle();
            bundle.putInt(EXTRA_POSITION, position++);
            MediaBrowserCompat.MediaItem item = playable(String.valueOf(track.id), track.title,
                    track.artist != null ? track.artist.name : null, null, bundle);
            // If a track appears twice in the list, the map keeps only its last item while items
            // holds both.
            itemsById.put(String.valueOf(track.id), item);
            items.add(item);
        }
        service.mediaItemsById = itemsById;
        service.visibleSongs = new ArrayList<>(tracks);
    }

    /** A "shuffle all" item over every track below the folder, its subfolders, then its own tracks. */
    public final void addFolder(List<MediaBrowserCompat.MediaItem> items, Folder folder) {
        if (folder == null) {
            return;
        }
        // Replaced on every folder browse, so a folder with no tracks below it leaves shuffleSongs
        // empty.
        service.shuffleSongs = new ArrayList<>(folder.collectTracks(folder));
        if (service.shuffleSongs.size() > 0) {
            items.add(playable("SHUFFLE_ALL_TRACKS_ID", App.instance.getString(R.string.shuffle_all), folder.title,
                    MediaActions.resourceUri(R.drawable.ic_aa_shuffle_all), null));
        }
        for (Folder subfolder : folder.subfolders) {
            items.add(browsable(FOLDER_PREFIX + subfolder.path, subfolder.title, subfolder.subtitle,
                    MediaActions.resourceUri(R.drawable.ic_folder)));
        }
        // The folder's own tracks go through addTracks on a separate list so its leading shuffle
        // item can be dropped; visibleSongs still becomes these tracks, so their positions index
        // them and not shuffleSongs.
        ArrayList<MediaBrowserCompat.MediaItem> trackItems = new ArrayList<>();
        addTracks(trackItems, folder.tracks);
        // The folder's own shuffle item is the one above; the track list's is left out.
        if (trackItems.size() > 0) {
            // Index 0 is the shuffle item, which addTracks puts first whenever it adds anything.
            items.addAll(trackItems.subList(1, trackItems.size()));
        }
    }

    /**
     * The first library track whose title, album and artist together hold every word of the
     * query; an empty query matches the first track.
     */
    public final Track findTrack(String query) {
        LinkedHashMap<Long, Track> tracks = App.instance.tracks.getValue();
        if (tracks == null) {
            return null;
        }
        // The query is lowercased in the same locale as the text it is matched against, so "  Blue
        // SKY" becomes "blue sky".
        String text = query == null ? "" : query.trim().toLowerCase(Locale.getDefault());
        // Splitting on runs of whitespace gives no empty terms; an empty text gives no terms at
        // all, so the first track passes the loop below.
        List<String> terms = text.isEmpty() ? new ArrayList<>() : Arrays.asList(text.split("\\s+"));
        // Tracks are tried in the map's order and the first hit is returned, not the closest one.
        for (Track track : tracks.values()) {
            // Fields are joined by spaces and terms hold none, so each term must fall inside one
            // field, and term order does not matter: "sky blue" finds the same track as "blue
            // sky".
            String fullText = TextUtils.join(" ", Arrays.asList(track.title,
                    track.album != null ? track.album.title : null,
                    track.artist != null ? track.artist.name : null)).toLowerCase(Locale.getDefault());
            boolean match = true;
            for (String term : terms) {
                if (!fullText.contains(term)) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return track;
            }
        }
        return null;
    }

    public static long parseId(String id) {
        try {
            // Any parse failure, null or empty input included, gives -1 instead of throwing out of
            // the browse.
            return Long.parseLong(id);
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * Opening a browsable item makes the browser ask for its media id as the next parentId.
     */
    public static MediaBrowserCompat.MediaItem browsable(String mediaId, String title, String subtitle, Uri icon) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setMediaId(mediaId)
                .setTitle(title).setSubtitle(subtitle).setIconUri(icon).build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * extras holds EXTRA_POSITION for track items and is null for the shuffle items.
     */
    public static MediaBrowserCompat.MediaItem playable(String mediaId, String title, String subtitle, Uri icon, Bundle extras) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setMediaId(mediaId)
                .setTitle(title).setSubtitle(subtitle).setIconUri(icon).setExtras(extras).build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }
}
