import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    public boolean running;
    public int lastKey1;
    public int lastKey2;
    public int lastKey3;
    public int cameraX;
    public int cameraY;
    public int scrollOffset;
    public static ResourceLoader resourceLoader;
    public ItemList battleField;
    public long lastFrameTime;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerY;
    public static int viewRange;
    public static int[] activeUnits;
    public static int[] actionGauge;
    public int stageIndex;
    public int turnCount;
    public int roundCount;
    public int waveCount;
    public int enemyTotal;
    public int killCount;
    public int comboCount;
    public int[] slotValues;
    public static int[] globalFlags;
    public int actionMode;
    public int shopLevel;
    public int difficulty2;
    public int mapX;
    public int mapY;
    public int mapZ;
    public int activeCount;
    public int selectedUnit;
    public boolean battleActive;
    public boolean paused;
    public boolean[] actionFlags;
    public boolean targetAll;
    public boolean[] canAct;
    public static byte gameState;
    public static byte menuOption;
    public byte[][] itemPrices2;
    public byte[] itemUses;
    public static final String[] menuTextsA;
    public static final String[] skillNames2;
    public static final String[] equipShopLabels;
    public static final String[] itemShopLabels;
    public static final String[] buyMenuOptions;
    public static final String[] menuTextsF;
    public static final String[] machineLabels;
    public static final String[] machineUseLabels;
    public static final String[] menuTextsI;
    public static final String[] menuTextsJ;
    public static final String[] menuTextsK;
    public static final String[] menuTextsL;
    public Image glassImage;
    public Image[] cachedImages;
    public static Image[][] actImages;
    public static short[][] sprTable;
    public static short[][] armTable;
    public static short[][] skillTable;
    public int bonus;
    public static byte levelId;
    public int tileW;
    public int tileH;
    public static Unit hero;
    public static ItemList bagList;
    public static ItemList unitList;
    public static Unit[] actors;
    public static Unit[] enemyUnits;
    public static boolean busy;
    public static Random random;
    public static String[] itemNames;
    public int currentSlot;
    public static byte[][] assignments;
    public int[][] cellGrid;
    public static byte[] armTypes;
    public static int[] itemCounts;
    public static int[] armAtk;
    public static byte[] armTiers;
    public static int[] itemPrices;
    public byte seedKey;
    public int counter;
    public Menu actionMenu;
    public Menu infoMenu;
    public Menu buyMenu;
    public Menu mainMenu;
    public Menu infoPanel2;
    public Menu cameraMenu;
    public Menu actionMenu2;
    public Menu bagMenu;
    public Menu characterMenu;
    private static String[] stringTable;
    private static long keyOffset;
    private final byte[] buffer = new byte[256];
    private int hashCounter;
    private int flags;
    private int checkIndex;
    private int checkCount;
    private int checkStep;
    private long checkTime;
    private static int dataCursor;
    private static long checkOne = 1511576509;
    private static long checkEleven = -188478153;
    private static long checkSeventeen = -270746416;

    public String[] buildItemList() {
        int count = 0;
        String[] names = null;
        int start = 0;
        int end = 44;
        if (actionMode == 1) {
            start = 45;
            end = 68;
        }
        for (int id = start; id <= end; id++) {
            int value = getItemValue(id, 4);
            int price = getItemValue(id, 5);
            int kind = getItemValue(id, 12);
            if (difficulty2 == 1) {
                price /= 2;
            }
            for (int j = 0; j < armAtk.length; j++) {
                armAtk[j] = itemCounts[j];
            }
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 5; k++) {
                    if (assignments[j][k] >= 0 && assignments[j][k] < 45) {
                        armAtk[assignments[j][k]]--;
                    }
                }
            }
            if (actionMode == 0 && (shopLevel == 0 && kind == 3 && difficulty2 == 0 || shopLevel == 1 && kind == 2 && difficulty2 == 0 || shopLevel == 2 && kind == 1 && difficulty2 == 0 || difficulty2 == 1 && armAtk[id] > 0) || actionMode == 1 && (value == shopLevel && difficulty2 == 0 || difficulty2 == 1 && armAtk[id] > 0)) {
                armTiers[count] = (byte) id;
                itemPrices[count] = price;
                ++count;
            }
        }
        if (count > 0) {
            names = new String[count];
            for (int i = 0; i < count; ++i) {
                if (difficulty2 == 1) {
                    names[i] = new StringBuffer().append(itemNames[armTiers[i]]).append("\u00d7").append(armAtk[armTiers[i]]).append(" / ").append(itemPrices[i]).append("\u6587").toString();
                } else {
                    names[i] = new StringBuffer().append(itemNames[armTiers[i]]).append(" / ").append(itemPrices[i]).append("\u6587").toString();
                }
            }
        }
        return names;
    }

    public void openItemMenu() {
        String[] names = buildItemList();
        if (names == null) {
            actionMenu = null;
            gameState = 18;
            showMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 2000, false);
        } else {
            infoMenu = new Menu(null, names, 0, 25, 6, 1, 150);
            infoMenu.layout();
            gameState = 112;
        }
    }

    public void openStatusMenu() {
        if (difficulty2 == 0) {
            String[] options = new String[buyMenuOptions.length];
            for (int i = 0; i < buyMenuOptions.length; ++i) {
                options[i] = buyMenuOptions[i];
            }
            buyMenu = new Menu(null, options, 0, 40, 3, 1, 78);
            buyMenu.layout();
            gameState = 111;
        } else {
            String[] options = new String[menuTextsF.length];
            for (int i = 0; i < menuTextsF.length; ++i) {
                options[i] = menuTextsF[i];
            }
            buyMenu = new Menu(null, options, 0, 40, 3, 1, 78);
            buyMenu.layout();
            gameState = 111;
        }
    }

    public void openCommandMenu() {
        if (actionMode == 0) {
            String[] options = new String[equipShopLabels.length];
            for (int i = 0; i < equipShopLabels.length; ++i) {
                options[i] = equipShopLabels[i];
            }
            actionMenu = new Menu(null, options, 0, 40, 2, 1, 78);
            actionMenu.layout();
            gameState = 109;
        } else {
            String[] options = new String[itemShopLabels.length];
            for (int i = 0; i < itemShopLabels.length; ++i) {
                options[i] = itemShopLabels[i];
            }
            actionMenu = new Menu(null, options, 0, 40, 2, 1, 78);
            actionMenu.layout();
            gameState = 109;
        }
    }

    public void openOptionMenuA(int mode) {
        if (mode == 1) {
            String[] options = new String[menuTextsI.length];
            for (int i = 0; i < menuTextsI.length; ++i) {
                options[i] = menuTextsI[i];
            }
            infoPanel2 = new Menu(null, options, 0, 40, 2, 1, 88);
            infoPanel2.layout();
            infoPanel2.show();
        }
        if (mode == 0) {
            String[] options = new String[menuTextsK.length];
            for (int i = 0; i < menuTextsK.length; ++i) {
                options[i] = menuTextsK[i];
            }
            infoPanel2 = new Menu(null, options, 0, 40, 2, 1, 88);
            infoPanel2.layout();
            infoPanel2.show();
        } else if (mode == 2) {
            String[] options = new String[machineLabels.length];
            for (int i = 0; i < machineLabels.length; ++i) {
                options[i] = machineLabels[i];
            }
            infoPanel2 = new Menu(null, options, 0, 40, 2, 1, 88);
            infoPanel2.layout();
            infoPanel2.show();
        }
        gameState = 108;
    }

    public void openOptionMenuB(int mode) {
        menuOption = (byte) mode;
        if (mode == 1) {
            String[] options = new String[menuTextsJ.length];
            for (int i = 0; i < menuTextsJ.length; ++i) {
                options[i] = menuTextsJ[i];
            }
            cameraMenu = new Menu(null, options, 0, 40, 2, 1, 88);
            cameraMenu.layout();
            cameraMenu.show();
        }
        if (mode == 0) {
            String[] options = new String[menuTextsL.length];
            for (int i = 0; i < menuTextsL.length; ++i) {
                options[i] = menuTextsL[i];
            }
            cameraMenu = new Menu(null, options, 0, 40, 2, 1, 88);
            cameraMenu.layout();
            cameraMenu.show();
        }
        if (mode == 2) {
            String[] options = new String[machineUseLabels.length];
            for (int i = 0; i < machineUseLabels.length; ++i) {
                options[i] = machineUseLabels[i];
            }
            cameraMenu = new Menu(null, options, 0, 40, 2, 1, 88);
            cameraMenu.layout();
            cameraMenu.show();
        }
        gameState = 107;
    }

    private void drawUnit(Unit unit) {
        if (isActionReady(unit)) {
            setUnitAction(unit, unit.clock);
        } else {
            setUnitAction(unit, 1);
        }
    }

    public void drawFrame(Graphics graphics, Image image, int x, int y, int width, int height) {
        int half = image.getWidth() / 2;
        int imgHeight = image.getHeight();
        for (int k = 0; k < width / half; ++k) {
            Painter.drawRegion(graphics, image, half, 0, half, imgHeight, 0, x + half * k, y);
            Painter.drawRegion(graphics, image, half, 0, half, imgHeight, 3, x + half * k, y + height - imgHeight);
        }
        if (width > half && height > imgHeight) {
            graphics.setClip(x, y + 3, width, height - 6);
            for (int k = 0; k < height / imgHeight; ++k) {
                Painter.drawRegion(graphics, image, half, 0, half, imgHeight, 6, x, y + imgHeight * k);
                Painter.drawRegion(graphics, image, half, 0, half, imgHeight, 5, x + width - half, y + imgHeight * k);
            }
        }
        if (width > half && height > imgHeight) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            Painter.drawRegion(graphics, image, 0, 0, half, imgHeight, 0, x, y);
            Painter.drawRegion(graphics, image, 0, 0, half, imgHeight, 2, x + width - half, y);
            Painter.drawRegion(graphics, image, 0, 0, half, imgHeight, 1, x, y + height - imgHeight);
            Painter.drawRegion(graphics, image, 0, 0, half, imgHeight, 3, x + width - half, y + height - imgHeight);
        }
    }

    public static void drawFrameStatic(Graphics graphics, Image image, int x, int y, int width, int height) {
        int half = image.getWidth() / 2;
        for (int k = 1; k <= (width - half * 2) / half + 1; ++k) {
            for (int m = 1; m <= (height - half * 2) / half + 1; ++m) {
                Painter.drawRegion(graphics, image, half, half, half, half, 0, x + half * k, y + half * m);
            }
        }
        for (int k = 1; k <= (width - half * 2) / half + 1; ++k) {
            Painter.drawRegion(graphics, image, half, 0, half, half, 0, x + half * k, y);
            Painter.drawRegion(graphics, image, half, 0, half, half, 1, x + half * k, y + height - half);
        }
        for (int k = 1; k <= (height - half * 2) / half + 1; ++k) {
            Painter.drawRegion(graphics, image, 0, half, half, half, 0, x, y + half * k);
            Painter.drawRegion(graphics, image, 0, half, half, half, 2, x + width - half, y + half * k);
        }
        Painter.drawRegion(graphics, image, 0, 0, half, half, 0, x, y);
        Painter.drawRegion(graphics, image, 0, 0, half, half, 1, x, y + height - half);
        Painter.drawRegion(graphics, image, 0, 0, half, half, 2, x + width - half, y);
        Painter.drawRegion(graphics, image, 0, 0, half, half, 3, x + width - half, y + height - half);
        if (gameState == 36 || gameState == 35 && levelId == 110) {
            graphics.setColor(0);
            graphics.drawLine(x + 4, y + 5, x + width - 5, y + 5);
            graphics.drawLine(x + 4, y + height - 6, x + width - 5, y + height - 6);
            graphics.drawLine(x + 5, y + 4, x + 5, y + height - 5);
            graphics.drawLine(x + width - 6, y + 4, x + width - 6, y + height - 5);
            graphics.drawRect(x + 5, y + 5, 3, 3);
            graphics.drawRect(x + 5, y + height - 9, 3, 3);
            graphics.drawRect(x + width - 9, y + 5, 3, 3);
            graphics.drawRect(x + width - 9, y + height - 9, 3, 3);
        }
    }

    public static int getItemValue(int id, int column) {
        return armTable[id][column];
    }

    // Returns 0 when the string table fails its integrity check
    public static int getTileC(int row, int column) {
        if (checkEleven != hashString(stringTable[11]) - keyOffset) {
            return 0;
        }
        return skillTable[row][column];
    }

    public static int getTileA(int row, int column) {
        if (checkSeventeen != hashString(stringTable[17]) - keyOffset) {
            return 0;
        }
        return sprTable[row][column];
    }

    public void releaseSelection(boolean player) {
        if (checkOne != hashString(stringTable[1]) - keyOffset) {
            return;
        }
        if (player) {
            if (itemPrices2[actors[activeUnits[0]].typeId][characterMenu.selectedIndex()] == 1) {
                for (int i = 0; i < actors.length; ++i) {
                    actors[i].selected = false;
                }
            } else {
                actors[selectedUnit].selected = false;
            }
        } else if (targetAll) {
            for (int i = 0; i < enemyUnits.length; ++i) {
                enemyUnits[i].selected = false;
            }
        } else {
            enemyUnits[selectedUnit].selected = false;
        }
        selectedUnit = -1;
    }

    public void acquireUnit() {
        busy = true;
        if (selectedUnit == -1) {
            int found = 1;
            int i = 0;
            while (found != 0) {
                if (!enemyUnits[i].disabled) {
                    enemyUnits[i].selected = true;
                    selectedUnit = i;
                    found = 0;
                } else {
                    ++i;
                    if (i > enemyUnits.length - 1) {
                        i = 0;
                    }
                }
            }
            actionMenu2.active = false;
            actionMenu2.reset();
            busy = false;
        }
    }

    public void resetCamera() {
        int unusedA = 0;
        int unusedB = 0;
        int px = mapX * tileW;
        int py = mapY * tileH;
        for (int i = 0; i < 16; ++i) {
            cellGrid[i][0] = px;
            cellGrid[i][1] = py;
            cellGrid[i][2] = mapZ;
        }
        hero.posX = px;
        hero.posY = py;
        repaint();
    }

    public void openMainMenu() {
        mainMenu = new Menu(null, menuTextsA, 0, 0, 1, 1, 110);
        setupMenu();
        mainMenu.selectable = false;
        mainMenu.show();
        mainMenu.layout();
        mainMenu.reset();
        gameState = 33;
    }

    public void moveSelection(Unit[] units, int key) {
        if (selectedUnit >= 0) {
            switch (key) {
                case 1:
                case 50: {
                    if (units.length == 1) {
                        return;
                    }
                    units[selectedUnit].selected = false;
                    int running = 1;
                    while (running != 0) {
                        if (selectedUnit == 0) {
                            selectedUnit = 1;
                        } else if (selectedUnit == 1) {
                            selectedUnit = 2;
                        } else if (selectedUnit == 2) {
                            selectedUnit = 0;
                        }
                        if (selectedUnit > units.length - 1) {
                            selectedUnit = 0;
                        }
                        if (units[selectedUnit].disabled) continue;
                        units[selectedUnit].selected = true;
                        running = 0;
                    }
                    break;
                }
                case 2:
                case 56: {
                    if (units.length == 1) {
                        return;
                    }
                    units[selectedUnit].selected = false;
                    int running = 1;
                    while (running != 0) {
                        if (selectedUnit == 0) {
                            selectedUnit = 2;
                        } else if (selectedUnit == 1) {
                            selectedUnit = 0;
                        } else if (selectedUnit == 2) {
                            selectedUnit = 1;
                        }
                        if (selectedUnit > units.length - 1) {
                            selectedUnit = 1;
                        }
                        if (units[selectedUnit].disabled) continue;
                        units[selectedUnit].selected = true;
                        running = 0;
                    }
                }
            }
        }
    }

    public void spawnEffects(int x, int y, int count, int spread, int type, int life, boolean wide) {
        String[] names = new String[]{"/h1.png", "/h2.png"};
        AnimatedSprite sprite;
        if (type == 0) {
            int pick = Math.abs(random.nextInt() % names.length);
            sprite = new AnimatedSprite(resourceLoader.loadImage(names[pick]), count, life);
            sprite.setAnimation(0, 4);
        } else {
            Image[] images = new Image[names.length];
            for (int i = 0; i < images.length; ++i) {
                images[i] = resourceLoader.loadImage(names[i]);
            }
            sprite = new AnimatedSprite(images, count, life);
            sprite.setAnimation(2, 2);
        }
        int radius = 20;
        for (int p = 0; p < count; ++p) {
            int dx;
            int dy;
            int speed;
            if (!wide) {
                dx = random.nextInt() % radius;
                dy = -1 * Math.abs(random.nextInt() % radius);
                speed = Math.abs(random.nextInt() % spread);
            } else {
                dx = random.nextInt() % radius;
                dy = random.nextInt() % radius;
                speed = Math.abs(random.nextInt() % spread);
            }
            sprite.setParticle(p, x, y, dx, dy, speed);
        }
        battleField.add(sprite);
    }

    public void removePartyMember() {
        actors[activeUnits[0]].selected = false;
        canAct[actors[activeUnits[0]].typeId] = true;
        actionGauge[actors[activeUnits[0]].typeId] = 0;
        for (int i = 0; i < activeCount; ++i) {
            activeUnits[i] = activeUnits[i + 1];
        }
        activeUnits[activeCount] = -1;
        --activeCount;
    }

    public String[] getCharacterOptions(int id, int mode) {
        int typeId;
        if (mode == 0) {
            typeId = ((Unit) unitList.get(id)).typeId;
        } else {
            typeId = actors[id].typeId;
        }
        byte limit = itemUses[typeId];
        String[] options = null;
        if (limit >= 0) {
            options = new String[limit + 1];
            for (int i = 0; i < limit + 1; ++i) {
                options[i] = skillNames2[itemPrices2[typeId][i]];
            }
        }
        return options;
    }

    public void openCharacterMenu(int slot, int mode) {
        String[] options = getCharacterOptions(slot, mode);
        characterMenu = new Menu(null, options, 20, screenHeight - 168, 4, 1, 100);
        characterMenu.reset();
        characterMenu.layout();
        characterMenu.active = true;
        gameState = 23;
        if (mode == 0) {
            characterMenu.selectable = false;
            characterMenu.layout();
            currentSlot = slot;
            gameState = 12;
        }
    }

    public void openTargetMenu() {
        bagMenu = buildPanel();
        bagMenu.reset();
        gameState = 22;
    }

    public void updateParty(int id, boolean join) {
        if (join) {
            int slot = findSpriteIndex(id, 1);
            if (slot < 0) {
                return;
            }
            Unit unit = (Unit) bagList.get(slot);
            unit.inParty = true;
            int count = unitList.size();
            if (count > 1) {
                if (((Unit) unitList.get(count - 1)).typeId > unit.typeId) {
                    Unit other = (Unit) unitList.get(count - 1);
                    unitList.removeAt(count - 1);
                    unitList.add(unit);
                    unitList.add(other);
                    unit = null;
                } else {
                    unitList.add((Unit) bagList.get(slot));
                }
            } else {
                unitList.add((Unit) bagList.get(slot));
            }
            if (id == 1) {
                setFlag("R1", 2);
            } else if (id == 2) {
                setFlag("R2", 2);
            }
            unit = null;
        } else {
            int slot = findSpriteIndex(id, 0);
            if (slot < 0) {
                return;
            }
            unitList.removeAt(slot);
            int slot2 = findSpriteIndex(id, 1);
            ((Unit) bagList.get(slot2)).inParty = false;
            ((Unit) bagList.get(slot2)).assigned = false;
            if (id == 1) {
                setFlag("R1", 0);
            } else if (id == 2) {
                setFlag("R2", 0);
            }
        }
    }

    public Menu createMenu(String[] options) {
        Menu menu = new Menu(null, options, 20, 20, options.length, 1, 140);
        menu.show();
        menu.layout();
        menu.centered = true;
        menu.active = false;
        return menu;
    }

    public byte[] collectAvailableItems() {
        int count = 0;
        byte[] result = null;
        for (int i = 0; i < itemCounts.length; ++i) {
            armTypes[i] = -1;
            if (getItemValue(i, seedKey) >= 5 && getItemValue(i, seedKey) <= 19 && itemCounts[i] > 0) {
                armTypes[count] = (byte) i;
                ++count;
            }
        }
        if (count > 0) {
            result = new byte[count];
            for (int i = 0; i < count; ++i) {
                result[i] = armTypes[i];
            }
        }
        return result;
    }

    // RC4 key schedule
    private void initKeystate(byte[] key) {
        int i;
        for (i = 0; i < 256; ++i) {
            buffer[i] = (byte) i;
        }
        int j = 0;
        for (i = 0; i < 256; ++i) {
            j = j + buffer[i] + key[i % key.length] & 255;
            byte tmp = buffer[i];
            buffer[i] = buffer[j];
            buffer[j] = tmp;
        }
        hashCounter = 0;
        flags = 0;
    }

    private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                --length;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    public static long nowMillis() {
        if (dataCursor >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream openResource(Class cls, String name) {
        if (dataCursor >= 1) {
            if (cls != null) {
                return cls.getResourceAsStream(name);
            }
            if (!name.startsWith("/")) {
                name = new StringBuffer().append("/").append(name).toString();
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    private String decodeText(String s) {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        int key = '\u0000';
        for (int i = 0; i < chars.length; ++i) {
            chars[i] = (char) (chars[i] - 1 ^ key++);
        }
        return new String(chars);
    }

    // RC4 keystream applied to len bytes of src, written to dst
    private void crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        int h = hashCounter;
        int f = flags;
        for (int n = 0; n < len; ++n) {
            h = h + 1 & 255;
            f = f + buffer[h] & 255;
            byte tmp = buffer[h];
            buffer[h] = buffer[f];
            buffer[f] = tmp;
            dst[dstOff + n] = (byte) (src[srcOff + n] ^ buffer[buffer[h] + buffer[f] & 255]);
        }
        hashCounter = h;
        flags = f;
    }
}
