import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptedWalkTest {

    @Test
    public void scriptedWalkMovesTheHeroTwoTilesUpWhileKeysAreIgnored() {
        Game game = Game.intro();
        assertEquals(21 * 16, GameCanvas.hero.posY);
        game.talk();
        // A key during the scripted walk does not turn or move the hero: posX stays 9 * 16.
        game.press(Emulator.LEFT);
        game.waitFor("the walk's end", () -> !GameCanvas.scriptedWalking);
        assertEquals(9 * 16, GameCanvas.hero.posX);
        assertEquals(19 * 16, GameCanvas.hero.posY);
        assertEquals("facing up", 3, GameCanvas.hero.facing);
        game.stop();
    }
}
