package valvolin;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final LocalPlayer player;

    @Override
    public final void onAudioFocusChange (int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN: {
                // Volume returns from the ducked level.
                player.currentPlayer.setVolume(1.0f, 1.0f);
                // Resumes only when a transient loss interrupted playback or a delayed request is
                // pending. The flags are cleared first, so a repeated gain does not resume twice.
                if (player.resumeOnFocus || player.wasPlayingOnLoss) {
                    synchronized (this) {
                        player.resumeOnFocus = false;
                        player.wasPlayingOnLoss = false;
                    }
                    player.play();
                }
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS: {
                // A permanent loss never resumes. Focus is handed back after pausing.
                synchronized (this) {
                    player.wasPlayingOnLoss = false;
                    player.resumeOnFocus = false;
                }
                player.pause ();
                player.abandonFocus ();
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                synchronized (this) {
                    // Remembers whether playback was running, so the next gain resumes it.
                    player.wasPlayingOnLoss = player.isPlayingNow();
                    player.resumeOnFocus = false;
                }
                player.pause ();
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                // Ducking halves the volume. The next gain sets it back to 1.0.
                player.currentPlayer.setVolume(0.5f, 0.5f);
                break;
            }
        }
    }

    public AudioFocusListener (LocalPlayer localPlayer) {
        player = localPlayer;
    }
}
