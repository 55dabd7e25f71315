import static org.junit.Assert.*;

import org.junit.Test;

public class CameraPanTest {

    @Test
    public void cameraPanShowsTheNorthAndComesBack() {
        Game game = Game.intro();
        game.talk();
        game.waitFor("the pan", () -> GameCanvas.gameState == 11);
        assertTrue("keys are locked", game.canvas.busy);
        assertEquals("the hero stays", 19 * 16, GameCanvas.hero.posY);
        game.waitFor("the view at the map's top", () -> GameCanvas.gameState == 10);
        assertEquals(0, GameCanvas.mapScrollY);
        assertEquals(0, game.canvas.cameraY);
        game.press(Emulator.FIRE);
        game.waitFor("the pan back", () -> GameCanvas.gameState == 8);
        assertEquals(-96, GameCanvas.mapScrollY);
        assertFalse(game.canvas.busy);
        game.stop();
    }
}
