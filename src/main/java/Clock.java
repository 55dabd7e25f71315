import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of wrapped text. When the text is taller than the box it scrolls up, holds at the end,
 * then starts again from the top.
 */
public class Clock {
    // ticks the text holds still at the top and at the end
    private static final int HOLD = 20;

    private String[] lines;
    private int width;
    private int height;
    private int lineHeight;
    private int speed;
    private Font font;
    private int offset;
    private int wait = HOLD;

    /** speed: pixels scrolled per tick. */
    public Clock(String text, int width, int height, int lineHeight, int speed, Font font) {
        lines = GameCanvas.wrapText(text, width);
        this.width = width;
        this.height = height;
        this.lineHeight = lineHeight;
        this.speed = speed;
        this.font = font;
    }

    public void tick() {
        // end is how far the text must scroll: 6 lines of 12 px in a 50 px box give 72 - 50 = 22.
        // At 0 or less the text fits and never moves.
        int end = lines.length * lineHeight - height;
        if (end <= 0) {
            return;
        }
        if (wait > 0) {
            wait--;
        } else if (offset >= end) {
            offset = 0;
            wait = HOLD;
        } else {
            offset += speed;
            // Clamped so the last line rests on the bottom edge even when speed does not divide
            // end.
            if (offset >= end) {
                offset = end;
                wait = HOLD;
            }
        }
    }

    /** Draws the text in color with a shadow in shadowColor, clipped to the box at (x, y). */
    public void paint(Graphics g, int x, int y, int color, int shadowColor) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect narrows the caller's clip; the old clip is put back after the loop so later
        // drawing is not cut to the box.
        g.clipRect(x, y, width, height);
        g.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            int ly = y + i * lineHeight - offset;
            // Only lines at least partly inside the box are drawn.
            if (ly + lineHeight > y && ly < y + height) {
                g.setColor(shadowColor);
                g.drawString(lines[i], x + 1, ly + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(color);
                g.drawString(lines[i], x, ly, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }
}
