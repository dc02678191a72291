/*
 * Runs the game's menu screens. loadMenuData reads a table of menus whose items each carry a
 * label, id, state and argument, and enterScreen picks a menu by screen id and lays it out.
 * Outside a level it is drawn as sprite label strips over the title art; during a level it is
 * drawn as a framed dialog over the game frame. The key handlers move a 1-based cursor over
 * visible rows, cycle option values, or act on item ids through the GameCanvas engine. Select and
 * back are first armed and then fired from update after a short delay; update also runs the
 * per-frame slide, bounce, wobble, falling-block and text-scroll animations. loadMenuData and
 * initFonts must run before init, which enters screen 200.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMenu {
    /**
     * Set by startTextBox and cleared by clearText and enterScreen; while it is true, handleUp
     * also starts pressTimers[0].
     */
    boolean textMode;
    int accumX;
    int padding;
    int offsetX;
    /**
     * Rows of the "menu_s" table: choice lists for options, the level-select label prefix (row
     * 12), record labels (row 14), the link fallback text (row 15) and the two name-entry
     * character sets (rows 16 and 17).
     */
    String[][] menuText;
    /**
     * Four countdowns in ms, each set to 250 by a key handler when hasFlash is on: index 0 by up,
     * 2 by left and 3 by right. update counts them down.
     */
    int[] flashTimers;
    String[][] marqueeText;
    /**
     * Position among the visible rows of the current menu, starting at 1, not an item index;
     * currentRow and findVisibleRow turn it into an index.
     */
    int cursor;
    /**
     * Holds up to 16 characters typed on screen 900; nameLength is the used prefix.
     */
    char[] nameBuffer;
    /**
     * Index of the highlighted character within nameChars[nameIndex].
     */
    int charIndex;
    int hitValue;
    int maxRowsEdit;
    int textLimit;
    int maxRowsAlt;
    int frameCount;
    /**
     * After enterScreen this is the same array as labelTable[menuIndex], so label rewrites made by
     * refreshLabels, cycleOption and paint stay in the table; level select builds its own arrays
     * instead.
     */
    String[] itemLabels;
    /**
     * Lines produced by AssetLoader.wrapText for the text screens; null after clearText.
     */
    String[] wrappedLines;
    /**
     * Copied from GameCanvas in init; it is static, so every instance shares it.
     */
    public static int screenHeight;
    boolean particlesOn;
    /**
     * Sprite table that checkHits passes to measureText for inline <n> tags.
     */
    byte[] dataBytes;
    boolean hasFlash;
    short[] itemValues;
    boolean hitFlag;
    int hitTimer;
    boolean slideActive;
    int slideStage;
    int hitDirection;
    /**
     * Bit 2 moves the text start towards the top of the box, bit 4 turns on scrolling in
     * updateScroll, and bit 8 switches drawTextFlags to per-character reveal and sets textHeight
     * to the full text height. startTextDefault passes 4.
     */
    int textFlags;
    int nameLength;
    /**
     * What a yes on screen 600 does: 1 exits the game, 2 stops it, 4 starts a new game.
     * enterScreen resets it to 0, so callers set it after calling enterScreen(600).
     */
    int pendingAction;
    int nameIndex;
    int listHeight;
    int lineHeight;
    Image selectorImage;
    int shakeDir;
    int minWidth;
    /**
     * Pixels the wrapped text has scrolled; paintWrappedLines subtracts it from each line's y, and
     * the dialog thumb shows it.
     */
    int scrollOffsetY = 0;
    int scrollVelocity = 0;
    int scrollDelta = 0;
    /**
     * Y the title bar drops to; it equals the box top worked out in computeSlideStart.
     */
    int slideTarget;
    /**
     * One flag per item for each menu. Nonzero items are drawn and counted by the cursor. Item 0,
     * the header, starts hidden.
     */
    short[][] visibleFlags;
    int iconRaisedY;
    boolean marqueeReverse;
    int windowStart;
    /**
     * Id of the screen shown before the current one. A no on screen 600 and onBack both return to
     * it.
     */
    int previousScreen;
    /**
     * Eight ints per block: x, y, base frame, animation step, x speed, y speed; slots 6 and 7 are
     * only zeroed.
     */
    int[] particles;
    int phaseBits;
    int leftIconY;
    boolean marqueeForward;
    /**
     * Two countdowns; handleUp sets index 0 in text mode, and update counts both down.
     */
    int[] pressTimers;
    int fontHeight;
    Font fontImage;
    int innerHeight;
    /**
     * Index 0 is set by retreatCursor and index 1 by advanceCursor, 250 ms each; update counts
     * them down.
     */
    int[] actionTimers;
    /**
     * Current value of each item. For states 2 and 3 it indexes a menuText row of choices; for
     * states 4 and 5 it is the number shown in the label.
     */
    short[][] itemValueTable;
    int scrollPos;
    int slideState;
    int bottomY;
    short[] itemStates;
    int slideStart;
    int scrollMax;
    String[][] labelTable;
    int scrollSpeed;
    Image endImage;
    int maxRowsNormal;
    int iconRestY;
    int savedCount;
    boolean fromEngine;
    int frameIndex;
    int textPos;
    int scrollX;
    int scrollBounces;
    int minimumRows;
    int rowHeight;
    short[] actions;
    int shakeOffset;
    public static int screenWidth;
    int shakeLimit;
    Image[] backImages;
    /**
     * Fourth column of each item: the target screen for state 1 and the menuText row for states 2
     * and 4. For states 3 and 5, loadMenuData replaces it with a packed (menu << 8) | item link.
     * onBack reads entry 0.
     */
    short[][] itemArgTable;
    int screenId;
    /**
     * -1 when idle, 1 when select is armed, 2 when back is armed. With dirTimer it delays the
     * action and picks the pressed HUD icon.
     */
    int pendingDir;
    int[] hitFlags;
    Image titleImage;
    int visibleWindow;
    Image[] altImages;
    /**
     * Milliseconds left before the armed action fires; negative once it has run out.
     */
    int dirTimer;
    /**
     * Shared by all instances and set by initFonts; most text is drawn and measured with it.
     */
    static Font fontSmall;
    GameCanvas engine;
    static Font fontLarge;
    int[] hitLimits;
    short[] itemIds;
    int rowSpacing;
    /**
     * Item ids per menu. Entry 0 of each row is the menu's own screen id, which enterScreen,
     * getOptionValue and setOption search for.
     */
    short[][] itemIdTable;
    int maxLabelWidth;
    int particleCount;
    int particleTimer;
    int itemCount;
    String[] nameChars;
    String[] nameCharsAlt;
    byte[] spriteDataAlt;
    byte[] spriteData;
    int topY;
    /**
     * Capacity of the falling-block pool in blocks; initBlocks recomputes it from the screen size.
     */
    static int blockCount = 48;
    int visibleRows;
    int innerWidth;
    int menuIndex;
    /**
     * Cursor of each menu, restored when that menu is entered again; each starts at 1.
     */
    int[] savedCursors;
    int scrollMin;
    int rightIconY;
    /**
     * Item kinds. 1 opens the screen in the argument, 2 and 3 cycle an option (3 through a link),
     * 4 and 5 show a number (5 through a link), and 6 starts hidden; other states reach onSelect's
     * id switch. A header state of 3 hands left, right and select to per-screen code.
     */
    short[][] itemStateTable;
    /**
     * First visible row drawn, counted from 1 like cursor; clampRows keeps the cursor inside the
     * window it opens.
     */
    int scrollOffset;
    int dataOffset;
    int shakeStep;
    int hitThreshold;
    int marqueeIndex;
    int panelWidth;
    int frameShift;
    int slideY;
    int slideX;
    int textHeight;

    public LevelMenu() {
        this.pressTimers = new int[]{0, 0};
        this.actionTimers = new int[]{0, 0};
        this.scrollX = 0;
        this.fromEngine = false;
        this.shakeOffset = 0;
        this.shakeDir = 0;
        this.particleTimer = -1;
        this.flashTimers = new int[]{0, 0, 0, 0};
    }

    /**
     * Maps the n-th visible row to its item index. Each hidden item found among indexes 1 to limit
     * - 1 widens the range by one, and the while loop then skips hidden items at the result.
     * Example: flags {0,1,0,1} and n = 2: index 1 is visible, so row stays 2; flags[2] is 0, so
     * the result is 3, the second visible item. A visible item must exist at or after the result.
     */
    private int findVisibleRow(int n) {
        int row = n;
        int limit = n;
        for (int i = 1; i < limit; i++) {
            if (this.visibleFlags[this.menuIndex][i] == 0) {
                row++;
                limit++;
            }
        }
        while (this.visibleFlags[this.menuIndex][row] == 0) {
            row++;
        }
        return row;
    }

    /**
     * The first call with nothing armed only arms a 125 ms delay and returns. update calls onBack
     * again once dirTimer is negative, and that call acts and disarms. A call while the delay is
     * still running does nothing.
     */
    final void onBack() {
        if (this.pendingDir < 0) {
            this.dirTimer = 125;
            this.pendingDir = 2;
            return;
        }
        if (this.dirTimer >= 0) {
            return;
        }
        this.pendingDir = -1;
        // Text screens (ids above 1000) drop their wrapped text before leaving.
        if (this.screenId > 1000) {
            clearText();
        }
        // The header item's argument decides what back does: a positive value names the screen to
        // go to, a negative value runs the screen-specific code below, and zero falls through to
        // the return at the end.
        if (this.actions[0] > 0) {
            enterScreen(this.actions[0]);
            return;
        }
        if (this.actions[0] < 0) {
            // From screen 200, back opens confirmation screen 600 armed to exit. pendingAction is
            // set after enterScreen because enterScreen clears it.
            if (this.screenId == 200) {
                enterScreen(600);
                this.pendingAction = 1;
            }
            if (this.screenId == 700) {
                this.engine.renderMap();
            }
            // Screen 900 passes the typed name, or a date-time stamp when none was typed, to
            // showDialog and then shows screen 1300.
            if (this.screenId == 900) {
                String str;
                if (this.nameLength > 0) {
                    str = new String(this.nameBuffer, 0, this.nameLength);
                } else {
                    // no name entered: use the current date and time
                    str = "";
                    // MONTH is zero-based, hence +1. The result looks like "05.03.2024 09:07".
                    Calendar now = Calendar.getInstance();
                    int day = now.get(Calendar.DAY_OF_MONTH);
                    int month = now.get(Calendar.MONTH) + 1;
                    int year = now.get(Calendar.YEAR);
                    int hour = now.get(Calendar.HOUR_OF_DAY);
                    int minute = now.get(Calendar.MINUTE);
                    if (day < 10) {
                        str = new StringBuffer().append(str).append("0").toString();
                    }
                    str = new StringBuffer().append(str).append(day).append(".").toString();
                    if (month < 10) {
                        str = new StringBuffer().append(str).append("0").toString();
                    }
                    str = new StringBuffer().append(str).append(month).append(".").toString();
                    str = new StringBuffer().append(str).append(year).append(" ").toString();
                    if (hour < 10) {
                        str = new StringBuffer().append(str).append("0").toString();
                    }
                    str = new StringBuffer().append(str).append(hour).append(":").toString();
                    if (minute < 10) {
                        str = new StringBuffer().append(str).append("0").toString();
                    }
                    str = new StringBuffer().append(str).append(minute).toString();
                }
                this.engine.showDialog(str, 0, 0);
                GameCanvas.clearImageCache();
                enterScreen(1300);
                // Calls advanceFrame frameCount - 1 times, which brings frameIndex to at most
                // frameCount - 1.
                for (int i3 = 0; i3 < this.frameCount - 1; i3++) {
                    advanceFrame();
                }
                return;
            }
            return;
        }
        // With a zero argument, only screen 600 and the text screens go back to previousScreen;
        // other screens stay where they are.
        if (this.screenId == 600 || this.screenId > 1000) {
            enterScreen(this.previousScreen);
        }
    }

    /**
     * inputBusy is set for the whole handler and is cleared again only on screen 900.
     */
    final void handleLeft() {
        this.engine.inputBusy = true;
        // A header state of 3 means the screen handles left itself; only screen 900 does, by
        // moving the character cursor.
        if (this.itemStates[0] == 3) {
            switch (this.screenId) {
                case 900:
                    // Acts only once the engine's repeatTimer has run out. A newly pressed key
                    // (previous key differs from current key) also sets a 500 ms wait before the
                    // next step.
                    if (this.engine.repeatTimer <= 0) {
                        if (this.engine.previousKey != this.engine.currentKey) {
                            this.engine.repeatTimer = 500;
                        }
                        this.charIndex--;
                        // Clamps at the first character rather than wrapping.
                        if (this.charIndex < 0) {
                            this.charIndex = 0;
                        }
                    }
                    this.engine.inputBusy = false;
                    break;
                default:
                    break;
            }
        } else {
            int currentRow = currentRow();
            // An option row steps back one value and returns without starting the flash timer.
            if (this.itemStates[currentRow] == 2 || this.itemStates[currentRow] == 3) {
                cycleOption(this.menuIndex, currentRow, -1);
                return;
            }
        }
        if (this.hasFlash) {
            this.flashTimers[2] = 250;
        }
    }

    /**
     * Mirrors handleLeft: option rows step forward, and on screen 900 the character cursor moves
     * right.
     */
    final void handleRight() {
        this.engine.inputBusy = true;
        if (this.itemStates[0] == 3) {
            switch (this.screenId) {
                case 900:
                    if (this.engine.repeatTimer <= 0) {
                        if (this.engine.previousKey != this.engine.currentKey) {
                            this.engine.repeatTimer = 500;
                        }
                        this.charIndex++;
                        // Clamps at the last character of the current set rather than wrapping.
                        if (this.charIndex >= this.nameChars[this.nameIndex].length()) {
                            this.charIndex = this.nameChars[this.nameIndex].length() - 1;
                        }
                    }
                    this.engine.inputBusy = false;
                    break;
                default:
                    break;
            }
        } else {
            int currentRow = currentRow();
            if (this.itemStates[currentRow] == 2 || this.itemStates[currentRow] == 3) {
                cycleOption(this.menuIndex, currentRow, 1);
                return;
            }
        }
        if (this.hasFlash) {
            this.flashTimers[3] = 250;
        }
    }

    /**
     * Clears the screen to the background colour, draws the falling blocks, then the title at the
     * top centre (anchor 17 is HCENTER | TOP) and the selector image 2 px lower. An exception from
     * any drawing call ends the title drawing for that frame without reaching paint.
     */
    final void paintTitle(Graphics graphics, boolean drawSelector) {
        try {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(8578047);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (this.particlesOn) {
                paintBlocks(graphics);
            }
            graphics.drawImage(this.titleImage, screenWidth >> 1, 0, 17);
            if (drawSelector) {
                graphics.drawImage(this.selectorImage, screenWidth >> 1, 2, 17);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } catch (Exception e) {
        }
    }

    /**
     * The left icon uses frame 3, or 4 while select is armed; the right icon uses frame 5, or 6
     * while back is armed. Their y positions are animated by slideStep.
     */
    private void paintHud(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int i = 0;
        int i2 = 0;
        if (this.dirTimer >= 0) {
            if (this.pendingDir == 1) {
                i = 1;
            }
            if (this.pendingDir == 2) {
                i2 = 1;
            }
        }
        // The left icon shows only below id 1000; the right icon shows on every screen except 100.
        if (this.screenId < 1000) {
            paintIconAt(graphics, 0, this.leftIconY, 3 + i);
        }
        // Frame 5's width puts the right icon flush with the right edge.
        int iconWidth = readSpriteByte(this.spriteData, 5, 2);
        if (this.screenId != 100) {
            paintIconAt(graphics, screenWidth - iconWidth, this.rightIconY, 5 + i2);
        }
    }

    private void paintList(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int shown = 0;
        // shown becomes the smaller of visibleRows and the item count from firstRow on, and at
        // least 1. It counts item indexes, hidden ones included.
        int firstRow = findVisibleRow(this.scrollOffset);
        for (int i2 = firstRow; i2 < this.itemLabels.length; i2++) {
            shown++;
            if (shown >= this.visibleRows) {
                break;
            }
        }
        int row = 0;
        int spacing = this.rowSpacing;
        // Centres the block of shown rows between topY and bottomY. Example: topY 40, bottomY 200,
        // 4 rows, spacing 20, rowHeight 16: the block is 76 px, so top = 40 + (160 - 76) / 2 = 82.
        int top = this.topY + ((this.bottomY - this.topY - ((shown - 1) * spacing + this.rowHeight)) >> 1);
        int iconWidth = readSpriteByte(this.spriteData, 2, 2);
        int iconHeight = readSpriteByte(this.spriteData, 2, 3);
        // Label strips take the right three quarters of the screen.
        int columnWidth = screenWidth - (screenWidth >> 2);
        for (int i7 = firstRow; i7 < this.itemLabels.length; i7++) {
            if (this.visibleFlags[this.menuIndex][i7] > 0) {
                int bounce = 0;
                int y = top + spacing * row;
                // cursor and scrollOffset both count from 1, so their difference is the 0-based
                // drawn row. The selected strip's left end is lowered by scrollPos while its right
                // end stays at y, so the strip tilts as scrollPos bounces.
                if (row == this.cursor - this.scrollOffset) {
                    bounce = this.scrollPos;
                }
                // Text starts one and a half pointer-icon widths in from the strip's left edge.
                paintLabelColumn(graphics, this.itemLabels[i7], iconWidth + (iconWidth >> 1), y + bounce, y, columnWidth);
                if (row == this.cursor - this.scrollOffset) {
                    // Pointer icon frame 2 sits at the strip's left end, aligned to the lower part
                    // of the row.
                    paintIconAt(graphics, screenWidth - columnWidth + (iconWidth >> 2), y + bounce + this.rowHeight - iconHeight - (iconHeight >> 2), 2);
                }
                row++;
                if (row >= this.visibleRows) {
                    break;
                }
            }
        }
        // Up and down arrows (frames 11 and 12) appear only when there are more visible items than
        // rows; they sit just above and below the row block.
        if (this.visibleRows < this.itemCount) {
            int bottom = top + (shown - 1) * spacing + this.rowHeight;
            int arrowWidth = readSpriteByte(this.spriteData, 11, 2);
            int arrowHeight = readSpriteByte(this.spriteData, 11, 3);
            paintIconAt(graphics, screenWidth - arrowWidth - (arrowWidth >> 2), top - (arrowHeight << 1), 11);
            paintIconAt(graphics, screenWidth - arrowWidth - (arrowWidth >> 2), bottom + arrowHeight, 12);
        }
    }

    private void paintMain(Graphics graphics) {
        paintContent(graphics);
    }

    /**
     * Uses the framed dialog during a level and the strip list otherwise.
     */
    private void paintContent(Graphics graphics) {
        if (this.engine.inLevel) {
            paintFocusList(graphics);
            return;
        }
        paintList(graphics);
    }

    /**
     * Draws a bar i4 wide centred on x = i. Its left end is at y = i2 and its right end at y = i3,
     * both measured at the bar's vertical centre. It is built from cap frame 7, repeated frame 8
     * segments and end cap frame 9.
     */
    final void paintBar(Graphics graphics, int i, int i2, int i3, int i4) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int left = i - (i4 >> 1);
        int capWidth = readSpriteByte(this.spriteData, 7, 2);
        int capHeight = readSpriteByte(this.spriteData, 7, 3);
        int rise = i3 - i2;
        int startY = i2 - (capHeight >> 1);
        int endY = i3 - (capHeight >> 1);
        paintIconAt(graphics, left, startY, 7);
        int x = left + capWidth;
        int right = left + i4 - readSpriteByte(this.spriteData, 9, 2);
        int segmentWidth = readSpriteByte(this.spriteData, 8, 2);
        int segmentHeight = readSpriteByte(this.spriteData, 8, 3);
        int clipTop = endY;
        if (startY < endY) {
            clipTop = startY;
        }
        // Segments are clipped to the span between the caps, in a band that starts 2 px above the
        // higher end and is two segment heights tall.
        graphics.setClip(x, clipTop - 2, right - x, segmentHeight << 1);
        // 16.16 fixed-point vertical step per segment
        int step = (rise << 16) / ((right - x) / segmentWidth);
        int y = startY << 16;
        // Example: a rise of 10 over 60 px with 6 px segments gives 10 segments and a step of
        // 65536, so each segment drops one pixel.
        for (; x < right; x += segmentWidth) {
            y += step;
            paintIconAt(graphics, x, y >> 16, 8);
        }
        int endX = left + i4 - readSpriteByte(this.spriteData, 9, 2);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The end cap uses the y reached after the last segment, so it joins the run.
        paintIconAt(graphics, endX, y >> 16, 9);
    }

    /**
     * i to i4 give the box, i5 the x of the scroll column, i6 the content size, i7 the scroll
     * position, and z whether to show arrows. The title bar is flat because both ends use slideY,
     * and it is as wide as the title plus twice fontHeight.
     */
    private void paintDialog(Graphics graphics, String str, int i, int i2, int i3, int i4, int i5, int i6, int i7, boolean z) {
        paintFrame(graphics, i, i2, i3, i4);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        paintBar(graphics, screenWidth >> 1, this.slideY, this.slideY, fontSmall.textWidth(str) + (this.fontHeight << 1));
        fontSmall.drawText(graphics, str, screenWidth >> 1, this.slideY, 3);
        // While the slide-in runs, only the frame and title are drawn.
        if (this.slideActive) {
            return;
        }
        if (z) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int arrowHeight = readSpriteByte(this.spriteData, 11, 3);
            int upY = i2 + arrowHeight;
            int downY = i2 + i4 - arrowHeight;
            paintIconAt(graphics, i5 - (readSpriteByte(this.spriteData, 11, 2) >> 1), upY, 11);
            paintIconAt(graphics, i5 - (readSpriteByte(this.spriteData, 12, 2) >> 1), downY - arrowHeight, 12);
            // The thumb sits at the fraction i7 / i6 of the track. Example: a 100 px track with i7
            // = 50 and i6 = 200 puts it 25 px below the track start. paintFocusList passes -1,
            // which hides the thumb.
            if (i6 > 0) {
                int track = downY - arrowHeight - readSpriteByte(this.spriteData, 10, 3) - 1 - (upY + arrowHeight);
                paintIconAt(graphics, i5 - (readSpriteByte(this.spriteData, 10, 2) >> 1), upY + arrowHeight + i7 * track / i6, 10);
            }
        }
    }

    /**
     * Draws an i3 by i4 box at (i, i2) from corner sprites 13 to 16, edge sprites 17 to 20 and an
     * interior filled in a fixed colour. Its sides are bent sideways by scrollX.
     */
    final void paintFrame(Graphics graphics, int i, int i2, int i3, int i4) {
        int cornerWidth = readSpriteByte(this.spriteData, 13, 2);
        int cornerHeight = readSpriteByte(this.spriteData, 13, 3);
        graphics.setColor(4821249);
        paintIconAt(graphics, i, i2, 13);
        paintIconAt(graphics, i + i3 - cornerWidth, i2, 14);
        paintIconAt(graphics, i, i2 + i4 - cornerHeight, 15);
        paintIconAt(graphics, i + i3 - cornerWidth, i2 + i4 - cornerHeight, 16);
        int x = i + cornerWidth;
        int bottomEdge = i2 + i4 - cornerHeight;
        int rightEdge = i + i3 - cornerWidth;
        int clipLeft = x;
        // Top and bottom edge tiles are clipped to the width between the corners, so the last tile
        // is cut short at the right corner.
        for (; x < rightEdge; x += cornerWidth) {
            graphics.setClip(clipLeft, i2, i3 - cornerWidth - cornerWidth, cornerHeight);
            paintIconAt(graphics, x, i2, 17);
            graphics.setClip(clipLeft, bottomEdge, i3 - cornerWidth - cornerWidth, cornerHeight);
            paintIconAt(graphics, x, bottomEdge, 18);
        }
        int rightX = i + i3 - cornerWidth;
        int y = i2 + cornerHeight;
        graphics.setClip(0, y, screenWidth, i4 - cornerHeight - cornerHeight);
        graphics.setColor(4821249);
        int innerBottom = i2 + i4 - cornerWidth;
        // The row count is rounded up so that a partial last row is still drawn.
        int rows = (innerBottom - y) / cornerHeight;
        if (rows * cornerHeight < innerBottom - y) {
            rows++;
        }
        int half = rows >> 1;
        // horizontal shift per row in 8.8 fixed point, growing towards the middle
        int shift = (this.scrollX << 8) / (rows + 1);
        int offset = shift;
        // Rows are drawn from the top down and from the bottom up, each shifted further by shift,
        // so the middle rows move most. Example: scrollX 10 and 9 rows give shift = 2560 / 10 =
        // 256, so dx is 1, 2, 3 and 4 in each half, and the middle row gets 4.
        for (int i17 = 0; i17 < half; i17++) {
            int dx = offset >> 8;
            paintIconAt(graphics, i + dx, y, 19);
            paintIconAt(graphics, rightX + dx, y, 20);
            graphics.fillRect(i + cornerWidth + dx, y, i3 - (cornerWidth << 1), cornerHeight);
            y += cornerHeight;
            offset += shift;
        }
        int middleY = y;
        int offset2 = shift;
        int y2 = innerBottom - cornerHeight;
        for (int i20 = 0; i20 < half; i20++) {
            int dx = offset2 >> 8;
            paintIconAt(graphics, i + dx, y2, 19);
            paintIconAt(graphics, rightX + dx, y2, 20);
            graphics.fillRect(i + cornerWidth + dx, y2, i3 - (cornerWidth << 1), cornerHeight);
            y2 -= cornerHeight;
            offset2 += shift;
        }
        int middleShift = shift * (rows >> 1) >> 8;
        // With an odd row count, the single middle row is drawn separately at half times shift.
        if (half << 1 < rows) {
            paintIconAt(graphics, i + middleShift, middleY, 19);
            paintIconAt(graphics, rightX + middleShift, middleY, 20);
            graphics.fillRect(i + cornerWidth + middleShift, middleY, i3 - (cornerWidth << 1), cornerHeight);
        }
    }

    /**
     * Draws a strip i4 wide against the right edge whose y runs linearly from i2 at its left end
     * to i3 at its right end. The text starts i px in and follows the same slope.
     */
    private void paintLabelColumn(Graphics graphics, String str, int i, int i2, int i3, int i4) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int left = screenWidth - i4;
        int stepWidth = readSpriteByte(this.spriteData, 0, 2);
        paintIconAt(graphics, left, i2, 1);
        // Frame 1 starts the strip, then frame 0 pieces repeat across it, each at its interpolated
        // y.
        for (int x = readSpriteByte(this.spriteData, 1, 2); x < i4; x += stepWidth) {
            paintIconAt(graphics, left + x, i2 + (i3 - i2) * x / i4, 0);
        }
        int textX = i;
        // Centres the small font vertically inside the height of frame 0.
        int textOffset = (readSpriteByte(this.spriteData, 0, 3) - fontSmall.height()) >> 1;
        int rise = i3 - i2;
        // Moves rise one further from zero. A flat strip therefore gets rise 1, which adds no
        // pixel before the strip's right end.
        if (rise < 0) {
            rise--;
        }
        if (rise >= 0) {
            rise++;
        }
        for (int i9 = 0; i9 < str.length(); i9++) {
            int y = i2 + rise * textX / i4 + textOffset;
            fontSmall.drawChar(graphics, str.charAt(i9), left + textX, y, 20);
            textX += fontSmall.charWidth(str.charAt(i9));
        }
    }

    /**
     * Draws the in-level menu as a framed dialog titled with the header label. The selected row is
     * drawn on a wobbling bar with the pointer icon.
     */
    private void paintFocusList(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        int shown = 0;
        int firstRow = findVisibleRow(this.scrollOffset);
        for (int i2 = firstRow; i2 < this.itemLabels.length; i2++) {
            shown++;
            if (shown >= this.visibleRows) {
                break;
            }
        }
        // The box holds the shown rows plus one frame-8 height.
        int boxHeight = shown * this.rowSpacing + readSpriteByte(this.spriteData, 8, 3);
        int halfWidth = this.panelWidth >> 1;
        int boxTop = this.topY + ((this.bottomY - this.topY) >> 1) - (boxHeight >> 1);
        int boxLeft = (screenWidth >> 1) - halfWidth;
        // The arrow column sits inside the box's right edge. Content size -1 hides the thumb, and
        // the arrows show only when items outnumber rows.
        paintDialog(graphics, this.itemLabels[0], boxLeft + this.slideX, boxTop, this.panelWidth, boxHeight, boxLeft + this.panelWidth - ((this.fontHeight >> 1) + this.padding), -1, 0, this.visibleRows < this.itemCount);
        if (this.slideActive) {
            return;
        }
        int row = 0;
        int spacing = this.rowSpacing;
        // Gives the centre y of the first row (labels use anchor 6, VCENTER | LEFT), pushed down
        // by a quarter of frame 8's height.
        int firstY = this.topY + ((this.bottomY - this.topY - ((shown - 1) * spacing + this.rowHeight)) >> 1) + (this.rowHeight >> 1) + (readSpriteByte(this.spriteData, 8, 3) >> 2);
        int iconWidth = readSpriteByte(this.spriteData, 2, 2);
        int iconHeight = readSpriteByte(this.spriteData, 2, 3);
        // The bar fits the widest label plus two icon widths, but is never narrower than
        // innerWidth.
        int barWidth = this.maxLabelWidth + (iconWidth << 1);
        if (barWidth < this.innerWidth) {
            barWidth = this.innerWidth;
        }
        int barCenter = boxLeft + (barWidth >> 1) + (this.fontHeight >> 1);
        int iconX = barCenter - (barWidth >> 1) + (iconWidth >> 1);
        for (int i10 = firstRow; i10 < this.itemLabels.length; i10++) {
            if (this.visibleFlags[this.menuIndex][i10] > 0) {
                int y = firstY + spacing * row;
                if (row == this.cursor - this.scrollOffset) {
                    // update swings shakeOffset between its limits, so the selected bar rocks: its
                    // left end goes up while its right end goes down, and the pointer icon
                    // follows.
                    paintBar(graphics, barCenter, y - this.shakeOffset, y + this.shakeOffset, barWidth);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    paintIconAt(graphics, iconX, y - (iconHeight >> 2) - (this.rowHeight >> 1) - this.shakeOffset, 2);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // fontLarge is used only while fromEngine is set; it is cleared after this paint,
                // so only the first paint after entering a screen in a level uses it.
                if (this.fromEngine) {
                    fontLarge.drawText(graphics, this.itemLabels[i10], iconX + iconWidth + (iconWidth >> 2), y, 6);
                } else {
                    fontSmall.drawText(graphics, this.itemLabels[i10], iconX + iconWidth + (iconWidth >> 2), y, 6);
                }
                row++;
                if (row >= this.visibleRows) {
                    break;
                }
            }
        }
        if (this.fromEngine) {
            this.fromEngine = false;
        }
    }

    /**
     * Draws wrappedLines from index i5 up to i6 lines on, clipped to the box (i, i2, i3, i4).
     */
    final void paintWrappedLines(Graphics graphics, int i, int i2, int i3, int i4, int i5, int i6) {
        int lineH = this.lineHeight;
        // Without flag 2 the lines start near the box bottom and move up as scrollOffsetY grows.
        // Flag 2 moves the start up by the box height plus half a line.
        int startY = i2 + i4 - (lineH >> 1);
        if ((this.textFlags & 2) > 0) {
            startY -= i4 + (this.lineHeight >> 1);
        }
        int anchor = 0;
        int y = startY - (this.scrollOffsetY - this.lineHeight);
        int left = i;
        graphics.setClip(i, i2, i3, i4);
        int end = i5 + i6;
        if (end > this.wrappedLines.length) {
            end = this.wrappedLines.length;
        }
        for (int i14 = i5; i14 < end; i14++) {
            // Lines still above the box are skipped. The loop returns once y passes the box
            // bottom.
            if (y > i2 - lineH) {
                boolean aligned = false;
                int x = left;
                char c = '\0';
                // An empty line throws on charAt(0); the catch leaves c at '\0', so the line is
                // drawn plainly.
                try {
                    c = this.wrappedLines[i14].charAt(0);
                } catch (Exception e) {
                }
                // a leading '/' right-aligns the line, '|' centres it
                switch (c) {
                    case '/':
                        anchor = Graphics.RIGHT;
                        // The right edge is placed at GameCanvas.screenWidth minus twice the left
                        // margin.
                        x = GameCanvas.screenWidth - left * 2;
                        aligned = true;
                        break;
                    case '|':
                        anchor = Graphics.HCENTER;
                        x = i + (i3 >> 1);
                        aligned = true;
                        break;
                    default:
                        break;
                }
                if (aligned) {
                    // Starts at index 1 so that the marker character is not drawn.
                    drawTextFlags(graphics, this.wrappedLines[i14], 1, this.wrappedLines[i14].length() - 1, x, y, anchor | Graphics.TOP);
                } else {
                    drawText(graphics, this.wrappedLines[i14], x, y, 20);
                }
            }
            y += this.lineHeight;
            if (y > i2 + i4) {
                return;
            }
        }
    }

    private void paintWrappedAll(Graphics graphics, int i, int i2, int i3, int i4) {
        paintWrappedLines(graphics, i, i2, i3, i4, 0, this.wrappedLines.length);
    }

    /**
     * Centres the box on bottomY / 2 and clips the text to the inner area, which starts half a
     * frame-8 height below the box top. The thumb's content size is the lines times the font
     * height, plus innerHeight and half a font height.
     */
    private void paintTextBox(Graphics graphics) {
        int halfWidth = this.panelWidth >> 1;
        int halfHeight = this.listHeight >> 1;
        int boxTop = (this.bottomY >> 1) - halfHeight;
        int boxLeft = (screenWidth >> 1) - halfWidth;
        int textX = boxLeft + this.padding;
        int textY = boxTop + (readSpriteByte(this.spriteData, 8, 3) >> 1);
        int contentHeight = this.wrappedLines.length * fontSmall.height() + this.innerHeight + (fontSmall.height() >> 1);
        paintDialog(graphics, this.itemLabels[0], boxLeft + this.slideX, boxTop, this.panelWidth, this.listHeight, boxLeft + this.panelWidth - (this.fontHeight >> 1) - this.padding, contentHeight, this.scrollOffsetY, true);
        graphics.setClip(textX, textY, this.innerWidth, this.innerHeight);
        paintWrappedAll(graphics, textX, textY, this.innerWidth, this.innerHeight);
    }

    /**
     * i is the menu, i2 the item and i3 the step. Only option states 2 and 3 are changed; any
     * other state returns at once.
     */
    private void cycleOption(int i, int i2, int i3) {
        if (this.itemStateTable[i][i2] != 2 && this.itemStateTable[i][i2] != 3) {
            return;
        }
        int menu = i;
        int item = i2;
        // A linked option stores its value in the target item, whose menu and index are unpacked
        // here.
        if (this.itemStateTable[i][i2] == 3) {
            // linked option: low byte is the item, high byte the menu
            short link = this.itemArgTable[i][i2];
            item = link & 255;
            menu = link >> 8;
        }
        // The target's argument is the menuText row that lists the choices.
        short textId = this.itemArgTable[menu][item];
        this.itemValueTable[menu][item] += i3;
        // Values wrap at both ends. Example: with 3 choices, 2 + 1 becomes 0 and 0 - 1 becomes 2.
        if (this.itemValueTable[menu][item] >= this.menuText[textId].length) {
            this.itemValueTable[menu][item] = 0;
        }
        if (this.itemValueTable[menu][item] < 0) {
            this.itemValueTable[menu][item] = (short) (this.menuText[textId].length - 1);
        }
        // Only the label of the row the key acted on is rewritten; a linked target's own label is
        // left as it was.
        this.labelTable[i][i2] = this.menuText[textId][this.itemValueTable[menu][item]];
        // Sound settings are applied again after every change.
        this.engine.applySoundSettings();
    }

    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (this.screenId == 900) {
            // the name entry row shows the name so far and the character under the cursor
            this.itemLabels[1] = new StringBuffer().append(this.nameBuffer, 0, this.nameLength).append(this.nameChars[this.nameIndex].charAt(this.charIndex)).toString();
        }
        // Screens 800 and 810 draw only their end image, centred (anchor 3 is HCENTER | VCENTER).
        if (this.screenId != 800 && this.screenId != 810) {
            if (this.engine.inLevel) {
                this.engine.renderFrame(graphics);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Once the map has been drawn, a tiled bar is laid across the whole screen over
                // the game frame.
                if (this.engine.mapDrawn) {
                    GameCanvas.drawTiledBar(graphics, 0, 0, screenWidth, screenHeight, 0, 128);
                }
            } else {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                paintTitle(graphics, true);
            }
            // Screens below 1000 draw the list or dialog, and screens above 1000 draw the text
            // box. The HUD is drawn last so that its icons stay on top.
            if (this.screenId < 1000) {
                switch (this.screenId) {
                    case 1300:
                        paintTextBox(graphics);
                        break;
                    default:
                        paintMain(graphics);
                        break;
                }
            } else if (this.screenId > 1000) {
                paintTextBox(graphics);
            }
            paintHud(graphics);
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(this.endImage, screenWidth >> 1, screenHeight >> 1, 3);
    }

    /**
     * Each block is drawn from the alternate sprite sheet at its base frame plus its animation
     * step, with anchor 17.
     */
    private void paintBlocks(Graphics graphics) {
        if (this.particles == null) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < this.particleCount; i++) {
            int i2 = i << 3;
            paintIconsAlt(graphics, this.particles[i2], this.particles[i2 + 1], this.particles[i2 + 2] + this.particles[i2 + 3], 17);
        }
    }

    /**
     * GameCanvas.drawSprite reads the static current images and sprite data, so each draw sets
     * them first; this method and paintIconsAlt switch between the two sheets.
     */
    private void paintIcons(Graphics graphics, int x, int y, int frame, int anchor) {
        GameCanvas.currentImages = this.backImages;
        GameCanvas.currentSpriteData = this.spriteData;
        GameCanvas.drawSprite(graphics, x, y, frame, anchor);
    }

    /**
     * Anchor 20 is TOP | LEFT.
     */
    private void paintIconAt(Graphics graphics, int x, int y, int frame) {
        paintIcons(graphics, x, y, frame, 20);
    }

    private void paintIconsAlt(Graphics graphics, int x, int y, int frame, int anchor) {
        GameCanvas.currentImages = this.altImages;
        GameCanvas.currentSpriteData = this.spriteDataAlt;
        GameCanvas.drawSprite(graphics, x, y, frame, anchor);
    }

    private void drawText(Graphics graphics, String str, int x, int y, int anchor) {
        drawTextFlags(graphics, str, 0, str.length(), x, y, anchor);
    }

    /**
     * Draws i2 characters starting at index i, at (i3, i4) with anchor i5.
     */
    private void drawTextFlags(Graphics graphics, String str, int i, int i2, int i3, int i4, int i5) {
        // Without flag 8, the font draws the range directly.
        if ((this.textFlags & 8) == 0) {
            fontSmall.drawTextFlags(graphics, str, i, i2, i3, i4, i5);
            return;
        }
        int height = fontSmall.height();
        // The trailing spacing is removed so that alignment uses the glyphs' visible width.
        int rangeWidth = fontSmall.rangeWidth(str, i, i2);
        if (rangeWidth != 0) {
            rangeWidth -= fontSmall.spacing;
        }
        int dx = 0;
        int dy = 0;
        // each anchor bit moves the start point here
        if ((i5 & Graphics.BOTTOM) > 0) {
            dy = -height;
        }
        if ((i5 & Graphics.VCENTER) > 0) {
            dy -= height >> 1;
        }
        if ((i5 & Graphics.RIGHT) > 0) {
            dx = -rangeWidth;
        }
        if ((i5 & Graphics.HCENTER) > 0) {
            dx -= rangeWidth >> 1;
        }
        int x = i3 + dx;
        int y = i4 + dy;
        for (int i9 = i; i9 < i + i2; i9++) {
            // Drawing stops once textPos passes textLimit. textPos counts the characters drawn,
            // and startTextBox resets it to 0 with textLimit 1.
            if (this.textPos > this.textLimit) {
                return;
            }
            char charAt = str.charAt(i9);
            // the newest revealed character is drawn in the large font
            if (this.textLimit - this.textPos < 1) {
                // Centres the large glyph over the small glyph's cell.
                int centerY = (fontSmall.height() - fontLarge.height()) >> 1;
                int centerX = (fontSmall.charWidth(charAt) - fontLarge.charWidth(charAt)) >> 1;
                fontLarge.drawChar(graphics, charAt, x + centerX, y + centerY, 20);
            } else {
                fontSmall.drawChar(graphics, charAt, x, y, 20);
            }
            // Advances by the small width, so the enlarged character does not move the rest of the
            // line.
            x += fontSmall.charWidth(charAt);
            this.textPos++;
        }
    }

    final void clearBlocks() {
        this.particles = null;
        this.particleCount = 0;
    }

    /**
     * Leaves text mode and drops the wrapped lines; the next text screen wraps its text again.
     */
    final void clearText() {
        this.textMode = false;
        this.textFlags = 0;
        this.wrappedLines = null;
    }

    /**
     * On screens below 1000 the cursor becomes an item index in the same way as findVisibleRow.
     * Example: flags {0,1,0,1} and cursor 2 give item 3. Text screens return the cursor unchanged.
     */
    private int currentRow() {
        int row = this.cursor;
        int limit = row;
        if (this.screenId < 1000) {
            for (int i = 1; i < limit; i++) {
                if (this.visibleFlags[this.menuIndex][i] == 0) {
                    row++;
                    limit++;
                }
            }
            while (this.visibleFlags[this.menuIndex][row] == 0) {
                row++;
            }
            return row;
        }
        return row;
    }

    /**
     * Finds the menu whose header id is i and its item with id i2, starting from item 1, and
     * returns that item's value. It returns -1 when either id is missing.
     */
    final int getOptionValue(int i, int i2) {
        int i3 = -1;
        int i4 = -1;
        for (int i5 = 0; i5 < this.itemIdTable.length; i5++) {
            if (this.itemIdTable[i5][0] == i) {
                i3 = i5;
                break;
            }
        }
        if (i3 < 0) {
            return -1;
        }
        for (int i6 = 1; i6 < this.itemIdTable[i3].length; i6++) {
            if (this.itemIdTable[i3][i6] == i2) {
                i4 = i6;
                break;
            }
        }
        if (i4 < 0) {
            return -1;
        }
        return this.itemValueTable[i3][i4];
    }

    /**
     * Matches spawnParticle's base frames: base 0 animates over 4 frames, base 4 over 6 and base
     * 10 over 8.
     */
    private static int animationLength(int frameBase) {
        int length = 4;
        if (frameBase == 4) {
            length = 6;
        } else if (frameBase == 10) {
            length = 8;
        }
        return length;
    }

    /**
     * Each frame uses 7 bytes. Callers read field 2 as the width and field 3 as the height.
     * Masking with 255 returns 0 to 255. Example: frame 2, field 3 reads index 17.
     */
    static final int readSpriteByte(byte[] table, int frame, int field) {
        return table[(frame * 7) + field] & 255;
    }

    /**
     * Measures str in pixels: ordinary characters use fontImage, and <n> tags use the sprite table
     * bArr.
     */
    private int measureText(String str, byte[] bArr, int i) {
        int width = 0;
        int i4 = 0;
        try {
            for (; i4 < str.length(); i4++) {
                if (str.charAt(i4) == '<') {
                    int close;
                    try {
                        // Scans to the closing '>'. An unclosed tag runs past the end, the catch
                        // sets close to -1, and the '<' adds nothing.
                        for (close = i4 + 1; str.charAt(close) != '>'; close++) {
                        }
                    } catch (Exception e) {
                        close = -1;
                    }
                    if (close >= 0) {
                        // A tag that is not a number throws NumberFormatException, which reaches
                        // the outer catch and makes the whole width 0.
                        int parseInt = Integer.parseInt(str.substring(i4 + 1, close));
                        i4 = close;
                        // a negative tag is a fixed gap, otherwise an inline sprite
                        if (parseInt < 0) {
                            width += i;
                        } else {
                            try {
                                // A sprite tag adds its width plus a quarter; a width of 12 adds
                                // 15. A bad frame index is caught and adds nothing.
                                width += readSpriteByte(bArr, parseInt, 2) + (readSpriteByte(bArr, parseInt, 2) >> 2);
                            } catch (Exception e2) {
                            }
                        }
                    }
                } else {
                    width += this.fontImage.charWidth(str.charAt(i4));
                }
            }
            return width;
        } catch (Exception e3) {
            width = 0;
        }
        return width;
    }

    /**
     * fontSmall is built when the "cf" and "fnt" resources exist, and fontLarge is loaded from the
     * "2" set. Each falls back to the other, and both stay null when neither set exists.
     */
    static void initFonts() {
        if (fontSmall == null && hasAssets("")) {
            fontSmall = Font.create();
        }
        if (fontLarge == null) {
            if (hasAssets("2")) {
                fontLarge = Font.load("2", "2");
                if (fontSmall == null) {
                    fontSmall = fontLarge;
                }
                return;
            }
            fontLarge = fontSmall;
        }
    }

    /**
     * Builds the level select list on the fly: the title plus one row per unlocked level, or
     * every level when cheats are unlocked. The shared arrays are replaced for this screen only.
     */
    private void setupLevelSelect() {
        // Entry count is the levels offered plus the title row. Example: 3 unlocked levels give 4
        // entries. A row's index equals its level number, so onSelect loads row - 1.
        int i = this.engine.unlockedLevels + 1;
        if (GameCanvas.cheatUnlocked) {
            i = this.engine.levelCount + 1;
        }
        this.itemLabels = new String[i];
        this.itemIds = new short[i];
        this.itemStates = new short[i];
        this.actions = new short[i];
        this.itemValues = new short[i];
        this.visibleFlags[this.menuIndex] = new short[i];
        this.itemLabels[0] = this.labelTable[this.menuIndex][0];
        this.itemIds[0] = this.itemIdTable[this.menuIndex][0];
        this.itemStates[0] = this.itemStateTable[this.menuIndex][0];
        this.actions[0] = this.itemArgTable[this.menuIndex][0];
        this.itemValues[0] = this.itemValueTable[this.menuIndex][0];
        this.visibleFlags[this.menuIndex][0] = 1;
        for (int i2 = 1; i2 < i; i2++) {
            // Each label is menuText[12][0] followed by the level number.
            this.itemLabels[i2] = new StringBuffer().append(this.menuText[12][0]).append(i2).toString();
            this.itemIds[i2] = 0;
            this.itemStates[i2] = 0;
            this.actions[i2] = 0;
            this.itemValues[i2] = 0;
            this.visibleFlags[this.menuIndex][i2] = 1;
        }
    }

    /**
     * Reads labelTable and fontSmall, so loadMenuData and initFonts must run first. Clears any
     * armed select or back.
     */
    public final void init(GameCanvas engine) {
        this.engine = engine;
        screenWidth = GameCanvas.screenWidth;
        screenHeight = GameCanvas.screenHeight;
        this.dirTimer = -1;
        this.pendingDir = -1;
        this.minWidth = 0;
        int widest = 0;
        for (int i1 = 0; i1 < this.labelTable.length; i1++) {
            for (int i2 = 0; i2 < this.labelTable[i1].length; i2++) {
                int textWidth = fontSmall.textWidth(this.labelTable[i1][i2]);
                if (widest < textWidth) {
                    widest = textWidth;
                }
            }
        }
        // minWidth is the widest label plus one font height, capped at the screen width.
        if (this.minWidth < widest) {
            this.minWidth = widest + fontSmall.height();
            if (this.minWidth > screenWidth) {
                this.minWidth = screenWidth;
            }
        }
        this.topY = 0;
        this.bottomY = screenHeight;
        enterScreen(200);
        if (this.minimumRows < 1) {
            this.minimumRows = 1;
        }
    }

    /**
     * Returns a header line followed by two "\n\r" pairs, then per level: its two-digit number,
     * its formatted time from levelScores[i][0] and the value in levelScores[i][1], each line
     * followed by a blank line.
     */
    private String buildRecordsText() {
        String str = new StringBuffer().append(this.menuText[14][0]).append("\n").append("\r").append("\n").append("\r").toString();
        for (int i = 0; i < this.engine.levelCount; i++) {
            str = new StringBuffer().append(str).append(this.menuText[14][1]).append(GameCanvas.padLeft(i + 1, 2)).append(" ").append(this.menuText[14][2]).append(this.engine.formatElapsed(GameCanvas.levelScores[i][0], false)).append(" ").append(this.menuText[14][3]).append(GameCanvas.levelScores[i][1]).append("\n").append("\r").toString();
            str = new StringBuffer().append(str).append("\n").append("\r").toString();
        }
        return str;
    }

    /**
     * Runs only when no pool exists. Example: on a 240 by 320 screen, blockCount = 30 + 40 = 70
     * blocks and 560 ints. Up to 4 blocks start falling at once; updateParticles adds more every
     * 250 ms.
     */
    private void initBlocks() {
        if (this.particles != null) {
            return;
        }
        blockCount = (screenWidth >> 3) + (screenHeight >> 3);
        this.particles = new int[(blockCount << 3)];
        this.particleCount = 0;
        for (int i = 0; i < blockCount; i++) {
            int i2 = i << 3;
            this.particles[i2] = 0;
            this.particles[i2 + 1] = 0;
            this.particles[i2 + 2] = 0;
            this.particles[i2 + 3] = 0;
            this.particles[i2 + 4] = 0;
            this.particles[i2 + 5] = 0;
            this.particles[i2 + 6] = 0;
            this.particles[i2 + 7] = 0;
        }
        for (int i = 0; this.particleCount < blockCount && i < 4; i++) {
            spawnParticle(this.particleCount << 3);
            this.particleCount++;
        }
        this.particleTimer = 250;
    }

    private void startTextDefault(String str, int i, int i2) {
        startTextLine(str, i, i2, 4, fontSmall);
    }

    private void startTextLine(String str, int i, int i2, int i3, Font font) {
        startTextBox(str, i, i2, i3, font, 1);
    }

    /**
     * i is the wrap width, textHeight the box height, i4 the extra spacing per line. Wrapping
     * always uses fontSmall; font affects only lineHeight.
     */
    final void startTextBox(String str, int i, int textHeight, int textFlags, Font font, int i4) {
        this.textFlags = textFlags;
        this.textMode = true;
        this.scrollOffsetY = 0;
        this.scrollVelocity = 1;
        this.scrollDelta = 0;
        this.textLimit = 1;
        this.textPos = 0;
        this.lineHeight = font.height() + i4;
        this.textHeight = textHeight;
        // The engine's flipFlag copies menuMode when text starts.
        this.engine.flipFlag = this.engine.menuMode;
        this.wrappedLines = AssetLoader.wrapText(str, fontSmall, i, true);
        if ((this.textFlags & 8) > 0) {
            this.textHeight = this.wrappedLines.length * this.lineHeight;
        }
    }

    /**
     * Win and lose screens load only their single image, copied. Title and particle assets are
     * loaded only when no level is under way.
     */
    final void loadScreenAssets(int i, boolean z) {
        if (i != 800 && i != 810) {
            if (this.backImages == null) {
                this.backImages = new Image[1];
            }
            // The back image is loaded again on every call; the other assets load only while their
            // field is null.
            this.backImages[0] = GameCanvas.loadImage("/m0.png");
            // The title image loads when no level is running, or when z asks for it.
            if ((!this.engine.inLevel || z) && this.titleImage == null) {
                this.titleImage = GameCanvas.loadImage("/m1.png");
            }
            if (!this.engine.inLevel && this.selectorImage == null) {
                this.selectorImage = GameCanvas.loadImage("/or_fm.png");
            }
            if (this.spriteData == null) {
                this.spriteData = AssetLoader.canvas.loadSprite("gfx2_c");
            }
            if (!this.engine.inLevel) {
                if (this.altImages == null) {
                    this.altImages = new Image[1];
                }
                if (this.altImages[0] == null) {
                    this.altImages[0] = GameCanvas.loadImage("/gfx_b.png");
                }
                if (this.spriteDataAlt == null) {
                    this.spriteDataAlt = AssetLoader.canvas.loadSprite("gfx_b_c");
                }
            }
            return;
        }
        if (i == 800) {
            this.endImage = GameCanvas.copyImage(GameCanvas.loadImage("/win.png"));
        }
        if (i == 810) {
            this.endImage = GameCanvas.copyImage(GameCanvas.loadImage("/loose.png"));
        }
    }

    /**
     * Each row of table str is one menu made of four strings per item: label, id, state and
     * argument. Item count is the row length divided by 4.
     */
    final void loadMenuData(String str) {
        String[][] loadTable = AssetLoader.loadTable(str);
        this.labelTable = new String[loadTable.length][];
        this.itemIdTable = new short[loadTable.length][];
        this.itemStateTable = new short[loadTable.length][];
        this.itemArgTable = new short[loadTable.length][];
        this.itemValueTable = new short[loadTable.length][];
        this.visibleFlags = new short[loadTable.length][];
        this.savedCursors = new int[loadTable.length];
        for (int i = 0; i < loadTable.length; i++) {
            int length = loadTable[i].length / 4;
            this.labelTable[i] = new String[length];
            this.itemIdTable[i] = new short[length];
            this.itemStateTable[i] = new short[length];
            this.itemArgTable[i] = new short[length];
            this.itemValueTable[i] = new short[length];
            this.visibleFlags[i] = new short[length];
            // Every menu's saved cursor starts on its first visible row.
            this.savedCursors[i] = 1;
            for (int i2 = 0; i2 < length; i2++) {
                this.labelTable[i][i2] = loadTable[i][i2 * 4];
                this.itemIdTable[i][i2] = Short.parseShort(loadTable[i][(i2 * 4) + 1]);
                this.itemStateTable[i][i2] = Short.parseShort(loadTable[i][(i2 * 4) + 2]);
                this.itemArgTable[i][i2] = Short.parseShort(loadTable[i][(i2 * 4) + 3]);
                this.itemValueTable[i][i2] = 0;
                // The header (item 0) and state-6 items start hidden.
                if (i2 > 0 && this.itemStateTable[i][i2] != 6) {
                    this.visibleFlags[i][i2] = 1;
                } else {
                    this.visibleFlags[i][i2] = 0;
                }
            }
        }
        // resolve linked options into (menu << 8) | item
        for (int i2 = 0; i2 < this.labelTable.length; i2++) {
            for (int i3 = 0; i3 < this.labelTable[i2].length; i3++) {
                // For link states 3 and 5, the argument holds a target item id. Every menu is
                // searched from item 1, the last match wins, and the argument is left as an id
                // when nothing matches. Example: a target at menu 2, item 5 becomes (2 << 8) + 5 =
                // 517.
                if (this.itemStateTable[i2][i3] == 3 || this.itemStateTable[i2][i3] == 5) {
                    for (int i4 = 0; i4 < this.labelTable.length; i4++) {
                        for (int i5 = 1; i5 < this.labelTable[i4].length; i5++) {
                            if (this.itemIdTable[i4][i5] == this.itemArgTable[i2][i3]) {
                                this.itemArgTable[i2][i3] = (short) ((i5 & 255) + ((i4 & 255) << 8));
                            }
                        }
                    }
                }
            }
        }
        this.menuText = AssetLoader.loadTable("menu_s");
        // nameIndex selects a string in each set, and charIndex a character in it.
        this.nameChars = this.menuText[16];
        this.nameCharsAlt = this.menuText[17];
        this.nameBuffer = new char[16];
    }

    /**
     * True only when both "cf" + str and "fnt" + str are resources with a size above zero.
     */
    private static boolean hasAssets(String str) {
        if (str == null) {
            str = "";
        }
        return (ImageLoader.resources.sizeOf(new StringBuffer().append("cf").append(str).toString()) > 0) && (ImageLoader.resources.sizeOf(new StringBuffer().append("fnt").append(str).toString()) > 0);
    }

    /**
     * Select action, armed by the same 125 ms delay as onBack but with pendingDir 1. On
     * text screens selecting acts as back.
     */
    final void onSelect() {
        this.engine.inputBusy = true;
        if (this.pendingDir < 0) {
            this.dirTimer = 125;
            this.pendingDir = 1;
            return;
        }
        if (this.dirTimer >= 0) {
            return;
        }
        this.pendingDir = -1;
        if (this.screenId > 1000) {
            onBack();
            return;
        }
        // These screens handle select themselves instead of going through their item rows.
        if (this.itemStates[0] == 3) {
            switch (this.screenId) {
                case 800:
                    if (!this.engine.cheatMode) {
                        // In normal play the saved level advances and the level's coins and time
                        // are added to the totals. In cheat mode the next level is loaded by
                        // number and saved progress is left alone.
                        this.engine.savedLevel++;
                        this.engine.totalCoins += this.engine.coinsCollected;
                        this.engine.totalTime += this.engine.levelElapsed;
                        this.engine.loadLevel(false, this.engine.savedLevel, true);
                        return;
                    }
                    this.engine.loadLevel(false, this.engine.levelNumber + 1, true);
                    break;
                case 810:
                    clearBlocks();
                    enterScreen(200);
                    if (GameCanvas.soundOn != 0) {
                        GameCanvas.playMenuTune();
                    }
                    return;
                case 900: {
                    char charAt = this.nameChars[this.nameIndex].charAt(this.charIndex);
                    // The '<' character erases the last typed character, stopping at an empty
                    // name.
                    if (charAt == '<') {
                        this.nameLength--;
                        if (this.nameLength < 0) {
                            this.nameLength = 0;
                        }
                        break;
                    }
                    if (this.nameLength < 16) {
                        // The first character comes from nameCharsAlt at the same position; later
                        // ones come from nameChars.
                        if (this.nameLength == 0) {
                            this.nameBuffer[this.nameLength] = this.nameCharsAlt[this.nameIndex].charAt(this.charIndex);
                        } else {
                            this.nameBuffer[this.nameLength] = charAt;
                        }
                        // Once 16 characters are typed, further characters are ignored.
                        this.nameLength++;
                    }
                    return;
                }
                default:
                    return;
            }
            return;
        }
        // The cursor is turned into an item index. State 1 items open their target screen, option
        // items cycle, and other items are dispatched by screen and id.
        int row = currentRow();
        short id = this.itemIds[row];
        if (this.itemStates[row] == 1) {
            enterScreen(this.actions[row]);
            return;
        }
        if (this.itemStates[row] == 2 || this.itemStates[row] == 3) {
            cycleOption(this.menuIndex, row, 1);
            return;
        }
        screens:
        switch (this.screenId) {
            case 100:
                switch (id) {
                    // Ids 101 and 102 turn sound on or off, store it as option 305 of menu 300 and
                    // go to screen 200; only 101 starts the tune.
                    case 101:
                        enterScreen(200);
                        GameCanvas.soundOn = 1;
                        setOption(300, 305, GameCanvas.soundOn);
                        GameCanvas.playMenuTune();
                        break;
                    case 102:
                        enterScreen(200);
                        GameCanvas.soundOn = 0;
                        setOption(300, 305, GameCanvas.soundOn);
                        return;
                    default:
                        break;
                }
                break;
            case 200:
                switch (id) {
                    // Asks for confirmation; a yes starts a new game.
                    case 201:
                        enterScreen(600);
                        this.pendingAction = 4;
                        break;
                    case 203:
                        // Continues from the saved level and turns cheat mode off.
                        this.engine.cheatMode = false;
                        this.engine.loadLevel(true, this.engine.savedLevel, true);
                        break;
                    case 290:
                        this.engine.inLevel = true;
                        SoundPlayer.stopSound();
                        break;
                    case 299:
                        enterScreen(600);
                        this.pendingAction = 1;
                        return;
                    default:
                        break;
                }
                break;
            case 500:
                // Level select resets the totals, gives 3 lives, turns cheat mode on and loads the
                // chosen level.
                this.engine.totalTime = 0;
                this.engine.totalCoins = 0;
                this.engine.livesLeft = 3;
                this.engine.cheatMode = true;
                // Uses row - 1 because row 0 is the title.
                this.engine.loadLevel(false, row - 1, true);
                this.engine.menuMode = false;
                this.engine.needsRedraw = true;
                return;
            case 600:
                switch (id) {
                    // Yes runs pendingAction; exit and stop leave through the labelled break.
                    case 601:
                        switch (this.pendingAction) {
                            case 1:
                                this.engine.exitGame();
                                break screens;
                            case 2:
                                this.engine.stopGame(200, false);
                                break screens;
                            case 4:
                                this.engine.startNewGame();
                                break;
                            default:
                                break;
                        }
                        return;
                    // No returns to the screen that asked.
                    case 602:
                        enterScreen(this.previousScreen);
                        break;
                    default:
                        return;
                }
                break;
            case 700:
                switch (id) {
                    // Resumes play by redrawing the map and setting resumePending.
                    case 701:
                        this.engine.renderMap();
                        this.engine.resumePending = true;
                        break;
                    case 703:
                        // The level is reloaded only when levelState is 0; the map is redrawn
                        // either way.
                        if (this.engine.levelState == 0) {
                            this.engine.loadLevel(false, this.engine.levelNumber, false);
                        }
                        this.engine.renderMap();
                        break;
                    // Ids 704 and 705 ask to stop the game or to exit, with pendingAction set
                    // after the screen change.
                    case 704:
                        enterScreen(600);
                        this.pendingAction = 2;
                        break;
                    case 705:
                        enterScreen(600);
                        this.pendingAction = 1;
                        return;
                    default:
                        break;
                }
                break;
            default:
                return;
        }
    }

    /**
     * Moves down one visible row, wrapping from itemCount to 1, honouring the repeat delay.
     * clampRows scrolls the window, and resetScroll restarts the bounce for the new selection.
     */
    private void advanceCursor() {
        if (this.engine.repeatTimer <= 0) {
            if (this.engine.previousKey != this.engine.currentKey) {
                this.engine.repeatTimer = 500;
            }
            this.actionTimers[1] = 250;
            this.cursor++;
            if (this.cursor > this.itemCount) {
                this.cursor = 1;
            }
            clampRows();
            resetScroll();
        }
    }

    /**
     * Steps frameIndex up to at most frameCount - 1 and slides the visibleWindow-wide window one
     * frame once frameIndex leaves it.
     */
    private void advanceFrame() {
        this.frameIndex++;
        if (this.frameIndex >= this.frameCount) {
            this.frameIndex = this.frameCount - 1;
        }
        if (this.frameIndex >= this.windowStart + this.visibleWindow) {
            this.windowStart++;
        }
        // frameShift is raised to 0 if positive and then lowered by 256 on each step.
        if (this.frameShift > 0) {
            this.frameShift = 0;
        }
        this.frameShift -= 256;
        checkHits();
    }

    /**
     * On screen 900, up moves nameIndex down to a minimum of 0. Elsewhere it moves up one visible
     * row, wrapping from 1 to itemCount.
     */
    private void retreatCursor() {
        if (this.engine.repeatTimer <= 0) {
            if (this.engine.previousKey != this.engine.currentKey) {
                this.engine.repeatTimer = 500;
            }
            switch (this.screenId) {
                case 900:
                    this.nameIndex--;
                    if (this.nameIndex < 0) {
                        this.nameIndex = 0;
                    }
                    break;
                default:
                    this.actionTimers[0] = 250;
                    this.cursor--;
                    if (this.cursor < 1) {
                        this.cursor = this.itemCount;
                    }
                    clampRows();
                    resetScroll();
                    return;
            }
        }
    }

    /**
     * Restarts the label bounce at an eighth of scrollMax, with a floor of 1. Example: scrollMax 6
     * gives speed 1, and 16 gives 2.
     */
    private void resetScroll() {
        this.scrollPos = 0;
        this.scrollSpeed = this.scrollMax >> 3;
        if (this.scrollSpeed < 1) {
            this.scrollSpeed = 1;
        }
        this.scrollBounces = 0;
    }

    /**
     * i is the block's offset in particles, its index times 8. The block is given one of the three
     * base frames, a position near the top, a sideways drift and a fall speed.
     */
    private void spawnParticle(int i) {
        int kind = AssetLoader.randomInt(3);
        int frame = 0;
        switch (kind) {
            case 0:
                frame = 0;
                break;
            case 1:
                frame = 4;
                break;
            case 2:
                frame = 10;
                break;
            default:
                break;
        }
        int width = readSpriteByte(this.spriteDataAlt, frame, 2);
        int height = readSpriteByte(this.spriteDataAlt, frame, 3);
        // x keeps two sprite widths of margin on the left and scales its random span to the screen
        // width minus four widths.
        this.particles[i] = (width << 1) + AssetLoader.randomInt(screenWidth - (width << 2));
        this.particles[i + 1] = AssetLoader.randomInt(height);
        this.particles[i + 2] = frame;
        this.particles[i + 3] = 0;
        this.particles[i + 4] = AssetLoader.randomInt(3) - 1;
        // Fall speed is 1 plus two random parts scaled to half and a quarter of the sprite height,
        // so taller sprites can fall faster.
        this.particles[i + 5] = AssetLoader.randomInt(height >> 1) + 1 + AssetLoader.randomInt(height >> 2);
    }

    /**
     * The panel starts off the right edge (slideX = screenWidth) and the title bar starts just
     * above the screen. updateSlide moves the panel to slideStart, then back to 0, and drops the
     * title to slideTarget.
     */
    private void computeSlideStart() {
        this.scrollX = -this.offsetX;
        this.slideX = screenWidth;
        this.slideStart = -this.offsetX;
        this.slideState = 0;
        this.slideY = -readSpriteByte(this.spriteData, 8, 3) - 1;
        int target = 0;
        // Text screens use the text box top, list screens use the same box top as paintFocusList,
        // and screens whose header state is 3 keep 0.
        if (this.screenId > 1000) {
            int halfHeight = this.listHeight >> 1;
            target = (this.bottomY >> 1) - halfHeight;
        } else if (this.itemStates[0] != 3) {
            int shown = 0;
            for (int i2 = findVisibleRow(this.scrollOffset); i2 < this.itemLabels.length; i2++) {
                shown++;
                if (shown >= this.visibleRows) {
                    break;
                }
            }
            int boxHeight = shown * this.rowSpacing + readSpriteByte(this.spriteData, 8, 3);
            int halfBox = boxHeight >> 1;
            target = this.topY + ((this.bottomY - this.topY) >> 1) - halfBox;
        }
        this.slideTarget = target;
    }

    /**
     * On text screens, down requests one step of scroll speed up for updateScroll; elsewhere it
     * moves the cursor.
     */
    final void handleDown() {
        if (this.screenId > 1000) {
            this.scrollDelta = 1;
            return;
        }
        advanceCursor();
    }

    /**
     * Mirrors handleDown with the opposite direction, and also starts the flash and press timers.
     */
    final void handleUp() {
        if (this.screenId > 1000) {
            this.scrollDelta = -1;
        } else {
            retreatCursor();
        }
        if (this.hasFlash) {
            this.flashTimers[0] = 250;
        }
        if (this.textMode) {
            this.pressTimers[0] = 250;
        }
    }

    /**
     * Finds the menu whose header id is i and its item with id i2, and stores i3 there as a short.
     * Unknown ids change nothing.
     */
    public final void setOption(int i, int i2, int i3) {
        int i4 = -1;
        int i5 = -1;
        for (int i6 = 0; i6 < this.itemIdTable.length; i6++) {
            if (this.itemIdTable[i6][0] == i) {
                i4 = i6;
                break;
            }
        }
        if (i4 < 0) {
            return;
        }
        for (int i6 = 1; i6 < this.itemIdTable[i4].length; i6++) {
            if (this.itemIdTable[i4][i6] == i2) {
                i5 = i6;
                break;
            }
        }
        if (i5 < 0) {
            return;
        }
        this.itemValueTable[i4][i5] = (short) i3;
    }

    /**
     * Switches to the menu whose header id matches id and recomputes layout, row visibility and
     * animation state for it.
     */
    public final void enterScreen(int id) {
        this.engine.clearPopup();
        this.engine.cheatStep = 0;
        // The current menu's cursor is saved before switching.
        if (this.cursor == 0) {
            this.cursor = 1;
        }
        this.savedCursors[this.menuIndex] = this.cursor;
        leaveScreen(id, false);
        loadScreenAssets(id, false);
        this.rowHeight = readSpriteByte(this.spriteData, 8, 3);
        this.marqueeText = null;
        this.hasFlash = false;
        this.textMode = false;
        this.innerWidth = screenWidth - 2;
        int found = -1;
        for (int i3 = 0; i3 < this.itemIdTable.length; i3++) {
            if (this.itemIdTable[i3][0] == id) {
                found = i3;
                break;
            }
        }
        // When no menu matches, the saved cursor, released images and loaded assets stay as done
        // above, but the screen itself does not change.
        if (found < 0) {
            return;
        }
        this.savedCount = this.savedCursors[this.menuIndex];
        this.previousScreen = this.screenId;
        this.screenId = id;
        this.menuIndex = found;
        this.pendingAction = 0;
        // From here on the item fields alias the chosen menu's rows in the tables.
        this.itemLabels = this.labelTable[this.menuIndex];
        this.itemIds = this.itemIdTable[this.menuIndex];
        this.itemStates = this.itemStateTable[this.menuIndex];
        this.actions = this.itemArgTable[this.menuIndex];
        this.itemValues = this.itemValueTable[this.menuIndex];
        this.fontHeight = readSpriteByte(this.spriteData, 10, 2);
        this.padding = this.fontHeight >> 1;
        this.panelWidth = screenWidth - this.fontHeight;
        this.listHeight = screenHeight - (screenHeight >> 2) - (readSpriteByte(this.spriteData, 8, 3) >> 1);
        // Example: screenWidth 240 with a frame-10 width of 8 gives panelWidth 232 and padding 4,
        // raised to 5, so innerWidth = 232 - (8 + 10 + 2) = 212.
        if (this.padding < 5) {
            this.padding = 5;
        }
        this.innerWidth = this.panelWidth - (this.fontHeight + (this.padding << 1) + 2);
        this.innerHeight = this.listHeight - (this.fontHeight << 1);
        this.topY = readSpriteByte(this.spriteData, 8, 3);
        this.bottomY = screenHeight - readSpriteByte(this.spriteData, 3, 3);
        // In a level the panel slides in and falling blocks are off; win and lose screens never
        // show blocks.
        this.slideActive = this.engine.inLevel;
        this.particlesOn = !this.engine.inLevel;
        if (id == 800 || id == 810) {
            this.particlesOn = false;
        }
        this.fromEngine = this.engine.inLevel;
        this.cursor = this.savedCursors[this.menuIndex];
        switch (id) {
            case 100:
            case 700:
            case 900:
                break;
            case 200:
                this.slideActive = false;
                // The main menu list starts below the title image, and its label bounce is set up
                // here.
                this.topY = this.titleImage.getHeight();
                this.bottomY = screenHeight - readSpriteByte(this.spriteData, 3, 3);
                this.scrollMax = (readSpriteByte(this.spriteData, 0, 3) >> 2) + 2;
                this.scrollMin = this.scrollMax >> 1;
                resetScroll();
                break;
            case 300:
                this.slideActive = false;
                break;
            case 500:
                setupLevelSelect();
                break;
            case 600:
                this.cursor = 1;
                break;
            case 800:
                GameCanvas.playSound(3);
                break;
            case 810:
                GameCanvas.playSound(4);
                break;
            case 1100:
                startTextDefault(AssetLoader.loadText("hl"), this.innerWidth, this.innerHeight);
                this.slideActive = true;
                break;
            case 1200:
                startTextDefault(AssetLoader.loadText("cr"), this.innerWidth, this.innerHeight);
                this.slideActive = true;
                break;
            case 1300:
                startTextDefault(buildRecordsText(), this.innerWidth, this.innerHeight);
                this.slideActive = true;
                break;
            // Opens GameCanvas.gameUrl through the MIDlet's platformRequest and stops the engine.
            // If that throws, the link is shown as text after menuText[15][0].
            case 1400:
                try {
                    NET_Lizard.instance.platformRequest(GameCanvas.gameUrl);
                    this.engine.running = false;
                    return;
                } catch (Exception e) {
                    startTextDefault(new StringBuffer().append(this.menuText[15][0]).append(GameCanvas.gameUrl).toString(), this.innerWidth, this.innerHeight);
                    this.slideActive = true;
                    break;
                }
            // Ids without a case stop here, with the item fields already switched but layout not
            // recomputed.
            default:
                return;
        }
        this.rowSpacing = this.rowHeight + (readSpriteByte(this.spriteData, 0, 3) >> 1);
        int spacing = this.rowSpacing;
        // In a level the list box is centred above the bottom icon row and rows pack 2 px apart;
        // outside a level the bounce range is reset.
        if (this.engine.inLevel) {
            int halfList = this.listHeight >> 1;
            this.topY = ((screenHeight - readSpriteByte(this.spriteData, 3, 3)) >> 1) - halfList;
            this.bottomY = this.topY + this.listHeight;
            this.rowSpacing = this.rowHeight + 2;
            spacing = this.rowSpacing;
        } else {
            this.scrollMax = (readSpriteByte(this.spriteData, 0, 3) >> 2) + 2;
            this.scrollMin = this.scrollMax >> 1;
            resetScroll();
        }
        int listSpace = this.bottomY - this.topY - spacing;
        short[] sArr = this.visibleFlags[this.menuIndex];
        for (int i2 = 0; i2 < sArr.length; i2++) {
            // Some items are shown or hidden by id from game state each time the screen is
            // entered.
            switch (this.itemIds[i2]) {
                case 203:
                    sArr[i2] = 0;
                    // Id 203 is visible only when a save file can be read, and the cursor is then
                    // put on its index.
                    if (!GameCanvas.cheatDisabled) {
                        sArr[i2] = (short) (AssetLoader.readFile(GameCanvas.saveFile) != null ? 1 : 0);
                    }
                    if (sArr[i2] != 0) {
                        this.cursor = i2;
                    }
                    break;
                case 205:
                    sArr[i2] = 0;
                    if (!GameCanvas.cheatDisabled) {
                        // Id 205 is visible with any unlocked level or with cheats unlocked.
                        sArr[i2] = (short) (this.engine.unlockedLevels <= 0 && !GameCanvas.cheatUnlocked ? 0 : 1);
                    }
                    break;
                case 290:
                    sArr[i2] = (short) (GameCanvas.cheatDisabled ? 1 : 0);
                    break;
                case 291:
                    sArr[i2] = (short) (GameCanvas.gameUrl != null ? 1 : 0);
                    break;
                case 302:
                    sArr[i2] = 1;
                    break;
                case 305:
                case 306:
                case 707:
                    // Ids 305, 306 and 707 are hidden when the game is muted.
                    sArr[i2] = (short) (GameCanvas.muted ? 0 : 1);
                    break;
                default:
                    break;
            }
        }
        this.scrollOffset = 1;
        // Example: 200 px between topY and bottomY with spacing 24 leaves 176 px, so 7 rows fit.
        this.maxRowsNormal = listSpace / spacing;
        this.maxRowsEdit = this.maxRowsNormal;
        this.maxRowsAlt = this.maxRowsNormal;
        countVisibleRows();
        clampRows();
        refreshLabels();
        this.offsetX = (screenWidth - this.panelWidth) >> 1;
        this.scrollX = 0;
        if (this.slideActive) {
            computeSlideStart();
        }
        // Both HUD icons start just below the screen; slideStep raises them.
        this.leftIconY = screenHeight + 1;
        this.rightIconY = screenHeight + 1;
        int widest = 0;
        for (int i3 = 1; i3 < this.itemLabels.length; i3++) {
            int textWidth = fontSmall.textWidth(this.itemLabels[i3]);
            if (widest < textWidth) {
                widest = textWidth;
            }
        }
        this.maxLabelWidth = widest;
        // The raised position is one and a half icon heights above the bottom; the rest position
        // is one height above it.
        this.iconRaisedY = screenHeight - ((readSpriteByte(this.spriteData, 3, 3) * 3) >> 1);
        this.iconRestY = screenHeight - readSpriteByte(this.spriteData, 3, 3);
        this.slideStage = 0;
        this.shakeOffset = 0;
        // Example: a frame-8 height of 16 gives a wobble limit of 3 and a step of 2.
        this.shakeLimit = (readSpriteByte(this.spriteData, 8, 3) >> 3) + 1;
        this.shakeStep = (readSpriteByte(this.spriteData, 8, 3) >> 4) + 1;
        this.shakeDir = this.shakeStep;
        if (this.particlesOn) {
            initBlocks();
        }
    }

    /**
     * The end image is always released. Win and lose screens also free the menu images, and z
     * frees the alternate sheet and the block pool as well.
     */
    final void leaveScreen(int i, boolean z) {
        this.endImage = null;
        if (i == 800 || i == 810) {
            this.backImages = null;
            this.titleImage = null;
            this.selectorImage = null;
        }
        if (z) {
            this.altImages = null;
            this.spriteDataAlt = null;
            this.titleImage = null;
            this.selectorImage = null;
            clearBlocks();
        }
    }

    /**
     * Counts visible items, leaving out the header at index 0.
     */
    private void countVisibleRows() {
        this.itemCount = 0;
        for (int i = 1; i < this.visibleFlags[this.menuIndex].length; i++) {
            if (this.visibleFlags[this.menuIndex][i] > 0) {
                this.itemCount++;
            }
        }
    }

    /**
     * Animates the corner icons in four stages: the right one moves up to iconRaisedY and back to
     * iconRestY, then the left one does the same. Each stage advances only after clamping to its
     * limit.
     */
    private void slideStep() {
        // Example: an icon height of 20 moves the icons 6 px per frame.
        int step = (readSpriteByte(this.spriteData, 3, 3) >> 2) + 1;
        if (this.slideStage < 2) {
            if (this.slideStage != 0) {
                if (this.slideStage == 1 && this.rightIconY < this.iconRestY) {
                    this.rightIconY += step;
                    if (this.rightIconY >= this.iconRestY) {
                        this.rightIconY = this.iconRestY;
                        this.slideStage++;
                    }
                }
                return;
            }
            if (this.rightIconY > this.iconRaisedY) {
                this.rightIconY -= step;
                if (this.rightIconY <= this.iconRaisedY) {
                    this.rightIconY = this.iconRaisedY;
                    this.slideStage++;
                }
            }
        } else if (this.slideStage < 4) {
            if (this.slideStage == 2) {
                if (this.leftIconY > this.iconRaisedY) {
                    this.leftIconY -= step;
                    if (this.leftIconY <= this.iconRaisedY) {
                        this.leftIconY = this.iconRaisedY;
                        this.slideStage++;
                    }
                }
                return;
            }
            if (this.slideStage == 3 && this.leftIconY < this.iconRestY) {
                this.leftIconY += step;
                if (this.leftIconY >= this.iconRestY) {
                    this.leftIconY = this.iconRestY;
                    this.slideStage++;
                }
            }
        }
    }

    /**
     * Rebuilds option and number labels from the current values. Example: a menuText row {"Speed",
     * "x"} with value 2 gives "Speed 2x" for state 4.
     */
    private void refreshLabels() {
        for (int i = 1; i < this.itemLabels.length; i++) {
            switch (this.itemStates[i]) {
                case 2:
                    // For state 2, the value indexes the choice row named by the item's own
                    // argument.
                    this.itemLabels[i] = this.menuText[this.actions[i]][this.itemValues[i]];
                    break;
                case 3: {
                    short s = this.actions[i];
                    int item = s & 255;
                    int menu = s >> 8;
                    // For state 3, the linked target's value and choice row are used.
                    this.itemLabels[i] = this.menuText[this.itemArgTable[menu][item]][this.itemValueTable[menu][item]];
                    break;
                }
                case 4:
                    this.itemLabels[i] = new StringBuffer().append(this.menuText[this.actions[i]][0]).append(" ").append(this.itemValues[i]).append(this.menuText[this.actions[i]][1]).toString();
                    break;
                case 5: {
                    short s = this.actions[i];
                    int item = s & 255;
                    int menu = s >> 8;
                    this.itemLabels[i] = new StringBuffer().append(this.menuText[this.itemArgTable[menu][item]][0]).append(" ").append(this.itemValueTable[menu][item]).append(this.menuText[this.itemArgTable[menu][item]][1]).toString();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Runs once per frame: slide animations, blocks, wobble, the delayed action, label bounce,
     * text scroll, timers and the hit swing.
     */
    public final void update() {
        if (!this.slideActive) {
            slideStep();
        }
        updateSlide();
        updateParticles();
        if (this.engine.inLevel) {
            // In a level, shakeOffset swings between -shakeLimit and shakeLimit, reversing at each
            // end.
            this.shakeOffset += this.shakeDir;
            if (this.shakeOffset > this.shakeLimit) {
                this.shakeOffset = this.shakeLimit;
                this.shakeDir = -this.shakeStep;
            }
            if (this.shakeOffset < -this.shakeLimit) {
                this.shakeOffset = -this.shakeLimit;
                this.shakeDir = this.shakeStep;
            }
        }
        // While the delay runs it is counted down. Once it has run out, the armed select or back
        // fires and the rest of this frame is skipped.
        if (this.dirTimer >= 0) {
            this.dirTimer -= GameCanvas.frameTimeMs;
        } else if (this.pendingDir > 0) {
            if (this.pendingDir == 1) {
                onSelect();
                return;
            }
            if (this.pendingDir == 2) {
                onBack();
                return;
            }
        }
        // The bounce rises to scrollMax, falls at 1 per frame to scrollMin, then rises again. The
        // third bounce ends it at scrollMax. Example: scrollMax 6 and scrollMin 3 give 0 to 6,
        // down to 3, up to 6.
        if (!this.engine.inLevel && this.scrollBounces < 3) {
            this.scrollPos += this.scrollSpeed;
            if (this.scrollPos > this.scrollMax) {
                this.scrollPos = this.scrollMax;
                this.scrollSpeed = -1;
                this.scrollBounces++;
            }
            if (this.scrollBounces > 0 && this.scrollPos < this.scrollMin) {
                this.scrollPos = this.scrollMin;
                this.scrollSpeed = 1;
                this.scrollBounces++;
            }
        }
        if (this.screenId == 700) {
            this.engine.unusedCounter -= GameCanvas.frameTimeMs;
        }
        if (this.screenId > 1000 && !this.slideActive) {
            updateScroll();
        }
        for (int i = 0; i < 2; i++) {
            if (this.pressTimers[i] > 0) {
                this.pressTimers[i] -= GameCanvas.frameTimeMs;
            }
        }
        for (int i2 = 0; i2 < 2; i2++) {
            if (this.actionTimers[i2] > 0) {
                this.actionTimers[i2] -= GameCanvas.frameTimeMs;
            }
        }
        for (int i3 = 0; i3 < 4; i3++) {
            if (this.flashTimers[i3] > 0) {
                this.flashTimers[i3] -= GameCanvas.frameTimeMs;
            }
        }
        if (this.marqueeText != null) {
            int length = this.marqueeText[0].length;
            int i4 = this.marqueeIndex >> 1;
            // The marquee index moves one per frame forwards, or two per frame in reverse, each
            // capped by its own limit.
            if (this.marqueeForward && i4 < length) {
                this.marqueeIndex++;
            } else if (this.marqueeReverse && i4 < this.frameCount) {
                this.marqueeIndex += 2;
            }
        }
        if (this.hitFlag) {
            if (this.hitTimer <= 0) {
                // The swing range comes from how far the measured width exceeds hitThreshold - 8,
                // in 8.8 fixed point. When bit 8 of phaseBits is clear, the range is centred on
                // zero. Example: width 100 and threshold 90 give 18 px, so the range is ±9 px.
                int i5 = (this.hitValue << 8) - ((this.hitThreshold - 8) << 8);
                int i6 = 0;
                int i7 = i5;
                if ((this.phaseBits & 256) != 256) {
                    i6 = -(i5 >> 1);
                    i7 = i5 >> 1;
                }
                // accumX moves 2 px per frame; past either bound, the direction flips after a 300
                // ms pause.
                if (this.hitDirection > 0) {
                    this.accumX += 512;
                }
                if (this.hitDirection < 0) {
                    this.accumX -= 512;
                }
                if (this.accumX > i7 || this.accumX < i6) {
                    if (this.hitDirection > 0) {
                        this.hitDirection = -1;
                        this.hitTimer = 300;
                        return;
                    }
                    if (this.hitDirection < 0) {
                        this.hitDirection = 1;
                        this.hitTimer = 300;
                    }
                }
                return;
            }
            this.hitTimer -= GameCanvas.frameTimeMs;
        }
    }

    /**
     * Phase 0 moves the panel left by an eighth of panelWidth per frame to slideStart. Phase 1
     * moves it right at half that speed, at least 1 px, until slideX is 0.
     */
    private void updateSlide() {
        if (!this.slideActive) {
            return;
        }
        int speed = this.panelWidth >> 3;
        if (this.slideState == 0) {
            if (this.slideX > this.slideStart) {
                this.slideX -= speed;
                if (this.slideX <= this.slideStart) {
                    this.slideX = this.slideStart;
                    this.slideState++;
                }
            }
        } else if (this.slideState == 1) {
            int step = speed >> 1;
            if (step < 1) {
                step = 1;
            }
            if (this.slideX < 0) {
                this.slideX += step;
                if (this.slideX > 0) {
                    this.slideX = 0;
                }
            }
        }
        // scrollX cancels any negative slideX + scrollX, and in phase 1 any positive sum too;
        // paintFrame bends the box sides by scrollX.
        if (this.slideX + this.scrollX < 0) {
            this.scrollX += -(this.slideX + this.scrollX);
        }
        if (this.slideState == 1 && this.slideX + this.scrollX > 0) {
            this.scrollX += -(this.slideX + this.scrollX);
        }
        // Once the panel is in place, the title bar drops by half a frame-8 height per frame. The
        // slide ends when both have settled.
        if (this.slideY < this.slideTarget && this.slideState == 1 && this.slideX == 0) {
            this.slideY += readSpriteByte(this.spriteData, 8, 3) >> 1;
            if (this.slideY > this.slideTarget) {
                this.slideY = this.slideTarget;
            }
        }
        if (this.slideState == 1 && this.slideX == 0 && this.slideY == this.slideTarget) {
            this.slideActive = false;
        }
    }

    private void updateParticles() {
        if (!this.particlesOn) {
            return;
        }
        // Every 250 ms, randomInt(3) + 1 new blocks are added until the pool is full. Blocks
        // falling below the screen are respawned, and the others step through their animation
        // frames.
        if (this.particleTimer < 0 && this.particleCount < blockCount) {
            int spawnCount = AssetLoader.randomInt(3) + 1;
            for (int i2 = 0; this.particleCount < blockCount && i2 < spawnCount; i2++) {
                spawnParticle(this.particleCount << 3);
                this.particleCount++;
            }
            this.particleTimer = 250;
        } else if (this.particleTimer >= 0) {
            this.particleTimer -= GameCanvas.frameTimeMs;
        }
        for (int i3 = 0; i3 < this.particleCount; i3++) {
            int i = i3 << 3;
            this.particles[i] += this.particles[i + 4];
            this.particles[i + 1] += this.particles[i + 5];
            if (this.particles[i + 1] > screenHeight) {
                spawnParticle(i);
            } else {
                this.particles[i + 3]++;
                int frames = animationLength(this.particles[i + 2]);
                if (this.particles[i + 3] >= frames) {
                    this.particles[i + 3] = 0;
                }
            }
        }
    }

    /**
     * Measures each flagged column of the current frame's marquee text. The first one wider than
     * its limit minus 6 starts the swing after a 700 ms delay.
     */
    private void checkHits() {
        this.accumX = 0;
        this.hitFlag = false;
        for (int i = 0; i < this.marqueeText[0].length; i++) {
            if (this.hitFlags[i] == 1) {
                try {
                    this.hitValue = measureText(this.marqueeText[this.frameIndex][i], this.dataBytes, this.dataOffset);
                } catch (Exception e) {
                }
                if (this.hitValue > this.hitLimits[i] - 6) {
                    this.hitFlag = true;
                    this.hitThreshold = this.hitLimits[i];
                    this.hitDirection = 1;
                    this.hitTimer = 700;
                    return;
                }
            }
        }
    }

    /**
     * With flag 4, scroll speed builds by one per key step up to ±15 and eases back towards 1
     * without input, so text keeps drifting slowly. Speed is never left at 0.
     */
    final void updateScroll() {
        if ((this.textFlags & 4) > 0) {
            this.scrollVelocity += this.scrollDelta;
            if (this.scrollVelocity == 0) {
                if (this.scrollDelta < 0) {
                    this.scrollVelocity = -1;
                }
                if (this.scrollDelta >= 0) {
                    this.scrollVelocity = 1;
                }
            }
            if (this.scrollVelocity > 15) {
                this.scrollVelocity = 15;
            }
            if (this.scrollVelocity < -15) {
                this.scrollVelocity = -15;
            }
            if (this.scrollDelta == 0) {
                if (this.scrollVelocity > 1) {
                    this.scrollVelocity--;
                }
                if (this.scrollVelocity < 1) {
                    this.scrollVelocity++;
                }
            }
            this.scrollOffsetY += this.scrollVelocity;
        }
        // After the last line has passed the box, scrolling restarts at 0; negative offsets are
        // clamped to 0. scrollDelta is cleared, so only a key press in the current frame counts.
        if (this.scrollOffsetY >= this.wrappedLines.length * this.lineHeight + this.textHeight + (this.lineHeight >> 1)) {
            this.scrollOffsetY = 0;
        }
        if (this.scrollOffsetY < 0) {
            this.scrollOffsetY = 0;
        }
        this.scrollDelta = 0;
    }

    /**
     * Counts visible items and caps the row count at maxRowsEdit, or maxRowsAlt on screen 700,
     * once it exceeds maxRowsNormal. It then moves scrollOffset until the cursor is inside the
     * window.
     */
    private void clampRows() {
        int i = 0;
        for (int i2 = 0; i2 < this.visibleFlags[this.menuIndex].length; i2++) {
            if (this.visibleFlags[this.menuIndex][i2] > 0) {
                i++;
            }
        }
        if (i > this.maxRowsNormal) {
            if (this.screenId != 700 || i >= this.maxRowsAlt) {
                this.visibleRows = this.screenId == 700 ? this.maxRowsAlt : this.maxRowsEdit;
            } else {
                this.visibleRows = i;
            }
        } else {
            this.visibleRows = i;
        }
        // Example: 5 rows, cursor 7 and scrollOffset 1 give scrollOffset 3, so rows 3 to 7 are
        // shown.
        if (this.cursor > (this.scrollOffset + this.visibleRows) - 1) {
            while (this.cursor > (this.scrollOffset + this.visibleRows) - 1) {
                this.scrollOffset++;
            }
        }
        if (this.cursor < this.scrollOffset) {
            while (this.cursor < this.scrollOffset) {
                this.scrollOffset--;
            }
        }
    }
}
