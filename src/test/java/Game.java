/*
 * Starts MainMidlet through MicroEmulator's headless launcher and hands tests its MatchGameCanvas.
 * The constructor stops the previous Game's canvas, then polls MIDletBridge until the canvas is
 * the current Displayable, then waits for the menu. Keys go through key(), which waits on
 * keyPending. Private fields and methods are reached by reflection, and every wait runs through
 * waitFor's 20-second poll.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts MainMidlet the way the host does (MicroEmulator's headless start) and drives its canvas. */
class Game {

    final MIDlet midlet;
    final MatchGameCanvas canvas;

    /**
     * Static, so it outlives a test: the next Game stops this one's canvas before another MIDlet
     * is started.
     */
    private static Game last;

    Game() throws Exception {
        if (last != null) {
            last.canvas.stop();
            Thread.sleep(300);
        }
        last = this;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMidlet"});
        MIDlet started = null;
        MatchGameCanvas current = null;
        // Polls at most 100 times, 50 ms apart, about 5 seconds in all; current stays null if the
        // canvas never shows.
        for (int i = 0; i < 100 && current == null; i++) {
            Thread.sleep(50);
            started = MIDletBridge.getCurrentMIDlet();
            if (started instanceof MainMidlet) {
                current = (MatchGameCanvas) Display.getDisplay(started).getCurrent();
            }
        }
        midlet = started;
        canvas = current;
        waitFor("the main menu", () -> canvas.state == 60 || canvas.state == 99);
    }

    /** Presses a key and waits until the game loop has handled it. */
    void key(int... codes) throws Exception {
        for (int code : codes) {
            canvas.keyPressed(code);
            // Returns as soon as keyPending reads false, so it only holds back a key whose
            // handling has set that flag.
            waitFor("key " + code, () -> !(Boolean) get("keyPending"));
        }
    }

    Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    /**
     * Matches on name and argument count only and takes the first declared match. invoke unboxes
     * the boxed arguments, and an exception thrown by the method comes back wrapped in
     * InvocationTargetException.
     */
    Object call(String name, Object... args) throws Exception {
        for (Method method : MatchGameCanvas.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    int phase() throws Exception {
        return (Byte) get("phase");
    }

    /** From the main menu: new game on the difficulty given, on to the first move of level 1. */
    void startPlaying(int difficulty) throws Exception {
        key(-6);
        if (difficulty == 1) {
            key(-4);
        }
        key(-6);
        waitFor("the first move", () -> canvas.state == 30 && phase() == 4);
    }

    /** A board with no line and no move: tile (x, y) is of type (x + y) % 6. */
    static int[][] noMoves() {
        // Neighbours across or down always differ by one mod 6; row 2, for example, reads 2, 3, 4,
        // 5, 0, 1, 2.
        int[][] codes = new int[7][7];
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                codes[y][x] = (x + y) % 6;
            }
        }
        return codes;
    }

    /** No move but one: the tile of type 6 at (2, 1) moved up ends a line with (0, 0) and (1, 0). */
    static int[][] oneMove() {
        int[][] codes = noMoves();
        // Indexed [y][x], so this sets (0, 0), (1, 0) and (2, 1) to type 6, which noMoves never
        // uses.
        codes[0][0] = codes[0][1] = codes[1][2] = 6;
        return codes;
    }

    /** Plays the one move of {@link #oneMove()}: select (2, 1), swap up. */
    void playOneMove() throws Exception {
        setBoard(oneMove());
        set("cursorX", 2);
        set("cursorY", 1);
        key(-5, -1);
    }

    /** The board's tile codes, board[y][x]. */
    void setBoard(int[][] codes) {
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                canvas.board[y][x].setCode(codes[y][x]);
                canvas.board[y][x].setResting();
            }
        }
    }

    /**
     * Unlike BooleanSupplier, holds() may throw, so conditions can read fields by reflection.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The condition is tested before the deadline, so one that already holds returns without
        // sleeping.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " in state " + canvas.state + "/"
                        + canvas.subState + ", phase " + phase());
            }
            Thread.sleep(10);
        }
    }

    private Field field(String name) throws Exception {
        // getDeclaredField sees only fields declared in MatchGameCanvas itself, not inherited
        // ones.
        Field field = MatchGameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
