/*
 * Static helpers that drive playback, casting, playlist files and library dialogs around the
 * shared settings object playerState and the running MusicService. Queue methods edit
 * playerState's queue and original queue, pass each list back to its setter, then call playAt.
 * playAt stores the index, resets the seek position, quiets any cast receiver and asks the service
 * to prepare the track. When a Cast session exists, setCastPlayback starts the local media server
 * once and schedules a debounced hand-off to CastPlayer. castCallback, once registered with the
 * remote client, maps receiver state back to the service and advances the queue through
 * onTrackFinished. The remaining methods open activities and dialogs, read and write .m3u files
 * under external storage, share files, and format values for display or JSON storage.
 */
package app.playback;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.DisplayMetrics;
import android.util.LongSparseArray;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.MusicService;
import com.lorleto.airplayer.R;
import com.lorleto.airplayer.activity.AlbumActivity;
import com.lorleto.airplayer.activity.ArtistActivity;
import com.lorleto.airplayer.activity.HiddenFoldersActivity;
import com.lorleto.airplayer.activity.PlayerActivity;
import com.lorleto.airplayer.activity.PlaylistsAddActivity;
import com.lorleto.airplayer.widget.AppWidget;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import app.player.AppSettings;
import app.player.PlaylistPaths;
import app.ui.adapter.PropertyAdapter;
import callback.StringCallback;
import app.cast.CastMediaServer;
import app.cast.CastPlayer;
import app.ui.CreatePlaylistDialog;
import app.ui.DeleteProgressDialog;
import app.ui.RenamePlaylistDialog;
import app.model.Album;
import app.model.Artist;
import app.model.Playlist;
import app.model.PropertyItem;
import app.model.Track;
import app.music.query.AlbumQuery;
import app.music.query.ArtistQuery;
import app.tasks.DeletePlaylistsTask;
import app.tasks.LoadTracksTask;
import app.tasks.SavePlaylistTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class PlaybackHelper {
    /**
     * Holds the delayed task posted by setCastPlayback; it is removed from mainHandler before a
     * new one replaces it, so rapid calls leave only the latest one pending.
     */
    public static Runnable pendingRunnable;
    /**
     * Created lazily by setCastPlayback on first use and reused afterwards; each scheduled
     * hand-off overwrites its autoplay flag and its artwork loader.
     */
    public static CastPlayer positionUpdater;
    /**
     * Shared settings singleton holding the queue, original queue, index, seek position, repeat
     * mode, playlists and hidden folders; most methods here read or write it.
     */
    public static AppSettings playerState = AppSettings.getInstance();
    /**
     * Created in the static initializer with the no-argument Handler constructor, so it posts to
     * the looper of whichever thread first loads this class.
     */
    public static Handler mainHandler;
    public static RemoteMediaClient.Callback castCallback;
    /**
     * One builder shared by playAt and onTrackFinished; each use sets both position and resume
     * state before build, so no value carries over from an earlier seek.
     */
    public static MediaSeekOptions.Builder seekOptionsBuilder;

    static {
        new Random();
        mainHandler = new Handler();
        // Keeps the local service state in step with the cast receiver. IDLE after the track
        // finished is the end of a track and moves the queue on; idle for a stop, a cancel or an
        // error is not. PAUSED and PLAYING update the media session state,
        // the playing flag, the progress updates and the notification.
        castCallback = new RemoteMediaClient.Callback() {
            @Override
            public void onStatusUpdated() {
                final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
                // A null status, such as before any media is loaded, skips the switch and only the
                // superclass hook runs.
                final MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
                if (mediaStatus != null) {
                    switch (mediaStatus.getPlayerState()) {
                        case MediaStatus.PLAYER_STATE_IDLE:
                            if (mediaStatus.getIdleReason() != MediaStatus.IDLE_REASON_FINISHED) {
                                break;
                            }
                            PlaybackHelper.onTrackFinished();
                            break;

                        case MediaStatus.PLAYER_STATE_PAUSED:
                            final MusicService musicService = MusicService.getInstance();
                            musicService.postPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                            musicService.settings.setTrackPlaying(false);
                            // Progress updates are stopped here and restarted in the PLAYING
                            // branch, so they run only while the receiver reports playback.
                            musicService.stopProgressUpdates();
                            musicService.refreshNotification();
                            break;

                        case MediaStatus.PLAYER_STATE_PLAYING:
                            final MusicService musicService2 = MusicService.getInstance();
                            musicService2.postPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                            musicService2.settings.setTrackPlaying(true);
                            // Removing before posting keeps a single progress runnable queued;
                            // repeated PLAYING updates would otherwise stack several copies on
                            // progressHandler.
                            musicService2.progressHandler.removeCallbacks(musicService2.progressUpdater);
                            musicService2.progressHandler.post(musicService2.progressUpdater);
                            musicService2.refreshNotification();
                            break;
                    }
                }
                super.onStatusUpdated();
            }

            @Override
            public void onMetadataUpdated() {
                super.onMetadataUpdated();
            }

            @Override
            public void onQueueStatusUpdated() {
                super.onQueueStatusUpdated();
            }

            @Override
            public void onPreloadStatusUpdated() {
                super.onPreloadStatusUpdated();
            }

            @Override
            public void onSendingRemoteMediaRequest() {
                super.onSendingRemoteMediaRequest();
            }

            @Override
            public void onAdBreakStatusUpdated() {
                super.onAdBreakStatusUpdated();
            }
        };
        seekOptionsBuilder = new MediaSeekOptions.Builder();
    }

    /**
     * Wraps the single track in a one-element list and shares the bulk path, including the toast
     * and the play-if-empty rule.
     */
    public static void addTrackToQueue(final Context context, final Track track) {
        addTracksToQueue(context, Arrays.asList(track));
    }

    public static void addTracksToQueue(final Context context, final List<Track> tracks) {
        // Emptiness is sampled before the add, because afterwards the queue is no longer empty.
        // Example: an empty queue plus tracks [a, b] starts playback of a; a queue of [x] plus [a,
        // b] only grows to [x, a, b].
        final boolean shouldPlay = isQueueEmpty();
        // Both the play order and the original order get the tracks, and each setter receives the
        // list it just grew so the new contents are stored.
        playerState.queue.addAll(tracks);
        playerState.setQueue(playerState.queue);
        playerState.originalQueue.addAll(tracks);
        playerState.setOriginalQueue(playerState.originalQueue);
        if (shouldPlay) {
            // When the queue was empty, playTracks replaces the queue with exactly the added
            // tracks, clears the shuffle flag and plays index 0.
            playTracks(tracks);
        }
        // Example: adding 3 tracks shows the count, the plural word chosen by pluralize, then the
        // added-to-queue text; one track uses the singular word.
        Toast.makeText(App.instance, tracks.size() + " " + pluralize(tracks.size(), App.instance.getString(R.string.track), App.instance.getString(R.string.tracks)) + " " + App.instance.getString(R.string.added_to_queue), Toast.LENGTH_SHORT).show();
    }

    public static void addTrackToQueueNext(final Context context, final Track track) {
        addTracksToQueueNext(context, Arrays.asList(track));
    }

    public static void addTracksToQueueNext(final Context context, final List<Track> tracks) {
        final boolean shouldPlay = isQueueEmpty();
        // The insertion point is right after the current track. Example: queue [a, b, c] at index
        // 1 with new [x] becomes [a, b, x, c]; at index 2 the point 3 is past the end, so x is
        // appended, giving [a, b, c, x].
        final int nextIndex = playerState.queueIndex + 1;
        // The original order gets the tracks at its end in every case, so after an insert the two
        // lists can differ in order.
        playerState.originalQueue.addAll(tracks);
        if (isValidIndex(nextIndex)) {
            playerState.queue.addAll(nextIndex, tracks);
        } else {
            playerState.queue.addAll(tracks);
        }
        playerState.setQueue(playerState.queue);
        playerState.setOriginalQueue(playerState.originalQueue);
        // Unlike addTracksToQueue, this path shows no toast.
        if (shouldPlay) {
            playTracks(tracks);
        }
    }

    /**
     * Clears the pendingPause flag that onTrackFinished sets at the end of a non-repeating queue,
     * turns shuffle off, installs the list as the queue and starts index 0; the original queue is
     * left as it was.
     */
    public static void playTracks(final List<Track> tracks) {
        MusicService.getInstance().pendingPause = false;
        playerState.setShuffled(false);
        playerState.setQueue(tracks);
        playAt(0);
    }

    public static void pausePlayback() {
        MusicService.getInstance().pause();
    }

    /**
     * The caller supplies both orders: shuffledTracks becomes the play queue and tracks the
     * original order, and index 0 of the shuffled list plays first. pendingPause is not touched
     * here.
     */
    public static void playShuffledTracks(final List<Track> tracks, final List<Track> shuffledTracks) {
        playerState.setShuffled(true);
        playerState.setQueue(shuffledTracks);
        playerState.setOriginalQueue(tracks);
        playAt(0);
    }

    /**
     * Sends a broadcast with a custom action and an explicit component, so only the AppWidget
     * receiver gets it.
     */
    public static void updateWidget() {
        final Intent intent = new Intent(App.instance, AppWidget.class);
        intent.setAction("BROADCAST_UPDATE_WIDGET");
        intent.setComponent(new ComponentName(App.instance, AppWidget.class));
        App.instance.sendBroadcast(intent);
    }

    public static void playTrack(final Track track) {
        playTracks(Arrays.asList(track));
    }

    /**
     * Unlike playTrack, this resets both the queue and the original queue to fresh one-element
     * ArrayList copies and leaves pendingPause unchanged.
     */
    public static void playSingleTrack(final Track track) {
        playerState.setShuffled(false);
        playerState.setQueue(new ArrayList<Track>(Arrays.asList(track)));
        playerState.setOriginalQueue(new ArrayList<Track>(Arrays.asList(track)));
        playAt(0);
    }

    public static void resumePlayback() {
        MusicService.getInstance().play();
    }

    /**
     * Same as playTracks but starts at the given index; the index is not range-checked before
     * playAt stores it.
     */
    public static void playTracksFrom(final List<Track> tracks, final int index) {
        MusicService.getInstance().pendingPause = false;
        playerState.setShuffled(false);
        playerState.setQueue(tracks);
        playAt(index);
    }

    public static void playAt(final int index) {
        // The index and a zero seek position are stored first, because the cast seek below and
        // prepareTrack both read the updated state.
        playerState.setQueueIndex(index);
        playerState.setSeekProgress(0);
        final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient != null) {
            // While casting, the status listener is detached and the receiver stream muted before
            // the seek, so status changes during the switch do not reach castCallback and
            // onTrackFinished. The seek uses the progress just reset to 0 and keeps the receiver's
            // play or pause state.
            remoteMediaClient.unregisterCallback(castCallback);
            remoteMediaClient.setStreamMute(true);
            remoteMediaClient.seek(PlaybackHelper.seekOptionsBuilder.setPosition(playerState.seekProgress).setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED).build());
        }
        // The service prepares the track at the stored index whether or not a cast session exists.
        MusicService.getInstance().prepareTrack();
    }

    public static void saveTracksToPlaylistAsync(final long playlistId, final List<Track> tracks) {
        // Runs SavePlaylistTask through AsyncTask.execute, which uses the serial executor, so
        // saves run one after another off the calling thread.
        new SavePlaylistTask(playlistId, tracks).execute(new Void[0]);
    }

    public static void setCastPlayback(final boolean autoplay) {
        final MusicService musicService = MusicService.getInstance();
        final CastMediaServer server = musicService.settings.server;
        // The media server is started only when Play services are present and no server is stored
        // yet; a start failure shows a toast, and the method still goes on to the session checks.
        if (isPlayServicesAvailable() && server == null) {
            try {
                final CastMediaServer newServer = new CastMediaServer(0);
                newServer.start();
                musicService.settings.server = newServer;
                // The URL is computed after start(), so that a listening port exists when
                // getServerUrl reads it.
                musicService.settings.serverUrl = getServerUrl();
            } catch (Exception ex) {
                Toast.makeText(App.instance, App.instance.getString(R.string.could_not_start_cast), Toast.LENGTH_SHORT).show();
            }
        }
        // Without a current cast session or remote client there is nothing to hand over, so no
        // runnable is scheduled.
        if (getCastSession() == null) {
            return;
        }
        if (getRemoteMediaClient() == null) {
            return;
        }
        if (PlaybackHelper.positionUpdater == null) {
            PlaybackHelper.positionUpdater = new CastPlayer();
        }
        // Debounce: any earlier pending hand-off is cancelled and a new one is posted 500 ms
        // later. Example: three calls within 200 ms run only the last runnable, with the autoplay
        // value of that last call.
        PlaybackHelper.mainHandler.removeCallbacks(PlaybackHelper.pendingRunnable);
        PlaybackHelper.pendingRunnable = new Runnable() {
            @Override
            public void run() {
                final CastPlayer player = PlaybackHelper.positionUpdater;
                player.autoplay = autoplay;
                final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
                if (remoteMediaClient != null) {
                    // The status listener is detached before the new artwork load is queued, in
                    // the same way playAt detaches it.
                    remoteMediaClient.unregisterCallback(PlaybackHelper.castCallback);
                }
                final CastPlayer.ArtworkLoader currentLoader = player.artworkLoader;
                // A loader still waiting on the player's handler is cancelled, so only one artwork
                // load is pending; the new one runs 500 ms later, about one second after the
                // setCastPlayback call.
                if (currentLoader != null) {
                    player.mainHandler.removeCallbacks(currentLoader);
                }
                final CastPlayer.ArtworkLoader loader = player.artworkLoader = player.new ArtworkLoader();
                player.mainHandler.postDelayed(loader, 500L);
            }
        };
        PlaybackHelper.mainHandler.postDelayed(PlaybackHelper.pendingRunnable, 500L);
    }

    public static void onTrackFinished() {
        final int currentIndex = playerState.queueIndex;
        final int nextIndex = currentIndex + 1;
        // endIndex is -1 for an empty queue, so atEnd is false and index 0 fails currentIndex <
        // endIndex; in repeat-off or repeat-on mode this ends at playAt(0).
        final int endIndex = playerState.queue.size() - 1;
        final boolean atEnd = currentIndex == endIndex;
        final String repeatMode = playerState.repeatMode;
        int n = -1;
        // The hash switch followed by equals maps the mode string to n: single is 2, on is 1, off
        // is 0. Any other string, or a hash match whose equals fails, leaves n at -1, and the
        // default branch returns without changing the track.
        switch (repeatMode.hashCode()) {
            case -1576753728:
                if (repeatMode.equals("REPEAT_MODE_SINGLE")) {
                    n = 2;
                    break;
                }
                break;
            case -652561577:
                if (repeatMode.equals("REPEAT_MODE_ON")) {
                    n = 1;
                    break;
                }
                break;
            case 1245427415:
                if (repeatMode.equals("REPEAT_MODE_OFF")) {
                    n = 0;
                    break;
                }
                break;
        }
        switch (n) {
            case 2:
                // Single repeat replays the current track. On a playing receiver it seeks to 0 in
                // place; otherwise the seek progress is reset and a new cast hand-off is scheduled
                // with autoplay on. Locally, playAt restarts the same index.
                if (playerState.castConnected) {
                    final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
                    if (remoteMediaClient != null && remoteMediaClient.isPlaying()) {
                        remoteMediaClient.seek(PlaybackHelper.seekOptionsBuilder.setPosition(0L).setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED).build());
                    } else {
                        playerState.setSeekProgress(0);
                        setCastPlayback(true);
                    }
                } else {
                    playAt(playerState.queueIndex);
                }
            // Case 2 has no break, so after its work it falls into default and returns, skipping
            // the playAt(0) at the end.
            default:
                return;
            case 0:
                // Repeat off: on the last track pendingPause is set, then the break below reaches
                // playAt(0), so the queue rewinds to the first track with the pause flag set.
                // Example: size 4 at index 3 sets pendingPause and plays index 0; index 1 plays
                // index 2.
                if (atEnd) {
                    MusicService.getInstance().pendingPause = true;
                }
                if (currentIndex < endIndex) {
                    playAt(nextIndex);
                    return;
                }
                break;
            case 1:
                // Repeat on: the same advance, but the wrap to index 0 happens without setting
                // pendingPause.
                if (currentIndex < endIndex) {
                    playAt(nextIndex);
                    return;
                }
                break;
        }
        // Reached only through a break from case 0 or case 1.
        playAt(0);
    }

    /**
     * Wraps to the first track. Example: size 5 at index 4 plays 0; at index 2 plays 3. On an
     * empty queue the check 0 < -1 fails and playAt(0) runs.
     */
    public static void playNext() {
        final int currentIndex = playerState.queueIndex;
        final int nextIndex = currentIndex + 1;
        if (currentIndex < playerState.queue.size() - 1) {
            playAt(nextIndex);
        } else {
            playAt(0);
        }
    }

    /**
     * Wraps to the last track. Example: size 5 at index 0 plays 4; at index 3 plays 2. On an empty
     * queue endIndex is -1, and that value goes to playAt.
     */
    public static void playPrevious() {
        final int currentIndex = playerState.queueIndex;
        final int previousIndex = currentIndex - 1;
        final int endIndex = playerState.queue.size() - 1;
        if (currentIndex > 0) {
            playAt(previousIndex);
        } else {
            playAt(endIndex);
        }
    }

    public static boolean isPlayServicesAvailable() {
        // Only a SUCCESS result counts; any other status, such as an update being required,
        // returns false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(App.instance) == ConnectionResult.SUCCESS;
    }

    public static void onStoragePermissionResult(final int requestCode, final int[] grantResults) {
        // Loads the library only for request code 0 with a granted first result, as checked by
        // isPermissionGranted.
        if (isPermissionGranted(requestCode, grantResults)) {
            loadPlaylists();
            ensurePlaylistsDirectory();
        }
    }

    public static void loadPlaylists() {
        // The track load runs on the thread-pool executor, so it can overlap serial AsyncTask work
        // such as playlist saves.
        new LoadTracksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        ensurePlaylistsDirectory();
        // The flag is set as soon as the task is started, not when it finishes.
        playerState.tracksLoaded = true;
    }

    public static void loadPlaylistsIfPermitted(final Context context) {
        // Loads straight away when storage access is granted; otherwise only the permission
        // request is started.
        if (Connectivity.isGranted()) {
            loadPlaylists();
        } else {
            Connectivity.requestPermission(context);
        }
    }

    public static CastSession getCastSession() {
        // Returns null when the session manager is null or no cast session is active; callers here
        // treat null as not casting.
        final SessionManager sessionManager = CastContext.getSharedInstance(App.instance).getSessionManager();
        CastSession currentCastSession = null;
        if (sessionManager != null) {
            currentCastSession = sessionManager.getCurrentCastSession();
        }
        return currentCastSession;
    }

    public static RemoteMediaClient getRemoteMediaClient() {
        // Null whenever getCastSession is null or the session has no remote client.
        final CastSession castSession = getCastSession();
        RemoteMediaClient remoteMediaClient = null;
        if (castSession != null) {
            remoteMediaClient = castSession.getRemoteMediaClient();
        }
        return remoteMediaClient;
    }

    public static String getServerUrl() {
        try {
            // Returns on the first site-local address found, so on a device with several networks
            // the enumeration order decides which address the URL uses.
            final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                final Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    final InetAddress inetAddress = inetAddresses.nextElement();
                    if (inetAddress.isSiteLocalAddress()) {
                        final CastMediaServer server = playerState.server;
                        // Port is -1 while the server socket is not open
                        return "http://" + inetAddress.getHostAddress() + ":" + server.getListeningPort();
                    }
                }
            }
        } catch (SocketException ex) {
        }
        // An empty string means no site-local address was found or the interface list could not be
        // read.
        return "";
    }

    // Smallest positive id not yet used by a playlist
    public static long nextPlaylistId() {
        // Example: ids {1, 2, 4} yield 3; with no playlists the first candidate, 1, is returned.
        long nextId = 0L;
        final HashMap<Long, Boolean> map = new HashMap<Long, Boolean>();
        // Ids are read from a copy of the playlist list, so the scan works on a snapshot taken at
        // the start.
        Iterator<Playlist> iterator = new ArrayList<Playlist>(playerState.playlists).iterator();
        while (iterator.hasNext()) {
            map.put(iterator.next().id, true);
        }
        while (true) {
            ++nextId;
            if (map.get(nextId) == null) {
                return nextId;
            }
        }
    }

    public static void openPlayer(final Context context) {
        context.startActivity(new Intent(context, PlayerActivity.class));
    }

    public static void openAddToPlaylist(final Context context, final Track track) {
        openAddToPlaylist(context, Arrays.asList(track));
    }

    public static void openAddToPlaylist(final Context context, final List<Track> tracks) {
        final List<Track> selected = new ArrayList<Track>(tracks);
        // An empty selection only shows a toast, and no activity starts.
        if (selected.size() < 1) {
            Toast.makeText(App.instance, App.instance.getString(R.string.no_tracks_to_be_added), Toast.LENGTH_SHORT).show();
            return;
        }
        final Intent intent = new Intent(context, PlaylistsAddActivity.class);
        // The tracks travel through playerState.pendingTracks instead of the intent: the old list
        // is cleared, then replaced by a new copy before PlaylistsAddActivity starts.
        playerState.pendingTracks.clear();
        playerState.pendingTracks = new ArrayList<Track>(selected);
        context.startActivity(intent);
    }

    public static void openArtist(final Context context, final long artistId) {
        // The artist is looked up again by id; when the lookup returns null, a toast is shown
        // instead of opening ArtistActivity. Id and name go in as extras.
        final Artist artist = ArtistQuery.findArtist(artistId);
        if (artist != null) {
            final Intent intent = new Intent(context, ArtistActivity.class);
            intent.putExtra("KEY_ARTIST_ID", artist.id);
            intent.putExtra("KEY_ARTIST_NAME", artist.name);
            context.startActivity(intent);
            return;
        }
        Toast.makeText(App.instance, App.instance.getString(R.string.artist_not_found), Toast.LENGTH_SHORT).show();
    }

    public static void showArtistInfo(final Context context, final Artist artist) {
        if (artist != null) {
            // Works on copies of the track and album lists, so the counting loops are not affected
            // by later changes to the shared lists.
            final List<Track> allTracks = new ArrayList<Track>(playerState.tracks);
            final List<Album> allAlbums = new ArrayList<Album>(playerState.albums);
            final LongSparseArray<Boolean> albumMap = new LongSparseArray<Boolean>();
            for (Album a : allAlbums) {
                if (albumMap.get(a.id) == null) {
                    albumMap.put(a.id, true);
                }
            }
            int trackCount = 0;
            int totalDuration = 0;
            final LongSparseArray<Boolean> artistAlbumIds = new LongSparseArray<Boolean>();
            // First pass counts this artist's tracks, sums their durations and records each
            // distinct album id they appear on.
            for (Track t : allTracks) {
                if (t.artistId == artist.id) {
                    trackCount++;
                    totalDuration += t.duration;
                    if (artistAlbumIds.get(t.albumId) == null) {
                        artistAlbumIds.put(t.albumId, true);
                    }
                }
            }
            int albumDurations = 0;
            // Second pass sums every track on those albums, including tracks by other artists.
            // Example: the artist has 2 tracks of 3 minutes on an album that also holds a 4 minute
            // track by someone else; tracks show 2 (06:00) and albums show 1 (10:00).
            for (Track t : allTracks) {
                if (artistAlbumIds.get(t.albumId) != null) {
                    albumDurations += t.duration;
                }
            }
            final List<PropertyItem> items = new ArrayList<PropertyItem>();
            items.add(new PropertyItem(App.instance.getString(R.string.name_capital), artist.name));
            items.add(new PropertyItem(App.instance.getString(R.string.tracks_capital), trackCount + " (" + formatDuration(totalDuration) + ")"));
            items.add(new PropertyItem(App.instance.getString(R.string.albums_capital), artistAlbumIds.size() + " (" + formatDuration(albumDurations) + ")"));
            showPropertiesDialog(context, App.instance.getString(R.string.artist_capital), items);
        } else {
            Toast.makeText(App.instance, App.instance.getString(R.string.could_not_load_artist_information), Toast.LENGTH_SHORT).show();
        }
    }

    public static void openAlbum(final Context context, final long albumId) {
        // Same pattern as openArtist, with album id and title as extras and a not-found toast when
        // the lookup returns null.
        final Album album = AlbumQuery.findAlbum(albumId);
        if (album != null) {
            final Intent intent = new Intent(context, AlbumActivity.class);
            intent.putExtra("KEY_ALBUM_ID", album.id);
            intent.putExtra("KEY_ALBUM_TITLE", album.title);
            context.startActivity(intent);
            return;
        }
        Toast.makeText(App.instance, App.instance.getString(R.string.album_not_found), Toast.LENGTH_SHORT).show();
    }

    public static void showAlbumInfo(final Context context, final Album album) {
        if (album != null) {
            int trackCount = 0;
            int totalDuration = 0;
            // Counts tracks by album id only, so the totals cover every track filed under the
            // album, whatever its artist.
            for (Track t : new ArrayList<Track>(playerState.tracks)) {
                if (t.albumId == album.id) {
                    trackCount++;
                    totalDuration += t.duration;
                }
            }
            final List<PropertyItem> items = new ArrayList<PropertyItem>();
            items.add(new PropertyItem(App.instance.getString(R.string.title_capital), album.title));
            items.add(new PropertyItem(App.instance.getString(R.string.artist_capital), album.artist.name));
            items.add(new PropertyItem(App.instance.getString(R.string.tracks_capital), trackCount + " (" + formatDuration(totalDuration) + ")"));
            showPropertiesDialog(context, App.instance.getString(R.string.album_capital), items);
        } else {
            Toast.makeText(App.instance, App.instance.getString(R.string.could_not_load_album_information), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the track's stored display texts for year, number and duration as they are, with no
     * formatting here.
     */
    public static void showTrackInfo(final Context context, final Track track) {
        final List<PropertyItem> items = new ArrayList<PropertyItem>();
        items.add(new PropertyItem(App.instance.getString(R.string.title_capital), track.title));
        items.add(new PropertyItem(App.instance.getString(R.string.artist_capital), track.artist.name));
        items.add(new PropertyItem(App.instance.getString(R.string.album_capital), track.album.title));
        items.add(new PropertyItem(App.instance.getString(R.string.year_capital), track.year));
        items.add(new PropertyItem(App.instance.getString(R.string.track_capital) + " #", track.trackNumberText));
        items.add(new PropertyItem(App.instance.getString(R.string.duration_capital), track.durationText));
        showPropertiesDialog(context, App.instance.getString(R.string.track_capital), items);
    }

    public static void showPropertiesDialog(final Context context, final String title, final List<PropertyItem> data) {
        // The context must be an Activity, since the layout inflater is taken from it; any other
        // context type fails at the cast.
        final View inflate = ((Activity) context).getLayoutInflater().inflate(R.layout.popup_properties, null);
        final RecyclerView recyclerView = (RecyclerView) inflate.findViewById(R.id.popup_properties_recycler_view);
        recyclerView.setAdapter(new PropertyAdapter(context, data));
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // A blank title falls back to the capitalised info word alone; otherwise the title is
        // followed by a space and the lowercase info word.
        new AlertDialog.Builder(context).setView(inflate).setIcon(R.drawable.icon_info_black).setTitle(title.trim().isEmpty() ? App.instance.getString(R.string.info_capital) : (title + " " + App.instance.getString(R.string.info))).setNegativeButton(App.instance.getString(R.string.close_capital), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                dialogInterface.dismiss();
            }
        }).show();
    }

    public static void shufflePlay() {
        // Shuffles a copy of the whole library and installs that same list as both the queue and
        // the original queue; the shuffled flag itself is not changed here.
        final List<Track> shuffled = new ArrayList<Track>(playerState.tracks);
        Collections.shuffle(shuffled, new Random());
        playerState.setOriginalQueue(shuffled);
        playerState.setQueue(shuffled);
        playAt(0);
    }

    public static int getColumnCount(final Context context, final int columnWidth) {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Integer division, floored at 2. Example: 1080 px wide with 300 px columns gives 3; 500
        // px wide gives 1, raised to 2. columnWidth must be positive.
        final int columnCount = displayMetrics.widthPixels / columnWidth;
        return (columnCount < 2) ? 2 : columnCount;
    }

    public static void showCreatePlaylistDialog(final AppCompatActivity activity) {
        // Without storage access, the permission request is started instead of the dialog.
        if (!Connectivity.isGranted()) {
            Connectivity.requestPermission(activity);
            return;
        }
        new CreatePlaylistDialog().show(activity.getSupportFragmentManager(), "FRAGMENT_CREATE_PLAYLIST");
    }

    public static void showRenamePlaylistDialog(final AppCompatActivity activity, final Playlist playlist) {
        // The playlist is handed to the dialog through a static field set just before the fragment
        // is shown.
        RenamePlaylistDialog.playlist = playlist;
        new RenamePlaylistDialog().show(activity.getSupportFragmentManager(), "FRAGMENT_RENAME_PLAYLIST");
    }

    public static void showDeleteTracksDialog(final AppCompatActivity activity, final List<Track> tracks) {
        final List<Track> selected = new ArrayList<Track>(tracks);
        // An empty selection only shows a toast; otherwise DeleteProgressDialog gets a copy of the
        // list.
        if (selected.size() < 1) {
            Toast.makeText(App.instance, App.instance.getString(R.string.no_tracks_to_be_deleted), Toast.LENGTH_SHORT).show();
            return;
        }
        DeleteProgressDialog.newInstance(selected).show(activity.getSupportFragmentManager(), "FRAGMENT_DELETE_TRACKS");
    }

    public static boolean isCastPlaying() {
        // Without Play services no cast calls are made and the result is false.
        if (!isPlayServicesAvailable()) {
            return false;
        }
        boolean playing = false;
        final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient != null) {
            boolean muted = false;
            try {
                // The muted flag is read from the status JSON; a null status or a missing key
                // throws inside the try and leaves muted false.
                muted = remoteMediaClient.getMediaStatus().toJson().getJSONObject("volume").getBoolean("muted");
            } catch (Exception ex) {
            }
            // A muted receiver counts as not playing, which matches playAt muting the stream
            // before it seeks.
            if (remoteMediaClient.isPlaying() && !muted) {
                playing = true;
            }
        }
        return playing;
    }

    public static void showClearPlaylistsDialog(final Context context, final List<Playlist> playlists, final StringCallback callback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String message;
        // One playlist gets its title quoted in the dialog title; several get the plural title and
        // message.
        if (playlists.size() == 1) {
            builder.setTitle(App.instance.getString(R.string.clear_playlist_capital) + " \"" + playlists.get(0).title + "\" ");
            message = App.instance.getString(R.string.clear_playlist_confirmation);
        } else {
            builder.setTitle(App.instance.getString(R.string.clear_playlists_capital));
            message = App.instance.getString(R.string.clear_playlists_confirmation);
        }
        builder.setMessage(message).setNegativeButton(App.instance.getString(R.string.cancel_capital), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                dialogInterface.dismiss();
            }
        }).setPositiveButton(App.instance.getString(R.string.clear_capital), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                int cleared = 0;
                for (final Playlist playlist : playlists) {
                    try {
                        // Opening the file with append false truncates it to zero length; the
                        // empty append writes nothing before the flush and close.
                        final FileWriter fileWriter = new FileWriter(new File(Environment.getExternalStorageDirectory(), getPlaylistPath(playlist.title)), false);
                        fileWriter.append("");
                        fileWriter.flush();
                        fileWriter.close();
                        // The count and the stored playlists update only after the file write
                        // succeeds; a failure skips this playlist without counting it.
                        playlist.trackCount = 0;
                        playerState.updatePlaylists(playerState.playlists);
                        ++cleared;
                    } catch (Exception ex) {
                    }
                }
                dialogInterface.dismiss();
                if (callback != null) {
                    callback.accept(null);
                }
                // Example: clearing 3 playlists where one file fails shows 2/3 followed by the
                // cleared text. The callback, when set, runs before this toast with a null
                // argument.
                Toast.makeText(App.instance, cleared + "/" + playlists.size() + " " + App.instance.getString(R.string.cleared), Toast.LENGTH_SHORT).show();
            }
        });
        builder.show();
    }

    public static void showDeleteDialog(final Context context, final StringCallback callback, final int itemCount, final String itemName) {
        // A count below 1 shows a toast and no dialog. The callback is invoked without a null
        // check, so callers must pass one.
        if (itemCount < 1) {
            Toast.makeText(App.instance, App.instance.getString(R.string.no_items_to_delete), Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(context).setIcon(R.drawable.icon_delete_black).setTitle(App.instance.getString(R.string.delete_capital)).setMessage(App.instance.getString(R.string.are_you_sure_you_want_to_delete_the_capital) + " " + itemName + "?").setNegativeButton(App.instance.getString(R.string.cancel_capital), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                dialogInterface.dismiss();
            }
        }).setPositiveButton(App.instance.getString(R.string.delete_capital), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                // The callback runs before the dialog is dismissed and receives null.
                callback.accept(null);
                dialogInterface.dismiss();
            }
        }).show();
    }

    public static void showHideDialog(final Context context, final StringCallback callback, final String itemName) {
        // Same confirm pattern as showDeleteDialog, with no count check.
        new AlertDialog.Builder(context).setIcon(R.drawable.icon_visibility_off_black).setTitle(App.instance.getString(R.string.hide_capital)).setMessage(App.instance.getString(R.string.are_you_sure_you_want_to_hide_the_capital) + " " + itemName + "?").setNegativeButton(App.instance.getString(R.string.cancel_capital), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                dialogInterface.dismiss();
            }
        }).setPositiveButton(App.instance.getString(R.string.hide_capital), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                callback.accept(null);
                dialogInterface.dismiss();
            }
        }).show();
    }

    public static void showClearPlaylistDialog(final Context context, final Playlist playlist, final StringCallback callback) {
        // Reuses the multi-playlist dialog with a one-element list, which takes its single-title
        // branch.
        showClearPlaylistsDialog(context, Arrays.asList(playlist), callback);
    }

    public static void deletePlaylists(final Context context, final List<Playlist> playlists) {
        // Deletion runs in DeletePlaylistsTask on the serial AsyncTask executor.
        new DeletePlaylistsTask(context, playlists).execute(new Void[0]);
    }

    public static void deletePlaylist(final Context context, final Playlist playlist) {
        new DeletePlaylistsTask(context, Arrays.asList(playlist)).execute(new Void[0]);
    }

    public static void startMusicService() {
        final Context instance = App.instance;
        // From API 26 a start from the background must go through startForegroundService, after
        // which the service has to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= 26) {
            instance.startForegroundService(new Intent(instance, MusicService.class));
        } else {
            instance.startService(new Intent(instance, MusicService.class));
        }
    }

    public static void stopCastPlayback() {
        // Local playback is paused and the paused state, playing flag, progress updates and
        // notification are set first: the same steps castCallback takes for PAUSED.
        pausePlayback();
        final MusicService instance = MusicService.getInstance();
        instance.postPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        instance.settings.setTrackPlaying(false);
        instance.stopProgressUpdates();
        instance.refreshNotification();
        final CastContext sharedInstance = CastContext.getSharedInstance(App.instance);
        if (sharedInstance != null) {
            final SessionManager sessionManager = sharedInstance.getSessionManager();
            // The service's session listener is removed before the session ends, so it does not
            // receive the callbacks for this end.
            final SessionManagerListener castListener = MusicService.getInstance().castListener;
            if (castListener != null) {
                sessionManager.removeSessionManagerListener(castListener, CastSession.class);
            }
            if (sessionManager != null) {
                // Passing true also asks the receiver to stop its media.
                sessionManager.endCurrentSession(true);
            }
        }
        playerState.setCastConnected(false);
        // The local player is moved to the last stored seek position once the cast flag is
        // cleared.
        MusicService.getInstance().seek(playerState.seekProgress);
    }

    public static void registerCastListener(final CastContext castContext) {
        // Adds the service's listener for CastSession events; nothing happens when the context or
        // the listener is null.
        if (castContext != null) {
            final SessionManagerListener castListener = MusicService.getInstance().castListener;
            if (castListener != null) {
                castContext.getSessionManager().addSessionManagerListener(castListener, CastSession.class);
            }
        }
    }

    public static boolean isQueueEmpty() {
        return playerState.queue.size() < 1;
    }

    public static boolean isValidIndex(int index) {
        // The valid range is 0 to size - 1. Example: size 3 accepts 0, 1 and 2 and rejects -1 and
        // 3.
        return index > -1 && index < playerState.queue.size();
    }

    public static boolean createPlaylistFile(final String name) {
        // The directory is ensured first because FileWriter does not create parent folders; a
        // directory failure returns false.
        if (!ensurePlaylistsDirectory()) {
            return false;
        }
        try {
            // Without append mode, an existing file of the same name is truncated to empty;
            // importPlaylistFile checks playlistExists before calling this.
            final FileWriter fileWriter = new FileWriter(new File(Environment.getExternalStorageDirectory(), getPlaylistPath(name)));
            fileWriter.flush();
            fileWriter.close();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    public static boolean isServiceForeground(final Context context, final Class<?> clazz) {
        // Returns the foreground flag of the first running service whose class name matches, and
        // false when none matches.
        for (final ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if (clazz.getName().equals(runningServiceInfo.service.getClassName())) {
                return runningServiceInfo.foreground;
            }
        }
        return false;
    }

    public static List<Track> shuffleList(final List<Track> tracks) {
        // Shuffles a copy, leaving the input list in its original order.
        final List<Track> shuffled = new ArrayList<Track>(tracks);
        Collections.shuffle(shuffled, new Random());
        return shuffled;
    }

    public static boolean isPermissionGranted(final int requestCode, final int[] grantResults) {
        boolean granted = false;
        // Granted only for request code 0 with a non-empty result whose first entry is 0; results
        // beyond the first are ignored.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == 0) {
            granted = true;
        }
        return granted;
    }

    public static void shareTrack(final Context context, final Track track) {
        shareTracks(context, Arrays.asList(track));
    }

    public static void shareTracks(final Context context, final List<Track> tracks) {
        final List<Track> selected = new ArrayList<Track>(tracks);
        final ArrayList<Uri> uris = new ArrayList<Uri>();
        for (final Track track : selected) {
            // Tracks whose file is missing, or that FileProvider cannot map under the given
            // authority, are skipped without a message.
            final File file = new File(track.path);
            if (file.exists()) {
                try {
                    final Uri uriForFile = FileProvider.getUriForFile(context, "com.lorleto.airplayer.provider", file);
                    if (uriForFile == null) {
                        continue;
                    }
                    uris.add(uriForFile);
                } catch (Exception ex) {
                }
            }
        }
        final int size = uris.size();
        if (size == 0) {
            Toast.makeText(App.instance, App.instance.getString(R.string.no_tracks_to_share), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent;
        // One file uses the single-item send action with a Uri extra; two or more use the
        // multiple-item action with the whole list of Uris.
        if (size == 1) {
            intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            intent.addFlags(1);
            intent.putExtra("android.intent.extra.STREAM", (Parcelable) uris.get(0));
        } else {
            intent = new Intent();
            intent.setAction("android.intent.action.SEND_MULTIPLE");
            intent.addFlags(1);
            intent.putExtra("android.intent.extra.STREAM", uris);
        }
        // The wildcard audio type is set for every share, whatever the files' real formats.
        intent.setType("audio/*");
        context.startActivity(Intent.createChooser(intent, App.instance.getString(R.string.share_capital)));
    }

    public static String formatDuration(final int millis) {
        // One hour or more gives HH:MM:SS, otherwise MM:SS, each part zero-padded. Example:
        // 3,723,000 ms is 01:02:03; 125,000 ms is 02:05. Hours are taken modulo 24, so 90,000,000
        // ms (25 h) shows 01:00:00.
        if (millis >= 3600000) {
            return String.format(Locale.ENGLISH, "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis) % TimeUnit.DAYS.toHours(1L), TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1L), TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1L));
        }
        return String.format(Locale.ENGLISH, "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1L), TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1L));
    }

    public static String getAlbumArtUri(final long albumId) {
        // Appends the album id as the last path segment of the media store album art content URI
        // and returns it as text.
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId).toString();
    }

    public static void openHiddenFolders(final Context context) {
        context.startActivity(new Intent(context, HiddenFoldersActivity.class));
    }

    public static void sortedForEach(final StringCallback stringCallback, final LinkedHashSet<String> set) {
        final List<String> list = new ArrayList<String>(set);
        // Sorts a copy with Comparators.StringComparator and feeds each string to the callback in
        // that order. It then empties the caller's set, so the set is consumed by this call.
        Collections.sort(list, new Comparators.StringComparator());
        final Iterator<String> iterator = list.iterator();
        while (iterator.hasNext()) {
            stringCallback.accept(iterator.next());
        }
        set.clear();
    }

    public static void showFolderInfo(final Context context, final String name, final String path, final List<Track> tracks) {
        // Durations are summed from the given list, not from the library. Example: tracks of
        // 90,000 and 30,000 ms show 2 (02:00).
        int totalDuration = 0;
        for (final Track t : tracks) {
            totalDuration += t.duration;
        }
        final List<PropertyItem> items = new ArrayList<PropertyItem>();
        items.add(new PropertyItem(App.instance.getString(R.string.name_capital), name));
        items.add(new PropertyItem(App.instance.getString(R.string.path_capital), path));
        items.add(new PropertyItem(App.instance.getString(R.string.tracks_capital), tracks.size() + " (" + formatDuration(totalDuration) + ")"));
        showPropertiesDialog(context, App.instance.getString(R.string.folder_capital), items);
    }

    public static void appendTracksToPlaylist(final Context context, final Playlist playlist, final List<Track> tracks) {
        final StringBuilder sb = new StringBuilder();
        // Each track path becomes its own line, the line-per-entry format that importPlaylistFile
        // reads back.
        for (final Track track : tracks) {
            sb.append(track.path);
            sb.append("\n");
        }
        try {
            // Append mode keeps existing entries; trackCount grows by the number of tracks
            // written, including repeats of tracks already in the file.
            final FileWriter fileWriter = new FileWriter(new File(Environment.getExternalStorageDirectory(), getPlaylistPath(playlist.title)), true);
            fileWriter.append(sb.toString());
            fileWriter.flush();
            fileWriter.close();
            playlist.trackCount += tracks.size();
            playerState.updatePlaylists(playerState.playlists);
            Toast.makeText(App.instance, tracks.size() + " " + pluralize(tracks.size(), App.instance.getString(R.string.track), App.instance.getString(R.string.tracks)) + " " + App.instance.getString(R.string.added_to_playlist) + " \"" + playlist.title + "\"", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            Toast.makeText(App.instance, App.instance.getString(R.string.could_not_add_tracks_to_playlist) + " \"" + playlist.title + "\"", Toast.LENGTH_SHORT).show();
        }
    }

    public static void showDeleteTrackDialog(final AppCompatActivity activity, final Track track) {
        showDeleteTracksDialog(activity, Arrays.asList(track));
    }

    public static String pluralize(final int count, final String singular, final String plural) {
        // Only exactly 1 takes the singular; 0 and negative counts use the plural.
        if (count == 1) {
            return singular;
        }
        return plural;
    }

    public static boolean isAudioIntent(final Intent intent) {
        boolean isAudio = false;
        if (intent != null) {
            final String type = intent.getType();
            // Only intents whose MIME type starts with audio/ match; a null intent or null type
            // gives false.
            if (type != null && type.startsWith("audio/")) {
                isAudio = true;
            }
        }
        return isAudio;
    }

    public static void updateEmptyState(final Context context, final TextView textView, final int itemCount, final String itemName, final boolean showHiddenHint) {
        // Without storage access, the permission message is shown instead of the empty-state text.
        if (Connectivity.isGranted()) {
            if (itemCount > 0) {
                textView.setVisibility(View.GONE);
                return;
            }
            String message;
            // A blank item name gives the generic message; otherwise the name is placed between
            // the capitalised no word and the to-show text.
            if (itemName.trim().isEmpty()) {
                message = App.instance.getString(R.string.no_items_to_show);
            } else {
                message = App.instance.getString(R.string.no_capital) + " " + itemName + " " + App.instance.getString(R.string.to_show);
            }
            final int size = playerState.hiddenFolders.size();
            // With hidden folders and the hint enabled, a second line counts them and tapping the
            // view opens HiddenFoldersActivity. Example: 2 hidden folders append the click text,
            // 2, the hidden word and the plural folder word.
            if (size > 0 && showHiddenHint) {
                final StringBuilder sb = new StringBuilder();
                sb.append(message).append(" \n");
                sb.append(App.instance.getString(R.string.click_to_view_capital)).append(" ").append(size).append(" ");
                sb.append(App.instance.getString(R.string.hidden)).append(" ");
                textView.setText(sb.append(pluralize(size, App.instance.getString(R.string.folder), App.instance.getString(R.string.folders))).toString());
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        PlaybackHelper.openHiddenFolders(context);
                    }
                });
            } else {
                textView.setText(message);
            }
            textView.setVisibility(View.VISIBLE);
        } else {
            showPermissionError(context, textView);
        }
    }

    public static void showPermissionError(final Context context, final TextView textView) {
        // Checks the permission again, so this also hides the view once access has been granted.
        if (Connectivity.isGranted()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(App.instance.getString(R.string.permission_error));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Tapping the message asks for the permission again.
                    Connectivity.requestPermission(context);
                }
            });
            textView.setVisibility(View.VISIBLE);
        }
    }

    public static boolean isServiceRunning(final Context context, final Class<?> clazz) {
        // Matches by class name against the running services list and returns on the first hit.
        final Iterator<ActivityManager.RunningServiceInfo> iterator = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE).iterator();
        while (iterator.hasNext()) {
            if (clazz.getName().equals(iterator.next().service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static String toJsonStringArray(final List<String> list) {
        // Copies the list before iterating, then serialises each string into JSON array text.
        final List<String> copy = new ArrayList<String>(list);
        final JSONArray jsonArray = new JSONArray();
        final Iterator<String> iterator = copy.iterator();
        while (iterator.hasNext()) {
            jsonArray.put(iterator.next());
        }
        return jsonArray.toString();
    }

    public static List<String> parseStringArray(final String json) {
        // Inverse of toJsonStringArray. Malformed or null input leaves the list empty, and a
        // failure partway keeps the entries read before it.
        final List<String> list = new ArrayList<String>();
        try {
            final JSONArray jsonArray = new JSONArray(json);
            for (int index = 0; index < jsonArray.length(); ++index) {
                list.add(jsonArray.getString(index));
            }
        } catch (Exception ex) {}
        return list;
    }

    public static String getPlaylistPath(final String name) {
        // Relative to the external storage root. Example: a playlist named Road becomes
        // AirPlayer/Playlists/Road.m3u.
        return "AirPlayer/Playlists/" + name + ".m3u";
    }

    public static String getPlaylistPathFor(final String name) {
        // Same file name rule, but under PlaylistPaths.DIRECTORY instead of the fixed relative
        // folder.
        return PlaylistPaths.DIRECTORY + name + ".m3u";
    }

    public static String removeExtension(final String fileName) {
        // Keeps the text before the last occurrence of the character code passed to lastIndexOf;
        // if the name lacks that character, lastIndexOf returns -1 and substring throws.
        return fileName.substring(0, fileName.lastIndexOf(46));
    }

    public static String getMimeType(final String path) {
        // Takes the text from the last dot onward, lets MimeTypeMap extract the extension and maps
        // it to a MIME type. An unknown extension gives null, and a path with no dot makes
        // substring throw.
        final String extension = MimeTypeMap.getFileExtensionFromUrl(path.substring(path.lastIndexOf(".")));
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    public static int getWorkerCount() {
        // Half the processor count, at least 1. Example: 8 cores give 4; 1 core gives 0, raised to
        // 1.
        final int workers = Runtime.getRuntime().availableProcessors() / 2;
        return (workers <= 0) ? 1 : workers;
    }

    public static boolean playlistExists(final String name) {
        // Exact, case-sensitive title match over a snapshot of the playlist list.
        for (final Playlist playlist : new ArrayList<Playlist>(playerState.playlists)) {
            if (playlist.title.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static void loadBannerAd(final Context context, final FrameLayout frameLayout, final String adUnitId) {
        final AdView adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        // Unit id and size are set before loadAd, as the ads library requires, and the view is
        // added to the frame right after the request starts.
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.loadAd(new AdRequest.Builder().build());
        frameLayout.addView(adView);
    }

    public static String decapitalize(final String text) {
        // Lowercases only the first character; the text must not be empty.
        return text.substring(0, 1).toLowerCase() + text.substring(1);
    }

    public static boolean ensurePlaylistsDirectory() {
        final File file = new File(Environment.getExternalStorageDirectory(), "AirPlayer/Playlists/");
        // True when the folder already exists or mkdirs creates it, false otherwise.
        return file.exists() || file.mkdirs();
    }

    // Copies an external playlist file, adding " (n)" to the name until it is unique
    public static boolean importPlaylistFile(final HashMap<String, Track> tracks, final File file, final int attempt) {
        if (!Connectivity.isGranted() || !file.exists()) {
            return false;
        }
        // Example: importing a file with base name mix while mix and mix (1) exist tries mix, then
        // mix (1), then creates mix (2); each retry is a recursive call with attempt raised by 1.
        final String suffix = (attempt == 0) ? "" : (" (" + attempt + ")");
        final String name = file.getName();
        final String playlistName = name.substring(0, name.lastIndexOf(46)) + suffix;
        if (playlistExists(playlistName)) {
            return importPlaylistFile(tracks, file, attempt + 1);
        }
        // createPlaylistFile makes the empty target first; the byte copy below then fills it.
        if (!createPlaylistFile(playlistName)) {
            return false;
        }
        final File destinationFile = new File(Environment.getExternalStorageDirectory(), getPlaylistPath(playlistName));
        try {
            final FileInputStream fileInputStream = new FileInputStream(file);
            final FileOutputStream fileOutputStream = new FileOutputStream(destinationFile);
            final FileChannel channel = fileInputStream.getChannel();
            final FileChannel outputChannel = fileOutputStream.getChannel();
            // One transferTo call copies the whole source into the new playlist file.
            channel.transferTo(0L, channel.size(), outputChannel);
            fileInputStream.close();
            fileOutputStream.close();
            final Playlist playlist = new Playlist();
            playlist.id = nextPlaylistId();
            playlist.title = playlistName;
            // The source is read again line by line, and only lines that are keys in the tracks
            // map add to trackCount; other lines are still copied but not counted.
            final BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            int trackCount = 0;
            while (true) {
                final String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                if (tracks.get(line) != null) {
                    ++trackCount;
                }
            }
            bufferedReader.close();
            playlist.trackCount = trackCount;
            // The new playlist, with the smallest free id, is added to the shared list, which is
            // then passed back to updatePlaylists.
            playerState.playlists.add(playlist);
            playerState.updatePlaylists(playerState.playlists);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static void hideFolder(final Context context, final String folder) {
        hideFolders(Arrays.asList(folder));
    }

    public static void hideFolders(final List list) {
        final List<String> folders = new ArrayList<String>(list);
        // The folders are added to the shared hidden set and stored, then loadPlaylists starts
        // LoadTracksTask again so the library is loaded anew.
        playerState.hiddenFolders.addAll(folders);
        playerState.setHiddenFolders(playerState.hiddenFolders);
        loadPlaylists();
        final StringBuilder sb = new StringBuilder();
        // One folder is named in quotes in the toast; several are counted. Example: 3 folders give
        // 3, the plural folder word, then the hidden word.
        if (folders.size() == 1) {
            sb.append(App.instance.getString(R.string.folder_capital)).append(" \"");
            sb.append(folders.get(0));
            sb.append("\" ");
        } else {
            sb.append(folders.size());
            sb.append(" ");
            sb.append(pluralize(folders.size(), App.instance.getString(R.string.folder), App.instance.getString(R.string.folders)));
            sb.append(" ");
        }
        Toast.makeText(App.instance, sb.append(App.instance.getString(R.string.hidden)).toString(), Toast.LENGTH_SHORT).show();
    }

    public static String toJsonIds(final List<Track> tracks) {
        final JSONArray jsonArray = new JSONArray();
        final List<Track> copy = new ArrayList<Track>(tracks);
        final Iterator<Track> iterator = copy.iterator();
        while (iterator.hasNext()) {
            final long id = iterator.next().id;
            // Only positive ids are written. Example: tracks with ids 5, 0 and 7 give [5,7].
            if (id > 0L) {
                jsonArray.put(id);
            }
        }
        return jsonArray.toString();
    }
}
