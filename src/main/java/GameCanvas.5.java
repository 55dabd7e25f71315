import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas
  implements Runnable
{
  public boolean running;
  public int frameCount;
  public int counter;
  public int velocity;
  public int coins;
  public int score;
  public int cursorX;
  public int cursorY;
  public int itemCount;
  public int selectedIndex;
  public int scrollX;
  public int scrollY;
  public int targetX;
  public int targetY;
  public int timer;
  private Thread gameThread;
  public static MidiPlayer midiPlayer;
  public static ResourceLoader loader;
  public static ResourceLoader resourceLoader;
  public static ResourceLoader alertBox;
  public ItemList battleField;
  public static int ticksInStage;
  public static int screenWidth;
  public static int screenHeight;
  public static int[] unitY;
  public int[][] mapLayout;
  public int[][][] armorOffsets;
  public int lastKey;
  public int groupNumber;
  public boolean canMove;
  public boolean mapLoaded;
  public boolean isGameOver;
  public static boolean cacheCreated;
  public static boolean[] effectActive;
  public static boolean loadDone;
  public static boolean actionFlag;
  public static boolean keyPending;
  public static byte gameState;
  public byte modeFlag;
  public byte menuTab;
  public String[] armRoleNames;
  public Image sceneImage;
  public static byte slotCapacity;
  public int spriteCount;
  public static Image[] monsterImages;
  public int cameraX;
  public int cameraY;
  public byte[] scriptData;
  public Image tileImage;
  public int mapLayers;
  public int boardCols;
  public int boardRows;
  public int tileWidth;
  public int tileHeight;
  public byte[][] baseCodes;
  public byte[][] terrainCodes;
  private static boolean bgmReady;
  private static boolean loadRequested;
  private static Image backdropImage;
  private static Graphics graphics;
  private static int cachedLeft;
  private static int cachedTop;
  private static int cacheCols;
  private static int cacheRows;
  private static int cacheWidth;
  private static int cacheHeight;
  private static int cachedRight;
  private static int cachedBottom;
  private static int originX;
  private static int originY;
  private static int shakeX;
  private static int shakeY;
  private static int shakeTick;
  public static Unit hero;
  public static ItemList bagList;
  public static ItemList unitList;
  public static int savedCamX;
  public static int savedCamY;
  public String saveNameBackup;
  public String[] mapNames;
  public int[] mapIds;
  public static boolean keyFlag1;
  public static boolean downPressed;
  public static boolean keyFlag3;
  public static boolean keyDownHeld;
  public static boolean busy;
  public static boolean keyFireHeld;
  public int scriptPos;
  public String currentTerrainImage;
  public String mapName;
  public int mapIndex;
  public static boolean paused2;
  public boolean canFlee;
  public int flagBits;
  public int currentSlot;
  public int[] attack;
  public int effectType;
  public Image[] effectImages;
  public boolean fadeActive;
  public int shakeOffset;
  public int shakeTarget;
  public int menuIndex;
  public static String currentScript;
  public Menu infoPanel;
  public Menu dialog2;
  private static String[] integrityKeys;
  private static long keyOffset;
  private int guardState;
  private static long battleCheckSeed = 791009589L;
  private static long checkValue9 = 19548L;
  private static long checkEleven = -188478153L;

  public boolean enterMap(String paramString1, String paramString2)
  {
    this.mapName = paramString1;
    setLoadStep(4);
    savedCamY = 0;
    savedCamX = 0;
    this.cameraY = 0;
    this.spriteCount = 0;
    this.cameraX = 0;
    this.sceneImage = null;
    this.canFlee = true;
    clearCaches();
    monsterImages = new Image[slotCapacity];
    this.mapLoaded = true;
    this.battleField.clear();
    // Every input, fade and game-over flag is cleared so that nothing from the previous map
    // carries over.
    keyDownHeld = keyFlag3 = downPressed = keyFlag1 = keyFireHeld = paused2 = fadeActive = loadDone = this.isGameOver = false;
    savedCamX = savedCamY = 0;
    this.shakeOffset = this.shakeTarget = this.effectType = 0;
    this.groupNumber = getFlagValue("kn");
    this.menuIndex = 0;
    this.canMove = true;
    actionFlag = false;
    setFlag("level", this.attack[0]);
    setFlag("money", this.flagBits);
    hero.frames = 4;
    this.effectImages = null;
    this.scriptData = null;
    System.gc();
    this.saveNameBackup = currentScript;
    this.mapNames = null;
    this.mapIndex = 0;
    // The hero is reset before being added to both lists, so the lists see its fresh state.
    hero.reset();
    bagList.add(hero);
    unitList.add(hero);
    // Reading starts at 0 because the map data is parsed sequentially from scriptPos.
    this.scriptPos = 0;
    this.scriptData = loader.loadBytes(paramString1);

    // header: map size in tiles, then tile size in pixels
    this.boardCols = nextScriptByte();
    this.boardRows = nextScriptByte();
    this.tileWidth = nextScriptByte();
    this.tileHeight = nextScriptByte();

    // Arrays are indexed [column][row], but the file lists cells row by row, which is why the
    // outer loop runs over rows.
    this.baseCodes = new byte[this.boardCols][this.boardRows];
    this.terrainCodes = new byte[this.boardCols][this.boardRows];

    // two codes per cell: base layer, then overlay layer
    for (int j = 0; j < this.boardRows; ++j)
    {
      for (int i = 0; i < this.boardCols; ++i)
      {
        // Each code is stored through Math.abs, so negative bytes in the file become positive
        // codes. 0 means "no tile" and code n draws frame n-1.
        this.baseCodes[i][j] = (byte)Math.abs(this.scriptData[this.scriptPos]);
        ++this.scriptPos;
        this.terrainCodes[i][j] = (byte)Math.abs(this.scriptData[this.scriptPos]);
        ++this.scriptPos;
      }
    }

    byte b1 = nextScriptByte();
    this.mapNames = new String[b1];
    this.mapIds = new int[b1];

    // named entries: 16-bit id, text length, text
    int n = 0;
    for (int j = 0; j < b1; ++j)
    {
      // The high byte comes from a signed byte, so it is sign-extended. For example, 0x01,0x2C
      // gives 300, but a high byte of 0x80 or above gives a negative id.
      int i = nextScriptByte() << 8 | nextScriptByte() & 0xFF;
      byte b = nextScriptByte();

      this.mapIds[n] = i;
      // The name length is a signed byte. A length above 127 reads as negative and the String
      // constructor throws.
      String str = new String(this.scriptData, this.scriptPos, b);
      this.scriptPos += b;
      this.mapNames[n] = str;
      ++n;
    }

    // This must be read last, because every earlier field moves scriptPos forward.
    this.mapLayers = nextScriptByte();

    this.currentTerrainImage = paramString2;
    loadTileImage(paramString2);
    initCache();
    // The tile image and the backdrop cache are set up before the companion units are placed on
    // the hero's tile.
    setLoadStep(3);
    if (getFlagValue("R1") == 2)
    {
      // Companion units are placed on the tile under the hero's pixel position.
      placeUnit(1, 1, hero.posX / this.tileWidth, hero.posY / this.tileHeight, true, true, null, null, false);
    }
    if (getFlagValue("R2") == 2)
    {
      placeUnit(2, 1, hero.posX / this.tileWidth, hero.posY / this.tileHeight, true, true, null, null, false);
    }
    if (effectActive[1])
    {
      hero.image = null;
      if (hero.image == null)
        hero.image = loadImageFile("/rr0.png");
      hero.frameWidth = 25;
      hero.frameHeight = 43;
      hero.frames = 8;
    }
    return true;
  }

  public static void initCache() {
    if (bgmReady) {
      System.gc();
      // One spare column and row let a view that sits between tile edges still be fully covered. A
      // 176-pixel width gives 11+1 = 12 columns; 180 gives 11+1+1 = 13.
      cacheCols = (screenWidth >> 4) + 1;
      cacheRows = (screenHeight >> 4) + 1;

      if (screenWidth % 16 != 0)
      {
        cacheCols += 1;
      }
      if (screenHeight % 16 != 0)
      {
        cacheRows += 1;
      }

      cacheWidth = cacheCols << 4;
      cacheHeight = cacheRows << 4;

      // The backdrop image is created only once. Later calls reuse that first image and only fetch
      // its Graphics again.
      if (!cacheCreated) {
        cacheCreated = true;
        backdropImage = Image.createImage(cacheWidth, cacheHeight);
      }

      graphics = backdropImage.getGraphics();
      // This forces the next drawScrolling to clear and repaint the whole cache.
      loadRequested = true;
    }
  }

  private void drawScrolling(Graphics screen) {
    // integrity check against the stored key table
    if (checkEleven != hashString(integrityKeys[11]) - keyOffset) {
      return;
    }
    int viewW = screenWidth;
    int viewH = screenHeight;
    int offX = -savedCamX;
    int offY = -savedCamY;

    screen.setClip(originX, originY, viewW, viewH);
    if (shakeTick > 0)
    {
      // While shaking, the offset alternates between -2 and +2 with the parity of shakeTick.
      shakeX = -2 + (shakeTick & 0x1) * 4;
      shakeY = -2 + (shakeTick & 0x1) * 4;
    } else {
      shakeX = 0;
      shakeY = 0;
    }
    if ((bgmReady) && (backdropImage != null)) {
      int colStart = offX / this.tileWidth;
      int colEnd = colStart + cacheCols - 1;
      int rowStart = offY / this.tileHeight;
      int rowEnd = rowStart + cacheRows - 1;

      // A full repaint resets the cached bounds, so the incremental steps below see no change on
      // that frame.
      if (loadRequested) {
        loadRequested = false;
        graphics.setColor(0);
        graphics.fillRect(0, 0, cacheWidth, cacheHeight);

        redrawCache(colStart, rowStart, colEnd, rowEnd);
        cachedLeft = colStart;
        cachedRight = colEnd;
        cachedTop = rowStart;
        cachedBottom = rowEnd;
      }

      // only the columns and rows that scrolled into view are redrawn
      if (cachedLeft != colStart) {
        int i;
        int m;
        if (colStart < cachedLeft)
        {
          i = colStart;
          m = cachedLeft - 1;

          // The range is capped at the visible columns, so a jump wider than the cache repaints
          // only what is on screen.
          if (m > colEnd) {
            m = colEnd;
          }
        } else {
          i = cachedRight + 1;
          m = colEnd;

          if (i < colStart) {
            i = colStart;
          }
        }

        // Only the rows already cached are repainted here. New rows are handled by the row step
        // that follows, using the updated column bounds.
        redrawCache(i, cachedTop, m, cachedBottom);
        cachedLeft = colStart;
        cachedRight = colEnd;
      }
      if (cachedTop != rowStart) {
        int j;
        int m;
        if (rowStart < cachedTop)
        {
          j = rowStart;
          m = cachedTop - 1;

          if (m > rowEnd) {
            m = rowEnd;
          }
        } else {
          j = cachedBottom + 1;
          m = rowEnd;

          if (j < rowStart) {
            j = rowStart;
          }

        }

        redrawCache(cachedLeft, j, cachedRight, m);
        cachedTop = rowStart;
        cachedBottom = rowEnd;
      }

      // the cache wraps around, so it is drawn in up to four pieces
      int srcX = offX % cacheWidth;
      int srcXEnd = (offX + viewW) % cacheWidth;
      int srcY = offY % cacheHeight;
      int srcYEnd = (offY + viewH) % cacheHeight;

      // When neither axis wraps, a single draw covers the whole view.
      if (srcXEnd > srcX) {
        if (srcYEnd > srcY) {
          screen.drawImage(backdropImage, -srcX + originX + shakeX, -srcY + originY + shakeY, 0);
        }
        else {
          screen.setClip(shakeX + originX, shakeY + originY, viewW, cacheHeight - srcY);
          screen.drawImage(backdropImage, -srcX + originX + shakeX, -srcY + originY + shakeY, 0);
          screen.setClip(shakeX + originX, cacheHeight - srcY + originY + shakeY, viewW, srcYEnd);
          screen.drawImage(backdropImage, -srcX + originX + shakeX, cacheHeight - srcY + originY + shakeY, 0);
        }
      }
      else if (srcYEnd > srcY) {
        screen.setClip(shakeX + originX, shakeY + originY, cacheWidth - srcX, viewH);
        screen.drawImage(backdropImage, -srcX + originX + shakeX, -srcY + originY + shakeY, 0);
        screen.setClip(cacheWidth - srcX + originX + shakeX, shakeY + originY, srcXEnd, viewH);
        screen.drawImage(backdropImage, cacheWidth - srcX + originX + shakeX, -srcY + originY + shakeY, 0);
      }
      else {
        screen.setClip(shakeX + originX, shakeY + originY, cacheWidth - srcX, cacheHeight - srcY);
        screen.drawImage(backdropImage, -srcX + originX + shakeX, -srcY + originY + shakeY, 0);
        screen.setClip(cacheWidth - srcX + originX + shakeX, shakeY + originY, srcXEnd, cacheHeight - srcY);
        screen.drawImage(backdropImage, cacheWidth - srcX + originX + shakeX, -srcY + originY + shakeY, 0);
        screen.setClip(shakeX + originX, cacheHeight - srcY + originY + shakeY, cacheWidth - srcX, srcYEnd);
        screen.drawImage(backdropImage, -srcX + originX + shakeX, cacheHeight - srcY + originY + shakeY, 0);
        screen.setClip(cacheWidth - srcX + originX + shakeX, cacheHeight - srcY + originY + shakeY, srcXEnd, srcYEnd);
        screen.drawImage(backdropImage, cacheWidth - srcX + originX + shakeX, cacheHeight - srcY + originY + shakeY, 0);
      }
      // The clip is restored so that later drawing is not limited to the map view.
      screen.setClip(0, 0, screenWidth, screenHeight);
    } else {
      // Without the cache, every visible tile is drawn straight to the screen each frame.
      drawTiles(screen);
    }
  }

  public int toCol(int pos) {
    return pos / this.tileWidth;
  }

  public int toRow(int pos) {
    return pos / this.tileHeight;
  }

  public void drawTiles(Graphics paramGraphics)
  {
    // Negative values mean the camera is left of or above the map, so drawing starts at column or
    // row 0.
    int startCol = toCol(-savedCamX);
    int startRow = toRow(-savedCamY);
    if (startCol < 0) {
      startCol = 0;
    }
    if (startRow < 0) {
      startRow = 0;
    }
    // The end is exclusive. The +1 covers a partly visible tile at the right or bottom edge.
    int endCol = Math.min(this.boardCols, toCol((short)(-savedCamX + screenWidth)) + 1);

    int endRow = Math.min(this.boardRows, toRow((short)(-savedCamY + screenHeight)) + 1);

    drawTileRange(paramGraphics, startCol, startRow, endCol, endRow, -savedCamX + shakeX, -savedCamY + shakeY);
  }

  public void redrawCache(int colFrom, int rowFrom, int colTo, int rowTo) {
    graphics.setColor(0);
    for (int i = colFrom; i <= colTo; ++i) {
      if ((i < 0) || (i >= this.boardCols)) {
        continue;
      }
      // Each map cell always lands in the same cache slot, column % cacheCols. That is what lets
      // the cache scroll by repainting only the edges.
      int x = i % cacheCols * this.tileWidth;
      for (int j = rowFrom; j <= rowTo; ++j) {
        if ((j < 0) || (j >= this.boardRows)) {
          continue;
        }
        int y = j % cacheRows * this.tileHeight;
        int tile = this.baseCodes[i][j] - 1;
        if (tile >= 0) {
          Painter.drawFrame(graphics, this.tileImage, tile, this.tileWidth, this.tileHeight, 0, x, y);
        } else {
          graphics.setClip(x, y, this.tileWidth, this.tileHeight);
          graphics.fillRect(x, y, this.tileWidth, this.tileHeight);
        }

        // The overlay is drawn on top of the base. When its code is 0 the base is left as it is.
        tile = this.terrainCodes[i][j] - 1;
        if (tile >= 0)
          Painter.drawFrame(graphics, this.tileImage, tile, this.tileWidth, this.tileHeight, 0, x, y);
      }
    }
  }

  private void drawTileRange(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    for (int i = paramInt1; i < paramInt3; ++i) {
      for (int j = paramInt2; j < paramInt4; ++j)
      {
        if ((i < 0) || (j < 0) || (i >= this.boardCols) || (j >= this.boardRows))
        {
          continue;
        }

        int x = i * this.tileWidth - paramInt5 + originX;
        int y = j * this.tileHeight - paramInt6 + originY;

        int pos = this.baseCodes[i][j] - 1;
        if (pos != 255) {
          Painter.drawFrame(paramGraphics, this.tileImage, pos, this.tileWidth, this.tileHeight, 0, x, y);
        }

        pos = this.terrainCodes[i][j] - 1;
        if (pos != 255)
          Painter.drawFrame(paramGraphics, this.tileImage, pos, this.tileWidth, this.tileHeight, 0, x, y);
      }
    }
  }

  public void releaseTileImage() {
    this.tileImage = null;
    System.gc();
  }

  public void loadTileImage(String s) {
    this.tileImage = loader.loadImage(s);
    System.gc();
  }

  public int findMapIndex(int id) {
    if (battleCheckSeed != hashString(integrityKeys[5]) - keyOffset)
    {
      return 0;
    }
    for (int i = 0; i < this.mapIds.length; ++i) {
      // Entries whose name is null never match.
      if ((id != this.mapIds[i]) || (this.mapNames[i] == null))
        continue;
      return i;
    }
    // -1 means no entry has this id.
    return -1;
  }

  public static boolean isConfirmKey(int key) {
    // Accepts key codes 5, 6 and 53. 53 is the MIDP code for the 5 key.
    if ((key != 6) && (key != 53) && (key != 5)) {
      return false;
    }
    return true;
  }

  public void updateMenuTab() {
    switch (this.menuTab) { case 0:
      loadMapScreen();
      loadRoleIcon(); break;
    case 1:
      showItemInfo(); break;
    case 2:
      checkLicense(); break;
    case 3:
      openStoryMenu(); break;
    case 4:
      openTradeMenu(); break;
    }
  }

  public void refreshPanel() {
    // The unit's kind selects the rows of armorOffsets and mapLayout shown in the panel.
    int j = ((Unit)unitList.get(this.currentSlot)).kind;
    if (infoPanel != null) {
      infoPanel = null;
    }
    loadSlotTypes(this.currentSlot);
    dialog2.setContent(this.armorOffsets[j], this.mapLayout[j]);
  }

  public void playEnding() {
    if (checkValue9 != hashString(integrityKeys[9]) - keyOffset)
    {
      return;
    }
    this.lastKey = -1;
    resetSpriteFlags();
    releaseAllAssets();
    this.menuIndex = 0;
    // The state and the busy flag are set before the ending scene loads, so key input is accepted
    // during it.
    gameState = 18;
    busy = false;
    loadScene(resourceLoader, "/end.s");
  }

  public void keyPressed(int paramInt)
  {
    // Negative device key codes are folded to positive values, so 6 and -6 are treated the same.
    paramInt = Math.abs(paramInt);
    // While busy, key presses are dropped rather than queued.
    if (busy)
    {
      return;
    }

    // Only the latest key is kept. A second press before keyPending is handled overwrites the
    // first.
    ticksInStage = paramInt;
    keyPending = true;
  }

}
