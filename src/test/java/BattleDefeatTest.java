import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BattleDefeatTest {

    @Test
    public void aLostBattleOffersTheReviveWhichGoesOnIfPaidAndEndsTheGameIfDeclinedOrUnpaid() throws Exception {
        Game game = Game.start().newGame();
        game.script("\u00030|1||||1");
        lose(game);
        Billing.answerPaid = true;
        game.press(Emulator.FIRE); // 复活全队, paid: the party stands again and the battle goes on
        game.waitFor("the battle again", () -> GameCanvas.gameState == 15 && !game.canvas.battleOver);
        assertEquals(GameCanvas.maxHp[0], GameCanvas.roleHp[0]);
        Billing.answerPaid = false;
        lose(game);
        game.press(Emulator.DOWN, Emulator.FIRE); // 放弃
        toTitle(game);

        game.press(Emulator.FIRE); // the title again: a new game, whose map needs the cache anew
        game.waitFor("the title menu", () -> !game.canvas.busy && game.canvas.titleFrame > game.canvas.titleIntroEnd);
        game.press(Emulator.FIRE);
        game.waitFor("the prologue", () -> GameCanvas.gameState == 17);
        game.press(Emulator.SOFT_RIGHT);
        game.field();
        game.script("\u00030|1||||1");
        lose(game);
        Billing.lastNumber = "none";
        game.press(Emulator.FIRE); // 复活全队: the payment answers unpaid
        game.waitFor("the payment", () -> !"none".equals(Billing.lastNumber));
        toTitle(game);
        game.stop();
    }

    private static void lose(Game game) throws Exception {
        GameCanvas.roleHp[0] = 1; // the first bite fells the hero
        game.emu.waitUntil("the revive offer", 40000, () -> GameCanvas.gameState == 116);
        assertArrayEquals(new String[] {"复活全队", "放弃"}, game.canvas.optionMenu.items);
        assertEquals(0, GameCanvas.roleHp[0]);
    }

    private static void toTitle(Game game) {
        game.waitFor("the title", () -> GameCanvas.gameState == 110);
        assertNull(GameCanvas.enemyUnits);
        assertFalse(game.canvas.battleOver);
        assertFalse(GameCanvas.scriptedBattle); // no scripted battle left over for the next encounter
    }
}
