import javax.microedition.media.Player;

/**
 * Holds the one sound that plays; GameCanvas.playSound starts it.
 */
public final class SoundPlayer {
    static Player player;

    static void stopSound() {
        if (player == null) {
            return;
        }
        try {
            // stop may throw; close and clearing player still run.
            player.stop();
        } catch (Exception e) {
        }
        player.close();
        player = null;
    }
}
