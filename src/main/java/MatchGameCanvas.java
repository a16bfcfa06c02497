/*
 * Runs a 7×7 match-three puzzle game on a fixed 128×128 layout, together with its menus, tutorial,
 * high-score table, sounds and packed image resources. A dedicated thread executes run, which on
 * each pass applies any pending key through handleKey, advances timers and board phases in update,
 * then repaints; paint draws whatever the byte field state selects and, in the splash and init
 * states, also drives startup. During play the phase field sequences selecting, swapping,
 * clearing, falling and the end-of-board slides, and the start helpers set it while resetting
 * stepTimer, which every animation reads. The board, score, timer and image fields are shared by
 * the key handler, the updater and the painter, and images are loaded and dropped as state moves
 * between menu, play, pause and ending. Scores and the sound switch persist in a record store
 * named soso.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends the Nokia full-screen canvas so the game draws the whole screen, and implements Runnable
 * so start can hand it to its own game-loop thread.
 */
public class MatchGameCanvas extends FullCanvas implements Runnable {

    /**
     * Polled by run at the top of each pass; setting it, from stop or from the exit menu item,
     * ends the loop, after which run calls owner.quit.
     */
    boolean stopped = false;
    /**
     * Top-level screen, one of the STATE_ constants, switched on by handleKey, update and paint;
     * it starts at STATE_SPLASH.
     */
    byte state = 0;
    /**
     * Which menu page is shown while state is STATE_MENU; one of the MENU_ constants.
     */
    byte subState = 0;
    /**
     * Shared selection index whose range depends on the screen: 0–6 on the main menu, 7–8 for the
     * difficulty strip, 1–3 as the help page, 0–2 on the pause menu and for the letter being
     * edited, 0–1 for the records table.
     */
    byte cursor = 0;
    /**
     * Where leaving the records screen goes: 0 back to the menu, 1 to game over (set by endGame),
     * 2 to the ending (set by completeGame).
     */
    byte pendingAction = 0;
    // set when the help screen was opened from the pause menu
    boolean helpFromPause = false;

    /**
     * Timestamp at the start of the current loop pass; frameTime then holds how long the pass took
     * and decides how long run sleeps.
     */
    long frameStart;
    long frameTime;
    /**
     * Number of records found in the store when loadRecords opened it.
     */
    int recordCount;
    /**
     * Top-five table per difficulty, row 0 and row 1, highest first after sortScores; these
     * defaults are overwritten by loadRecords from the store.
     */
    private int[][] scores = {{3000, 2500, 2000, 1500, 1000}, {3000, 2500, 2000, 1500, 1000}};
    /**
     * Names parallel to scores; sortScores swaps them together with their scores.
     */
    private String[][] playerNames = {{"WWW", "WWW", "WWW", "WWW", "WWW"}, {"", "", "", "", ""}};
    /**
     * Letters being edited on the name-entry screen; saveHighScore turns them into the stored
     * name.
     */
    private char[] nameChars = {'W', 'W', 'W'};
    /**
     * Persisted as record 2 exactly as these bytes; only element 0 is read, 1 meaning sound on,
     * and it is flipped with XOR 1.
     */
    private byte[] soundOn = {1, 1};
    private Font font = Font.getDefaultFont();
    private RecordStore recordStore;
    /**
     * Refetched from the Graphics in every paint call; used for the flipped and rotated image
     * draws that plain Graphics cannot do.
     */
    private DirectGraphics directGraphics;
    /**
     * Three [x, y] sparkle positions for the hard-difficulty overlay; an x of 0 marks a sparkle as
     * idle.
     */
    short[][] sparkles = new short[3][2];
    /**
     * Target length of one loop pass in milliseconds; run sleeps away whatever the pass did not
     * use.
     */
    private int frameDelay = 110;
    private Thread gameThread;
    /**
     * Midlet told to quit once the run loop ends.
     */
    private MainMidlet owner;
    private Random random = new Random();
    /**
     * Screen states kept in state. STATE_ERROR is entered when a packed image fails to load, and
     * paint draws nothing for it.
     */
    private final byte STATE_SPLASH = 0;
    private final byte STATE_INIT = 10;
    private final byte STATE_PLAY = 30;
    private final byte STATE_GAME_OVER = 40;
    private final byte STATE_NAME = 50;
    private final byte STATE_MENU = 60;
    private final byte STATE_ENDING = 70;
    private final byte STATE_PAUSE = 80;
    private final byte STATE_LEVEL_START = 110;
    private final byte STATE_ERROR = 99;
    /**
     * Menu pages kept in subState while state is STATE_MENU.
     */
    private final byte MENU_MAIN = 0;
    private final byte MENU_DIFFICULTY = 5;
    private final byte MENU_SOUND = 1;
    private final byte MENU_HELP = 2;
    private final byte MENU_RECORDS = 3;
    private final byte MENU_CREDITS = 4;

    /**
     * Layout is fixed to a 128×128 screen; tiles are 14 px squares, so the 7×7 board covers 98×98
     * px.
     */
    private final int SCREEN_W = 128;
    private final int SCREEN_H = 128;
    private final int CENTER_X = 64;
    private final int CENTER_Y = 64;
    private final int HUD_X = 52;
    private final byte ROW_H = 12;
    private final byte ROW_GAP = 12;
    private final int BOARD_W = 7;
    private final int BOARD_H = 7;
    private final int TILE_W = 14;
    private final int TILE_H = 14;
    private final int FRAME_STEP = 4;
    private final int ANCHOR_TL = Graphics.TOP | Graphics.LEFT;
    /**
     * Grid of cell objects indexed board[row][col], that is board[y][x]. Cells are created once by
     * initBoard and then reused: their code and state are rewritten, and swapTiles exchanges whole
     * objects between two positions.
     */
    StateMachine board[][] = new StateMachine[BOARD_W][BOARD_H];
    /**
     * Free-running frame counter, wrapped to 0 after 1000, used for blink, bob and drift timings.
     */
    private int tick = 0;
    /**
     * Frames since the current phase began. Phase starters set it to 0 and the same update then
     * adds 1, so paint first sees 1; during the splash paint itself counts it.
     */
    private byte stepTimer = 0;
    private byte phase = 0;
    /**
     * Counts updates on the level-start screen; once it passes 15 the board is dealt.
     */
    private short introTicks = 0;
    /**
     * Play phases kept in phase. ENTER slides a new board in, FALL drops tiles one row per step,
     * SWAP and REVERT animate an exchange, CLEAR bursts matched tiles, SELECT and CHOSEN wait for
     * the player, HINT flashes possible moves, NOMATCH and BONUS slide the board out.
     */
    private final byte PHASE_ENTER = 0;
    private final byte PHASE_FALL = 1;
    private final byte PHASE_SWAP = 2;
    private final byte PHASE_CLEAR = 3;
    private final byte PHASE_SELECT = 4;
    private final byte PHASE_CHOSEN = 5;
    private final byte PHASE_HINT = 6;
    private final byte PHASE_NOMATCH = 7;
    private final byte PHASE_BONUS = 8;
    private final byte PHASE_REVERT = 9;
    // wild tile that takes the current animation frame's type
    private final byte TILE_WILD = -1;
    /**
     * Hint charges: resetGame sets 3, key 3 spends one when a move exists, and each bonus
     * threshold crossed in PHASE_CLEAR adds one.
     */
    private byte bombs = 0;
    /**
     * Score shown in the HUD; points first go into pendingScore and drawHud moves them across in
     * steps, while bonusScore gathers the same points toward the next free bomb.
     */
    private int score = 0;
    private int pendingScore = 0;
    private int bonusScore = 0;
    /**
     * Bombs earned from points so far; the next one needs (bonusLevel + 1) × 10000 points in
     * bonusScore.
     */
    private byte bonusLevel = 0;
    /**
     * One entry per cleared run: [0] left x of the popup text, [1] its centre y, both in board
     * pixels, [2] base points, [3] combo multiplier. Only the first popupCount entries are live.
     */
    short[][] scorePopups = new short[64][4];
    int popupCount = 0;
    /**
     * Cascade multiplier: trySwap and the wild-tile path set it to 1, and each settled fall adds 1
     * before the board is rescanned.
     */
    int comboCount;
    /**
     * Per-type counts of tiles cleared this level, indexed by tile code through countClear; a
     * level is won once each type in play reaches level + 2.
     */
    private byte clears0;
    private byte clears1;
    private byte clears2;
    private byte clears3;
    private byte clears4;
    private byte clears5;
    private byte clears6;
    private byte clears7;
    /**
     * 0 or 1, chosen in the difficulty menu; it picks the high-score table, and 1 also shows
     * sparkles and restarts from level 1 after level 15.
     */
    private byte difficulty = 0;
    /**
     * Current level, 1–15 in a real game; 0 marks the tutorial, which stops the countdown and
     * enables the key gating in keyPressed.
     */
    private byte level = 1;
    /**
     * How many tile codes the current level deals: 6, 7 or 8, set by startLevel.
     */
    private byte tileTypes;
    /**
     * Cell under the selection frame; resetGame puts it in the centre, (3, 3).
     */
    private int cursorX = 3;
    private int cursorY = 3;
    /**
     * 0 up, 1 down, 2 left, 3 right; indexes the slide offsets in drawCursor.
     */
    private int swapDirection = 0;
    /**
     * Board cell exchanged with the cursor cell by the current swap.
     */
    private int swapX = 0;
    private int swapY = 0;
    StateMachine swapTemp = new StateMachine();

    /**
     * Indices into the size table of loadImage for the background tile and the corner image.
     */
    private final byte bgImageIndex = 8;
    private final byte cornerImageIndex = 4;
    /**
     * [tile code][variant]: 0 normal, 1 used while clearing or leaving, 2 a 16×16 hint frame, 3 a
     * 10×10 icon for the goal panel; built by loadTileImages.
     */
    private Image[][] tileImages;
    /**
     * [cover 0–7][0 and 1 are alternating frames, 2 an icon], scrolled by drawScrollRow.
     */
    private Image[][] coverImages;
    private Image titleImage, selectorImage, cursorImage, frameImage;
    private Image gameOverImage;
    private Image endingImage, logoImage, menuButton;
    private Image menuBackdrop, headerImage, splashImage;
    /**
     * Loaded by field initialisers when the canvas is constructed and never set to null, so the
     * help, credits, sound and corner drawing work even while menu and game images are unloaded.
     */
    private Image backgroundTile = loadImage(bgImageIndex),
            cornerImage = loadImage(cornerImageIndex), footerImage = loadImage(13);
    /**
     * Cycles through 0 … tileTypes − 1 once per play update; a wild tile is drawn as, and clears,
     * that type.
     */
    private byte animFrame = 0;
    /**
     * True while a wild tile is out; it blocks spawnTopRow from dropping another one.
     */
    private boolean wildDropped = false;
    /**
     * Sprites read from must.pp, addressed through the IMG_ offsets below.
     */
    private Image[] images;
    /**
     * Offsets into images: 0–9 board digits, 10–19 popup digits, 20 the sign drawn between points
     * and multiplier, 21–24 cursor frames, 25–27 burst frames, 28–29 sparkles, 30 goal icon, 31
     * level title, 32 level-clear banner, 33 no-moves banner.
     */
    private final byte IMG_DIGITS = 0x00,
            IMG_POPUP_DIGITS = 10, IMG_TIMES = 20, IMG_GOAL = 30,
            IMG_CURSOR = 21, IMG_BURST = 25, IMG_SPARKLE = 28, IMG_LEVEL = 31,
            IMG_LEVEL_CLEAR = 32, IMG_NO_MOVES = 33;
    private Image playBackground;
    /**
     * Full time bar; timeLeft is capped at this and the bar width scales to it.
     */
    private short maxStepTime = 100;
    /**
     * Remaining time units; one is lost every stepDelay ms while the player can act, and each
     * cleared run adds back 2 units per tile.
     */
    private short timeLeft;
    /**
     * Milliseconds per time unit at the current level, taken from startLevel's table.
     */
    private short stepDelay;
    /**
     * Time of the last time-unit tick; it is advanced by stepDelay rather than reset, so ticks
     * missed during a slow frame are made up on the following frames.
     */
    private long lastStepTime;
    /**
     * Latest key from keyPressed, consumed by run on its next pass; only one key is kept, so a
     * second press before then replaces the first.
     */
    private boolean keyPending = false;
    private int lastKey;
    /**
     * Position in the tutorial script, 0–8.
     */
    int tutorialStep;
    /**
     * Per cover: [0] current centre x, [1] and [2] the x and y offsets of its icon image.
     */
    int[][] coverOffsets = {{0, -4, -9}, {0, -4, -9}, {0, -4, -9}, {0, -4, -9},
        {0, -4, -9}, {0, -4, -9}, {0, -4, -9}, {0, -4, -9}};
    private Sound musicTitle;
    private Sound musicSwap;
    private Sound musicCombo;
    private Sound musicBonus;

    // automatic play: target x, target y, swap key, step
    byte[] autoMove = {0, 0, 0, 0};
    /**
     * Last five keys pressed on the pause screen, newest at index 0, compared element by element
     * with secretCode.
     */
    int[] recentKeys = new int[5];
    int[] secretCode = {KEY_NUM0, KEY_NUM9, KEY_NUM7, KEY_NUM3, KEY_NUM1};
    /**
     * Once set, update plays moves by itself during SELECT and CHOSEN; no code clears it again.
     */
    boolean codeUnlocked = false;

    public MatchGameCanvas(MainMidlet owner) {
        this.owner = owner;
    }

    /**
     * Starts the game loop on a new thread; each call creates another thread running the same
     * loop, so it is meant to be called once.
     */
    public final void start() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Asks the loop to end after its current pass; the thread is not interrupted, so the rest of
     * that pass and its sleep still run.
     */
    public final void stop() {
        this.stopped = true;
        this.gameThread = null;
    }

    /**
     * Run once from paint in STATE_INIT: creates the cells, selects the small system font, builds
     * the tunes, reads the saved scores and sound setting, then shows the main menu.
     */
    private void initGame() {
        initBoard();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        loadSounds();
        loadRecords();
        toMenu();
    }

    /**
     * Fresh game values: score 0, level 1, three bombs and the cursor in the centre.
     */
    private void resetGame() {
        score = 0;
        level = 1;
        bombs = 3;
        cursorX = 3;
        cursorY = 3;
    }

    /**
     * Prepares the counters for the current level: clears the per-type tallies, allows one wild
     * tile, sets the tile variety and the time-bar rate. Example: level 7 gets 7 tile types and
     * stepDelay 900 ms, so a full bar of 100 units lasts 90 s of player time.
     */
    private void startLevel() {
        clears0 = clears1 = clears2 = clears3 = clears4 = clears5 = clears6 = clears7 = 0;
        wildDropped = false;
        if (level <= 5) {
            tileTypes = 6;
        } else if (level <= 10) {
            tileTypes = 7;
        } else {
            tileTypes = 8;
        }
        popupCount = 0;
        stepTimer = 0;
        timeLeft = maxStepTime;
        // Indexed directly by level, so it needs an entry for every level up to 15.
        short[] timeLimits = {1200, 1200, 1150, 1100, 1050, 1000, 950, 900, 850, 800, 750, 700, 650, 600, 550, 500};
        stepDelay = timeLimits[level];
    }

    /**
     * Creates one cell object per board position; later code only rewrites these objects or swaps
     * them around.
     */
    private void initBoard() {
        try {
            int row = 6;
            while (row >= 0) {
                int col = 6;
                while (col >= 0) {
                    board[row][col] = new StateMachine();
                    col--;
                }
                row--;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("inittable");
        }
    }

    /**
     * Deals a board with no ready-made runs but at least one possible move. Every cell is
     * randomised, clearMatches marks any runs, those cells are rerolled and the check repeats
     * until no run is left; if findMatch then sees no move, the whole board is dealt again.
     */
    private void fillBoard() {
        try {
            do {
                int row = 6;
                while (row >= 0) {
                    int col = 6;
                    while (col >= 0) {
                        board[row][col].setCode(randomInt(tileTypes));
                        board[row][col].setResting();
                        col--;
                    }
                    row--;
                }
                while (clearMatches()) {
                    row = 6;
                    while (row >= 0) {
                        int col = 6;
                        while (col >= 0) {
                            // clearMatches leaves the cells of every run marked, so a cell that is
                            // no longer resting is exactly one to reroll.
                            if (!board[row][col].isResting()) {
                                board[row][col].setCode(randomInt(tileTypes));
                                board[row][col].setResting();
                            }
                            col--;
                        }
                        row--;
                    }
                }
            } while (!findMatch(false, false));
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("filltable");
        }
    }

    /**
     * Marks every straight run of three or more equal codes and reports whether any exists,
     * without scoring. A run starting at x is measured by raising run until the cell that far to
     * the right differs, so codes 2, 2, 2, 5 give run 3; cells already marked are skipped so the
     * tail of a found run is not counted again. The vertical pass works the same way down columns.
     */
    private boolean clearMatches() {
        boolean found = false;
        for (int y = 0; y < BOARD_H; y++) {
            for (int x = 0; x < BOARD_W; x++) {
                if (!board[y][x].isClearing()) {
                    int run = 0;
                    do {
                        run++;
                    } while (horizontalRun(x, y, run));
                    if (run >= 3) {
                        found = true;
                        for (int k = 0; k < run; k++) {
                            board[y][x + k].setClearing();
                        }
                    }
                }
            }
        }
        for (int y = 0; y < BOARD_H; y++) {
            for (int x = 0; x < BOARD_W; x++) {
                // Cells marked by the horizontal pass are not empty yet, so a vertical run
                // crossing them is still found.
                if (!board[y][x].isEmpty()) {
                    int run = 0;
                    do {
                        run++;
                    } while (verticalRun(x, y, run));
                    if (run >= 3) {
                        found = true;
                        for (int k = 0; k < run; k++) {
                            if (board[y + k][x] != null) {
                                board[y + k][x].setEmpty();
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * True if any cell is marked for clearing; update uses it after a scan to tell whether a move
     * or cascade produced a run.
     */
    private boolean hasClearingTiles() {
        int row = 6;
        while (row >= 0) {
            int col = 6;
            while (col >= 0) {
                if (board[row][col].isClearing()) {
                    return true;
                }
                col--;
            }
            row--;
        }
        return false;
    }

    /**
     * True while any hole remains, which keeps PHASE_FALL repeating.
     */
    private boolean hasEmptyCells() {
        int row = 6;
        while (row >= 0) {
            int col = 6;
            while (col >= 0) {
                if (board[row][col].isEmpty()) {
                    return true;
                }
                col--;
            }
            row--;
        }
        return false;
    }

    /**
     * Fills each empty top-row cell with a random tile marked as falling, so it is drawn sliding
     * in. Each filled cell has a 1 in 50 chance of becoming the wild tile, but only while no wild
     * tile is out.
     */
    private void spawnTopRow() {
        for (int col = 6; col >= 0; col--) {
            if (board[0][col].isEmpty()) {
                board[0][col].setCode(randomInt(tileTypes));
                if (!wildDropped && randomInt(50) == 0) {
                    wildDropped = true;
                    board[0][col].setCode(TILE_WILD);
                }
                board[0][col].setFalling();
            }
        }
    }

    /**
     * Scoring version of clearMatches used during play: each run found adds a popup and points
     * through addScore. A last pass turns every cell touched by either pass into a clearing cell
     * and counts it once, so a tile shared by a horizontal and a vertical run scores in both runs
     * but adds one to its type's tally.
     */
    private void scanMatches() {
        // Popups describe only the runs of this scan.
        popupCount = 0;
        for (int y = 0; y < BOARD_H; y++) {
            for (int x = 0; x < BOARD_W; x++) {
                if (!board[y][x].isClearing()) {
                    int run = 0;
                    do {
                        run++;
                    } while (horizontalRun(x, y, run));
                    if (run >= 3) {
                        for (int k = 0; k < run; k++) {
                            board[y][x + k].setClearing();
                        }
                        addScore(x, y, run, true);
                    }
                }
            }
        }
        for (int y = 0; y < BOARD_H; y++) {
            for (int x = 0; x < BOARD_W; x++) {
                if (!board[y][x].isEmpty()) {
                    int run = 0;
                    do {
                        run++;
                    } while (verticalRun(x, y, run));
                    if (run >= 3) {
                        for (int k = 0; k < run; k++) {
                            if (board[y + k][x] != null) {
                                board[y + k][x].setEmpty();
                            }
                        }
                        addScore(x, y, run, false);
                    }
                }
            }
        }
        for (int y = 0; y < BOARD_H; y++) {
            for (int x = 0; x < BOARD_W; x++) {
                if (!board[y][x].isResting()) {
                    board[y][x].setClearing();
                    countClear(board[y][x].code);
                }
            }
        }
    }

    /**
     * Records one run's popup and adds its points. Base points are 10 × level × 2^(run − 2),
     * multiplied by comboCount when added; level 3, run 4, combo 2 gives base 120 and adds 240.
     * For a run of 1, as the wild-tile path passes, power gets exponent −1 and returns 1, so each
     * tile is worth 10 × level. Each call also returns 2 time units per tile, capped at
     * maxStepTime.
     */
    private void addScore(int x, int y, int run, boolean horizontal) {
        scorePopups[popupCount][2] = (short) (10 * level * power(2, run - 2));
        scorePopups[popupCount][3] = (short) comboCount;
        // Width of the popup text in 6-px glyphs: the base digits plus two more for the sign and
        // multiplier when the combo exceeds 1; used to centre the text.
        int digits = ("" + scorePopups[popupCount][2]).length() + (scorePopups[popupCount][3] > 1 ? 2 : 0);
        if (horizontal) {
            // Centre of the run in board pixels, 7 being half a tile. Example: a horizontal run of
            // 4 at x 1 gives 14 + 28 = 42, and centring 5 glyphs then moves it left by 15 to 27.
            scorePopups[popupCount][0] = (short) (x * TILE_W + TILE_W * run / 2);
            scorePopups[popupCount][1] = (short) (y * TILE_H + 7);
        } else {
            scorePopups[popupCount][0] = (short) (x * TILE_W + 7);
            scorePopups[popupCount][1] = (short) (y * TILE_H + TILE_H * run / 2);
        }
        scorePopups[popupCount][0] -= digits * 6 / 2;
        pendingScore += scorePopups[popupCount][2] * comboCount;
        bonusScore += scorePopups[popupCount][2] * comboCount;
        popupCount++;
        timeLeft += run * 2;
        if (timeLeft > maxStepTime) {
            timeLeft = maxStepTime;
        }
    }

    /**
     * Draws each live popup as digit images 6 px apart from its stored left x, followed, when its
     * combo exceeds 1, by the sign and the combo digits.
     */
    private void drawScorePopups(Graphics graphics) {
        String text = "";
        for (int idx = 0; idx < popupCount; idx++) {
            int drawX = scorePopups[idx][0];
            text = "" + scorePopups[idx][2];
            int len = text.length();
            for (int k = 0; k < len; k++) {
                int digit = Integer.parseInt(text.substring(k, k + 1));
                graphics.drawImage(images[IMG_POPUP_DIGITS + digit], drawX,
                        scorePopups[idx][1], Graphics.VCENTER | Graphics.LEFT);
                drawX += 6;
            }
            if (scorePopups[idx][3] > 1) {
                graphics.drawImage(images[IMG_TIMES], drawX,
                        scorePopups[idx][1], Graphics.VCENTER | Graphics.LEFT);
                drawX += 6;
                text = "" + scorePopups[idx][3];
                for (int pos = text.length(); pos > 0; pos--) {
                    int digit = Integer.parseInt(text.substring(pos - 1,
                            pos));
                    graphics.drawImage(images[IMG_POPUP_DIGITS + digit], drawX,
                            scorePopups[idx][1], Graphics.VCENTER | Graphics.LEFT);
                    drawX += 6;
                }
            }
        }
    }

    /**
     * Integer power by repeated multiplication; any exponent of 0 or below returns 1.
     */
    private int power(int baseValue, int exponent) {
        int result = 1;
        for (int k = 0; k < exponent; k++) {
            result *= baseValue;
        }
        return result;
    }

    /**
     * Compares the codes of two cells; any coordinate off the 7×7 board gives false, which lets
     * callers probe runs and move patterns past the edges without checks of their own.
     */
    private boolean sameTileType(int x1, int y1, int x2, int y2) {
        if (x1 >= 0 && x1 < BOARD_W && y1 >= 0 && y1 < BOARD_H && x2 >= 0 && x2 < BOARD_W
                && y2 >= 0 && y2 < BOARD_H) {
            return board[y1][x1].code == board[y2][x2].code;
        }
        return false;
    }

    /**
     * True when the cell len places to the right has the same code as (x, y).
     */
    private boolean horizontalRun(int x, int y, int len) {
        return sameTileType(x, y, x + len, y);
    }

    /**
     * True when the cell len places below has the same code as (x, y).
     */
    private boolean verticalRun(int x, int y, int len) {
        return sameTileType(x, y, x, y + len);
    }

    /**
     * Game loop: applies the pending key, advances state, repaints, then sleeps so each pass lasts
     * about frameDelay ms; a slower pass gets no sleep. Whether the loop ends through stopped or
     * through an interrupt, the midlet is told to quit afterwards.
     */
    public void run() {
        try {
            while (!this.stopped) {
                this.frameStart = now();
                if (this.keyPending) {
                    this.handleKey();
                    this.keyPending = false;
                }
                this.update();
                this.repaint();
                // Forces the requested paint to complete before the pass is timed.
                this.serviceRepaints();
                this.frameTime = now() - this.frameStart;
                if (this.frameTime < this.frameDelay) {
                    Thread.sleep(this.frameDelay - this.frameTime);
                }
            }
        } catch (InterruptedException ex) {
            System.out.println("Runnable is Exception:" + ex.getMessage());
            ex.printStackTrace();
        }
        this.owner.quit();
    }

    /**
     * Stores the key for the loop and feeds the pause-screen code check. In the tutorial, while
     * the player can act, each step accepts only its expected key, either the keypad digit or the
     * matching navigation code, and cancels any other by clearing keyPending; a correct key
     * advances tutorialStep and then still reaches handleKey. Key -7 is never gated. update's
     * automatic play calls this method too.
     */
    protected final void keyPressed(int key) {
        this.keyPending = true;
        this.lastKey = key;
        checkSecretCode(key);
        if (state == STATE_PLAY && level == 0 && key != -7 && (phase == PHASE_CHOSEN
                || phase == PHASE_SELECT)) {
            // The script follows the fixed tutorial board: from (3, 3) up and left reach (2, 2),
            // swapping it left puts a 0 under the two 0s of column 1, two steps right then reach
            // the wild tile at (4, 2) for key 5, and key 3 asks for a hint.
            switch (tutorialStep) {
                case 0:
                    if (key == -1 || key == KEY_NUM2) {
                        tutorialStep++;
                        break;
                    }
                    this.keyPending = false;
                    break;
                case 1:
                    if (key == -3 || key == KEY_NUM4) {
                        tutorialStep++;
                        break;
                    }
                    this.keyPending = false;
                    break;
                case 2:
                    if (key == KEY_NUM5 || key == -6 || key == -5) {
                        tutorialStep++;
                        break;
                    }
                    this.keyPending = false;
                    break;
                case 3:
                    if (key == -3 || key == KEY_NUM4) {
                        tutorialStep++;
                        break;
                    }
                    this.keyPending = false;
                    break;
                case 4:
                    if (key == -4 || key == KEY_NUM6) {
                        tutorialStep++;
                        break;
                    }
                    this.keyPending = false;
                    break;
                case 5:
                    if (key == -4 || key == KEY_NUM6) {
                        tutorialStep++;
                        break;
                    }
                    this.keyPending = false;
                    break;
                case 6:
                    if (key == KEY_NUM5 || key == -6 || key == -5) {
                        tutorialStep++;
                        break;
                    }
                    this.keyPending = false;
                    break;
                case 7:
                    if (key == KEY_NUM3) {
                        tutorialStep++;
                        break;
                    }
                    this.keyPending = false;
                    break;
                // Any key after the last step leaves the tutorial for the menu, dropping game and
                // pause images first.
                case 8:
                    releaseGameImages();
                    releasePauseImages();
                    toMenu();
                    this.frameTime = now();
            }

        }
    }

    protected final void keyReleased(int key) {
    }

    /**
     * Applies lastKey to the current state; runs on the loop thread before update. Codes -1 to -4
     * pair with keys 2, 8, 4 and 6 as up, down, left and right, -5 pairs with 5, -6 confirms or
     * pauses, and -7 backs out of sub-screens.
     */
    private final void handleKey() {
        switch (state) {
            case STATE_PLAY:
                if (phase == PHASE_SELECT) {
                    if (lastKey == -3 || lastKey == KEY_NUM4) {
                        moveCursor(-1, 0);
                    } else if (lastKey == -4 || lastKey == KEY_NUM6) {
                        moveCursor(1, 0);
                    } else if (lastKey == -1 || lastKey == KEY_NUM2) {
                        moveCursor(0, -1);
                    } else if (lastKey == -2 || lastKey == KEY_NUM8) {
                        moveCursor(0, 1);
                    } else if (lastKey == -5 || lastKey == KEY_NUM5) {
                        // Selecting the wild tile clears it and every tile whose code equals the
                        // current animFrame, the type it is displayed as; each such tile scores as
                        // a one-tile run at combo 1, and another wild tile may now drop.
                        if (board[cursorY][cursorX].code == TILE_WILD) {
                            comboCount = 1;
                            wildDropped = false;
                            board[cursorY][cursorX].setClearing();
                            for (int row = 0; row < BOARD_H; row++) {
                                for (int col = 0; col < BOARD_W; col++) {
                                    if (board[row][col].code == animFrame) {
                                        board[row][col].setClearing();
                                        addScore(col, row, 1, true);
                                        countClear(board[row][col].code);
                                    }
                                }
                            }
                            startClear();
                        } else {
                            // Any other tile is picked up; the next direction key swaps it.
                            startChosen();
                        }
                    }
                } else if (phase == PHASE_CHOSEN) {
                    if (lastKey == -3 || lastKey == KEY_NUM4) {
                        trySwap(-1, 0);
                    } else if (lastKey == -4 || lastKey == KEY_NUM6) {
                        trySwap(1, 0);
                    } else if (lastKey == -1 || lastKey == KEY_NUM2) {
                        trySwap(0, -1);
                    } else if (lastKey == -2 || lastKey == KEY_NUM8) {
                        trySwap(0, 1);
                    } else if (lastKey == -6 || lastKey == -5 || lastKey == KEY_NUM5) {
                        // 5, -5 or -6 put the tile down; -6 also opens the pause screen below.
                        startSelect();
                    }
                }
                // Key 3 spends a bomb only when findMatch finds at least one move; findMatch(true,
                // …) marks the cells of every possible move as hinted for PHASE_HINT to flash.
                if (lastKey == Canvas.KEY_NUM3 && (phase == PHASE_SELECT
                        || phase == PHASE_CHOSEN) && bombs > 0 && findMatch(true, false)) {
                    startHint();
                    bombs--;
                }
                // * toggles sound in any phase and saves the setting straight away.
                if (lastKey == Canvas.KEY_STAR) {
                    soundOn[0] ^= 1;
                    saveSoundSetting();
                }
                // -6 pauses from any phase; update has no logic for STATE_PAUSE, so animations and
                // the countdown stay frozen until resumePlay.
                if (lastKey == -6) {
                    loadPauseImages();
                    cursor = 0;
                    state = STATE_PAUSE;
                    this.frameTime = now();
                }
                break;
            case STATE_GAME_OVER:
                if (lastKey == -6) {
                    gameOverImage = null;
                    toMenu();
                }
                break;
            // Left and right move between the three letters with wrap-around; -6 saves and shows
            // the records; any other key goes to nextLetter, which ignores keys outside 2–9.
            case STATE_NAME:
                if (lastKey == -3) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = 2;
                    }
                } else if (lastKey == -4) {
                    cursor++;
                    if (cursor > 2) {
                        cursor = 0;
                    }
                } else if (lastKey == -6) {
                    saveHighScore();
                    toRecords();
                } else {
                    nameChars[cursor] = nextLetter(lastKey,
                            nameChars[cursor]);
                }
                break;
            case STATE_MENU: // 60
                // Each key handled in any menu page restarts the title tune when sound is on.
                playSound(musicTitle);
                switch (subState) {
                    // Main menu items by cursor: 0 play (opens the difficulty choice), 1 tutorial,
                    // 2 sound, 3 records, 4 help, 5 credits, 6 exit.
                    case MENU_MAIN:
                        if (lastKey == Canvas.KEY_NUM4 || lastKey == -3) {
                            cursor--;
                            if (cursor < 0) {
                                cursor = 6;
                            }
                        } else if (lastKey == Canvas.KEY_NUM6 || lastKey == -4) {
                            cursor++;
                            if (cursor > 6) {
                                cursor = 0;
                            }
                        } else if (lastKey == -6) {
                            switch (cursor) {
                                case 0:
                                    subState = MENU_DIFFICULTY;
                                    // Selector strips 7 and 8 name the two difficulties, so cursor
                                    // is kept at difficulty + 7.
                                    cursor = 7;
                                    difficulty = 0;
                                    break;
                                case 1:
                                    // The tutorial reuses the normal game setup, so startLevel
                                    // works with level 1 for its tile count and time rate before
                                    // level is overridden to 0, and a fixed board replaces the
                                    // random deal.
                                    releaseMenuImages();
                                    loadGameImages();
                                    resetGame();
                                    startLevel();
                                    level = 0;
                                    tutorialStep = 0;
                                    // 设置教程局面
                                    byte[][] setup = {
                                        {3, 0, 4, 5, 1, 2, 3},
                                        {4, 0, 5, 1, 2, 3, 4},
                                        {5, 1, 0, 2, TILE_WILD, 4, 5},
                                        {1, 3, 2, 5, 4, 1, 2},
                                        {3, 4, 1, 3, 5, 2, 1},
                                        {4, 5, 3, 1, 2, 4, 3},
                                        {2, 2, 3, 2, 4, 5, 4}};
                                    for (int row = 6; row >= 0; row--) {
                                        for (int col = 6; col >= 0; col--) {
                                            board[row][col].setCode(setup[row][col]);
                                            board[row][col].setResting();
                                        }
                                    }
                                    // Goes straight to SELECT, skipping the level-start screen and
                                    // the board slide.
                                    state = STATE_PLAY;
                                    startSelect();
                                    break;
                                case 2:
                                    subState = MENU_SOUND;
                                    break;
                                case 3:
                                    toRecords();
                                    break;
                                case 4:
                                    subState = MENU_HELP;
                                    cursor = 1;
                                    break;
                                case 5:
                                    subState = MENU_CREDITS;
                                    break;
                                case 6:
                                    // Ends the loop; run then calls owner.quit.
                                    this.stopped = true;
                                    break;
                            }
                        }
                        break;
                    case MENU_SOUND:
                        // Any horizontal key flips the setting; it is saved only when leaving with
                        // -7.
                        if (lastKey == Canvas.KEY_NUM4 || lastKey == -3 || lastKey == Canvas.KEY_NUM6 || lastKey == -4) {
                            soundOn[0] ^= 1;
                        } else if (lastKey == -7) {
                            saveSoundSetting();
                            toMenu();
                        }
                        break;
                    case MENU_HELP:
                        // Help pages run 1–3 and wrap in both directions.
                        if (lastKey == Canvas.KEY_NUM2 || lastKey == -1) {
                            cursor--;
                            if (cursor == 0) {
                                cursor = 3;
                            }
                        } else if (lastKey == Canvas.KEY_NUM8 || lastKey == -2) {
                            cursor++;
                            if (cursor == 4) {
                                cursor = 1;
                            }
                        } else if (lastKey == -7) {
                            if (helpFromPause) {
                                cursor = 0;
                                state = STATE_PAUSE;
                            } else {
                                toMenu();
                            }
                            helpFromPause = false;
                        }
                        break;
                    case MENU_RECORDS:
                        if (lastKey == Canvas.KEY_NUM4 || lastKey == -3 || lastKey == Canvas.KEY_NUM6 || lastKey == -4) {
                            // cursor 0 or 1 chooses which difficulty's table is shown.
                            cursor ^= 1;
                        } else if (lastKey == -6) {
                            // -6 continues to wherever pendingAction points, so after a new high
                            // score the game-over or ending screen still follows.
                            try {
                                logoImage = null;
                                if (pendingAction == 0) {
                                    toMenu();
                                } else if (pendingAction == 1) {
                                    toGameOver();
                                } else if (pendingAction == 2) {
                                    toEnding();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        break;
                    case MENU_CREDITS:
                        if (lastKey == -7) {
                            toMenu();
                        }
                        break;
                    case MENU_DIFFICULTY:
                        // -6 starts a real game at level 1 through the level-start screen, which
                        // deals the first board.
                        if (lastKey == Canvas.KEY_NUM4 || lastKey == -3 || lastKey == Canvas.KEY_NUM6 || lastKey == -4) {
                            difficulty ^= 1;
                            cursor = (byte) (difficulty + 7);
                        } else if (lastKey == -6) {
                            releaseMenuImages();
                            loadGameImages();
                            resetGame();
                            startLevel();
                            state = STATE_LEVEL_START;
                        } else if (lastKey == -7) {
                            subState = MENU_MAIN;
                            cursor = 0;
                        }
                        break;
                }
                break;
            case STATE_ENDING:
                // Leaving the ending drops its images, including the covers with icons, so toMenu
                // reloads the menu cover set.
                if (lastKey == -7) {
                    headerImage = null;
                    endingImage = null;
                    coverImages = null;
                    toMenu();
                }
                break;
            case STATE_PAUSE:// 80
                // Pause rows: 0 resume, 1 help, 2 quit to the menu.
                if (lastKey == Canvas.KEY_NUM2 || lastKey == -1) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = 2;
                    }
                } else if (lastKey == Canvas.KEY_NUM8 || lastKey == -2) {
                    cursor++;
                    if (cursor > 2) {
                        cursor = 0;
                    }
                } else if (lastKey == -6 || lastKey == -5 || lastKey == KEY_NUM5) {
                    if (cursor == 0) {
                        resumePlay();
                    } else if (cursor == 1) {
                        // Help is shown as a menu page while game images stay loaded;
                        // helpFromPause makes -7 return here instead of to the main menu.
                        helpFromPause = true;
                        cursor = 1;
                        state = STATE_MENU;
                        subState = MENU_HELP;
                    } else if (cursor == 2) {
                        releaseGameImages();
                        releasePauseImages();
                        toMenu();
                        this.frameTime = now();
                    }
                } else if (lastKey == -7) {
                    resumePlay();
                }
                break;
        }
    }

    /**
     * Restarts the countdown clock from now so time spent paused is not charged.
     */
    private void resumePlay() {
        state = STATE_PLAY;
        lastStepTime = now();
    }

    /**
     * Menu images must be loaded before layoutCoverRow, which reads the cover widths.
     */
    private void toMenu() {
        loadMenuImages();
        layoutCoverRow();
        state = STATE_MENU;
        subState = MENU_MAIN;
        cursor = 0;
        pendingAction = 0;
    }

    /**
     * Takes the level-clear banner reference out of images before releaseGameImages drops the
     * array, then loads the ending art and the full cover set with icons.
     */
    private void toEnding() {
        headerImage = images[IMG_LEVEL_CLEAR];
        releaseGameImages();
        endingImage = loadImage(11);
        loadCoverImages(3);
        state = STATE_ENDING;
    }

    /**
     * Drops game images and loads the game-over picture.
     */
    private void toGameOver() {
        releaseGameImages();
        gameOverImage = loadImage(7);
        state = STATE_GAME_OVER;
    }

    /**
     * Shows the high-score page for the difficulty just played, loading the selector and arrow
     * images if missing.
     */
    private void toRecords() {
        titleImage = null;
        logoImage = loadImage(5);
        if (selectorImage == null) {
            selectorImage = loadImage(12);
        }
        if (cursorImage == null) {
            cursorImage = loadImage(14);
        }
        state = STATE_MENU;
        subState = MENU_RECORDS;
        cursor = difficulty;
    }

    /**
     * Adds one to the tally for codes 0–7; any other code, the wild tile included, is not counted.
     */
    private void countClear(int type) {
        switch (type) {
            case 0:
                clears0++;
                break;
            case 1:
                clears1++;
                break;
            case 2:
                clears2++;
                break;
            case 3:
                clears3++;
                break;
            case 4:
                clears4++;
                break;
            case 5:
                clears5++;
                break;
            case 6:
                clears6++;
                break;
            case 7:
                clears7++;
                break;
        }
    }

    /**
     * Advances play by one frame: automatic play when unlocked, then the phase logic, then
     * stepTimer, animFrame and the countdown. On the level-start screen it only counts introTicks
     * before dealing a board; other states get nothing here beyond tick.
     */
    public void update() {
        switch (state) {
            case STATE_PLAY:
                if (codeUnlocked && (phase == PHASE_CHOSEN || phase == PHASE_SELECT)) {
                    // Step 0 stores a move's cell and swap key through findMatch; step 1 sends one
                    // cursor key per frame toward that cell and presses 5 on arrival; step 2 sends
                    // the swap key. Each synthetic key is handled on the next loop pass.
                    if (autoMove[3] == 0) {
                        findMatch(false, true);
                        autoMove[3] = 1;
                    } else if (autoMove[3] == 1) {
                        if (cursorX > autoMove[0]) {
                            keyPressed(-3);
                        } else if (cursorX < autoMove[0]) {
                            keyPressed(-4);
                        } else if (cursorY > autoMove[1]) {
                            keyPressed(-1);
                        } else if (cursorY < autoMove[1]) {
                            keyPressed(-2);
                        } else {
                            keyPressed(KEY_NUM5);
                            autoMove[3] = 2;
                        }
                    } else if (autoMove[3] == 2) {
                        keyPressed(autoMove[2]);
                        autoMove[3] = 0;
                    }
                }
                switch (phase) {
                    case PHASE_ENTER:
                        // The board has slid in; hand control to the player.
                        if (stepTimer > 4) {
                            startSelect();
                        }
                        break;

                    // After the slide frames, falling tiles settle. If holes remain, everything
                    // drops another row; otherwise the cascade level rises and the board is
                    // rescanned, so new runs clear, a finished level goes to the bonus, a board
                    // with moves returns to SELECT and a board without any is replaced.
                    case PHASE_FALL:
                        if (stepTimer > 1) {
                            int row = 6;
                            while (row >= 0) {
                                int col = 6;
                                while (col >= 0) {
                                    if (board[row][col].isFalling()) {
                                        board[row][col].setResting();
                                    }
                                    col--;
                                }
                                row--;
                            }
                            if (hasEmptyCells()) {
                                startFalling();
                            } else {
                                comboCount++;
                                scanMatches();
                                if (hasClearingTiles()) {
                                    startClear();
                                } else if (level != 0 && levelComplete()) {
                                    startBonus();
                                } else if (findMatch(false, false)) {
                                    startSelect();
                                } else {
                                    startNoMatch();
                                }
                            }
                        }
                        break;

                    case PHASE_SWAP:
                        // The cells are exchanged only after the slide animation; if the new
                        // layout makes no run, REVERT slides them back.
                        if (stepTimer > 2) {
                            swapTiles(cursorX, cursorY, swapX, swapY);
                            scanMatches();
                            if (hasClearingTiles()) {
                                startClear();
                            } else {
                                startRevert(); // 恢复非法交换
                            }
                        }
                        break;

                    case PHASE_CLEAR:
                        // Cleared cells become holes and every other cell is reset to resting; at
                        // most one bonus bomb is awarded per clear. Example: with bonusLevel 0,
                        // bonusScore 10450 becomes 450 and the next bomb needs 20000.
                        if (stepTimer > 4) {
                            int row = 6;
                            while (row >= 0) {
                                int col = 6;
                                while (col >= 0) {
                                    if (board[row][col].isClearing()) {
                                        board[row][col].setEmpty();
                                    } else {
                                        board[row][col].setResting();
                                    }
                                    col--;
                                }
                                row--;
                            }
                            if (bonusScore >= (bonusLevel + 1) * 10000) {
                                bonusScore -= (bonusLevel + 1) * 10000;
                                bombs++;
                                bonusLevel++;
                            }
                            startFalling();
                        }
                        break;

                    case PHASE_HINT:
                        // After the flashing, every cell is reset to resting, which removes the
                        // hint marks.
                        if (stepTimer > 8) {
                            startSelect();
                            for (int row = 0; row < BOARD_H; row++) {
                                for (int col = 0; col < BOARD_W; col++) {
                                    board[row][col].setResting();
                                }
                            }
                        }
                        break;

                    case PHASE_NOMATCH:
                        if (stepTimer > 5) {
                            startNewBoard();
                        }
                        break;

                    case PHASE_BONUS:
                        // After level 15, easy play ends through completeGame and level then
                        // becomes 16, so no new level starts; hard play sets level to 0 so the
                        // increment restarts it at level 1, keeping score and bombs.
                        if (stepTimer > 8) {
                            if (level == 15) {
                                if (difficulty == 0) {
                                    completeGame();
                                } // show ending score
                                else if (difficulty == 1) {
                                    level = 0;
                                }
                            }
                            level++;
                            if (level <= 15) {
                                startLevel();
                                state = STATE_LEVEL_START;
                            }
                        }
                        break;

                    case PHASE_REVERT:
                        // Swaps the pair back once the return slide is done.
                        if (stepTimer > 2) {
                            swapTiles(cursorX, cursorY, swapX, swapY);
                            startSelect();
                        }
                        break;
                }

                // Counted after the phase logic, so a phase started this frame ends the frame at
                // 1.
                stepTimer++;
                animFrame++;
                if (animFrame >= tileTypes) {
                    animFrame = 0;
                }
                // The countdown runs only while the player can act and never in the tutorial;
                // reaching 0 ends the game.
                if (now() - lastStepTime > stepDelay) {
                    lastStepTime += stepDelay;
                    if (phase != PHASE_NOMATCH && phase != PHASE_ENTER && phase != PHASE_FALL && level != 0) {
                        timeLeft--;
                        if (timeLeft <= 0) {
                            endGame();
                        }
                    }
                }
                break;
            case STATE_LEVEL_START: // 110
                introTicks++;
                if (introTicks > 15) {
                    introTicks = 0;
                    lastStepTime = now();
                    state = STATE_PLAY;
                    startNewBoard();
                }
                break;
        }

        tick++;
        if (tick > 1000) {
            tick = 0;
        }
    }

    /**
     * Exchanges the two cell objects rather than their codes, then resets both positions to
     * resting; the reset uses the cursor and swap fields, which both callers also pass as the
     * arguments.
     */
    private void swapTiles(int x1, int y1, int x2, int y2) {
        swapTemp = board[y1][x1];
        board[y1][x1] = board[y2][x2];
        board[y2][x2] = swapTemp;
        board[cursorY][cursorX].setResting();
        board[swapY][swapX].setResting();
    }

    /**
     * Draws the current state. Splash and init also advance startup here: the splash shows for six
     * paints counted in stepTimer, then INIT runs initGame on the paint call. An exception while
     * drawing is printed and the frame is left unfinished rather than stopping the loop.
     */
    public void paint(Graphics graphics) {
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setFont(font);
        try {
            switch (state) {
                case STATE_SPLASH: // 0
                    if (stepTimer == 0) {
                        loadLogo();
                    }
                    if (stepTimer < 6) {
                        graphics.drawImage(splashImage, CENTER_X, CENTER_Y, Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        state = STATE_INIT;
                    }
                    stepTimer++;
                    break;
                case STATE_INIT:
                    splashImage = null;
                    initGame();
                    break;
                case STATE_PLAY:
                    drawPlayBackground(graphics);
                    drawHud(graphics);
                    // The board is drawn with its origin at (4, 20) inside a clip window; in ENTER
                    // it starts 98 px higher and moves down 19 px per frame, in NOMATCH and BONUS
                    // it moves down out of the window.
                    graphics.setClip(0, 16, 106, 106);
                    graphics.translate(4, 20);
                    if (phase == PHASE_ENTER) {
                        graphics.translate(0, -98 + stepTimer * 19);
                    } else if (phase == PHASE_NOMATCH || phase == PHASE_BONUS) {
                        graphics.translate(0, stepTimer * 19);
                    }
                    drawBoard(graphics);
                    // Clip coordinates are translated too, so (-4, -20) restores the full screen
                    // for popups and the cursor.
                    graphics.setClip(-4, -20, SCREEN_W, SCREEN_H);
                    // Popups appear from the second clear frame, alongside the burst.
                    if (phase == PHASE_CLEAR && stepTimer > 1) {
                        drawScorePopups(graphics);
                    }
                    drawCursor(graphics);
                    // Undoes all translation, whatever its amount, before the screen-space
                    // overlays.
                    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                    if (difficulty == 1) {
                        drawSparkles(graphics);
                    }
                    if (phase == PHASE_BONUS) {
                        // The banner is clipped to half its width, centred on x 52; drawing it
                        // shifted left by half its width plus 2 px puts its right half in that
                        // window.
                        int bx = 52 - images[IMG_LEVEL_CLEAR].getWidth() / 4;
                        int by = (SCREEN_H - images[IMG_LEVEL_CLEAR].getHeight()) / 2;
                        graphics.setClip(bx, by,
                                images[IMG_LEVEL_CLEAR].getWidth() / 2,
                                images[IMG_LEVEL_CLEAR].getHeight());
                        graphics.drawImage(images[IMG_LEVEL_CLEAR],
                                bx - images[IMG_LEVEL_CLEAR].getWidth() / 2 - 2,
                                by, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                    } else if (phase == PHASE_NOMATCH) {
                        graphics.drawImage(images[IMG_NO_MOVES], 52, CENTER_Y, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    // The tutorial panel is drawn last, over the board.
                    if (level == 0) {
                        drawTutorial(graphics);
                    }
                    break;

                case STATE_GAME_OVER:
                    graphics.setColor(10670546);
                    graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
                    graphics.drawImage(gameOverImage, CENTER_X, CENTER_Y, Graphics.VCENTER | Graphics.HCENTER);
                    drawFooterBlink(graphics);
                    break;
                case STATE_NAME:
                    drawNameEntry(graphics);
                    drawFooterBlink(graphics);
                    break;
                case STATE_MENU:
                    switch (subState) {
                        // Main menu and difficulty choice share the title screen; only the
                        // selector strip and the corner image differ.
                        case MENU_MAIN: // 0
                            graphics.drawImage(titleImage, 0, 0, ANCHOR_TL);
                            drawScrollRow(graphics, false);
                            drawSelector(graphics, CENTER_X, 115);
                            drawFooterBlink(graphics);
                            break;
                        case MENU_SOUND: // 1
                            drawSoundToggle(graphics);
                            drawCorner(graphics);
                            break;
                        case MENU_HELP: // 2
                            drawHelp(graphics, 25, 15, 6);
                            drawCorner(graphics);
                            break;
                        case MENU_RECORDS: // 3
                            drawRecords(graphics, 26, 23, 113, 21);
                            drawFooterBlink(graphics);
                            break;
                        case MENU_CREDITS: // 4
                            drawCredits(graphics);
                            drawCorner(graphics);
                            break;
                        case MENU_DIFFICULTY: // 5
                            graphics.drawImage(titleImage, 0, 0, ANCHOR_TL);
                            drawScrollRow(graphics, false);
                            drawSelector(graphics, CENTER_X, 115);
                            drawFooterBlink(graphics);
                            drawCorner(graphics);
                            break;
                    }
                    break;
                case STATE_ENDING:
                    graphics.drawImage(endingImage, 0, 0, ANCHOR_TL);
                    graphics.drawImage(headerImage, CENTER_X, 5, Graphics.HCENTER | Graphics.TOP);
                    drawScrollRow(graphics, true);
                    drawCorner(graphics);
                    break;
                case STATE_PAUSE:
                    drawPauseMenu(graphics, 37, 20);
                    drawFooterBlink(graphics);
                    drawCorner(graphics);
                    break;
                case STATE_LEVEL_START: // 110
                    drawPlayBackground(graphics);
                    drawHud(graphics);
                    drawLevelStart(graphics, 53, 46, 64);
                    break;

                // Nothing is drawn once a resource has failed to load.
                case STATE_ERROR: // 99
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("state=paint");
        }
    }

    /**
     * Shows the instruction for the current tutorial step in a panel along the bottom, with a
     * title tag in the top-left corner.
     */
    private void drawTutorial(Graphics graphics) {
        int h = 34;
        String text = null;
        String subText = null;
        drawPanel(graphics, 1, SCREEN_H - h, 103, h - 1, 8);
        drawPanel(graphics, 0, 0, 47, 16, 8);
        switch (tutorialStep) {
            case 0:
                text = "按2键 向上移动";
                subText = "把选择框移到上方";
                break;
            case 1:
                text = "按4键 向左移动";
                subText = "选择框移到左边";
                break;
            case 2:
                text = "按5键 选中动物";
                subText = "选中后可以交换";
                break;
            case 3:
                text = "按4键 与左边的动";
                subText = "物交换 连成一线";
                break;
            case 4:
                text = "按6键 向右移动";
                subText = "移到随机方块旁";
                break;
            case 5:
                text = "按6键 再向右移";
                subText = "移到随机方块上";
                break;
            case 6:
                text = "按5 选中随机方块";
                subText = "消去相同的动物";
                break;
            case 7:
                text = "按3键 用炸弹提示";
                subText = "闪动的动物可交换";
                break;
            case 8:
                text = "教学结束";
                subText = "按任意键返回菜单";
                break;
        }
        graphics.setColor(6894081);
        graphics.drawString(text, 5, 109, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(subText, 5, 123, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("教学", 5, 2, ANCHOR_TL);
    }

    /**
     * Filled rounded rectangle with an outline in a second colour.
     */
    private void drawPanel(Graphics graphics, int x, int y, int w, int h,
            int radius) {
        graphics.setColor(16638815);
        graphics.fillRoundRect(x, y, w, h, radius, radius);
        graphics.setColor(6894081);
        graphics.drawRoundRect(x, y, w, h, radius, radius);
    }

    private void drawPlayBackground(Graphics graphics) {
        graphics.drawImage(playBackground, 0, 0, ANCHOR_TL);
    }

    /**
     * Each call moves 100 points (when more than 100 are pending) or 10 points from pendingScore
     * to score, so the shown score counts up over several frames: 240 pending shows +100, +100,
     * +10, +10, +10, +10. It then draws level, bombs and score with fixed digit counts and the
     * time bar scaled to 98 px, so timeLeft 50 gives 49 px.
     */
    private void drawHud(Graphics graphics) {
        if (pendingScore > 100) {
            pendingScore -= 100;
            score += 100;
        } else if (pendingScore >= 10) {
            pendingScore -= 10;
            score += 10;
        }
        drawNumber(graphics, level, 2, 16, 5);
        drawNumber(graphics, bombs, 1, 65, 5);
        drawNumber(graphics, score, 8, 78, 5);
        drawScoreBar(106, 116, 33, 11, graphics);
        graphics.setColor(16314368);
        graphics.fillRect(3, 121, 98 * timeLeft / maxStepTime, 2);
        graphics.setColor(16758280);
        graphics.fillRect(3, 123, 98 * timeLeft / maxStepTime, 1);
    }

    /**
     * Right-hand goal panel: the goal icon with the target level + 2, then one row per tile type
     * with its icon and clear count; a row is highlighted once its count reaches the target.
     */
    private void drawScoreBar(int x, int numberX, int baseY, int rowH, Graphics graphics) {
        graphics.drawImage(images[IMG_GOAL], x + 1, baseY - rowH - 1, ANCHOR_TL);
        drawNumber(graphics, level + 2, 2, numberX, baseY - rowH - 1);
        graphics.setColor(245, 149, 88);
        if (clears0 >= level + 2) {
            graphics.fillRect(x, baseY - 2, 25, rowH);
        }
        if (clears1 >= level + 2) {
            graphics.fillRect(x, baseY - 2 + 1 * rowH, 23, rowH);
        }
        if (clears2 >= level + 2) {
            graphics.fillRect(x, baseY - 2 + 2 * rowH, 23, rowH);
        }
        if (clears3 >= level + 2) {
            graphics.fillRect(x, baseY - 2 + 3 * rowH, 23, rowH);
        }
        if (clears4 >= level + 2) {
            graphics.fillRect(x, baseY - 2 + 4 * rowH, 23, rowH);
        }
        if (clears5 >= level + 2) {
            graphics.fillRect(x, baseY - 2 + 5 * rowH, 23, rowH);
        }
        // Types 6 and 7 are highlighted and counted only on levels that deal them.
        if (clears6 >= level + 2 && level > 5) {
            graphics.fillRect(x, baseY - 2 + 6 * rowH, 23, rowH);
        }
        if (clears7 >= level + 2 && level > 10) {
            graphics.fillRect(x, baseY - 2 + 7 * rowH, 23, rowH);
        }

        for (int t = 0; t < tileTypes; t++) {
            graphics.drawImage(tileImages[t][3], x, baseY + t * rowH - 1, ANCHOR_TL);
        }

        drawNumber(graphics, clears0, 2, numberX, baseY);
        drawNumber(graphics, clears1, 2, numberX, baseY + 1 * rowH);
        drawNumber(graphics, clears2, 2, numberX, baseY + 2 * rowH);
        drawNumber(graphics, clears3, 2, numberX, baseY + 3 * rowH);
        drawNumber(graphics, clears4, 2, numberX, baseY + 4 * rowH);
        drawNumber(graphics, clears5, 2, numberX, baseY + 5 * rowH);
        if (level > 5) {
            drawNumber(graphics, clears6, 2, numberX, baseY + 6 * rowH);
        }
        if (level > 10) {
            drawNumber(graphics, clears7, 2, numberX, baseY + 7 * rowH);
        }
    }

    /**
     * Right-aligned, zero-padded number drawn in digit images 6 px apart, filled from the last
     * digit leftward. Example: score 1234 in 8 slots draws 00001234; a value with more digits than
     * slots shows only its lowest ones.
     */
    private void drawNumber(Graphics graphics, int value, int digits, int x, int y) {
        String text = "" + value;
        int len = text.length();
        for (int d = digits - 1; d >= 0; d--) {
            int digit = 0;
            if (len > 0) {
                digit = Integer.parseInt(text.substring(len - 1, len));
            }
            graphics.drawImage(images[IMG_DIGITS + digit], x + d * 6, y, ANCHOR_TL);
            len--;
        }
    }

    /**
     * Draws all 49 cells through drawTile in board coordinates; paint has already translated and
     * clipped to the board window.
     */
    private void drawBoard(Graphics graphics) {
        try {
            int row = 6;
            while (row >= 0) {
                int col = 6;
                while (col >= 0) {
                    drawTile(graphics, col, row);
                    col--;
                }
                row--;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("drawtable");
        }
    }

    /**
     * Starts exchanging the chosen tile with its neighbour at (dx, dy); a target off the board is
     * ignored and the tile stays chosen. comboCount returns to 1 so the first scan after the swap
     * is unmultiplied.
     */
    private void trySwap(int dx, int dy) {
        comboCount = 1;
        swapX = cursorX + dx;
        swapY = cursorY + dy;
        if (swapX >= 0 && swapX < BOARD_W && swapY >= 0 && swapY < BOARD_H) {
            board[cursorY][cursorX].setSwapping();
            board[swapY][swapX].setSwapping();
            if (dx == -1) {
                swapDirection = 2;
            } else if (dx == 1) {
                swapDirection = 3;
            } else if (dy == -1) {
                swapDirection = 0;
            } else if (dy == 1) {
                swapDirection = 1;
            }
            startSwap();
        }
    }

    /**
     * Wraps at each edge, so moving right from column 6 lands on column 0.
     */
    private void moveCursor(int dx, int dy) {
        cursorX += dx;
        cursorY += dy;
        if (cursorX >= BOARD_W) {
            cursorX = 0;
        } else if (cursorX < 0) {
            cursorX = 6;
        }
        if (cursorY >= BOARD_H) {
            cursorY = 0;
        } else if (cursorY < 0) {
            cursorY = 6;
        }
    }

    /**
     * Draws one cell by its state. Falling tiles appear a full tile and then half a tile above
     * their cell; clearing tiles show variant 1 and then three burst frames; hinted tiles
     * alternate the normal image with the 16-px one drawn 1 px up and left. Swapping and empty
     * cells draw nothing here, since drawCursor animates swapping tiles.
     */
    public void drawTile(Graphics graphics, int x, int y) {
        if (board[y][x].isResting()) {
            drawTileSprite(board[y][x].code, 0, x * TILE_W, y * TILE_H, graphics);
        } else if (board[y][x].isFalling()) {
            if (stepTimer <= 1) {
                drawTileSprite(board[y][x].code, 0, x * TILE_W, y * TILE_H - TILE_H, graphics);
            } else if (stepTimer == 2) {
                drawTileSprite(board[y][x].code, 0, x * TILE_W, y * TILE_H - 7, graphics);
            } else {
                drawTileSprite(board[y][x].code, 0, x * TILE_W, y * TILE_H, graphics);
            }
        } else if (board[y][x].isClearing()) {
            if (stepTimer <= 2) {
                drawTileSprite(board[y][x].code, 1, x * TILE_W, y * TILE_H, graphics);
            } else if (stepTimer == 3) {
                graphics.drawImage(images[IMG_BURST], x * TILE_W, y * TILE_H, ANCHOR_TL);
            } else if (stepTimer == 4) {
                graphics.drawImage(images[IMG_BURST + 1], x * TILE_W, y * TILE_H, ANCHOR_TL);
            } else if (stepTimer == 5) {
                graphics.drawImage(images[IMG_BURST + 2], x * TILE_W, y * TILE_H, ANCHOR_TL);
            }
        } else if (board[y][x].isLeaving()) {
            drawTileSprite(board[y][x].code, 1, x * TILE_W, y * TILE_H, graphics);
        } else if (board[y][x].isHinted()) {
            if (stepTimer % 2 == 0) {
                graphics.drawImage(tileImages[board[y][x].code][0],
                        x * TILE_W, y * TILE_H, ANCHOR_TL);
            } else {
                graphics.drawImage(tileImages[board[y][x].code][2],
                        x * TILE_W - 1, y * TILE_H - 1, ANCHOR_TL);
            }
        } else if (board[y][x].isSwapping() || board[y][x].isEmpty()) {
        }
    }

    /**
     * A wild tile borrows the image of the current animFrame type, so it cycles through the types
     * as animFrame advances.
     */
    private void drawTileSprite(int code, int variant, int px, int py, Graphics graphics) {
        if (code == TILE_WILD) {
            graphics.drawImage(tileImages[animFrame][variant], px, py, ANCHOR_TL);
        } else {
            graphics.drawImage(tileImages[code][variant], px, py, ANCHOR_TL);
        }
    }

    /**
     * Blinks the selection frame every two ticks, using frames 21 and 22 while selecting and 23
     * and 24 once a tile is chosen; during SWAP and REVERT it instead draws both tiles sliding
     * toward each other by 4, 7 and 11 px.
     */
    private void drawCursor(Graphics graphics) {
        if (phase == PHASE_CHOSEN) {
            if (tick % 4 > 1) {
                graphics.drawImage(images[IMG_CURSOR + 2],
                        cursorX * TILE_W - 2, cursorY * TILE_H - 2, ANCHOR_TL);
            } else {
                graphics.drawImage(images[IMG_CURSOR + 3],
                        cursorX * TILE_W - 2, cursorY * TILE_H - 2, ANCHOR_TL);
            }
        } else if (phase == PHASE_SELECT) {
            if (tick % 4 > 1) {
                graphics.drawImage(images[IMG_CURSOR],
                        cursorX * TILE_W - 2, cursorY * TILE_H - 2, ANCHOR_TL);
            } else {
                graphics.drawImage(images[IMG_CURSOR + 1],
                        cursorX * TILE_W - 2, cursorY * TILE_H - 2, ANCHOR_TL);
            }
        } else if (phase == PHASE_SWAP || phase == PHASE_REVERT) {
            // [direction][stepTimer][dx, dy] for the cursor tile; the other tile uses the negated
            // offsets.
            byte[][][] offsets = {{{0, -4}, {0, -7}, {0, -11}}, {{0, 4}, {0, 7}, {0, 11}},
                {{-4, 0}, {-7, 0}, {-11, 0}}, {{4, 0}, {7, 0}, {11, 0}}};
            try {
                // The guard keeps both table indexes in range, since stepTimer keeps counting.
                if (swapDirection >= 0 && swapDirection <= 3 && stepTimer >= 0 && stepTimer <= 2) {
                    drawTileSprite(board[cursorY][cursorX].code, 0,
                            cursorX * TILE_W + offsets[swapDirection][stepTimer][0],
                            cursorY * TILE_H + offsets[swapDirection][stepTimer][1],
                            graphics);
                    drawTileSprite(board[swapY][swapX].code, 0,
                            swapX * TILE_W - offsets[swapDirection][stepTimer][0],
                            swapY * TILE_H - offsets[swapDirection][stepTimer][1],
                            graphics);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("drawselect  rotate");
                System.out.println("rotateDirection" + swapDirection);
                System.out.println("soso" + stepTimer);
                System.out.println("selectY" + cursorY
                        + "selectX" + cursorX + "" + swapY + "" + swapX);
            }
        }
    }

    private static final long now() {
        return System.currentTimeMillis();
    }

    /**
     * Masks off the top bits so the value is non-negative before the modulus; the result lies in 0
     * … bound − 1.
     */
    private int randomInt(int bound) {
        return (random.nextInt() & 268435455) % bound;
    }

    /**
     * Moves every tile that has a hole directly below it down one row, scanning from row 5 upward
     * so the whole column above a hole shifts together, then refills empty top cells. PHASE_FALL
     * calls it again until no holes remain.
     */
    private void startFalling() {
        phase = PHASE_FALL;
        stepTimer = 0;
        int row = 5;
        while (row >= 0) {
            int col = 6;
            while (col >= 0) {
                if (!board[row][col].isEmpty() && board[row + 1][col].isEmpty()) {
                    board[row + 1][col].code = board[row][col].code;
                    board[row + 1][col].setFalling();
                    board[row][col].setEmpty();
                }
                col--;
            }
            row--;
        }
        spawnTopRow();
    }

    /**
     * Phase starters set phase and reset stepTimer so the new phase's animation starts from its
     * first frame.
     */
    private void startHint() {
        phase = PHASE_HINT;
        stepTimer = 0;
    }

    /**
     * Starts the swap slide with its tune.
     */
    private void startSwap() {
        phase = PHASE_SWAP;
        stepTimer = 0;
        playSound(musicSwap);
    }

    /**
     * Marks the pair as swapping again so drawTile skips them while drawCursor animates the move
     * back.
     */
    private void startRevert() {
        board[cursorY][cursorX].setSwapping();
        board[swapY][swapX].setSwapping();
        phase = PHASE_REVERT;
        stepTimer = 0;
    }

    /**
     * Starts the burst animation with its tune.
     */
    private void startClear() {
        stepTimer = 0;
        phase = PHASE_CLEAR;
        playSound(musicCombo);
    }

    private void startSelect() {
        phase = PHASE_SELECT;
        stepTimer = 0;
    }

    private void startChosen() {
        phase = PHASE_CHOSEN;
        stepTimer = 0;
    }

    /**
     * Deals a fresh playable board and slides it in.
     */
    private void startNewBoard() {
        fillBoard();
        phase = PHASE_ENTER;
        stepTimer = 0;
    }

    /**
     * Marks every cell leaving so the whole board slides out before a new deal.
     */
    private void startNoMatch() {
        for (int row = 6; row >= 0; row--) {
            for (int col = 6; col >= 0; col--) {
                board[row][col].setLeaving();
            }
        }
        phase = PHASE_NOMATCH;
        stepTimer = 0;
    }

    /**
     * Marks every cell leaving so the finished board slides out under the level-clear banner, with
     * its tune.
     */
    private void startBonus() {
        for (int row = 6; row >= 0; row--) {
            for (int col = 6; col >= 0; col--) {
                board[row][col].setLeaving();
            }
        }
        phase = PHASE_BONUS;
        stepTimer = 0;
        playSound(musicBonus);
    }

    /**
     * Searches for a single swap that makes a run of three. Each pattern gives the moving cell at
     * (0, 0) and two cells, as (dx, dy), that share its type where one step completes a line;
     * pattern 0 has equal tiles two and three rows below, so moving down works. With markHint
     * false it returns at the first hit, optionally recording cell and key for automatic play;
     * with markHint true it marks every hit's cells as hinted and reports whether there was any.
     */
    private boolean findMatch(boolean markHint, boolean record) {
        byte[][][] patterns = {
            {{0, 0}, {0, 2}, {0, 3}}, {{0, 0}, {-2, 0}, {-3, 0}}, {{0, 0}, {0, -2}, {0, -3}}, {{0, 0}, {-1, 1}, {-1, 2}},
            {{0, 0}, {1, -1}, {2, -1}}, {{0, 0}, {2, 0}, {3, 0}}, {{0, 0}, {-1, -1}, {-2, -1}}, {{0, 0}, {1, 1}, {1, 2}},
            {{0, 0}, {1, 1}, {2, 1}}, {{0, 0}, {-1, -1}, {-1, -2}}, {{0, 0}, {-1, 1}, {-2, 1}}, {{0, 0}, {1, -1}, {1, -2}},
            {{0, 0}, {-1, -1}, {1, -1}}, {{0, 0}, {-1, 1}, {1, 1}}, {{0, 0}, {-1, -1}, {-1, 1}}, {{0, 0}, {1, -1}, {1, 1}}};
        int found = 0;
        try {
            for (int y = 0; y < BOARD_H; y++) {
                for (int x = 0; x < BOARD_W; x++) {
                    for (int p = 0; p < 16; p++) {
                        if (sameTileType(patterns[p][0][0] + x, patterns[p][0][1] + y,
                                patterns[p][1][0] + x, patterns[p][1][1] + y) && sameTileType(patterns[p][0][0] + x,
                                        patterns[p][0][1] + y, patterns[p][2][0] + x, patterns[p][2][1] + y)) {
                            if (!markHint) {
                                if (record) {
                                    autoMove[0] = (byte) x;
                                    autoMove[1] = (byte) y;
                                    // The recorded key is the direction the moving tile goes: -1
                                    // up, -2 down, -3 left, -4 right.
                                    switch (p) {
                                        case 0:
                                            autoMove[2] = -2;
                                            return true;
                                        case 1:
                                            autoMove[2] = -3;
                                            return true;
                                        case 2:
                                            autoMove[2] = -1;
                                            return true;
                                        case 3:
                                            autoMove[2] = -3;
                                            return true;
                                        case 4:
                                            autoMove[2] = -1;
                                            return true;
                                        case 5:
                                            autoMove[2] = -4;
                                            return true;
                                        case 6:
                                            autoMove[2] = -1;
                                            return true;
                                        case 7:
                                            autoMove[2] = -4;
                                            return true;
                                        case 8:
                                            autoMove[2] = -2;
                                            return true;
                                        case 9:
                                            autoMove[2] = -3;
                                            return true;
                                        case 10:
                                            autoMove[2] = -2;
                                            return true;
                                        case 11:
                                            autoMove[2] = -4;
                                            return true;
                                        case 12:
                                            autoMove[2] = -1;
                                            return true;
                                        case 13:
                                            autoMove[2] = -2;
                                            return true;
                                        case 14:
                                            autoMove[2] = -3;
                                            return true;
                                        case 15:
                                            autoMove[2] = -4;
                                            return true;
                                    }
                                }
                                return true;
                            }
                            for (int k = 0; k < 3; k++) {
                                // Pattern offsets are (dx, dy), so the row index takes the second
                                // value.
                                board[patterns[p][k][1] + y][patterns[p][k][0] + x].setHinted();
                            }
                            found++;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("help");
        }
        if (found == 0) {
            return false;
        }
        return true;
    }

    /**
     * True when each of the six base types reached level + 2 clears, so level 4 needs 6 of each;
     * levels 6–10 also need type 6, and above level 10 type 7 decides.
     */
    private boolean levelComplete() {
        if (clears0 >= level + 2 && clears1 >= level + 2 && clears2 >= level + 2 && clears3 >= level + 2 && clears4 >= level + 2 && clears5 >= level + 2) {
            if (level <= 5) {
                return true;
            }
            if (level <= 10) {
                if (clears6 >= level + 2) {
                    return true;
                }
                return false;
            } else if (clears7 >= level + 2) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Level title with its number, then one icon per tile type with its target. Four icons fill
     * the top row; the second row holds 2, 3 or 4 icons 26 px apart, so at level 7 they sit at x −
     * 39, x − 13 and x + 13.
     */
    private void drawLevelStart(Graphics graphics, int x, int y, int iconY) {
        graphics.drawImage(images[IMG_LEVEL], x, y, Graphics.TOP | Graphics.HCENTER);
        drawNumber(graphics, level, 2, x - 6, y + 3);
        int step = 26;
        int rowY = iconY + TILE_H;

        drawLevelIcon(graphics, 0, x - 2 * step, iconY);
        drawLevelIcon(graphics, 1, x - 1 * step, iconY);
        drawLevelIcon(graphics, 2, x + 0 * step, iconY);
        drawLevelIcon(graphics, 3, x + 1 * step, iconY);

        if (level <= 5) {
            drawLevelIcon(graphics, 4, x - 1 * step, rowY);
            drawLevelIcon(graphics, 5, x + 0 * step, rowY);
        } else if (level <= 10) {
            drawLevelIcon(graphics, 4, x - step * 3 / 2, rowY);
            drawLevelIcon(graphics, 5, x - step / 2, rowY);
            drawLevelIcon(graphics, 6, x + step / 2, rowY);
        } else {
            drawLevelIcon(graphics, 4, x - 2 * step, rowY);
            drawLevelIcon(graphics, 5, x - 1 * step, rowY);
            drawLevelIcon(graphics, 6, x + 0 * step, rowY);
            drawLevelIcon(graphics, 7, x + 1 * step, rowY);
        }
    }

    /**
     * A tile image with the level's target count beside it.
     */
    private void drawLevelIcon(Graphics graphics, int index, int x, int y) {
        graphics.drawImage(tileImages[index][0], x, y, ANCHOR_TL);
        drawNumber(graphics, level + 2, 2, x + TILE_W - 1, y + 2);
    }

    /**
     * Bobs the footer image by 1 px every two ticks.
     */
    private void drawFooterBlink(Graphics graphics) {
        graphics.drawImage(footerImage, 2, 126 + (tick % 4 < 2 ? 1 : 0), Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Same bobbing footer image, anchored at the bottom-right instead.
     */
    private void drawRightIcon(Graphics graphics) {
        graphics.drawImage(footerImage, 126, 126 + (tick % 4 < 2 ? 1 : 0), Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Static corner image at the bottom-right.
     */
    private void drawCorner(Graphics graphics) {
        graphics.drawImage(cornerImage, 126, 126, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Places the eight covers left to right with the first centre at 0; each centre follows the
     * previous one by half of both widths plus a 5 px gap.
     */
    private void layoutCoverRow() {
        coverOffsets[0][0] = 0;
        int i = 1;
        while (i < 8) {
            coverOffsets[i][0] = coverOffsets[i - 1][0] + coverImages[i - 1][1].getWidth() / 2 + coverImages[i][1].getWidth() / 2 + 5;
            i++;
        }
    }

    /**
     * Scrolls the cover row left 1 px per call in an endless loop: when the rightmost centre comes
     * onto the screen, the leftmost cover jumps to sit past the right edge. Frames 0 and 1
     * alternate every three ticks; with showIcons, a cover whose centre is within 10 px of x 74
     * also shows its icon during frame 0.
     */
    private void drawScrollRow(Graphics graphics, boolean showIcons) {
        int rightmost = 0;
        int leftmost = 0;
        int idx = 0;
        while (idx < 8) {
            if (coverOffsets[rightmost][0] < coverOffsets[idx][0]) {
                rightmost = idx;
            }
            idx++;
        }
        idx = 0;
        while (idx < 8) {
            if (coverOffsets[leftmost][0] > coverOffsets[idx][0]) {
                leftmost = idx;
            }
            idx++;
        }
        if (coverOffsets[rightmost][0] < SCREEN_W) {
            coverOffsets[leftmost][0] = SCREEN_W + coverImages[rightmost][1].getWidth() / 2 + coverImages[leftmost][1].getWidth() / 2 + 5;
        }
        idx = 0;
        while (idx < 8) {
            coverOffsets[idx][0]--;
            if (tick % 6 < 3) {
                graphics.drawImage(coverImages[idx][0], coverOffsets[idx][0], 111, Graphics.BOTTOM | Graphics.HCENTER);
                if (showIcons && absValue(coverOffsets[idx][0] - 74) < 10) {
                    graphics.drawImage(coverImages[idx][2],
                            coverOffsets[idx][0] + coverOffsets[idx][1],
                            111 - coverImages[idx][0].getHeight() + coverOffsets[idx][2],
                            ANCHOR_TL);
                }
            } else {
                graphics.drawImage(coverImages[idx][1], coverOffsets[idx][0], 111, Graphics.BOTTOM | Graphics.HCENTER);
            }
            idx++;
        }
    }

    /**
     * Draws the menu selector with a 16-tick wobble (left, up, right, down), arrows on both sides
     * with the left one flipped, the frame, and one strip of selectorImage chosen by cursor.
     */
    private void drawSelector(Graphics graphics, int x, int y) {
        if (tick % 16 < 4) {
            x--;
        } else if (tick % 16 < 8) {
            y--;
        } else if (tick % 16 < 12) {
            x++;
        } else {
            y++;
        }
        graphics.drawImage(cursorImage, x + frameImage.getWidth() / 2 + 2, y, Graphics.VCENTER | Graphics.LEFT);
        directGraphics.drawImage(cursorImage, x - (frameImage.getWidth() / 2 + 2), y, Graphics.VCENTER | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
        graphics.drawImage(frameImage, x, y, Graphics.VCENTER | Graphics.HCENTER);
        // Clipping to a ninth of the image height and raising it 13 px per cursor step leaves only
        // the selected strip visible.
        graphics.setClip(0, y - 6, SCREEN_W, selectorImage.getHeight() / 9);
        graphics.drawImage(selectorImage, x, y - 6 - cursor * 13, Graphics.HCENTER | Graphics.TOP);
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
    }

    /**
     * menuButton holds three rows of labels in two columns; each row is clipped to one cell and
     * the image shifted so that row's cell lands in the window, and the selected row is drawn
     * again moved left by half the width so its second column shows.
     */
    private void drawPauseMenu(Graphics graphics, int topY, int spacing) {
        drawBackground(graphics, true);
        int bx = (SCREEN_W - menuButton.getWidth() / 2) / 2;
        int halfW = menuButton.getWidth() / 2;
        int cellH = menuButton.getHeight() / 3;
        graphics.drawImage(menuBackdrop, (SCREEN_W - menuBackdrop.getWidth()) / 2,
                (SCREEN_H - menuBackdrop.getHeight()) / 2, ANCHOR_TL);
        for (int row = 0; row < 3; row++) {
            graphics.setClip(bx, topY + row * spacing,
                    halfW, cellH);
            graphics.drawImage(menuButton, bx, topY + row * spacing - row * cellH,
                    ANCHOR_TL);
            if (row == cursor) {
                graphics.drawImage(menuButton, bx - halfW,
                        topY + row * spacing - row * cellH, ANCHOR_TL);
            }
        }
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
    }

    /**
     * Credit lines drawn as outlined text 17 px apart over a still background.
     */
    private void drawCredits(Graphics graphics) {
        drawBackground(graphics, false);
        String[] lines = {"示例公司代理发行：", "发行商网站：",
            "http://publisher.example", "", "", "","开发商：示例工作室",};
        for (int i = 0; i < lines.length; i++) {
            drawOutlinedText(graphics, lines[i], 5, 17 * i + 4, ANCHOR_TL);
        }
    }

    private void drawHelp(Graphics graphics, int startY, int lineH, int linesPerPage) {
        int leftX = 10;
        int lineIdx = (cursor - 1) * linesPerPage;
        drawBackground(graphics, false);
        drawOutlinedText(graphics, "游戏帮助", CENTER_X, 5, Graphics.TOP | Graphics.HCENTER);
        String[] lines = {
            "全新规则的连连看革",
            "新版，超长动画片头",
            "，多达8种暴笑的搞",
            "怪动物，精心设计的",
            "15个标准关卡，过关",
            "后可看到结局动画",
            "，还有无穷尽的自由",
            "模式，畅快的连",
            "连看，一定要试试新",
            "玩法！",
            "将相同的三个动物排",
            "成一条线即可消除之",
            "。按2、4、6、8键",
            "移动选择框。",
            "5选中后交换，5键取",
            "消该选择，3键获得",
            "炸弹提示，*键声音"
        };
        for (int row = 0; row < linesPerPage; row++) {
            if (lineIdx >= 0 && lineIdx < lines.length) {
                drawOutlinedText(graphics, lines[lineIdx], leftX,
                        lineH * row + startY, ANCHOR_TL);
            }
            lineIdx++;
        }
        drawOutlinedText(graphics, "- " + cursor + "/3 -", CENTER_X,
                startY + lineH * linesPerPage + 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The footer image, rotated half a turn, marks whichever option soundOn[0] selects.
     */
    private void drawSoundToggle(Graphics graphics) {
        drawBackground(graphics, false);
        int titleY = 32;
        int spacing = 32;
        int rowY = titleY + 48;
        drawOutlinedText(graphics, "声音设置", CENTER_X, titleY, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedText(graphics, "开", CENTER_X - spacing, rowY, Graphics.BOTTOM | Graphics.HCENTER);
        drawOutlinedText(graphics, "关", CENTER_X + spacing, rowY, Graphics.BOTTOM | Graphics.HCENTER);
        if (soundOn[0] == 1) {
            directGraphics.drawImage(footerImage, CENTER_X - spacing, rowY + 2, Graphics.TOP | Graphics.HCENTER, DirectGraphics.ROTATE_180);
        } else {
            directGraphics.drawImage(footerImage, CENTER_X + spacing, rowY + 2, Graphics.TOP | Graphics.HCENTER, DirectGraphics.ROTATE_180);
        }
    }

    /**
     * Shows the table for difficulty cursor: strip 7 or 8 of the selector names it between two
     * bobbing arrows, then five names and right-aligned scores.
     */
    private void drawRecords(Graphics graphics, int nameX, int startY, int scoreX, int rowSpacing) {
        drawBackground(graphics, true);
        graphics.drawImage(logoImage, CENTER_X, 18, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedText(graphics, "排行榜", 8, 4, ANCHOR_TL);
        int clipX = 60;
        int clipY = 4;
        graphics.setClip(clipX, clipY, selectorImage.getWidth(), selectorImage.getHeight() / 9);
        if (cursor == 0) {
            graphics.drawImage(selectorImage, clipX, clipY - (selectorImage.getHeight() / 9) * 7, ANCHOR_TL);
        } else {
            graphics.drawImage(selectorImage, clipX, clipY - (selectorImage.getHeight() / 9) * 8, ANCHOR_TL);
        }
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        directGraphics.drawImage(cursorImage, clipX - 1 - (tick % 6 < 3 ? 1 : 0), clipY - 1, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
        graphics.drawImage(cursorImage, clipX + selectorImage.getWidth() + 1 + (tick % 6 < 3 ? 1 : 0), clipY - 1, ANCHOR_TL);
        graphics.setColor(6819840);
        for (int idx = 0; idx < 5; idx++) {
            graphics.drawString("" + playerNames[cursor][idx], nameX, startY + idx * rowSpacing, ANCHOR_TL);
            graphics.drawString("" + scores[cursor][idx], scoreX, startY + idx * rowSpacing, Graphics.RIGHT | Graphics.TOP);
        }
    }

    /**
     * Shows the new score and the three editable letters, with a blinking underline under the
     * letter at cursor.
     */
    private void drawNameEntry(Graphics graphics) {
        drawBackground(graphics, false);
        int leftX = 22;
        int rowH = 14;
        int valueX = leftX + 60;
        drawOutlinedText(graphics, "新纪录", CENTER_X, rowH + 10, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedText(graphics, "得分：", leftX, rowH * 3, ANCHOR_TL);
        drawOutlinedText(graphics, "" + score, leftX, rowH * 4, ANCHOR_TL);
        drawOutlinedText(graphics, "姓名：", leftX, rowH * 5, ANCHOR_TL);
        graphics.setColor(6819840);
        for (byte idx = 0; idx < 3; idx++) {
            graphics.drawString("" + nameChars[idx], valueX + 10 * idx,
                    rowH * 5 + 12 - 1, Graphics.HCENTER | Graphics.BOTTOM);
        }
        graphics.setColor(6819840);
        if (tick % 4 <= 1) {
            graphics.drawLine(valueX + 10 * cursor - 5, rowH * 5 + 12,
                    valueX + 10 * cursor + 5, rowH * 5 + 12);
        }
    }

    /**
     * Called when time runs out. A score above the fifth entry for this difficulty goes to name
     * entry first; pendingAction 1 makes the records screen continue to game over.
     */
    private void endGame() {
        releasePauseImages();
        pendingAction = 1;
        if (score > scores[difficulty][4]) {
            state = STATE_NAME;
            cursor = 0;
        } else {
            toGameOver();
        }
    }

    /**
     * Same check as endGame after the last easy level, with pendingAction 2 so the records screen
     * continues to the ending.
     */
    private void completeGame() {
        releasePauseImages();
        pendingAction = 2;
        if (score > scores[difficulty][4]) {
            state = STATE_NAME;
            cursor = 0;
        } else {
            toEnding();
        }
    }

    private int absValue(int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    /**
     * Overwrites record 2, which writeRecords created on first launch.
     */
    private void saveSoundSetting() {
        try {
            this.recordStore = RecordStore.openRecordStore("soso", true);
            this.recordStore.setRecord(2, soundOn, 0, soundOn.length);
            this.recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Serialises both tables as an int score followed by a UTF name for each of the ten entries.
     * With add true, for an empty store, it appends this as the first record and the sound bytes
     * as the second; otherwise it replaces record 1. The caller opens and closes the store.
     */
    private void writeRecords(boolean add) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (byte row = 0; row < 2; row++) {
                for (byte col = 0; col < 5; col++) {
                    out.writeInt(scores[row][col]);
                    out.writeUTF(playerNames[row][col]);
                }
            }
            byte[] data = bytes.toByteArray();
            if (add) {
                this.recordStore.addRecord(data, 0, data.length);
                this.recordStore.addRecord(soundOn, 0, soundOn.length);
            } else {
                this.recordStore.setRecord(1, data, 0, data.length);
            }
            out.close();
            bytes.close();
        } catch (Exception ex) {
            System.out.println("initRecordStore" + ex);
        }
    }

    /**
     * Opens or creates the store, seeds it on first launch, then reads both tables back in the
     * order writeRecords wrote them and takes soundOn from record 2. On an exception, values not
     * yet read keep their defaults.
     */
    private void loadRecords() {
        try {
            this.recordStore = RecordStore.openRecordStore("soso", true);
            this.recordCount = this.recordStore.getNumRecords();
            if (this.recordStore.getNumRecords() == 0) {
                writeRecords(true);
            }
            byte[] record = this.recordStore.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            for (byte row = 0; row < 2; row++) {
                for (byte col = 0; col < 5; col++) {
                    scores[row][col] = in.readInt();
                    playerNames[row][col] = in.readUTF();
                }
            }
            soundOn = this.recordStore.getRecord(2);
            in.close();
            bytes.close();
            this.recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the fifth entry with the new name and score and re-sorts, so 3000, 2500, 2000,
     * 1500, 1000 with 2200 becomes 3000, 2500, 2200, 2000, 1500; then rewrites record 1.
     */
    private void saveHighScore() {
        playerNames[difficulty][4] = new String(nameChars);
        scores[difficulty][4] = score;
        sortScores();
        try {
            this.recordStore = RecordStore.openRecordStore("soso", true);
            writeRecords(false);
            this.recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Descending exchange sort of the five entries of the current difficulty, moving each name
     * with its score.
     */
    private void sortScores() {
        for (int row = 0; row < 5; row++) {
            for (int col = row + 1; col < 5; col++) {
                if (scores[difficulty][row] < scores[difficulty][col]) {
                    int tmpScore = scores[difficulty][row];
                    scores[difficulty][row] = scores[difficulty][col];
                    scores[difficulty][col] = tmpScore;
                    String tmpName = playerNames[difficulty][row];
                    playerNames[difficulty][row] = playerNames[difficulty][col];
                    playerNames[difficulty][col] = tmpName;
                }
            }
        }
    }

    /**
     * Cuts rectangles {x, y, w, h} out of source into target[i][column]: each becomes a new w×h
     * image filled with ARGB 0, onto which source is drawn shifted by −x, −y.
     */
    private void sliceImages(Image[][] target, byte[][] rects, Image source, int column) {
        for (short idx = 0; idx < rects.length; idx++) {
            target[idx][column] = DirectUtils.createImage(rects[idx][2],
                    rects[idx][3], 0);
            target[idx][column].getGraphics().drawImage(source,
                    -rects[idx][0], -rects[idx][1], ANCHOR_TL);
        }
        System.gc();
    }

    /**
     * Reads image number index from the packed resource other.pp: skips the lengths of all earlier
     * entries, reads its own length and decodes it. Example: index 2 skips 70 + 249 = 319 bytes
     * and reads 300. On failure it switches to STATE_ERROR and returns null.
     */
    private Image loadImage(int index) {
        short[] sizes = {70, 249, 300, 299, 72, 94, 101, 135, 82, 176, 180, 300, 200, 76, 72};
        Image image = null;
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("other.pp"));
            for (int idx = 0; idx < index; idx++) {
                in.skip(sizes[idx]);
            }
            byte[] bytes = new byte[sizes[index]];
            for (int idx = 0; idx < bytes.length; idx++) {
                bytes[idx] = in.readByte();
            }
            in.close();
            image = Image.createImage(bytes, 0, sizes[index]);
        } catch (Exception ex) {
            state = STATE_ERROR;
            ex.printStackTrace();
        }
        return image;
    }

    /**
     * Reads the splash picture from logo.pp after one leading byte.
     */
    private void loadLogo() {
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("logo.pp"));
            in.skip(1L);
            byte[] bytes = new byte[1753];
            in.read(bytes);
            in.close();
            splashImage = Image.createImage(bytes, 0, bytes.length);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cuts the tile sheet into four variants per type; type n occupies the row at y 16n, with
     * variants starting at x 0, 14, 28 and 44.
     */
    private void loadTileImages() {
        tileImages = new Image[8][4];
        try {
            Image sheet = loadImage(1);
            byte[][] rects0 = {{0, 0, 14, 14}, {0, 16, 14, 14}, {0, 32, 14, 14}, {0, 48, 14, 14}, {0, 64, 14, 14}, {0, 80, 14, 14}, {0, 96, 14, 14}, {0, 112, 14, 14}};
            byte[][] rects1 = {{14, 0, 14, 14}, {14, 16, 14, 14}, {14, 32, 14, 14}, {14, 48, 14, 14}, {14, 64, 14, 14}, {14, 80, 14, 14}, {14, 96, 14, 14}, {14, 112, 14, 14}};
            byte[][] rects2 = {{28, 0, 16, 16}, {28, 16, 16, 16}, {28, 32, 16, 16}, {28, 48, 16, 16}, {28, 64, 16, 16}, {28, 80, 16, 16}, {28, 96, 16, 16}, {28, 112, 16, 16}};
            byte[][] rects3 = {{44, 0, 10, 10}, {44, 16, 10, 10}, {44, 32, 10, 10}, {44, 48, 10, 10}, {44, 64, 10, 10}, {44, 80, 10, 10}, {44, 96, 10, 10}, {44, 112, 10, 10}};
            sliceImages(tileImages, rects0, sheet, 0);
            sliceImages(tileImages, rects1, sheet, 1);
            sliceImages(tileImages, rects2, sheet, 2);
            sliceImages(tileImages, rects3, sheet, 3);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads 34 images back to back from must.pp after one leading byte; the size table's first
     * entry matches that byte, so image i uses sizes[i + 1].
     */
    private void loadSprites() {
        this.images = new Image[34];
        short[] sizes = {1, 72, 72, 72, 72, 72, 72, 72, 72, 72, 72, 75, 75, 75, 75, 75, 75, 75, 75, 75, 75,
            75, 88, 92, 92, 92, 77, 80, 80, 71, 74, 80, 97, 123, 112};
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("must.pp"));
            in.skip(1L);
            for (int idx = 0; idx < 34; idx++) {
                byte[] bytes = new byte[sizes[idx + 1]];
                in.read(bytes);
                this.images[idx] = Image.createImage(bytes, 0, bytes.length);
            }
            in.close();
        } catch (Exception ex) {
            state = STATE_ERROR;
            ex.printStackTrace();
        }
    }

    /**
     * Loads the play background only if it is not already held.
     */
    private void loadPlayBackground() {
        if (playBackground == null) {
            playBackground = loadImage(2);
        }
    }

    /**
     * Reads eight covers of three images each from fengmian.pp. Mode 2 skips decoding each cover's
     * third image, the icon, which only the ending shows.
     */
    private void loadCoverImages(int mode) {
        coverImages = new Image[8][3];
        short[] sizes = {1, 91, 91, 72, 91, 91, 72, 91, 91, 72, 91, 91, 72, 91, 91, 72, 91, 91, 72, 91, 91, 72,
            91, 91, 72};
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("fengmian.pp"));
            in.skip(1L);
            byte index = 0;
            for (int col = 0; col < 8; col++) {
                for (int sub = 0; sub < 3; sub++) {
                    byte[] bytes = new byte[sizes[index + 1]];
                    index++;
                    in.read(bytes);
                    // Bytes are consumed even when not decoded, so the next image starts at the
                    // right offset.
                    if (mode != 2 || sub != 2) {
                        coverImages[col][sub] = Image.createImage(bytes, 0, bytes.length);
                    }
                }
            }
            in.close();
        } catch (Exception ex) {
            state = STATE_ERROR;
            ex.printStackTrace();
        }
    }

    /**
     * Loads only what is missing, so returning to the menu reuses images still held.
     */
    private void loadMenuImages() {
        if (coverImages == null) {
            loadCoverImages(2);
        }
        if (titleImage == null) {
            titleImage = loadImage(3);
        }
        if (selectorImage == null) {
            selectorImage = loadImage(12);
        }
        if (frameImage == null) {
            frameImage = loadImage(6);
        }
        if (cursorImage == null) {
            cursorImage = loadImage(14);
        }
    }

    /**
     * Everything the play screens draw: tile variants, sprites and background.
     */
    private void loadGameImages() {
        loadTileImages();
        loadSprites();
        loadPlayBackground();
    }

    /**
     * Pause-menu button sheet and backdrop, loaded on first pause.
     */
    private void loadPauseImages() {
        if (menuButton == null) {
            menuButton = loadImage(9);
        }
        if (menuBackdrop == null) {
            menuBackdrop = loadImage(10);
        }
    }

    private void releasePauseImages() {
        menuButton = null;
        menuBackdrop = null;
    }

    /**
     * Drops the menu art before play and asks for a collection to make room for game images.
     */
    private void releaseMenuImages() {
        titleImage = null;
        coverImages = null;
        selectorImage = null;
        frameImage = null;
        cursorImage = null;
        System.gc();
    }

    /**
     * Drops all play images; screens that follow load their own.
     */
    private void releaseGameImages() {
        tileImages = null;
        playBackground = null;
        images = null;
    }

    /**
     * Each idle sparkle is rerolled: an x inside the screen is pinned to 1, the left edge, and it
     * stays idle while x is 0 or its y is 0. Live sparkles move right, the first by 1 px and the
     * others by 2 px per frame, and go idle again at the right edge.
     */
    void drawSparkles(Graphics graphics) {
        for (byte idx = 0; idx < sparkles.length; idx++) {
            if (sparkles[idx][0] == 0) {
                for (byte sub = 0; sub < sparkles[idx].length; sub++) {
                    sparkles[idx][sub] = (short) randomInt(128);
                    if (sparkles[idx][0] > 0 && sparkles[idx][0] < SCREEN_W) {
                        sparkles[idx][0] = 1;
                    }
                    if (sparkles[idx][0] >= SCREEN_W || sparkles[idx][1] >= SCREEN_H || sparkles[idx][1] == 0) {
                        sparkles[idx][0] = 0;
                    }
                }
            }
        }
        for (byte idx = 0; idx < sparkles.length; idx++) {
            if (sparkles[idx][0] < SCREEN_W && sparkles[idx][0] > 0 && sparkles[idx][1] < SCREEN_H && sparkles[idx][1] > 0) {
                if (idx == 0) {
                    graphics.drawImage(images[IMG_SPARKLE], sparkles[idx][0],
                            sparkles[idx][1], ANCHOR_TL);
                    sparkles[idx][0]++;
                } else {
                    graphics.drawImage(images[IMG_SPARKLE + 1], sparkles[idx][0],
                            sparkles[idx][1], ANCHOR_TL);
                    sparkles[idx][0] += 2;
                }
                if (sparkles[idx][0] >= SCREEN_W) {
                    sparkles[idx][0] = 0;
                }
            }
        }
    }

    /**
     * Draws the text at the eight surrounding one-pixel offsets in the outline colour, then once
     * on top in the fill colour.
     */
    private void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setColor(6819840);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.setColor(14352223);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Tiles backgroundTile over the screen with odd rows shifted half a tile, plus two spare rows
     * and columns so the shifted edges stay covered. When scrolling, all rows move up and left by
     * the same fraction of a tile width over a 28-tick cycle.
     */
    private void drawBackground(Graphics graphics, boolean scroll) {
        int cols = SCREEN_W / backgroundTile.getWidth() + 2;
        int rows = SCREEN_H / backgroundTile.getHeight() + 2;
        int tileW = backgroundTile.getWidth();
        int tileH = backgroundTile.getHeight();
        
        for (int row = 0; row < rows; row++) {
            int startX;
            if (row % 2 == 1) {
                startX = -backgroundTile.getWidth() / 2;
            } else {
                startX = 0;
            }
            int startY = 0;
            if (scroll) {
                startX -= backgroundTile.getWidth() * (tick % 28) / 28;
                startY -= backgroundTile.getWidth() * (tick % 28) / 28;
            }
            for (int col = 0; col < cols; col++) {
                graphics.drawImage(backgroundTile,
                        startX + col * tileW, startY + row * tileH, ANCHOR_TL);
            }
        }
    }

    /**
     * Restarts the tune from its beginning and plays it once; skipped when sound is off or the
     * tune failed to build.
     */
    private void playSound(Sound sound) {
        if (soundOn[0] == 1 && sound != null) {
            sound.stop();
            sound.play(1);
        }
    }

    /**
     * Builds the four tunes from tone data; any that fails stays null.
     */
    private void loadSounds() {
        musicTitle = createSound(new byte[]{2, 74, 58, 85, 81, -91, -47, -79, -108, 4, 0, 32, -88, -21, -124, 88, 85, -122, 24, 69, 6, 24,
            85, -123, -104, 105, -122, 16, 65, -123, 88, 77, -124, 72, 0});
        musicSwap = createSound(new byte[]{2, 74, 58, 81, 77, -35, -123, -64, 4, 0, 10, -87, 75, -123, 96, 106, 0, 0});
        musicCombo = createSound(new byte[]{2, 74, 58, 85, 13, -67, -75, -119, -68, 4, 0, 12, -87, 75, -124, 96, 86, 6, 32, 0});
        musicBonus = createSound(new byte[]{2, 74, 58, 85, 9, -67, -71, -43, -52, 4, 0, 18, -87, 11, -122, 24, 97, -122, 24, 69, 5, 88, 96,
            -128, 0});
    }

    /**
     * Gain is set to 100; a tune that cannot be built comes back null, which playSound tolerates.
     */
    private Sound createSound(byte[] data) {
        try {
            Sound sound = new Sound(data, Sound.FORMAT_TONE);
            sound.setGain(100);
            return sound;
        } catch (Exception ex) {
            System.out.println("createMusic Error!" + ex.toString());
            return null;
        }
    }

    /**
     * Active only while paused and not yet unlocked: shifts the last five keys along recentKeys
     * with the newest at index 0, and unlocks automatic play once all five equal secretCode, which
     * is therefore typed from its last element back to its first.
     */
    private void checkSecretCode(int key) {
        if (state != STATE_PAUSE || codeUnlocked) {
            return;
        }
        for (int idx = recentKeys.length - 1; idx >= 1; idx--) {
            recentKeys[idx] = recentKeys[idx - 1];
        }
        recentKeys[0] = key;
        for (int idx = recentKeys.length - 1; idx >= 0; idx--) {
            if (recentKeys[idx] != secretCode[idx]) {
                return;
            }
        }
        codeUnlocked = true;
    }

    /**
     * Keypad letter cycling for name entry: keys 2–9 map to groups ABC … WXYZ because the KEY_NUM
     * codes are consecutive. Pressing the key whose group holds the current letter advances within
     * it with wrap-around; any other digit starts at its group's first letter. Example: on 'W',
     * key 2 gives 'A' and again 'B'; key 9 on 'Z' gives 'W'.
     */
    char nextLetter(int key, char current) {
        if (key < KEY_NUM2 || key > KEY_NUM9) {
            return current;
        }
        int group = key - KEY_NUM2;
        char[][] letters = {
            {'A', 'B', 'C'},
            {'D', 'E', 'F'},
            {'G', 'H', 'I'},
            {'J', 'K', 'L'},
            {'M', 'N', 'O'},
            {'P', 'Q', 'R', 'S'},
            {'T', 'U', 'V'},
            {'W', 'X', 'Y', 'Z'}
        };
        for (int idx = 0; idx < letters[group].length; idx++) {
            if (current == letters[group][idx]) {
                return letters[group][(idx + 1) % letters[group].length];
            }
        }
        return letters[group][0];
    }
}
