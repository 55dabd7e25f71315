import static org.junit.Assert.*;

import org.junit.Test;

public class TimedRunTest {

    /** Whether the bottom line left of the soft key label holds light text: "剩余时间：N". */
    static boolean timeShown(Game game) {
        // An 80 x 20 box at (120, 300). Light means every channel is above 160.
        for (int i = 0; i < 80 * 20; i++) {
            int rgb = game.emu.screen().getRGB(120 + i % 80, 300 + i / 80);
            if (Math.min(rgb >> 16 & 255, Math.min(rgb >> 8 & 255, rgb & 255)) > 160) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theSteleStartsATimedRunAndNotimeRunsWhenItsTimeIsOut() {
        Game game = Game.start().newGame();
        GameCanvas c = game.canvas;
        game.walk(Emulator.UP, () -> GameCanvas.gameState != 18);
        game.field();
        assertFalse(timeShown(game));
        game.walk(Emulator.LEFT, () -> GameCanvas.gameState != 18);
        assertEquals("/gate.s", GameCanvas.currentScript);
        game.talk();
        game.waitFor("the timer", () -> c.timerShown);
        assertEquals("f4", 1, GameCanvas.flagValues[13]);
        assertEquals(150, c.timeLimit);
        // Waiting past two units of elapsed time lets the timer be drawn before the pixels are
        // read.
        game.waitFor("a frame drawn", () -> c.timeElapsed > 2);
        assertTrue(timeShown(game));
        // The run ends when /notime.s opens its message, state 10. The wait allows 20 s.
        game.emu.waitUntil("the time to run out", 20000, () -> GameCanvas.gameState == 10);
        assertEquals("/notime.s", GameCanvas.currentScript);
        assertFalse(c.timerShown);
        // Running out of time clears f4 and hides the timer.
        assertEquals("f4", 0, GameCanvas.flagValues[13]);
        game.field();
        assertFalse(timeShown(game));
        game.stop();
    }
}
