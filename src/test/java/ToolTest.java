import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ToolTest {

    /** The elder gives tool 0, then 青儿 joins with tool 1. */
    static Game withBothTools() {
        Game game = Game.start().newGame().elder();
        game.hold(Emulator.DOWN, () -> GameCanvas.hero.posY >= 304);
        game.hold(Emulator.LEFT, () -> GameCanvas.gameState != 18);
        game.field();
        assertTrue(GameCanvas.itemOwned[0] && GameCanvas.itemOwned[1]);
        return game;
    }

    /** Opens a tool's menu with its key and takes the first entry (use, or stop). */
    static void toolMenu(Game game, int key, int state) {
        game.press(key);
        // FIRE is pressed only once the menu's state is reached, so it takes the menu's first
        // entry instead of acting on the map.
        game.waitFor("the tool menu", () -> GameCanvas.gameState == state);
        game.press(Emulator.FIRE);
    }

    @Test
    public void theToolsStartDrainSpiritUnlessBoughtAndStop() throws Exception {
        Game game = withBothTools();
        GameCanvas c = game.canvas;

        // '#': the magnifier bobs over the hero, drawing on 云飞's spirit (80, a tenth of 80 / 80 a frame).
        toolMenu(game, Emulator.POUND, 107);
        assertTrue(GameCanvas.effectActive[0]);
        assertNotNull(c.markerImage);
        game.waitFor("the drain", () -> GameCanvas.unitMp[0] <= 78);
        game.emu.screenshot("tool-glass");
        toolMenu(game, Emulator.POUND, 108);
        assertFalse(GameCanvas.effectActive[0]);
        assertNull(c.markerImage);
        assertEquals(18, GameCanvas.gameState);
        // Two seconds with no change show that stopping the tool also stops the drain.
        int left = GameCanvas.unitMp[0];
        Emulator.sleep(2000);
        assertEquals(left, GameCanvas.unitMp[0]);

        // '*': the fast walk's sprite on the hero, on 青儿's spirit; stopping gives the hero back.
        toolMenu(game, Emulator.STAR, 107);
        assertTrue(GameCanvas.effectActive[1]);
        assertEquals(25, GameCanvas.hero.width);
        game.waitFor("the drain", () -> GameCanvas.unitMp[1] < 120);
        game.emu.screenshot("tool-fast");
        toolMenu(game, Emulator.STAR, 108);
        assertFalse(GameCanvas.effectActive[1]);
        // Stopping must give back the hero's own 18 by 36 box, not only clear the flag.
        assertEquals(18, GameCanvas.hero.width);
        assertEquals(36, GameCanvas.hero.height);

        // Bought by SMS (内功心法, bought1), the tools take no spirit.
        game.press(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN,
                Emulator.FIRE);
        // Only the confirming press sees a paid answer. answerPaid is static, so it is switched
        // off at once and later payments answer unpaid again.
        Billing.answerPaid = true;
        game.press(Emulator.FIRE);
        Billing.answerPaid = false;
        game.press(Emulator.SOFT_RIGHT);
        assertTrue(c.bought1);
        // The baseline is read after the purchase, so any drain before it cannot count.
        left = GameCanvas.unitMp[1];
        toolMenu(game, Emulator.STAR, 107);
        assertTrue(GameCanvas.effectActive[1]);
        Emulator.sleep(2000);
        assertEquals(left, GameCanvas.unitMp[1]);
        game.stop();
    }

    @Test
    public void spiritRunningOutEndsTheToolAndRefusesIt() throws Exception {
        Game game = withBothTools();
        // Spent by walking this would take 800 frames: the test leaves 云飞 one point.
        GameCanvas.unitMp[0] = 1;
        toolMenu(game, Emulator.POUND, 107);
        assertTrue(GameCanvas.effectActive[0]);
        game.waitFor("the tool to end", () -> !GameCanvas.effectActive[0]);
        // The drain ends at exactly 0, never below it.
        assertEquals(0, GameCanvas.unitMp[0]);
        assertEquals("灵力不够了！", game.message());
        // Back on the field, a new try with no spirit gets the same message and the tool never
        // starts.
        game.field();
        toolMenu(game, Emulator.POUND, 107);
        assertEquals("灵力不够了！", game.message());
        assertFalse(GameCanvas.effectActive[0]);
        game.stop();
    }
}
