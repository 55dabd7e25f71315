import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real MIDlet class {@code Midlet} headless inside MicroEmulator at 240x320.
 * The emulator keeps static state: start one Emulator at a time (surefire forks a JVM per test class).
 * Key codes are those of MicroEmulator's default device; GameCanvas.keyPressed keeps Math.abs(code).
 */
public class Emulator {

    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    public static final int STAR = '*', POUND = '#';

    static final NoUiDisplayComponent DISPLAY = new NoUiDisplayComponent();
    static final File HOME = new File(System.getProperty("user.home"));

    public final MIDlet midlet;
    public final DisplayAccess display;

    private Emulator(MIDlet midlet) {
        this.midlet = midlet;
        this.display = midlet == null ? null : MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * Deletes the record stores, then creates the MIDlet class and runs its startApp() on this thread.
     * A MIDlet that calls notifyDestroyed() in startApp leaves midlet null and running() false.
     */
    public static Emulator start(String midletClass) {
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() { return DISPLAY; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        common.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "file",
                "--resizableDevice", "240", "320", midletClass)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        return new Emulator(MIDletBridge.getCurrentMIDlet());
    }

    /** False once the MIDlet has called notifyDestroyed() (the JVM goes on: no --quit). */
    public boolean running() {
        return midlet != null && MIDletBridge.getMIDletContext(midlet) != null;
    }

    public Displayable current() {
        return display.getCurrent();
    }

    /** Presses and releases each key in turn, waiting each time until events and repaints are handled. */
    public void press(int... codes) {
        for (int code : codes) {
            display.keyPressed(code);
            display.keyReleased(code);
            sync();
        }
    }

    /** Waits for the emulator's event thread and pending repaints, twice over. */
    public void sync() {
        for (int i = 0; i < 2 && running(); i++) {
            final CountDownLatch latch = new CountDownLatch(1);
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() { latch.countDown(); }
            });
            long end = System.currentTimeMillis() + 5000;
            try {
                while (!latch.await(20, TimeUnit.MILLISECONDS)) {
                    if (!running()) {
                        return;
                    }
                    if (System.currentTimeMillis() > end) {
                        throw new IllegalStateException("event thread is stuck");
                    }
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            display.serviceRepaints();
        }
    }

    /** Polls until the condition holds; fails after timeoutMillis. */
    public void waitUntil(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
        sync();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The phone's screen as last painted. */
    public BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DISPLAY.getDisplayImage()).getImage();
    }

    /** Saves the screen as target/screenshots/NAME.png and returns the file. */
    public File screenshot(String name) throws IOException {
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        ImageIO.write(screen(), "png", file);
        return file;
    }

    public void stop() {
        if (!running()) {
            return;
        }
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            display.clean();
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Deletes the record stores (and MicroEmulator's settings) of earlier runs. */
    public static void clean() {
        delete(new File(HOME, ".microemulator"));
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
