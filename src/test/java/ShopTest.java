import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {

    @Test
    public void theSmithSellsAndBuysBackForMoneyWithinTheCaps() throws Exception {
        // From the elder (gear and 200 wen) into the smith.
        Game game = Game.start().newGame().elder();
        GameCanvas c = game.canvas;
        game.hold(Emulator.DOWN, () -> GameCanvas.hero.posY >= 208);
        game.hold(Emulator.LEFT, () -> GameCanvas.gameState != 18);
        game.talkUntil(() -> GameCanvas.gameState == 109);
        assertEquals(700, c.flagBits); // 500 to start, 200 from the elder
        assertEquals(1, GameCanvas.itemCounts[0]); // the elder's wooden sword, equipped
        game.emu.screenshot("shop-109");

        // Buy: the first shop's wooden tier of every owner, with prices.
        game.press(Emulator.FIRE);
        game.waitFor("the list", () -> GameCanvas.gameState == 112);
        assertEquals(15, c.infoMenu.items.length);
        assertEquals("木剑 / 100文", c.infoMenu.items[0]);
        game.emu.screenshot("shop-112");

        // A second sword for the same owner: over the cap.
        game.press(Emulator.FIRE);
        game.waitFor("buy, description, back", () -> GameCanvas.gameState == 111);
        game.emu.screenshot("shop-111");
        game.press(Emulator.FIRE);
        assertEquals("数量已满！", game.message());
        assertEquals(700, c.flagBits);
        assertEquals(1, GameCanvas.itemCounts[0]);

        // Helmet 120, armour 140, boots 160, charm 180, then 青儿's flute for the last 100.
        int[] ids = {3, 6, 9, 12, 15};
        int[] moneyAfter = {580, 440, 280, 100, 0};
        for (int i = 0; i < ids.length; i++) {
            game.waitFor("the list", () -> GameCanvas.gameState == 112);
            game.press(Emulator.DOWN, Emulator.FIRE, Emulator.FIRE);
            assertEquals("购买成功！", game.message());
            assertEquals(moneyAfter[i], c.flagBits);
            assertEquals(1, GameCanvas.itemCounts[ids[i]]);
        }
        // Her hairpin costs 120: refused. Its description shows.
        game.waitFor("the list", () -> GameCanvas.gameState == 112);
        game.press(Emulator.DOWN, Emulator.FIRE, Emulator.FIRE);
        assertEquals("真遗憾，钱不够！", game.message());
        assertEquals(0, c.flagBits);
        assertEquals(0, GameCanvas.itemCounts[18]);
        game.press(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        assertEquals("青儿的装备。", game.message());

        // The right soft key steps back: buy menu, list, buy or sell.
        game.waitFor("buy, description, back", () -> GameCanvas.gameState == 111);
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(112, GameCanvas.gameState);
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(109, GameCanvas.gameState);

        // Sell: only what is spare (not the equipped sword), at half price.
        game.press(Emulator.DOWN, Emulator.FIRE);
        game.waitFor("the list", () -> GameCanvas.gameState == 112);
        assertArrayEquals(new String[] {"木盔×1 / 60文", "木甲×1 / 70文", "木靴×1 / 80文", "木玉佩×1 / 90文",
                "木笛×1 / 50文"}, c.infoMenu.items);
        game.press(Emulator.FIRE, Emulator.FIRE);
        assertEquals("卖出成功！", game.message());
        assertEquals(60, c.flagBits);
        assertEquals(0, GameCanvas.itemCounts[3]);
        // The list comes back without the helmet.
        game.waitFor("the list", () -> GameCanvas.gameState == 112);
        assertEquals(4, c.infoMenu.items.length);
        game.press(Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT);
        game.field();
        game.stop();
    }
}
