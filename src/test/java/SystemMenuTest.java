import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The system tab of the main menu: save, load, sound (issue 16). */
public class SystemMenuTest {
    /**
     * What a save record holds (analysis-1 §4), by field; not the hero's trail (heroTrail), which the
     * map script run again on loading lays anew from its start tile.
     */
    static final String[] SAVED = {"flagValues", "mapScrollX", "mapScrollY", "questCount", "questIds", "mapName",
        "entryScript", "cash", "itemCounts", "assignments", "roleSkills", "skillGrantCounts", "slotLevels",
        "lastSkillIndex", "setPieceCounts", "roleExp", "levelStartExp", "roleNextExp", "roleLevel", "roleHp", "maxHp",
        "unitMp", "maxMp", "roleSpeed", "roleGaugeMax", "attackPower", "defensePower", "roleKinds",
        "cameraX", "cameraY", "attackBonus", "itemOwned", "difficulty3", "cheatFlag", "bought1", "bought2",
        "hintOn"};

    static Map<String, String> state(GameCanvas c) throws Exception {
        Map<String, String> m = new LinkedHashMap<>();
        for (String name : SAVED) {
            // Wrapping the value in an Object array makes deepToString print arrays and single
            // values alike. getField reads both statics and fields of c.
            m.put(name, Arrays.deepToString(new Object[] {GameCanvas.class.getField(name).get(c)}));
        }
        // flags "level" and "money" are copies that every map entry makes of the level and the money
        int[] flags = GameCanvas.flagValues.clone();
        // Both the saved and the loaded map mask index 4 and 5 the same way, so those copies take
        // no part in the comparison.
        flags[4] = flags[5] = -1;
        m.put("flagValues", Arrays.toString(flags));
        Unit h = GameCanvas.hero;
        // The hero's map and screen position and its facing, which are not in SAVED.
        m.put("hero", h.posX + "," + h.posY + "," + h.screenX + "," + h.screenY + "," + h.facing);
        StringBuilder party = new StringBuilder();
        for (int i = 0; i < GameCanvas.unitList.size(); i++) {
            // The party's type ids, joined in list order.
            party.append(((Unit) GameCanvas.unitList.get(i)).typeId);
        }
        m.put("party", party.toString());
        return m;
    }

    /** Overwrites the static fields a save restores, which a restart in this JVM would keep. */
    static void scramble() throws Exception {
        for (String name : SAVED) {
            Field f = GameCanvas.class.getField(name);
            // Instance fields go with the canvas, and a new start makes a new canvas.
            if (!Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            Object v = f.get(null);
            if (v instanceof int[]) {
                // Any field that the load misses keeps the scrambled value and fails the
                // comparison.
                Arrays.fill((int[]) v, 77);
            } else if (v instanceof boolean[]) {
                Arrays.fill((boolean[]) v, true);
            } else if (v instanceof byte[][]) {
                for (byte[] row : (byte[][]) v) {
                    Arrays.fill(row, (byte) 7);
                }
            } else {
                f.setInt(null, 77);
            }
        }
    }

    @Test
    public void aSavedGameLoadsInAFreshStartWithTheSameState() throws Exception {
        Game g = Game.start().party();
        g.walk(Emulator.RIGHT, 40);
        // Tab 4 is the system tab; DOWN then FIRE opens the save slots, state 34.
        g.tab(4);
        g.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(34, GameCanvas.gameState);
        assertArrayEquals(new String[] {"进度一  没有存档", "进度二  没有存档", "进度三  没有存档"}, GameCanvas.saveSlotLabels);
        // The save goes into the second slot. Slot n is stored as record store WXJSn, counting
        // from 0.
        g.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(10, GameCanvas.gameState);
        assertEquals("游戏已保存", GameCanvas.messageBoxLines[0]);
        RecordStore store = RecordStore.openRecordStore("WXJS1", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        g.press(Emulator.FIRE);
        assertEquals(18, GameCanvas.gameState);
        Map<String, String> saved = state(g.canvas);
        String scene = g.canvas.sceneName;
        assertEquals("青石村", scene);
        // quit ends the MIDlet but not this JVM, so the statics survive the restart. That is why
        // they are scrambled.
        g.quit();

        scramble();
        Game h = Game.resume().title();
        h.press(Emulator.RIGHT, Emulator.FIRE);
        assertEquals("the title's load tab", 35, GameCanvas.gameState);
        assertArrayEquals(new String[] {"进度一  没有存档", "进度二  青石村", "进度三  没有存档"}, GameCanvas.saveSlotLabels);
        // The cursor starts on slot one, which is empty.
        h.press(Emulator.FIRE);
        assertEquals("an empty slot is refused", 35, GameCanvas.gameState);
        h.emu.screenshot("load-slots");
        h.press(Emulator.DOWN, Emulator.FIRE);
        h.field();
        assertEquals("the saved scene name comes back as the label", scene, h.canvas.savedSceneName);
        Map<String, String> loaded = state(h.canvas);
        for (String name : saved.keySet()) {
            assertEquals(name, saved.get(name), loaded.get(name));
        }
        h.quit();
    }

    @Test
    public void theSoundSettingSurvivesARestart() throws Exception {
        Game g = Game.start().newGame();
        assertEquals("music on at the prompt", 1, GameCanvas.setupRecord[0]);
        g.tab(4);
        // Sound is the fourth entry of the system tab.
        g.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(33, GameCanvas.gameState);
        assertEquals("音效：开", g.canvas.soundMenu.items[0]);
        g.press(Emulator.FIRE);
        assertEquals(0, GameCanvas.setupRecord[0]);
        assertEquals("音效：关", g.canvas.soundMenu.items[0]);
        g.press(Emulator.SOFT_RIGHT);
        assertEquals(14, GameCanvas.gameState);
        g.quit();

        // Set back to 1, so a 0 after the restart can only have come from storage.
        GameCanvas.setupRecord[0] = 1;
        Game h = Game.resume();
        assertEquals("read back from SETUP", 0, GameCanvas.setupRecord[0]);
        // At the music prompt, FIRE is neither the yes key nor the no key.
        h.press(Emulator.FIRE);
        h.waitFor("the title", () -> GameCanvas.gameState == 110);
        assertEquals("a key other than yes or no keeps it", 0, GameCanvas.setupRecord[0]);
        h.quit();
    }

    @Test
    public void aSaveThatFailsIsNotReportedAndARecordThatCannotBeReadIsNotLoaded() throws Exception {
        Game g = Game.start().newGame();
        g.tab(4);
        g.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(34, GameCanvas.gameState);
        // the phone's storage refuses the first slot's file: a directory stands in its place
        File slot = new File(Emulator.HOME, ".microemulator/suite-null/WXJS0.rs");
        assertTrue(slot.delete() && slot.mkdir());
        g.press(Emulator.FIRE);
        assertEquals("no 游戏已保存: the slot list stays", 34, GameCanvas.gameState);
        assertFalse(g.canvas.hasSaveData);
        assertTrue(slot.delete());
        RecordStore store = RecordStore.openRecordStore("WXJS0", true);
        // When this two-byte record is loaded, it leads back to the title rather than to the
        // field.
        store.addRecord(new byte[] {0, 1}, 0, 2); // a record too short to be a save
        store.closeRecordStore();
        g.quit();

        Game h = Game.resume().title();
        h.press(Emulator.RIGHT, Emulator.FIRE);
        assertEquals("the title's load tab", 35, GameCanvas.gameState);
        h.press(Emulator.FIRE);
        h.waitFor("the title again", () -> GameCanvas.gameState == 110);
        h.quit();
    }
}
