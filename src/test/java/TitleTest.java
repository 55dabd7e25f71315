import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Splash, music prompt and title screen (issue 12), behind the boot check. */
public class TitleTest {

    static final int ORANGE = 0xFF9000, WHITE = 0xF0F0F0, BLUE = 0x283C78, GOLD = 0xE6BE3C;

    /** The tests share one JVM: a game left running is ended the way the exit tab ends it. */
    @After
    public void endTheGameLoop() {
        // This runs only when a canvas exists and the MIDlet still has a context, that is, while
        // it still runs.
        if (Midlet.instance.canvas != null && MIDletBridge.getMIDletContext(Midlet.instance) != null) {
            Midlet.instance.canvas.exitRequested = true;
            // Up to 100 polls of 20 ms give the loop two seconds to end the MIDlet.
            for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(Midlet.instance) != null; i++) {
                Emulator.sleep(20);
            }
        }
    }

    static int rgb(BufferedImage screen, int x, int y) {
        return screen.getRGB(x, y) & 0xFFFFFF;
    }

    @Test
    public void splashShowsQqThenUiThenAsksForMusic() throws Exception {
        Emulator.clean();
        Emulator emu = Emulator.start("BehindCheck");
        GameCanvas canvas = Midlet.instance.canvas;
        emu.sync();
        BufferedImage screen = emu.screen();
        assertEquals(100, GameCanvas.gameState);
        // The corner pixel is the orange background and the centre is white, so the 120 x 60 logo
        // sits in the middle.
        assertEquals("/qq.png (120x60) on orange", ORANGE, rgb(screen, 5, 5));
        assertEquals(WHITE, rgb(screen, 120, 160));
        emu.waitUntil("/ui.png", 3000, () -> canvas.splashStyle == 1);
        screen = emu.screen();
        assertEquals("/ui.png covers the screen", BLUE, rgb(screen, 5, 5));
        assertEquals(BLUE, rgb(screen, 120, 160));
        // Each splash step gets 3 s.
        emu.waitUntil("the music prompt", 3000, () -> GameCanvas.gameState == 118);
        screen = emu.screen();
        emu.screenshot("music-prompt");
        assertEquals(0, rgb(screen, 5, 5));
        assertTrue("开启音乐？", Game.shows(screen, 60, 140, 120, 20, Game.LIGHT));
        assertTrue("是", Game.shows(screen, 0, 295, 30, 25, Game.LIGHT));
        assertTrue("否", Game.shows(screen, 210, 295, 30, 25, Game.LIGHT));
    }

    /** Whether the game's current MIDI player has been started. */
    static boolean musicStarted() throws Exception {
        // The Player is private in MidiPlayer, so it is read by reflection.
        java.lang.reflect.Field f = MidiPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        javax.microedition.media.Player p = GameCanvas.midiPlayer == null ? null
                : (javax.microedition.media.Player) f.get(GameCanvas.midiPlayer);
        // No MidiPlayer or no player counts as not started.
        return p != null && p.getState() == javax.microedition.media.Player.STARTED;
    }

    @Test
    public void musicChoiceIsStoredInSetupAndReadOnTheNextStart() throws Exception {
        Game game = Game.start();
        assertEquals("on in a new SETUP store", 1, GameCanvas.setupRecord[0]);
        // Cleared so that the wait sees the title set the track again.
        GameCanvas.currentMusic = null;
        game.press(Emulator.SOFT_RIGHT);
        game.waitFor("the title's track", () -> "/main.mid".equals(GameCanvas.currentMusic));
        assertEquals("right soft key: off", 0, GameCanvas.setupRecord[0]);
        // With music off, the track is still chosen, but its player never starts.
        assertFalse("no track starts", musicStarted());
        endTheGameLoop();
        GameCanvas.setupRecord[0] = 1; // a new start of the phone's VM has no setting in memory
        game = Game.resume();
        assertEquals("off, read from SETUP record 1", 0, GameCanvas.setupRecord[0]);
        GameCanvas.currentMusic = null;
        game.press(Emulator.SOFT_LEFT);
        game.waitFor("the title's track", () -> "/main.mid".equals(GameCanvas.currentMusic));
        assertEquals("left soft key: on", 1, GameCanvas.setupRecord[0]);
        assertTrue("/main.mid starts", musicStarted());
        endTheGameLoop();
        GameCanvas.setupRecord[0] = 0;
        Game.resume();
        assertEquals("on, read from SETUP record 1", 1, GameCanvas.setupRecord[0]);
    }

    @Test
    public void titleArtSlidesInAndAConfirmKeySkipsIt() {
        Game game = Game.start();
        GameCanvas canvas = game.canvas;
        game.press(Emulator.SOFT_LEFT);
        // After frame 14 and before frame 49, the right column has slid in but the left one has
        // not.
        game.waitFor("two columns of the title art", () -> GameCanvas.gameState == 110 && canvas.titleFrame > 14);
        BufferedImage screen = game.emu.screen();
        assertTrue(canvas.titleFrame < 49);
        assertEquals("the right column is in", GOLD, rgb(screen, 200, 100));
        assertEquals("the left one not yet", BLUE, rgb(screen, 35, 100));
        game.press(Emulator.LEFT);
        // During the intro, LEFT does not move the tab.
        assertEquals("only a confirm key skips", 0, canvas.tabIndex);
        assertTrue(canvas.titleFrame < canvas.titleIntroEnd);
        game.press(Emulator.FIRE);
        // Once the skip has run, busy clears and titleFrame passes titleIntroEnd.
        game.waitFor("the scroll open", () -> !GameCanvas.busy && canvas.titleFrame > canvas.titleIntroEnd);
        screen = game.emu.screen();
        assertEquals("the whole title", GOLD, rgb(screen, 35, 100));
        assertEquals("the scroll", GOLD, rgb(screen, 120, 265));
    }

    @Test
    public void leftRightTurnTheScrollAndConfirmOpensEachTab() throws Exception {
        Game game = Game.start().title();
        GameCanvas canvas = game.canvas;
        BooleanSupplier title = () -> GameCanvas.gameState == 110;
        game.press(Emulator.LEFT);
        // The tabs wrap around: left of 0 is 5, and LEFT twice from 0 gives 4.
        assertEquals("left of new game: more games", 5, canvas.tabIndex);
        game.press(Emulator.FIRE);
        assertTrue("the emulator opens no URL: the title stays", game.emu.running() && !canvas.exitRequested && title.getAsBoolean());

        game.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE);
        game.waitFor("the save list", () -> GameCanvas.gameState == 35 && canvas.loadMenu != null);
        game.press(Emulator.SOFT_RIGHT);
        game.waitFor("the title", title);

        game.press(Emulator.RIGHT, Emulator.FIRE);
        game.waitFor("the help text", () -> GameCanvas.gameState == 36);
        assertEquals("【操作说明】", canvas.textPageLines[0]);
        // The help page scrolls by itself to its end, where manualScroll is set and the offset is
        // negative.
        game.waitFor("the text scrolled to its end", () -> canvas.manualScroll && GameCanvas.textPageScrollY < 0);
        // The end offset is kept to check that DOWN stops there.
        int end = GameCanvas.textPageScrollY;
        game.emu.screenshot("help");
        hold(game, Emulator.UP, "up scrolls back to the top", () -> GameCanvas.textPageScrollY == 0);
        hold(game, Emulator.DOWN, "down scrolls to the end", () -> GameCanvas.textPageScrollY == end);
        game.press(Emulator.SOFT_RIGHT);
        game.waitFor("the title", title);

        game.press(Emulator.RIGHT, Emulator.FIRE);
        game.waitFor("the about text", () -> GameCanvas.gameState == 36);
        assertEquals("【关于游戏】", canvas.textPageLines[0]);
        game.press(Emulator.SOFT_RIGHT);
        game.waitFor("the title", title);
    }

    /** Holds the key down until the condition holds. */
    static void hold(Game game, int key, String what, BooleanSupplier condition) {
        // The key is held down rather than tapped, so the scroll runs over many frames until the
        // condition holds.
        game.emu.display.keyPressed(key);
        game.waitFor(what, condition);
        game.emu.display.keyReleased(key);
        game.emu.sync();
    }

    @Test
    public void exitTabEndsTheMidletThroughTheGameLoop() {
        Game game = Game.start().title();
        game.press(Emulator.LEFT, Emulator.LEFT);
        assertEquals(4, game.canvas.tabIndex);
        game.press(Emulator.FIRE);
        game.waitFor("the MIDlet to end", () -> !game.emu.running());
        Emulator.sleep(300);
        // 300 ms after the end, no thread may still be running GameCanvas code.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                assertFalse("the game loop still runs: " + t, e.getClassName().equals("GameCanvas"));
            }
        }
    }
}
