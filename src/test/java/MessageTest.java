import static org.junit.Assert.*;

import org.junit.Test;

public class MessageTest {

    @Test
    public void messageBoxClosesOnAKeyOrAfterItsTime() {
        Game game = Game.intro();
        GameCanvas c = game.canvas;
        game.talk();
        game.waitFor("the first message", () -> GameCanvas.gameState == 10);
        assertEquals(0, c.messageDuration);
        // Two seconds with the box still open show that a message of 0 ms stays until a key closes
        // it.
        Emulator.sleep(2000);
        assertEquals("a message of 0 ms waits", 10, GameCanvas.gameState);
        game.press(Emulator.FIRE);
        // The next record is the timed message, 1500 ms: keys do not close it, its time does.
        game.waitFor("the timed message", () -> GameCanvas.gameState == 10 && c.messageDuration == 1500);
        long shown = System.currentTimeMillis();
        // A key during the timed message leaves it open: the state is still 10.
        game.press(Emulator.FIRE);
        assertEquals(10, GameCanvas.gameState);
        game.waitFor("the message to close", () -> GameCanvas.gameState != 10);
        long open = System.currentTimeMillis() - shown;
        // The bounds around 1500 ms leave slack for polling and frame timing on both sides.
        assertTrue("open " + open + " ms", open > 1200 && open < 4000);
        game.waitFor("the pan back", () -> GameCanvas.gameState == 11);
        game.stop();
    }
}
