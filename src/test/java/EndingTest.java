import static org.junit.Assert.*;

import org.junit.Test;

public class EndingTest {

    @Test
    public void backFromTheWildTheEldersEndingLetsQingErLeaveAndReturnsToTheTitle() {
        Game game = Game.start().newGame();
        GameCanvas c = game.canvas;
        Unit hero = GameCanvas.hero;
        // Each walk that ends on gameState != 18 stopped because a script or map change took over,
        // and field() pages it through.
        game.walk(Emulator.RIGHT, () -> hero.posX >= 192);
        game.walk(Emulator.UP, () -> GameCanvas.gameState != 18);
        game.field();
        game.walk(Emulator.DOWN, () -> hero.posY >= 304);
        game.walk(Emulator.LEFT, () -> GameCanvas.gameState != 18);
        game.field();
        game.walk(Emulator.RIGHT, () -> hero.posX >= 144);
        game.walk(Emulator.UP, () -> GameCanvas.gameState != 18);
        game.field();
        game.walk(Emulator.DOWN, () -> GameCanvas.gameState != 18);
        game.field();
        // Back in town 青儿 is placed again by enterMap (R1 2), as unit 1.
        assertEquals("/town.m", c.mapName);
        assertEquals(2, GameCanvas.unitList.size());
        assertEquals("青儿", c.getUnit(1).name);
        // What the won fight against the mountain demon leaves: /bosswin.s sets plot 2.
        GameCanvas.flagValues[1] = 2;
        game.walk(Emulator.RIGHT, () -> hero.posX >= 192);
        game.walk(Emulator.DOWN, () -> GameCanvas.gameState != 18);
        assertEquals("/elder2.s", GameCanvas.currentScript);
        // FIRE waits until the elder's line is fully typed.
        game.waitFor("the elder's line", () -> c.textDone);
        game.press(Emulator.FIRE);
        game.waitFor("青儿's talk", () -> GameCanvas.gameState == 8 && "青儿".equals(c.caption));
        game.talk();
        game.waitFor("the ending's first message", () -> GameCanvas.gameState == 10);
        // The ending clears R1 (flag 0), and the unit list drops to the hero alone: 青儿 has left.
        assertEquals("R1", 0, GameCanvas.flagValues[0]);
        assertEquals(1, GameCanvas.unitList.size());
        // The story quest slot now holds quest 7.
        assertEquals("story quest 7", 7, c.questIds[0]);
        assertEquals("/end.s", GameCanvas.currentScript);
        game.press(Emulator.FIRE);
        // The last page reads 全剧终 in its first line, and FIRE there returns to the title (state
        // 110).
        game.waitFor("全剧终", () -> GameCanvas.gameState == 10 && "全剧终".equals(c.messageBoxLines[0]));
        game.press(Emulator.FIRE);
        game.waitFor("the title", () -> GameCanvas.gameState == 110);
        game.stop();
    }
}
