import static org.junit.Assert.*;

import org.junit.Test;

public class TalkTest {

    @Test
    public void talkBoxTypesItsTextPagesOnConfirmAndTheScriptGoesOn() {
        Game game = Game.intro();
        GameCanvas c = game.canvas;
        assertEquals("云飞", c.caption);
        assertEquals("three lines, two pages", 3, c.talkLines.length);
        game.waitFor("typing", () -> c.charIndex >= 2);
        assertFalse(c.textDone);
        game.press(Emulator.FIRE);
        assertTrue("a confirm while typing shows the whole page", c.textDone);
        assertEquals(0, c.lineIndex);
        game.press(Emulator.FIRE);
        assertEquals("the second page", 2, c.lineIndex);
        assertEquals(8, GameCanvas.gameState);
        game.waitFor("the last page typed", () -> c.textDone);
        // The script stays in state 4 until the last page is confirmed.
        assertEquals("the script waits for the box", 4, c.scriptState);
        game.press(Emulator.FIRE);
        // After the last page the script goes on with its next record, the hero's walk.
        assertEquals(18, GameCanvas.gameState);
        assertTrue(GameCanvas.scriptedWalking);
        assertEquals("/intro.s", GameCanvas.currentScript);
        game.stop();
    }
}
