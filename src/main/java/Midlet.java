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
        if (canvas != null) {
            return;
        }
        GameCanvas boot = new GameCanvas(this);
        // A failed boot check has already ended the MIDlet; its canvas is never shown.
        if (Display.getDisplay(this).getCurrent() == boot) {
            boot.startThread();
        }
    }

    public void prepareFirst() {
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
            return platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
