/*
 * Drops the current player's preloaded and chained next players. With gapless playback on, it
 * preloads the next track again and posts the poll task 100 ms later.
 */
package valvolin;

import app.playback.UiConstants;

public final class ResetThread extends Thread {
    public final LocalPlayer player;

    @Override
    public final void run () {
        LocalPlayer.releasePlayers (player);
        if (UiConstants.gaplessPlayback) {
            player.prepareNextPlayer ();
            player.workerHandler.postDelayed (player.pollRunnable, 100L);
        }
    }

    public ResetThread(LocalPlayer localPlayer) {
        player = localPlayer;
    }
}
