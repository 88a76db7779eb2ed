package valvolin;

/**
 * LocalPlayer's posted steps; kind picks the step and the type of target.
 */
public final class PlayerTask implements Runnable {
    public final Object target;
    public final int kind;

    public PlayerTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 4 (pollRunnable) chains the preloaded next player once it is ready.
            case 4: {
                LocalPlayer player = (LocalPlayer) target;
                player.setNextPlayer();
                break;
            }
            // Kind 5 follows the gapless shortcut of a load: the kept player plays or pauses as
            // the load asked, the same choice onPrepared makes.
            case 5: {
                LocalPlayer player = ((LocalPlayer.PlayerThread) target).localPlayer;
                if (player.currentPlayer != null && !player.currentPlayer.pauseOnPrepare && player.playWhenReady) {
                    player.play();
                } else {
                    player.pause();
                }
                break;
            }
        }
    }
}
