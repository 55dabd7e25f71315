import static org.junit.Assert.*;

import org.junit.Test;

public class SceneUnitTest {

    @Test
    public void scriptPlacesTheDemonWalksItIntoAWallAndRemovesIt() {
        Game game = Game.intro();
        GameCanvas c = game.canvas;
        assertEquals("the hero and five villagers", 6, GameCanvas.sceneUnits.size());
        game.talk();
        game.waitFor("the message under the pan", () -> GameCanvas.gameState == 10);
        // The demon is added as id 6, after the six units the scene starts with.
        Unit demon = c.getUnit(6);
        assertEquals("山妖", demon.name);
        assertEquals(9 * 16, demon.posX);
        assertEquals(3 * 16, demon.posY);
        assertTrue(demon.stationary);
        game.press(Emulator.FIRE);
        // Walked 4 tiles west, it is stopped after 3 by the house wall of column 5, then removed.
        game.waitFor("the demon's removal", () -> c.indexOfUnit(6) < 0);
        // From tile 9, stopped after 3 of its 4 steps: 6 * 16 = 96. The unit keeps its position
        // after it leaves the scene.
        assertEquals(6 * 16, demon.posX);
        assertEquals(6, GameCanvas.sceneUnits.size());
        game.stop();
    }
}
