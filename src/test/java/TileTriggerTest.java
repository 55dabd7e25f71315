import static org.junit.Assert.*;

import org.junit.Test;

public class TileTriggerTest {

    @Test
    public void steppingOnTheChestRunsItsScriptWhichOpensTheCellAndDropsTheTrigger() {
        Game game = Game.start().newGame();
        GameCanvas c = game.canvas;
        // The tile index is row * 20 + column: row 23, column 2. overlayCodes is indexed column
        // first.
        int chest = 23 * 20 + 2;
        int trigger = c.findTriggerIndex(chest);
        assertEquals("chest.s", c.triggerScripts[trigger]);
        assertEquals("the closed chest's overlay", 5, c.overlayCodes[2][23]);
        int money = c.cash;
        // Down to y 352 (22 * 16), then left onto the chest.
        game.walk(Emulator.DOWN, () -> GameCanvas.hero.posY >= 352);
        // The trigger runs on the first step taken with the centre of the hero's feet on its tile.
        game.walk(Emulator.LEFT, () -> GameCanvas.gameState != 18);
        assertEquals("/chest.s", GameCanvas.currentScript);
        game.field();
        assertEquals(1, GameCanvas.itemCounts[53]);
        assertEquals(money + 100, c.cash);
        assertEquals("f2", 1, GameCanvas.flagValues[11]);
        assertEquals("the open chest", 6, c.overlayCodes[2][23]);
        assertNull(c.triggerScripts[trigger]);
        // Across the tile again: nothing runs.
        game.walk(Emulator.RIGHT, () -> GameCanvas.hero.posX >= 64);
        game.walk(Emulator.LEFT, () -> false);
        // 16 is column 1: the wall stops the hero there.
        assertEquals("at the west wall", 16, GameCanvas.hero.posX);
        assertEquals(18, GameCanvas.gameState);
        // State 18 with scriptState 5: no script was started.
        assertEquals(5, c.scriptState);
        assertEquals(1, GameCanvas.itemCounts[53]);
        game.stop();
    }
}
