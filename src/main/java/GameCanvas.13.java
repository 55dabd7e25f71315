import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    public static final int SLOT_W = 22;
    public static final int SLOT_H = 38;
    public static final int SLOT_GAP = 25;
    public static final int HUD_X = 7;
    public static final int ITEM_GAP = 2;
    public static final int HUD_W = 86;
    public static final int HUD_H = 166;
    public static final int SLOT_H_2 = 124;
    public static final int GAP = 8;
    public static final int SLOT_COUNT = 3;
    public static final int DARK_GOLD = 14065995;
    public static final int LIGHT_GOLD = 12682039;
    public static final int ORANGE = 10027008;
    public static final int LIGHT_RED = 16724838;
    public static final int GREEN = 26265;
    public static final int LIGHT_GREEN = 3407871;
    public static final int DARK_BROWN = 5845520;

    public boolean paused;
    public int itemCount;
    public int cursor;
    public int counter;
    public int lastKey;
    public int lastKey2;
    public int gridCols;
    public int itemW;
    public int selection;
    public Clock clock;
    public static final Font font;
    public static int difficulty;
    public static int centerX;
    public static int clipWidth;
    public static int clipHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int expCap;
    public static int tabShade;
    public static int gridStyle;
    public int pageState;
    public int[][] armRolePos;
    public int[][][] armFighterPos;
    public boolean needsRepaint;
    public static byte gameState;
    public byte menuTab;
    public byte columnCount;
    public byte frameIndex;
    public byte[] frameSequence;
    public Image gmIcon;
    public Image frameImage;
    public Image gmkIcon;
    public Image[] cachedImages;
    public static Image backgroundImage3;
    public static Image panelImage;
    public static Image arrowImage;
    public static Image frameImage2;
    public static Image iconSheet;
    public static Image menuDataImage;
    public static Image closeImage;
    public static Image armFighterImage;
    public static Image endCapImage;
    public static Image armRoleImage;
    public static byte levelId;
    public static int battleMode;
    public static ItemList unitList;
    public static int animTick;
    public int numLine;
    public int currentSlot;
    public long[] baseStats;
    public long[] bonusStats;
    public int[] attack;
    public static int[] attackLevels;
    public static int[] maxHp;
    public static int[] unitMp;
    public static int[] maxMp;
    public static int[] defense;
    public int[] attackPower;
    public int[] defensePower;
    public Popup dialogMenu;
    public Popup infoPanel;
    public Popup dialog2;

    /**
     * Draws the three unit slots, then the stat panel and the arm diagram for the unit in
     * currentSlot. Every per-type table is indexed by that unit's type.
     */
    public void drawSlots(Graphics nm) {
        int SLOT_X_2 = HUD_X + difficulty;
        int SLOT_Y_2 = 35 + centerX;
        int infoX = SLOT_X_2;
        int infoY = SLOT_Y_2 + SLOT_H + 4;
        int infoW = SLOT_GAP * 3 - 2;
        int infoH = SLOT_H_2;
        int padX = 2;
        int padY = 3;
        int lineH = 10;
        // Looks up type once here and reuses it for all the stat tables below. It must be a valid
        // index into attack, attackLevels, maxHp, unitMp, maxMp, baseStats, bonusStats,
        // attackPower, defensePower, defense, armRolePos and armFighterPos.
        int type = (((Unit) unitList.get(currentSlot)).type);
        int k;
        // All three empty slot boxes are drawn even when unitList holds fewer units, so the empty
        // ones still show.
        for (k = 0; k < SLOT_COUNT; ++k) {
            nm.setColor(DARK_GOLD);
            nm.drawRect(SLOT_X_2 + k * SLOT_GAP, SLOT_Y_2, SLOT_W, SLOT_H);
            nm.setColor(LIGHT_GOLD);
            nm.fillRect(SLOT_X_2 + 1 + k * SLOT_GAP, SLOT_Y_2 + 1, SLOT_W - 1, SLOT_H - 1);
        }

        // Units are drawn one per slot in list order. More than SLOT_COUNT units would spill past
        // the third box.
        for (k = 0; k < unitList.size(); ++k) {
           final Unit unit = (Unit)unitList.get(k);
            if (k == currentSlot) {
                // Sprites are 3 frames wide and 3 rows tall, and only the top row is used.
                // frameIndex * 6/9 slows the animation, so each frameSequence entry holds for
                // about one and a half paints. For example, frameIndex 0, 1 and 2 give entries 0,
                // 0 and 1.
                Painter.drawRegion(nm, unit.sprite, unit.sprite.getWidth() / 3 * frameSequence[frameIndex * 6/9], 0, unit.sprite.getWidth() / 3, unit.sprite.getHeight() / 3, 0, SLOT_X_2 + k * SLOT_GAP + (SLOT_W - unit.sprite.getWidth() / 3) / 2 + 1, SLOT_Y_2 + (SLOT_H - unit.sprite.getHeight() / 3) / 2);
                // frameIndex advances once per paint. This method and drawStatBars both step it,
                // so painting both in one frame doubles the animation speed.
                frameIndex++;
                // Wraps to 0 once the scaled index would run past the end of frameSequence. This
                // keeps the lookup above in bounds.
                if (frameIndex * 6/9 > frameSequence.length - 1) {
                    frameIndex = 0;
                }

                nm.setColor(16777215);
                // Two nested outlines, one and two pixels outside the slot, mark the selected
                // unit.
                nm.drawRect(SLOT_X_2 + k * SLOT_GAP - 1, SLOT_Y_2 - 1, SLOT_W + 2, SLOT_H + 2);
                nm.setColor(10123831);
                nm.drawRect(SLOT_X_2 + k * SLOT_GAP - 1 - 1, SLOT_Y_2 - 1 - 1, SLOT_W + 2 + 2, SLOT_H + 2 + 2);
            } else {
                Painter.drawRegion(nm, unit.sprite, 0, 0, unit.sprite.getWidth() / 3, unit.sprite.getHeight() / 3, 0, SLOT_X_2 + k * SLOT_GAP + (SLOT_W - unit.sprite.getWidth() / 3) / 2 + 1, SLOT_Y_2 + (SLOT_H - unit.sprite.getHeight() / 3) / 2);
                // dim the slots that are not selected
                Painter.drawShade(nm, expCap, SLOT_X_2 + k * SLOT_GAP - 1 - 1, SLOT_Y_2 - 1 - 1, SLOT_W + 2 + 2, SLOT_H + 2 + 2);
            }
        }

        // anmFr cycles 0, 1, 2, changing every two ticks, and nudges the arrows outward to make
        // them bob.
        int anmFr = animTick / 2 % 3;
        // Arrows appear only when there is another unit to switch to.
        if (unitList.size() > 1) {
            // The left arrow is cut from the arrow sheet starting at one third of its width, and
            // the right arrow starting at one half. Each piece is one sixth of the sheet wide.
            Painter.drawRegion(nm, arrowImage, arrowImage.getWidth() / 3, 0, arrowImage.getWidth() / 6, arrowImage.getHeight(), 0, SLOT_X_2 - 7 - anmFr, SLOT_Y_2 - 4);
            // The right arrow follows the last occupied slot, not the last box.
            Painter.drawRegion(nm, arrowImage, arrowImage.getWidth() / 2, 0, arrowImage.getWidth() / 6, arrowImage.getHeight(), 0, SLOT_X_2 + (unitList.size() - 1) * SLOT_GAP + SLOT_W - 6 + anmFr, SLOT_Y_2 - 4);
        }

        drawFrame(nm, frameImage2, infoX, infoY, infoW, infoH);
        Painter.drawRegion(nm, iconSheet, 0, getUnit(currentSlot).type * (iconSheet.getHeight() / 3), iconSheet.getWidth(), iconSheet.getHeight() / 3, 0, infoX + padX + 18, infoY + padY);
        // menuDataImage stacks 7 equal-height label strips. The strips at indexes 0 to 6 are drawn
        // in order down the panel.
        Painter.drawRegion(nm, menuDataImage, 0, 0, menuDataImage.getWidth(), menuDataImage.getHeight() / 7, 0, infoX + padX, infoY + lineH + padY);
        Painter.drawNumber(nm, cachedImages[0], attack[type] + "", infoX + padX + 30, infoY + lineH + padY, 2);

        Painter.drawRegion(nm, menuDataImage, 0, menuDataImage.getHeight() / 7, menuDataImage.getWidth(), menuDataImage.getHeight() / 7, 0, infoX + padX, infoY + lineH * 2 + padY);
        Painter.drawNumber(nm, cachedImages[0], attackLevels[type] + "", infoX + padX, infoY + lineH * 3 + padY, 4);
        // cachedImages[0] is a digit strip 10 glyphs wide. Width/10*4 skips four digit widths,
        // because the number before it is drawn with 4 digits, so the separator cachedImages[1]
        // lands right after it.
        nm.drawImage(cachedImages[1], infoX + padX + cachedImages[0].getWidth() / 10 * 4, infoY + lineH * 3 + padY, Graphics.TOP | Graphics.LEFT);
        
        Painter.drawNumber(nm, cachedImages[0], maxHp[type] + "", infoX + padX + cachedImages[0].getWidth() / 10 * 4 + cachedImages[1].getWidth(), infoY + lineH * 3 + padY, 4);

        Painter.drawRegion(nm, menuDataImage, 0, menuDataImage.getHeight() / 7 * 2, menuDataImage.getWidth(), menuDataImage.getHeight() / 7, 0, infoX + padX, infoY + lineH * 4 + padY);
        Painter.drawNumber(nm, cachedImages[0], unitMp[type] + "", infoX + padX, infoY + lineH * 5 + padY, 4);
        nm.drawImage(cachedImages[1], infoX + padX + cachedImages[0].getWidth() / 10 * 4, infoY + lineH * 5 + padY, Graphics.TOP | Graphics.LEFT);

        Painter.drawNumber(nm, cachedImages[0], maxMp[type] + "", infoX + padX + cachedImages[0].getWidth() / 10 * 4 + cachedImages[1].getWidth(), infoY + lineH * 5 + padY, 4);

        Painter.drawRegion(nm, menuDataImage, 0, menuDataImage.getHeight() / 7 * 3, menuDataImage.getWidth(), menuDataImage.getHeight() / 7, 0, infoX + padX, infoY + lineH * 6 + padY);
        // values are capped at six digits
        if (baseStats[type] >= 999999L) {
                Painter.drawNumber(nm, cachedImages[0], "999999", infoX + padX + 5, infoY + lineH * 7 + padY, 6);
            } else {
                Painter.drawNumber(nm, cachedImages[0], baseStats[type] + "", infoX + padX + 5, infoY + lineH * 7 + padY, 6);
            }
        // The offset of six digits plus 5 matches the six-digit value drawn at x + 5 just before
        // it.
        nm.drawImage(cachedImages[1], infoX + padX + cachedImages[0].getWidth() / 10 * 6 + 5, infoY + lineH * 7 + padY, Graphics.TOP | Graphics.LEFT);

            // The second value is bonusStats plus expForLevel(type). It is capped the same way.
            if (bonusStats[type] + expForLevel(type) >= 999999L) {
                Painter.drawNumber(nm, cachedImages[0], "999999", infoX + padX + 5, infoY + lineH * 8 + padY, 6);
            } else {
                Painter.drawNumber(nm, cachedImages[0], (bonusStats[type] + expForLevel(type)) + "", infoX + padX + 5, infoY + lineH * 8 + padY, 6);
            }
            
            Painter.drawRegion(nm, menuDataImage, 0, menuDataImage.getHeight() / 7 * 4, menuDataImage.getWidth(), menuDataImage.getHeight() / 7, 0, infoX + padX, infoY + lineH * 9 + padY);
            Painter.drawNumber(nm, cachedImages[0], attackPower[type] + "", infoX + padX + 30, infoY + lineH * 9 + padY, 3);
            
            Painter.drawRegion(nm, menuDataImage, 0, menuDataImage.getHeight() / 7 * 5, menuDataImage.getWidth(), menuDataImage.getHeight() / 7, 0, infoX + padX, infoY + lineH * 10 + padY);
            Painter.drawNumber(nm, cachedImages[0], defensePower[type] + "", infoX + padX + 30, infoY + lineH * 10 + padY, 3);
            
            Painter.drawRegion(nm, menuDataImage, 0, menuDataImage.getHeight() / 7 * 6, menuDataImage.getWidth(), menuDataImage.getHeight() / 7, 0, infoX + padX, infoY + lineH * 11 + padY);
            Painter.drawNumber(nm, cachedImages[0], defense[type] + "", infoX + padX + 30, infoY + lineH * 11 + padY, 3);  
        
        drawFrame(nm, frameImage2, SLOT_X_2 + 2 * SLOT_GAP + SLOT_W + 4, SLOT_Y_2, HUD_W, HUD_H);
        // The end cap sits against the right edge of the side frame. The 90 equals the frame's 4
        // pixel offset plus HUD_W.
        nm.drawImage(endCapImage, SLOT_X_2 + 2 * SLOT_GAP + SLOT_W + 90 - endCapImage.getWidth(), SLOT_Y_2, Graphics.TOP | Graphics.LEFT);
        nm.drawImage(armRoleImage, armRolePos[type][0], armRolePos[type][1], Graphics.TOP | Graphics.LEFT);
       // Each type has exactly 5 fighter offsets in armFighterPos, relative to that type's
       // armRolePos origin.
       for (k = 0; k < 5; ++k) {
           nm.drawImage(armFighterImage, armRolePos[type][0] + armFighterPos[type][k][0], armRolePos[type][1] + armFighterPos[type][k][1], Graphics.TOP | Graphics.LEFT);
        }


        // Popups paint last so they sit on top of the panels.
        if (dialog2 != null) {
            dialog2.paint(nm);
        }

        if (infoPanel != null) {
            infoPanel.paint(nm);
        }

        // When pageState is 20, the info panel is dropped after this paint so its memory can be
        // collected, and repainting stops.
        if (pageState == 20) {
            if (infoPanel != null) {
                infoPanel = null;
                System.gc();
            }

            needsRepaint = false;
        }
    }

    /**
     * Compact party view: three 52x38 cells, each with a sprite, an HP-style pair of values with a
     * bar, and an MP-style pair of values with a bar.
     */
    public void drawStatBars(Graphics nm) {
        int baseX = HUD_X + 1 + difficulty;
        int baseY = 33 + centerX;
            int cellW = 52;
            int cellH = 38;
            int cellStep = cellW + ITEM_GAP;
            int barW = 28;
            int barH = 4;
            
        int slot;
        for (slot = 0; slot < 3; ++slot) {
            drawFrame(nm, frameImage2, baseX + slot * cellStep, baseY, cellW, cellH);
        }

        for (slot = 0; slot < unitList.size(); ++slot) {
            Unit unit = (Unit)unitList.get(slot);
            int type = (((Unit) unitList.get(slot)).type);
            // Values above 999 do not fit three digits, so three cachedImages[4] glyphs are drawn
            // in their place.
            if (attackLevels[type] <= 999) {
                Painter.drawNumber(nm, cachedImages[2], attackLevels[type] + "", baseX + slot * cellStep + unit.sprite.getWidth() / 3, baseY + 4, 3);
            } else {
                for (int i = 0; i < 3; ++i) {
                    nm.drawImage(cachedImages[4], baseX + slot * cellStep + unit.sprite.getWidth() / 3 + cachedImages[4].getWidth() * i, baseY + 4, Graphics.TOP | Graphics.LEFT);
                }
            }

            if (maxHp[type] <= 999) {
                // The second number starts after three digit widths plus the separator glyph
                // cachedImages[3].
                Painter.drawNumber(nm, cachedImages[2], maxHp[type] + "", baseX + slot * cellStep + unit.sprite.getWidth() / 3 + cachedImages[2].getWidth() / 10 * 3 + cachedImages[3].getWidth(), baseY + 4, 3);
            } else {
                for (int i = 0; i < 3; ++i) {
                    nm.drawImage(cachedImages[4], baseX + slot * cellStep + unit.sprite.getWidth() / 3 + cachedImages[2].getWidth() / 10 * 3 + cachedImages[3].getWidth() + cachedImages[4].getWidth() * i, baseY + 4, Graphics.TOP | Graphics.LEFT);
                }
            }

            nm.drawImage(cachedImages[3], baseX + slot * cellStep + unit.sprite.getWidth() / 3 + cachedImages[2].getWidth() / 10 * 3, baseY + 2, Graphics.TOP | Graphics.LEFT);
            
            
            nm.setColor(DARK_BROWN);
            nm.drawRect(baseX + slot * cellStep + unit.sprite.getWidth() / 3 + 2, baseY + 2 + cachedImages[3].getHeight(), barW, barH);
            nm.setColor(ORANGE);
            nm.fillRect(baseX + slot * cellStep + unit.sprite.getWidth() / 3 + 3, baseY + 2 + 1 + cachedImages[3].getHeight(), barW - 1, barH - 1);
            nm.setColor(LIGHT_RED);
            // The fill is (barW - 1) * attackLevels / maxHp. For example, 13 over 26 fills
            // 27*13/26 = 13 pixels. maxHp must not be 0, or the division throws. A value above the
            // maximum overflows the bar.
            nm.fillRect(baseX + slot * cellStep + unit.sprite.getWidth() / 3 + 3, baseY + 2 + 1 + cachedImages[3].getHeight(), (barW - 1) * attackLevels[type] / maxHp[type], barH - 1);

            if (unitMp[type] <= 999) {
                Painter.drawNumber(nm, cachedImages[2], unitMp[type] + "", baseX + slot * cellStep + unit.sprite.getWidth() / 3, baseY + 21, 3);
            } else {
                for (int i = 0; i < 3; ++i) {
                    nm.drawImage(cachedImages[4], baseX + slot * cellStep + unit.sprite.getWidth() / 3 + cachedImages[4].getWidth() * i, baseY + 21, Graphics.TOP | Graphics.LEFT);
                }
            }

            if (maxMp[type] <= 999) {
                Painter.drawNumber(nm, cachedImages[2], maxMp[type] + "", baseX + slot * cellStep + unit.sprite.getWidth() / 3 + cachedImages[2].getWidth() / 10 * 3 + cachedImages[3].getWidth(), baseY + 21, 3);
            } else {
                for (int i = 0; i < 3; ++i) {
                    nm.drawImage(cachedImages[4], baseX + slot * cellStep + unit.sprite.getWidth() / 3 + cachedImages[2].getWidth() / 10 * 3 + cachedImages[3].getWidth() + cachedImages[4].getWidth() * i, baseY + 21, Graphics.TOP | Graphics.LEFT);
                }
            }

            nm.drawImage(cachedImages[3], baseX + slot * cellStep + unit.sprite.getWidth() / 3 + cachedImages[2].getWidth() / 10 * 3, baseY + 2 + 17, Graphics.TOP | Graphics.LEFT);
            nm.setColor(DARK_BROWN);
            nm.drawRect(baseX + slot * cellStep + unit.sprite.getWidth() / 3 + 2, baseY + 2 + 17 + cachedImages[3].getHeight(), barW, barH);
            nm.setColor(GREEN);
            nm.fillRect(baseX + slot * cellStep + unit.sprite.getWidth() / 3 + 3, baseY + 2 + 17 + 1 + cachedImages[3].getHeight(), barW - 1, barH - 1);
            nm.setColor(LIGHT_GREEN);
            // Same proportion for unitMp over maxMp. maxMp must not be 0.
            nm.fillRect(baseX + slot * cellStep + unit.sprite.getWidth() / 3 + 3, baseY + 2 + 17 + 1 + cachedImages[3].getHeight(), (barW - 1) * unitMp[type] / maxMp[type], barH - 1);

            if (slot == currentSlot) {
                Painter.drawRegion(nm, unit.sprite, unit.sprite.getWidth() / 3 * frameSequence[frameIndex * 6/9], 0, unit.sprite.getWidth() / 3, unit.sprite.getHeight() / 3, 0, baseX + slot * cellStep + 1, baseY + 1);
                frameIndex++;
                if (frameIndex * 6/9 > frameSequence.length - 1 ) {
                    frameIndex = 0;
                }

                nm.setColor(16777215);
                // The 53x39 and 55x41 outlines are the 52x38 cell grown by 1 and by 2 pixels on
                // each side.
                nm.drawRect(baseX + slot * cellStep - 1, baseY - 1, 53, 39);
                nm.setColor(10123831);
                nm.drawRect(baseX + slot * cellStep - 2, baseY - 2, 55, 41);
            } else {
                Painter.drawRegion(nm, unit.sprite, 0, 0, unit.sprite.getWidth() / 3, unit.sprite.getHeight() / 3, 0, baseX + slot * cellStep + 1, baseY + 1);
                // Unselected cells are dimmed over the whole cell, including the numbers drawn
                // above.
                Painter.drawShade(nm, expCap, baseX + slot * cellStep, baseY, cellW, cellH);
            }
        }

        int anmFr = animTick / 2 % 3;
        if (unitList.size() > 1) {
            Painter.drawRegion(nm, arrowImage, arrowImage.getWidth() / 3, 0, arrowImage.getWidth() / 6, arrowImage.getHeight(), 0, baseX - 4 - anmFr, baseY - 3);
            // The right arrow tracks the last occupied cell.
            Painter.drawRegion(nm, arrowImage, arrowImage.getWidth() / 2, 0, arrowImage.getWidth() / 6, arrowImage.getHeight(), 0, baseX + (unitList.size() - 1) * cellStep + cellW - 7 + anmFr, baseY - 3);
        }
    }

    /**
     * Paints the dialog menu, then the lower framed box and its clock on top of that box.
     */
    public void drawOverlay(Graphics nm) {
        if (this.dialogMenu != null) {
            this.dialogMenu.paint(nm);
        }
        int x = difficulty + HUD_X;
        int y = centerX + 94 + 40;
        int w = 162;
        int h = 69;
        
        
                if (frameImage2 != null) {
                    drawFrame(nm, frameImage2, x, y, w, h);
                    if (this.clock != null) {
                        
                        this.clock.paint(nm, x + GAP / 2, y + GAP - 2, 1314820, 8930319);
                    }
                }
    }

    /**
     * Draws a 3 by 8 grid of 16-pixel cells on a 19-pixel pitch, offset by difficulty and centerX,
     * then the framed box below with its clock.
     */
    public void drawGrid(Graphics nm) {
        int x = 13;
        int y = 37;
        int spaceX = 3;
        int spaceY = 3;
        int cellW = 16;
        int cellH = 16;

        // 3 rows of 8 cells
        for (int idx = 0; idx < 24; idx++) {
            int row = idx / 8;
            int col = idx % 8;
            int cellX = difficulty + x + col * (cellW + spaceX);
            int cellY = centerX + y + row * (cellH + spaceY);
            nm.setColor(12879416);
            nm.fillRect(cellX, cellY, cellW, cellH);
            nm.setColor(11429154);
            // The outline uses cellW-1 because drawRect spans width+1 pixels, which keeps it
            // inside the filled square.
            nm.drawRect(cellX, cellY, cellW - 1, cellH - 1);
        }

        int panelX = difficulty + HUD_X;
        int panelY = centerX + 102;
        int gridWidth = 162;
        int gridHeight = 100;
        if (frameImage2 != null) {
            drawFrame(nm, frameImage2, panelX, panelY, gridWidth, gridHeight);
            if (this.clock != null) {                
                this.clock.paint(nm, panelX + 4, panelY + 6, 1314820, 8930319);
            }
        }
    }

    /**
     * Centers the tab strip horizontally at a third of the screen height. The tabs are 32 pixels
     * wide with a 1 pixel gap, so tab i starts at x + 33*i.
     */
    public void drawTabs(Graphics nm) {
        int size = 32;
        int x = (screenWidth - gmIcon.getWidth()) / 2;
        int y = screenHeight / 3;
        nm.drawImage(gmIcon, x, y, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < 5; i++) {
            if (menuTab != i) {
                // Every tab except menuTab is shaded.
                Painter.drawShade(nm, tabShade, x + i * size + i, y, size, size);
            }
        }

        // The marker and its label sit above the active tab. frameImage holds 5 stacked labels,
        // one per tab.
        nm.drawImage(gmkIcon, x + (size * menuTab) + menuTab - 1, y - gmkIcon.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
        Painter.drawRegion(nm, frameImage, 0, frameImage.getHeight() / 5 * menuTab, frameImage.getWidth(), frameImage.getHeight() / 5, 0, x + (size * menuTab) + menuTab - 1 + 3, y - gmkIcon.getHeight() - 2 + 5);
    }

    public void drawHud(Graphics nm) {
        int x = difficulty;
        int y = centerX;
        int w = clipWidth;
        int h = clipHeight;
        // In state 35 on level 110 the background fills the whole screen instead of the clip area.
        if (gameState == 35 && levelId == 110) {
            drawFrame(nm, backgroundImage3, 0, 0, screenWidth, screenHeight);
        } else {
            drawFrame(nm, backgroundImage3, x, y, w, h);
        }

        // Level 110 shows only the background and none of the panel.
        if (levelId == 110) {
            return;
        }
        nm.drawImage(panelImage, x + HUD_X, y + HUD_X, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < columnCount; i++) {
            if (menuTab != i) {
                // Each unselected column is shaded with a step of 16 pixels. The shade width is
                // panelImage width divided by columnCount, so columnCount must be above 0 whenever
                // this loop runs.
                Painter.drawShade(nm, gridStyle, x + HUD_X + i * 16, y + HUD_X, panelImage.getWidth() / columnCount, panelImage.getHeight());
            }
        }

        // The number box and close icon only appear when battleMode is 0 or more.
        if (battleMode >= 0) {
            nm.setColor(13077052);
            nm.drawRect(x + HUD_X + panelImage.getWidth() + GAP + 2, y + HUD_X - 1, 70 + 1, 15 + 1);
            nm.setColor(11560995);
            nm.fillRect(x + HUD_X + panelImage.getWidth() + GAP + 3, y + HUD_X, 70, 15);
            Painter.drawNumber(nm, cachedImages[0], numLine + "", x + HUD_X + panelImage.getWidth() + 20, y + HUD_X + 4, 5);
            nm.drawImage(closeImage, x + w - 23, y + HUD_X + 1, Graphics.TOP | Graphics.LEFT);
        }

        nm.setColor(10966551);
        nm.fillRect(x + HUD_X, y + HUD_X + 4 + panelImage.getHeight(), w - HUD_X * 2, 2);
    }
}
