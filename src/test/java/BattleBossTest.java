import static org.junit.Assert.assertEquals;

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
        assertEquals("来得正好，拿你祭山！", GameCanvas.tutorialPages[0]);
        assertEquals(9, GameCanvas.enemyUnits[0].typeId);
        assertEquals(7, GameCanvas.enemyUnits[1].typeId);
        game.press(Emulator.FIRE, Emulator.FIRE);
        game.waitFor("the command menu", game::commandMenu);
        Unit boss = GameCanvas.enemyUnits[0];
        boss.hp = boss.maxHp / 3 - 1;
        game.emu.waitUntil("its low HP script", 30000, () -> GameCanvas.gameState == 9); // /boss2.s
        assertEquals("可恶，我还会回来的！", GameCanvas.tutorialPages[0]);
        int hp = boss.hp;
        game.press(Emulator.FIRE, Emulator.FIRE);
        game.waitFor("the heal", () -> boss.hp > hp);
        assertEquals(hp + 150, boss.hp);
        assertEquals(1, c.encounterCount); // its one heal is spent

        for (Unit e : GameCanvas.enemyUnits) {
            e.hp = 1;
        }
        game.attackUntilOver();
        game.waitFor("the results", () -> c.confirmMenu2 != null);
        assertEquals("得到：山神令", c.confirmMenu2.items[1]); // its drop, item 66
        game.waitFor("the after script", () -> GameCanvas.gameState == 8); // /bosswin.s
        game.field();
        assertEquals(1, GameCanvas.itemCounts[66]);
        assertEquals(2, GameCanvas.flagValues[1]); // plot
        game.stop();
    }
}
