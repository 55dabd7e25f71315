import static org.junit.Assert.*;

import org.junit.Test;

public class EncounterTest {

    /** Walks single steps, ten up then ten down, until a battle starts (a frame after the step) or max steps are taken. */
    static int steps(Game game, int max) {
        int steps = 0;
        while (GameCanvas.gameState == 18 && steps < max) {
            int y = GameCanvas.hero.posY;
            // Steps 0 to 9 go up and 10 to 19 go down (12 / 10 % 2 = 1, so step 12 is down),
            // keeping the walk inside a 20-step band. A walk ends once posY changes, so each call
            // is one step.
            game.walk(steps++ / 10 % 2 == 0 ? Emulator.UP : Emulator.DOWN, () -> GameCanvas.hero.posY != y);
            // A battle starts a frame after its step, so the loop waits a frame before reading
            // gameState again.
            Emulator.sleep(GameCanvas.frameInterval);
        }
        return steps;
    }

    @Test
    public void stepsInTheWildStartABattleWithItsEncounterKinds() {
        Game game = Game.start().newGame();
        GameCanvas.random = new java.util.Random() { // every draw negative, as about half of them are
            public int nextInt() {
                return -Math.abs(super.nextInt());
            }
        };
        // No battle in 40 steps means steps() ran to its max.
        assertEquals("the town's encounters are off", 40, steps(game, 40));
        assertEquals(18, GameCanvas.gameState);
        game.walk(Emulator.UP, () -> GameCanvas.gameState != 18);
        game.field();
        assertEquals("/wild.m", game.canvas.mapName);
        // /wild4.s asks for a battle every 31 to 40 steps; the first comes after 31.
        assertEquals(31, steps(game, 60));
        assertEquals(15, GameCanvas.gameState);
        int spread = game.canvas.encounterSpread; // the next battle comes after 31 + spread steps
        // Spread lies in 0 to 9, so the next battle falls 31 to 40 steps on.
        assertTrue("spread " + spread, spread >= 0 && spread < 10);
        assertTrue(GameCanvas.enemyUnits.length >= 2 && GameCanvas.enemyUnits.length <= 3);
        for (Unit enemy : GameCanvas.enemyUnits) {
            assertTrue(enemy.typeId == 7 || enemy.typeId == 8);
        }
        game.stop();
    }
}
