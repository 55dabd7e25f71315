import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** One line of text that scrolls leftwards through a box, over and over (a ticker). */
public class Overlay {
    private String text;
    private int width;
    private int speed;
    private int offset;
    private boolean running;

    /** width: width of the box; speed: pixels moved per update. */
    public Overlay(String text, int width, int speed) {
        this.text = text;
        this.width = width;
        this.speed = speed;
    }

    /** Stops the ticker with the text back at the left of the box. */
    public void rewind() {
        offset = 0;
        running = false;
    }

    public void start() {
        running = true;
    }

    public void update() {
        if (running) {
            offset += speed;
            // once the text has left the box, it comes in again from the right
            if (offset > GameCanvas.font.stringWidth(text)) {
                offset = -width;
            }
        }
    }

    public void draw(Graphics g, int x, int y, int bgColor, int color) {
        Font font = GameCanvas.font;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setColor(bgColor);
        // The background is filled before clipping, over the whole box, every draw.
        g.fillRect(x, y, width, font.getHeight());
        g.clipRect(x, y, width, font.getHeight());
        g.setFont(font);
        g.setColor(color);
        // A negative offset draws the text right of x, while it enters the box.
        g.drawString(text, x - offset, y, Graphics.TOP | Graphics.LEFT);
        // Restores the caller's clip, which clipRect narrowed.
        g.setClip(cx, cy, cw, ch);
    }
}
