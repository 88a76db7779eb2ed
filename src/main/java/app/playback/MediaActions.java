/*
 * Static operations over the player's shared state: the play queue, queue position, playing flag,
 * progress and sleep timer live in App.instance LiveData and SharedPreferences, and repeat and
 * shuffle modes are also mirrored in UiConstants, with the setters here keeping those copies in
 * step. When MediaService.instance exists, setters reach it by reposting its sessionTask or
 * resetRunnable or by calling its transport controls; when it does not, playback calls start it
 * with an action intent instead. Slow work is handed to the shared TaskRunner fields, and every
 * submit in this class follows a cancelAll on the same runner. The rest drives the UI around that
 * state: popup and context menus, confirmation dialogs, snackbars and toasts, fragment navigation,
 * .m3u playlist files read and written one path per line, and Glide artwork loading. Most setters
 * use LiveData.setValue, which must run on the main thread; setSleepTimer and setPlaybackListener
 * use postValue instead.
 */
package app.playback;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorleto.airplayer.App;
import com.lorleto.airplayer.MediaService;
import com.lorleto.airplayer.R;
import com.lorleto.airplayer.activity.MainActivity;
import com.lorleto.airplayer.activity.PlayerActivity;
import com.lorleto.airplayer.widget.AppWidget;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import app.library.ArtworkJob;
import app.library.ClearCacheTask;
import app.library.DefaultLibraryLoader;
import app.library.HiddenFoldersJob;
import app.library.LibraryLoader;
import app.library.PlayJob;
import app.library.TaskRunner;

import app.ui.AlbumDetailFragment;
import app.ui.AlbumListFragment;
import app.ui.ArtistsFragment;
import app.ui.DetailFragment;
import app.ui.EditTagsFragment;
import app.ui.FolderFragment;
import app.ui.FoldersContainerFragment;
import app.ui.HomeFragment;
import app.ui.PlaylistBackupDialog;
import app.ui.PlaylistsFragment;
import app.ui.SelectionBarFragment;
import app.ui.TracksFragment;

import valvolin.LocalPlayer;
import valvolin.Player;
import valvolin.ResetThread;

import popup.MenuClickListener;
import app.palette.PaletteResult;
import listener.ItemListener;
import app.list.ListItem;
import app.model.Album;
import app.model.ActionRequest;
import app.model.Artist;
import app.model.Folder;
import app.model.Playlist;
import app.model.SleepTimer;
import app.model.Track;

public final class MediaActions {
    /**
     * Carries the ArtworkJob that updateWidgetArt submits for the current track's album; its
     * result goes to ActionDispatcher.onArtworkLoaded.
     */
    public static final TaskRunner albumArtQueue = new TaskRunner();

    public static final TaskRunner libraryTaskQueue = new TaskRunner();

    /**
     * Runs the LibraryLoader from scanMediaStore, whose result reaches
     * ActionDispatcher.onMediaScanned; nothing is submitted without storage permission.
     */
    public static final TaskRunner mediaScanQueue = new TaskRunner();

    /**
     * Runs the DefaultLibraryLoader from scanPlaylists, reporting to
     * ActionDispatcher.onPlaylistsScanned.
     */
    public static final TaskRunner playlistScanQueue = new TaskRunner();

    /**
     * Persists the hidden-folder list written by saveHiddenFolders, reporting to
     * ActionDispatcher.onHiddenFoldersSaved.
     */
    public static final TaskRunner hiddenFoldersQueue = new TaskRunner();

    public static final TaskRunner fileTaskQueue = new TaskRunner();

    public static final TaskRunner playlistLoadRunner = new TaskRunner();

    public static final TaskRunner playlistSaveRunner = new TaskRunner();

    /**
     * Writes the unshuffled queue, App.instance.originalQueue, through
     * QueueCursorMapper.unshuffledQueueWriter whenever setPlayQueue is asked to save.
     */
    public static final TaskRunner queueSaveQueue = new TaskRunner();

    /**
     * Writes the playing queue through QueueCursorMapper.queueWriter whenever setQueue is asked to
     * save.
     */
    public static final TaskRunner playlistSaveQueue = new TaskRunner();

    /**
     * Shared by applyShuffleMode and shuffleTracks, so each one calls cancelAll on the runner that
     * also holds the other's jobs.
     */
    public static final TaskRunner jobQueue = new TaskRunner();

    /**
     * One Intent shared by every widget broadcast; sendWidgetBroadcast overwrites its action
     * before each send, so its action is always that of the latest broadcast.
     */
    public static final Intent widgetIntent;
    /**
     * Last toast from showToast, held so the next call can cancel it and a new message replaces
     * the old one instead of waiting behind it.
     */
    public static Toast toast;

    /**
     * Index after the current one, wrapping past the end to 0, or -1 when the queue is empty. For
     * 5 tracks at position 4 it gives 0, at position 2 it gives 3, and with no position (-1) it
     * gives 0. With no tracks the size is 0, the test -1 < -1 fails, 0 is chosen and then
     * rejected, giving -1.
     */
    public static int getNextIndex() {
        int queueSize = getQueueSize();
        int queuePos = getQueuePosition();
        if (queuePos < queueSize - 1) {
            queuePos++;
        } else {
            queuePos = 0;
        }
        return isValidQueueIndex(queuePos) ? queuePos : -1;
    }

    /**
     * 0 when the queue LiveData has never been given a value, so callers need no null check.
     */
    public static int getQueueSize() {
        return (App.instance.queue.getValue() == null) ? 0 : App.instance.queue.getValue().size();
    }

    /**
     * Checks against getQueue, which falls back to an empty list, so with no queue every index,
     * including 0, is invalid.
     */
    public static boolean isValidQueueIndex(int index) {
        return (index >= 0 && index < getQueue().size());
    }

    /**
     * Null when the position is -1 or no longer inside the queue, for example after setQueue
     * shortened it.
     */
    public static Track getCurrentTrack() {
        int position = getQueuePosition();
        if (isValidQueueIndex(position)) {
            return getQueue().get(position);
        }
        return null;
    }

    /**
     * Reports which track would play next without changing any state. Mode 1 returns the current
     * track itself; mode 0 at the last position returns the first track; otherwise the wrapped
     * index from getNextIndex is used, and an empty queue gives null.
     */
    public static Track getNextTrack() {
        int queueSize = getQueueSize();
        int queuePos = getQueuePosition();
        int nextIndex = getNextIndex();
        Track track = null;
        switch (UiConstants.repeatMode) {
            case 0:
                if (queuePos == queueSize - 1) {
                    if (isValidQueueIndex(0))
                        track = getQueue().get(0);
                    break;
                }
                if (isValidQueueIndex(nextIndex))
                    track = getQueue().get(nextIndex);
                break;
            case 1:
                track = getCurrentTrack();
                break;
            default:
                if (isValidQueueIndex(nextIndex))
                    track = getQueue().get(nextIndex);
                break;
        }
        return track;
    }

    /**
     * Chooses the next position from the values passed in and plays it through playIndex as a
     * user-initiated start. Only an automatic advance in mode 1 replays queuePosition; a user skip
     * in mode 1 moves on like the other modes.
     */
    public static void moveToNextTrack(boolean isUserInitiated, int queuePosition, int nextIndex, int queueSize) {
        // setRepeatMode writes UiConstants.repeatMode together with
        // the stored preference.
        int repeatMode = UiConstants.repeatMode;
        Integer position;
        if (repeatMode != 0) {
            if (repeatMode == 1 && !isUserInitiated) {
                position = queuePosition;
            } else {
                position = nextIndex;
            }
        } else {
            // In mode 0, leaving the last track sets resumeOnPrepare first; playIndex then sees
            // the flag, rewinds and pauses the player, and goes on to playOrResume for index 0,
            // which nextIndex gives when wrapping.
            if (queuePosition == queueSize - 1) {
                MediaService service = MediaService.instance;
                if (service != null)
                    service.resumeOnPrepare = true;
            }
            position = nextIndex;
        }
        playIndex(position, true);
    }

    /**
     * Passes isUserInitiated true, so in repeat mode 1 the button still advances instead of
     * replaying.
     */
    public static void skipToNext() {
        moveToNextTrack(true, getQueuePosition(), getNextIndex(), getQueueSize());
    }

    /**
     * True once progress reaches 3000; playPrevious uses it to choose between restarting the
     * current track and stepping back.
     */
    public static boolean isPastRestartThreshold() {
        return (3000 <= getProgress());
    }

    /**
     * Steps back one position, wrapping from the first to the last, unless the track should
     * restart instead. For 4 tracks at position 0 the target is 3; an empty queue gives -1, which
     * playIndex treats as a stop.
     */
    public static void playPrevious() {
        int position;
        int queuePosition = getQueuePosition();
        int queueSize = getQueueSize();
        if (queuePosition > 0) {
            position = queuePosition - 1;
        } else {
            position = queueSize - 1;
        }
        if (!isValidQueueIndex(position)) {
            position = -1;
        }
        MediaService service = MediaService.instance;
        boolean shouldRewind;
        // In repeat mode 0 the first track of the queue is rewound instead of wrapping around
        if (UiConstants.repeatMode.intValue() == PlaybackStateCompat.REPEAT_MODE_NONE) {
            // Simplifies to past-threshold or at the first position. Progress 1200 at position 0
            // rewinds, progress 1200 at position 2 plays index 1, and progress 5000 at any
            // position rewinds.
            shouldRewind = isPastRestartThreshold() || (!isPastRestartThreshold() && queuePosition <= 0);
        } else {
            // Outside mode 0 only the threshold matters, so at position 0 with little progress the
            // queue wraps to its last track.
            shouldRewind = isPastRestartThreshold();
        }
        // Without a service there is nothing to seek, so a rewind only resets the stored progress
        // to 0.
        if (service == null && shouldRewind) {
            setProgress(0, true);
        } else {
            if (service != null) {
                MediaControllerCompat.TransportControls controls = service.transportControls;
                if (controls != null && shouldRewind) {
                    // Seeking through the session keeps the current track loaded; returning here
                    // skips playIndex and its progress and position updates.
                    controls.seekTo(0L);
                    return;
                }
            }
            playIndex(position, true);
        }
    }

    /**
     * Makes index the current queue position and, when isUserInitiated, starts it. A null index
     * becomes -1, which is never valid, so playIndex(null, ...) clears the position and pauses
     * playback.
     */
    public static void playIndex(Integer index, boolean isUserInitiated) {
        Integer index2 = (index != null) ? index : -1;
        MediaService service = MediaService.instance;
        if (service != null)
            service.cancelCleanup();
        // Progress is zeroed and saved before the position changes, so the new track starts from
        // its beginning.
        setProgress(0, true);
        setQueuePosition(index2, true);
        SleepTimer cdt = getSleepTimer();
        // A sleep timer with durationMillis 0 ends at this track change: it is cancelled and
        // resumeOnPrepare is set, so the block below rewinds and pauses the player.
        if (cdt != null && cdt.durationMillis == 0L) {
            cancelSleepTimer();
            MediaService timerService = MediaService.instance;
            if (timerService != null)
                timerService.resumeOnPrepare = true;
        }
        MediaService playerService = MediaService.instance;
        // The flag may also come from moveToNextTrack. It is read but not cleared here, so the
        // player is rewound and paused before playOrResume runs.
        if (playerService != null && playerService.resumeOnPrepare) {
            Player player = playerService.player;
            if (player != null) {
                player.seekTo(0);
                player.pause();
            }
        }
        // An invalid index pauses through the transport controls and returns, whatever
        // isUserInitiated says.
        if (!isValidQueueIndex(index2)) {
            stopPlayback();
            return;
        }
        // With false, as addToQueue passes for an empty queue, the position is set but no service
        // is started or prepared.
        if (isUserInitiated)
            playOrResume();
    }

    /**
     * Starts MediaService with ACTION_START when none is running; otherwise asks its media session
     * to prepare through the transport controls, and does nothing if those are null.
     */
    public static void playOrResume() {
        MediaService service = MediaService.instance;
        if (service == null) {
            startServiceCompat(buildServiceIntent("com.lorleto.airplayer.ACTION_START", MediaService.class));
        } else {
            MediaControllerCompat.TransportControls controls = service.transportControls;
            if (controls != null)
                controls.prepare();
        }
    }

    /**
     * Without a running service the intent action is chosen from the stored playing flag: PAUSE
     * while it is true, PLAY otherwise. With a service the toggle is left to
     * syncTransportControls.
     */
    public static void togglePlayPause() {
        MediaService service = MediaService.instance;
        if (service == null) {
            startServiceCompat(buildServiceIntent(isPlaying() ? "com.lorleto.airplayer.ACTION_PAUSE" : "com.lorleto.airplayer.ACTION_PLAY", MediaService.class));
        } else {
            service.syncTransportControls();
        }
    }

    /**
     * From API 26 a service started while the app may be in the background must go through
     * startForegroundService, after which the service has to call startForeground promptly; older
     * versions use plain startService.
     */
    public static void startServiceCompat(Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            App.instance.getApplicationContext().startForegroundService(intent);
        } else {
            App.instance.getApplicationContext().startService(intent);
        }
    }

    /**
     * Cycles 0 to 2, 2 to 1 and 1 back to 0; any other stored value also goes to 0.
     */
    public static void cycleRepeatMode() {
        int repeatMode = UiConstants.repeatMode;
        setRepeatMode(repeatMode != 0 ? ((repeatMode != 2) ? Integer.valueOf(0) : Integer.valueOf(1)) : Integer.valueOf(2));
    }

    /**
     * False while the albums map is still unloaded, so an unloaded library is treated like a
     * missing album, as openAlbum shows.
     */
    public static boolean isAlbumInLibrary(long albumId) {
        return (App.instance.albums.getValue() != null && App.instance.albums.getValue().containsKey(Long.valueOf(albumId)));
    }

    public static boolean isArtistInLibrary(long artistId) {
        return (App.instance.artists.getValue() != null && App.instance.artists.getValue().containsKey(Long.valueOf(artistId)));
    }

    public static boolean isTrackInLibrary(long trackId) {
        return (App.instance.tracks.getValue() != null && App.instance.tracks.getValue().containsKey(Long.valueOf(trackId)));
    }

    /**
     * Looks the key up in the playlists map, which listPlaylists keys by absolute file path.
     */
    public static boolean isFolderInLibrary(String folderId) {
        return (App.instance.playlists.getValue() != null && App.instance.playlists.getValue().containsKey(folderId));
    }

    public static SleepTimer getSleepTimer() {
        return App.instance.sleepTimer.getValue();
    }

    /**
     * Returns the LiveData's own list, not a copy, or a fresh empty list; code that edits the
     * queue, such as handleMenuAction, copies it first and hands the copy to setQueue.
     */
    public static List<Track> getQueue() {
        List<Track> e = App.instance.queue.getValue();
        return (e == null) ? new ArrayList<>() : e;
    }

    /**
     * -1 stands for no position, both when unset and after setQueuePosition(null).
     */
    public static int getQueuePosition() {
        Integer position = App.instance.queuePosition.getValue();
        return (position == null) ? -1 : position;
    }

    /**
     * Reads the stored preference, which setShuffleModeValue writes together with
     * UiConstants.shuffleMode and the shuffleMode LiveData.
     */
    public static int getShuffleMode() {
        return App.instance.prefs.getInt(App.instance.getString(R.string.preference_shuffle_mode), 0);
    }

    public static boolean isPlaying() {
        return (App.instance.playing.getValue() != null && App.instance.playing.getValue());
    }

    /**
     * 0 when no progress has been set.
     */
    public static int getProgress() {
        return (App.instance.trackProgress.getValue() != null) ? App.instance.trackProgress.getValue() : 0;
    }

    /**
     * Replaces the queue with a copy of tracks, so later changes to the caller's list reach
     * neither the LiveData nor the pending write; that one copy is both the LiveData value and the
     * saved list.
     */
    public static void setQueue(List<Track> tracks, boolean allowSave) {
        ArrayList<Track> savedTracks = new ArrayList<>(tracks);
        App.instance.queue.setValue(savedTracks);
        if (allowSave) {
            // A save drops whatever the runner still holds before submitting this queue.
            playlistSaveQueue.cancelAll();
            playlistSaveQueue.submit(new ClearCacheTask(savedTracks, 3), QueueCursorMapper.queueWriter);
        }
        resetProgressTask();
        MediaService service = MediaService.instance;
        if (service != null) {
            // Removing before posting coalesces calls: three setQueue calls within 200 ms leave a
            // single sessionTask run 200 ms after the last one. setQueuePosition uses the same
            // runnable, so a queue and position change made together also run it once.
            service.workerHandler.removeCallbacks(service.sessionTask);
            service.workerHandler.postDelayed(service.sessionTask, 200L);
            // An emptied queue stops the service's playback outright.
            if (savedTracks.size() == 0) service.stopPlayback(true);
        }
    }

    /**
     * Stores the new position, persists it with the id of the track now at that position when
     * allowSave, then refreshes widget art, notifies the widget and reschedules the session
     * update.
     */
    public static void setQueuePosition(Integer position, boolean allowSave) {
        Integer index = position != null ? position : -1;
        App.instance.queuePosition.setValue(index);
        if (allowSave) {
            App.instance.prefs.edit().putInt(App.instance.getString(R.string.preference_queue_position), index).apply();
            // getCurrentTrack reads the position set just above, since setValue updates the
            // LiveData at once; with an index outside the queue the saved id is -1.
            Track currentTrack = getCurrentTrack();
            App.instance.prefs.edit().putLong(App.instance.getString(R.string.preference_queue_track_id), currentTrack == null ? -1L : currentTrack.id).apply();
        }
        // Runs whether or not anything is saved, so the widget follows every position change.
        updateWidgetArt();
        sendWidgetBroadcast("com.lorleto.airplayer.ACTION_WIDGET_QUEUE_POSITION");
        MediaService service = MediaService.instance;
        if (service != null) {
            service.workerHandler.removeCallbacks(service.sessionTask);
            service.workerHandler.postDelayed(service.sessionTask, 200L);
        }
    }

    /**
     * Runs the track action for a menu item id on a list of tracks. Most branches work on the copy
     * named tracks; the addToPlaylist and delete branches pass trackList on, and addToPlaylist and
     * confirmDelete copy it themselves.
     */
    public static void handleMenuAction(Context context, int itemId, List<Track> trackList) {
        List<Track> tracks = new ArrayList<>(trackList);
        if (itemId == R.id.play) {
            // playTracks rejects an empty list itself, so play does no size check here.
            playTracks(context, tracks, 0);
        } else if (itemId == R.id.playNext) {
            if (tracks.size() == 0) {
                showNothingSelected(context);
            } else {
                // With shuffle on (SHUFFLE_MODE_ALL) the tracks
                // are also appended to originalQueue, which applyShuffleMode restores when shuffle
                // is turned off.
                if (UiConstants.shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                    // originalQueue gets the tracks at its end, while the playing queue below gets
                    // them right after the current track.
                    List<Track> newPlayQueue = new ArrayList<>(App.instance.originalQueue);
                    newPlayQueue.addAll(tracks);
                    setPlayQueue(newPlayQueue, true);
                }
                List<Track> queue = new ArrayList<>(getQueue());
                int queueSize = queue.size();
                // Inserts after the current track. With 5 tracks at position 2, two new tracks
                // land at 3 and 4 and the old 3 and 4 move to 5 and 6; with a position of -1 they
                // go first; into an empty queue they go at 0.
                queue.addAll(queueSize > 0 ? (getQueuePosition() + 1) : 0, tracks);
                setQueue(queue, true);
                if (queueSize == 0) {
                    // Into an empty queue, play next starts the new first track instead of showing
                    // a message.
                    playIndex(0, true);
                } else {
                    String message;
                    if (tracks.size() == 1) {
                        // One track is named by its title in quotes; several are reported by
                        // count.
                        message = String.format(Locale.getDefault(), "'%s' " + App.instance.getString(R.string.will_be_played_next_lower), tracks.get(0).title);
                    } else {
                        message = String.format(Locale.getDefault(), "%s " + App.instance.getString(R.string.tracks_will_be_played_next_lower), tracks.size());
                    }
                    showSnackbar(context, message)
                            .show();
                }
            }
        } else if (itemId == R.id.addToQueue) {
            if (tracks.size() == 0) {
                showNothingSelected(context);
            } else {
                if (UiConstants.shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                    List<Track> newPlayQueue = new ArrayList<>(App.instance.originalQueue);
                    newPlayQueue.addAll(tracks);
                    setPlayQueue(newPlayQueue, true);
                }
                List<Track> queue2 = new ArrayList<>(getQueue());
                int queueSize2 = queue2.size();
                // Unlike play next, add to queue appends at the end and does not depend on the
                // position.
                queue2.addAll(tracks);
                setQueue(queue2, true);
                // The first track is selected but not started, because playIndex gets
                // isUserInitiated false.
                if (queueSize2 == 0)
                    playIndex(0, false);
                // Here the message is shown even when the queue was empty.
                String message2;
                if (tracks.size() == 1) {
                    message2 = String.format(Locale.getDefault(), "'%s' " + App.instance.getString(R.string.added_to_queue_lower), tracks.get(0).title);
                } else {
                    message2 = String.format(Locale.getDefault(), "%s " + App.instance.getString(R.string.tracks_added_to_queue_lower), tracks.size());
                }
                showSnackbar(context, message2)
                        .show();
            }
        } else if (itemId == R.id.addToPlaylist) {
            // From PlayerActivity, the request is forwarded to MainActivity carrying every
            // track's id, in one comma-separated string.
            if (context instanceof PlayerActivity) {
                ((AppCompatActivity) context).finish();
                Intent intent = new Intent(context, MainActivity.class);
                intent.setAction("com.lorleto.airplayer.ACTION_ADD_TO_PLAYLIST");
                // Each id is followed by a comma, so tracks 7 and 9 give "7,9,".
                StringBuilder ids = new StringBuilder();
                for (Track track : trackList)
                    ids.append(track.id).append(',');
                intent.putExtra("com.lorleto.airplayer.EXTRA_TRACK_ID", ids.toString());
                context.startActivity(intent);
            } else {
                addToPlaylist(context, trackList);
            }
        } else if (itemId == R.id.share) {
            if (tracks.size() == 0) {
                showNothingSelected(context);
            } else {
                try {
                    ArrayList<Uri> uris = new ArrayList<>();
                    Iterator<Track> it = tracks.iterator();
                    while (it.hasNext())
                        uris.add(FileProvider.getUriForFile(context, "com.lorleto.airplayer.provider", new File(it.next().path)));
                    Intent intent2 = new Intent();
                    intent2.addFlags(1);
                    // tracks is non-empty here, so unless an exception is thrown one of the two
                    // sends is set: several URIs go as a list, one as a single stream.
                    if (uris.size() > 1) {
                        intent2.setAction("android.intent.action.SEND_MULTIPLE");
                        intent2.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
                    } else if (uris.size() > 0) {
                        intent2.setAction("android.intent.action.SEND");
                        intent2.putExtra("android.intent.extra.STREAM", uris.get(0));
                    }
                    intent2.setType("audio/*");
                    context.startActivity(Intent.createChooser(intent2, App.instance.getString(R.string.share)));
                } catch (Exception e2) {
                    showErrorSnackbar(context, App.instance.getString(R.string.failed_to_share_tracks))
                            .show();
                }
            }
        } else if (itemId == R.id.delete) {
            // With 0 tracks the plural message is built and confirmDelete then shows the
            // nothing-selected snackbar instead of a dialog; get(0) is reached only for exactly
            // one track.
            int size = trackList.size();
            String message = size == 1
                    ? String.format(Locale.getDefault(), App.instance.getString(R.string.are_you_sure_you_want_to_delete_track) + " '%s'?", trackList.get(0).title)
                    : String.format(Locale.getDefault(), App.instance.getString(R.string.are_you_sure_you_want_to_delete_tracks) + " (%s)?", size);
            confirmDelete(context, trackLabel(size), message, trackList);
        }
    }

    /**
     * Asks before deleting: the title is the delete word, the given label and a question mark, and
     * the positive button hands the copied list to MultiActionClickListener. An empty list shows
     * the nothing-selected snackbar and no dialog.
     */
    public static void confirmDelete(Context context, String title, String message, List<Track> trackList) {
        List<Track> tracks = new ArrayList<>(trackList);
        if (tracks.size() == 0) {
            showNothingSelected(context);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(String.format(Locale.getDefault(), App.instance.getString(R.string.delete) + " %s?", title));
        builder.setMessage(message);
        builder.setNegativeButton(App.instance.getString(R.string.cancel), DismissDialogListener.deleteTracksCancel);
        builder.setPositiveButton(App.instance.getString(R.string.delete), new MultiActionClickListener(context, tracks, 0));
        builder.show();
    }

    /**
     * One track is named with its title; several are counted, as in 3 followed by the plural
     * phrase, and both forms end with the playlist title in quotes.
     */
    public static String removedFromPlaylistMessage(Playlist playlist, List<Track> tracks) {
        int size = tracks.size();
        if (size == 1) {
            return String.format(Locale.getDefault(), "'%s' " + App.instance.getString(R.string.removed_from_playlist_lower) + " '%s'", tracks.get(0).title, playlist.title);
        }
        return String.format(Locale.getDefault(), "%s " + App.instance.getString(R.string.tracks_removed_from_playlist_lower) + " '%s'", size, playlist.title);
    }

    /**
     * Deletes the given tracks' files and dismisses dialogInterface on both paths. From API 30 the
     * system's own delete confirmation is launched for MediaStore audio URIs built from each
     * track.id, so ids must be MediaStore audio ids and context must be an Activity; older
     * versions show the app's own dialog, whose positive button goes to RemoveItemsClickListener.
     */
    public static void deleteTracks(Context context, List<Track> tracks, DialogInterface dialogInterface) {
        if (Build.VERSION.SDK_INT >= 30) {
            List<Uri> uris = new ArrayList<>();
            for (Track track : tracks) {
                uris.add(
                        ContentUris.withAppendedId(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                track.id
                        )
                );
            }
            PendingIntent deleteRequest = MediaStore.createDeleteRequest(
                    App.instance.getContentResolver(), uris
            );
            // The result comes back to the activity's onActivityResult with request code 1; if
            // launching fails nothing is shown.
            try {
                ((Activity) context).startIntentSenderForResult(
                        deleteRequest.getIntentSender(), 1, null, 0, 0, 0);
            } catch (Exception ignore) {
            }
        } else {
            if (tracks != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(App.instance.getString(R.string.delete_tracks));
                builder.setMessage(App.instance.getString(R.string.are_you_sure_you_want_to_delete_tracks) + "?");
                builder.setNegativeButton(App.instance.getString(R.string.cancel), CloseDialogListener.INSTANCE);
                builder.setPositiveButton(App.instance.getString(R.string.delete), new RemoveItemsClickListener(context, tracks));
                builder.show();
            }
        }
        dialogInterface.dismiss();
    }

    /**
     * Returns the snackbar without showing it, so the caller calls show(). Null comes back when
     * the activity has no snackBarContainer view.
     */
    public static Snackbar showSnackbar(Context context, String message) {
        return makeSnackbar(context, message, -1, UiConstants.BLACK_COLOR);
    }

    /**
     * Error variant with UiConstants.RED_700_COLOR behind the text; the same null and show() rules
     * as showSnackbar apply.
     */
    public static Snackbar showErrorSnackbar(Context context, String message) {
        return makeSnackbar(context, message, UiConstants.RED_700_COLOR, -1);
    }

    /**
     * context must be an Activity, since it is cast. The snackbar is attached near
     * R.id.snackBarContainer and then styled: background drawable tinted with bgColor, no
     * elevation, text centered in textColor.
     */
    public static Snackbar makeSnackbar(Context context, String message, int bgColor, int textColor) {
        Activity activity = (Activity) context;
        View coordinatorLayout1 = activity.findViewById(R.id.snackBarContainer);
        if (coordinatorLayout1 != null) {
            // Walk up to a CoordinatorLayout, the content frame, or else the outermost FrameLayout
            ViewGroup snackViewParent = null;
            View current = coordinatorLayout1;
            while (current != null) {
                if (current instanceof CoordinatorLayout) {
                    snackViewParent = (ViewGroup) current;
                    break;
                }
                // Example: a container inside a LinearLayout inside the content frame ends at the
                // content frame; had a CoordinatorLayout sat between them, it would have been met
                // first and chosen.
                if (current instanceof FrameLayout) {
                    snackViewParent = (ViewGroup) current;
                    if (current.getId() == android.R.id.content) {
                        break;
                    }
                }
                ViewParent parent = current.getParent();
                current = (parent instanceof View) ? (View) parent : null;
            }
            if (snackViewParent == null) {
                throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
            }
            // make inflates the bar into that parent with the message; -1 is LENGTH_SHORT.
            Snackbar snackbar1 = Snackbar.make(snackViewParent, message, Snackbar.LENGTH_SHORT);
            Drawable bg = ContextCompat.getDrawable(context, R.drawable.bg_snack_bar);
            snackbar1.getView().setBackground(bg);
            // SRC_IN paints bgColor only where the drawable is opaque, so the drawable's shape is
            // kept and only its color changes.
            snackbar1.getView().getBackground().setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
            // Zero elevation removes the default shadow under the tinted background.
            ViewCompat.setElevation(snackbar1.getView(), 0.0F);
            // snackbar_text is the Material library's id for the message view; up to four lines
            // are allowed before the text is cut.
            TextView snackbarTextView = snackbar1.getView().findViewById(R.id.snackbar_text);
            snackbarTextView.setTextColor(textColor);
            snackbarTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            snackbarTextView.setGravity(Gravity.CENTER);
            snackbarTextView.setMaxLines(4);
            return snackbar1;
        }
        return null;
    }

    /**
     * Uses the application object as context, so it works without an activity, as in clearQueue
     * and checkPlaybackError.
     */
    public static Toast showToast(String message) {
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(App.instance, message, Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }

    /**
     * Pauses through the session's transport controls; without a running service nothing happens.
     */
    public static void stopPlayback() {
        MediaService service = MediaService.instance;
        if (service != null)
            service.transportControls.pause();
    }

    /**
     * Only a LocalPlayer is touched: its pending pollRunnable is removed from its handler and a
     * ResetThread for it goes to its executor. Other Player types and a missing service leave
     * nothing to do.
     */
    public static void resetProgressTask() {
        MediaService service = MediaService.instance;
        if (service != null)
            if (service.player instanceof LocalPlayer) {
                LocalPlayer player = (LocalPlayer) service.player;
                player.workerHandler.removeCallbacks(player.pollRunnable);
                player.executor.execute(new ResetThread(player));
            }
    }

    /**
     * Compares with the stored value and, when different, updates LiveData, preference and
     * UiConstants together and reposts the service's resetRunnable. repeatMode must not be null,
     * since the comparison unboxes it. resetProgressTask runs even when the mode is unchanged.
     */
    public static void setRepeatMode(Integer repeatMode) {
        // Compares with the stored preference, not UiConstants.repeatMode; the assignment inside
        // putInt keeps both in step.
        if (App.instance.prefs.getInt(App.instance.getString(R.string.preference_repeat_mode), 0) != repeatMode) {
            App.instance.repeatMode.setValue(repeatMode);
            App.instance.prefs.edit().
                    putInt(App.instance.getString(R.string.preference_repeat_mode), UiConstants.repeatMode = repeatMode)
                    .apply();
            MediaService service = MediaService.instance;
            if (service != null) {
                // Removing first keeps at most one resetRunnable pending from these calls.
                service.workerHandler.removeCallbacks(service.resetRunnable);
                service.workerHandler.post(service.resetRunnable);
            }
        }
        resetProgressTask();
    }

    /**
     * Same order as setRepeatMode, but an unchanged value returns before anything else and no
     * progress reset follows; a null argument fails on unboxing.
     */
    public static void setShuffleModeValue(Integer shuffleMode) {
        // Same pattern as setRepeatMode, with UiConstants.shuffleMode updated inside putInt.
        if (getShuffleMode() == shuffleMode)
            return;
        App.instance.shuffleMode.setValue(shuffleMode);
        App.instance.prefs.edit().
                putInt(App.instance.getString(R.string.preference_shuffle_mode), UiConstants.shuffleMode = shuffleMode)
                .apply();
        MediaService service = MediaService.instance;
        if (service != null) {
            service.workerHandler.removeCallbacks(service.resetRunnable);
            service.workerHandler.post(service.resetRunnable);
        }
    }

    /**
     * Returns early when unchanged, so the widget hears only real play and pause transitions.
     */
    public static void setPlayingState(boolean isPlaying) {
        if (isPlaying() == isPlaying)
            return;
        App.instance.playing.setValue(isPlaying);
        sendWidgetBroadcast("com.lorleto.airplayer.ACTION_WIDGET_TRACK_PLAYING");
    }

    /**
     * An unchanged value writes nothing and sends no broadcast. With saveProgress false only the
     * LiveData and the widget change, and the preference keeps its old value.
     */
    public static void setProgress(int pos, boolean saveProgress) {
        if (pos == getProgress())
            return;
        App.instance.trackProgress.setValue(pos);
        if (saveProgress)
            App.instance.prefs.edit().putInt(App.instance.getString(R.string.preference_track_progress), pos).apply();
        sendWidgetBroadcast("com.lorleto.airplayer.ACTION_WIDGET_PROGRESS");
    }

    /**
     * postValue may be called from any thread; the value lands later on the main thread, so
     * getSleepTimer right after this can still return the previous timer.
     */
    public static void setSleepTimer(SleepTimer timer) {
        App.instance.sleepTimer.postValue(timer);
    }

    /**
     * Keeps a copy of tracks as the unshuffled order in a plain field of App rather than LiveData,
     * so no observer is told. applyShuffleMode restores the queue from it when shuffle is turned
     * off.
     */
    public static void setPlayQueue(List<Track> tracks, boolean saveQueue) {
        ArrayList<Track> savedTracks = new ArrayList<>(tracks);
        App.instance.originalQueue = savedTracks;
        if (saveQueue) {
            queueSaveQueue.cancelAll();
            queueSaveQueue.submit(new ClearCacheTask(savedTracks, 3), QueueCursorMapper.unshuffledQueueWriter);
        }
    }

    /**
     * True only when checkSelfPermission reports WRITE_EXTERNAL_STORAGE as granted; the two scans
     * and ensureParentDir skip their work otherwise.
     */
    public static boolean hasStoragePermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == 0);
    }

    /**
     * Reloads the library in the background; results are applied by
     * ActionDispatcher.onMediaScanned, not here. Without permission nothing is submitted and no
     * message is shown.
     */
    public static void scanMediaStore() {
        if (hasStoragePermission(App.instance)) {
            mediaScanQueue.cancelAll();
            mediaScanQueue.submit(new LibraryLoader(), ActionDispatcher.onMediaScanned);
        }
    }

    /**
     * Same pattern for playlists: permission check, cancelAll, then a DefaultLibraryLoader whose
     * result goes to onPlaylistsScanned.
     */
    public static void scanPlaylists() {
        if (hasStoragePermission(App.instance)) {
            playlistScanQueue.cancelAll();
            playlistScanQueue.submit(new DefaultLibraryLoader(), ActionDispatcher.onPlaylistsScanned);
        }
    }

    /**
     * The set itself, not a copy, becomes the LiveData value; only the job gets an ArrayList copy,
     * taken in the set's insertion order.
     */
    public static void saveHiddenFolders(LinkedHashSet<String> folders, boolean saveFolders) {
        App.instance.hiddenFolders.setValue(folders);
        if (saveFolders) {
            hiddenFoldersQueue.cancelAll();
            hiddenFoldersQueue.submit(new HiddenFoldersJob(new ArrayList<>(folders), 1), ActionDispatcher.onHiddenFoldersSaved);
        }
    }

    /**
     * Applies the mode and then reorders the queue to match. Turning shuffle off puts
     * originalQueue back and moves the position to the current track inside it; turning it on
     * submits a PlayJob over the current queue and position, whose result goes to onQueueShuffled.
     * A null shuffleMode fails on unboxing.
     */
    public static void applyShuffleMode(Integer shuffleMode) {
        setShuffleModeValue(shuffleMode);
        if (shuffleMode != 1) {
            if (getShuffleMode() != 1) {
                jobQueue.cancelAll();
                Track currentTrack = getCurrentTrack();
                List<Track> queue = App.instance.originalQueue;
                // indexOf matches by Track.equals and takes the first match. Original [A,B,C,D]
                // with C playing from the shuffled queue gives position 2; a track absent from
                // originalQueue gives -1, replaced by 0.
                int position = queue.indexOf(currentTrack);
                if (position < 0) {
                    position = 0;
                }
                // setQueue copies originalQueue, so the restored queue and originalQueue are
                // separate lists afterwards.
                setQueue(queue, true);
                setQueuePosition(Integer.valueOf(position), true);
            }
        } else if (getShuffleMode() != 0) {
            jobQueue.cancelAll();
            jobQueue.submit(new PlayJob(getQueue(), getQueuePosition()), ActionDispatcher.onQueueShuffled);
        }
    }

    /**
     * Plays a shuffled version of trackList: a null or empty list only shows an error; otherwise a
     * PlayJob with no start position is submitted and its result goes to
     * QueueCursorMapper.stateRestorer. The list is handed over uncopied.
     */
    public static void shuffleTracks(Context context, List<Track> trackList) {
        final List<Track> tracks = trackList;
        if (tracks == null || tracks.size() == 0) {
            showErrorSnackbar(context, App.instance.getString(R.string.nothing_to_shuffle))
                    .show();
            return;
        }
        jobQueue.cancelAll();
        jobQueue.submit(new PlayJob(tracks, null), QueueCursorMapper.stateRestorer);
    }

    /**
     * Loads the current album's artwork for the widget through albumArtQueue; with no current
     * track nothing is submitted.
     */
    public static void updateWidgetArt() {
        // Widget artwork is loaded only while UiConstants.showArtwork is set.
        if (!UiConstants.showArtwork)
            return;
        Track track = getCurrentTrack();
        if (track != null) {
            Album album = track.album;
            albumArtQueue.cancelAll();
            albumArtQueue.submit(new ArtworkJob(album), ActionDispatcher.onArtworkLoaded);
        }
    }

    /**
     * The explicit component set in the static block addresses AppWidget directly, so delivery
     * does not depend on an implicit intent match.
     */
    public static void sendWidgetBroadcast(String action) {
        widgetIntent.setAction(action);
        App.instance.sendBroadcast(widgetIntent);
    }

    /**
     * Null while the tracks map is unloaded or when the id is absent.
     */
    public static Track getTrackById(long trackId) {
        return (App.instance.tracks.getValue() != null) ? App.instance.tracks.getValue().get(Long.valueOf(trackId)) : null;
    }

    /**
     * Null both when the folders map is unloaded and when the key is absent.
     */
    public static Folder getItemByKey(String key) {
        return (App.instance.folders.getValue() != null && App.instance.folders.getValue().containsKey(key)) ? App.instance.folders.getValue().get(key) : null;
    }

    /**
     * Removes the given folders from the hidden set and saves it. The LiveData's own set is edited
     * in place and then set again, which still notifies observers. A missing set starts empty, and
     * the snackbar names one folder or counts all those passed, including any that were not
     * hidden.
     */
    public static void removeHiddenFolders(Context context, List<String> foldersToRemove) {
        LinkedHashSet<String> folders = App.instance.hiddenFolders.getValue();
        if (folders == null)
            folders = new LinkedHashSet<>();
        folders.removeAll(new HashSet<>(foldersToRemove));
        saveHiddenFolders(folders, true);
        String message = (foldersToRemove.size() == 1) ? String.format(Locale.getDefault(), "'%s' " + App.instance.getString(R.string.removed_from_hidden_folders_lower), foldersToRemove.get(0)) : String.format(Locale.getDefault(), "%s " + App.instance.getString(R.string.folders_removed_from_hidden_folders_lower), foldersToRemove.size());
        showSnackbar(context, message)
                .show();
    }

    /**
     * UiConstants.baseFolderPath must be non-null, since equals is called on it. Only UiConstants
     * and the preference change; no LiveData update or rescan follows.
     */
    public static void setBaseFolderPath(String baseFolderPath) {
        if (UiConstants.baseFolderPath.equals(baseFolderPath))
            return;
        App.instance.prefs.edit().
                putString(App.instance.getString(R.string.preference_base_folder_path), UiConstants.baseFolderPath = baseFolderPath)
                .apply();
    }

    /**
     * Singular only for exactly 1; 0 and larger counts get the plural word.
     */
    public static String playlistLabel(int size) {
        String label = App.instance.getString(R.string.playlists_lower);
        if (size == 1)
            label = App.instance.getString(R.string.playlist_lower);
        return label;
    }

    /**
     * Same rule as playlistLabel: the track word for 1, the tracks word otherwise.
     */
    public static String trackLabel(int size) {
        String label = App.instance.getString(R.string.tracks_lower);
        if (size == 1)
            label = App.instance.getString(R.string.track_lower);
        return label;
    }

    /**
     * Builds the playlists map from the files in the playlists directory, sorted by Playlist's
     * natural order and keyed by absolute path, with LinkedHashMap keeping that order for
     * iteration.
     */
    public static LinkedHashMap<String, Playlist> listPlaylists() {
        List<Playlist> playlists = new ArrayList<>();
        // Playlists are the .m3u files, in any letter case, directly inside UiConstants.playlistsDirectory.
        // A missing or unlistable directory gives an empty map.
        File[] files = new File(UiConstants.playlistsDirectory).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getAbsolutePath().toLowerCase().endsWith(".m3u")) {
                    if (!file.canRead() || !file.canWrite())
                        copyFile(file.getAbsolutePath(), file.getAbsolutePath());
                    Playlist playlist = new Playlist();
                    playlist.path = file.getAbsolutePath();
                    String playlistName = file.getName();
                    // The title drops only the last extension: "Road Trip.m3u" gives "Road Trip",
                    // "mix.old.m3u" gives "mix.old", and ".m3u" keeps its whole name because the
                    // dot is at 0.
                    int pos = playlistName.lastIndexOf(".");
                    if (pos > 0)
                        playlistName = playlistName.substring(0, pos);
                    playlist.title = playlistName;
                    // The name is never empty here, since it ends in .m3u, so charAt(0) is
                    // defined; ".m3u" gets "." as its letter.
                    playlist.sectionLetter = String.valueOf(playlistName.charAt(0));
                    playlists.add(playlist);
                }
            }
            Collections.sort(playlists);
        }
        LinkedHashMap<String, Playlist> result = new LinkedHashMap<>();
        for (Playlist playlist : playlists)
            result.put(playlist.path, playlist);
        return result;
    }

    /**
     * Turns a playlist file into library tracks, one path per line. Each line is looked up first
     * as a full path, then by its last two segments, and lines matching no library track are
     * skipped, which drops blank lines and any non-path line. A null playlist or an unloaded
     * library returns an empty list without opening the file, and a read error returns what was
     * collected so far.
     */
    public static List<Track> loadPlaylistTracks(Playlist playlist, Integer trackLimit) {
        List<Track> tracks = new ArrayList<>();
        if (playlist == null || App.instance.tracksByPath.size() == 0)
            return tracks;
        try (BufferedReader in = new BufferedReader(new FileReader(playlist.path))) {
            String path;
            int count = 0;
            while ((path = in.readLine()) != null) {
                Track track = App.instance.tracksByPath.get(path);
                if (track == null) {
                    int folderStart = path.lastIndexOf("/");
                    // Example: "/old/Music/Album/01.mp3" gives "Album/01.mp3". A line with one
                    // slash or none is looked up whole, because lastIndexOf then returns -1 and
                    // substring starts at 0.
                    int folderPathStart = path.lastIndexOf("/", folderStart - 1);
                    track = App.instance.tracksByRelativePath.get(path.substring(folderPathStart + 1));
                }
                if (track != null)
                    if (isTrackInLibrary(track.id)) {
                        tracks.add(track);
                        if (trackLimit != null)
                            if (count >= trackLimit)
                                break;
                        count++;
                    }
            }
        } catch (Exception ignored) {
        }
        return tracks;
    }

    /**
     * The progress bar is always hidden; the empty text shows for 0 or fewer items. INVISIBLE
     * keeps both views' layout space.
     */
    public static void showEmptyState(int viewCount, TextView emptyTextView, ProgressBar progressbar) {
        progressbar.setVisibility(View.INVISIBLE);
        if (viewCount > 0) {
            emptyTextView.setVisibility(View.INVISIBLE);
        } else {
            emptyTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the destination's parent directories when storage permission allows, then copies
     * with one FileChannel.transferTo call; any exception makes it return false.
     */
    public static boolean copyFile(String sourcePath, String destinationPath) {
        ensureParentDir(destinationPath);
        try {
            FileInputStream source = new FileInputStream(sourcePath);
            FileOutputStream destination = new FileOutputStream(destinationPath);
            FileChannel sourceChannel = source.getChannel();
            FileChannel destinationChannel = destination.getChannel();
            long bytesTransferred = 0;
            long sourceSize = sourceChannel.size();
            bytesTransferred = sourceChannel.transferTo(bytesTransferred, sourceSize, destinationChannel);
            sourceChannel.close();
            destinationChannel.close();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Shows the queue-item menu anchored on view, with clicks going to a MenuClickListener built
     * from context and listener. Group dividers exist only from API 28, so older versions skip
     * them.
     */
    public static void showPopupMenu(Context context, View view, ItemListener listener) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.PopupMenu);
        PopupMenu popupMenu = new PopupMenu(wrapper, view);

        popupMenu.setOnMenuItemClickListener(new MenuClickListener(context, listener));

        if (Build.VERSION.SDK_INT >= 28) {
            popupMenu.getMenu().setGroupDividerEnabled(true);
        }

        popupMenu.inflate(R.menu.menu_item_queue);

        popupMenu.show();
    }

    /**
     * Reduces the request to the selected items, sorts them by kind and shows the menu matching
     * the selection. Positions are deduplicated in their order, and those at or past the end of
     * items are dropped.
     */
    public static void showContextMenu(ActionRequest request) {
        List<ListItem> sourceList = new ArrayList<>(request.items);
        ArrayList<ListItem> selectedItems = new ArrayList<>();
        LinkedHashSet<Integer> selectedIndices = new LinkedHashSet<>(request.positions);

        for (int index : selectedIndices)
            if (index < sourceList.size())
                selectedItems.add(sourceList.get(index));

        ArrayList<Track> tracks = new ArrayList<>();
        ArrayList<Album> albums = new ArrayList<>();
        ArrayList<Artist> artists = new ArrayList<>();
        ArrayList<Folder> folders = new ArrayList<>();
        ArrayList<Playlist> playlists = new ArrayList<>();

        // getType codes 1 to 5 map to track, album, artist, playlist and folder; items of any
        // other type join no list.
        for (ListItem item : selectedItems) {
            switch (item.getType()) {
                case 1: tracks.add((Track) item); break;
                case 2: albums.add((Album) item); break;
                case 3: artists.add((Artist) item); break;
                case 4: playlists.add((Playlist) item); break;
                case 5: folders.add((Folder) item); break;
            }
        }

        int trackCount = tracks.size();
        int albumCount = albums.size();
        int artistCount = artists.size();
        int folderCount = folders.size();
        int playlistCount = playlists.size();

        // The request is rewritten in place, so its listener later sees only the selected items
        // and the per-kind lists; its positions stay as given.
        request.tracks = tracks;
        request.folders = folders;
        request.albums = albums;
        request.artists = artists;
        request.playlists = playlists;
        request.items = selectedItems;

        // Counts deduplicated positions, including any dropped as out of range. A kind-specific
        // menu needs every one of them to be that kind: 2 tracks and 1 album give 3, matching
        // neither count, so the common menu is shown.
        int totalSelected = selectedIndices.size();

        if (trackCount >= 1 && totalSelected == trackCount) {
            ContextThemeWrapper menuContext = new ContextThemeWrapper(request.context, R.style.PopupMenu);
            PopupMenu popupMenu = new PopupMenu(menuContext, request.anchorView);
            popupMenu.setOnMenuItemClickListener(new MediaMenuListener(request, 2));

            if (Build.VERSION.SDK_INT >= 28)
                popupMenu.getMenu().setGroupDividerEnabled(true);

            // The track-specific entries appear only for a single position; several selected
            // tracks get the common entries alone.
            if (request.positions.size() == 1) {
                popupMenu.inflate(R.menu.menu_item_track);
            }

            popupMenu.inflate(R.menu.menu_item_common);

            // The source type only adjusts entries: 17 hides go to album, 18 hides go to artist,
            // and 19 adds the playlist-track entries and, for several tracks, hides both go-to
            // entries.
            switch (request.sourceType) {
                case 17:
                    hideMenuItems(popupMenu, new int[]{R.id.goToAlbum});
                    break;
                case 18:
                    hideMenuItems(popupMenu, new int[]{R.id.goToArtist});
                    break;
                case 19:
                    popupMenu.inflate(R.menu.menu_item_playlist_track);
                    if (request.positions.size() > 1)
                        hideMenuItems(popupMenu, new int[]{R.id.goToAlbum, R.id.goToArtist});
                    break;
            }

            // editTags is made visible only for exactly one track; for more it keeps the
            // visibility the menu resource gives it.
            if (request.tracks.size() == 1)
                showMenuItems(popupMenu, new int[]{R.id.editTags});

            popupMenu.show();

        } else if (folderCount >= 1 && totalSelected == folderCount) {
            ContextThemeWrapper menuContext = new ContextThemeWrapper(request.context, R.style.PopupMenu);
            PopupMenu popupMenu = new PopupMenu(menuContext, request.anchorView);
            popupMenu.setOnMenuItemClickListener(new MediaMenuListener(request, 3));

            if (Build.VERSION.SDK_INT >= 28)
                popupMenu.getMenu().setGroupDividerEnabled(true);

            // Folders get their own entries followed by the common ones, with no per-count
            // changes.
            popupMenu.inflate(R.menu.menu_item_folder);
            popupMenu.inflate(R.menu.menu_item_common);
            popupMenu.show();

        } else if (albumCount >= 1 && totalSelected == albumCount) {
            ContextThemeWrapper menuContext = new ContextThemeWrapper(request.context, R.style.PopupMenu);
            PopupMenu popupMenu = new PopupMenu(menuContext, request.anchorView);
            popupMenu.setOnMenuItemClickListener(new MediaMenuListener(request, 1));

            if (Build.VERSION.SDK_INT >= 28)
                popupMenu.getMenu().setGroupDividerEnabled(true);

            // As for tracks, album entries need a single position, and source type 18 hides go to
            // artist.
            if (request.positions.size() == 1)
                popupMenu.inflate(R.menu.menu_item_album);

            popupMenu.inflate(R.menu.menu_item_common);

            if (request.sourceType == 18)
                hideMenuItems(popupMenu, new int[]{R.id.goToArtist});

            if (request.albums.size() == 1)
                showMenuItems(popupMenu, new int[]{R.id.editTags});

            popupMenu.show();

        } else if (artistCount >= 1 && totalSelected == artistCount) {
            ContextThemeWrapper menuContext = new ContextThemeWrapper(request.context, R.style.PopupMenu);
            PopupMenu popupMenu = new PopupMenu(menuContext, request.anchorView);
            popupMenu.setOnMenuItemClickListener(new LibraryMenuListener(request, 1));

            if (Build.VERSION.SDK_INT >= 28)
                popupMenu.getMenu().setGroupDividerEnabled(true);

            // Artists get only the common entries plus editTags for a single artist, and
            // LibraryMenuListener handles the clicks.
            popupMenu.inflate(R.menu.menu_item_common);

            if (request.artists.size() == 1)
                showMenuItems(popupMenu, new int[]{R.id.editTags});

            popupMenu.show();

        } else if (playlistCount >= 1 && totalSelected == playlistCount) {
            ContextThemeWrapper menuContext = new ContextThemeWrapper(request.context, R.style.PopupMenu);
            PopupMenu popupMenu = new PopupMenu(menuContext, request.anchorView);
            popupMenu.setOnMenuItemClickListener(new LibraryMenuListener(request, 0));

            if (Build.VERSION.SDK_INT >= 28)
                popupMenu.getMenu().setGroupDividerEnabled(true);

            popupMenu.inflate(R.menu.menu_item_playlist);

            // The delete entry's title is the delete word plus playlistLabel, singular for one
            // playlist and plural for more.
            MenuItem deleteItem = popupMenu.getMenu().findItem(R.id.deletePlaylist);
            if (deleteItem != null) {
                String label = String.format(Locale.getDefault(), App.instance.getString(R.string.delete) + " %s", playlistLabel(request.playlists.size()));
                deleteItem.setTitle(label);
            }

            popupMenu.inflate(R.menu.menu_item_common);
            // The common delete entry is hidden, leaving deletePlaylist as the only delete for
            // playlists.
            hideMenuItems(popupMenu, new int[]{R.id.delete});

            // Renaming needs exactly one playlist; backup is offered for any number, with its
            // title pluralised like the delete entry.
            if (request.playlists.size() == 1)
                showMenuItems(popupMenu, new int[]{R.id.renamePlaylist});
            if (request.playlists.size() >= 1)
                showMenuItems(popupMenu, new int[]{R.id.backupPlaylist});

            MenuItem backupItem = popupMenu.getMenu().findItem(R.id.backupPlaylist);
            if (backupItem != null) {
                String label = String.format(Locale.getDefault(), App.instance.getString(R.string.backup) + " %s", playlistLabel(request.playlists.size()));
                backupItem.setTitle(label);
            }

            popupMenu.show();

        } else {
            // Mixed selections get only the common entries.
            ContextThemeWrapper menuContext = new ContextThemeWrapper(request.context, R.style.PopupMenu);
            PopupMenu popupMenu = new PopupMenu(menuContext, request.anchorView);
            popupMenu.setOnMenuItemClickListener(new MediaMenuListener(request, 0));

            popupMenu.inflate(R.menu.menu_item_common);
            popupMenu.show();
        }
    }

    /**
     * Ids missing from the menu are skipped, so one id list can serve menus built from different
     * resources.
     */
    public static void hideMenuItems(PopupMenu popupMenu, int[] itemIds) {
        Menu menu = popupMenu.getMenu();
        for (int id : itemIds) {
            MenuItem item = menu.findItem(id);
            if (item != null)
                item.setVisible(false);
        }
    }

    /**
     * Mirror of hideMenuItems; missing ids are skipped likewise.
     */
    public static void showMenuItems(PopupMenu popupMenu, int[] itemIds) {
        Menu menu = popupMenu.getMenu();
        for (int id : itemIds) {
            MenuItem item = menu.findItem(id);
            if (item != null)
                item.setVisible(true);
        }
    }

    /**
     * Stores the playlists map and, when dispatch is set, sends the ACTION_AA_NOTIFY broadcast.
     * That intent has no component, so it reaches only receivers whose filters match the action.
     */
    public static void notifyAndroidAuto(LinkedHashMap<String, Playlist> playlistsList, boolean dispatch) {
        App.instance.playlists.setValue(playlistsList);
        if (dispatch) {
            Intent intent = new Intent();
            intent.setAction("com.lorleto.airplayer.ACTION_AA_NOTIFY");
            App.instance.sendBroadcast(intent);
        }
    }

    /**
     * Explicit intent to the given class with the action set; broadcastPendingIntent reuses it for
     * receivers too.
     */
    public static Intent buildServiceIntent(String action, Class<?> serviceClass) {
        Intent intent = new Intent(App.instance.getApplicationContext(), serviceClass);
        intent.setAction(action);
        return intent;
    }

    /**
     * Every PendingIntent here uses request code 0, so two for the same class are told apart only
     * by action, which Intent.filterEquals compares; asking again with the same action matches the
     * existing one.
     */
    public static PendingIntent servicePendingIntent(String action, Class<?> serviceClass) {
        return PendingIntent.getService(App.instance.getApplicationContext(), 0, buildServiceIntent(action, serviceClass), 201326592);
    }

    public static PendingIntent broadcastPendingIntent(String action, Class<?> receiverClass) {
        return PendingIntent.getBroadcast(App.instance.getApplicationContext(), 0, buildServiceIntent(action, receiverClass), 201326592);
    }

    /**
     * Builds the main screen: the banner ad first, then HomeFragment, then the startup page on
     * top. Each showFragment goes on the back stack, so back from the startup page returns to
     * home. An unknown startupPage leaves only home; a null one throws, since a switch on a String
     * calls hashCode.
     */
    public static void setupMainFragments(Context context) {
        AppCompatActivity activity = (AppCompatActivity) context;
        MediaActions.loadBannerAd((FrameLayout) activity.findViewById(R.id.adViewContainer), "ca-app-pub-0000000000000000/0000000000");
        showFragment(activity, new HomeFragment());
        switch (UiConstants.startupPage) {
            case "TRACKS": showFragment(activity, new TracksFragment()); break;
            case "ARTISTS": showFragment(activity, new ArtistsFragment()); break;
            case "FOLDERS": showFragment(activity, new FoldersContainerFragment()); break;
            case "PLAYLISTS": showFragment(activity, new PlaylistsFragment()); break;
            case "ALBUMS": showFragment(activity, new AlbumListFragment()); break;
        }
    }

    /**
     * Returns true when it used the back press to clear a non-empty selection, in which case the
     * caller should not go back; otherwise false. The selection child must be a
     * SelectionBarFragment, as it is cast.
     */
    public static boolean handleBackPressed(Context context) {
        AppCompatActivity activity = (AppCompatActivity) context;
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (fragment != null) {
            SelectionBarFragment selectionBarFragment = (SelectionBarFragment) fragment.getChildFragmentManager().findFragmentById(R.id.selectionFragment);
            if (selectionBarFragment != null && selectionBarFragment.adapter.getSelectedCount() > 0) {
                selectionBarFragment.clearSelection();
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps one FolderFragment per folder name in folderFragments, so returning to a folder shows
     * the same instance; a new one is created, given EXTRA_FOLDER_ID and cached before switching.
     */
    public static void openFolder(Context context, FoldersContainerFragment foldersContainerFragment, String folderName) {
        if (foldersContainerFragment.folderFragments.containsKey(folderName)) {
            switchFolderFragment((AppCompatActivity) context, foldersContainerFragment, foldersContainerFragment.folderFragments.get(folderName));
        } else {
            FolderFragment folderFragment = new FolderFragment();
            Bundle args = new Bundle();
            args.putString("com.lorleto.airplayer.EXTRA_FOLDER_ID", folderName);
            folderFragment.setArguments(args);
            foldersContainerFragment.folderFragments.put(folderName, folderFragment);
            switchFolderFragment((AppCompatActivity) context, foldersContainerFragment, folderFragment);
        }
    }

    /**
     * Unknown ids only show an error snackbar; otherwise AlbumDetailFragment opens on the back
     * stack with EXTRA_ALBUM_ID.
     */
    public static void openAlbum(Context context, Long albumId) {
        if (!isAlbumInLibrary(albumId)) {
            showAlbumError(context);
            return;
        }
        Fragment albumSongsFragment = new AlbumDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("com.lorleto.airplayer.EXTRA_ALBUM_ID", albumId);
        albumSongsFragment.setArguments(bundle);
        showFragment((AppCompatActivity) context, albumSongsFragment);
    }

    /**
     * Same as openAlbum, opening DetailFragment with EXTRA_ARTIST_ID.
     */
    public static void openArtist(Context context, Long artistId) {
        if (!isArtistInLibrary(artistId)) {
            showArtistError(context);
            return;
        }
        Fragment albumFragment = new DetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("com.lorleto.airplayer.EXTRA_ARTIST_ID", artistId);
        albumFragment.setArguments(bundle);
        showFragment((AppCompatActivity) context, albumFragment);
    }

    public static void showAlbumError(Context context) {
        showErrorSnackbar(context, App.instance.getString(R.string.error_opening_album)).show();
    }

    public static void showArtistError(Context context) {
        showErrorSnackbar(context, App.instance.getString(R.string.error_opening_artist)).show();
    }

    public static void showPlaylistError(Context context) {
        showErrorSnackbar(context, App.instance.getString(R.string.error_opening_playlist)).show();
    }

    public static void showNothingSelected(Context context) {
        showErrorSnackbar(context, App.instance.getString(R.string.nothing_selected)).show();
    }

    /**
     * Opens EditTagsFragment with exactly one id argument, named by the item's kind. Tracks,
     * albums and artists not in the library show their error, and any other item shows the tags
     * error.
     */
    public static void openTags(Context context, ListItem listItem) {
        Bundle args = new Bundle();
        String screenId;

        if (listItem instanceof Track) {
            Track track = (Track) listItem;
            if (!isTrackInLibrary(track.id)) {
                showNothingSelected(context); return;
            }
            args.putLong("com.lorleto.airplayer.EXTRA_TRACK_ID", track.id);
            screenId = "com.lorleto.airplayer.EXTRA_TRACK_ID";
        } else if (listItem instanceof Album) {
            Album album = (Album) listItem;
            if (!isAlbumInLibrary(album.id)) {
                showAlbumError(context); return;
            }
            args.putLong("com.lorleto.airplayer.EXTRA_ALBUM_ID", album.id);
            screenId = "com.lorleto.airplayer.EXTRA_ALBUM_ID";
        } else if (listItem instanceof Artist) {
            Artist artist = (Artist) listItem;
            if (!isArtistInLibrary(artist.id)) {
                showArtistError(context); return;
            }
            args.putLong("com.lorleto.airplayer.EXTRA_ARTIST_ID", artist.id);
            screenId = "com.lorleto.airplayer.EXTRA_ARTIST_ID";
        } else {
            showErrorSnackbar(context, App.instance.getString(R.string.error_opening_tags)).show();
            return;
        }

        Fragment tagsFragment = new EditTagsFragment();
        tagsFragment.setArguments(args);
        showFragment((AppCompatActivity) context, tagsFragment);
    }

    /**
     * Opens PlaylistsFragment in add mode, with EXTRA_PLAYLIST_ADD true and a copy of the tracks;
     * an empty list shows the nothing-selected snackbar.
     */
    public static void addToPlaylist(Context context, List<Track> trackList) {
        List<Track> tracks = new ArrayList<>(trackList);
        if (tracks.size() == 0) {
            showNothingSelected(context);
            return;
        }
        Fragment playlistsFragment = new PlaylistsFragment(tracks);
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.lorleto.airplayer.EXTRA_PLAYLIST_ADD", true);
        playlistsFragment.setArguments(bundle);
        showFragment((AppCompatActivity) context, playlistsFragment);
    }

    /**
     * Replaces the queue with trackList and plays startPosition; an out-of-range start makes
     * playIndex stop playback.
     */
    public static void playTracks(Context context, List<Track> trackList, int startPosition) {
        List<Track> tracks = new ArrayList<>(trackList);
        if (tracks.size() == 0) {
            showNothingSelected(context);
            return;
        }
        // Shuffle is turned off through setShuffleModeValue, not applyShuffleMode, so
        // originalQueue is not restored over the new queue; it is emptied instead.
        if (getShuffleMode() == 1) {
            setShuffleModeValue(0);
            setPlayQueue(new ArrayList<>(), true);
        }
        setQueue(tracks, true);
        playIndex(Integer.valueOf(startPosition), true);
    }

    /**
     * Empties both queues and resets position, playing flag, progress, palette listener and sleep
     * timer, then shows a toast. The emptied queue also makes a running service stop playback
     * through setQueue.
     */
    public static void clearQueue(Context context) {
        // A PlayerActivity context is hidden, not finished, before the queue is cleared.
        if (context instanceof PlayerActivity) {
            ((AppCompatActivity) context).setVisible(false);
        }
        setPlayQueue(new ArrayList<>(), true);
        setQueue(new ArrayList<>(), true);
        setQueuePosition(null, true);
        setPlayingState(false);
        setProgress(0, true);
        setPlaybackListener(null);
        cancelSleepTimer();
        showToast(context.getString(R.string.queue_cleared));
    }

    /**
     * SleepTimer is a CountDownTimer, so cancel stops its ticks; the LiveData is cleared through
     * postValue and may still read the old timer briefly.
     */
    public static void cancelSleepTimer() {
        CountDownTimer cdt = getSleepTimer();
        if (cdt != null) {
            cdt.cancel();
            setSleepTimer(null);
        }
    }

    /**
     * Returns true and reports an error when the current track cannot be played: none at the
     * position, no longer in the library, or its file missing. It pauses, passes STATE_ERROR with
     * the current progress and speed 0 to the service, and toasts the title when there is one;
     * false means the track looks playable.
     */
    public static boolean checkPlaybackError() {
        Track track = getCurrentTrack();
        if (track == null || !isTrackInLibrary(track.id) || !new File(track.path).exists()) {
            stopPlayback();
            MediaService service = MediaService.instance;
            if (service != null)
                service.scheduleSeek(PlaybackStateCompat.STATE_ERROR, getProgress(), 0.0F);
            String message = App.instance.getString(R.string.error_playing_track) + ((track == null) ? "" : " '" + track.title + "'");
            showToast(message);
            return true;
        }
        return false;
    }

    /**
     * Replaces the fragment in frameId, tagged with its class name. When the manager has already
     * saved its state the call is dropped silently, since committing then throws
     * IllegalStateException; frameId 0 throws.
     */
    public static void switchFragment(FragmentManager childFragmentManager, Fragment newFragmentInstance, int frameId, boolean addToBackStack) {
        if (childFragmentManager.isStateSaved()) return;
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        transaction.setReorderingAllowed(true);
        String newFragmentClassName = newFragmentInstance.getClass().getName();
        if (frameId == 0)
            throw new IllegalArgumentException("Must use non-zero containerViewId");
        // The animations are set before the replace, which takes them over when it is added.
        if (newFragmentInstance instanceof FolderFragment) {
            // Folder changes swap with no animation; other screens fade.
            transaction.setCustomAnimations(R.anim.none, R.anim.none);
        } else {
            transaction.setCustomAnimations(R.anim.fade_in_fast, R.anim.fade_out);
        }
        transaction.replace(frameId, newFragmentInstance, newFragmentClassName);
        if (addToBackStack)
            transaction.addToBackStack(null);
        transaction.commit();
    }

    public static void showFragment(AppCompatActivity activity, Fragment newFragmentInstance) {
        switchFragment(activity.getSupportFragmentManager(), newFragmentInstance, R.id.fragmentContainer, true);
    }

    /**
     * Shows folderFragment inside the folders container through the parent's child manager,
     * without back stack. Nothing happens when state is saved or when the folder container already
     * shows a FolderFragment for the same folderId.
     */
    public static void switchFolderFragment(AppCompatActivity activity, Fragment parentFragment, Fragment folderFragment) {
        FragmentManager fragmentFactory = activity.getSupportFragmentManager();
        if (fragmentFactory.isStateSaved()) return;
        Fragment activeFolderFragment = fragmentFactory.findFragmentById(R.id.fragmentFolderContainer);
        String folderIdCurrent, folderIdNew;
        if (activeFolderFragment instanceof FolderFragment && folderFragment instanceof FolderFragment) {
            folderIdCurrent = ((FolderFragment) activeFolderFragment).folderId;
            folderIdNew = ((FolderFragment) folderFragment).folderId;
            if (folderIdCurrent != null && folderIdCurrent.equals(folderIdNew)) return;
        }
        FragmentManager fragmentManager = parentFragment.getChildFragmentManager();
        Fragment newFragmentInstance = folderFragment;
        switchFragment(fragmentManager, newFragmentInstance, R.id.fragmentFolderContainer, false);
    }

    /**
     * Selection bars go in without back stack, so back does not remove them; handleBackPressed
     * clears the selection instead.
     */
    public static void showSelectionFragment(Fragment parentFragment, Fragment selectionFragment) {
        switchFragment(parentFragment.getChildFragmentManager(), selectionFragment, R.id.selectionFragment, false);
    }

    /**
     * popBackStack is asynchronous: the pop runs on a later pass of the main thread, so the
     * previous fragment is not back yet when this returns.
     */
    public static void popBackStack(Context context) {
        FragmentManager manager = ((AppCompatActivity) context).getSupportFragmentManager();
        manager.popBackStack();
    }

    /**
     * Builds a full-width single-line text input for dialogs, with side margins from
     * dialog_edit_text_margin and input limited by UiConstants.TITLE_FILTERS.
     */
    public static EditText createEditText(Context context) {
        EditText editText = new EditText(context);
        int editTextMargin = context.getResources().getDimensionPixelSize(R.dimen.dialog_edit_text_margin);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(editTextMargin, 0, editTextMargin, 0);
        editText.setLayoutParams(layoutParams);
        editText.setFilters(UiConstants.TITLE_FILTERS);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.requestFocus();
        return editText;
    }

    /**
     * Multi-line black TextView for dialogs, full width with side margins from
     * dialog_text_view_margin.
     */
    public static TextView createTextView(Context context) {
        TextView textView1 = new TextView(context);
        textView1.setSingleLine(false);
        textView1.setTextColor(ContextCompat.getColor(context, R.color.black));
        int textViewMargin = context.getResources()
                .getDimensionPixelSize(R.dimen.dialog_text_view_margin);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams2.setMargins(textViewMargin, 0, textViewMargin, 0);
        textView1.setLayoutParams(layoutParams2);
        return textView1;
    }

    /**
     * Formats a duration in one of three ranges, truncating partial seconds. With fullNotation,
     * 90061000 ms gives "1d 1h 1m 1s", 3725000 ms "1h 2m 5s" and 65000 ms "1m 5s"; without it the
     * same values give "01:01:01:01", "01:02:05" and "01:05".
     */
    public static String formatDuration(long durationMillis, boolean fullNotation) {
        String period = "%dd %dh %dm %ds";
        // From one day up the day count is shown and hours wrap at 24.
        if (durationMillis >= 86400000L) {
            if (!fullNotation)
                period = "%02d:%02d:%02d:%02d";
            return String.format(
                    Locale.getDefault(), period,
                    TimeUnit.MILLISECONDS.toDays(durationMillis),
                    TimeUnit.MILLISECONDS.toHours(durationMillis) % TimeUnit.DAYS.toHours(1L),
                    TimeUnit.MILLISECONDS.toMinutes(durationMillis) % TimeUnit.HOURS.toMinutes(1L),
                    TimeUnit.MILLISECONDS.toSeconds(durationMillis) % TimeUnit.MINUTES.toSeconds(1L)
            );
        }
        if (durationMillis >= 3600000L) {
            if (!fullNotation)
                period = "%02d:%02d:%02d";
            else
                period = "%dh %dm %ds";
            return String.format(
                    Locale.getDefault(), period,
                    TimeUnit.MILLISECONDS.toHours(durationMillis) % TimeUnit.DAYS.toHours(1L),
                    TimeUnit.MILLISECONDS.toMinutes(durationMillis) % TimeUnit.HOURS.toMinutes(1L),
                    TimeUnit.MILLISECONDS.toSeconds(durationMillis) % TimeUnit.MINUTES.toSeconds(1L)
            );
        }
        if (!fullNotation)
            period = "%02d:%02d";
        else
            period = "%dm %ds";
        // Below an hour only minutes and seconds remain, so 59999 ms gives "0m 59s" or "00:59".
        return String.format(Locale.getDefault(),
                period,
                TimeUnit.MILLISECONDS.toMinutes(durationMillis) % TimeUnit.HOURS.toMinutes(1L),
                TimeUnit.MILLISECONDS.toSeconds(durationMillis) % TimeUnit.MINUTES.toSeconds(1L)
        );
    }

    /**
     * Adds an anchored adaptive banner sized to the screen width in dp. The frame's context must
     * be an Activity, since its window manager is used.
     */
    public static void loadBannerAd(FrameLayout frameLayout, String adUnitId) {
        AdView adView = new AdView(frameLayout.getContext());
        adView.setAdUnitId(adUnitId);
        Context context = frameLayout.getContext();
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Width in dp is pixels divided by density, cut to an int: 1080 px at density 2.625 gives
        // 411.
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, (int) (outMetrics.widthPixels / outMetrics.density)));
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        frameLayout.addView(adView);
    }

    /**
     * Shows PlaylistBackupDialog in the fragment's child manager, tagged with its class name; the
     * key travels as the KEY_TYPE argument and the playlists through the constructor.
     */
    public static void showPlaylistPicker(String key, Fragment fragment, List<Playlist> playlists) {
        PlaylistBackupDialog frag = new PlaylistBackupDialog(playlists);
        Bundle args = new Bundle();
        args.putString("KEY_TYPE", key);
        frag.setArguments(args);
        frag.show(fragment.getChildFragmentManager(), PlaylistBackupDialog.class.getName());
    }

    /**
     * Creates the missing parent directories of path only when storage permission is granted.
     * Failures are ignored, so a missing directory shows up later when the file is opened, as
     * false from copyFile or savePlaylistFile.
     */
    public static void ensureParentDir(String path) {
        try {
            if (MediaActions.hasStoragePermission(App.instance)) {
                File file = new File(path);
                File parentFile = file.getParentFile();
                if (parentFile != null) {
                    parentFile.mkdirs();
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * The file name comes from playlist.title, not playlist.path. Returns true after every path is
     * printed, each followed by UiConstants.LINE_SEPARATOR, and false when the file cannot be
     * opened.
     */
    public static boolean savePlaylistFile(List<Track> tracks, Playlist playlist, boolean append) {
        // Writes to UiConstants.playlistsDirectory/<title>.m3u, one track path per line, the format
        // loadPlaylistTracks reads. With append set, it adds to an existing file instead of
        // replacing it.
        String path = UiConstants.playlistsDirectory + "/" + playlist.title + ".m3u";
        MediaActions.ensureParentDir(path);
        try {
            try (FileWriter fw = new FileWriter(path, append);
                 BufferedWriter bw = new BufferedWriter(fw);
                 PrintWriter out = new PrintWriter(bw)) {
                for (Track track : tracks) {
                    out.print(track.path + UiConstants.LINE_SEPARATOR);
                }
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Same as loadArtwork with cropResult true, so the fallback image is center-cropped as well.
     */
    public static void loadArtworkDefault(ImageView imageView, Album album, Integer placeholderRes, Integer defaultRes, boolean fadeIn, boolean cacheResult) {
        loadArtwork(imageView, album, placeholderRes, defaultRes, fadeIn, cacheResult, true);
    }

    /**
     * Shows an album's artwork or the defaultRes image in view, and learns from the first attempt
     * whether the album has artwork. The artwork request passes crop true; cropResult applies only
     * to the fallback image. A null album gets the fallback directly.
     */
    public static void loadArtwork(ImageView view, Album album, Integer placeholderRes, Integer defaultRes, boolean fadeIn, boolean cacheResult, boolean cropResult) {
        RequestBuilder<Drawable> request;
        Object obj = album;
        Integer fallbackRes = defaultRes;
        // artExists has three states. FALSE goes straight to the default image. Null tries
        // the artwork with the default as error fallback and records the outcome. TRUE loads the
        // artwork with no fallback and no listener.
        if (obj != null && album.artExists != Boolean.FALSE) {
            request = buildGlideRequest(view, placeholderRes, album.artUri, fadeIn, cacheResult, true);
            if (album.artExists == null) {
                request.error(buildGlideRequest(view, placeholderRes, fallbackRes, fadeIn, cacheResult, cropResult));
                request.listener(new RequestListener<Drawable>() {
                    @Override
                    public final boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false from either callback lets Glide go on to set the image
                        // or the error fallback itself; the listener only records the outcome on
                        // the album.
                        album.artExists = Boolean.TRUE;
                        return false;
                    }

                    @Override
                    public final boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        album.artExists = Boolean.FALSE;
                        return false;
                    }
                });
            }
        } else {
            request = buildGlideRequest(view, placeholderRes, fallbackRes, fadeIn, cacheResult, cropResult);
        }
        // into picks a scaling transformation matching the view's scale type unless one is
        // already set, and a target matching the request's Drawable transcode class.
        request.into(view);
    }

    /**
     * Builds a Drawable request for image, tied to the lifecycle Glide derives from the view's
     * context. Only a placeholderRes of 0 sets a placeholder, the view's current drawable, so the
     * old picture stays until the new one loads; null or any other value sets none.
     */
    public static RequestBuilder<Drawable> buildGlideRequest(ImageView view, Integer placeholderRes, Object image, boolean fadeIn, boolean cacheResult, boolean cropResult) {
        RequestManager requestManager = Glide.with(view.getContext());
        RequestBuilder<Drawable> requestBuilder = requestManager.asDrawable().load(image);
        if (placeholderRes != null && placeholderRes == 0) {
            requestBuilder.placeholder(view.getDrawable());
        }
        // A null image gets none of the crop, fade or cache options.
        if (image != null) {
            if (cropResult) {
                requestBuilder.transform(new CenterCrop());
            }
            if (fadeIn) {
                requestBuilder.transition(UiConstants.IMAGE_LOADER);
            }
            if (cacheResult) {
                requestBuilder.diskCacheStrategy(UiConstants.THUMBNAIL_CACHE);
            }
        }
        return requestBuilder;
    }

    /**
     * Posts the new listener unless it is the same object as the current value; like
     * setSleepTimer, the change lands later on the main thread.
     */
    public static void setPlaybackListener(PaletteResult listener) {
        if (App.instance.paletteResult.getValue() == listener)
            return;
        App.instance.paletteResult.postValue(listener);
    }

    /**
     * Builds an android.resource URI that names the resource by its numeric id under the app's
     * package, usable wherever a Uri image is accepted.
     */
    public static Uri resourceUri(int artwork) {
        return Uri.parse("android.resource://com.lorleto.airplayer/" + artwork);
    }

    /**
     * Path up to the last slash: "/music/a.mp3" gives "/music". Both "/a.mp3" and a name with no
     * slash give an empty result, replaced by "/".
     */
    public static String parentPath(String filePath) {
        String parentPath = filePath.lastIndexOf("/") >= 0 ? filePath.substring(0, filePath.lastIndexOf("/")) : "";
        return (parentPath.trim().isEmpty()) ? "/" : parentPath;
    }

    static {
        new LinkedHashMap<>();
        // Runs once when the class is first used, after the TaskRunner fields above, so
        // App.instance must already be set by then; every widget broadcast reuses this intent.
        widgetIntent = new Intent(App.instance, AppWidget.class);
        widgetIntent.setComponent(new ComponentName(App.instance, AppWidget.class));
    }
}
