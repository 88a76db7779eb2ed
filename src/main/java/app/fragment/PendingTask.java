/*
 * Runnable that performs one of six deferred jobs chosen by kind, each casting target and payload
 * to the types that job expects. Kind 1 applies an intent action to the MediaService session, 2
 * plays a single track, 3 copies playlist files for import or backup and reports the outcome, 4
 * loads media on a cast session, 5 releases a local player, and 6 prepares a track on the local
 * player. Any other kind does nothing.
 */
package app.fragment;

import android.content.Intent;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.MediaService;
import com.lorleto.airplayer.R;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.model.MediaItem;
import app.model.Track;
import app.playback.MediaActions;
import app.playback.UiConstants;
import app.ui.CompletionRunnable;
import app.ui.PlaylistBackupDialog;
import app.ui.StatusTextUpdater;

import valvolin.CastPlayer;
import valvolin.LocalPlayer;
import valvolin.TrackPlayer;

public final class PendingTask implements Runnable {

    public final Object target;

    public final int kind;

    public final Object payload;

    /**
     * Nothing is checked here; a target or payload of the wrong type only fails with
     * ClassCastException when run casts it.
     */
    public PendingTask(Object target, Object payload, int i) {
        kind = i;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {

        switch (kind) {

            case 1: {
                MediaService instance = (MediaService) target;
                Intent intent = (Intent) payload;
                // Intents are acted on only while the service has a session and is neither stopped
                // nor being destroyed; otherwise nothing happens.
                if ((instance.mediaSession != null) && (!instance.stopped) && (!instance.destroying)) {
                    // The session callbacks run on the main thread, where MediaActions writes the
                    // LiveData state.
                    instance.mediaSession.setCallback(instance.sessionCallback, instance.mainHandler);
                    // A null intent, or one without an action, still re-registers the callback but
                    // sends no transport command.
                    if ((intent != null) && (intent.getAction() != null)) {
                        String action = intent.getAction();
                        Objects.requireNonNull(action);
                        switch (action) {
                            // Toggle goes through syncTransportControls instead of a direct play
                            // or pause call.
                            case "com.lorleto.airplayer.ACTION_TOGGLE": {
                                instance.syncTransportControls();
                                break;
                            }
                            case "com.lorleto.airplayer.ACTION_NEXT": {
                                instance.transportControls.skipToNext();
                                break;
                            }
                            case "com.lorleto.airplayer.ACTION_PLAY": {
                                instance.transportControls.play();
                                break;
                            }
                            case "com.lorleto.airplayer.ACTION_CLOSE": {
                                instance.stopPlayback(false);
                                break;
                            }
                            case "com.lorleto.airplayer.ACTION_PAUSE": {
                                instance.transportControls.pause();
                                break;
                            }
                            // prepare is skipped when transportControls is null.
                            case "com.lorleto.airplayer.ACTION_START": {
                                if (instance.transportControls == null) {
                                    break;
                                }
                                instance.transportControls.prepare();
                                break;
                            }
                            case "com.lorleto.airplayer.ACTION_PREVIOUS": {
                                instance.transportControls.skipToPrevious();
                                break;
                            }
                            // Unrecognised actions are ignored.
                            default:
                                break;
                        }
                    }
                }

                break;
            }
            case 2: {
                MediaService service = (MediaService) target;
                Track track = (Track) payload;
                MediaService instance = MediaService.instance;
                // A null service fails here with NullPointerException before playback starts.
                Objects.requireNonNull(service);

                // Wraps the track in a new mutable one-element list and asks playTracks to start
                // at index 0.
                MediaActions.playTracks(service, new ArrayList<>(Collections.singletonList(track)), 0);

                break;
            }
            case 3: {
                PlaylistBackupDialog service = (PlaylistBackupDialog) target;

                List<MediaItem> mediaItems = (List<MediaItem>) payload;

                // Import writes into the playlists directory; any other type writes into a backups
                // subfolder named with the dd-MM-yyyy HH-mm-ss pattern, so runs in different
                // seconds get different folders.
                String playlistDirPath = service.type.equals("TYPE_IMPORT") ? UiConstants.playlistsDirectory : UiConstants.backupsDirectory + "/" + new SimpleDateFormat("dd-MM-yyyy HH-mm-ss", Locale.getDefault()).format(Calendar.getInstance().getTime());
                // All four strings take the import wording only when type is exactly TYPE_IMPORT;
                // any other type is treated as a backup.
                String statusFormat = service.type.equals("TYPE_IMPORT") ? App.instance.getString(R.string.importing_playlist) : App.instance.getString(R.string.backing_up_playlist);
                String completeMessage = service.type.equals("TYPE_IMPORT") ? App.instance.getString(R.string.playlists_imported) : App.instance.getString(R.string.playlists_backed_up);
                String errorMessage = service.type.equals("TYPE_IMPORT") ? App.instance.getString(R.string.playlists_not_imported) : App.instance.getString(R.string.playlists_not_backed_up);

                // mediaItemsCount stays the full list size even if the loop stops early, so the
                // report then shows, for example, 3/10 after three of ten items.
                int mediaItemsCount = mediaItems.size(), successCount = 0;

                ArrayList<MediaItem> successItems = new ArrayList<>();
                ArrayList<MediaItem> errorItems = new ArrayList<>();

                for (MediaItem mediaItem : mediaItems) {
                    // Runs only while running is true; clearing it stops the loop before the
                    // next item.
                    if (!service.running) {
                        break;
                    }

                    // Incremented before the copy, so it is the 1-based index of the current item
                    // for the progress text even when that copy later fails.
                    successCount++;

                    String postFix = "";
                    int attempts = 1;

                    boolean checkPlaylistExists = true;

                    // Append " (1)", " (2)", ... until a free file name is found
                    while (checkPlaylistExists) {
                        // Example: for title Rock, Rock.m3u is tried first, then Rock (1).m3u,
                        // Rock (2).m3u and so on until one does not exist.
                        String playlistPath = playlistDirPath + "/" + mediaItem.title + postFix + ".m3u";

                        File file = new File(playlistPath);

                        if (!file.exists()) {

                            checkPlaylistExists = false;

                            // Stored on the item so the report can list the target path.
                            mediaItem.playlistPath = playlistPath;

                            // Posted to mainHandler so the progress text is set on that handler's
                            // thread.
                            service.mainHandler.post(
                              new StatusTextUpdater(
                                service,
                                statusFormat,
                                successCount,
                                mediaItemsCount,
                                mediaItem
                              )
                            );
                            // copyFile's boolean result sorts the item into the success or error
                            // list; either way playlistPath already holds the chosen target.
                            if (MediaActions.copyFile(mediaItem.path, mediaItem.playlistPath)) {
                                successItems.add(mediaItem);
                            } else {
                                errorItems.add(mediaItem);
                            }
                            // checkPlaylistExists is now false, so continue ends the while loop
                            // and moves on to the next item.
                            continue;
                        }

                        // Name taken: the next try uses the current attempts number, then attempts
                        // goes up by one.
                        postFix = " (" + attempts + ")";
                        attempts++;
                    }
                }

                int successSize = successItems.size();
                int errorSize = errorItems.size();

                StringBuilder messageBuilder = new StringBuilder();

                // Report layout: a header with the message, directory and ok/total, then each
                // success as a numbered entry with its source path and target path on separate
                // lines, with a blank line before each entry.
                if (successSize > 0) {
                    messageBuilder.append(
                      String.format(
                        Locale.getDefault(), "%s %s (%s/%s):",
                        completeMessage, playlistDirPath,
                        successSize, mediaItemsCount
                      )
                    );
                    messageBuilder.append(UiConstants.LINE_SEPARATOR);

                    int count = 0;
                    for (MediaItem successItem : successItems) {
                        messageBuilder.append(UiConstants.LINE_SEPARATOR);
                        messageBuilder.append(
                          String.format(
                            Locale.getDefault(), "%d. %s%s%s%s",
                            ++count, UiConstants.LINE_SEPARATOR,
                            successItem.path, UiConstants.LINE_SEPARATOR,
                            successItem.playlistPath
                          )
                        );
                        // No separator follows the last entry, so the success block ends without a
                        // trailing line.
                        if (count < successSize) {
                            messageBuilder.append(UiConstants.LINE_SEPARATOR);
                        }
                    }
                }

                // A blank line separates the two sections only when both have entries.
                if ((successSize > 0) && (errorSize > 0)) {
                    messageBuilder.append(UiConstants.LINE_SEPARATOR);
                    messageBuilder.append(UiConstants.LINE_SEPARATOR);
                }

                // Error entries show only a number and the source path.
                if (errorSize > 0) {
                    messageBuilder.append(
                      String.format(Locale.getDefault(), "%s (%s/%s):",
                        errorMessage, errorSize, mediaItemsCount
                      )
                    );

                    messageBuilder.append(UiConstants.LINE_SEPARATOR);

                    int count = 0;
                    for (MediaItem errorItem : errorItems) {
                        messageBuilder.append(UiConstants.LINE_SEPARATOR);
                        messageBuilder.append(
                          String.format(
                            Locale.getDefault(), "%d. %s%s",
                            ++count, UiConstants.LINE_SEPARATOR,
                            errorItem.path
                          )
                        );
                        if (count < errorSize) {
                            messageBuilder.append(UiConstants.LINE_SEPARATOR);
                        }
                    }
                }
                // running is cleared before the completion message is posted, covering both a full
                // run and an early stop.
                service.running = false;
                service.mainHandler.post(
                  new CompletionRunnable(service, successSize, messageBuilder)
                );

                break;
            }
            case 4: {
                CastPlayer castPlayer = (CastPlayer) target;
                MediaLoadRequestData mediaLoadRequestData = (MediaLoadRequestData) payload;

                // Loads only when a session with a remote media client exists; otherwise the
                // request is dropped.
                if ((castPlayer.session != null) && (castPlayer.session.getRemoteMediaClient() != null)) {
                    RemoteMediaClient remoteMediaClient = castPlayer.session.getRemoteMediaClient();
                    // The status callback is unregistered before loading, and castPlayer itself
                    // receives the load result.
                    remoteMediaClient.unregisterCallback(castPlayer.statusCallback);
                    remoteMediaClient.load(mediaLoadRequestData)
                      .setResultCallback(castPlayer);
                }
                break;
            }
            case 5: {
                LocalPlayer instance = (LocalPlayer) target;
                TrackPlayer player = (TrackPlayer) payload;

                instance.releasePlayer(player);
                break;
            }
            case 6: {
                LocalPlayer.PlayerThread instance = (LocalPlayer.PlayerThread) target;
                Track track = (Track) payload;
                Objects.requireNonNull(instance);
                // Pausing is best effort; any exception from the check or the pause is ignored so
                // the reset still runs.
                try {
                    if (instance.localPlayer.currentPlayer.isPlaying()) {
                        instance.localPlayer.currentPlayer.pause();
                    }
                } catch (Exception ignored) {
                }
                // Reset, new data source and asynchronous prepare form one step; if any of them
                // throws, including on a null currentPlayer, the player is released, set to null
                // and setNextPlayer is skipped.
                try {
                    instance.localPlayer.currentPlayer.reset();
                    instance.localPlayer.currentPlayer.setDataSource(track.path);
                    instance.localPlayer.currentPlayer.prepareAsync();
                } catch (Exception ignored) {
                    instance.localPlayer.releasePlayer(instance.localPlayer.currentPlayer);
                    instance.localPlayer.currentPlayer = null;
                    return;
                }
                // Setting up the next player is best effort and its errors are ignored.
                try {
                    instance.localPlayer.setNextPlayer();
                } catch (Exception ignored) {
                }
                break;
            }
        }
    }
}
