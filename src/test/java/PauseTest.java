import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;

public class PauseTest {

    /** Hides the game canvas behind another screen (a call, say) and shows it again. */
    static void hideAndShow(Game game) {
        Display display = Display.getDisplay(game.emu.midlet);
        display.setCurrent(new Form("call"));
        // A sync after each switch makes the hide land before the show.
        game.emu.sync();
        display.setCurrent(game.canvas);
        game.emu.sync();
    }

    @Test
    public void hiddenCanvasPausesOnGamePausedAndTheLeftSoftKeyResumes() {
        Game game = Game.start().newGame();
        // hideNotify lets the first hide after the boot pass (dataCursor 1 -> 2): on a phone, the boot
        // canvas's. BehindCheck shows no boot canvas.
        hideAndShow(game);
        assertEquals(18, GameCanvas.gameState);
        hideAndShow(game);
        // The second hide pauses the game: state 105, and the loop stops counting frames.
        assertEquals(105, GameCanvas.gameState);
        int frames = game.canvas.frameCounter;
        Emulator.sleep(500);
        assertEquals("the game loop stands", frames, game.canvas.frameCounter);
        int yellow = 0;
        for (int i = 0; i < 240 * 320; i++) {
            int rgb = game.emu.screen().getRGB(i % 240, i / 240) & 0xFFFFFF;
            // Blue is 0 and red equals green, so every pixel is black or a shade of yellow.
            assertTrue("only yellow text on black", (rgb & 0xFF) == 0 && rgb >> 16 == (rgb >> 8 & 0xFF));
            yellow += rgb >> 16 > 0x80 ? 1 : 0;
        }
        assertTrue("游戏暂停 ...", yellow > 100);
        // FIRE does not resume the game; only the left soft key does.
        game.press(Emulator.FIRE);
        assertEquals(105, GameCanvas.gameState);
        game.press(Emulator.SOFT_LEFT);
        assertEquals(18, GameCanvas.gameState);
        // Walking works again: the first step up from 304 lands on 300.
        game.walk(Emulator.UP, () -> GameCanvas.hero.posY < 304);
        assertEquals(300, GameCanvas.hero.posY);
        game.stop();
    }
}
