package app.player;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.lorleto.airplayer.MusicService;

/**
 * Marks the session as playing at position and republishes the current track's metadata.
 */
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
        service.playbackStateBuilder.b(PlaybackStateCompat.STATE_PLAYING, position, 0.0F);
        MediaMetadataCompat.b builder = service.metadataBuilder;
        // service.currentTrack must be non-null when this runs, since every metadata field is read
        // from it.
        builder.d(MediaMetadataCompat.METADATA_KEY_ARTIST, service.currentTrack.artist);
        builder.d(MediaMetadataCompat.METADATA_KEY_ALBUM, service.currentTrack.album);
        builder.d(MediaMetadataCompat.METADATA_KEY_TITLE, service.currentTrack.title);
        builder.c(MediaMetadataCompat.METADATA_KEY_DURATION, service.currentTrack.duration);
        builder.c(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, service.currentTrack.trackNumber);
        service.mediaSession.a_4.f(service.metadataBuilder.a());
    }
}
