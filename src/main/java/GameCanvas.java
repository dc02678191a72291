/*
 * Runs the game on its own thread: each frame measures the time since the last one, takes the key
 * the event thread left, passes it to the LevelMenu or to the walk over the level's cells,
 * advances the level clock, paints, and sleeps 30 ms. Key events and the frame loop share
 * pressedKey and heldKey under the object's lock. Each line of /lv is a level, and each of its '|'
 * fields is one map row. Progress lives in one record-store record, which writeSave and readSave
 * write and read as ints in the same order. Sounds start through playSound, which keeps the
 * current Player in SoundPlayer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The full-screen canvas: owns the LevelMenu, runs the frame loop, takes the keys and plays the
 * levels of /lv. The level play is a plain stand-in: a walk over a map of cells.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Soft keys are compared as raw key codes, since they have no game action.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    /** Keys 1 3 7 9 0, typed in this order on the main menu, unlock every level. */
    private static final int[] CHEAT_CODE = {KEY_NUM1, KEY_NUM3, KEY_NUM7, KEY_NUM9, KEY_NUM0};
    /** Map cells: wall, floor, coin, spike, exit, and the colour each is drawn in. */
    private static final String TILES = "#.$*x";
    /**
     * Same order as TILES: drawMap finds a cell's colour at the cell's index in TILES.
     */
    private static final int[] TILE_COLOURS = {0x806040, 0x304050, 0xffd000, 0xe02020, 0x20c040};
    /**
     * Images by resource name: filled by loadImage, emptied by clearImageCache.
     */
    private static final Hashtable images = new Hashtable();

    static int screenWidth;
    static int screenHeight;
    /**
     * Milliseconds between the starts of the last two frames, set by run.
     */
    static long frameTimeMs;
    static Image[] currentImages;
    static byte[] currentSpriteData;
    /**
     * 0 when sound is off; applySoundSettings copies it from the menu's sound option.
     */
    static int soundOn;
    static boolean muted;
    static boolean cheatUnlocked;
    static boolean cheatDisabled;
    static String gameUrl;
    static String saveFile = "save";
    /** levelScores[level] = {best time ms, coins}. */
    static int[][] levelScores;

    final LevelMenu menu = new LevelMenu();
    boolean menuMode;
    boolean inLevel;
    boolean mapDrawn;
    boolean running;
    boolean inputBusy;
    boolean cheatMode;
    boolean needsRedraw;
    boolean resumePending;
    boolean flipFlag;
    /**
     * Counts down by each frame's time and goes back to 0 on every fresh press in the menu.
     */
    int repeatTimer;
    int previousKey;
    int currentKey;
    /**
     * How many keys of CHEAT_CODE have been typed in order so far.
     */
    int cheatStep;
    int levelCount;
    int levelNumber;
    /**
     * 0 while the level is played, 1 once the exit is reached, 2 once the lives have run out.
     */
    int levelState;
    int livesLeft;
    int coinsCollected;
    int levelElapsed;
    /**
     * The level a game from the save goes on with; written when a level starts with saving on.
     */
    int savedLevel;
    int totalCoins;
    int totalTime;
    /**
     * One past the highest level finished; it only grows.
     */
    int unlockedLevels;
    int unusedCounter;
    private int pressedKey;
    private int heldKey;
    private String[][] levels;
    /**
     * The current level's cells; a coin taken becomes '.', so the map holds the level as it now
     * stands.
     */
    private char[][] map;
    private int playerX;
    private int playerY;
    private int cellSize;
    private int mapLeft;
    private int mapTop;
    private Image mapImage;
    String popupText;
    private int popupX;
    private int popupY;

    /**
     * The order is needed: the level count sizes levelScores, readSave fills levelScores for every
     * level, and the fonts are made before the menu loads its data.
     */
    GameCanvas() {
        setFullScreenMode(true);
        AssetLoader.canvas = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // NET_Lizard.startApp sets instance before it builds this canvas, so the property can be
        // read here.
        gameUrl = NET_Lizard.instance.getAppProperty("MIDlet-Info-URL");
        this.levels = AssetLoader.loadTable("lv");
        this.levelCount = this.levels.length;
        levelScores = new int[this.levelCount][2];
        readSave();
        LevelMenu.initFonts();
        this.menu.loadMenuData("menu");
        this.menu.init(this);
        this.menu.enterScreen(100);
        this.menuMode = true;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (this.running) {
            long now = System.currentTimeMillis();
            frameTimeMs = now - last;
            last = now;
            // The subtraction narrows the long frame time back into the int timer.
            this.repeatTimer -= frameTimeMs;
            int pressed = takeKey();
            // A fresh press wins; otherwise the key still held is taken again, so holding a key
            // acts every frame.
            this.currentKey = pressed != 0 ? pressed : this.heldKey;
            if (this.menuMode) {
                if (this.currentKey != 0) {
                    // Tells the menu whether this frame began a press or only continues a held
                    // key.
                    menuKey(pressed != 0);
                }
                this.menu.update();
            } else {
                if (pressed != 0) {
                    playKey();
                }
                // The clock stops while a resume waits for a key and once a move this frame has
                // switched to the menu.
                if (this.levelState == 0 && !this.resumePending && !this.menuMode) {
                    this.levelElapsed += frameTimeMs;
                }
            }
            this.previousKey = this.currentKey;
            // exitGame may have run during this frame; the loop then ends without painting.
            if (!this.running) {
                // the frame left the game: its screen is not drawn
                break;
            }
            repaint();
            serviceRepaints();
            pause();
        }
        SoundPlayer.stopSound();
        // destroyApp sets the MIDlet's canvas to null, so after it the loop ends without telling
        // the phone again.
        if (NET_Lizard.instance.canvas == this) {
            // the game left by itself; after the phone's destroyApp the MIDlet is already gone
            NET_Lizard.instance.notifyDestroyed();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Runs on the event thread while run reads the same fields on the game thread, hence the lock.
     */
    protected synchronized void keyPressed(int keyCode) {
        this.pressedKey = keyCode;
        this.heldKey = keyCode;
    }

    protected synchronized void keyReleased(int keyCode) {
        // Releasing some other key leaves the held key in place.
        if (this.heldKey == keyCode) {
            this.heldKey = 0;
        }
    }

    /** The key pressed since the last call, 0 for none; a tap released before the frame still counts. */
    private synchronized int takeKey() {
        int key = this.pressedKey;
        this.pressedKey = 0;
        return key;
    }

    /**
     * getGameAction throws IllegalArgumentException for a code that is not a key; that case counts
     * as no action.
     */
    private int action(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** Select and back act once a press; the four directions repeat while held, unless the menu set inputBusy. */
    private void menuKey(boolean pressed) {
        int key = this.currentKey;
        if (pressed) {
            this.repeatTimer = 0;
            this.inputBusy = false;
            if (key == SOFT_LEFT || action(key) == FIRE) {
                this.menu.onSelect();
                return;
            }
            if (key == SOFT_RIGHT) {
                this.menu.onBack();
                return;
            }
            // The cheat keys count only while screen 200 is shown, and only on a fresh press.
            if (this.menu.screenId == 200) {
                typeCheat(key);
            }
        } else if (this.inputBusy) {
            return;
        }
        // Runs on the frame of a press and on each frame the key is held, so a held direction
        // keeps moving the menu.
        switch (action(key)) {
            case UP:
                this.menu.handleUp();
                break;
            case DOWN:
                this.menu.handleDown();
                break;
            case LEFT:
                this.menu.handleLeft();
                break;
            case RIGHT:
                this.menu.handleRight();
                break;
            default:
                break;
        }
    }

    private void typeCheat(int key) {
        if (key == CHEAT_CODE[this.cheatStep]) {
            this.cheatStep++;
        } else {
            // A wrong key starts over, but if it is the code's first key it already counts: typing
            // 1 3 7 3 leaves 0, then 1 3 7 9 0 reaches 5 and unlocks.
            this.cheatStep = key == CHEAT_CODE[0] ? 1 : 0;
        }
        if (this.cheatStep == CHEAT_CODE.length) {
            cheatUnlocked = true;
            this.menu.enterScreen(200);
        }
    }

    private void playKey() {
        // After a pause the first key only restarts the clock and is not played.
        if (this.resumePending) {
            this.resumePending = false;
            return;
        }
        int action = action(this.currentKey);
        // Either soft key or fire leaves the map for menu screen 700; the level's state stays as
        // it is.
        if (this.currentKey == SOFT_LEFT || this.currentKey == SOFT_RIGHT || action == FIRE) {
            this.menuMode = true;
            this.menu.enterScreen(700);
            return;
        }
        switch (action) {
            case UP:
                move(0, -1);
                break;
            case DOWN:
                move(0, 1);
                break;
            case LEFT:
                move(-1, 0);
                break;
            case RIGHT:
                move(1, 0);
                break;
            default:
                break;
        }
    }

    /**
     * The target cell is read before any bounds test, so a level must border every reachable cell
     * with walls.
     */
    private void move(int dx, int dy) {
        char cell = this.map[this.playerY + dy][this.playerX + dx];
        if (cell == '#') {
            return;
        }
        this.playerX += dx;
        this.playerY += dy;
        switch (cell) {
            case '$':
                this.coinsCollected++;
                // The coin turns into floor so it counts once, and the map image is drawn again
                // without it.
                this.map[this.playerY][this.playerX] = '.';
                this.needsRedraw = true;
                break;
            case '*':
                this.livesLeft--;
                if (this.livesLeft > 0) {
                    // With lives left the level starts again from its '@' with its coins and clock
                    // at zero, and without saving.
                    loadLevel(false, this.levelNumber, false);
                } else {
                    this.levelState = 2;
                    stopGame(810, false);
                }
                break;
            case 'x':
                this.levelState = 1;
                int[] score = levelScores[this.levelNumber];
                // A time of 0 means no record yet; a faster time replaces both time and coins: a
                // best of 65400 ms beaten by 60000 ms stores 60000 and this run's coins.
                if (score[0] == 0 || this.levelElapsed < score[0]) {
                    score[0] = this.levelElapsed;
                    score[1] = this.coinsCollected;
                }
                if (this.unlockedLevels <= this.levelNumber) {
                    this.unlockedLevels = this.levelNumber + 1;
                }
                // A game started from the cheat's level list does not write the save.
                if (!this.cheatMode) {
                    writeSave();
                }
                this.menuMode = true;
                this.menu.enterScreen(800);
                break;
            default:
                break;
        }
    }

    /**
     * Starts the campaign at level 0 with three lives, and saves that as the level to go on with.
     */
    final void startNewGame() {
        this.totalCoins = 0;
        this.totalTime = 0;
        this.livesLeft = 3;
        this.cheatMode = false;
        loadLevel(false, 0, true);
    }

    /** fromSave reads the save and plays its level; a level past the last ends the campaign. */
    final void loadLevel(boolean fromSave, int level, boolean save) {
        if (fromSave) {
            readSave();
            level = this.savedLevel;
        }
        if (level >= this.levelCount) {
            stopGame(900, false);
            return;
        }
        this.levelNumber = level;
        String[] rows = this.levels[level];
        this.map = new char[rows.length][];
        for (int y = 0; y < rows.length; y++) {
            this.map[y] = rows[y].toCharArray();
            // '@' marks the start and becomes floor; the last row holding one sets the start.
            int x = rows[y].indexOf('@');
            if (x >= 0) {
                this.playerX = x;
                this.playerY = y;
                this.map[y][x] = '.';
            }
        }
        this.coinsCollected = 0;
        this.levelElapsed = 0;
        this.levelState = 0;
        this.resumePending = false;
        this.inLevel = true;
        this.menuMode = false;
        this.needsRedraw = true;
        if (save && !this.cheatMode) {
            this.savedLevel = level;
            writeSave();
        }
    }

    /**
     * Drops the map image, so the next level draws its map afresh.
     */
    final void stopGame(int screen, boolean save) {
        if (save) {
            writeSave();
        }
        this.mapDrawn = false;
        this.mapImage = null;
        this.inLevel = false;
        this.menuMode = true;
        this.menu.enterScreen(screen);
    }

    /** Leaves the game for the phone. */
    final void exitGame() {
        this.running = false;
    }

    final void renderMap() {
        this.menuMode = false;
        drawMap();
    }

    private void drawMap() {
        // The top strip keeps one small-font line free for coins and time.
        int hud = LevelMenu.fontSmall.height() + 2;
        int columns = this.map[0].length;
        // Cells are square and as large as both directions allow: a 240 by 320 screen with a 12
        // pixel strip and a map of 12 columns and 10 rows gives min(20, 30) = 20, mapLeft 0 and
        // mapTop 12 + (308 - 200) / 2 = 66.
        this.cellSize = Math.min(screenWidth / columns, (screenHeight - hud) / this.map.length);
        this.mapLeft = (screenWidth - columns * this.cellSize) >> 1;
        this.mapTop = hud + ((screenHeight - hud - this.map.length * this.cellSize) >> 1);
        // The cells are drawn once into this image; each frame copies it and draws only the player
        // and the strip on top.
        this.mapImage = Image.createImage(screenWidth, screenHeight);
        Graphics g = this.mapImage.getGraphics();
        g.setColor(0x101828);
        g.fillRect(0, 0, screenWidth, screenHeight);
        for (int y = 0; y < this.map.length; y++) {
            for (int x = 0; x < this.map[y].length; x++) {
                g.setColor(TILE_COLOURS[TILES.indexOf(this.map[y][x])]);
                // One pixel is left free on the right and bottom of each cell, so the background
                // shows as grid lines.
                g.fillRect(this.mapLeft + x * this.cellSize, this.mapTop + y * this.cellSize, this.cellSize - 1, this.cellSize - 1);
            }
        }
        this.mapDrawn = true;
        this.needsRedraw = false;
    }

    /** The map, the player, and coins, lives and time. */
    final void renderFrame(Graphics g) {
        // Set by loadLevel and by taking a coin, so the map image follows the cells before it is
        // copied.
        if (this.needsRedraw) {
            drawMap();
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(this.mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x40a0ff);
        // The player's square sits 2 pixels inside its cell.
        g.fillRect(this.mapLeft + this.playerX * this.cellSize + 2, this.mapTop + this.playerY * this.cellSize + 2, this.cellSize - 5, this.cellSize - 5);
        for (int i = 0; i < this.livesLeft; i++) {
            // One 6 pixel square a life, from the right edge leftwards, 8 pixels apart.
            g.fillRect(screenWidth - 8 * (i + 1), 3, 6, 6);
        }
        Font font = LevelMenu.fontSmall;
        // The campaign's coins plus those of this level.
        font.drawText(g, new StringBuffer().append('$').append(this.totalCoins + this.coinsCollected).toString(), 2, 1, Graphics.TOP | Graphics.LEFT);
        font.drawText(g, formatElapsed(this.totalTime + this.levelElapsed, true), screenWidth >> 1, 1, Graphics.TOP | Graphics.HCENTER);
    }

    protected void paint(Graphics g) {
        if (this.menuMode) {
            this.menu.paint(g);
        } else {
            renderFrame(g);
        }
        if (this.popupText != null) {
            Font font = LevelMenu.fontSmall;
            int width = font.textWidth(this.popupText) + 8;
            int height = font.height() + 8;
            // The menu's painting may have left a smaller clip, so the popup opens it to the whole
            // screen first.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x203070);
            g.fillRect(this.popupX, this.popupY, width, height);
            g.setColor(0xffffff);
            g.drawRect(this.popupX, this.popupY, width - 1, height - 1);
            font.drawText(g, this.popupText, this.popupX + 4, this.popupY + 4, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Shows text in a box at x, y over the screen and returns after the next key press. */
    final void showDialog(String text, int x, int y) {
        // Runs its own paint loop inside the caller, so the frame that opened the dialog waits
        // until a key ends it.
        this.popupText = text;
        this.popupX = x;
        this.popupY = y;
        // Drops any press already waiting, so only a press made while the box shows closes it.
        takeKey();
        while (this.running && takeKey() == 0) {
            repaint();
            serviceRepaints();
            pause();
        }
        // Keeps the key that closed the box from going on as a held direction in the menu.
        this.inputBusy = true;
    }

    final void clearPopup() {
        this.popupText = null;
    }

    final void applySoundSettings() {
        // The sound setting is the value of option 305 on screen 300.
        soundOn = this.menu.getOptionValue(300, 305);
        if (soundOn == 0) {
            SoundPlayer.stopSound();
        } else {
            playMenuTune();
        }
    }

    /** Starts the menu tune when sound is on. */
    static void playMenuTune() {
        playSound(0);
    }

    /** Plays /s<id>.wav when sound is on: 0 the menu tune, which loops, 3 won, 4 lost. */
    static void playSound(int id) {
        if (soundOn == 0) {
            return;
        }
        // Only one Player plays at a time: the previous one is stopped and closed first.
        SoundPlayer.stopSound();
        try {
            Player player = Manager.createPlayer(GameCanvas.class.getResourceAsStream(new StringBuffer().append("/s").append(id).append(".wav").toString()), "audio/x-wav");
            SoundPlayer.player = player;
            if (id == 0) {
                // -1 loops the menu tune until it is stopped.
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Exception e) {
        }
    }

    final byte[] loadSprite(String name) {
        return AssetLoader.readResource(name);
    }

    /** A sprite table has 7 bytes a frame: x and y in its image, width, height, index into currentImages. */
    static void drawSprite(Graphics g, int x, int y, int frame, int anchor) {
        int i = frame * 7;
        byte[] data = currentSpriteData;
        // Offsets and sizes are read as unsigned bytes, 0 to 255.
        g.drawRegion(currentImages[data[i + 4]], data[i] & 255, data[i + 1] & 255, data[i + 2] & 255, data[i + 3] & 255, 0, x, y, anchor);
    }

    static Image loadImage(String name) {
        Image image = (Image) images.get(name);
        if (image == null) {
            try {
                image = Image.createImage(name);
            } catch (IOException e) {
                throw new RuntimeException(name);
            }
            images.put(name, image);
        }
        return image;
    }

    static void clearImageCache() {
        images.clear();
    }

    static Image copyImage(Image image) {
        return Image.createImage(image);
    }

    /** Dims the rectangle with colour at alpha (0..255): a one-line ARGB tile, drawn down it. */
    static void drawTiledBar(Graphics g, int x, int y, int width, int height, int colour, int alpha) {
        int[] row = new int[width];
        for (int i = 0; i < width; i++) {
            // colour must have a zero top byte: alpha 128 and colour 0x000000 give 0x80000000.
            row[i] = (alpha << 24) | colour;
        }
        Image tile = Image.createRGBImage(row, width, 1, true);
        for (int j = 0; j < height; j++) {
            g.drawImage(tile, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }

    static String padLeft(int value, int width) {
        StringBuffer text = new StringBuffer().append(value);
        while (text.length() < width) {
            // padLeft(5, 2) gives "05"; a value already wide enough is kept as it is.
            text.insert(0, '0');
        }
        return text.toString();
    }

    /** "m:ss", with tenths "m:ss.t". */
    final String formatElapsed(long ms, boolean tenths) {
        // 65400 ms gives 65 seconds, so "1:05", and with tenths 654 % 10 = 4 gives "1:05.4".
        int seconds = (int) (ms / 1000);
        StringBuffer text = new StringBuffer().append(seconds / 60).append(':').append(padLeft(seconds % 60, 2));
        if (tenths) {
            text.append('.').append((int) (ms / 100 % 10));
        }
        return text.toString();
    }

    /**
     * Five ints, then time and coins for each level; readSave reads the same order, so a change
     * here must be made there too.
     */
    private void writeSave() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(this.savedLevel);
            out.writeInt(this.totalCoins);
            out.writeInt(this.totalTime);
            out.writeInt(this.livesLeft);
            out.writeInt(this.unlockedLevels);
            for (int i = 0; i < this.levelCount; i++) {
                out.writeInt(levelScores[i][0]);
                out.writeInt(levelScores[i][1]);
            }
        } catch (IOException e) {
        }
        AssetLoader.writeFile(saveFile, bytes.toByteArray());
    }

    private void readSave() {
        byte[] data = AssetLoader.readFile(saveFile);
        // With no save every field keeps what it already holds.
        if (data == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // A record shorter than expected ends at an EOFException, which is caught, keeping the
        // values read so far.
        try {
            this.savedLevel = in.readInt();
            this.totalCoins = in.readInt();
            this.totalTime = in.readInt();
            this.livesLeft = in.readInt();
            this.unlockedLevels = in.readInt();
            for (int i = 0; i < this.levelCount; i++) {
                levelScores[i][0] = in.readInt();
                levelScores[i][1] = in.readInt();
            }
        } catch (IOException e) {
        }
    }
}
