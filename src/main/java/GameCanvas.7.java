import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas
  implements Runnable {

    public boolean paused;
    public int counter;
    public int frameCount;
    public int tick;
    public int cursorX;
    public int cursorY;
    public int scrollOffset;
    public int menuIndex;
    public int pageIndex;
    public int timer;
    public int scrollY;
    public int depth;
    public UnitList activeList;
    public static final Font font;
    public long lastTime;
    public int animFrame;
    public static int originX;
    public static int originY;
    public static int frameDelay;
    public static int roundCounter;
    public int[] scores;
    public static int globalCounter;
    public int difficulty2;
    public int saveProgress;
    public int selected;
    public int[] slotLevels;
    public boolean loaded;
    public static boolean[] achievementFlags;
    public static boolean[] storyFlags;
    public static boolean keyHeld;
    public static byte gameState;
    public byte[] equipSlots;
    public byte skillCount;
    public byte[][] optionTable;
    public byte[] optionIndex;
    public String playerName;
    public static final String[] titleLabels;
    public static final String[] shopLabels;
    public static final String[] optionLabels;
    public static final String[] helpLabels;
    public static boolean cheatEnabled;
    public static String[] saveSlotLabels;
    public static String[] saveSlotNames;
    public Image iconImage;
    public static Image[][] spriteFrames;
    public int barSize;
    public static byte levelId;
    public static Unit activeUnit;
    public static UnitList units;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    public int targetIndex;
    public static Random random;
    public int[] slotClasses;
    public long[] slotTimes;
    public int currentUnitIndex;
    public static byte[][] equipment;
    public static int[] itemCounts;
    public byte slotColumn;
    public byte ownerColumn;
    public int[] attack;
    public int[] baseStats;
    public static int battlePhase;
    public Menu infoMenu;
    public Menu buyMenu;
    public Menu inventoryMenu;
    public Menu confirmMenu;
    public Menu battleMenu;
    public Menu formationMenu;
    public Menu equipMenu;
    public Menu bagMenu;
    public Menu characterMenu;
    public Menu titleMenu;
    public Menu buyMenu2;
    public Menu optionMenu;
    public Menu helpMenu;
    public SoundPlayer sound;
    private static String[] checkStrings;
    private static long checkOffset;
    private int guardValue;
    private static long expectedChecksum = -188478153;

    /**
     * Integer division halves the scaled part: attr2=5, attr7=3 and attack 4 give 5 + 3*4/2 = 11.
     */
    public int getSkillCost(int skill, int member) {
        if (skillAttr(skill, 6) == 0) {
            return skillAttr(skill, 2);
        }
        return skillAttr(skill, 2) + skillAttr(skill, 7) * attack[member] / 2;
    }

    /**
     * Attr 3 over 10000 is read as a percentage of baseStats. Otherwise attr 6 is a compound
     * growth percent per attack level, and attr 7 is a flat bonus per level above 1.
     */
    public int getSkillValue(int skill, int member) {
        if (skill == 19 && cheatEnabled) {
            return 99999;
        }
        // values above 10000 are a percentage of the member's base stat
        if (skillAttr(skill, 3) > 10000) {
            // 10050 with a base stat of 200 gives 200*50/100 = 100.
            return baseStats[member] * (skillAttr(skill, 3) - 10000) / 100;
        }
        if (skillAttr(skill, 6) == 0) {
            return skillAttr(skill, 3);
        }
        // attr3=100, attr6=10: attack 2 gives 110, attack 3 gives 121 after one more loop pass,
        // and attack 1 keeps the plain 100. Attr 7 is then added once per level above 1.
        long price = skillAttr(skill, 3) * (100 + skillAttr(skill, 6)) / 100;
        long extra = 0L;
        for (int i = 0; i < attack[member] - 2; i++) {
            price = price * (100 + skillAttr(skill, 6)) / 100L;
        }
        long result;
        if (attack[member] - 1 == 0) {
            result = skillAttr(skill, 3);
        } else {
            result = price;
        }
        return (int) (result + skillAttr(skill, 7) * (attack[member] - 1));
    }

    /**
     * Items 0 to 68 with a nonzero weight in column 12 each get a half-open range [start, end) on
     * a running sum. Weights 3 and 5 give [0,3) and [3,8).
     */
    public int pickWeightedItem() {
        int picked = 0;
        int availableCount = 0;
        int weightSum = 0;
        for (int i = 0; i <= 68; i++) {
            if (itemAttr(i, 12) != 0) {
                availableCount++;
            }
        }
        int[][] itemTable = new int[availableCount][3];
        int index = 0;
        for (int i = 0; i <= 68; i++) {
            if (itemAttr(i, 12) != 0) {
                itemTable[index][0] = i;
                itemTable[index][1] = weightSum;
                itemTable[index][2] = weightSum + itemAttr(i, 12);
                index++;
                weightSum += itemAttr(i, 12);
            }
        }
        // A roll that lands in no range leaves picked at 0. So does a table with no weighted
        // items, where weightSum is 0.
        int roll = Math.abs(random.nextInt()) % (weightSum + 1);
        for (int i = 0; i < index; i++) {
            if (roll >= itemTable[i][1] && roll < itemTable[i][2]) {
                picked = itemTable[i][0];
                break;
            }
        }
        return picked;
    }

    /**
     * Only the first non-null menu among character, inventory and bag is resumed. The return state
     * is then picked from levelId.
     */
    public void exitScreen() {
        if (characterMenu != null) {
            characterMenu.resume();
            characterMenu.needsRedraw = true;
        } else if (inventoryMenu != null) {
            inventoryMenu.resume();
        } else if (bagMenu != null) {
            bagMenu.resume();
        }
        battleMenu = null;
        selected = 0;
        setPhase(3);
        System.gc();
        if (levelId == 115) {
            gameState = 115;
            buyMenu2.resume();
        } else if (levelId == 111) {
            gameState = 111;
            buyMenu.resume();
        } else if (levelId == 112) {
            // With difficulty2 nonzero, the info menu is dropped and a new round starts in state
            // 109 instead of returning to 112.
            if (difficulty2 == 0) {
                gameState = 112;
                infoMenu.resume();
            } else {
                infoMenu = null;
                gameState = 109;
                resetRound();
            }
        } else if (levelId == 34) {
            formationMenu = null;
            confirmMenu = null;
            gameState = 18;
        } else {
            gameState = levelId;
        }
    }

    /**
     * Reads slot data only to build the slot's label and fill slotLevels, slotTimes, slotClasses
     * and saveProgress. Each read must follow the save layout field by field, because one read
     * more or less shifts every later value.
     */
    private void loadSlotInfo(int slot) {
        try {
            // Opening with create=true makes an empty store for an unused slot. That empty store
            // takes the branch below.
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("WXJS").append(slot).toString(),
                    true);
            if (store.getNumRecords() <= 0) {
                saveSlotLabels[slot] = new StringBuffer().append(saveSlotNames[slot]).append("  ").append("\u6ca1\u6709\u5b58\u6863").toString();
                store.closeRecordStore();
                return;
            }
            byte[] record = store.getRecord(1);
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream data = new DataInputStream(stream);
            // skip everything up to the per-member data
            short count = data.readShort();
            for (int i = 0; i < count; i++) {
                data.readInt();
            }
            data.readShort();
            data.readShort();
            data.readShort();
            data.readShort();
            data.readShort();
            data.readShort();
            data.readByte();
            byte byteCount = data.readByte();
            for (int i = 0; i < byteCount; i++) {
                data.readInt();
            }
            data.read(new byte[data.readByte()]);
            data.read(new byte[data.readByte()]);
            data.readInt();
            // One int per entry of itemCounts, so the layout depends on that array's length.
            // Changing the length breaks older records.
            for (int i = 0; i < itemCounts.length; i++) {
                data.readInt();
            }
            // Fixed block for three party members. The indices 0 to 2 are members, not slots, so
            // each slot read overwrites the previous one's values.
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    data.readByte();
                }
                for (int j = 0; j < 20; j++) {
                    data.readByte();
                }
                // This count comes from skillCount, not from the record.
                for (int j = 0; j < skillCount; j++) {
                    data.readByte();
                }
                slotLevels[i] = data.readByte();
                data.readByte();
                data.readByte();
                slotTimes[i] = data.readLong();
                data.readLong();
                data.readLong();
                slotClasses[i] = data.readByte();
                data.readInt();
                data.readInt();
                data.readInt();
                data.readInt();
                data.readInt();
                data.readInt();
                data.readInt();
                data.readInt();
                data.readInt();
                for (int j = 0; j < 16; j++) {
                    data.readShort();
                }
            }
            data.readInt();
            data.readInt();
            data.readInt();
            for (int i = 0; i < storyFlags.length; i++) {
                data.readBoolean();
            }
            // The label is set only after everything before the name has been read. Any read error
            // jumps to the empty catch and leaves the label as it was.
            playerName = data.readUTF();
            saveSlotLabels[slot] = new StringBuffer().append(saveSlotNames[slot]).append("  ").append(playerName).toString();
            saveProgress = data.readInt();
            data.readByte();
            data.readByte();
            data.readBoolean();
            data.readBoolean();
            data.readBoolean();
            data.close();
            store.closeRecordStore();
            stream.close();
            data.close();
            Object recordRef = null;
            Object streamRef = null;
            Object dataRef = null;
            System.gc();
        } catch (Exception e) {}
    }

    /**
     * Any release clears every direction and fire flag, whichever key was let go. keyHeld is
     * cleared only in state 18.
     */
    public void keyReleased(int keyCode) {
        Math.abs(keyCode);
        keyRight = false;
        keyLeft = false;
        keyDown = false;
        keyUp = false;
        keyFire = false;
        if (gameState == 18) {
            keyHeld = false;
        }
    }

    /**
     * The list updates only while the checksum of checkStrings[11], minus checkOffset, equals
     * expectedChecksum.
     */
    public void updateList() {
        // integrity check against the stored checksum
        if (expectedChecksum != checksum(checkStrings[11]) - checkOffset) {
            return;
        }
        activeList.update();
    }

    private void endUnitTurn() {
        // The action is finished first so the target's active flag and group reflect its result.
        finishAction();
        if (getUnit(targetIndex).active) {
            // A target already in the acting unit's group rejoins it. Any other active target is
            // switched over.
            if (getUnit(targetIndex).groupId == activeUnit.groupId) {
                getUnit(targetIndex).rejoin(activeUnit.groupId);
            } else {
                getUnit(targetIndex).switchGroup(activeUnit.groupId);
            }
        }
        battlePhase = 5;
        gameState = 18;
    }

    public Unit getUnitFromList(int index) {
        return (Unit) units.get(index);
    }

    /**
     * Ids outside 0..itemCounts.length-1 are stored as -1 in both equipSlots and the menu's
     * itemIds, which shows the slot as empty.
     */
    private void loadEquipment(int index) {
        int partyIndex = getUnitFromList(index).partyIndex;
        for (int i = 0; i < 5; i++) {
            if (equipment[partyIndex][i] >= 0 && equipment[partyIndex][i] < itemCounts.length) {
                equipMenu.itemIds[i] = equipSlots[i] = equipment[partyIndex][i];
            } else {
                byte[] menuItems = equipMenu.itemIds;
                equipSlots[i] = -1;
                menuItems[i] = -1;
            }
        }
    }

    public void openOptionMenu() {
        // Each open method hands Menu its own copy of the labels, not the static array.
        String[] labels = new String[optionLabels.length];
        for (int i = 0; i < optionLabels.length; i++) {
            labels[i] = optionLabels[i];
        }
        optionMenu = new Menu(null, labels, 0, 40, 2, 1, 100);
        optionMenu.open();
        gameState = 116;
        // Stopping before play restarts the sound from its start.
        sound.stop();
        sound.play();
    }

    public void openTitleMenu() {
        String[] labels = new String[titleLabels.length];
        for (int i = 0; i < titleLabels.length; i++) {
            labels[i] = titleLabels[i];
        }
        titleMenu = new Menu(null, labels, 0, 40, 5, 1, 100);
        titleMenu.open();
        gameState = 114;
    }

    public void openShopMenu() {
        String[] labels = new String[shopLabels.length];
        for (int i = 0; i < shopLabels.length; i++) {
            labels[i] = shopLabels[i];
        }
        buyMenu2 = new Menu(null, labels, 0, 40, 3, 1, 50);
        buyMenu2.open();
        gameState = 115;
        sound.stop();
        sound.play();
    }

    public void openHelpMenu() {
        String[] labels = new String[helpLabels.length];
        for (int i = 0; i < helpLabels.length; i++) {
            labels[i] = helpLabels[i];
        }
        helpMenu = new Menu(null, labels, 0, 40, 4, 1, 120);
        helpMenu.open();
        gameState = 117;
    }

    public boolean hasOption(byte group, byte value) {
        byte row = group;
        byte column = optionIndex[row];
        for (int i = 0; i <= optionTable[row].length; i++) {
            if (optionTable[row][column] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bounds are clamped to -1 and itemCounts.length. The search direction comes from comparing
     * start with end, so step must stay positive.
     */
    private boolean findNextEquip(int slot, int member, int start, int end, int step) {
        if (start < -1) {
            start = -1;
        }
        if (end > itemCounts.length) {
            end = itemCounts.length;
        }
        int direction = 1;
        if (start > end) {
            direction = -1;
        }
        if (direction > 0) {
            for (int item = start; item < end; item += step) {
                // An item fits if it is owned, belongs to this slot column, and its owner column
                // is this member or 9. 9 is accepted for every member.
                if (itemCounts[item] > 0 && itemAttr(item, slotColumn) == slot && (itemAttr(item, ownerColumn) == member || itemAttr(item, ownerColumn) == 9)) {
                    int inUse = 0;
                    // Copies worn by all three members count against the owned quantity, so one
                    // item cannot be equipped more times than it is held.
                    for (int m = 0; m < 3; m++) {
                        if (equipment[m][slot] == item) {
                            inUse++;
                        }
                    }
                    if (inUse < itemCounts[item]) {
                        equipment[member][slot] = (byte) item;
                        return true;
                    }
                }
            }
        } else if (direction < 0) {
            for (int item = start; item > end; item -= step) {
                if (itemCounts[item] > 0 && itemAttr(item, slotColumn) == slot && (itemAttr(item, ownerColumn) == member || itemAttr(item, ownerColumn) == 9)) {
                    int inUse = 0;
                    for (int m = 0; m < 3; m++) {
                        if (equipment[m][slot] == item) {
                            inUse++;
                        }
                    }
                    if (inUse < itemCounts[item]) {
                        equipment[member][slot] = (byte) item;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Both -1 and itemCounts.length mean an empty slot. They are the two ends the cycle wraps
     * between.
     */
    private void cycleEquipment(int direction) {
        int slot = equipMenu.getSelectedIndex();
        int member = getUnitFromList(currentUnitIndex).partyIndex;
        byte previous = equipment[member][slot];
        // The old item's bonus is removed before the change and the new one's added after, so a
        // bonus is never counted twice.
        applyEquipBonus(member, previous, slot, -1);
        if (direction > 0) {
            // An empty slot at the high end restarts the forward search from item 0.
            if (equipment[member][slot] == itemCounts.length) {
                equipment[member][slot] = -1;
            }
            findNextEquip(slot, member, equipment[member][slot] + 1, itemCounts.length, 1);
        } else {
            if (equipment[member][slot] == -1) {
                // An empty slot at the low end restarts the backward search from the last item.
                equipment[member][slot] = (byte) itemCounts.length;
            }
            findNextEquip(slot, member, equipment[member][slot] - 1, -1, 1);
        }
        // nothing else fits: unequip the slot
        if (previous == equipment[member][slot]) {
            if (direction > 0) {
                equipment[member][slot] = -1;
            } else {
                equipment[member][slot] = (byte) itemCounts.length;
            }
        }
        applyEquipBonus(member, equipment[member][slot], slot, 1);
    }

    public Menu createItemMenu() {
        byte[] itemIds = getItemIds();
        Menu menu = new Menu(iconImage, itemIds, 8, 9, 13 + originX, 37 + originY, 3, 8);
        menu.maxRows = 19;
        menu.maxVisible = 19;
        // The menu holds the same array as itemCounts, so quantity changes reach it without a
        // rebuild.
        menu.counts = itemCounts;
        menu.showCounts = false;
        return menu;
    }
}
