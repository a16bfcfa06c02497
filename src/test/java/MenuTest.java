/*
 * Drives the menus of a fresh game in each test by key code and checks state, subState and cursor
 * after each step, reading private fields through Game. The tutorial test plays its scripted
 * steps. The others walk the high-score, sound, help and credits screens and the exit entry, and
 * the sound test also checks that settings come back from loadRecords.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    @Test
    public void tutorialAcceptsOnlyEachStepsKeyAndEndsInTheMenu() throws Exception {
        Game game = new Game();
        // From the menu, -4 then -6 opens the tutorial: play state 30 on level 0.
        game.key(-4, -6);
        assertEquals(30, game.canvas.state);
        assertEquals(0, (byte) (Byte) game.get("level"));
        // The tutorial board starts with no line, so nothing clears before the first move.
        assertFalse((Boolean) game.call("clearMatches"));
        game.set("random", new Random(0)); // refills 4, 2, 0: the cleared line makes no second line
        game.key(-4);
        // -4 moves the cursor to column 3 but leaves step 0 in place.
        assertEquals(0, game.canvas.tutorialStep);
        assertEquals(3, (int) (Integer) game.get("cursorX"));
        game.key(-1, -3, -5);
        assertEquals(3, game.canvas.tutorialStep);
        assertEquals(5, game.phase());
        game.key(-3);
        game.waitFor("the line cleared", () -> game.phase() == 4);
        assertEquals(3, (byte) (Byte) game.get("clears0"));
        // The cleared line leaves code -1 at (4, 2), the code the wild-tile test in PlayTest
        // places by hand.
        assertEquals(-1, game.canvas.board[2][4].code);
        game.key(-4, -4, -5);
        assertEquals(7, game.canvas.tutorialStep);
        assertEquals(3, game.phase());
        game.waitFor("the wild tile's clearing", () -> game.phase() == 4);
        // A key that is not this step's leaves tutorialStep at 7.
        game.key(-5);
        assertEquals(7, game.canvas.tutorialStep);
        // 51 is Canvas.KEY_NUM3, which starts hint phase 6 as in the play tests.
        game.key(51);
        assertEquals(6, game.phase());
        game.waitFor("the hint shown", () -> game.phase() == 4);
        // KEY_NUM0 ends the tutorial and leads straight to the main menu.
        game.key(48);
        assertEquals(60, game.canvas.state);
        assertEquals(0, game.canvas.subState);
    }

    @Test
    public void highScoresShowBothTables() throws Exception {
        Game game = new Game();
        game.key(-4, -4, -4, -6);
        assertEquals(3, game.canvas.subState);
        assertEquals(0, game.canvas.cursor);
        // The two tables sit at cursor 0 and 1, and -4 and -3 step between them.
        game.key(-4);
        assertEquals(1, game.canvas.cursor);
        game.key(-3);
        assertEquals(0, game.canvas.cursor);
        game.key(-6);
        assertEquals(0, game.canvas.subState);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Game game = new Game();
        game.key(-3);
        assertEquals(6, game.canvas.cursor);
        // Sent without key(), so nothing waits on keyPending; the test waits instead for
        // MIDletBridge to report another MIDlet.
        game.canvas.keyPressed(-6);
        game.waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void soundSettingsAreSavedAndReadAgain() throws Exception {
        Game game = new Game();
        game.key(-4, -4, -6);
        assertEquals(1, game.canvas.subState);
        game.key(-4);
        assertEquals(0, ((byte[]) game.get("soundOn"))[0]);
        game.key(-3, -4, -7);
        assertEquals(0, game.canvas.subState);
        // Overwriting the field and reading the record store again shows that the setting was
        // saved, not just held in memory.
        game.set("soundOn", new byte[] {1, 1});
        game.call("loadRecords");
        assertEquals(0, ((byte[]) game.get("soundOn"))[0]);

        game.startPlaying(0);
        // KEY_STAR during play turns the setting back on and saves it too.
        game.key(42);
        game.set("soundOn", new byte[] {0, 1});
        game.call("loadRecords");
        assertEquals(1, ((byte[]) game.get("soundOn"))[0]);
        // Pauses and quits to the menu with the same keys that pauseMenuResumesShowsHelpAndQuits
        // uses.
        game.key(-6, -2, -2, -5);
        for (String tune : new String[] {"musicSwap", "musicCombo", "musicBonus"}) {
            assertNotNull(tune, game.get(tune));
        }
        Sound title = (Sound) game.get("musicTitle");
        assertNotNull(title);
        game.key(-4);
        // The stub Sound keeps a private playing flag; reading it shows the title tune was
        // started.
        Field playing = Sound.class.getDeclaredField("playing");
        playing.setAccessible(true);
        assertTrue(playing.getBoolean(title));
    }

    @Test
    public void helpPagesThroughThreePages() throws Exception {
        Game game = new Game();
        game.key(-3, -3, -3, -6);
        assertEquals(2, game.canvas.subState);
        assertEquals(1, game.canvas.cursor);
        game.key(-2, -2);
        assertEquals(3, game.canvas.cursor);
        // Paging past page 3 wraps to 1, and paging back from 1 wraps to 3.
        game.key(-2);
        assertEquals(1, game.canvas.cursor);
        game.key(-1);
        assertEquals(3, game.canvas.cursor);
        game.key(-7);
        assertEquals(0, game.canvas.subState);
    }

    @Test
    public void creditsShowAndGoBack() throws Exception {
        Game game = new Game();
        game.key(-3, -3, -6);
        assertEquals(4, game.canvas.subState);
        game.key(-7);
        assertEquals(0, game.canvas.subState);
    }
}
