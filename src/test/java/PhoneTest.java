import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the built jar's MIDlet in MicroEmulator, headless and in-process, with the test's own
 * classes, and presses the phone's keys.
 */
public abstract class PhoneTest {
    /**
     * Negative codes stand for the phone's navigation keys, as passed to keyPressed; BACK is the
     * canvas's own right soft key code.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int BACK = GameCanvas.SOFT_RIGHT;

    GameCanvas game;
    LevelMenu menu;

    @Before
    public void startPhone() throws Exception {
        // A JAD has the same "Name: value" line format as a manifest, so the jar's manifest serves
        // as the properties file for --propertiesjad.
        File jad = File.createTempFile("program", ".jad");
        jad.deleteOnExit();
        // The build must set program.jar; without it getProperty returns null and the JarFile
        // constructor throws.
        try (JarFile jar = new JarFile(System.getProperty("program.jar"))) {
            Files.copy(jar.getInputStream(jar.getEntry("META-INF/MANIFEST.MF")), jad.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Statics are reset before the MIDlet starts, as a fresh VM would have them.
        newVm();
        // With the system class loader the MIDlet runs on the test's own classes, so the test
        // reads GameCanvas fields and statics directly.
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "NET_Lizard"});
        attach();
    }

    @After
    public void stopPhone() {
        // The game is null when startPhone failed before attach.
        if (this.game != null) {
            this.game.exitGame();
            // This gives the frame loop time to stop before the next test starts another phone.
            sleep(100);
        }
    }

    /** Closes the game and starts it again on the same phone: its record store stays. */
    void restart() {
        this.game.exitGame();
        sleep(200);
        // Statics are reset before the MIDlet is started again.
        newVm();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    /** A phone starts each MIDlet in a new VM: statics begin at their defaults. */
    private static void newVm() {
        GameCanvas.cheatUnlocked = false;
        GameCanvas.soundOn = 0;
    }

    private void attach() {
        await(() -> current() instanceof GameCanvas && ((GameCanvas) current()).running);
        this.game = (GameCanvas) current();
        this.menu = this.game.menu;
    }

    private static Displayable current() {
        // This is null until the MIDlet has set its instance.
        return NET_Lizard.instance == null ? null : Display.getDisplay(NET_Lizard.instance).getCurrent();
    }

    static DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Taps: the frame loop acts on each, and on a select or back once its 125 ms delay is over. */
    void press(int... keys) {
        for (int key : keys) {
            keys().keyPressed(key);
            keys().keyReleased(key);
            // The first wait lets the frame loop see the tap; pendingDir below 0 means no select
            // or back is still waiting, and the second wait lets its action finish.
            sleep(100);
            await(() -> this.menu.pendingDir < 0);
            sleep(100);
        }
    }

    /** Answers the sound question: Yes or No. */
    void answerSound(boolean yes) {
        if (!yes) {
            press(DOWN);
        }
        press(FIRE);
        await(() -> this.menu.screenId == 200);
    }

    /** Moves the main menu's cursor to the row labelled label and selects it. */
    void choose(String label) {
        // At most 12 steps, so an absent label cannot loop forever; FIRE then selects whatever row
        // is current.
        for (int i = 0; i < 12 && !label.equals(selected()); i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The label of the row under the cursor: the cursor counts visible rows from 1. */
    String selected() {
        int shown = 0;
        for (int i = 1; i < this.menu.itemLabels.length; i++) {
            // Only visible rows count. With rows 1, 3 and 4 visible and cursor 2, row 3 is
            // returned.
            if (this.menu.visibleFlags[this.menu.menuIndex][i] > 0 && ++shown == this.menu.cursor) {
                return this.menu.itemLabels[i];
            }
        }
        // Null when the cursor is past the visible rows.
        return null;
    }

    boolean shown(String label) {
        for (int i = 1; i < this.menu.itemLabels.length; i++) {
            if (label.equals(this.menu.itemLabels[i])) {
                return this.menu.visibleFlags[this.menu.menuIndex][i] > 0;
            }
        }
        return false;
    }

    /** Draws one frame as the phone would, into an image of the screen's size. */
    Image frame() {
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.game.paint(image.getGraphics());
        return image;
    }

    static void await(BooleanSupplier condition) {
        // This waits up to 100 × 50 ms = 5 s, then checks once more, so a condition that turns
        // true during the last wait still passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Wrapped unchecked so that lambdas and test methods need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
