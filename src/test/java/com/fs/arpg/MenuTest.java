/*
 * Drives the in-game menu end to end: each test sends key codes through Emulator to the running
 * canvas, then checks the state of GameScene, its Painter and the hero, partly through private
 * fields read by reflection. The game is launched once per JVM. The play method brings every test
 * to the same point, in play with the menu closed. The tests run in name order and share one hero,
 * bag, money and quest table, so items, levels and flags one test leaves behind are what the next
 * one starts with. j32 ends the game, and its name sorts last.
 */
package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu's jobs (J12-J23, J28, J31, J32): keys to the canvas in play, GameScene to Painter. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Negative codes as the canvas receives them: the four arrows, FIRE as the 5 key that answers
     * a box, and OK and BACK as the left and right soft keys.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;
    /**
     * Name of the game variable holding how many times the hero has talked to the elder;
     * talkToElder sets it and j28 reads it back.
     */
    private static final String ELDER = "\u4ed9\u7fc1\u5bf9\u8bdd";

    /**
     * Copied from the Game statics by play before each test, so all tests see the same scene, menu
     * painter and hero.
     */
    private GameScene scene;
    private Painter menu;
    private Player hero;

    /** In play (a new game from the title when there is none), the menu closed. */
    @Before
    public void play() throws Exception {
        // Only the first test starts a game: FIRE on the title begins a new one. It then waits up
        // to 200 frames until a player exists and no script is running, which means the opening
        // script has ended.
        if (Game.player == null) {
            Emulator.start();
            Emulator.keys(FIRE);
            for (int i = 0; i < 200 && (Game.player == null || Game.script != null); i++) {
                Emulator.frames(1);
            }
        }
        scene = Game.scene;
        menu = scene.hud;
        hero = Game.player;
        assertNotNull("a new game reaches play", hero);
        // Cleans up what an earlier test left open. In up to eight rounds it either answers a
        // message box or presses BACK to close one menu layer, and it fails if the menu is still
        // open after that.
        for (int i = 0; i < 8 && (scene.menuOpen || scene.dialogController.isActive()); i++) {
            if (scene.dialogController.isActive()) {
                answer();
            } else {
                Emulator.keys(BACK);
            }
        }
        assertFalse(scene.menuOpen);
    }

    /** Opens the menu (left soft key) unless it is open on its tab bar, then the page of that tab. */
    private void page(int mode) throws Exception {
        // If the menu is already open, it is assumed to sit on its tab bar.
        if (!scene.menuOpen) {
            Emulator.keys(OK);
            for (int i = 0; i < 100 && Game.overlay != null; i++) {
                Emulator.frames(1);   // page keys wait for the opening wipe
            }
        }
        assertTrue(scene.menuOpen);
        // RIGHT wraps over the seven tabs 0-6, so seven presses at most reach any tab from any
        // start.
        for (int i = 0; i < 7 && menu.mode != mode; i++) {
            Emulator.keys(RIGHT);
        }
        // The message shows pageOpen, because RIGHT inside an open page does not change tabs.
        assertEquals("tab " + mode + " (page open: " + menu.pageOpen + ")", mode, menu.mode);
        Emulator.keys(OK);
    }

    /** Waits for the message box to finish opening, then answers it with 5 (yes / close). */
    private void answer() throws Exception {
        assertTrue("a message box is open", scene.dialogController.isActive());
        // Ten frames are given for the box to open before FIRE answers it.
        Emulator.frames(10);
        Emulator.keys(FIRE);
    }

    private String boxText() throws Exception {
        // The box text is a private char array; it becomes a String so tests can match parts of
        // it.
        return new String((char[]) Emulator.get(scene.dialogController, "text"));
    }

    /**
     * Talk number talks + 1 with the elder: stands in front of him, closes every line and box,
     * answers each tutorial step (right where it waits for right, else 5) and goes back to the
     * start. Returns the menu pages the tutorials showed.
     */
    private String talkToElder(int talks) throws Exception {
        // The variable chooses which talk the elder gives: talks counts the earlier talks. For
        // example, talkToElder(3) plays his fourth talk, the one j15 uses to get souls.
        Game.setVar(ELDER, talks);
        Unit elder = SceneObjectManager.getInstance().findObject("\u4ed9\u7fc1");
        // Sixteen pixels below him and facing direction 0, FIRE starts his script, npc2.dat.
        hero.moveTo(elder.x, elder.y + 16);
        hero.direction = 0;
        Emulator.keys(FIRE);
        assertEquals("the elder talks", "npc2.dat", Game.script.scriptName);
        StringBuffer pages = new StringBuffer();
        // Rounds of 8 frames, at most 40, continue while his script, a box or a menu tutorial is
        // still running.
        for (int i = 0; i < 40 && (Game.script != null || scene.dialogController.isActive() || menu.scriptRunning); i++) {
            Emulator.frames(8);
            // Each page a tutorial opens is noted once, as its tab digit, in the order seen. For
            // example, "35" means the bag page and then the world map.
            if (menu.scriptRunning && menu.pageOpen && pages.indexOf("" + menu.mode) < 0) {
                pages.append(menu.mode);
            }
            // Opcode 204 with choice group 3 is a tutorial step that waits for RIGHT. Every other
            // step is answered with FIRE.
            boolean right = menu.scriptRunning && Emulator.getInt(menu, "opcode") == 204
                    && Emulator.getInt(menu, "choiceGroup") == 3;
            Emulator.keys(right ? RIGHT : FIRE);
        }
        assertNull("his talk ends", Game.script);
        // Puts the hero back at the start so the next talk or test begins from the same place.
        hero.moveTo(88, 168);
        Emulator.frames(2);
        return pages.toString();
    }

    /** In the bag grid: moves to the item from the first cell and opens its action popup. */
    private void select(int id) throws Exception {
        // Moves left to cell 0 first, then right until the wanted template is selected. Nine steps
        // bound each walk, and the assert catches an item that was not reached.
        for (int i = 0; i < 9 && Emulator.getInt(menu, "bagCursor") > 0; i++) {
            Emulator.keys(LEFT);
        }
        for (int i = 0; i < 9 && ((Equipment) Emulator.get(menu, "selectedEquip")).getTemplateId() != id; i++) {
            Emulator.keys(RIGHT);
        }
        assertEquals(id, ((Equipment) Emulator.get(menu, "selectedEquip")).getTemplateId());
        Emulator.keys(OK);
    }

    @Test
    public void j12MenuOpensChangesTabsAndCloses() throws Exception {
        // OK opens the menu on tab 0. The 12 frames let the opening finish before RIGHT counts as
        // a tab change.
        Emulator.keys(OK);
        assertTrue(scene.menuOpen);
        assertEquals(0, menu.mode);
        Emulator.frames(12);
        Emulator.keys(RIGHT);
        assertEquals(1, menu.mode);
        Emulator.keys(LEFT, LEFT);
        assertEquals("left from the first tab wraps to the last", 6, menu.mode);
        Emulator.keys(BACK);
        assertFalse(scene.menuOpen);
    }

    @Test
    public void j14SpiritFromTheElderChangesItsBattleMode() throws Exception {
        // The first talk shows only the bag page.
        assertEquals("his first talk ends with the bag tutorial", "3", talkToElder(0));
        assertTrue("the spirit joins (script 105 kind 4)", hero.spiritFollow);
        page(1);
        assertTrue(menu.pageOpen);
        // DOWN and then BACK inside the spirit page open the nature picker. RIGHT picks a nature
        // that is still locked, and a box refuses it.
        Emulator.keys(DOWN, BACK);
        assertTrue("back opens the nature picker", Emulator.getBoolean(menu, "choosingNature"));
        Emulator.keys(RIGHT);
        assertTrue("a nature the story has not opened", boxText().indexOf("\u5267\u60c5\u8fd8\u672a\u5f00\u542f") >= 0);
        answer();
        // After the refusal, OK takes nature 0, which sets battle mode 1.
        Emulator.keys(OK);
        assertEquals("nature 0 is battle mode 1", 1, hero.spiritMode);
    }

    @Test
    public void j15AwakeningSwapsTheSwordForTheNextStageWithTheElderSouls() throws Exception {
        hero.skillUnlocked[0] = true;  // the story opens awakening (script 105 kind 6)
        // 3000 experience takes a new hero to level 4.
        hero.addExp(3000);
        assertEquals(4, hero.getLevel());
        // With no souls the first try is refused and sword 50 stays worn.
        hero.souls = 0;
        page(2);
        Emulator.keys(RIGHT, OK, OK);
        assertTrue(boxText(), boxText().startsWith("\u5343\u9b42\u4e0d\u8db3"));
        assertEquals(50, hero.equipment[0].getTemplateId());
        answer();
        Emulator.keys(BACK, BACK);
        talkToElder(3);
        // The talk gives 300 souls. The swap costs 100, leaving 200, replaces template 50 with 51
        // and removes 50 from the bag.
        assertEquals("his fourth talk gives souls", 300, hero.souls);
        page(2);
        Emulator.keys(RIGHT, OK, OK);
        assertEquals(51, hero.equipment[0].getTemplateId());
        assertNull(hero.getItem((short) 50));
        assertEquals("souls spent", 200, hero.souls);
    }

    @Test
    public void j16EquipBoughtBootsNotTheArmourAboveTheLevel() throws Exception {
        hero.addItem((short) 24, 1);   // sold by the merchant
        // Armour 41 is added only if an earlier talk has not already given it. Its level of 20 is
        // above the hero's, so equipping it is refused.
        if (hero.getItem((short) 41) == null) {
            hero.addItem((short) 41, 1);   // the elder's gift, level 20
        }
        int evasion = hero.evasion;
        page(3);
        Emulator.keys(OK);
        select(41);
        Emulator.keys(OK);
        assertTrue(boxText(), boxText().endsWith("\u7b49\u7ea7\u4e0d\u591f\u65e0\u6cd5\u88c5\u5907\u3002"));
        assertTrue(hero.equipment[1] == null || hero.equipment[1].getTemplateId() != 41);
        answer();
        select(24);                    // the equipment tab lists the boots
        Emulator.keys(OK);
        assertSame(hero.getItem((short) 24), hero.equipment[1]);
        // Boots 24 go into equipment slot 1 and add 2 to evasion.
        assertEquals(evasion + 2, hero.evasion);
    }

    @Test
    public void j17UsingAPotionSpendsOneAndHeals() throws Exception {
        // With two potions and hp 10, using one leaves one and brings hp to 110, or to maxHp if
        // that is lower.
        hero.addItem((short) 9, 2);
        hero.hp = 10;
        page(3);
        Emulator.keys(RIGHT, OK, OK, OK);
        assertEquals(1, hero.getItemAmount((short) 9));
        assertEquals(Math.min(110, hero.maxHp), hero.hp);
        // taken from the bag outside the menu (recipe materials, a quest): auto-heal leaves it
        hero.removeItem((short) 9, 1);
        hero.hp = 10;
        Emulator.keys(BACK, BACK, BACK);
        Emulator.frames(4);
        // Closing the menu and waiting 4 frames must not heal, because the last potion was taken
        // out of the bag directly.
        assertTrue("no heal from a removed potion: " + hero.hp, hero.hp < hero.maxHp / 2);
        hero.hp = hero.maxHp;
        // the antidote without a bad status is spent and the bag moves on from it
        hero.addItem((short) 12, 1);
        page(3);
        Emulator.keys(RIGHT, OK);
        select(12);
        Emulator.keys(OK);
        assertEquals(0, hero.getItemAmount((short) 12));
        Equipment selected = (Equipment) Emulator.get(menu, "selectedEquip");
        assertTrue(selected == null || selected.getTemplateId() != 12);
    }

    @Test
    public void j18EnhanceSpendsMoneyAndStoneAndRaisesTheLevel() throws Exception {
        // Armour 40, two stones, and money set to exactly 600 through a difference added to the
        // current amount.
        hero.addItem((short) 40, 1);
        hero.addItem((short) 18, 2);
        hero.addMoney(600 - hero.getMoney());
        page(3);
        Emulator.keys(OK);
        select(40);
        Emulator.keys(DOWN, OK);
        assertEquals("level 1 costs 500", 500, Emulator.getInt(menu, "enhanceCost"));
        Emulator.keys(RIGHT, OK);
        answer();
        Equipment armour = hero.getItem((short) 40);
        // Going from level 1 to 2 costs 500 money and one stone: 600 - 500 leaves 100, and two
        // stones become one.
        assertEquals(2, armour.level);
        assertEquals(100, hero.getMoney());
        assertEquals(1, hero.getItemAmount((short) 18));
        // again with 100 money left: refused with its message, nothing spent
        answer();
        Emulator.keys(OK);
        answer();
        // The second try with 100 money is refused and changes nothing.
        assertTrue(boxText(), boxText().startsWith("\u91d1\u94b1\u4e0d\u8db3"));
        assertEquals(2, armour.level);
        assertEquals(1, hero.getItemAmount((short) 18));
    }

    @Test
    public void j13EveryPageDraws() throws Exception {
        // Paints each page 0-6 onto an offscreen 240x320 image. The test fails only if opening or
        // painting a page throws.
        Image screen = Image.createImage(240, 320);
        for (int mode = 0; mode <= 6; mode++) {
            page(mode);
            Emulator.frames(2);
            menu.paint(screen.getGraphics());
            if (scene.dialogController.isActive()) {
                answer();
            }
            Emulator.keys(BACK);
        }
    }

    @Test
    public void j19SynthesisMakesTheRecipeItemAndAsksForMissingIngredients() throws Exception {
        hero.addItem((short) 22, 2);
        int potions = hero.getItemAmount((short) 9);
        page(3);
        // Five RIGHT presses reach the recipe list. Its first recipe is template 32, which makes
        // potion 9 from herbs 22.
        Emulator.keys(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, OK);
        assertEquals("the first recipe", 32, ((Equipment) Emulator.get(menu, "selectedEquip")).getTemplateId());
        Emulator.keys(OK, OK, OK);
        // Reserved 2 is the confirm box. Answering it spends both herbs and adds one potion.
        assertEquals(2, scene.dialogController.reserved);
        answer();
        assertEquals(potions + 1, hero.getItemAmount((short) 9));
        assertEquals(0, hero.getItemAmount((short) 22));
        // the herbs are gone: the same recipe now offers to buy them
        answer();
        Emulator.keys(OK);
        // With the herbs gone, reserved 132 offers to buy them, and DOWN then FIRE declines
        // without making anything.
        assertEquals(132, scene.dialogController.reserved);
        Emulator.frames(10);
        Emulator.keys(DOWN, FIRE);
        assertEquals(potions + 1, hero.getItemAmount((short) 9));
        // without the gold for the herbs, the offer to buy gold declined: each try asks the same price
        int money = hero.getMoney();
        // With no money and the flag set, the buy offer leads to reserved 8, an offer of gold,
        // which is declined. The next try must ask the same needCoin.
        hero.removeMoney(money);
        SmsShopScreen.fullDramaBought = true;
        Emulator.keys(OK);
        int cost = Emulator.getInt(menu, "needCoin");
        answer();
        assertEquals(8, scene.dialogController.reserved);
        Emulator.frames(10);
        Emulator.keys(DOWN, FIRE);
        assertFalse(scene.dialogController.isActive());
        Emulator.keys(OK);
        assertEquals(132, scene.dialogController.reserved);
        assertEquals(cost, Emulator.getInt(menu, "needCoin"));
        Emulator.frames(10);
        Emulator.keys(DOWN, FIRE);
        // Restores the flag and the money, because later tests share this state.
        SmsShopScreen.fullDramaBought = false;
        hero.addMoney(money);
    }

    @Test
    public void j20SwordPageListsTheSkillSlots() throws Exception {
        hero.skillUnlocked[0] = true;
        page(2);
        Emulator.keys(OK, OK);
        assertTrue("details of the worn sword: its skill slots", Emulator.getBoolean(menu, "detailOpen"));
        Emulator.keys(RIGHT);
        assertEquals(1, Emulator.getInt(menu, "skillSlot"));
        menu.paint(Image.createImage(240, 320).getGraphics());
        Emulator.keys(BACK);
        assertFalse(Emulator.getBoolean(menu, "detailOpen"));
    }

    @Test
    public void j21CollectQuestCountsAndCompletes() throws Exception {
        // walk up to the villager and talk
        Game.canvas.keyPressed(UP);
        for (int i = 0; i < 40 && hero.y > 112; i++) {
            Emulator.frames(1);
        }
        Game.canvas.keyReleased(UP);
        Emulator.keys(FIRE);
        assertEquals("the villager talks", "npc1.dat", Game.script.scriptName);
        for (int i = 0; i < 10 && Game.script != null; i++) {
            Emulator.frames(10);
            Emulator.keys(FIRE);
        }
        Quest quest = QuestRegistry.getQuest(0);
        assertTrue("the talk gives the collect quest", quest.pending);
        page(4);
        Emulator.keys(OK, OK);
        assertTrue("its detail opens", Emulator.getBoolean(menu, "questDetailOpen"));
        menu.paint(Image.createImage(240, 320).getGraphics());
        Emulator.keys(BACK, BACK, BACK, BACK);
        // one of two is not enough; 200 (past a byte) complete it and two are handed in
        hero.removeItem((short) 9, hero.getItemAmount((short) 9));
        hero.addItem((short) 9, 1);
        QuestRegistry.getInstance().refresh();
        assertTrue(quest.pending);
        int money = hero.getMoney(), souls = hero.souls;
        // 199 more makes 200, more than a byte holds. Refresh completes the quest and takes two,
        // leaving 198.
        hero.addItem((short) 9, 199);
        QuestRegistry.getInstance().refresh();
        assertFalse(quest.pending);
        assertEquals(198, hero.getItemAmount((short) 9));
        for (int i = 0; i < 8 && scene.dialogController.isActive(); i++) {
            answer();
        }
        // The reward is two herbs and 200 money, with no change to souls.
        assertEquals("the reward", 2, hero.getItemAmount((short) 22));
        assertEquals("its money is money", money + 200, hero.getMoney());
        assertEquals("and no souls", souls, hero.souls);
    }

    @Test
    public void j22AchievementsFromTheSystemPage() throws Exception {
        page(6);
        // The third system entry opens mode 8, the achievements, and BACK returns to mode 6.
        Emulator.keys(DOWN, DOWN, OK);
        assertEquals(8, menu.mode);
        Emulator.keys(RIGHT);
        assertEquals(1, Emulator.getInt(menu, "achievementTab"));
        menu.paint(Image.createImage(240, 320).getGraphics());
        Emulator.keys(BACK);
        assertEquals(6, menu.mode);
    }

    @Test
    public void j23WorldMapScrolls() throws Exception {
        page(5);
        assertTrue(menu.pageOpen);
        // DOWN held for three frames must scroll the map down.
        Game.canvas.keyPressed(DOWN);
        Emulator.frames(3);
        Game.canvas.keyReleased(DOWN);
        assertTrue(Emulator.getInt(menu, "scrollY") > 0);
        Emulator.keys(BACK);
        assertFalse(menu.pageOpen);
    }

    @Test
    public void j28TutorialsInTheElderTalks() throws Exception {
        assertEquals("second talk: synthesis in the bag, then the world map", "35", talkToElder(1));
        // Each loop adds exactly the experience still needed for the next level, until level 10.
        while (hero.getLevel() < 10) {
            hero.addExp((int) (hero.expToLevel - hero.exp));
        }
        assertEquals("third talk, at level 10: the sword soul page", "2", talkToElder(2));
        assertEquals(3, Game.getVar(ELDER));
        // a tutorial's wait for the right soft key (key group 12) ends on that key
        Emulator.set(menu, "opcode", 204);
        Emulator.set(menu, "choiceGroup", 12);
        Emulator.set(menu, "scriptWaiting", Boolean.TRUE);
        assertFalse(menu.handleKey(BACK));
        assertFalse(Emulator.getBoolean(menu, "scriptWaiting"));
    }

    @Test
    public void j31VolumeInTheSystemPage() throws Exception {
        page(6);
        // The fourth system entry is the volume. LEFT lowers it by one and RIGHT raises it back.
        Emulator.keys(DOWN, DOWN, DOWN, OK);
        int volume = MusicPlayer.getInstance().volume;
        Emulator.keys(LEFT);
        assertEquals(volume - 1, MusicPlayer.getInstance().volume);
        Emulator.keys(RIGHT);
        assertEquals(volume, MusicPlayer.getInstance().volume);
    }

    @Test
    public void j32HelpScrollsAndBackToTitle() throws Exception {
        page(6);
        // The fifth entry is help, and one DOWN scrolls it by 16.
        Emulator.keys(DOWN, DOWN, DOWN, DOWN, OK);
        Emulator.frames(2);
        Emulator.keys(DOWN);
        assertEquals(16, Emulator.getInt(menu, "helpScroll"));
        // Back to title asks through reserved 4. Answering it shows the title and clears
        // Game.player, so a following test's play would start a new game.
        Emulator.keys(BACK, DOWN, OK);
        assertEquals(4, scene.dialogController.reserved);
        answer();
        assertTrue(Emulator.title() instanceof LaunchScreen);
        assertNull(Game.player);
    }
}
