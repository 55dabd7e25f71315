import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/** The main menu on the field (issue 15) and the Menu class driving it (issue 5). */
public class MainMenuTest {

    /** The text of the description box (Clock) now shown. */
    static String clock(Game g) throws Exception {
        Field lines = Clock.class.getDeclaredField("lines");
        lines.setAccessible(true);
        return String.join("", (String[]) lines.get(g.canvas.clock));
    }

    static String text(Menu menu) {
        return String.join("", menu.items);
    }

    @Test
    public void systemMenuMovesItsCursorAndDeliversTheChoiceBackToTheTitle() throws Exception {
        Game g = Game.start().newGame();
        g.canvas.attackPower[0] = 9999;
        g.script("\u00030|1||||1"); // a battle first: its end must leave the menu frame
        g.attackUntilOver();
        g.field();
        g.press(Emulator.SOFT_RIGHT);
        assertEquals("the tab ring", 7, GameCanvas.gameState);
        g.press(Emulator.LEFT);
        assertEquals("left from the first tab wraps to the system tab", 4, g.canvas.menuTab);
        g.press(Emulator.FIRE);
        assertEquals(14, GameCanvas.gameState);
        assertTrue("the menu's grey frame is drawn", Game.shows(g.emu.screen(), 60, 250, 120, 10, c -> c == 0x808080));
        g.press(Emulator.SOFT_RIGHT);
        assertEquals("the right soft key steps back to the ring", 7, GameCanvas.gameState);
        g.press(Emulator.FIRE);
        Menu menu = g.canvas.systemMenu;
        g.press(Emulator.DOWN, Emulator.DOWN, Emulator.UP, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
        assertEquals(4, menu.selectedIndex());
        g.press(Emulator.DOWN);
        assertEquals("no wrap past the last row", 4, menu.selectedIndex());
        g.press(Emulator.FIRE);
        g.waitFor("the title", () -> GameCanvas.gameState == 110);
        assertNull(g.canvas.systemMenu);
        g.quit();
    }

    @Test
    public void equipmentCyclesOwnedPiecesRefusesTooHighOnesAndSwitchesMembers() throws Exception {
        Game g = Game.start().party();
        GameCanvas c = g.canvas;
        assertEquals("the elder's sword is worn", 0, GameCanvas.assignments[0][0]);
        assertEquals(28 + 8, c.attackPower[0]);
        g.tab(0);
        assertEquals(19, GameCanvas.gameState);
        assertArrayEquals(new byte[] {0, -1, -1, -1, -1}, c.equipMenu.itemIds);
        g.press(Emulator.RIGHT);
        assertEquals("the only weapon owned: the next step is none", -1, GameCanvas.assignments[0][0]);
        assertEquals(28, c.attackPower[0]);
        assertEquals(-1, c.equipMenu.itemIds[0]);
        g.press(Emulator.RIGHT);
        assertEquals(0, GameCanvas.assignments[0][0]);
        assertEquals(36, c.attackPower[0]);
        assertTrue(text(c.infoPanel).endsWith("装备使用成功"));

        GameCanvas.itemCounts[1] = 1; // an iron sword (level 5) in the bag
        g.press(Emulator.RIGHT);
        assertTrue(text(c.infoPanel).startsWith("铁剑"));
        assertTrue(text(c.infoPanel).endsWith("装备使用失败"));
        assertTrue("the panel is on the screen", c.infoPanel.y + c.infoPanel.getHeight() <= GameCanvas.screenHeight);
        g.emu.screenshot("equipment-refused");
        assertEquals("refused: the sword stays", 0, GameCanvas.assignments[0][0]);
        assertEquals(36, c.attackPower[0]);
        c.roleLevel[0] = 5;
        g.press(Emulator.RIGHT);
        assertEquals(1, GameCanvas.assignments[0][0]);
        assertEquals(28 + 20, c.attackPower[0]);

        g.press('3');
        assertEquals(1, c.currentSlot);
        assertArrayEquals("青儿 wears nothing", new byte[] {-1, -1, -1, -1, -1}, c.equipMenu.itemIds);
        g.press(Emulator.RIGHT);
        assertEquals("the swords are 云飞's only", -1, GameCanvas.assignments[1][0]);
        g.press('1');
        assertEquals(0, c.currentSlot);
        assertEquals(1, c.equipMenu.itemIds[0]);
        g.press(Emulator.SOFT_RIGHT);
        assertEquals(7, GameCanvas.gameState);
        g.press(Emulator.SOFT_RIGHT);
        assertEquals(18, GameCanvas.gameState);
        g.quit();
    }

    @Test
    public void theFifthPieceOfASetAddsTheSetBonusAndLosingOneTakesItAway() {
        Game g = Game.start().newGame();
        GameCanvas c = g.canvas;
        c.roleLevel[0] = 10;
        for (int id : new int[] {2, 5, 8, 11, 14}) { // 云飞's dark set, one per slot
            GameCanvas.itemCounts[id] = 1;
        }
        byte[] skills = new byte[20]; // a full skill list without 流星剑 (6), which the dark sword grants
        for (int i = 0; i < skills.length; i++) {
            skills[i] = (byte) (i == 6 ? 0 : i);
        }
        c.roleSkills[0] = skills.clone();
        c.lastSkillIndex[0] = 19;
        g.tab(0);
        for (int slot = 0; slot < 5; slot++) {
            if (slot > 0) {
                g.press(Emulator.DOWN);
            }
            g.press(Emulator.RIGHT);
            assertEquals(slot * 3 + 2, GameCanvas.assignments[0][slot]);
        }
        assertEquals(5, c.setPieceCounts[0]);
        assertEquals("set text shown", GameCanvas.setDescriptions[0], text(c.infoPanel));
        assertEquals(220 + 60 + 20 + 50 + 10, GameCanvas.maxHp[0]);
        assertEquals(80 + 60 + 50, GameCanvas.maxMp[0]);
        assertEquals(28 + 40 + 60, c.attackPower[0]);
        assertEquals(12 + 15 + 25 + 10 + 10, c.defensePower[0]);
        g.press(Emulator.LEFT);
        assertEquals("no lower charm owned: the slot empties", 69, GameCanvas.assignments[0][4]);
        assertEquals(4, c.setPieceCounts[0]);
        assertNull(c.infoPanel);
        assertEquals(220 + 60 + 20, GameCanvas.maxHp[0]);
        assertEquals(28 + 40, c.attackPower[0]);
        assertEquals(12 + 15 + 25 + 10, c.defensePower[0]);
        g.press(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.LEFT);
        assertEquals("no lower sword owned: the slot empties", 69, GameCanvas.assignments[0][0]);
        assertEquals(28, c.attackPower[0]);
        assertArrayEquals("the full list never took 流星剑: no other skill goes with it", skills, c.roleSkills[0]);
        assertEquals(19, c.lastSkillIndex[0]);
        g.quit();
    }

    @Test
    public void aPieceOfAnotherSetAddsNoSetBonusToAFullSet() throws Exception {
        Game g = Game.start().newGame();
        GameCanvas c = g.canvas;
        c.roleLevel[0] = 10;
        g.script("\u00180|2|0", "\u00180|5|1", "\u00180|8|2", "\u00180|11|3", "\u00180|14|4"); // 0x18: his dark set
        assertEquals(5, c.setPieceCounts[0]);
        int hp = GameCanvas.maxHp[0], mp = GameCanvas.maxMp[0], def = c.defensePower[0];
        g.script("\u00180|17|0"); // 青儿's dark flute (her set, 40 attack) in his weapon slot
        assertEquals(5, c.setPieceCounts[0]);
        assertEquals(hp, GameCanvas.maxHp[0]);
        assertEquals(mp, GameCanvas.maxMp[0]);
        assertEquals(def, c.defensePower[0]);
        g.quit();
    }

    @Test
    public void bagUsesAnItemOnTheChosenMember() throws Exception {
        Game g = Game.start().party();
        GameCanvas c = g.canvas;
        GameCanvas.roleHp[0] = 50;
        g.tab(1);
        assertEquals(22, GameCanvas.gameState);
        assertEquals("止血草×2恢复气血100。", clock(g));
        g.press(Emulator.FIRE);
        assertEquals("choose the member", 21, GameCanvas.gameState);
        assertEquals("云飞青儿", text(c.memberMenu));
        g.emu.screenshot("bag-member");
        g.press(Emulator.FIRE);
        assertEquals(22, GameCanvas.gameState);
        assertEquals(150, GameCanvas.roleHp[0]);
        assertEquals(1, GameCanvas.itemCounts[45]);
        assertEquals("止血草×1恢复气血100。", clock(g));
        g.press(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        assertEquals("青儿 is at full health: the herb is spent all the same", 0, GameCanvas.itemCounts[45]);
        assertEquals("没有任何物品", clock(g));
        assertEquals(-1, c.bagMenu.itemIds[0]);
        g.press(Emulator.SOFT_RIGHT);
        assertEquals(7, GameCanvas.gameState);
        g.quit();
    }

    @Test
    public void eachKindOfItemActsOrIsRefusedOnTheField() throws Exception {
        Game g = Game.start().newGame();
        GameCanvas c = g.canvas;
        g.tab(1);
        assertEquals("an empty bag", "没有任何物品", clock(g));
        assertNull(c.bagMenu);
        g.press(Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT);
        // MP, battle buff, growth, revive, field charm, battle smoke
        int[] kinds = {48, 53, 56, 61, 63, 64};
        for (int id : kinds) {
            GameCanvas.itemCounts[id] = 1;
        }
        GameCanvas.unitMp[0] = 0;
        g.tab(1);
        assertNotNull("closing a tab keeps the HUD's panel", GameCanvas.panelImage);
        assertEquals("清心散×1恢复灵力50。", clock(g));
        g.press(Emulator.FIRE, Emulator.FIRE);
        assertEquals(50, GameCanvas.unitMp[0]);
        assertEquals(0, GameCanvas.itemCounts[48]);

        g.press(Emulator.RIGHT);
        assertEquals("the description follows the cursor", "虎力散×1战斗中攻击提升三成，持续3回合。", clock(g));
        g.press(Emulator.FIRE, Emulator.FIRE);
        assertEquals("a battle buff is refused on the field", 10, GameCanvas.gameState);
        assertEquals("无法使用该物品！", GameCanvas.messageBoxLines[0]);
        g.waitFor("the message to close", () -> GameCanvas.gameState == 21);
        g.press(Emulator.SOFT_RIGHT);
        assertEquals(22, GameCanvas.gameState);
        assertEquals("nothing spent", 1, GameCanvas.itemCounts[53]);

        g.press(Emulator.RIGHT, Emulator.FIRE, Emulator.FIRE);
        assertEquals(240, GameCanvas.maxHp[0]);
        assertEquals(0, GameCanvas.itemCounts[56]);

        g.press(Emulator.RIGHT, Emulator.FIRE, Emulator.FIRE);
        assertEquals("no one fainted: nothing to revive", 1, GameCanvas.itemCounts[61]);
        g.waitFor("the message to close", () -> GameCanvas.gameState == 21);
        g.press(Emulator.SOFT_RIGHT);

        assertTrue(c.charmInactive);
        g.press(Emulator.RIGHT, Emulator.FIRE);
        assertEquals("the charm acts at once, with no member to choose", 22, GameCanvas.gameState);
        assertFalse("no encounters", c.charmInactive);
        assertEquals(0, GameCanvas.itemCounts[63]);
        g.press(Emulator.RIGHT, Emulator.FIRE);
        assertEquals("smoke only in battle", 1, GameCanvas.itemCounts[64]);
        g.quit();
    }

    @Test
    public void skillsShowEachMembersSkillsWithTheirDescriptions() throws Exception {
        Game g = Game.start().party();
        GameCanvas c = g.canvas;
        g.tab(2);
        assertEquals(12, GameCanvas.gameState);
        g.emu.screenshot("skills");
        assertEquals(GameCanvas.skillNames[0] + GameCanvas.skillNames[3], text(c.skillListMenu));
        g.press(Emulator.FIRE);
        assertEquals(GameCanvas.skillDescs[0], String.join("", GameCanvas.messageBoxLines));
        g.press(Emulator.FIRE);
        assertEquals(12, GameCanvas.gameState);
        g.press('3');
        assertEquals(GameCanvas.skillNames[0] + GameCanvas.skillNames[4] + GameCanvas.skillNames[7],
                text(c.skillListMenu));
        g.press(Emulator.DOWN, Emulator.DOWN);
        Menu m = c.skillListMenu;
        java.util.function.IntPredicate yellow = k -> k >> 16 > 0xC0 && (k >> 8 & 0xFF) > 0xC0 && (k & 0xFF) < 0x60;
        assertTrue("the third row is marked in yellow", Game.shows(g.emu.screen(), m.x, m.y + 4 + 2 * 17, 100, 17, yellow));
        assertFalse(Game.shows(g.emu.screen(), m.x, m.y + 4, 100, 17, yellow));
        g.press(Emulator.FIRE);
        assertEquals(GameCanvas.skillDescs[7], String.join("", GameCanvas.messageBoxLines));
        g.press(Emulator.FIRE);
        g.press(Emulator.SOFT_RIGHT);
        assertEquals(7, GameCanvas.gameState);
        g.quit();
    }

    @Test
    public void questsShowTheStoryQuestAndTheSideQuestTexts() throws Exception {
        Game g = Game.start().party();
        // up, right and up to the chemist, who gives side quest 100 and opens his shop
        g.walk(Emulator.UP, 72).walk(Emulator.RIGHT, 176).walk(Emulator.UP, 999);
        g.waitFor("the shop", () -> {
            if (GameCanvas.gameState == 8) {
                g.emu.press(Emulator.FIRE);
            }
            return GameCanvas.gameState == 109;
        });
        g.press(Emulator.SOFT_RIGHT);
        g.field().tab(3);
        assertEquals(20, GameCanvas.gameState);
        assertEquals("剧情任务采集药材", text(g.canvas.questListMenu));
        assertEquals("the elder's quest", GameCanvas.questTexts[5], clock(g));
        g.press(Emulator.DOWN);
        assertEquals(GameCanvas.sideQuestTexts[0], clock(g));
        g.emu.screenshot("quests");
        g.press(Emulator.SOFT_RIGHT);
        assertEquals(7, GameCanvas.gameState);
        g.quit();
    }
}
