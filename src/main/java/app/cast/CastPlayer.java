/*
 * Prepares the current queue track for a Cast device and loads it there. An ArtworkLoader thread
 * picks the track at the queue index, points the media server at its file and fetches its art with
 * Glide, falling back to a placeholder drawable. cacheAlbumArt writes the art as a JPEG, points
 * the server at it and posts loadQueueTask to the main thread. That task builds metadata whose
 * URLs lead back to the server and loads a one-item queue, after which QueueLoadListener restores
 * the seek position. currentTrack and the server's two files are the shared state.
 */
package app.cast;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.player.AppSettings;
import app.model.Track;
import app.playback.PlaybackHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.io.File;
import java.io.FileOutputStream;

public class CastPlayer
{
    public RemoteMediaClient mediaClient;

    public CastMediaServer server;
    public MediaSeekOptions.Builder seekOptions;

    public AppSettings appState;
    public ArtworkLoader artworkLoader;

    public boolean autoplay = false;
    public Track currentTrack;

    public Handler handler;
    public Handler mainHandler;

    public CastPlayer()
    {
        this.appState = AppSettings.getInstance();
        this.server = appState.server;
        this.handler = new Handler();
        // mainHandler uses the main looper, so loadQueueTask runs on the main thread whichever
        // thread calls cacheAlbumArt.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.seekOptions = new MediaSeekOptions.Builder();

        (new BitmapFactory.Options()).inPreferredConfig = Bitmap.Config.RGB_565;
    }

    public class ArtworkLoader extends Thread
    {
        /**
         * Runs on the constructing thread, and until run() finds a track the server answers every
         * request with 400 and loadQueueTask returns at its null check.
         */
        public ArtworkLoader()
        {
            server.albumArtFile = null;
            server.trackFile = null;

            currentTrack = null;
        }

        @Override
        public void run() {
            super.run();

            int index = appState.queueIndex;

            // With an invalid index currentTrack stays null from the constructor, and the loader
            // stops.
            if (PlaybackHelper.isValidIndex(index)) {
                currentTrack = appState.queue.get(index);
            }

            if (currentTrack == null) {
                return;
            }

            server.trackFile = new File(currentTrack.path);

            RequestBuilder<Bitmap> request = Glide.with(App.instance).asBitmap();
            request.load(currentTrack.albumArt);
            request.into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            Bitmap bitmap = (Bitmap) resource;
                            cacheAlbumArt(bitmap);
                        }

                        // cacheAlbumArt is reached here only when the placeholder loads; if it
                        // fails too, loadQueueTask is not posted for this track.
                        @Override
                        public void onLoadFailed(Drawable drawable) {
                            // Load placeholder bitmap
                            Glide.with(App.instance)
                                    .asBitmap()
                                    .load(R.drawable.icon_album_grey_large)
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                            Bitmap bitmap = (Bitmap) resource;
                                            cacheAlbumArt(bitmap);
                                        }
                                    });
                        }
                    });
        }
    }

    public void cacheAlbumArt(Bitmap bitmap)
    {
        File file = null;

        try {
            // One fixed file name in the app cache is reused, so each call overwrites the previous
            // track's art.
            file = new File(App.instance.getCacheDir(), "cast_album_art.jpg");
            file.deleteOnExit();

            // file is assigned before the write, so if writing throws, albumArtFile below still
            // points at this path with whatever it holds then.
            FileOutputStream stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

            stream.flush();
            stream.close();
        }
        catch (Exception e) { }

        // Update server & load queue on player
        server.albumArtFile = file;

        // Removing a pending post first means art loads that finish close together cause one queue
        // load, not several.
        mainHandler.removeCallbacks(loadQueueTask);
        mainHandler.post(loadQueueTask);
    }

    public Runnable loadQueueTask = new Runnable() {
        @Override
        public void run() {
            // The seek position is read once and used both as the item's start time and as
            // queueLoad's play position.
            final int seekPosition = appState.seekProgress;

            if (server == null || currentTrack == null) {
                return;
            }

            mediaClient = PlaybackHelper.getRemoteMediaClient();

            if (mediaClient == null) {
                return;
            }

            MediaInfo mediaInfo = null;
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);

            if (PlaybackHelper.isValidIndex(PlaybackHelper.playerState.queueIndex)) {
                AppSettings state = PlaybackHelper.playerState;
                Track track = state.queue.get(state.queueIndex);

                if (track != null) {
                    // The time parameter makes each load's URLs differ from the last, since the
                    // request value is the same for every track; the server reads only request.
                    long timeStamp = System.currentTimeMillis();
                    String serverUrl = PlaybackHelper.playerState.serverUrl;

                    metadata.putString(MediaMetadata.KEY_ALBUM_TITLE, track.album.title);
                    metadata.putString(MediaMetadata.KEY_TITLE, track.title);
                    metadata.putString(MediaMetadata.KEY_SUBTITLE, track.artist.name);

                    metadata.addImage(new WebImage(Uri.parse(serverUrl + "?request=foreground&time=" + timeStamp)));
                    metadata.addImage(new WebImage(Uri.parse(serverUrl + "?request=background&time=" + timeStamp)));

                    mediaInfo = new MediaInfo
                            .Builder(serverUrl + "?request=source&time=" + timeStamp)
                            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                            .setStreamDuration(track.duration)
                            .setContentType(PlaybackHelper.getMimeType(track.path))
                            .setMetadata(metadata)
                            .build();
                }
            }

            // mediaInfo stays null when the index is invalid or the track entry is null, and then
            // nothing is loaded.
            if (mediaInfo != null) {
                MediaQueueItem item = new MediaQueueItem.Builder(mediaInfo)
                        .setAutoplay(autoplay)
                        .setStartTime(seekPosition)
                        .build();

                MediaQueueItem[] queueItems = { item };

                // The queue starts at index 0, its only item; the listener runs when the load's
                // result arrives.
                mediaClient.queueLoad(queueItems, 0,0, seekPosition, null)
                        .addStatusListener(new QueueLoadListener(CastPlayer.this));
            }
        }
    };


}
