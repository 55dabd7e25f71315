import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A list of text rows or a grid of item icons, with a cursor moved by the keys and a window of
 * rows that scrolls. A choice (confirm key) and each cursor move are reported to the game canvas
 * through onMenuChoice(this, 0 or 1, index).
 */
public class Menu {
    // padding between the frame of a text list and its rows
    private static final int PAD = 4;

    public String[] items;
    public byte[] itemIds;
    public int[] counts;
    public Image image;
    public int x;
    public int y;
    public int itemWidth;
    // row pitch of a text list; the cell pitch of an icon grid is itemWidth x itemHeight
    public int itemHeight = 17;
    public int spacing;
    public boolean active = true;
    public boolean visible = true;
    // false: no bar; a list of choices (not a centred text) shows its chosen row in yellow
    public boolean selectable = true;
    public boolean centered;
    public boolean bordered = true;
    public boolean loopNav;
    public boolean persistent;
    public boolean showCounts;
    public boolean textOnly;
    // colour of the last line of a text panel: -1 green (success), 1 red (failure)
    public byte textStyle;

    private int rows;
    private int cols;
    private int width;
    private int height;
    private int selected;
    private int top;
    // icon grids: the sheet holds sheetCols x sheetRows icons, icon n at column n % sheetCols
    private int sheetCols;
    private int sheetRows;
    private int[][] cells;
    private int[] origin;

    /** Text list: rows is the number of rows shown at once, width the width of an item. */
    public Menu(Image icon, String[] items, int x, int y, int rows, int cols, int width) {
        this.image = icon;
        this.items = items;
        this.x = x;
        this.y = y;
        this.rows = rows;
        this.cols = cols;
        this.itemWidth = width;
        layout();
    }

    /**
     * Icon grid of rows x cols cells from (x, y), on a pitch of itemWidth x itemHeight (or placed
     * by setGrid); itemIds holds item ids, -1 = empty. The sheet is sheetCols x sheetRows icons.
     */
    public Menu(Image sheet, byte[] itemIds, int sheetCols, int sheetRows, int x, int y, int rows, int cols) {
        this.image = sheet;
        this.itemIds = itemIds;
        this.sheetCols = sheetCols;
        this.sheetRows = sheetRows;
        this.x = x;
        this.y = y;
        this.rows = rows;
        this.cols = cols;
    }

    /** Places cell i at origin + cellOffsets[i] instead of on the regular grid. */
    public void setGrid(int[][] cellOffsets, int[] origin) {
        cells = cellOffsets;
        this.origin = origin;
    }

    /**
     * sheetCols is set only by the icon grid constructor, so a value above 0 marks a grid.
     */
    private int count() {
        if (sheetCols > 0) {
            return itemIds == null ? 0 : itemIds.length;
        }
        return items == null ? 0 : items.length;
    }

    private int rowPitch() {
        // A textOnly list sizes its rows to the font, 2 px taller than its height; otherwise
        // itemHeight is used.
        return (textOnly ? GameCanvas.font.getHeight() + 2 : itemHeight) + spacing;
    }

    /** Measures the box from the item size, the rows shown and the columns. */
    public void computeSize() {
        width = cols * itemWidth + 2 * PAD;
        // No gap follows the last row. With rows 3, itemHeight 17 and spacing 2 the pitch is 19
        // and height is 3 * 19 - 2 + 8 = 63.
        height = rows * rowPitch() - spacing + 2 * PAD;
    }

    /** Measures the box and centres it on the screen along each axis given as 0. */
    public void layout() {
        computeSize();
        // 0 means centre on that axis, so a box cannot be placed at 0. The grid constructor never
        // calls layout.
        if (x == 0) {
            x = (GameCanvas.screenWidth - width) / 2;
        }
        if (y == 0) {
            y = (GameCanvas.screenHeight - height) / 2;
        }
    }

    public int getHeight() {
        return height;
    }

    public void reset() {
        selected = 0;
        top = 0;
    }

    public void show() {
        visible = true;
        active = true;
    }

    /** Takes keys again after a screen opened from this menu returns. */
    public void activate() {
        active = true;
    }

    public int selectedIndex() {
        return selected;
    }

    public void onKey(int key) {
        int n = count();
        // Hidden, inactive or empty menus ignore every key, confirm included.
        if (!active || !visible || n == 0) {
            return;
        }
        // Confirm reports action 0 with the current index and leaves the cursor and window as they
        // are.
        if (key == 5 || key == Canvas.KEY_NUM5 || key == 6) {
            Midlet.instance.canvas.onMenuChoice(this, 0, selected);
            return;
        }
        boolean up = key == 1 || key == Canvas.KEY_NUM2;
        boolean down = key == 2 || key == Canvas.KEY_NUM8;
        int old = selected;
        if (up) {
            if (selected >= cols) {
                selected -= cols;
            } else if (loopNav) {
                // Wraps up to the last row that has this column. With 7 items in 3 columns, index
                // 1 goes to 1 + (5 / 3) * 3 = 4, since 7 does not exist.
                selected += (n - 1 - selected) / cols * cols;
            }
        } else if (down) {
            if (selected + cols < n) {
                selected += cols;
            } else if (loopNav) {
                // Wraps down to the same column in the first row.
                selected %= cols;
            }
        } else if (cols > 1 && (key == 3 || key == Canvas.KEY_NUM4)) {
            if (selected > 0) {
                selected--;
            } else if (loopNav) {
                selected = n - 1;
            }
        } else if (cols > 1 && (key == 4 || key == Canvas.KEY_NUM6)) {
            if (selected < n - 1) {
                selected++;
            } else if (loopNav) {
                selected = 0;
            }
        }
        // The window moves only as far as needed to show the selected row.
        int row = selected / cols;
        if (row < top) {
            top = row;
        } else if (row >= top + rows) {
            top = row - rows + 1;
        }
        // Action 1 is sent only on a real change, so pressing against an edge without loopNav
        // reports nothing.
        if (selected != old) {
            Midlet.instance.canvas.onMenuChoice(this, 1, selected);
        }
    }

    public void draw(Graphics g) {
        if (!visible) {
            return;
        }
        Font font = GameCanvas.font;
        g.setFont(font);
        int n = count();
        if (sheetCols > 0) {
            drawIcons(g, n);
            return;
        }
        int pitch = rowPitch();
        // rowH is one row without the gap after it; bars and text centring use it.
        int rowH = pitch - spacing;
        if (bordered) {
            g.setColor(0x281808);
            g.fillRect(x, y, width, height);
            g.setColor(0xd8b060);
            g.drawRect(x, y, width - 1, height - 1);
        }
        // Only the rows from top to top + rows - 1 are drawn.
        for (int i = top * cols; i < n && i < (top + rows) * cols; i++) {
            int cx = x + PAD + i % cols * itemWidth;
            int cy = y + PAD + (i / cols - top) * pitch;
            int color = 0xffffff;
            // The first matching case wins. The bar beats the yellow-only case, which beats the
            // textStyle colour of the last line.
            if (selectable && !textOnly && i == selected) {
                g.setColor(0x9a7a37);
                g.fillRect(cx, cy, itemWidth, rowH);
                color = 0xffff00;
            } else if (!selectable && !centered && n > 1 && i == selected) {
                color = 0xffff00;
            } else if (textStyle != 0 && textStyle != 2 && i == n - 1) {
                color = textStyle < 0 ? 0x40ff40 : 0xff4040;
            }
            String s = items[i];
            if (s != null) {
                // Centred text can start left of the cell when it is wider than itemWidth.
                int tx = centered ? cx + (itemWidth - font.stringWidth(s)) / 2 : cx + 2;
                int ty = cy + (rowH - font.getHeight()) / 2;
                if (!bordered) {
                    // no box behind the text: outline it so it reads on any background
                    g.setColor(0);
                    g.drawString(s, tx - 1, ty, Graphics.TOP | Graphics.LEFT);
                    g.drawString(s, tx + 1, ty, Graphics.TOP | Graphics.LEFT);
                    g.drawString(s, tx, ty - 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(s, tx, ty + 1, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(color);
                g.drawString(s, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        // arrows at the right edge: rows above or below the window, or a box waiting for a key
        int ax = x + width - PAD - 4;
        g.setColor(0xffff00);
        if (top > 0) {
            g.fillTriangle(ax, y + 1, ax - 3, y + 4, ax + 3, y + 4);
        }
        // persistent shows the down arrow even with no hidden rows.
        if (persistent || (top + rows) * cols < n) {
            g.fillTriangle(ax, y + height - 2, ax - 3, y + height - 5, ax + 3, y + height - 5);
        }
    }

    private void drawIcons(Graphics g, int n) {
        if (image == null) {
            return;
        }
        // Icon size is the sheet divided evenly; any remainder pixels are never drawn.
        int iw = image.getWidth() / sheetCols;
        int ih = image.getHeight() / sheetRows;
        for (int i = top * cols; i < n && i < (top + rows) * cols; i++) {
            int cx;
            int cy;
            if (cells != null) {
                // setGrid positions ignore top, so placed cells do not scroll. cells needs an
                // entry for every index drawn.
                cx = origin[0] + cells[i][0];
                cy = origin[1] + cells[i][1];
            } else {
                cx = x + i % cols * itemWidth;
                cy = y + (i / cols - top) * itemHeight;
            }
            int id = itemIds[i];
            // Ids outside the sheet, the empty -1 among them, draw no icon, yet the cell can still
            // hold the cursor.
            if (id >= 0 && id < sheetCols * sheetRows) {
                g.drawRegion(image, id % sheetCols * iw, id / sheetCols * ih, iw, ih, Sprite.TRANS_NONE, cx, cy,
                        Graphics.TOP | Graphics.LEFT);
                if (showCounts) {
                    g.setColor(0xffffff);
                    // counts is indexed by item id, not by cell, so it must be as long as the
                    // largest id shown.
                    g.drawString(String.valueOf(counts[id]), cx + iw, cy + ih,
                            Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
            // Two rings, white inside and brown outside, frame the icon 1 and 2 px out.
            if (selectable && i == selected) {
                g.setColor(0xffffff);
                g.drawRect(cx - 1, cy - 1, iw + 1, ih + 1);
                g.setColor(0x9a7a37);
                g.drawRect(cx - 2, cy - 2, iw + 3, ih + 3);
            }
        }
    }
}
