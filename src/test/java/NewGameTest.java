import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameLoadsTheFirstMapWithTheHeroOnTheStartTile() throws Exception {
        Game game = Game.start().title();
        game.press(Emulator.FIRE);
        game.waitFor("the prologue", () -> GameCanvas.gameState == 17);
        game.emu.screenshot("prologue");
        game.press(Emulator.SOFT_RIGHT);
        game.waitFor("the loading screen", () -> GameCanvas.gameState == 16);
        game.field();
        // /start.s enters /town.m, /town.s places the hero on tile (9, 21) and its intro walks it 2 up.
        assertEquals("/town.m", game.canvas.mapName);
        assertEquals(9 * 16, GameCanvas.hero.posX);
        assertEquals(19 * 16, GameCanvas.hero.posY);
        assertEquals(1, GameCanvas.unitList.size());
        game.emu.screenshot("first-map");
        game.stop();
    }
}
