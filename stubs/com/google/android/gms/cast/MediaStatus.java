// Stand-in for the Cast framework's media status (part of the cast stand-in): what the receiver device
// reports of its player, as ReceiverDevice keeps it.
package com.google.android.gms.cast;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;

    private final int playerState;
    private final int idleReason;
    private final int currentItemId;
    private final boolean streamMuted;

    public MediaStatus(int playerState, int idleReason, int currentItemId, boolean streamMuted) {
        this.playerState = playerState;
        this.idleReason = idleReason;
        this.currentItemId = currentItemId;
        this.streamMuted = streamMuted;
    }

    public int getPlayerState() {
        return playerState;
    }

    public int getIdleReason() {
        return idleReason;
    }

    /** The status as the receiver sends it; currentItemId is the current item's place in the loaded queue. */
    public JSONObject toJson() {
        try {
            JSONObject volume = new JSONObject().put("muted", streamMuted);
            return new JSONObject().put("playerState", playerState).put("idleReason", idleReason)
                    .put("currentItemId", currentItemId).put("volume", volume);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
