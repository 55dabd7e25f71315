import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class BootTest {

    @Test
    public void realStartEndsAtTheBootCheck() {
        Emulator.clean();
        Emulator emu = Emulator.start("Midlet");
        assertNull("the MIDlet ended itself", MIDletBridge.getMIDletContext(Midlet.instance));
        assertNull("no game canvas", Midlet.instance.canvas);
        Emulator.sleep(300);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                assertFalse("a game thread still runs: " + t, e.getClassName().equals("GameCanvas"));
            }
        }
    }

    @Test
    public void behindTheCheckTheGameCanvasReachesTheSplash() {
        Emulator.clean();
        Emulator emu = Emulator.start("BehindCheck");
        assertTrue(emu.running());
        // the constructor sets the splash (100); its loop runs it on to the music prompt (118)
        emu.waitUntil("the splash run by the game loop", 5000, () -> GameCanvas.gameState == 118);
        assertTrue(emu.current() == Midlet.instance.canvas);
        emu.stop();
    }
}
