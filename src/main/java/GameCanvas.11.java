import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
  public boolean active;
  public int frame;
  public int tick;
  public int step;
  public int timer;
  public int phase;
  public static MidiPlayer midiPlayer;
  public static ResourceLoader alertBox;
  public static final Font font;
  public static final int[][][] levelData;
  public static int centerX;
  public static int centerY;
  public static int viewTop;
  public static int screenWidth;
  public static int screenHeight;
  public static int viewBottom;
  public static int cellStyle;
  public static int[] unitX;
  public static int[] unitY;
  public static int[] activeUnits;
  public static int[] itemCounts3;
  public static int[] actionGauge;
  public int[][] tileGrid;
  public int encounterCount;
  public int bonusCounter;
  public int fixedReward;
  public int focusTarget;
  public int animFlags;
  public int activeCount;
  public int hoverColumn;
  public int selectedUnit;
  public int enemyIndex;
  public int[] enemyLevels;
  public int[] columnOffsets;
  public boolean selectionVisible;
  public boolean isMusicPlaying;
  public boolean[] encounterIds;
  public boolean actionRunning;
  public static boolean battleActive;
  public static byte gameState;
  public byte menuState;
  public String cmdText;
  public String cmdTextAlt;
  public String[] dropLines;
  public static String currentMusic;
  public Image backgroundImage3;
  public static Image faceImage;
  public static Image fightboxImage;
  public static Image buttonImage;
  public static Image backgroundImage2;
  public static Image cursorImage;
  public static Image panelImage;
  public static Image[][] actImages;
  public static Image[] actArrowImages;
  public int bonus;
  public static boolean enemyAttacking;
  public static byte imageCount;
  public static String[] imageKeys;
  public static Image[] imageCache;
  public static int battleMode;
  public byte[][] terrainCodes;
  private static boolean loadRequested;
  public static ItemList bagList;
  public static ItemList unitList;
  public static Unit[] actors;
  public static Unit[] enemyUnits;
  public static boolean keyFlag1;
  public static boolean downPressed;
  public static boolean keyFlag3;
  public static boolean keyDownHeld;
  public static boolean busy;
  public String currentTerrainImage;
  public static int colorWhite;
  public static int colorBlack;
  public static int[] attackLevels;
  public static int[] maxHp;
  public static int[] unitMp;
  public static int[] maxMp;
  public static int[] agility;
  public boolean isLocked;
  public Menu inventoryMenu;
  public Menu actionMenu2;
  public Menu bagMenu;
  public Menu characterMenu;
  public Menu confirmMenu2;
  private static String[] stringTable;
  private static long keyOffset;
  private int decodeInt;
  private static long checkOne = 1511576509;

  /**
   * Restarts the current track from the start when the string-table checksum matches; otherwise
   * the method does nothing, so music state stays unchanged.
   */
  public void restartTitleMusic() {
    // skip when the string table does not match the expected checksum
    if (checkOne != hashString(stringTable[1]) - keyOffset) {
      return;
    }
    if (midiPlayer != null) {
      midiPlayer.stop();
      midiPlayer = null;
      // The player is rebuilt from currentMusic rather than reused, so a track change in
      // currentMusic takes effect here; -1 is passed through as the player's second argument
      // unchanged.
      midiPlayer = new MidiPlayer(currentMusic, -1);
    }
    isMusicPlaying = false;
    // If midiPlayer was null on entry it is not recreated above, so this call needs a player
    // already created, for example by loadTitleMusic.
    midiPlayer.play();
    return;
  }

  public void loadTitleMusic() {
    if (midiPlayer != null) {
      midiPlayer.stop();
      midiPlayer = null;
    }
    // Any previous player is stopped and dropped first so two players never run at once.
    midiPlayer = new MidiPlayer("/ft.mid", -1);
    midiPlayer.play();
    return;
  }

  public void releaseMapLayers() {
    characterMenu = null;
    bagMenu = null;
    inventoryMenu = null;
    actionMenu2 = null;
    System.gc();
    return;
  }

  /**
   * Paths are matched by exact string comparison against the first imageCount keys only; an
   * unknown path or an already empty slot leaves the cache untouched. The key stays, so the same
   * path can be loaded again into its slot.
   */
  public void releaseImage(String path) {
    int n = -1;
    for (int i = 0; i < imageCount; i++) {
      if (path.compareTo(imageKeys[i]) == 0) {
        n = i;
        break;
      }
    }

    if (n != -1) {
      if (imageCache[n] != null) {
        imageCache[n] = null;
        System.gc();
      }
    }

    return;
  }

  /**
   * Tears down battle state: enemy images are released through the cache before enemyUnits is
   * nulled, because their paths are read from those units. Index fields go back to -1 and counters
   * to 0, then party portraits are reloaded and the title track restarted.
   */
  public void releaseAllAssets() {
    int i;
    int j;
    for (i = 0; i < enemyUnits.length; i++) {
      releaseImage(enemyUnits[i].bodyImagePath);

      releaseImage(enemyUnits[i].armorImagePath);

      releaseImage(enemyUnits[i].weaponImagePath);

    }
    battleActive = false;
    actionRunning = false;
    busy = false;
    loadRequested = true;
    cmdText = null;
    cmdTextAlt = null;
    backgroundImage2 = null;
    alertBox = null;
    cursorImage = null;
    for (i = 0; i < actImages.length; i++) {
      for (j = 0; j < actImages[i].length; j++) {
        actImages[i][j] = null;
      }
    }
    for (i = 0; i < actArrowImages.length; i++) {
      actArrowImages[i] = null;
    }
    backgroundImage3 = null;
    faceImage = null;
    fightboxImage = null;
    buttonImage = null;
    confirmMenu2 = null;
    actionMenu2 = null;
    characterMenu = null;
    activeUnits = null;
    itemCounts3 = null;
    enemyLevels = null;
    columnOffsets = null;
    encounterIds = null;
    dropLines = null;
    enemyUnits = null;
    actors = null;
    focusTarget = -1;
    activeCount = -1;
    hoverColumn = -1;
    selectedUnit = -1;
    enemyIndex = -1;
    encounterCount = 0;
    bonusCounter = 0;
    animFlags = 0;
    menuState = 0;
    battleMode = 0;
    fixedReward = 0;
    System.gc();

    // Each party member's image is reloaded from its roleId, for example roleId 2 gives "/r2.png".
    for (i = 0; i < unitList.size(); i++) {
      int roleId = ((Unit) unitList.get(i)).roleId;
      ((Unit) unitList.get(i)).image = loadImage(false, new StringBuffer().append("/r").append(roleId).append(".png").toString());
    }
    loadRequested = true;
    restartTitleMusic();
    System.gc();
  }
  /**
   * Clears specialDraw on every party unit and raises any attack level of zero or below to 1, so a
   * defeated member leaves battle with at least 1.
   */
  public void resetSpriteFlags() {
    int i, j;

    for (i = 0, j = 0; i < unitList.size(); i++) {
      ((Unit) unitList.get(i)).specialDraw = false;
      int roleId = ((Unit) unitList.get(i)).roleId;
      if (attackLevels[roleId] <= 0) {
        attackLevels[roleId] = 1;
      }
    }
    return;
  }

  /**
   * Only one direction is applied per call; when several flags are set the first in this order
   * wins.
   */
  public void handleDirectionKeys() {
    if (keyFlag1) {
      setDirectionKey(1);
    } else if (keyDownHeld) {
      setDirectionKey(2);
    } else if (keyFlag3) {
      setDirectionKey(4);
    } else if (downPressed) {
      setDirectionKey(3);
    }
  }
  /**
   * Returns false for code 0 on any map, for every tile of the interior maps listed first, and for
   * map-specific blocked codes; any other map or code counts as walkable. x and y must lie within
   * terrainCodes.
   */
  public boolean isWalkable(int x, int y) {
    if (terrainCodes[x][y] == 0) {
      return false;
    }
    if (currentTerrainImage.equals("/cunnei.png")) {
      return false;
    }
    if (currentTerrainImage.equals("/fxzn.png")) {
      return false;
    }
    if (currentTerrainImage.equals("/shop.png")) {
      return false;
    }
    if (currentTerrainImage.equals("/beer.png")) {
      return false;
    }
    if (currentTerrainImage.equals("/zl.png")) {
      return false;
    }
    if (currentTerrainImage.equals("/midao.png")) {
      return false;
    }
    if (currentTerrainImage.equals("/jianyu.png")) {
      return false;
    }
    if (currentTerrainImage.equals("/gumu.png")) {
      return false;
    }
    if (currentTerrainImage.equals("/chengjiaonei.png")) {
      return false;
    }
    if (currentTerrainImage.equals("/chengnei.png")) {
      return false;
    }

    byte[] blockedCheng = {8, 9, 17, 18, 80};
    byte[] blockedChengjiao = {1, 2, 59, 60, 67, 68, 69, 30, 35, 46, 80, 81};
    byte[] blockedYamen = {40, 41};
    byte[] blockedCun = {67, 68, 73, 74, 75, 37, 38, 39, 29, 45};
    byte[] blockedDong = {35, 40, 41, 42, 47, 48};

    if (currentTerrainImage.equals("/cheng.png")) {
      for (int i = 0; i < blockedCheng.length; i++) {
        if (terrainCodes[x][y] == blockedCheng[i]) {
          return false;
        }
      }
    } else if (currentTerrainImage.equals("/chengjiao.png")) {
      for (int i = 0; i < blockedChengjiao.length; i++) {
        if (terrainCodes[x][y] == blockedChengjiao[i]) {
          return false;
        }
      }
    } else if (currentTerrainImage.equals("/yamen.png")) {
      for (int i = 0; i < blockedYamen.length; i++) {
        if (terrainCodes[x][y] == blockedYamen[i]) {
          return false;
        }
      }
    } else if (currentTerrainImage.equals("/cun.png") || currentTerrainImage.equals("/fxz.png")) {
      for (int i = 0; i < blockedCun.length; i++) {
        if (terrainCodes[x][y] == blockedCun[i]) {
          return false;
        }
      }
    } else if (currentTerrainImage.equals("/dong.png")) {
      for (int i = 0; i < blockedDong.length; i++) {
        if (terrainCodes[x][y] == blockedDong[i]) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * A negative slot draws the empty frame and panels; 0 to 2 draws that party slot's sprite, face
   * and bars. Like restartTitleMusic, nothing is drawn when the checksum check fails.
   */
  public void drawHud(Graphics graphics, int slot) {
    int i;
    int xOffset;

    if (checkOne != hashString(stringTable[1]) - keyOffset) {
      return;
    }

    int panelHeight = 32;
    int[] widths = {80, 80, 80};
    int labelOffset = 17;
    int barX = 302;
    int[] xs = {6, 86, 166};
    int[] heights = {67, 67, 67};
    int barHeight = 4;

    if (slot < 0) {
      if (gameState != 9) {
        for (i = 0; i < 3; i++) {
          // Panels sit side by side: slot 0 at x 0, slot 1 at 80, slot 2 at 160.
          xOffset = (i == 1) ? widths[0] : 0;
          xOffset += (i == 2) ? widths[0] + widths[1] : 0;
          drawFrameStatic(graphics, panelImage, xOffset, screenHeight - panelHeight, widths[i], panelHeight);

          // Panels past the party size get the fourth face row, empty bars and a cell overlay.
          if (i > actors.length - 1) {
            Painter.drawRegion(graphics, faceImage, 0,
                    faceImage.getHeight() / 4 * 3,
                    faceImage.getWidth(),
                    faceImage.getHeight() / 4, 0,
                    xOffset + labelOffset,
                    screenHeight - panelHeight + 4);
            drawBar(graphics, xs[i], barX, heights[i], barHeight - 1, 0, 0);
            drawBar(graphics, xs[i], barX + barHeight + 1, heights[i], barHeight - 1, 1, 0);
            drawBar(graphics, xs[i], barX + (barHeight + 1) * 2, heights[i], barHeight - 1, 2, 0);
            Painter.drawCell(graphics, cellStyle, xOffset + 4, screenHeight - panelHeight + 4, widths[i] - 8, panelHeight - 8);
          }
        }
      }

      // State 9 uses the whole screen for the frame; otherwise the panel strip is kept clear at
      // the bottom.
      if (gameState == 9) {
        drawFrame(graphics, fightboxImage, 0, 0, screenWidth, screenHeight - 1);
      } else {
        drawFrame(graphics, fightboxImage, 0, 0, screenWidth, screenHeight - panelHeight);
      }

    } else {
      int roleId = ((Unit) unitList.get(slot)).roleId;
      // Bar fill is scaled to the inner width of 66: 30 of 60 HP gives 66*30/60 = 33. maxHp, maxMp
      // and agility for the role must be non-zero.
      int hpWidth = (heights[slot] - 1) * attackLevels[roleId] / maxHp[roleId];
      int mpWidth = (heights[slot] - 1) * unitMp[roleId] / maxMp[roleId];
      int gaugeWidth = (heights[slot] - 1) * actionGauge[roleId] / agility[roleId];

      if (!actors[slot].specialDraw) {
        if (enemyAttacking) {
          // While an enemy attacks, the first active unit is not drawn here.
          if ((enemyAttacking) && (slot != activeUnits[0])) {
            actors[slot].draw(graphics, unitX[slot], unitY[slot]);
          }
        } else {
          actors[slot].draw(graphics, unitX[slot], unitY[slot]);
        }
      } else {
        drawImage(graphics, actImages[roleId][3],
                Unit.offsetX + unitX[slot] + levelData[roleId][4][0],
                Unit.offsetY + unitY[slot] + levelData[roleId][4][1]);
      }

      xOffset = (slot == 1) ? widths[0] : 0;
      xOffset += (slot == 2) ? widths[0] + widths[1] : 0;

      Painter.drawRegion(graphics, faceImage, 0,
              faceImage.getHeight() / 4 * roleId,
              faceImage.getWidth(),
              faceImage.getHeight() / 4, 0,
              xOffset + labelOffset,
              screenHeight - panelHeight + 4);
      drawBar(graphics, xs[slot], barX, heights[slot], barHeight - 1, 0, hpWidth);
      drawBar(graphics, xs[slot], barX + barHeight + 1, heights[slot], barHeight - 1, 1, mpWidth);
      drawBar(graphics, xs[slot], barX + (barHeight + 1) * 2, heights[slot], barHeight - 1, 2, gaugeWidth);

      // Every slot but the first active unit gets the overlay cell.
      if (activeUnits[0] != slot) {
        Painter.drawCell(graphics, cellStyle, xOffset + 4, screenHeight - panelHeight + 4, widths[slot] - 8, panelHeight - 8);
      }
    }
  }
  /**
   * Draws a framed bar: a black outline, a dark fill, then fillWidth pixels in red, blue or yellow
   * for colorIndex 0, 1 or 2. Any other index reuses the last color set, the dark fill.
   */
  public void drawBar(Graphics graphics, int x, int y, int width, int height, int colorIndex, int fillWidth) {
    graphics.setColor(0);
    graphics.drawRect(x, y, width, height);
    graphics.setColor(6771753);
    graphics.fillRect(x, y, 1, 1);
    graphics.fillRect(x + width, y, 1, 1);
    graphics.fillRect(x, y + height, 1, 1);
    graphics.fillRect(x + width, y + height, 1, 1);
    graphics.setColor(3090196);
    graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
    if (colorIndex == 0) {
      graphics.setColor(16711680);
    } else if (colorIndex == 1) {
      graphics.setColor(30719);
    } else if (colorIndex == 2) {
      graphics.setColor(16773120);
    }
    graphics.fillRect(x + 1, y + 1, fillWidth, height - 1);
  }

  /**
   * listType 0 searches unitList and any other value searches bagList; returns the first index
   * with that roleId, or -1.
   */
  public int findSpriteIndex(int roleId, int listType) {
    Object entry = null;
    int notFound = -1;
    ItemList list = bagList;
    if (listType == 0) {
      list = unitList;
    }
    int i = 0;
    while (i < list.size()) {
      if (roleId == ((Unit) list.get(i)).roleId) {
        entry = null;
        return i;
      }
      ++i;
    }
    entry = null;
    return notFound;
  }

  /**
   * Returns the spriteLevel of the first bag entry whose name equals str, or -1 if none matches.
   */
  public int findSpriteLevel(String str) {
    int level = -1;
    int i = 0;
    while (i < bagList.size()) {
      if (str.equals(((Unit) bagList.get((int) i)).name)) {
        return ((Unit) bagList.get((int) i)).spriteLevel;
      }
      ++i;
    }
    return level;
  }

  public void drawFooterText(Graphics graphics) {
    if (!isLocked && gameState == 18) {
      graphics.setColor(colorBlack);
      graphics.drawString("辅助", 2, screenHeight - font.getHeight() - 2, 20);
      // The right label is placed by the width of a two-character sample of equal length.
      graphics.drawString("菜单", screenWidth - font.stringWidth("右软") - 2, screenHeight - font.getHeight() - 2, 20);
      // Drawn twice, offset one pixel, so the white text has a black shadow.
      graphics.setColor(colorWhite);
      graphics.drawString("辅助", 3, screenHeight - font.getHeight() - 1, 20);
      graphics.drawString("菜单", screenWidth - font.stringWidth("右软") - 1, screenHeight - font.getHeight() - 1, 20);
    }
  }

}
