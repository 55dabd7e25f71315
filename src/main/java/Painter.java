import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Static drawing helpers. Transforms are the MIDP 2 Sprite.TRANS_* codes; positions are top-left.
public class Painter {

    public static final int DEFAULT_ANCHOR = Graphics.TOP | Graphics.LEFT;

    private static final Random random = new Random();

    // Draws the w x h area at (sx, sy) of image at (x, y).
    public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y) {
        g.drawRegion(image, sx, sy, w, h, transform, x, y, DEFAULT_ANCHOR);
    }

    // Draws frame number frame of a sheet of tileW x tileH cells, numbered left to right, then
    // top to bottom. A negative frame is an empty cell.
    public static void drawFrame(Graphics g, Image image, int frame, int tileW, int tileH, int transform, int x, int y) {
        if (frame < 0) {
            return;
        }
        int cols = image.getWidth() / tileW;
        // Columns come from the image width. A 64 px sheet of 16 x 16 cells has 4 columns, so
        // frame 6 sits at (32, 16).
        drawRegion(g, image, frame % cols * tileW, frame / cols * tileH, tileW, tileH, transform, x, y);
    }

    // drawRegion with every pixel's opacity scaled by alpha (0 invisible .. 255 as is).
    public static void drawRegionAlpha(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int alpha) {
        // Each call allocates a w * h buffer and a new image.
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, sx, sy, w, h);
        for (int i = 0; i < rgb.length; i++) {
            // Only alpha changes: alpha 128 turns an opaque pixel to 128 and a transparent one
            // stays 0.
            rgb[i] = ((rgb[i] >>> 24) * alpha / 255) << 24 | rgb[i] & 0xffffff;
        }
        g.drawRegion(Image.createRGBImage(rgb, w, h, true), 0, 0, w, h, transform, x, y, DEFAULT_ANCHOR);
    }

    // Draws image with the colour of argb laid over its pixels, as opaque as the alpha of argb:
    // 0xffffffff gives a white silhouette, 0x00ffffff the plain image.
    public static void drawImage(Graphics g, Image image, int x, int y, int anchor, int argb) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        int a = argb >>> 24;
        for (int i = 0; i < rgb.length; i++) {
            int p = rgb[i];
            int c = p & 0xff000000;
            for (int shift = 0; shift < 24; shift += 8) {
                // Each colour channel is mixed by a: with a 128, a red of 0 under a red of 255
                // becomes 128. The pixel's own alpha is kept, so transparent pixels stay
                // transparent.
                c |= (((p >> shift) & 0xff) * (255 - a) + ((argb >> shift) & 0xff) * a) / 255 << shift;
            }
            rgb[i] = c;
        }
        g.drawImage(Image.createRGBImage(rgb, w, h, true), x, y, anchor);
    }

    // Fills a rectangle with a translucent ARGB colour (MIDP 2 fills only opaque colours), one
    // row image at a time.
    public static void drawShade(Graphics g, int argb, int x, int y, int w, int h) {
        if (w <= 0) {
            return;
        }
        int[] rgb = new int[w];
        for (int i = 0; i < w; i++) {
            rgb[i] = argb;
        }
        // One 1 px row image is drawn h times; h of 0 or less draws nothing.
        Image row = Image.createRGBImage(rgb, w, 1, true);
        for (int j = 0; j < h; j++) {
            g.drawImage(row, x, y + j, DEFAULT_ANCHOR);
        }
    }

    // Draws the digits of text from a strip of 10 glyphs (0..9), right-aligned in a field of
    // digits glyphs starting at x.
    public static void drawNumber(Graphics g, Image digitStrip, String text, int x, int y, int digits) {
        int gw = digitStrip.getWidth() / 10;
        int gh = digitStrip.getHeight();
        // Right-aligns: digits 5, text "42" and 8 px glyphs start 24 px right of x. Text longer
        // than digits starts left of x.
        x += (digits - text.length()) * gw;
        for (int i = 0; i < text.length(); i++) {
            int d = text.charAt(i) - '0';
            // Other characters draw nothing but still take a glyph slot.
            if (d >= 0 && d <= 9) {
                drawRegion(g, digitStrip, d * gw, 0, gw, gh, Sprite.TRANS_NONE, x + i * gw, y);
            }
        }
    }

    // A random int from lo to hi, both included.
    public static int randomBetween(int lo, int hi) {
        // hi must be at least lo; otherwise nextInt gets a bound of 0 or less and throws.
        return lo + random.nextInt(hi - lo + 1);
    }

    public static void logError(Exception e) {
        e.printStackTrace();
    }
}
