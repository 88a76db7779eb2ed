/*
 * Prepares one Cast load on CastPlayer's worker thread. It records the track and the guessed MIME
 * types of the track file and album art on the player's MediaHttpServer, then builds query links
 * to that server for the track and its art. It wraps the track link, duration, content type and
 * metadata in a MediaInfo and a load request without autoplay. Only then does it post a
 * PendingTask carrying the request to the main thread. The pause choice travels inside the
 * metadata, so CastPlayer.onResult can read it back from the loaded media.
 */
package valvolin;

import android.net.Uri;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import java.io.File;
import java.net.URLConnection;

import app.fragment.PendingTask;
import cast.MediaHttpServer;
import app.model.Track;

/**
 * CastLoadTask is a counterpart for CastPlayer to prepare localhost links with image or track
 * resources before load attempts are made to the cast devices.
 *
 * @see CastPlayer
 * */

public final class CastLoadTask implements Runnable {
    public final CastPlayer player;
    public final Track request;
    public final boolean pauseOnLoad;

    @Override
    public final void run() {
        CastPlayer castPlayer = player;
        Track track = request;
        // Metadata stores the pause choice with putInt, so it is coded as 1 or 0; onResult pauses
        // only when it reads back exactly 1.
        int pauseFlag = pauseOnLoad ? 1 : 0;
        // The server fields are written before the links are built. The MediaInfo content type
        // below is read back from trackMimeType rather than recomputed.
        MediaHttpServer server = castPlayer.mediaState;
        server.currentItem = track;
        String trackPath = track.path;
        // guessContentTypeFromName works from the file name's extension only and returns null when
        // it does not recognise one.
        server.trackMimeType = URLConnection.guessContentTypeFromName(new File(trackPath).getName());
        String artPath = track.album.artUri;
        server.imageMimeType = URLConnection.guessContentTypeFromName(new File(artPath).getName());

        // Both links point at the local HTTP server, keyed by request type and track id
        MediaHttpServer.ParamKey requestKey = MediaHttpServer.ParamKey.REQUEST;
        MediaHttpServer.ParamKey idKey = MediaHttpServer.ParamKey.ID;
        // Both links share the server URL and differ only in the request value. For track id 42
        // the image query holds IMAGE under the request key and 42 under the id key, while the
        // track link holds TRACK instead of IMAGE.
        WebImage image = new WebImage(Uri.parse(String.format("%s?%s=%s&%s=%s", castPlayer.mediaState.serverUrl,
                requestKey, MediaHttpServer.ParamKey.IMAGE, idKey, Long.valueOf(track.id))));
        String trackUrl = String.format("%s?%s=%s&%s=%s", castPlayer.mediaState.serverUrl, requestKey,
                MediaHttpServer.ParamKey.TRACK, idKey, Long.valueOf(track.id));

        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        metadata.putString("com.google.android.gms.cast.metadata.ALBUM_TITLE", (String) track.album.title);
        metadata.putString("com.google.android.gms.cast.metadata.TITLE", (String) track.title);
        metadata.putString("com.google.android.gms.cast.metadata.SUBTITLE", (String) track.artist.name);
        metadata.putInt("SHOULD_PAUSE_KEY", pauseFlag);
        metadata.addImage(image);
        metadata.addImage(image);

        MediaInfo info = new MediaInfo.Builder(trackUrl)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setStreamDuration(track.duration)
                .setContentType(castPlayer.mediaState.trackMimeType)
                .setMetadata(metadata)
                .build();
        // Autoplay is off, so the device does not start on its own. onResult seeks to the stored
        // progress first and then chooses play or pause.
        MediaLoadRequestData data = castPlayer.loadBuilder.setMediaInfo(info).setAutoplay(Boolean.FALSE).build();
        // The request is posted only when the built request still carries its MediaInfo.
        if (data.getMediaInfo() != null) {
            castPlayer.mainHandler.post(new PendingTask(castPlayer, data, 4));
        }
    }

    public CastLoadTask (CastPlayer castPlayer, Track track, boolean paused) {
        player = castPlayer;
        request = track;
        pauseOnLoad = paused;
    }
}
