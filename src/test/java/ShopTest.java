import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {

    /** In a shop's list: takes the entry under the cursor, then buy (or sell); returns the answer. */
    static String trade(Game game) {
        game.waitFor("the list", () -> GameCanvas.gameState == 112);
        game.press(Emulator.FIRE, Emulator.FIRE);
        return game.message();
    }

    @Test
    public void theShopsSellAndBuyBackForMoneyWithinTheCaps() throws Exception {
        // The elder gives gear and 200 wen to the 500 of a new game; then into the chemist.
        Game game = Game.start().newGame().elder();
        GameCanvas c = game.canvas;
        int[] counts = GameCanvas.itemCounts;
        // Down to y 208 (tile 13), then right until the field state ends at the chemist.
        game.hold(Emulator.DOWN, () -> GameCanvas.hero.posY >= 208);
        game.hold(Emulator.RIGHT, () -> GameCanvas.gameState != 18);
        game.talkUntil(() -> GameCanvas.gameState == 109);
        assertEquals(700, c.cash);
        game.emu.screenshot("shop-109");

        // Buy: the items of the first shop level, with prices; at most 20 of one.
        game.press(Emulator.FIRE);
        game.waitFor("the list", () -> GameCanvas.gameState == 112);
        assertArrayEquals(new String[] {"止血草 / 30文", "清心散 / 40文", "百草膏 / 150文", "虎力散 / 80文", "金刚散 / 80文",
                "回魂香 / 200文", "烟雾弹 / 60文"}, c.goodsMenu.items);
        game.emu.screenshot("shop-112");
        assertEquals(2, counts[45]); // the elder's two
        // Counts 3 to 20 are eighteen buys at 30 wen each: 700 - 540 = 160.
        for (int n = 3; n <= 20; n++) {
            assertEquals("购买成功！", trade(game));
        }
        assertEquals(20, counts[45]);
        assertEquals(160, c.cash);
        // The 21st buy is refused by the cap of 20, and no money is taken.
        assertEquals("数量已满！", trade(game));
        assertEquals(20, counts[45]);
        assertEquals(160, c.cash);
        // Two right soft keys back out of the list and the buy menu to the field (state 18). The
        // walk below waits on that state.
        game.press(Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT);

        // The smith: the wooden tier of every owner's gear.
        game.hold(Emulator.LEFT, () -> GameCanvas.gameState != 18);
        game.talkUntil(() -> GameCanvas.gameState == 109);
        game.press(Emulator.FIRE);
        game.waitFor("the list", () -> GameCanvas.gameState == 112);
        assertEquals(15, c.goodsMenu.items.length);
        assertEquals("木剑 / 100文", c.goodsMenu.items[0]);
        // One sword per owner, and 云飞 has the elder's.
        assertEquals("数量已满！", trade(game));
        assertEquals(1, counts[0]);
        // The helmet for 120 of the 160; then the armour, 140, is too dear.
        game.press(Emulator.DOWN);
        assertEquals("购买成功！", trade(game));
        // 160 - 120 = 40, which is less than the 140 the armour costs.
        assertEquals(40, c.cash);
        assertEquals(1, counts[3]);
        game.press(Emulator.DOWN);
        assertEquals("真遗憾，钱不够！", trade(game));
        assertEquals(40, c.cash);
        assertEquals(0, counts[6]);
        // Its description, then the right soft key steps back: buy menu, list, buy or sell.
        game.press(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        game.emu.screenshot("shop-111");
        assertEquals("云飞的装备。", game.message());
        game.waitFor("buy, description, back", () -> GameCanvas.gameState == 111);
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(112, GameCanvas.gameState);
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(109, GameCanvas.gameState);

        // Sell: only what is spare (not the equipped sword), at half price.
        game.press(Emulator.DOWN, Emulator.FIRE);
        game.waitFor("the list", () -> GameCanvas.gameState == 112);
        assertArrayEquals(new String[] {"木盔×1 / 60文"}, c.goodsMenu.items);
        assertEquals("卖出成功！", trade(game));
        // Half the helmet's 120 is 60: 40 + 60 = 100.
        assertEquals(100, c.cash);
        assertEquals(0, counts[3]);
        // Nothing left to sell: a timed message (closed by then) and back on the field.
        assertEquals("没有任何物品", String.join("", GameCanvas.messageBoxLines));
        assertEquals(18, GameCanvas.gameState);
        game.stop();
    }
}
