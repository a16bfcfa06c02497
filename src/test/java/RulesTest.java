/*
 * Calls the canvas's private scoring, timing, completion and move-finding methods straight through
 * Game.call, without pressing keys, after setting the fields they read. Each test reuses one Game
 * across its cases, so earlier cases leave their field values behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on, called on a game that waits in its main menu. */
public class RulesTest {

    @Test
    public void scoreIsTenTimesLevelTimesTwoToTheRunLessTwoTimesTheCombo() throws Exception {
        Game game = new Game();
        game.set("level", (byte) 3);
        game.canvas.comboCount = 2;
        // 10 × level 3 × 2^(4 − 2) × combo 2 = 240.
        game.call("addScore", 1, 1, 4, true);
        assertEquals(240, (int) (Integer) game.get("pendingScore"));
        game.canvas.comboCount = 1;
        // Adds 10 × 3 × 2^(3 − 2) × 1 = 60, so pendingScore sums to 300.
        game.call("addScore", 1, 1, 3, false);
        assertEquals(300, (int) (Integer) game.get("pendingScore"));
    }

    @Test
    public void aLineGivesTwoTimeUnitsATileUpToTheFullBar() throws Exception {
        Game game = new Game();
        game.set("timeLeft", (short) 50);
        // Three tiles give 2 × 3 = 6, taking 50 to 56.
        game.call("addScore", 0, 0, 3, true);
        assertEquals(56, (short) (Short) game.get("timeLeft"));
        game.set("timeLeft", (short) 97);
        // 97 + 10 would pass 100, so the bar stops at 100.
        game.call("addScore", 0, 0, 5, true);
        assertEquals(100, (short) (Short) game.get("timeLeft"));
    }

    @Test
    public void levelIsCompleteWhenEveryTypeInPlayIsClearedLevelPlusTwoTimes() throws Exception {
        Game game = new Game();
        // Level 6 needs 8 of each of types 0 to 6, so 7 of type 6 falls short; level 11 needs 13
        // of each of types 0 to 7.
        int[][] cases = {
            // level, clears of types 0-5, of type 6, of type 7, complete
            {1, 3, 0, 0, 1}, {1, 2, 0, 0, 0}, {6, 8, 7, 0, 0}, {6, 8, 8, 0, 1}, {11, 13, 13, 12, 0}, {11, 13, 13, 13, 1}};
        for (int[] c : cases) {
            game.set("level", (byte) c[0]);
            for (int type = 0; type < 6; type++) {
                game.set("clears" + type, (byte) c[1]);
            }
            game.set("clears6", (byte) c[2]);
            game.set("clears7", (byte) c[3]);
            assertEquals("level " + c[0], c[4] == 1, game.call("levelComplete"));
        }
        game.set("level", (byte) 1);
        // The other types still hold 13 from the last case, yet one type short of 3 is enough to
        // fail.
        game.set("clears5", (byte) 2);
        assertFalse((Boolean) game.call("levelComplete"));
    }

    @Test
    public void everyShapeLeadsAutomaticPlayToARealLine() throws Exception {
        Game game = new Game();
        // Each shape places three type-6 cells, given as (dx, dy) around (3, 3), that one swap can
        // bring into a line.
        byte[][][] shapes = {
            {{0, 0}, {0, 2}, {0, 3}}, {{0, 0}, {-2, 0}, {-3, 0}}, {{0, 0}, {0, -2}, {0, -3}}, {{0, 0}, {-1, 1}, {-1, 2}},
            {{0, 0}, {1, -1}, {2, -1}}, {{0, 0}, {2, 0}, {3, 0}}, {{0, 0}, {-1, -1}, {-2, -1}}, {{0, 0}, {1, 1}, {1, 2}},
            {{0, 0}, {1, 1}, {2, 1}}, {{0, 0}, {-1, -1}, {-1, -2}}, {{0, 0}, {-1, 1}, {-2, 1}}, {{0, 0}, {1, -1}, {1, -2}},
            {{0, 0}, {-1, -1}, {1, -1}}, {{0, 0}, {-1, 1}, {1, 1}}, {{0, 0}, {-1, -1}, {-1, 1}}, {{0, 0}, {1, -1}, {1, 1}}};
        int[][] steps = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        for (byte[][] shape : shapes) {
            int[][] codes = Game.noMoves();
            for (byte[] cell : shape) {
                codes[3 + cell[1]][3 + cell[0]] = 6;
            }
            game.setBoard(codes);
            assertTrue((Boolean) game.call("findMatch", false, true));
            int x = game.canvas.autoMove[0];
            int y = game.canvas.autoMove[1];
            // autoMove[2] is taken as -1 to -4; -1 gives index 0, the step {0, -1}, one row up.
            int[] step = steps[-game.canvas.autoMove[2] - 1];
            int moved = codes[y][x];
            codes[y][x] = codes[y + step[1]][x + step[0]];
            codes[y + step[1]][x + step[0]] = moved;
            game.setBoard(codes);
            // clearMatches on the swapped board proves that the move found really makes a line.
            assertTrue("a line after the move", (Boolean) game.call("clearMatches"));
        }
    }
}
