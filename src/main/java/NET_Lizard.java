import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the one GameCanvas and runs its frame loop.
 */
public final class NET_Lizard extends MIDlet {
    static NET_Lizard instance;
    GameCanvas canvas;

    protected void startApp() {
        if (this.canvas != null) {
            // back from pauseApp, which stopped the sound: the menu tune plays again when sound is on
            GameCanvas.playMenuTune();
            return;
        }
        // Set before the canvas is built, as its constructor reads the app property through it.
        instance = this;
        this.canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(this.canvas);
        // Set before the thread starts, or run would end at once.
        this.canvas.running = true;
        new Thread(this.canvas).start();
    }

    protected void pauseApp() {
        SoundPlayer.stopSound();
        // a level's time waits, as after Resume, for the first key press
        this.canvas.resumePending = true;
    }

    protected void destroyApp(boolean unconditional) {
        this.canvas.running = false;
        // null tells the end of run that the phone already destroyed the MIDlet.
        this.canvas = null;
        SoundPlayer.stopSound();
    }
}
