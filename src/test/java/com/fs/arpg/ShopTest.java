package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cost.Cost;
import cost.CostListener;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shops and the mini game (J24, J27, J29): a new game from the title, the merchant's talk
 * (shop1.dat) and the SMS shop on key 0, by keys sent to the canvas.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, BACK = -7;

    /** Test-only billing that answers paid, to show a grant; the stand-in itself never does. */
    static final class PaidCost extends Cost {
        private final CostListener listener;

        PaidCost(CostListener listener) {
            super(listener);
            this.listener = listener;
        }

        public void cost(int price, int count, int index, int sentTotal, int serviceCode, String description, String url) {
            listener.remindResult(0, "");
        }
    }

    /** A new game from the title (once per JVM); waits until the first script has run. */
    private static void play() throws Exception {
        if (Game.player == null) {
            Emulator.start();
            Emulator.keys(FIRE);
        }
        for (int i = 0; i < 200 && (Game.player == null || Game.script != null || Emulator.top() != Game.scene); i++) {
            Emulator.frames(1);
        }
        assertSame(Game.scene, Emulator.top());
    }

    /** Walks to the merchant, talks and picks a row of his choice box. */
    private static void merchant(int row) throws Exception {
        play();
        if (Game.player.x > 80) {
            Emulator.keys(LEFT, LEFT, LEFT, LEFT);
        }
        Emulator.keys(LEFT, FIRE);
        assertEquals("shop1.dat", Game.script.scriptName);
        next();
        for (int i = 0; i < row; i++) {
            Emulator.keys(DOWN);
        }
        next();
    }

    /** Closes the talk line or message shown (boxes ignore keys for a few frames). */
    private static void next() throws Exception {
        Emulator.frames(8);
        Emulator.keys(FIRE);
        Emulator.frames(2);
    }

    private static String message() throws Exception {
        Dialog d = Game.scene.dialogController;
        return d.isActive() ? new String((char[]) Emulator.get(d, "text")) : "";
    }

    private static int count(int id) {
        return Game.player.getItemAmount((short) id);
    }

    @Test
    public void j24BuySellAndShortMoney() throws Exception {
        merchant(0);
        next();                                    // the first visit's gift talk, then +1000
        next();
        Painter shop = Game.scene.hud;
        assertEquals(9, shop.mode);
        assertEquals(1000, Game.player.getMoney());
        // buy two 止血草 (id 7, 20 each) with the quantity picker
        Emulator.keys(FIRE, FIRE, RIGHT, FIRE);
        assertEquals(960, Game.player.getMoney());
        assertEquals(2, count(7));
        assertTrue(message().startsWith("物品购买成功"));
        next();
        // sell one of them: a quarter of the price
        Emulator.keys(BACK, RIGHT, FIRE);
        assertEquals(10, shop.mode);
        Emulator.keys(FIRE, LEFT, FIRE);
        next();                                    // yes to "确认卖出吗?"
        assertEquals(965, Game.player.getMoney());
        assertEquals(1, count(7));
        next();
        // 阮玲玉 (id 15, 1500) is more than the money: refused with the notice
        Emulator.keys(BACK, LEFT, FIRE);
        for (int i = 0; i < 8; i++) {
            Emulator.keys(RIGHT);
        }
        Emulator.keys(FIRE);
        next();                                    // yes to "购买{阮玲玉}..."
        assertEquals("金钱不足", message());
        assertEquals(965, Game.player.getMoney());
        next();
        Emulator.keys(BACK, BACK);                 // leave: the script goes on and ends
        Emulator.frames(3);
        assertNull(Game.script);
        assertFalse(Game.scene.hud.shopOpen);
    }

    @Test
    public void j24ChanceShopSellsAtOneAndAHalf() throws Exception {
        play();
        int money = Game.player.getMoney();
        int had = count(7);
        Emulator.keys(48, FIRE, DOWN, DOWN, FIRE); // SMS shop row 0: its options; 千术 (mode 12)
        assertEquals(12, Game.scene.hud.mode);
        assertTrue("the grid has the focus", Game.scene.hud.pageOpen);
        Emulator.keys(FIRE);
        next();                                    // yes: 30 for 止血草, one to three of it
        assertEquals(money - 30, Game.player.getMoney());
        assertTrue(count(7) > had);
        next();
        Emulator.keys(BACK);
        assertFalse(Game.scene.hud.shopOpen);
    }

    @Test
    public void j27SmsPurchaseFailsAndGrantsNothing() throws Exception {
        play();
        int souls = Emulator.getInt(Game.player, "souls");
        Emulator.keys(48, DOWN, FIRE);             // key 0: the SMS shop; row 1 buys 5000 千魂 (type 3)
        assertTrue(Game.shop.confirmVisible);
        Emulator.keys(LSOFT, LSOFT);               // send?  yes
        assertEquals("购买失败。", new String((char[]) Emulator.get(Game.shop, "infoText")));
        assertEquals(souls, Emulator.getInt(Game.player, "souls"));
        Emulator.keys(LSOFT, BACK);
        assertFalse(Game.shop.isActive());
        // only a paid answer (test-only billing) grants
        Cost standIn = Game.smsCost;
        Game.smsCost = new PaidCost(Game.shop);
        try {
            Emulator.keys(48, DOWN, FIRE, LSOFT, LSOFT);
            assertEquals(souls + 5000, Emulator.getInt(Game.player, "souls"));
        } finally {
            Game.smsCost = standIn;
        }
        next();                                    // "获得5000千魂", then the result panel and the list
        Emulator.keys(LSOFT, BACK);
        assertFalse(Game.shop.isActive());
    }

    @Test
    public void j27FullStoryFailureResumesTheScript() throws Exception {
        merchant(2);                               // op 61 kind 0: the full-story offer
        next();                                    // yes: the SMS shop asks
        assertTrue(Game.shop.confirmVisible);
        Emulator.keys(LSOFT, LSOFT);
        Emulator.frames(3);
        assertFalse(Game.shop.isActive());
        assertEquals(0, Game.getVar("完整剧情"));
        assertNull("the script ends without the unlocked line", Game.script);
    }

    @Test
    public void j29WhackMoleScoresAndReturns() throws Exception {
        merchant(1);
        next();                                    // the intro line, then op 86
        WhackMoleScene game = Game.scene.runningMiniGame;
        assertNotNull(game);
        int hits = 0;
        for (int i = 0; i < 400 && Emulator.getInt(game, "phase") == 0; i++) {
            int[][] moles = (int[][]) Emulator.get(game, "moles");
            for (int m = 0; hits == 0 && m < game.moleCount; m++) {
                if (moles[m][0] == 0 && moles[m][1] == 1 && game.hammerState == 12) {
                    Emulator.keys(49 + moles[m][4]);
                    hits++;
                }
            }
            Emulator.frames(1);
        }
        assertEquals("the timer ended the round", 1, game.phase);
        assertTrue(game.score >= 100);
        assertEquals(game.score, Game.getVar("小游戏分数"));
        Emulator.keys(BACK);                       // 返回: the script goes on
        assertFalse(Game.scene.inMiniGame);
        next();
        assertNull(Game.script);
    }
}
