import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

public class SmsTest {

    @After
    public void unpaid() {
        // Billing's answer is static: if it were left at paid, the next test's purchases would be
        // granted.
        Billing.answerPaid = false;
    }

    /** Everything a purchase could grant. */
    static String holdings(GameCanvas c) {
        // Everything goes into one string, so a single equality shows that nothing was granted.
        return Arrays.toString(GameCanvas.itemCounts) + c.cash + "/" + c.cheatFlag + c.bought1 + c.bought2
                + c.hintOn + Arrays.toString(c.roleSkills[0]);
    }

    /** In the buy / description / back menu (cursor on buy): buys, answered as given. */
    static void buy(Game game, boolean paid) {
        Billing.answerPaid = paid;
        game.press(Emulator.FIRE);
        // The answer is reset right after the key, so only the purchase made by this press sees
        // it.
        Billing.answerPaid = false;
    }

    /** Buys unpaid (nothing changes), reads the description, then buys paid. */
    static void unpaidDescribedPaid(Game game, String description) {
        String before = holdings(game.canvas);
        buy(game, false);
        // An unpaid answer leaves the buy menu (state 115) and every holding as they were.
        assertEquals(115, GameCanvas.gameState);
        assertEquals(before, holdings(game.canvas));
        game.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(description, game.message());
        game.waitFor("the buy menu", () -> GameCanvas.gameState == 115);
        // UP puts the cursor back on buy; the DOWN before the description moved it off.
        game.press(Emulator.UP);
        buy(game, true);
    }

    static void back(Game game, int state) {
        // Back is the third entry, two below buy.
        game.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(state, GameCanvas.gameState);
    }

    @Test
    public void theSmsShopGrantsEachPurchaseOnlyWhenPaid() throws Exception {
        Game game = Game.start().newGame();
        GameCanvas c = game.canvas;
        int[] counts = GameCanvas.itemCounts;
        // The left soft key on the field opens the SMS shop, state 114.
        game.press(Emulator.SOFT_LEFT);
        assertEquals(114, GameCanvas.gameState);
        game.emu.screenshot("sms-114");

        // 0: double experience, bought up to three times.
        game.press(Emulator.FIRE);
        unpaidDescribedPaid(game, GameCanvas.levelDescriptions[0]);
        assertEquals(1, c.cheatFlag);
        // cheatFlag counts the purchases up to 3; the fourth is refused with a message.
        buy(game, true);
        buy(game, true);
        assertEquals(3, c.cheatFlag);
        buy(game, true);
        assertEquals("该项已经购买", game.message());
        back(game, 114);

        // 1: three packs of five pieces of gear.
        int[][] packs = {{3, 9, 24, 39, 43}, {4, 14, 29, 37, 42}, {2, 19, 34, 38, 44}};
        game.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(117, GameCanvas.gameState);
        for (int p = 0; p < 3; p++) {
            game.press(Emulator.FIRE);
            unpaidDescribedPaid(game, GameCanvas.packDescriptions[p]);
            for (int id : packs[p]) {
                assertEquals(1, counts[id]);
            }
            back(game, 117);
            // Down to the next pack. After the third, FIRE on the entry below goes back to 114.
            game.press(Emulator.DOWN);
        }
        game.press(Emulator.FIRE);
        assertEquals(114, GameCanvas.gameState);

        // 2: one each of the growth items 60-64, while none of them is at 20.
        game.press(Emulator.DOWN, Emulator.FIRE);
        unpaidDescribedPaid(game, "世间罕见的无价之宝，食用后可永久提升角色各项属性！");
        // Counts 2 to 20 are 19 more buys on top of the paid one above.
        for (int n = 2; n <= 20; n++) {
            buy(game, true);
        }
        assertEquals("[20, 20, 20, 20, 20]", Arrays.toString(Arrays.copyOfRange(counts, 60, 65)));
        // With all five at 20, the next buy is refused and nothing more is given.
        buy(game, true);
        assertEquals("物品已满", game.message());
        back(game, 114);

        // 3: 20000 wen.
        game.press(Emulator.DOWN, Emulator.FIRE);
        int money = c.cash;
        unpaidDescribedPaid(game, "一文钱难倒英雄汉.立即短信兑换当时货币2万文铜钱！");
        assertEquals(money + 20000, c.cash);
        back(game, 114);

        // 4: skill 19 for 云飞, refused once he knows it.
        game.press(Emulator.DOWN, Emulator.FIRE);
        unpaidDescribedPaid(game, "秒杀一切的终极绝技仙音破，助您闯过任何难关！使用后即会被遗忘！");
        // The skill is stored at the new last skill index.
        assertEquals(19, c.roleSkills[0][c.lastSkillIndex[0]]);
        buy(game, true);
        assertEquals("该项已经购买", game.message());
        back(game, 114);

        // 5: tools without spirit (bought1), once.
        game.press(Emulator.DOWN, Emulator.FIRE);
        unpaidDescribedPaid(game, "内功变得雄厚，使用奇门遁甲、寻踪觅影时不耗灵力！");
        assertTrue(c.bought1);
        buy(game, true);
        assertEquals("该项已经购买", game.message());
        back(game, 114);

        // 6: a set of beginner's gear for the party.
        game.press(Emulator.DOWN, Emulator.FIRE);
        unpaidDescribedPaid(game, "可使全队获得一套新手装备！");
        assertEquals("[3, 1, 1, 1, 1, 1, 1, 3]", Arrays.toString(new int[] {counts[0], counts[5], counts[10],
                counts[15], counts[20], counts[25], counts[30], counts[40]}));
        back(game, 114);

        // 7: easy escape (bought2), once.
        game.press(Emulator.DOWN, Emulator.FIRE);
        unpaidDescribedPaid(game, "使全队逃脱战斗的成功率大大提高！");
        assertTrue(c.bought2);
        buy(game, true);
        assertEquals("该项已经购买", game.message());
        back(game, 114);

        game.press(Emulator.SOFT_RIGHT);
        assertEquals(18, GameCanvas.gameState);
        game.stop();
    }

    @Test
    public void theFortuneTellersPaidLineAnswersOnlyWhenPaid() throws Exception {
        Game game = Game.start().newGame();
        GameCanvas c = game.canvas;
        String before = holdings(c);
        // Unpaid, the last line; paid, the first line: no luck either time.
        for (int line = 1; line >= 0; line--) {
            Billing.answerPaid = line == 0;
            game.hold(Emulator.RIGHT, () -> GameCanvas.gameState != 18);
            game.talkUntil(() -> GameCanvas.gameState == 106);
            if (line == 1) {
                game.emu.screenshot("sms-106");
                game.press(Emulator.DOWN);
            }
            game.press(Emulator.FIRE);
            game.waitFor("her answer", () -> GameCanvas.gameState == 8);
            assertEquals("缘分未到，改日再来。", String.join("", game.canvas.talkLines));
            game.field();
            // Neither answer grants anything.
            assertEquals(before, holdings(c));
        }
        // Paid, the last line: her charm and 500 wen.
        game.hold(Emulator.RIGHT, () -> GameCanvas.gameState != 18);
        game.talkUntil(() -> GameCanvas.gameState == 106);
        game.press(Emulator.DOWN, Emulator.FIRE);
        game.field();
        assertEquals(1, GameCanvas.itemCounts[68]);
        // The 500 of a new game plus her 500.
        assertEquals(1000, c.cash);
        assertTrue(c.hintOn);
        game.stop();
    }

    @Test
    public void theReviveOfferAfterALostBattleRevivesOnlyWhenPaid() throws Exception {
        Game game = Game.start().newGame();
        GameCanvas c = game.canvas;
        game.hold(Emulator.UP, () -> "/wild.m".equals(c.mapName));
        game.field();
        // Up and down the wild until an encounter, then the enemy wins.
        for (int i = 0; GameCanvas.gameState == 18; i++) {
            long end = System.currentTimeMillis() + 1500;
            game.hold(i % 2 == 0 ? Emulator.UP : Emulator.DOWN,
                    () -> GameCanvas.gameState != 18 || System.currentTimeMillis() > end);
        }
        GameCanvas.roleHp[0] = 1; // the first bite fells the hero: no wait on the enemies' damage rolls
        // State 116 is the revive offer after the defeat.
        game.emu.waitUntil("a lost battle", 120000, () -> GameCanvas.gameState == 116);
        // The half second lets the offer be drawn before the screenshot.
        Emulator.sleep(500);
        game.emu.screenshot("sms-116");
        Billing.answerPaid = true;
        game.press(Emulator.FIRE);
        // Paid: the battle goes on (state 15) with the hero alive and at full HP.
        assertEquals(15, GameCanvas.gameState);
        assertFalse(c.battleOver);
        assertFalse(((Unit) GameCanvas.unitList.get(0)).dead);
        assertEquals(GameCanvas.maxHp[0], GameCanvas.roleHp[0]);

        // Lost again, unpaid: back to the title.
        Billing.answerPaid = false;
        // The battle goes on after the revive, so an HP of 1 again lets the next hit end it.
        GameCanvas.roleHp[0] = 1;
        game.emu.waitUntil("a lost battle", 120000, () -> GameCanvas.gameState == 116);
        game.press(Emulator.FIRE);
        // Unpaid: the hero stays at 0 HP, and the game goes back to the title (state 110).
        game.waitFor("the title", () -> GameCanvas.gameState == 110);
        assertEquals(0, GameCanvas.roleHp[0]);
        game.stop();
    }
}
