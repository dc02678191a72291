/*
 * Plays the game through the phone's keys with PhoneTest's helpers, one fresh phone per test, and
 * reads the outcome back from GameCanvas and LevelMenu fields, the save file and the pixels of a
 * drawn frame. Most tests start with newGame, then press fixed walks through the levels of /lv,
 * whose coins, spikes and exits fix the expected counts. Screen ids seen here: 200 main menu, 500
 * level select, 600 confirm, 700 pause, 800 won, 810 lost, 900 name entry, 1300 records.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The game's jobs: the levels of /lv behind the menu, the save, pause, won, lost and the name. */
public class PlayTest extends PhoneTest {
    /**
     * Compared with the low 24 bits of each pixel in drawn, so the alpha byte never matters.
     */
    static final int COIN = 0xffd000;
    /** Level 1: the coin is two cells right of the start, the exit six, the spike below. */
    static final int[] LEVEL_1 = {RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT};
    /**
     * A spike walk: the life it costs puts the player back at the start, which is why LEVEL_1 can
     * be pressed straight after it.
     */
    static final int[] SPIKE_1 = {DOWN, DOWN, RIGHT, RIGHT, RIGHT};
    /**
     * Walks from the start of levels 2 and 3 to their exits, pressed in turn by the last-level
     * tests.
     */
    static final int[] LEVEL_2 = {RIGHT, RIGHT, RIGHT, RIGHT};
    static final int[] LEVEL_3 = {DOWN, RIGHT, RIGHT, UP, DOWN, RIGHT, RIGHT, UP};

    /**
     * Needs the sound question on screen; it answers No, and ends with a level running (menuMode
     * false).
     */
    void newGame() {
        answerSound(false);
        choose("New game");
        assertEquals(600, this.menu.screenId);
        press(FIRE);
        await(() -> !this.game.menuMode);
    }

    /** Leaves a level for the main menu through pause and the confirm screen. */
    void toMainMenu() {
        // FIRE inside a level opens the pause menu, whose Main menu row leads to the confirm
        // screen 600.
        press(FIRE);
        choose("Main menu");
        assertEquals(600, this.menu.screenId);
        press(FIRE);
        await(() -> this.menu.screenId == 200);
    }

    /**
     * Paints one frame and scans every pixel, masking the ARGB value from getRGB to RGB; an empty
     * image gives false.
     */
    boolean drawn(int rgb) {
        Image image = frame();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) == rgb) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void newGameResetsProgressAndPlaysLevelOne() {
        newGame();
        assertTrue(this.game.inLevel);
        assertEquals(0, this.game.levelNumber);
        assertEquals(3, this.game.livesLeft);
        assertEquals(0, this.game.totalCoins);
        assertNotNull(AssetLoader.readFile(GameCanvas.saveFile));
        // The coin of level 1 is on screen at the start, before any move.
        assertTrue(drawn(COIN));
        assertTrue(this.game.mapDrawn);
        int elapsed = this.game.levelElapsed;
        // The level clock only runs while playing: levelElapsed must grow within 200 ms.
        sleep(200);
        assertTrue(this.game.levelElapsed > elapsed);
    }

    @Test
    public void levelPlayCollectsCoinsLosesLivesOnSpikesAndWinsAtTheExit() {
        newGame();
        press(RIGHT, RIGHT);
        assertEquals(1, this.game.coinsCollected);
        assertFalse(drawn(COIN));
        // a wall above: the player stays and walks back to the start
        press(UP, LEFT, LEFT);
        // Losing a life also drops the coins picked up in this try, so the coin is drawn again.
        press(SPIKE_1);
        assertEquals(2, this.game.livesLeft);
        assertEquals(0, this.game.coinsCollected);
        assertTrue(drawn(COIN));
        press(LEVEL_1);
        assertEquals(1, this.game.levelState);
        assertTrue(this.game.menuMode);
        assertEquals(800, this.menu.screenId);
        // The walk to the exit passes the coin, so level 1's record row stores 1 coin at index 1.
        assertEquals(1, GameCanvas.levelScores[0][1]);
        frame();
    }

    @Test
    public void wonLevelAddsTotalsSavesAndOffersContinue() {
        newGame();
        press(LEVEL_1);
        // FIRE on the won screen adds the level to the totals, saves and starts level 2.
        press(FIRE);
        await(() -> this.game.levelNumber == 1 && !this.game.menuMode);
        assertEquals(1, this.game.totalCoins);
        assertTrue(this.game.totalTime > 0);
        assertEquals(1, this.game.savedLevel);
        toMainMenu();
        assertFalse(this.game.inLevel);
        assertNotNull(this.menu.titleImage);
        // With a save at level 1, Continue is the row under the cursor when the main menu opens.
        assertEquals("Continue", selected());
    }

    @Test
    public void continuePlaysTheSavedLevelAfterARestart() {
        newGame();
        press(LEVEL_1);
        press(FIRE);
        await(() -> this.game.levelNumber == 1);
        int time = this.game.totalTime;
        // restart resets the statics but keeps the record store, so level, coins and time below
        // all come from the save; levelScores[0][0] holds level 1's time.
        restart();
        answerSound(false);
        assertEquals("Continue", selected());
        press(FIRE);
        await(() -> !this.game.menuMode);
        assertEquals(1, this.game.levelNumber);
        assertEquals(1, this.game.totalCoins);
        assertEquals(time, this.game.totalTime);
        assertEquals(time, GameCanvas.levelScores[0][0]);
    }

    @Test
    public void selectLevelPlaysInCheatModeWithoutSaving() {
        newGame();
        press(LEVEL_1);
        press(FIRE);
        await(() -> this.game.levelNumber == 1);
        press(RIGHT);
        toMainMenu();
        // Read before cheat play so the save can be proved unchanged at the end.
        byte[] saved = AssetLoader.readFile(GameCanvas.saveFile);
        choose("Select level");
        assertEquals(500, this.menu.screenId);
        // Index 0 is never a row for selected or shown, so length 2 leaves a single level to pick.
        assertEquals(2, this.menu.itemLabels.length);
        press(FIRE);
        await(() -> !this.game.menuMode);
        assertTrue(this.game.cheatMode);
        assertEquals(0, this.game.levelNumber);
        assertEquals(3, this.game.livesLeft);
        assertEquals(0, this.game.totalCoins);
        press(LEVEL_1);
        assertEquals(800, this.menu.screenId);
        press(FIRE);
        await(() -> this.game.levelNumber == 1 && !this.game.menuMode);
        assertEquals(0, this.game.totalCoins);
        // A cheat-mode win adds no coins and writes nothing to the save.
        assertArrayEquals(saved, AssetLoader.readFile(GameCanvas.saveFile));
    }

    @Test
    public void pauseResumesRestartsAndLinksSound() throws Exception {
        newGame();
        press(RIGHT, FIRE);
        assertTrue(this.game.menuMode);
        assertEquals(700, this.menu.screenId);
        frame();
        // BACK closes pause, and BACK inside a level opens it again.
        press(BACK);
        await(() -> !this.game.menuMode);

        press(BACK);
        assertEquals(700, this.menu.screenId);
        // Toggling sound on the pause menu also sets option 305 of screen 300 and
        // GameCanvas.soundOn.
        choose("Sound: off");
        assertEquals("Sound: on", selected());
        assertEquals(1, this.menu.getOptionValue(300, 305));
        assertEquals(1, GameCanvas.soundOn);

        choose("Resume");
        await(() -> !this.game.menuMode);
        // After Resume the clock waits for a key: the first RIGHT only clears resumePending and
        // moves one cell, short of the coin, and the second RIGHT reaches it.
        assertTrue(this.game.resumePending);
        int elapsed = this.game.levelElapsed;
        sleep(200);
        assertEquals(elapsed, this.game.levelElapsed);
        press(RIGHT);
        assertFalse(this.game.resumePending);
        assertEquals(0, this.game.coinsCollected);
        press(RIGHT);
        assertEquals(1, this.game.coinsCollected);

        // the phone pauses the game (its window minimised): the time waits for a key as after Resume
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        elapsed = this.game.levelElapsed;
        sleep(200);
        assertEquals(elapsed, this.game.levelElapsed);
        press(RIGHT);
        assertFalse(this.game.resumePending);

        press(FIRE);
        // Restart replays the level from zero coins.
        choose("Restart");
        await(() -> !this.game.menuMode);
        assertEquals(0, this.game.coinsCollected);

        toMainMenu();
        assertFalse(this.game.inLevel);
        assertNotNull(this.menu.titleImage);
        choose("Options");
        // The first Options row shows the sound setting made on the pause menu.
        assertEquals("Sound: on", this.menu.itemLabels[1]);
    }

    @Test
    public void pauseExitLeavesTheGame() {
        newGame();
        press(FIRE);
        choose("Exit");
        assertEquals(600, this.menu.screenId);
        press(FIRE);
        // Exit stops the frame loop; stopPhone still calls exitGame afterwards.
        await(() -> !this.game.running);
    }

    @Test
    public void lostGameReturnsToTheMainMenu() {
        newGame();
        press(SPIKE_1);
        // Two spikes take lives from 3 to 1; the third ends the game with levelState 2 and screen
        // 810.
        press(SPIKE_1);
        assertEquals(1, this.game.livesLeft);
        press(SPIKE_1);
        assertEquals(2, this.game.levelState);
        assertEquals(810, this.menu.screenId);
        assertNotNull(this.menu.endImage);
        frame();
        press(FIRE);
        await(() -> this.menu.screenId == 200);
        assertFalse(this.game.inLevel);
        assertNotNull(this.menu.titleImage);
    }

    @Test
    public void lastLevelWonAsksForTheNameThenShowsTheRecords() {
        newGame();
        press(LEVEL_1);
        press(FIRE);
        await(() -> this.game.levelNumber == 1 && !this.game.menuMode);
        press(LEVEL_2);
        press(FIRE);
        await(() -> this.game.levelNumber == 2 && !this.game.menuMode);
        press(LEVEL_3);
        press(FIRE);
        await(() -> this.menu.screenId == 900);

        // Name entry trace: RIGHT turns the letter to "b", FIRE fixes it as "B" and opens "b",
        // LEFT and FIRE give "Baa", and holding RIGHT repeats until "<", whose FIRE leaves "B<".
        press(RIGHT);
        assertEquals("b", this.menu.itemLabels[1]);
        press(FIRE);
        assertEquals("Bb", this.menu.itemLabels[1]);
        press(LEFT, FIRE);
        assertEquals("Baa", this.menu.itemLabels[1]);
        keys().keyPressed(RIGHT);
        await(() -> this.menu.itemLabels[1].endsWith("<"));
        keys().keyReleased(RIGHT);
        press(FIRE);
        assertEquals("B<", this.menu.itemLabels[1]);

        // BACK ends the entry and the popup shows the name typed, "B".
        press(BACK);
        await(() -> "B".equals(this.game.popupText));
        frame();
        press(FIRE);
        await(() -> this.menu.screenId == 1300);
        assertEquals(null, this.game.popupText);
        // Wrapped lines joined and spaces collapsed: each level's row has a time under ten seconds
        // and coins 1, 2 and 1.
        String text = String.join(" ", this.menu.wrappedLines).replaceAll(" +", " ");
        assertTrue(text, text.matches("Records Level 01 Time 0:0\\d Coins 1 Level 02 Time 0:0\\d Coins 2 Level 03 Time 0:0\\d Coins 1 "));
    }

    @Test
    public void unnamedRecordShowsTheDateAndTime() {
        answerSound(false);
        // On the main menu these five digits let Select level offer level 3, reached below with
        // two DOWN presses.
        press(GameCanvas.KEY_NUM1, GameCanvas.KEY_NUM3, GameCanvas.KEY_NUM7, GameCanvas.KEY_NUM9, GameCanvas.KEY_NUM0);
        choose("Select level");
        press(DOWN, DOWN, FIRE);
        await(() -> this.game.levelNumber == 2 && !this.game.menuMode);
        press(LEVEL_3);
        press(FIRE);
        await(() -> this.menu.screenId == 900);
        // With no name typed the popup shows the date and time instead.
        press(BACK);
        await(() -> this.game.popupText != null);
        assertTrue(this.game.popupText, this.game.popupText.matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
        press(FIRE);
        await(() -> this.menu.screenId == 1300);
    }
}
