/*
 * Drives the menu by key presses and frames and checks its screens by id: 100 the sound question
 * at the start, 200 the main menu, 300 options, 500 the level list, 600 the exit question, 1100
 * help, 1200 about, 1300 records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;

/** The menu's own jobs, from the start to the exit. */
public class MenuTest extends PhoneTest {

    @Test
    public void startAsksForSoundOverTitleAndBlocks() {
        assertEquals(100, this.menu.screenId);
        assertNotNull(this.menu.titleImage);
        // Waits until the title's particles have moved, so the question is answered over a running
        // title.
        await(() -> this.menu.particleCount > 4);
        frame();
        answerSound(true);
        assertEquals(1, GameCanvas.soundOn);
        assertEquals(1, this.menu.getOptionValue(300, 305));
        // A fresh start asks about sound again and takes the other answer.
        restart();
        assertEquals(100, this.menu.screenId);
        answerSound(false);
        assertEquals(0, GameCanvas.soundOn);
        assertEquals(0, this.menu.getOptionValue(300, 305));
    }

    @Test
    public void mainMenuCursorWrapsSkipsHiddenRowsAndRepeats() {
        answerSound(false);
        assertEquals("New game", selected());
        // With no save and no unlock these rows are hidden.
        assertFalse(shown("Continue"));
        assertFalse(shown("Select level"));
        // Up from the first row wraps to the last.
        press(UP);
        assertEquals("Exit", selected());
        // Down from Exit wraps to New game, then goes past the hidden rows to Options.
        press(DOWN, DOWN);
        assertEquals("Options", selected());
        // the rows don't fit below the title: the arrows show
        assertTrue(this.menu.visibleRows < this.menu.itemCount);
        await(() -> this.menu.scrollPos == this.menu.scrollMax);
        frame();

        int start = this.menu.cursor;
        // Held down: one step comes with the press, and the next only after the repeat starts,
        // later than 300 ms.
        keys().keyPressed(DOWN);
        sleep(300);
        assertEquals(start + 1, this.menu.cursor);
        await(() -> this.menu.cursor != start + 1);
        keys().keyReleased(DOWN);
    }

    @Test
    public void optionsCycleSoundAtOnce() {
        answerSound(false);
        choose("Options");
        assertEquals(300, this.menu.screenId);
        assertEquals("Sound: off", this.menu.itemLabels[1]);
        // Left and right change the sound option and apply it at once.
        press(RIGHT);
        assertEquals("Sound: on", this.menu.itemLabels[1]);
        assertEquals(1, GameCanvas.soundOn);
        press(LEFT);
        assertEquals("Sound: off", this.menu.itemLabels[1]);
        assertEquals(0, GameCanvas.soundOn);
        // Select also steps the sound option.
        press(FIRE);
        assertEquals(1, GameCanvas.soundOn);
        press(BACK);
        assertEquals(200, this.menu.screenId);
    }

    @Test
    public void helpAndAboutSlideInWrappedAndScroll() {
        answerSound(false);
        choose("Help");
        assertEquals(1100, this.menu.screenId);
        assertTrue(this.menu.slideActive);
        assertEquals("|How to play", this.menu.wrappedLines[0]);
        assertTrue(this.menu.wrappedLines.length > 8);
        for (int i = 0; i < this.menu.wrappedLines.length; i++) {
            // Every wrapped line fits the text area's inner width.
            assertTrue(LevelMenu.fontSmall.textWidth(this.menu.wrappedLines[i]) <= this.menu.innerWidth);
        }
        await(() -> !this.menu.slideActive && this.menu.scrollOffsetY > 5);
        frame();
        keys().keyPressed(DOWN);
        // Holding down builds a downward scroll speed, and holding up turns it round.
        await(() -> this.menu.scrollVelocity > 3);
        keys().keyReleased(DOWN);
        keys().keyPressed(UP);
        await(() -> this.menu.scrollVelocity < 0);
        keys().keyReleased(UP);
        // on a text screen select acts as back, after a second delay
        press(FIRE);
        await(() -> this.menu.screenId == 200);

        choose("About");
        assertEquals(1200, this.menu.screenId);
        assertEquals("|Program", this.menu.wrappedLines[0]);
        press(BACK);
        assertEquals(200, this.menu.screenId);
    }

    @Test
    public void recordsListEachLevelWithTimeAndCoins() {
        // Level 2 gets a record of 65400 ms with 2 coins, shown as "Time 1:05 Coins 2".
        GameCanvas.levelScores[1][0] = 65400;
        GameCanvas.levelScores[1][1] = 2;
        answerSound(false);
        choose("Records");
        assertEquals(1300, this.menu.screenId);
        // The lines are joined and runs of spaces squeezed, since the columns are padded with
        // spaces.
        String text = String.join(" ", this.menu.wrappedLines).replaceAll(" +", " ");
        assertTrue(text, text.startsWith("Records Level 01 Time 0:00 Coins 0 Level 02 Time 1:05 Coins 2 Level 03 "));
        frame();
        press(BACK);
        assertEquals(200, this.menu.screenId);
    }

    @Test
    public void moreGamesOpensTheUrlAndLeaves() {
        // gameUrl comes from the MIDlet-Info-URL property.
        assertEquals("http://localhost/", GameCanvas.gameUrl);
        answerSound(false);
        choose("More games");
        await(() -> !this.game.running);
    }

    @Test
    public void exitAsksFirst() throws Exception {
        answerSound(false);
        choose("Exit");
        assertEquals(600, this.menu.screenId);
        assertEquals("Yes", selected());
        // Down moves to No, and select on it goes back to the main menu; back there opens the
        // question again.
        press(DOWN, FIRE);
        assertEquals(200, this.menu.screenId);
        press(BACK);
        assertEquals(600, this.menu.screenId);
        press(FIRE);
        // Yes ends the frame loop, which tells the phone the game is done, and the emulator shows
        // its launcher.
        await(() -> !this.game.running);
        Common phone = (Common) MIDletBridge.getMicroEmulator();
        await(() -> MIDletBridge.getCurrentMIDlet() == phone.getLauncher());

        // the phone closes the game (File, Close MIDlet): its launcher stays
        restart();
        // Calls the emulator's startLauncher, as closing the game from the phone does; destroyApp
        // then runs first.
        Method close = Common.class.getDeclaredMethod("startLauncher", MIDletContext.class);
        close.setAccessible(true);
        close.invoke(phone, MIDletBridge.getMIDletContext());
        await(() -> !this.game.running);
        // Gives a late notifyDestroyed time to show before the launcher is checked.
        sleep(200);
        assertSame(phone.getLauncher(), MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void cheatCodeUnlocksEveryLevel() {
        answerSound(false);
        // The fourth key is wrong, so nothing unlocks.
        press(GameCanvas.KEY_NUM1, GameCanvas.KEY_NUM3, GameCanvas.KEY_NUM7, GameCanvas.KEY_NUM3);
        assertFalse(shown("Select level"));
        press(GameCanvas.KEY_NUM1, GameCanvas.KEY_NUM3, GameCanvas.KEY_NUM7, GameCanvas.KEY_NUM9, GameCanvas.KEY_NUM0);
        assertTrue(GameCanvas.cheatUnlocked);
        assertTrue(shown("Select level"));
        choose("Select level");
        assertEquals(500, this.menu.screenId);
        // The list has one first label, then labels 1 to 3 name the three levels.
        assertEquals(4, this.menu.itemLabels.length);
        assertEquals("Level 1", this.menu.itemLabels[1]);
        assertEquals("Level 3", this.menu.itemLabels[3]);
    }
}
