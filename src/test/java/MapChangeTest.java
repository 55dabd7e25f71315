import static org.junit.Assert.*;

import org.junit.Test;

public class MapChangeTest {

    @Test
    public void theNorthExitEntersTheWildAndItsSouthExitLeadsBack() {
        Game game = Game.start().newGame();
        GameCanvas c = game.canvas;
        game.walk(Emulator.UP, () -> GameCanvas.gameState != 18);
        game.field();
        assertEquals("/wild.m", c.mapName);
        assertEquals("/wild.pak", c.currentPackName);
        assertEquals("/wild.png", c.currentTerrainImage);
        assertEquals(144, GameCanvas.hero.posX);
        // Tiles are 16 pixels: 21 * 16 = 336.
        assertEquals(21 * 16, GameCanvas.hero.posY);
        assertEquals("the hero and the hermit", 2, GameCanvas.sceneUnits.size());
        assertEquals("石岩", c.getUnit(1).name);
        // The stele's trigger sits at 22 * 20 + 6 = 446.
        assertEquals("the stele's trigger", "gate.s", c.triggerScripts[c.findTriggerIndex(22 * 20 + 6)]);
        game.walk(Emulator.DOWN, () -> GameCanvas.gameState != 18);
        game.field();
        assertEquals("/town.m", c.mapName);
        // Row 2 of the town: 2 * 16 = 32.
        assertEquals(2 * 16, GameCanvas.hero.posY);
        // The intro does not run again, so the town holds its six villagers and the hero.
        assertEquals("the villagers again, no intro", 6, GameCanvas.sceneUnits.size());
        game.stop();
    }
}
