import static org.junit.Assert.*;

import org.junit.Test;

public class CompanionTest {

    @Test
    public void qingErJoinsAfterTheEldersTalkAndWalksTheHerosTrail() {
        Game game = Game.start().newGame();
        Unit hero = GameCanvas.hero;
        game.walk(Emulator.RIGHT, () -> hero.posX >= 192);
        game.walk(Emulator.UP, () -> GameCanvas.gameState != 18);
        game.field();
        game.walk(Emulator.DOWN, () -> hero.posY >= 304);
        game.walk(Emulator.LEFT, () -> GameCanvas.gameState != 18);
        game.field();
        assertEquals("R1", 2, GameCanvas.flagValues[0]);
        assertEquals(2, GameCanvas.unitList.size());
        Unit qing = (Unit) GameCanvas.unitList.get(1);
        assertSame(game.canvas.getUnit(5), qing);
        assertTrue(qing.inParty);
        // She stands four steps back on the hero's trail, round the corner too.
        game.walk(Emulator.RIGHT, () -> hero.posX >= 112);
        game.walk(Emulator.DOWN, () -> hero.posY >= 312);
        assertEquals(104, qing.posX);
        assertEquals(304, qing.posY);
        game.stop();
    }
}
