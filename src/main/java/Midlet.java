import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the boot canvas, which checks the protected payload and, once its boot frames are
 * done, calls prepareFirst and prepareSecond to start the game canvas.
 */
public class Midlet extends MIDlet {
    public static Midlet instance;
    public GameCanvas canvas;

    public Midlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after every pause; once the game canvas exists nothing is rebuilt.
        if (canvas != null) {
            return;
        }
        // A failed boot check ends the MIDlet inside the constructor; its display is gone then, so
        // no boot thread is started for a canvas that is never shown.
        try {
            GameCanvas boot = new GameCanvas(this);
            if (Display.getDisplay(this).getCurrent() == boot) {
                boot.startThread();
            }
        } catch (RuntimeException e) {
        }
    }

    public void prepareFirst() {
        // Built here and shown only by prepareSecond, so the boot canvas stays up while this runs.
        canvas = new GameCanvas();
    }

    public void prepareSecond() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public static void quit() {
        instance.notifyDestroyed();
    }

    public boolean openUrl(String url) {
        try {
            // In MIDP, true means the MIDlet must exit before the platform can handle the request.
            return platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }

    protected void pauseApp() {
    }

    // The game loop ends when it sees exitRequested, as after the title's exit.
    protected void destroyApp(boolean unconditional) {
        // Only flags the loop; notifyDestroyed is not called here.
        if (canvas != null) {
            canvas.exitRequested = true;
        }
    }
}
