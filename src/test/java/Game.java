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

    Game() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMidlet"});
        MIDlet started = null;
        MatchGameCanvas current = null;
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
            waitFor("key " + code, () -> !(Boolean) get("keyPending"));
        }
    }

    Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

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

    /** The board's tile codes, board[y][x]. */
    void setBoard(int[][] codes) {
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                canvas.board[y][x].setCode(codes[y][x]);
                canvas.board[y][x].setPhase0();
            }
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    private Field field(String name) throws Exception {
        Field field = MatchGameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
