package valvolin;

import app.model.Track;

/**
 * Base of the players MediaService drives: {@link LocalPlayer} on this device and
 * {@link CastPlayer} on a cast device.
 */
public abstract class Player {
    /** Whether a prepared track starts playing; set by the session callback before each command. */
    public boolean playWhenReady;

    /** The playback position in milliseconds. */
    public abstract int getPosition();

    public abstract void play();

    public abstract void pause();

    /** Stops playback and frees what the player holds. */
    public abstract void release();

    public abstract boolean isPrepared();

    /** Loads the track; paused leaves it paused once it is ready. */
    public abstract void prepare(Track track, boolean paused);

    public abstract void seekTo(int position);
}
