import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleItemTest {

    @Test
    public void anItemFromTheBagHealsAMemberAndTakesItsTurnAndARefusedOneIsKept() throws Exception {
        Game game = Game.start().newGame();
        GameCanvas c = game.canvas;
        game.script("\t45", "\t45", "\t56"); // 0x09: two 止血草 (HP +100), a 仙桃 (growth: not in battle)
        game.field();
        GameCanvas.roleHp[0] = 50;
        game.script("\u00030|1||||1");
        game.command(3);
        game.waitFor("the bag", () -> GameCanvas.gameState == 22 && c.bagMenu != null);
        game.press(Emulator.RIGHT, Emulator.FIRE); // 仙桃
        game.waitFor("the members", () -> GameCanvas.gameState == 21);
        game.press(Emulator.FIRE); // the hero
        game.waitFor("the refusal", () -> GameCanvas.gameState == 10);
        assertEquals("无法使用该物品！", GameCanvas.messageBoxLines[0]);
        game.waitFor("the members again", () -> GameCanvas.gameState == 21);
        assertEquals(1, GameCanvas.itemCounts[56]); // kept, and the turn too
        assertEquals(0, GameCanvas.activeUnits[0]);

        game.press(Emulator.SOFT_RIGHT);
        game.waitFor("the bag", () -> GameCanvas.gameState == 22);
        game.press(Emulator.LEFT);
        assertEquals(45, c.bagMenu.itemIds[c.bagMenu.selectedIndex()]);
        game.press(Emulator.FIRE);
        game.waitFor("the members", () -> GameCanvas.gameState == 21);
        game.press(Emulator.FIRE);
        game.waitFor("the battle", () -> GameCanvas.gameState == 15);
        assertEquals(150, GameCanvas.roleHp[0]);
        assertEquals(1, GameCanvas.itemCounts[45]);
        // the turn is spent: the hero left the ready queue with an empty gauge
        assertEquals(-1, GameCanvas.activeUnits[0]);
        assertTrue(GameCanvas.actionGauge[0] < GameCanvas.roleGaugeMax[0]);
        game.stop();
    }
}
