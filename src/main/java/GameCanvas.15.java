import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    public boolean paused;
    public int counter;
    public int barOffsetY;
    public int cursorY2;
    public int fieldG;
    public int cursor4;
    public int itemCount;
    public int lastKey2;
    public int cameraX2;
    public int cameraY2;
    public int labelPadX;
    public int score;
    public Clock clock;
    public static MidiPlayer midiPlayer;
    public static ResourceLoader loader;
    public static ResourceLoader alertBox;
    public static final Font font;
    public int animFrame;
    public static int difficulty;
    public static int centerX;
    public static int clipWidth;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerY;
    public static int[] itemCounts3;
    public static int[] actionGauge;
    public int activeSlot;
    public static int buyCount;
    public static int targetSlot;
    public int charIndex;
    public int battleState;
    public int pendingStage;
    public int stageTimer;
    public int stageLimit;
    public int cooldown;
    public int selected;
    public int lineIndex;
    public int mode;
    public int mapX;
    public int mapY;
    public int mapZ;
    public boolean battleStarted;
    public boolean canMove;
    public boolean[] actionFlags;
    public boolean textDone;
    public boolean dimScreen;
    public boolean loadMode;
    public boolean[] canAct;
    public boolean isGameOver;
    public static boolean[] effectActive;
    public static boolean[] itemOwned;
    public static boolean actionFlag;
    public static byte gameState;
    public byte subState;
    public byte modeFlag;
    public static byte[] keyBuffer;
    public byte[][] itemPrices2;
    public String message;
    public String caption;
    public String[] armRoleNames;
    public static String[] helpLines;
    public static String[] tutorialPages;
    public static final String[] menuTextsA;
    public static final String[] onOffLabels;
    public Image armImage;
    public Image frameImage;
    public static Image missionImage;
    public static Image backgroundImage2;
    public static Image biaoImage;
    public static Image hpImage;
    public static Image panelImage;
    public int cameraX;
    public int cameraY;
    public static byte levelId;
    public byte[] scriptData;
    public Image tileImage;
    public byte difficulty4;
    public int boardCols;
    public int boardRows;
    public int tileWidth;
    public int tileHeight;
    public byte[][] tileTypes;
    public byte[][] terrainCodes;
    private static boolean loadRequested;
    private static Image backdropImage;
    public static int pageIndex;
    public static Unit hero;
    public static ItemList bagList;
    public static ItemList unitList;
    public static int savedCamX;
    public static int savedCamY;
    public String[] mapNames;
    public static boolean busy;
    public boolean canRender;
    public int cursor2;
    public int focusPos;
    public boolean isFinished;
    public int lastFocus;
    public String currentMapName;
    public int nextUnitId;
    public int saveBattleH;
    public int saveBattleI;
    public static Random random;
    public static boolean paused2;
    public int flagBits;
    public int[][] cellGrid;
    public static int[] enemyEffectTable;
    public int fieldCs;
    public int randomRange;
    public int menuIndex;
    public boolean titleShown;
    public int pendingX;
    public int pendingY;
    public int pendingZ;
    public static int loadState;
    private static ItemList menuRoot;
    private static int loadProgress;
    public Menu menuMain;
    public Menu dialogMenu;
    public Menu actionMenu;
    public Menu infoMenu;
    public Menu buyMenu;
    public Menu mainMenu;
    public Menu confirmMenu;
    public Menu battleMenu;
    public Menu infoPanel2;
    public Menu cameraMenu;
    public Menu actionMenu2;
    // 完整性校验数据
    private static String[] integrityKeys;
    private static long integrityOffset;
    private int integrityState;
    private static int integrityValue0 = -1353543019;
    private static long integrityValue7 = 3172254;
    private static int integrityValue8 = -563159570;
    private static int integrityValue12 = 1788025160;

    /**
     * Turns the hero, moves it one step if the way is clear, and may trigger a map-name alert or a
     * random encounter. A mismatching integrity value makes this return with nothing changed.
     */
    public void isShot(int direction) {
        // 完整性校验
        if (integrityValue8 != integrityHash(integrityKeys[8]) - integrityOffset) {
            return;
        }

        hero.setDirection(direction);
        // The tile under the centre of the hero's collision box is the one checked for map-name
        // triggers.
        int m = this.tileIndex(hero.posX + hero.boxX + hero.boxWidth / 2, hero.posY + hero.boxY
                + hero.boxHeight / 2);
        int no = -1;
        no = this.findMapNameIndex(m);
        // The alert fires only on the step that enters the trigger tile, since lastFocus still
        // holds the previous tile. It also needs loadState 5; loadState becomes 3 afterwards.
        if (no != -1 && lastFocus != m && loadState == 5) {
            this.showAlert(loader, "/" + mapNames[no]);
            loadState = 3;
        }
        lastFocus = m;
        hero.requestedDirection = direction;
        mode = 0;

        hero.setDirection(hero.moveDirection);
        Unit a = hero;
        if (isAreaFree(a)) {
            this.scrollCamera(hero.moveDirection);
            mode++;
            cursor2 = -1;

            this.hero.face(this.hero.requestedDirection);
            // cellGrid is a trail of past positions with the newest at row 0. Rows shift down by
            // one and the oldest is dropped, so the hero's x, y and facing go in only after the
            // shift.
            for (int k = cellGrid.length - 1; k > 0; k--) {
                cellGrid[k][0] = cellGrid[k - 1][0];
                cellGrid[k][1] = cellGrid[k - 1][1];
                cellGrid[k][2] = cellGrid[k - 1][2];
            }
            cellGrid[0][0] = this.hero.posX;
            cellGrid[0][1] = this.hero.posY;
            cellGrid[0][2] = this.hero.facing;

        } else {
            actionFlag = false;
            hero.face(hero.requestedDirection);
            if (cursor2 != 0) {
                int blocker = cursor2;
            }
        }

        for (int k = 1; k < unitList.size(); k++) {
            a = (Unit) bagList.get(k);

            drawUnit(a);
        }

        // 记录行走步数
        if (actionFlag
                && !effectActive[0]
                && !effectActive[1]
                && !effectActive[2]) {
            menuIndex++;
        }

        // 随机出现敌怪战斗判断
        if (
                no == -1 && canMove
                        && (effectActive[0] == false && effectActive[1] == false && effectActive[2] == false)
                        && isGameOver == true
                        && menuIndex > (fieldCs + battleState)
        ) {
            battleState = random.nextInt() % randomRange;
            startBattle(0);
        }
    }

    /**
     * Returns true only when unit a can take one speed-sized step in its facing direction. Facing
     * 1 adds to y, 2 subtracts from x, 3 subtracts from y and 4 adds to x.
     */
    public boolean isAreaFree(Unit a) {
        // For the hero (id 0), focusPos ends as the last tile probed, so a blocked move leaves it
        // on the blocking tile.
        if (a.id == 0)
            focusPos = -1;

        isFinished = false;

        int xl = a.posX + a.boxX;
        int yl = a.posY + a.boxY;
        int xlep = a.posX;
        int ylep = a.posY;

        switch (a.facing) {
            case 1:
                yl += a.speed;
                ylep += a.speed;
                break;
            case 2:
                xl -= a.speed;
                xlep -= a.speed;
                break;
            case 3:
                yl -= a.speed;
                ylep -= a.speed;
                break;
            case 4:
                xl += a.speed;
                xlep += a.speed;
                break;
            default:
                break;
        }

        int aw = a.width;
        int ah = a.height;
        // While effect 1 is active, the size used for the board-edge test is fixed at 18x36
        // instead of the unit's own width and height.
        if (effectActive[1]) {
            aw = 18;
            ah = 36;
        }
        // A move past the left or top edge, or reaching the right or bottom edge, is refused and
        // also clears the hero's cursor2.
        if (xlep < 0 || ylep < 0) {
            if (a.id == 0) {
                cursor2 = -1;
            }
            return false;
        }

        if (xlep + aw < boardCols * tileWidth
                && ylep + ah < boardRows * tileHeight) {
            int m;
            boolean noCol = true;
            // Nine points of the collision box are probed: its four corners, the four edge
            // midpoints and the centre. The first unwalkable one stops the checks.
            m = tileIndex(xl + a.boxWidth / 2, yl);
            if (a.id == 0)
                focusPos = m;
            if (!isTileWalkable(m)) {
                isFinished = true;
                return false;
            }

            m = tileIndex(xl + a.boxWidth / 2, yl + a.boxHeight);
            if (a.id == 0)
                focusPos = m;
            if (!isTileWalkable(m)) {
                isFinished = true;
                return false;
            }

            m = tileIndex(xl, yl + a.boxHeight / 2);
            if (a.id == 0)
                focusPos = m;
            if (!isTileWalkable(m)) {
                isFinished = true;
                return false;
            }

            m = tileIndex(xl + a.boxWidth, yl + a.boxHeight / 2);
            if (a.id == 0)
                focusPos = m;
            if (!isTileWalkable(m)) {
                isFinished = true;
                return false;
            }

            m = tileIndex(xl, yl);
            if (a.id == 0)
                focusPos = m;
            if (!isTileWalkable(m)) {
                isFinished = true;
                return false;
            }

            m = tileIndex(xl + a.boxWidth, yl);
            if (a.id == 0)
                focusPos = m;
            if (!isTileWalkable(m)) {
                isFinished = true;
                return false;
            }

            m = tileIndex(xl + a.boxWidth, yl + a.boxHeight);
            if (a.id == 0)
                focusPos = m;
            if (!isTileWalkable(m)) {
                isFinished = true;
                return false;
            }

            m = tileIndex(xl, yl + a.boxHeight);
            if (a.id == 0)
                focusPos = m;
            if (!isTileWalkable(m)) {
                isFinished = true;
                return false;
            }

            // 中心点碰撞判断
            m = tileIndex(xl + a.boxWidth / 2, yl + a.boxHeight / 2);
            if (a.id == 0)
                focusPos = m;
            if (!isTileWalkable(m)) {
                isFinished = true;
                return false;
            }

            // Other units block only when they are on screen. Party members other than entry 0,
            // and a itself, are ignored.
            for (int n = 0; n < bagList.size(); n++) {
                Unit b = (Unit) bagList.get(n);

                if ((b.inParty && n > 0) || b.equals(a)
                        || !isOnScreen(((Unit) bagList.get(n)))) {
                    continue;
                }

                if (b.contains(xl, yl)) {
                    noCol = false;
                } else if (b.contains(xl + a.boxWidth, yl)) {
                    noCol = false;
                } else if (b.contains(xl, yl + a.boxHeight)) {
                    noCol = false;
                } else if (b.contains(xl + a.boxWidth, yl + a.boxHeight)) {
                    noCol = false;
                } else if (b.contains(xl + a.boxWidth / 2, yl + a.boxHeight / 2)) {
                    noCol = false;
                }

                // Only the first overlapping unit is handled, since reaching the end of this block
                // always returns false.
                if (noCol) {
                    continue;
                }

                // 接触主角时，启动对话触发
                if (!a.equals(hero)
                        && n == 0
                        && (a.touchTrigger && a.health > 0)
                        && loadState == 5 && actionMenu2 == null) {

                    cursor2 = a.id;
                    if (hero.health > 0) {
                        this.showAlert(loader, a.script);
                    }
                    changeState(3);
                }

                // When the hero bumps an interactive unit, that unit is turned to match the hero's
                // facing and its script is shown.
                if (a.equals(hero)) {
                    cursor2 = b.id;
                    if (getUnit(cursor2) != null
                            && loadState == 5 && actionMenu2 == null
                            && getUnit(cursor2).interactive) {
                        getUnit(cursor2).setDirection(hero.facing);
                        if (hero.health > 0) {
                            this.showAlert(loader, getUnit(cursor2).script);
                        }
                        changeState(3);
                    }
                }

                return false;
            }
        } else {
            if (a.id == 0) {
                cursor2 = -1;
            }
            return false;
        }
        return true;
    }

    public void refreshSoundLabel() {
        String soundLabel = onOffLabels[0];
        if (keyBuffer[0] == 0) {
            soundLabel = onOffLabels[1];
        }
        menuTextsA[0] = "音效：";
        mainMenu.items[0] = menuTextsA[0] + soundLabel;
    }

    public void applyRandomBuff(Unit a, int chance) {
        int effectType = 0;
        if (random.nextInt() % chance == 0) {
            effectType = Math.abs(random.nextInt() % 4) + 5;
        }
        switch (effectType) {
            case 1:
                a.face(1);
                break;
            case 2:
                a.face(2);
                break;
            case 3:
                a.face(3);
                break;
            case 4:
                a.face(4);
                break;
            default:
                break;
        }
    }

    public void moveUnit(Unit a, byte move) {
        if (a.interactive && a.active) {
            switch (move) {
                case 1:
                    a.posY += a.speed;
                    break;
                case 2:
                    a.posX -= a.speed;
                    break;
                case 3:
                    a.posY -= a.speed;
                    break;
                case 4:
                    a.posX += a.speed;
                    break;
                default:
                    break;
            }
            a.stepCount++;
        }
    }

    /**
     * scriptData holds a 4-byte header followed by 2 bytes per tile. Tile 0 of a 20-column map
     * uses bytes 4 and 5. A first byte of 0 blocks the tile, as does any negative value among the
     * first difficulty4 bytes.
     */
    public boolean isTileWalkable(int index) {
        try {
            if (scriptData[index * 2 + 0 + 4] == 0) {
                return false;
            }

            for (int i = 0; i < difficulty4; i++) {
                if (scriptData[index * 2 + i + 4] < 0) {
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            return true;
        }

    }

    /**
     * Tiles are numbered row-major. With 16x16 tiles and 20 columns, the point (40, 35) gives 2*20
     * + 2 = 42. Negative coordinates are not guarded against.
     */
    public int tileIndex(int x, int y) {
        int m = (y / tileHeight) * boardCols + x / tileWidth;
        return m;
    }

    public boolean isOnScreen(Unit a) {

        if (integrityValue12 != integrityHash(integrityKeys[12]) - integrityOffset)
            return false;
        // The camera offsets are stored as zero or negative, so their absolute values give the
        // top-left of the visible area in map pixels.
        if (a.posX + a.width > Math.abs(GameCanvas.savedCamX)
                && a.posY + a.height > Math.abs(GameCanvas.savedCamY)
                && a.posX < Math.abs(GameCanvas.savedCamX) + GameCanvas.screenWidth
                && a.posY < Math.abs(GameCanvas.savedCamY) + GameCanvas.screenHeight) {
            return true;
        }
        return false;
    }

    /**
     * Compares the hero's on-screen centre with the screen centre for the given direction. Any
     * other direction value always returns true.
     */
    public boolean isNearEdge(int dir) {
        int myCx = hero.screenX + hero.width / 2;
        int myCy = hero.screenY + hero.height / 2;
        int cX = GameCanvas.screenWidth / 2;
        int cY = GameCanvas.screenHeight / 2;

        if (dir == 2) {
            if (myCx < cX)
                return false;
            else
                return true;
        } else if (dir == 4) {
            if (myCx > cX)
                return false;
            else
                return true;
        } else if (dir == 3) {
            if (myCy < cY)
                return false;
            else
                return true;
        } else if (dir == 1) {
            if (myCy > cY)
                return false;
            else
                return true;
        } else
            return true;
    }

    /**
     * Returns null when the id is not in bagList or the integrity value mismatches.
     */
    public Unit getUnit(int id) {
        if (GameCanvas.integrityValue7 != integrityHash(integrityKeys[7]) - integrityOffset)
            return null;
        Unit a = null;
        try {
            int i = this.indexOfUnit(id);
            if (i < 0) {
                return null;
            }

            a = (Unit) bagList.get(i);

            return a;
        } catch (Exception e) {
        }
        return a;
    }

    public int indexOfUnit(int id) {
        if (integrityValue0 != integrityHash(integrityKeys[0]) - integrityOffset)
            return 0;

        for (int i = 0; i < bagList.size(); i++) {
            Unit a = (Unit) bagList.get(i);

            if (a.id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * savedCamX and savedCamY run from 0 down to screen size minus map size. A 176-pixel screen
     * over a map 20 tiles of 16 pixels wide gives -144. Only cases 1 to 4 can fail; any other
     * direction returns true without moving.
     */
    public boolean tryScroll(int direction, int step) {
        switch (direction) {
            case 1:

                if (savedCamY + step <= 0) {
                    savedCamY += step;
                    cameraY += step;
                    return true;
                }
                break;
            case 2:

                if (savedCamX - step > GameCanvas.screenWidth
                        - tileWidth * boardCols) {
                    savedCamX -= step;
                    cameraX -= step;
                    return true;
                }
                break;
            case 3:
                // The extra minus step here lets the vertical offset go one step past the matching
                // horizontal bound.
                if (savedCamY - step > GameCanvas.screenHeight - tileHeight
                        * boardRows - step) {
                    savedCamY -= step;
                    cameraY -= step;
                    return true;
                }
                break;
            case 4:

                if (savedCamX + step <= 0) {
                    savedCamX += step;
                    cameraX += step;
                    return true;
                }
                break;

            default:
                return true;
        }
        return false;
    }

    /**
     * The camera scrolls only when the hero is on the far side of the centre and the map has room.
     * Otherwise the hero sprite moves within the screen.
     */
    private void scrollCamera(int direction) {
        if (this.isNearEdge(direction)) {
            if (tryScroll(direction, hero.speed)) {
                hero.stepInPlace(direction);
            } else { // 到边逻辑
                hero.moveInBounds(direction, 0, 0, screenWidth, screenHeight);
            }

        } else {
            hero.moveInBounds(direction, 0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Places the camera by replaying scroll steps from the origin until the hero reaches tile (x,
     * y). Positions are in tiles, and hero.speed must be above zero or the loops never end.
     */
    public void buildMap(int x, int y) {
        mapX = x;
        mapY = y;
        mapZ = hero.facing;
        resetCamera();
        savedCamY = savedCamX = 0;
        hero.resetScreenPosition();
        for (int i = hero.posX; i < x * tileWidth; i += hero.speed) {
            scrollCamera(2);
            advanceCamera();
        }
        for (int j = hero.posY; j < y * tileHeight; j += hero.speed) {
            scrollCamera(3);
            advanceCamera();
        }
        loadRequested = true;
    }

    /**
     * The backdrop is chosen only while backgroundImage2 is null. Party units map spriteType
     * through enemyEffectTable first. Other units use spriteType directly, with 16 sharing the 2
     * backdrop.
     */
    public void openBattleScreen(String name, String dialog, int sides) {
        actionFlag = false;
        lineIndex = 0;
        subState = 0;
        charIndex = 0;
        textDone = false;
        this.caption = name;
        int no = this.findSpriteLevel(caption);
        Unit a = null;
        a = this.getUnit(no);
        if (backgroundImage2 == null) {
            if ((a.inParty && enemyEffectTable[a.spriteType] == 0)
                    || (a.inParty == false && a.spriteType == 0)) {
                backgroundImage2 = loadImageFile("/t0.png");
            } else if ((a.inParty && enemyEffectTable[a.spriteType] == 1)
                    || (a.inParty == false && a.spriteType == 1)) {
                backgroundImage2 = loadImageFile("/t1.png");
            } else if ((a.inParty && enemyEffectTable[a.spriteType] == 2)
                    || (a.inParty == false && (a.spriteType == 2 || a.spriteType == 16))) {
                backgroundImage2 = loadImageFile("/t2.png");
            }
        }
        tutorialPages = GameCanvas.wrapText(dialog, (screenWidth - 35));
        // A sides value of zero or more selects state 8. A negative value selects state 9 and
        // turns rendering off.
        if (sides >= 0) {
            gameState = 8;
        } else {
            canRender = false;
            gameState = 9;
        }
        changeState(4);
    }

    /**
     * levelId keeps the state to return to. Each wrapped line takes 17 pixels and the box is
     * centred vertically, so 3 lines on a 208-pixel screen start at (208-51)/2 = 78. A delay of
     * zero or less keeps the box until it is dismissed.
     */
    public void showMessage(String msg, int delay, boolean g_1) {
        GameCanvas.levelId = gameState;
        cooldown = delay;
        selected = 0;
        dimScreen = g_1;
        helpLines = GameCanvas.wrapText(msg, (GameCanvas.screenWidth - 40));
        battleMenu = new Menu(
                null,
                helpLines,
                8,
                (GameCanvas.screenHeight - helpLines.length
                        * 17) / 2,
                helpLines.length, 1, clipWidth - 32);

        if (cooldown <= 0) {
            battleMenu.persistent = true;
        }
        battleMenu.selectable = false;
        battleMenu.centered = true;
        battleMenu.layout();
        battleMenu.reset();
        battleMenu.refresh();
        gameState = 10;
        changeState(4);
    }

    public void createClock(String s, int style) {
        if (style == 0) {
            clock = new Clock(s, 154, 90, GameCanvas.font.getHeight(), 1,
                    GameCanvas.font);
        } else if (style == 1) {
            clock = new Clock(s, 154, 60, GameCanvas.font.getHeight(), 1,
                    GameCanvas.font);
        }
    }

    /**
     * stageLimit counts move steps minus one. With an amount of 3 tiles, tileWidth 16 and speed 4,
     * it is 3*4-1 = 11. The target unit must exist and have a speed above zero.
     */
    public void startTransition(int direction, int amount) {
        if (integrityValue0 != integrityHash(integrityKeys[0]) - integrityOffset)
            return;
        pendingStage = direction;
        stageTimer = 0;
        int moveStep = getUnit(targetSlot).speed;
        // Unit 0 keeps its own facing; only other target units are turned.
        if (targetSlot != 0) {
            getUnit(targetSlot).facing = (byte) pendingStage;
        }
        stageLimit = amount * (tileWidth / moveStep) - 1;
        paused2 = true;

        changeState(4);
    }

    /**
     * Directions 0 and 1 drop the map, menu and image references and reset the loaded state.
     * Direction 0 also stops the music and shows the title. Any other value releases every asset
     * instead.
     */
    public void leaveScreen(int direction) {
        if (direction == 0 || direction == 1) {
            menuMain = null;
            dialogMenu = null;
            actionMenu = null;
            infoMenu = null;

            buyMenu = null;

            armImage = null;

            hpImage = null;
            panelImage = null;
            tileImage = null;

            mapNames = null;
            confirmMenu = null;
            message = null;
            biaoImage = null;

            biaoImage = null;

            scriptData = null;
            backdropImage = null;
            frameImage = null;
            hero.image = null;
            missionImage = null;

            infoPanel2 = null;
            cameraMenu = null;

            System.gc();
            if (direction == 0) {
                if(midiPlayer!=null)
                    midiPlayer.stop();

                titleShown = false;
                showTitle();

            } else {
                titleShown = true;
            }
            resetState();
            clearCaches();
            menuRoot.clear();

            loadProgress = 0;

            GameCanvas.pageIndex = 0;
            currentMapName = " ";
        } else {
            releaseAllAssets();
        }
    }

    public void addReward(int points, boolean g_1) {
        flagBits += points;
        if (g_1) {
            showMessage("得到：" + String.valueOf(points) + "文", 800, false);
        }
    }

    /**
     * Ids are pre-incremented, so each new unit gets an id one above the last one spawned.
     */
    public Unit spawnUnit(int unitType, int k, int tileX, int tileY, boolean friendly,
                          boolean hasBattle, String tid, String lm, boolean flag2) {
        nextUnitId++;
        changeState(4);
        Unit a = new Unit(unitType, nextUnitId, false);
        a.face(k);
        a.active = true;
        a.inParty = friendly;
        a.stationary = flag2;
        a.interactive = hasBattle;
        a.script = tid;
        a.label = lm;
        a.posX = tileX * tileWidth;
        a.posY = tileY * tileHeight;

        // While loading a save, a unit that overlaps the saved hero box is nudged one tile down,
        // then one tile up, right or left in turn. The last position is kept even if every try is
        // blocked.
        if (loadMode) {
            if (a.contains(saveBattleH + hero.boxX, saveBattleI + hero.boxY)
                    || a.contains(saveBattleH + hero.boxX, saveBattleI + hero.boxY + hero.boxHeight)
                    || a.contains(saveBattleH + hero.boxX + hero.boxWidth, saveBattleI + hero.boxY
                    + hero.boxHeight)
                    || a.contains(saveBattleH + hero.boxX + hero.boxWidth, saveBattleI + hero.boxY)) {
                a.posY += tileHeight;
                if (!isAreaFree(a)) {
                    a.posY -= tileHeight * 2;
                    if (!isAreaFree(a)) {
                        a.posX += tileWidth;
                        if (!isAreaFree(a)) {
                            a.posX -= tileWidth * 2;
                        }
                    }
                }
            }
        }

        // The first friendly unit of type 1 or 2 sets its R1 or R2 flag once.
        if (friendly) {
            if (unitType == 1) {
                if (countItemByName("R1") == 0) {
                    setFlag("R1", 1);
                }
            } else if (unitType == 2) {
                if (countItemByName("R2") == 0) {
                    setFlag("R2", 1);
                }
            }
        }

        a.face(k);

        // Every unit goes into bagList; party members are also added to unitList.
        bagList.add(a);
        if (a.inParty) {
            unitList.add(a);
        }

        changeState(3);
        return a;
    }

    public void setTarget(int x, int y, int targetId) {
        actionFlag = false;
        busy = true;
        pendingX = x;
        pendingY = y;
        pendingZ = targetId;
        gameState = 11;
        changeState(4);
    }

    /**
     * Uses the same layout as isTileWalkable, with modifyNum choosing byte 0 or 1 of the tile. The
     * cached tables are indexed [x][y] and store the absolute value.
     */
    public void setScriptCell(int modifyNum, int zx, int zy, int value) {
        int m = zy * boardCols + zx;
        scriptData[m * 2 + modifyNum + 4] = (byte) value;

        if (modifyNum == 0)
            this.tileTypes[zx][zy] = (byte) Math
                    .abs((scriptData[m * 2 + modifyNum + 4]));
        else
            this.terrainCodes[zx][zy] = (byte) Math
                    .abs((scriptData[m * 2 + modifyNum + 4]));
    }

    public void clearMapName(int tx, int ty) {
        int m = ty * boardCols + tx;
        m = findMapNameIndex(m);

        if (m >= 0) {
            mapNames[m] = null;
        }

    }
}
