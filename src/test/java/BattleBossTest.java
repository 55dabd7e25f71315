import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleBossTest {

    @Test
    public void theBossSpeaksAndHealsItselfOnceWithItsSpecialRow() throws Exception {
        Game game = Game.start().newGame();
        GameCanvas c = game.canvas;
        game.script("\u0007plot|1", "\u0006/wild.s"); // the elder's errand done: the wild, the boss on it
        game.field();
        game.script("\u0006/boss.s"); // as bumping into it: its talk, then 0x03 9|1|... (README)
        game.waitFor("its talk", () -> GameCanvas.gameState == 8);
        game.press(Emulator.FIRE, Emulator.FIRE);
        game.waitFor("the battle's first script", () -> GameCanvas.gameState == 9); // /boss1.s
        assertEquals("来得正好，拿你祭山！", GameCanvas.talkLines[0]);
        assertEquals(9, GameCanvas.enemyUnits[0].typeId);
        assertEquals(7, GameCanvas.enemyUnits[1].typeId);
        game.press(Emulator.FIRE, Emulator.FIRE);
        game.waitFor("the command menu", game::commandMenu);
        Unit boss = GameCanvas.enemyUnits[0];
        boss.hp = boss.maxHp / 3 - 1;
        game.emu.waitUntil("its low HP script", 30000, () -> GameCanvas.gameState == 9); // /boss2.s
        assertEquals("可恶，我还会回来的！", GameCanvas.talkLines[0]);
        int hp = boss.hp;
        game.press(Emulator.FIRE, Emulator.FIRE);
        game.waitFor("the heal", () -> boss.hp > hp);
        assertEquals(hp + 150, boss.hp);
        assertEquals(1, c.healCount); // its one heal is spent

        for (Unit e : GameCanvas.enemyUnits) {
            e.hp = 1;
        }
        game.attackUntilOver();
        game.waitFor("the results", () -> c.resultsMenu != null);
        assertEquals("得到：山神令", c.resultsMenu.items[1]); // its drop, item 66
        game.waitFor("the after script", () -> GameCanvas.gameState == 8); // /bosswin.s
        game.field();
        assertEquals(1, GameCanvas.itemCounts[66]);
        assertEquals(2, GameCanvas.flagValues[1]); // plot
        game.stop();
    }

    @Test
    public void aLoneFigureCastsItsSkillsAtThePartyAndAWeakOnePaysItsFewCoins() throws Exception {
        Game game = Game.start().newGame();
        GameCanvas c = game.canvas;
        game.script("\u0007plot|1", "\u0006/wild.s");
        game.field();
        // the boss figure alone (count 0), casting 清风咒 (skill 7, all targets) for 10 in every turn
        int hp = GameCanvas.roleHp[0];
        game.script("\u00039|0||||1|0|0|0|7|100|10|0|0|-1");
        game.waitFor("the command menu", game::commandMenu);
        assertEquals(1, GameCanvas.enemyUnits.length);
        game.emu.waitUntil("its cast", 30000, () -> GameCanvas.mirrored && c.currentSkill == 7);
        game.emu.waitUntil("the party's turn after the cast", 30000, game::commandMenu);
        assertTrue("the hero is hit", GameCanvas.roleHp[0] < hp);

        Unit lone = GameCanvas.enemyUnits[0];
        lone.maxHp = 60; // as weak as a wolf: its coins are 60 / 20 / 2
        lone.hp = 1;
        int coins = c.cash;
        game.attackUntilOver();
        game.waitFor("the results", () -> c.resultsMenu != null);
        assertEquals("得到铜钱：1", c.resultsMenu.items[0]);
        game.field();
        assertEquals(coins + 1, c.cash);

        // 寒冰刺 (skill 15) gathers its sparks on the lone caster
        game.script("\u00039|0||||1|0|0|0|15|100|10|0|0|-1");
        game.emu.waitUntil("its sparks", 30000, () -> GameCanvas.mirrored && c.currentSkill == 15 && c.effectSprites.size() > 0);
        GameCanvas.enemyUnits[0].hp = 1;
        game.attackUntilOver(); // the cast and the battle end, as a next start expects (mirrored is static)
        game.field();
        game.stop();
    }
}
