import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleFleeTest {

    @Test
    public void aRandomEncounterIsFledAndABattleThatForbidsItIsNot() throws Exception {
        Game game = Game.start().newGame();
        game.script("\u001C1|1|7"); // random encounters of kind 7 after a step or two
        for (int i = 0; i < 5 && GameCanvas.gameState != 15; i++) {
            game.press(Emulator.UP);
        }
        game.waitFor("a random encounter", () -> GameCanvas.gameState == 15);
        while (GameCanvas.gameState != 18) { // 30 in 100 succeed
            game.waitFor("a turn", () -> GameCanvas.gameState == 18 || game.commandMenu());
            if (GameCanvas.gameState == 15) {
                game.command(4);
            }
        }
        assertNull(GameCanvas.enemyUnits);
        game.script("\u001C0|1|7");
        int y = GameCanvas.hero.posY;
        game.press(Emulator.UP);
        game.waitFor("a step on the field", () -> GameCanvas.hero.posY < y);

        game.script("\u00030|1||||0"); // can flee 0
        GameCanvas c = game.canvas;
        game.command(4);
        game.waitFor("the failed flee", () -> GameCanvas.actionGauge[0] < 0);
        assertTrue(GameCanvas.actionGauge[0] < -2 * GameCanvas.roleGaugeMax[0]); // three more fills to wait
        assertEquals("撤退失败！", c.messageMenu.items[0]); // shown over the battle, which goes on
        assertEquals(15, GameCanvas.gameState);
        game.waitFor("the message to close", () -> c.messageMenu == null);
        game.stop();
    }
}
