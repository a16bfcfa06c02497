/*
 * Plays real games from the main menu: starting a level, swaps with and without a line, the wild
 * tile, hints, level and game ends, name entry, the pause menu, automatic play and board
 * replacement. Boards come from Game's fixed layouts, and fields such as level, clears and
 * timeLeft are set directly to reach a case fast. The test then waits on state and phase for the
 * game loop to get there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    @Test
    public void newGameGoesThroughDifficultyAndLevelIntroToPlay() throws Exception {
        Game game = new Game();
        game.key(-6);
        // -6 opens the difficulty choice; -4 and -3 move between difficulty 1 and 0.
        assertEquals(5, game.canvas.subState);
        game.key(-4);
        assertEquals(1, (byte) (Byte) game.get("difficulty"));
        game.key(-3, -6);
        assertEquals(0, (byte) (Byte) game.get("difficulty"));
        assertEquals(110, game.canvas.state);
        assertEquals(1, (byte) (Byte) game.get("level"));
        game.waitFor("the board dropping in", () -> game.canvas.state == 30 && game.phase() == 0);
        game.waitFor("the first move", () -> game.phase() == 4);
        // The board that dropped in holds at least one move.
        assertTrue((Boolean) game.call("findMatch", false, false));
    }

    @Test
    public void swapThatMakesALineClearsScoresAndRefills() throws Exception {
        Game game = new Game();
        game.startPlaying(0);
        game.playOneMove();
        // Waits for three type-6 tiles cleared and a return to phase 4 once the refills have
        // settled.
        game.waitFor("the line cleared", () -> (Byte) game.get("clears6") == 3 && game.phase() == 4);
        // Pending points may not have reached score yet. By RulesTest's rule, a run of three on
        // level 1 is 10 × 1 × 2 = 20.
        assertTrue((Integer) game.get("score") + (Integer) game.get("pendingScore") >= 20);
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                // All three type-6 tiles are gone, and refills on level 1 bring only codes below
                // 6.
                assertTrue(game.canvas.board[y][x].code < 6);
                assertTrue(game.canvas.board[y][x].isResting());
            }
        }
    }

    @Test
    public void swapThatMakesNoLineSwapsBack() throws Exception {
        Game game = new Game();
        game.startPlaying(0);
        game.setBoard(Game.noMoves());
        // Selects and swaps on a board without moves, so the swap makes no line.
        game.key(-5, -4);
        game.waitFor("the swap back", () -> game.phase() == 9);
        game.waitFor("the next move", () -> game.phase() == 4);
        // The board is back exactly as noMoves laid it out.
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                assertEquals((x + y) % 6, game.canvas.board[y][x].code);
            }
        }
        assertEquals(0, (int) (Integer) game.get("pendingScore"));
    }

    @Test
    public void wildTileClearsEveryTileOfTheCurrentType() throws Exception {
        Game game = new Game();
        game.startPlaying(0);
        int[][] codes = Game.noMoves();
        // Code -1 replaces the type-0 tile at (3, 3).
        codes[3][3] = -1;
        game.setBoard(codes);
        game.key(-5);
        game.waitFor("the clearing", () -> game.phase() == 3);
        int cleared = 0;
        // Exactly one type may show clears, and that count must match how many tiles of the type
        // the board held.
        for (int type = 0; type < 6; type++) {
            int onBoard = 0;
            for (int[] row : codes) {
                for (int code : row) {
                    onBoard += code == type ? 1 : 0;
                }
            }
            int clears = (Byte) game.get("clears" + type);
            if (clears > 0) {
                assertEquals(onBoard, clears);
                cleared++;
            }
        }
        assertEquals(1, cleared);
        assertTrue(game.canvas.board[3][3].isClearing());
    }

    @Test
    public void hintSpendsABombAndMarksEveryMove() throws Exception {
        Game game = new Game();
        game.startPlaying(0);
        game.setBoard(Game.oneMove());
        // KEY_NUM3 asks for a hint and spends a bomb, leaving 2 here.
        game.key(51);
        assertEquals(6, game.phase());
        assertEquals(2, (byte) (Byte) game.get("bombs"));
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                // The three tiles of oneMove's only move: (0, 0), (1, 0) and (2, 1).
                boolean inMove = y == 0 && x < 2 || y == 1 && x == 2;
                assertEquals(inMove, game.canvas.board[y][x].isHinted());
            }
        }
        game.set("bombs", (byte) 0);
        game.waitFor("the next move", () -> game.phase() == 4);
        // With no bombs left, the hint key does nothing and play stays in phase 4.
        game.key(51);
        assertEquals(4, game.phase());
    }

    @Test
    public void levelCompleteShowsTheBonusThenTheNextLevel() throws Exception {
        Game game = new Game();
        game.startPlaying(0);
        game.set("level", (byte) 5);
        // Level 5 needs 5 + 2 = 7 clears of each of types 0 to 5, so the count is already met; the
        // move then leads to the bonus.
        for (int type = 0; type < 6; type++) {
            game.set("clears" + type, (byte) 7);
        }
        game.playOneMove();
        game.waitFor("the bonus", () -> game.phase() == 8);
        game.waitFor("the level intro", () -> game.canvas.state == 110);
        assertEquals(6, (byte) (Byte) game.get("level"));
        // Level 6 brings a seventh tile type, and the clear counts start again from 0.
        assertEquals(7, (byte) (Byte) game.get("tileTypes"));
        assertEquals(0, (byte) (Byte) game.get("clears0"));
        game.waitFor("level 6", () -> game.canvas.state == 30);
    }

    @Test
    public void timeOutLeadsThroughNameEntryAndRecordsToGameOverAndMenu() throws Exception {
        Game game = new Game();
        game.startPlaying(0);
        // A score high enough for the table. stepDelay and timeLeft are cut so that time runs out
        // within the wait.
        game.set("score", 2200);
        game.set("stepDelay", (short) 10);
        game.set("timeLeft", (short) 1);
        game.waitFor("name entry", () -> game.canvas.state == 50);
        game.key(50, 50, -4, 56, -4, -4, -3, 57, -3, -3);
        assertEquals(0, game.canvas.cursor);
        assertEquals("BTX", new String((char[]) game.get("nameChars")));
        game.key(-6);
        assertEquals(60, game.canvas.state);
        assertEquals(3, game.canvas.subState);
        String[][] names = (String[][]) game.get("playerNames");
        int[][] scores = (int[][]) game.get("scores");
        // The easy game's score lands in table 0, third, between 2500 and 2000.
        assertArrayEquals(new int[] {3000, 2500, 2200, 2000, 1500}, scores[0]);
        assertEquals("BTX", names[0][2]);

        // Emptying the field and loading again shows that the table and the name were written to
        // the record store.
        game.set("scores", new int[2][5]);
        game.call("loadRecords");
        assertArrayEquals(new int[] {3000, 2500, 2200, 2000, 1500}, ((int[][]) game.get("scores"))[0]);
        assertEquals("BTX", ((String[][]) game.get("playerNames"))[0][2]);

        game.key(-6);
        assertEquals(40, game.canvas.state);
        game.key(-6);
        assertEquals(60, game.canvas.state);
        assertEquals(0, game.canvas.subState);
    }

    @Test
    public void timeOutWithALowScoreGoesStraightToGameOver() throws Exception {
        Game game = new Game();
        game.startPlaying(0);
        game.set("stepDelay", (short) 10);
        game.set("timeLeft", (short) 1);
        game.waitFor("game over", () -> game.canvas.state == 40);
    }

    @Test
    public void finishingLevel15EndsOnEasyAndGoesOnOnNormal() throws Exception {
        Game game = new Game();
        game.startPlaying(0);
        // A full table 0 keeps the easy score out of it, so finishing level 15 goes straight to
        // the ending, state 70.
        game.set("scores", new int[][] {{90000, 90000, 90000, 90000, 90000}, {0, 0, 0, 0, 0}});
        finishLevel15(game);
        game.waitFor("the ending screen", () -> game.canvas.state == 70);
        game.key(-7);
        assertEquals(60, game.canvas.state);

        game.startPlaying(1);
        finishLevel15(game);
        game.waitFor("the next level intro", () -> game.canvas.state == 110);
        assertEquals(1, (byte) (Byte) game.get("level"));

        game.waitFor("level 1", () -> game.canvas.state == 30 && game.phase() == 4);
        // Quits through the pause menu, then plays easy again with empty tables, so name entry
        // comes first and the ending follows.
        game.key(-6, -2, -2, -5);
        game.startPlaying(0);
        game.set("scores", new int[2][5]);
        finishLevel15(game);
        game.waitFor("name entry", () -> game.canvas.state == 50);
        game.key(-6, -6);
        assertEquals(70, game.canvas.state);
    }

    private void finishLevel15(Game game) throws Exception {
        game.set("level", (byte) 15);
        // Level 15 needs 17 clears of each type, and all eight types, 0 to 7, are counted by then.
        for (int type = 0; type < 8; type++) {
            game.set("clears" + type, (byte) 17);
        }
        game.playOneMove();
    }

    @Test
    public void pauseMenuResumesShowsHelpAndQuits() throws Exception {
        Game game = new Game();
        game.startPlaying(0);
        game.key(-6);
        assertEquals(80, game.canvas.state);
        game.key(-5);
        assertEquals(30, game.canvas.state);
        // One step down in the pause menu is help and two steps down is quit; help's back key
        // returns to the pause menu, not to the game.
        game.key(-6, -2, -5);
        assertEquals(60, game.canvas.state);
        assertEquals(2, game.canvas.subState);
        game.key(-7);
        assertEquals(80, game.canvas.state);
        game.key(-2, -2, -5);
        assertEquals(60, game.canvas.state);
        assertEquals(0, game.canvas.subState);
    }

    @Test
    public void secretCodeInThePauseMenuTurnsOnAutomaticPlay() throws Exception {
        Game game = new Game();
        game.startPlaying(0);
        // Keys 1, 3, 7 and 9 are not yet enough; KEY_NUM0 completes the code while the game stays
        // paused.
        game.key(-6, 49, 51, 55, 57);
        assertTrue(!game.canvas.codeUnlocked);
        game.key(48);
        assertTrue(game.canvas.codeUnlocked);
        assertEquals(80, game.canvas.state);
        game.key(-7);
        // After resuming, points appear with no key pressed, so the game made a move itself.
        game.waitFor("a move made by the game", () -> (Integer) game.get("score") + (Integer) game.get("pendingScore") > 0);
    }

    @Test
    public void boardWithNoMoveIsReplaced() throws Exception {
        Game game = new Game();
        game.startPlaying(0);
        game.setBoard(Game.noMoves());
        // Phase 1 with stepTimer 0 leads the loop into phase 7 on this board, which has no move.
        game.set("stepTimer", (byte) 0);
        game.set("phase", (byte) 1);
        game.waitFor("no more moves", () -> game.phase() == 7);
        game.waitFor("the next move", () -> game.phase() == 4);
        assertTrue((Boolean) game.call("findMatch", false, false));
    }
}
