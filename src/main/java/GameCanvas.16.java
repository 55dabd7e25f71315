import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    public boolean battleActive;
    public int cursor0;
    public int cursor1;
    public int cursor4;
    public int lastKey2;
    public int counter;
    public int barOffsetY;
    public int actionMode;
    public int bonus;
    public int frameIndex;

    public static ResourceLoader resourceLoader;//操作资源的类

    public static ResourceLoader alertBox;

    public ItemList battleField;

    public static int displayWidth;
    public static int expCap;
    public static int cellStyle;
    public static int gridStyle;
    public static int attackBonus;

    //出手列表
    public static int[] activeUnits;
    public static int[] itemCounts3;
    public static int[] actionGauge;

    public int enemyCount;
    public int lastKey;
    public int dialogState;
    public int activeUnit;

    public int[] baseAttack;
    public int[] baseDefense;
    public int[] baseSpeed;

    public int loadTotal;
    //选定技能
    public int selectedSkill;
    public int animFlags;

    public int[] enemyTemplates;
    public int[] enemyLevels;
    public int[] columnOffsets;
    public int[] enemyGauge;

    public boolean soundOn2;
    public boolean battleFinished;
    public boolean setBonusActive;
    public boolean restorePending;
    public boolean[] canAct;

    public static boolean hasDialog;
    public static boolean[] effectActive;
    public static boolean hasBuff;
    public static boolean quitRequested;

    public static byte gameState;
    public byte logIndex;
    public byte[] roleTalent;
    public byte[][] skillLevels;
    public byte[][] itemPrices2;
    public byte[] setPieceCounts;
    public byte[] itemUses;

    public String nextScript;
    public String[] textLines;

    public static int[] flagValues;

    public static String[] combatMenuLabels;
    public static String[] skillNames2;

    public Image armImage;
    public static Image faceImage;
    public static Image loadingImage;
    public static Image fightboxImage;
    public static Image buttonImage;
    public static Image cursorImage;
    public static Image hpImage;
    public static Image[][] actImages;
    public static Image[] actArrowImages;

    public int cameraX2;
    public int cameraY2;
    public int cameraH;

    public static int battleMode;

    private static boolean busy;

    private static Image backdropImage;

    private static Graphics graphics;

    public static Unit hero;
    public static ItemList sceneUnits;
    public static ItemList unitList;
    public static Unit[] actors;
    public static Unit[] enemyUnits;

    public static int mapX;
    public static int mapY;
    public static boolean sceneReady;

    public int cursor2;

    public static int loadStep;

    public int savedMapX;
    public int savedMapY;
    public int savedHeroX;
    public int savedHeroY;
    public int savedHeroTileX;
    public int savedHeroTileY;
    public byte savedHeroDir;
    public int savedCameraX;
    public int savedCameraY;

    public static Random random;

    //记录玩家的各种战斗属性
    public static String[] itemNames;
    public static int[] itemCounts;
    public int[] levels;
    public static int[] unitHp;
    public static int[] maxHp;
    public static int[] unitMp;
    public static int[] maxMp;
    public static int[] defense;
    public static int[] agility;
    public int[] attackPower;
    public int[] defensePower;
    public static int[] setTypes;

    public int menuIndex;

    public static int loadState;//资源加载状态

    private static ItemList menuRoot;

    public static String currentScript;

    private static int loadProgress;

    public Menu actionMenu2;

    /**
     * Sets up a battle. Kind 0 means a scripted fight against the scene unit picked by cursor2;
     * any other kind picks an enemy model by kind and stores it in lastKey.
     */
    public void startBattle(int kind) {
        dialogState = 0;

        this.soundOn2 = false;
        //加载对战画面需要的资源

        if (alertBox == null) {
            alertBox = new ResourceLoader("/fs.pak");
        }
        if (faceImage == null) {
            faceImage = loadSprite("/fface.png");
        }
        if (fightboxImage == null) {
            fightboxImage = loadSprite("/fightbox.png");
        }
        if (buttonImage == null) {
            buttonImage = loadSprite("/fightmenu.png");
        }
        if (armImage == null) {
            armImage = resourceLoader.loadImage("/arm.png");
        }
        if (hpImage == null) {
            hpImage = resourceLoader.loadImage("/hp.png");
        }

        // Frees every party unit's map sprite before the battle images load; the map view has to
        // load them again afterwards.
        for (int i = 0; i < unitList.size(); i++) {
            releaseImage(((Unit) unitList.get(i)).imagePath);
            ((Unit) unitList.get(i)).image = null;
        }
        gameState = 15;

        battleMode = -1;
        menuIndex = 0;

        hasBuff = false;
        quitRequested = false;
        selectedSkill = 0;
        setLoadState(5);
        menuRoot.clear();
        battleField.clear();

        // Keeps the pre-battle attack, defense and speed so battle changes can be undone; only the
        // first three party slots are kept.
        for (int i = 0; i < 3; i++) {
            this.baseAttack[i] = attackPower[i];
            this.baseDefense[i] = defensePower[i];
            this.baseSpeed[i] = defense[i];
        }

        this.animFlags = 0x88000000;


        Unit enemyModel = null;
        int start = -1;
        int mtr = 0;

        if (kind == 0) {
            activeUnit = -1;
            enemyModel = findUnitById(cursor2);
        } else {
            enemyModel = findItemByKind(kind);
            lastKey = kind;
        }
        // A scripted encounter needs both a found model and hasDialog; otherwise the battle falls
        // back to a random group.
        if (enemyModel != null && hasDialog) {

            //产生敌人数
            int min = -1 * (enemyCount + 1);
            // Size is enemyCount + 1, e.g. enemyCount 2 gives three slots; enemies take negative
            // positions from -1 down to -(enemyCount + 1).
            enemyUnits = new Unit[0 - min];
            //生成选定角色
            for (int i = start; i >= min; i--) {
                // Position -1 holds the scripted enemy itself; every other position is filled from
                // the first template.
                if (i == -1) {
                    enemyUnits[mtr] = new Unit(enemyModel.unitId, i, true);
                    enemyUnits[mtr].hp = enemyUnits[mtr].maxHp;//设置角色最高HP
                    mtr++;
                } else {
                    enemyUnits[mtr] = new Unit(enemyTemplates[0], i, true);
                    enemyUnits[mtr].hp = enemyUnits[mtr].maxHp;//设置角色最高HP
                    mtr++;
                }
            }
        } else {

            //随机产生两到三个敌人
            int l;
            // Picks 1 to 3 with equal odds; a draw of 1 is bumped to 3, so only two or three
            // enemies are ever spawned and three comes up twice as often as two.
            l = 0 - (Math.abs(random.nextInt() % 3) + 1);
            if (l == -1) {
                l = -3;
            }
            enemyUnits = new Unit[0 - l];
            for (int i = start; i >= l; i--) {
                int u;

                u = Math.abs(random.nextInt() % enemyTemplates.length);

                enemyUnits[mtr] = new Unit(enemyTemplates[u], i, true);
                enemyUnits[mtr].hp = enemyUnits[mtr].maxHp;//设置角色最高HP
                mtr++;
            }

        }

        int c = unitList.size();
        //出手列表
        activeUnits = new int[c];
        actors = new Unit[c];
        itemCounts3 = new int[enemyUnits.length];
        actionGauge = new int[3];

        canAct = new boolean[3];
        for (int i = 0; i < 3; i++) {
            // The starting gauge is two thirds of agility, rounded down by integer division, e.g.
            // 10 gives 6.
            actionGauge[i] = agility[i] * 2 / 3;
            canAct[i] = true;
        }

        int id;
        // Builds actors in unitId order: slot i takes the unit whose unitId equals i, and keeps
        // the list's own slot i if no such id exists.
        for (int i = 0; i < c; i++) {
            id = i;
            //按角色编号排列我方角色
            for (int j = 0; j < c; j++) {
                if (i == ((Unit) unitList.get(j)).unitId) {
                    id = j;
                    break;
                }
            }

            actors[i] = (Unit) unitList.get(id);
            activeUnits[i] = -1;
            actors[i].ready = false;
        }
        if (cursorImage == null) {
            cursorImage = loadSprite("/up.png");
        }

        for (int i = 0; i < actImages.length; i++) {
            for (int j = 0; j < actImages[i].length; j++) {
                actImages[i][j] = loadSprite("/act_" + (i + 1) + "_" + (j + 1) + ".png");
            }
        }
        for (int i = 0; i < actArrowImages.length; i++) {
            actArrowImages[i] = loadSprite("/actArrow_" + (i + 1) + ".png");
        }
        enemyGauge = new int[enemyUnits.length];
        for (int i = 0; i < enemyUnits.length; i++) {
            itemCounts3[i] = -1;
            enemyGauge[i] = 0;
            enemyUnits[i].ready = false;
        }
        // Slot 0 holds the count and slots 1..n hold 0..n-1, e.g. three actors give {3, 0, 1, 2}.
        enemyLevels = new int[actors.length + 1];
        for (int i = 0; i < enemyLevels.length; i++) {
            if (i == 0) {
                enemyLevels[i] = actors.length;
            } else {
                enemyLevels[i] = i - 1;
            }
        }
        // Same layout for enemies: two enemies give {2, 0, 1}.
        columnOffsets = new int[enemyUnits.length + 1];
        for (int i = 0; i < columnOffsets.length; i++) {
            if (i == 0) {
                columnOffsets[i] = enemyUnits.length;
            } else {
                columnOffsets[i] = i - 1;
            }
        }
        Painter.fillRect(graphics, 0x88000000, 0, 0, backdropImage.getWidth(), backdropImage.getHeight());

        loadTitleMusic();

        enterPhase(-1);
    }

    public void initCombatMenu() {
        actionMenu2 = new Menu(null, combatMenuLabels, 10, 90, 1, 1, 20);
        actionMenu2.itemWidth = 36;
        actionMenu2.itemHeight = 19;
        actionMenu2.drawFrame = false;
        actionMenu2.layout();
        actionMenu2.spacing = 8;
        actionMenu2.visible = true;
        actionMenu2.wrap = true;
    }

    public void removeSceneUnit(int id) {
        cursor2 = -1;
        int index = findUnitIndex(id);
        if (index < 0) {
            return;
        }
        releaseImage(((Unit) sceneUnits.get(index)).imagePath);
        ((Unit) sceneUnits.get(index)).image = null;
        sceneUnits.remove(index);
    }

    /**
     * Appends skill id to the unit's skill list after its last used slot; when the list is full it
     * is silently dropped, but the message still shows if flag is set.
     */
    public void learnSkill(byte idx, byte id, boolean flag) {

        byte index = idx;
        int slot = itemUses[index];
        slot++;

        if (slot < itemPrices2[index].length) {
            itemPrices2[index][slot] = id;

            itemUses[index]++;
        }

        if (flag) {
            showMessage(((Unit) unitList.get(idx)).unitName + "掌握技能：" + skillNames2[id], 2000, false);
        }
    }

    //用于取得一个道具，并且弹框提示
    public void addItem(int id, boolean flag) {
        if (id >= 0 && id < itemCounts.length) {
            if (itemCounts[id] < 20) {
                itemCounts[id]++;
            }
            if (flag) {
                showMessage("得到：" + itemNames[id], 1000, false);
            }
        }
    }

    //装备(amount 为正)或卸下(amount 为负)道具，并更新属性与技能
    public void equipItem(int unit, int item, int extra, int amount) {
        if (item >= 0 && item < itemCounts.length && levels[unit] >= itemAttr(item, 6)) {
            int skill = itemAttr(item, 3);
            int setType = itemAttr(item, 4);
            int removed = 0;
            if (itemAttr(item, 7) != 0) {
                maxHp[unit] += amount * itemAttr(item, 7);
            }
            if (itemAttr(item, 8) != 0) {
                maxMp[unit] += amount * itemAttr(item, 8);
            }
            if (itemAttr(item, 9) != 0) {
                attackPower[unit] += amount * itemAttr(item, 9);
            }
            if (itemAttr(item, 10) != 0) {
                defensePower[unit] += amount * itemAttr(item, 10);
            }
            if (itemAttr(item, 11) != 0) {
                defense[unit] += amount * itemAttr(item, 11);
            }
            // Only ids below 45 carry a skill or set; skill 99 and set type 9 mean none.
            if (item < 45 && skill != 99) {
                if (amount > 0) {
                    // The skill level counts how many equipped items grant the skill; it is
                    // learned on the first and removed from the list only when the last one comes
                    // off.
                    if (skillLevels[unit][skill] == 0) {
                        learnSkill((byte) unit, (byte) skill, false);
                    }
                    skillLevels[unit][skill]++;
                } else {
                    if (skillLevels[unit][skill] == 1) {
                        //从技能列表中移除该技能，后面的前移
                        for (int i = 0; i < itemPrices2[unit].length; i++) {
                            if (itemPrices2[unit][i] == skill) {
                                itemPrices2[unit][i] = -1;
                                removed = i;
                                break;
                            }
                        }
                        // Shifts the later entries left over the freed slot; the last slot keeps
                        // its old value, and itemUses is what bounds the valid entries.
                        for (int i = removed; i < itemPrices2[unit].length - 1; i++) {
                            itemPrices2[unit][i] = itemPrices2[unit][i + 1];
                        }
                        itemUses[unit]--;
                    }
                    skillLevels[unit][skill]--;
                }
            }
            //集齐5件同一套装时附加额外属性
            if (item < 45 && setType != 9) {
                if (amount > 0) {
                    if (setType == setTypes[unit]) {
                        setPieceCounts[unit]++;
                    }
                    if (setPieceCounts[unit] == 5) {
                        setBonusActive = true;
                        if (setType == 0) {
                            maxHp[unit] += 10;
                            maxMp[unit] += 50;
                            attackPower[unit] += 60;
                            defensePower[unit] += 10;
                        } else if (setType == 1) {
                            maxHp[unit] += 10;
                            maxMp[unit] += 100;
                            defensePower[unit] += 20;
                            defense[unit]++;
                        } else if (setType == 2) {
                            maxHp[unit] += 20;
                            attackPower[unit] += 70;
                            defensePower[unit] += 5;
                            defense[unit]++;
                        }
                    }
                } else {
                    if (setPieceCounts[unit] == 5) {
                        setBonusActive = false;
                        if (setType == 0) {
                            maxHp[unit] -= 10;
                            maxMp[unit] -= 50;
                            attackPower[unit] -= 60;
                            defensePower[unit] -= 10;
                        } else if (setType == 1) {
                            maxHp[unit] -= 10;
                            maxMp[unit] -= 100;
                            defensePower[unit] -= 20;
                            defense[unit]--;
                        } else if (setType == 2) {
                            maxHp[unit] -= 20;
                            attackPower[unit] -= 70;
                            defensePower[unit] -= 5;
                            defense[unit]--;
                        }
                    }
                    if (setType == setTypes[unit]) {
                        setPieceCounts[unit]--;
                    }
                }
            }
            // Clamps current HP and MP to the new maxima after unequipping lowers them.
            if (unitHp[unit] > maxHp[unit]) {
                unitHp[unit] = maxHp[unit];
            }
            if (unitMp[unit] > maxMp[unit]) {
                unitMp[unit] = maxMp[unit];
            }
        }
    }

    /**
     * Switches to the loading state; busy and loadStep drive the loader step by step, and
     * finishLoading ends it.
     */
    public void startLoading(String nextScript) {
        gameState = 16;
        sceneReady = false;
        if (hero != null) {
            hero.state = 1;
        }
        this.nextScript = nextScript;
        loadStep = 0;
        loadingImage = loadSprite("/loading.png");
        busy = true;
    }

    public void finishLoading() {
        // Restores the saved map and hero position taken before a scene change, once only.
        if (restorePending) {
            restorePending = false;
            mapX = savedMapX;
            mapY = savedMapY;
            hero.x = savedHeroX;
            hero.y = savedHeroY;
            hero.tileX = savedHeroTileX;
            hero.tileY = savedHeroTileY;
            hero.direction = savedHeroDir;
            cameraX2 = savedCameraX;
            cameraY2 = savedCameraY;
        }
        loadingImage = null;
        // Flags R1 and R2 move from 1 to 2 once a load completes.
        if (readFlag("R1") == 1) {
            setFlag("R1", 2);
        }
        if (readFlag("R2") == 1) {
            setFlag("R2", 2);
        }
        gameState = 18;
        System.out.println("loadFinish");
    }

    /**
     * Clears all flags, then runs script steps synchronously until loadState reaches 5.
     */
    public void initScript() {
        menuRoot = new ItemList(90);
        for (int i = 0; i < flagValues.length; i++) {
            flagValues[i] = 0;
        }
        loadState = 3;
        while (loadState != 5) {
            stepScript();
        }
    }

    /**
     * Reads every UTF string of the file into menuRoot until EOF. Falls back to the main loader
     * when the file is not in the given one.
     */
    private boolean loadFile(ResourceLoader loader, String name) {

        loadTotal = 0;
        if (!loader.exists(name)) {
            loader = resourceLoader;
        }
        loadState = 4;
        if (name == null) return false;
        if (name.trim().length() <= 0) return false;
        currentScript = name;//表示当前加载的剧本

        ByteArrayInputStream iStream = null;
        DataInputStream dStream = null;

        iStream = new ByteArrayInputStream(loader.readBytes(name));
        dStream = new DataInputStream(iStream);
        menuRoot.clear();
        loadProgress = 0;
        try {
            while (true) {
                String str = dStream.readUTF();
                menuRoot.add(str);
                // loadTotal records the line count at the first entry starting with code 0x4 or
                // 0x19; with none, it is the whole file.
                if ((str.charAt(0) == 0x4) || str.charAt(0) == 0x19) {
                    if (loadTotal == 0) {
                        loadTotal = menuRoot.size();
                    }
                }
            }
        } catch (EOFException e) {
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        if (loadTotal == 0) {
            loadTotal = menuRoot.size();
        }
        loadState = 3;
        return true;
    }

    private void setFlag(String name, int value) {
        flagValues[flagIndex(name)] = value;
    }
}
