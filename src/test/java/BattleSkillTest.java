import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleSkillTest {

    @Test
    public void aSkillCostsItsMpDealsItsDamageAndItsSparksDie() throws Exception {
        Game game = Game.start().newGame();
        GameCanvas c = game.canvas;
        game.script("\n0|3"); // 0x0A: the hero learns 剑气 (skill 3: MP 6 + 4 per 2 levels, power 50)
        game.field();
        game.script("\u00030|1||||1");
        int mp = GameCanvas.unitMp[0];
        game.command(1);
        game.waitFor("the skill list", () -> GameCanvas.gameState == 23 && c.skillListMenu != null);
        assertEquals("剑气", c.skillListMenu.items[0]);
        game.press(Emulator.FIRE); // the skill; the first living enemy is the target
        Unit target = GameCanvas.enemyUnits[c.selectedUnit];
        game.press(Emulator.FIRE);
        game.waitFor("the cast", () -> c.phase == 30);
        assertEquals(mp - 8, GameCanvas.unitMp[0]);
        // its effect in drawScene: step 4 lets 16 sparks of 10 frames fly, which the main loop
        // ages until the group is dead and drops it from the battle list
        game.waitFor("the sparks", () -> c.effectSprites.size() > 0 && c.animStep >= 4);
        AnimatedSprite sparks = (AnimatedSprite) c.effectSprites.get(c.effectSprites.size() - 1);
        assertFalse(sparks.dead);
        game.waitFor("the sparks to go", () -> !contains(c.effectSprites, sparks));
        assertTrue(sparks.dead);
        game.waitFor("the hit", () -> target.hp < target.maxHp);
        int damage = target.maxHp - target.hp;
        assertTrue("damage " + damage, damage >= 50 * 96 / 100 && damage <= 50 * 104 / 100);
        game.stop();
    }

    private static boolean contains(ItemList list, Object o) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == o) {
                return true;
            }
        }
        return false;
    }
}
