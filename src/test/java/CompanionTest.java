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
        // The hero's steps turn his follower, not the elder, who was placed first and stands still.
        GameCanvas.random = new java.util.Random() { // every turn that a figure may take, it takes (to 1)
            public int nextInt() {
                return 0;
            }
        };
        Unit elder = game.canvas.getUnit(1);
        elder.setDirection(3);
        byte facing = elder.facing;
        // She stands four steps back on the hero's trail, round the corner too.
        game.walk(Emulator.RIGHT, () -> hero.posX >= 112);
        game.walk(Emulator.DOWN, () -> hero.posY >= 312);
        assertEquals(104, qing.posX);
        assertEquals(304, qing.posY);
        assertEquals("村长", elder.name);
        assertEquals(facing, elder.facing);
        game.stop();
    }
}
