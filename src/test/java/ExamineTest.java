import static org.junit.Assert.*;

import org.junit.Test;

public class ExamineTest {

    @Test
    public void key5ExaminesTheFigureInFrontOrTheTileUnderfoot() {
        Game game = Game.start().newGame();
        GameCanvas c = game.canvas;
        // Bumping 青儿 runs her script once; 5 in front of her runs it again.
        game.walk(Emulator.LEFT, () -> GameCanvas.gameState != 18);
        // The bump stops the hero at x 80, in front of her.
        assertEquals(80, GameCanvas.hero.posX);
        game.talk();
        game.press('5');
        assertEquals(8, GameCanvas.gameState);
        assertEquals("/qing0.s", GameCanvas.currentScript);
        game.talk();
        // A trigger runs on the first step taken from its tile; stopped on the chest's tile, 5 runs it.
        game.walk(Emulator.DOWN, () -> GameCanvas.hero.posY >= 352);
        game.walk(Emulator.LEFT, () -> GameCanvas.hero.posX <= 36);
        assertEquals(18, GameCanvas.gameState);
        assertEquals(5, c.scriptState);
        // focusPos is row * 20 + column: 23 * 20 + 2 = 462.
        assertEquals(23 * 20 + 2, c.focusPos);
        game.press('5');
        assertEquals("/chest.s", GameCanvas.currentScript);
        game.field();
        // The chest gave one of item 53.
        assertEquals(1, GameCanvas.itemCounts[53]);
        // Running the chest script leaves the hero where he stood.
        assertEquals(36, GameCanvas.hero.posX);
        game.stop();
    }
}
