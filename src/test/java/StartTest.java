/*
 * Checks that a new Game, once past the splash, waits in the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void passesTheSplashAndReachesTheMainMenu() throws Exception {
        Game game = new Game();
        assertEquals(60, game.canvas.state);
        assertEquals(0, game.canvas.subState);
    }
}
