import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameLoadsTheFirstMapWithTheHeroOnTheStartTile() throws Exception {
        Game game = Game.start().title();
        game.press(Emulator.FIRE);
        game.waitFor("the prologue", () -> GameCanvas.gameState == 17);
        game.emu.screenshot("prologue");
        // The right soft key leaves the prologue for the loading screen, state 16.
        game.press(Emulator.SOFT_RIGHT);
        game.waitFor("the loading bar", () -> GameCanvas.gameState == 16 && GameCanvas.loadProgress > 0);
        BufferedImage loading = game.emu.screen();
        game.emu.screenshot("loading");
        // Orange here means a red channel above 0xA0 and a blue one below 0x40, anywhere in the
        // text's box.
        assertTrue("游戏载入中... in orange", Game.shows(loading, 70, 123, 100, 16, c -> c >> 16 > 0xA0 && (c & 0xFF) < 0x40));
        // The alpha is masked off, so these are exact RGB values: the frame at row 177 and the
        // fill at row 180, both at x 28.
        assertEquals("the bar's frame", 10185984, loading.getRGB(28, 177) & 0xFFFFFF);
        assertEquals("the bar's fill", 16758273, loading.getRGB(28, 180) & 0xFFFFFF);
        game.field();
        // /start.s enters /town.m, /town.s places the hero on tile (9, 21) and its intro walks it 2 up.
        assertEquals("/town.m", game.canvas.mapName);
        // Positions are in pixels at 16 per tile: tile (9, 19) is (144, 304).
        assertEquals(9 * 16, GameCanvas.hero.posX);
        assertEquals(19 * 16, GameCanvas.hero.posY);
        assertEquals(1, GameCanvas.unitList.size());
        game.emu.screenshot("first-map");
        BufferedImage field = game.emu.screen();
        // The figure is drawn at the hero's map position shifted by the camera; (9, 8) is a pixel
        // inside it.
        assertEquals("the hero's figure", 0xC82828, field.getRGB(GameCanvas.hero.posX + GameCanvas.cameraX + 9,
                GameCanvas.hero.posY + GameCanvas.cameraY + 8) & 0xFFFFFF);
        assertTrue("辅助", Game.shows(field, 0, 296, 40, 24, Game.LIGHT));
        assertTrue("菜单", Game.shows(field, 200, 296, 40, 24, Game.LIGHT));
        game.stop();
    }
}
