/*
 * Marks the service as playing at a fixed position and publishes the current track's artist,
 * album, title, duration and track number to the media session. currentTrack, its artist and
 * album, metadataBuilder and mediaSession must all be non-null when it runs.
 */
package app.player;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.lorleto.airplayer.MusicService;

public class PlaybackPositionTask implements Runnable{

    public final int position;
    public final MusicService service;

    public PlaybackPositionTask(MusicService service, int position) {

        this.service = service;
        this.position = position;
    }

    @Override
    public void run() {

        service.playbackState = PlaybackStateCompat.STATE_PLAYING;
        service.playbackStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, position, 0.0F);
        // The service's shared builder is reused, so keys not set here keep their earlier values.
        MediaMetadataCompat.Builder builder = service.metadataBuilder;
        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, service.currentTrack.artist.name);
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, service.currentTrack.album.title);
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, service.currentTrack.title);
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, service.currentTrack.duration);
        builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, service.currentTrack.trackNumber);
        service.mediaSession.setMetadata(service.metadataBuilder.build());
    }
}
