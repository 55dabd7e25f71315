import static org.junit.Assert.*;

import org.junit.Test;

public class WalkTest {

    @Test
    public void heroWalksStopsAtWallsAndFiguresAndTheCameraFollows() {
        Game game = Game.start().newGame();
        Unit hero = GameCanvas.hero;
        assertEquals(-32, GameCanvas.mapScrollX);
        // Down to the wall of row 25: the hero's feet (box rows 18..30 of its 36) stop one step short.
        game.walk(Emulator.DOWN, () -> false);
        assertEquals(368, hero.posY);
        assertEquals("the camera is at the map's bottom", -96, GameCanvas.mapScrollY);
        game.walk(Emulator.UP, () -> hero.posY <= 304);
        // Right of the screen's centre the camera scrolls until the map's edge, then the hero moves.
        game.walk('6', () -> hero.posX >= 192);
        assertEquals(192, hero.posX);
        assertEquals(-80 + 4, GameCanvas.mapScrollX);
        // screenX is posX plus mapScrollX: 192 + (−76) = 116.
        assertEquals(192 - 76, hero.screenX);
        // Up column 12 to the elder: his figure stops the hero's box, and the bump runs his script.
        game.walk(Emulator.UP, () -> false);
        assertEquals(144, hero.posY);
        // Likewise, mapScrollY has followed the hero up to −4.
        assertEquals(144 - 4, hero.screenY);
        assertEquals(8, GameCanvas.gameState);
        assertEquals("/elder.s", GameCanvas.currentScript);
        assertEquals(1, game.canvas.touchedUnitId);
        game.stop();
    }
}
