import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class BattleWinTest {

    @Test
    public void attacksWinAndPayExperienceCoinsAndALevel() throws Exception {
        Game game = Game.start().newGame();
        GameCanvas c = game.canvas;
        c.roleExp[0] = c.levelStartExp[0] + c.expForLevel(0) - 1; // one point short of level 2
        long exp = c.roleExp[0];
        int coins = c.cash;
        int[] items = GameCanvas.itemCounts.clone();
        MidiPlayer fieldMusic = GameCanvas.midiPlayer;
        int hp = GameCanvas.maxHp[0], mp = GameCanvas.maxMp[0], atk = c.attackPower[0], def = c.defensePower[0];
        // /town4.s set the town's encounters to kind 7: kind 0 with no figure gives two or three of them
        game.script("\u00030|1||||1");
        game.waitFor("the command menu", game::commandMenu);
        game.emu.screenshot("battle");
        MidiPlayer battleMusic = GameCanvas.midiPlayer; // /ft.mid
        assertNotSame(fieldMusic, battleMusic);
        Unit[] enemies = GameCanvas.enemyUnits;
        List<List<String>> shown = new ArrayList<>();
        game.attackUntilOver();
        while (GameCanvas.gameState == 15) {
            if (c.resultsMenu != null && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(Arrays.asList(c.resultsMenu.items)))) {
                shown.add(Arrays.asList(c.resultsMenu.items));
            }
            Emulator.sleep(20);
        }
        game.field();

        int power = 0, hpSum = 0;
        for (Unit e : enemies) {
            assertTrue(e.dead);
            power += e.expReward;
            hpSum += e.maxHp / 20;
        }
        long gained = c.roleExp[0] - exp;
        assertTrue("exp " + gained + " of " + power, gained >= power && gained <= power * 119 / 100);
        int paid = c.cash - coins;
        assertTrue("coins " + paid, paid >= hpSum / 2 && paid <= (hpSum + hpSum / 5 - 1) / 2);
        List<String> lines = shown.get(0);
        assertEquals("得到铜钱：" + paid, lines.get(0));
        assertEquals("经验：+" + gained, lines.get(lines.size() - 1));
        for (int k = 0; k < items.length; k++) { // a drop comes 7 times in 100
            boolean dropped = lines.size() == 3 && lines.get(1).equals("得到：" + GameCanvas.itemNames[k]);
            assertEquals(items[k] + (dropped ? 1 : 0), GameCanvas.itemCounts[k]);
        }
        assertEquals(Arrays.asList("升级至：2"), shown.get(1));
        assertEquals(2, c.roleLevel[0]);
        assertEquals(hp * 103 / 100, GameCanvas.maxHp[0]);
        assertEquals(mp * 104 / 100, GameCanvas.maxMp[0]);
        assertEquals(atk * 105 / 100, c.attackPower[0]);
        assertEquals(def * 104 / 100, c.defensePower[0]);
        assertEquals(GameCanvas.maxHp[0], GameCanvas.roleHp[0]);
        // the field is back with its music (currentMusic anew), and takes keys
        assertEquals(18, GameCanvas.gameState);
        game.waitFor("the field's music", () -> GameCanvas.midiPlayer != battleMusic);
        assertEquals("/main.mid", GameCanvas.currentMusic);
        int y = GameCanvas.hero.posY;
        game.press(Emulator.UP);
        game.waitFor("a step", () -> GameCanvas.hero.posY < y);
        game.emu.screenshot("battle-won");
        game.stop();
    }
}
