/*
 * Drives a whole play session through the emulator: each test presses and releases key codes on
 * Game.canvas, advances frames, then reads the player, scene, map, scripts and object manager to
 * check the result. All tests share one game in name order, so each starts where the last left the
 * hero. f_ reads the money, exp, potion and quest values that e_ stores in static fields. Because
 * '_' sorts before 'a', the fa_ to fd_ tests run after f_ and before g_, still on that session.
 * newGame restarts from the title for the ending and door tests, and the helpers at the end wrap
 * the common key and frame patterns.
 */
package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play jobs (J7-J11, J20, J30, J33) by keys to the canvas from a new game: walk, talk to the
 * villager, learn and use skills on the second boar, fight the first, its rewards, death,
 * the ending and the door to the second map. The tests run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * Negative arrow, fire and back codes as passed to keyPressed and keyReleased; the digit keys
     * 1, 3 and 7 are passed below by their character codes 49, 51 and 55.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
    /**
     * TALKS is a game variable name; the others are object names looked up with findObject or
     * searched for in the string form of objectsByName.
     */
    private static final String BOAR = "\u91ce\u732a", BOAR2 = "\u5c71\u732a", TALKS = "\u6751\u6c11\u5bf9\u8bdd",
            FIELD = "\u4e7e\u5764", ICE = "\u51b0\u5757";

    /** Money, exp and potions before the kill of the first boar (for the rewards test). */
    private static int money, potions;
    /**
     * Whether the collect quest was pending just before the kill; f_ uses it to tell whether
     * potions were handed in.
     */
    private static boolean collecting;
    /**
     * Hero's exp before the kill; f_ only checks that it grew.
     */
    private static long exp;

    @Test
    public void a_j07WalkStopsAtTheVillagerAndTheWall() throws Exception {
        newGame();
        Player hero = Game.player;
        assertEquals(168, hero.y);
        hold(UP, 45);
        int y = hero.y;
        assertTrue("walked up to the villager (y 104): " + y, y < 168 && y > 104);
        // Pushing UP for 10 more frames must leave the hero within 4 pixels of the spot first
        // reached, since the villager stands in the way.
        hold(UP, 10);
        assertTrue("the villager blocks: " + hero.y, hero.y > 104 && Math.abs(hero.y - y) <= 4);
        hold(DOWN, 40);
        assertTrue("down to the wall at y 192: " + hero.y, hero.y > 168 && hero.y < 192);
        assertEquals(2, hero.actionState);
        // Walking back must end beside the villager again, so the FIRE at the start of b_ reaches
        // him without any further move.
        hold(UP, 40);
        assertTrue(Math.abs(hero.y - y) <= 4);
    }

    @Test
    public void b_j08TalkToTheVillager() throws Exception {
        // The hero still faces the villager, so FIRE opens his script npc1.dat and its talk box.
        Emulator.keys(FIRE);
        assertNotNull(Game.script);
        assertEquals("npc1.dat", Game.script.scriptName);
        assertTrue(Emulator.getBoolean(Game.scene, "talkOpen"));
        talkThrough();
        assertEquals(1, Game.getVar(TALKS));
        assertTrue(QuestRegistry.getQuest(0).pending);
        // the first talk again: the quest is taken already, so the talk ends without its box
        Game.setVar(TALKS, 0);
        Emulator.keys(FIRE);
        talkThrough();
        // Reset to 0 just above, the counter returns to 1 after the rerun talk.
        assertEquals(1, Game.getVar(TALKS));
    }

    @Test
    public void c_j20SecondTalkTeachesASkill() throws Exception {
        Player hero = Game.player;
        assertFalse(hero.skills[1].learned);
        // With TALKS now 1, this talk takes the next branch; the loop presses on through at most
        // 10 lines until a box opens.
        Emulator.keys(FIRE);
        for (int i = 0; i < 10 && !Game.scene.dialogController.isActive(); i++) {
            next();
        }
        assertEquals("\u83b7\u5f97\u6280\u80fd\uff1a\u4e7e\u5764\u5927\u632a\u79fb", boxText());
        assertTrue(hero.skills[1].learned);
        talkThrough();
        assertTrue("slot 0 (key 1) opens", hero.skillUnlocked[0]);
        assertTrue("the skill he names opens on key 3", hero.skillUnlocked[1]);
        // Template id 52 after two awakenings; d_ awakens it once more, to 53.
        assertEquals("the sword awakens twice", 52, hero.equipment[0].getTemplateId());
        assertEquals(2, Game.getVar(TALKS));
    }

    @Test
    public void d_j10SkillsCostSpiritRunAndHurt() throws Exception {
        Player hero = Game.player;
        Unit boar = SceneObjectManager.getInstance().findObject(BOAR2);
        // round the wall on the left, down to the second boar
        closeBoxes();
        hold(DOWN, 6);
        Game.canvas.keyPressed(LEFT);
        // Polls one frame at a time so the key is released as soon as x is 40 or less, with a cap
        // of 60 frames.
        for (int i = 0; i < 60 && hero.x > 40; i++) {
            Emulator.frames(1);
        }
        Game.canvas.keyReleased(LEFT);
        Game.canvas.keyPressed(DOWN);
        // Walks down until the boar is at most 24 pixels below, capped at 80 frames.
        for (int i = 0; i < 80 && boar.y - hero.y > 24; i++) {
            Emulator.frames(1);
        }
        Game.canvas.keyReleased(DOWN);
        face(boar);
        boar.hp = boar.maxHp = 2000;   // lives through the strike of slot 0
        int hp = boar.hp;
        int spirit = hero.spirit;
        // Key 1 fires slot 0; fb_ shows that this action state 6 deals 1.5 times attack.
        hold(49, 3);
        assertEquals(6, hero.actionState);
        assertEquals(spirit - 50, hero.spirit);
        Emulator.frames(20);
        assertTrue("slot 0 hurts", boar.hp < hp);

        // slot 2 opens as the sword awakens (to id 53)
        Game.scene.hud.awakenEquippedSword();
        assertTrue(hero.skillUnlocked[2]);
        closeBoxes();
        hold(RIGHT, 1);                          // away from the boar
        spirit = hero.spirit;
        // Key 3 is held rather than tapped: the field of slot 1 stays while the key is down, and
        // releasing it below ends the cast.
        Game.canvas.keyPressed(51);
        Emulator.frames(3);
        assertTrue(hero.skillActive);
        assertEquals(spirit - 10, hero.spirit);
        Unit field = SceneObjectManager.getInstance().findObject(FIELD);
        assertNotNull("the effect of slot 1", field);
        boar.moveTo(field.x, field.y - 40);      // within the field's reach, out of the hero's
        Emulator.frames(15);
        assertEquals("the field holds the boar", SkillEffect.STATE_GUIDE, boar.hitEffect.kind);
        // Placed 40 pixels above the field, the boar must be on the field's x and closer than 36
        // pixels after 15 frames.
        assertTrue("and pulls it in: " + boar.x + "," + boar.y, boar.x == field.x && boar.y > field.y - 36);
        Game.canvas.keyReleased(51);
        Emulator.frames(10);
        assertFalse(hero.skillActive);
        // Waits up to 40 frames for the field to vanish after release, so the recast below is seen
        // as a new field.
        for (int i = 0; i < 40 && SceneObjectManager.getInstance().findObject(FIELD) != null; i++) {
            Emulator.frames(1);
        }
        assertNull("the held cast's field ends", SceneObjectManager.getInstance().findObject(FIELD));
        Game.canvas.keyPressed(51);
        Emulator.frames(3);
        assertNotNull("slot 1 casts again", SceneObjectManager.getInstance().findObject(FIELD));
        Game.canvas.keyReleased(51);
        // Waits up to 80 frames until the boar is within 24 pixels of the hero by Manhattan
        // distance, before the slot 2 strike.
        for (int i = 0; i < 80 && Math.abs(boar.x - hero.x) + Math.abs(boar.y - hero.y) > 24; i++) {
            Emulator.frames(1);
        }

        // a monster struck by a skill is thrown down (action 5) and dies, whatever its health;
        // the ice of slot 2 goes after a while
        face(boar);
        spirit = hero.spirit;
        // Key 7 fires slot 2 for 30 spirit; its ice is found by searching the string form of
        // objectsByName for ICE, which matches any entry whose text contains that name.
        hold(55, 3);
        assertTrue(SceneObjectManager.getInstance().objectsByName.toString().indexOf(ICE) >= 0);
        assertTrue(hero.casting && hero.skillActive);
        assertEquals(spirit - 30, hero.spirit);
        for (int i = 0; i < 30 && hero.skillActive; i++) {
            Emulator.frames(1);
        }
        assertFalse("slot 2 ends", hero.casting);
        assertEquals(5, boar.actionState);
        for (int i = 0; i < 30 && SceneObjectManager.getInstance().findObject(BOAR2) != null; i++) {
            Emulator.frames(1);
        }
        assertNull(SceneObjectManager.getInstance().findObject(BOAR2));
        for (int i = 0; i < 60 && SceneObjectManager.getInstance().objectsByName.toString().indexOf(ICE) >= 0; i++) {
            Emulator.frames(1);
        }
        assertTrue("the ice is gone", SceneObjectManager.getInstance().objectsByName.toString().indexOf(ICE) < 0);

        // With 5 spirit, below slot 0's cost of 50, the cast is refused: spirit stays unchanged
        // and a box with the refusal text opens, which closeBoxes then dismisses.
        hero.spirit = 5;
        hold(49, 3);
        assertEquals(5, hero.spirit);
        assertEquals("\u7075\u6c14\u4e0d\u8db3", boxText());
        closeBoxes();
    }

    @Test
    public void e_j09FightTheBoar() throws Exception {
        Player hero = Game.player;
        Unit boar = SceneObjectManager.getInstance().findObject(BOAR);
        // Full health, so the first loss can only come from the boar's blow.
        hero.hp = hero.maxHp;
        boolean hurt = false;
        Game.canvas.keyPressed(RIGHT);
        // Walks right until within 30 pixels of the boar by Manhattan distance, up to 120 frames.
        for (int i = 0; i < 120 && Math.abs(boar.x - hero.x) + Math.abs(boar.y - hero.y) > 30; i++) {
            Emulator.frames(1);
        }
        Game.canvas.keyReleased(RIGHT);
        // Stands still for up to 100 frames awaiting the first blow; hurt stays true for the later
        // assertion.
        for (int i = 0; i < 100 && !hurt; i++) {
            Emulator.frames(1);
            hurt = hero.hp < hero.maxHp;
        }
        // Health is read right after the first blow and again 3 frames later; equal values mean
        // the blow was applied once.
        int hit = hero.hp;
        Emulator.frames(3);
        assertEquals("one attack hits once", hit, hero.hp);
        face(boar);
        // Kept in static fields for f_, which runs next in name order.
        money = hero.getMoney();
        exp = hero.exp;
        potions = hero.getItemAmount((short) 9);
        collecting = QuestRegistry.getQuest(0).pending;
        hero.dropRate = 100;                     // the drop roll always passes
        boar.template.dropChance = -1;           // and so does the gold roll
        int hp = boar.hp;
        Game.canvas.keyPressed(FIRE);
        // Attacks with FIRE held until the boar reaches action state 7, turning to it again every
        // 20 frames (i = 19, 39, ...) in case it has moved.
        for (int i = 0; i < 200 && boar.actionState != 7; i++) {
            Emulator.frames(1);
            if (i % 20 == 19) {
                face(boar);
            }
        }
        Game.canvas.keyReleased(FIRE);
        assertTrue("the boar hits back", hurt);
        assertEquals("the boar falls", 7, boar.actionState);
        // Once fallen, the boar must leave the object manager within 40 frames.
        for (int i = 0; i < 40 && SceneObjectManager.getInstance().findObject(BOAR) != null; i++) {
            Emulator.frames(1);
        }
        assertNull(SceneObjectManager.getInstance().findObject(BOAR));
        assertTrue(hp > 0);
    }

    @Test
    public void f_j11DropMoneyAndExp() throws Exception {
        Player hero = Game.player;
        // effectCount is read from the map's private field; it drops to 0 once the flying drop has
        // reached the hero.
        for (int i = 0; i < 100 && Emulator.getInt(Game.map, "effectCount") > 0; i++) {
            Emulator.frames(1);
        }
        assertEquals("the drop has flown to the hero", 0, Emulator.getInt(Game.map, "effectCount"));
        // a second potion completes the collect quest, which takes both
        int handedIn = collecting && !QuestRegistry.getQuest(0).pending ? 2 : 0;
        // Example: with 1 potion before, the drop makes 2 and the quest takes both, so 0 + 2
        // handed in equals 1 + 1; without a hand-in the count simply rises by one.
        assertEquals(potions + 1, hero.getItemAmount((short) 9) + handedIn);
        // The gold roll was forced to pass in e_, so exactly 900 more is expected.
        assertEquals(money + 900, hero.getMoney());
        assertTrue(hero.exp > exp);
        closeBoxes();
    }

    @Test
    public void g_j30DeathConfirmRevivesOrLeaves() throws Exception {
        Player hero = Game.player;
        closeBoxes();
        // Setting health to 0 directly is enough for the scene to open the box within 3 frames.
        hero.hp = 0;
        Emulator.frames(3);
        Dialog box = Game.scene.dialogController;
        assertTrue(box.isActive());
        // The box must carry reserved value 109 each time the hero dies.
        assertEquals(109, box.reserved);
        // FIRE on the first choice revives the hero at full health.
        next();
        assertFalse(box.isActive());
        assertEquals("revived", hero.maxHp, hero.hp);
        Emulator.frames(5);
        hero.hp = 0;
        Emulator.frames(3);
        assertEquals(109, box.reserved);
        Emulator.frames(8);
        // DOWN moves to the other choice and FIRE takes it, leaving play; Emulator.title()
        // follows.
        Emulator.keys(DOWN, FIRE);
        Emulator.title();
    }

    @Test
    public void h_j33TheEndingFromTheVillager() throws Exception {
        newGame();
        // TALKS at 2 puts the villager's script on the branch after both earlier talks, which
        // offers the ending.
        Game.setVar(TALKS, 2);                   // talked to him twice
        hold(UP, 45);
        Emulator.keys(FIRE);
        // Presses on, at most 10 times, until the dialog's private state field reads 4, then takes
        // the second choice with DOWN and FIRE.
        for (int i = 0; i < 10 && Emulator.getInt(Game.scene.dialogController, "state") != 4; i++) {
            next();
        }
        Emulator.frames(8);
        Emulator.keys(DOWN, FIRE);
        assertTrue("the credits roll", Game.scene.endingMode);
        Emulator.frames(20);
        // BACK held for 3 frames leaves the credits.
        hold(BACK, 3);
        assertFalse(Game.scene.endingMode);
        Emulator.title();
    }

    @Test
    public void fa_expThresholdsLevelUp() throws Exception {
        Player hero = Game.player;
        int level = hero.getLevel();
        // Adds one exp short of expToLevel, so the level must not change.
        hero.addExp((int) (hero.expToLevel - hero.exp - 1));
        assertEquals(level, hero.getLevel());
        hero.hp = 1;
        // displayedExp is set to the current exp so that its reset to 0 on level-up can be seen.
        Game.scene.displayedExp = (int) hero.exp;
        hero.addExp(1);
        assertEquals(level + 1, hero.getLevel());
        assertEquals(0, hero.exp);
        assertEquals("the HUD counts up again", 0, Game.scene.displayedExp);
        assertEquals("a level-up fills health", hero.maxHp, hero.hp);
        // one gain passes two thresholds (180 x level squared each) and keeps the rest
        int next = 180 * (level + 1) * (level + 1);
        assertEquals(next, hero.expToLevel);
        // Example, starting at level 1: the threshold at level 2 is 720 and at level 3 is 1620, so
        // adding 720 + 1620 + 5 ends at level 4 with 5 exp left and 2880 to go.
        hero.addExp(next + 180 * (level + 2) * (level + 2) + 5);
        assertEquals(level + 3, hero.getLevel());
        assertEquals(5, hero.exp);
        assertEquals(180 * (level + 3) * (level + 3), hero.expToLevel);
        closeBoxes();
    }

    @Test
    public void fb_damageRoll() {
        // A separate Player, so the hero's stats stay as they are.
        Player p = new Player();
        p.attack = 40;
        p.critical = -50;                        // critical / 5 + 10 = 0 %: never critical
        p.actionState = 2;
        assertEquals(40, p.rollDamage());
        // Slot 0's strike: 40 x 1.5 = 60.
        p.actionState = 6;
        assertEquals("slot 0 strikes 1.5 times", 60, p.rollDamage());
        p.frame = 2;
        assertEquals("the third step doubles instead", 80, p.rollDamage());
        p.critical = 450;                        // 100 %
        // At 450 / 5 + 10 = 100 % every roll is critical, which the result marks by setting the
        // sign bit over the 80 damage.
        assertEquals(80 | 0x80000000, p.rollDamage());
    }

    @Test
    public void fc_scriptConditions() {
        Game.setVar("k", 3);
        // Type 1 reads the game variable named by the operands, here k, which was set to 3 just
        // above.
        assertEquals(3, condition(1, new byte[] {0, 1, 'k'}));
        // Type 0 yields the number held in its four operand bytes, 7.
        assertEquals(7, condition(0, new byte[] {0, 0, 0, 7}));
        int level = Game.player.getLevel();
        // Type 10 with 11 is met (1) at the hero's own level and not at the next; the (byte) casts
        // hold only for levels and counts up to 127.
        assertEquals(1, condition(10, new byte[] {11, 0, 0, 0, (byte) level}));
        assertEquals(0, condition(10, new byte[] {11, 0, 0, 0, (byte) (level + 1)}));
        assertEquals("other thresholds are never met", 0, condition(10, new byte[] {12, 0, 0, 0, 0}));
        int potions = Game.player.getItemAmount((short) 9);
        // Type 6 checks the count of item 9: met at the held count, not at one more.
        assertEquals(1, condition(6, new byte[] {0, 9, (byte) potions}));
        assertEquals(0, condition(6, new byte[] {0, 9, (byte) (potions + 1)}));
    }

    @Test
    public void fd_elevenTriggerEntries() {
        Unit villager = SceneObjectManager.getInstance().findObject("\u6751\u6c11");
        int now = (int) (GameCanvas.time - Game.scene.startTime);
        for (int key = 0; key < 11; key++) {
            // Eleven entries, keys 0 to 10, each with a cooldown of 100000 from the scene's
            // current time; the last one must still be cooling down.
            TriggerScript.recordTrigger(villager, key, now, 100000);
        }
        assertTrue(TriggerScript.isCoolingDown(villager, 10));
        // Clears the shared trigger table so the entries made here do not affect later tests.
        TriggerScript.clearTriggers();
    }

    @Test
    public void i_j07DoorToTheSecondMapAndBack() throws Exception {
        newGame();
        Player hero = Game.player;
        // Right to x 200, up to y 95 or less, then right again over the fire tile into the east
        // door.
        Game.canvas.keyPressed(RIGHT);
        for (int i = 0; i < 60 && hero.x < 200; i++) {
            Emulator.frames(1);
        }
        Game.canvas.keyReleased(RIGHT);
        Game.canvas.keyPressed(UP);
        for (int i = 0; i < 60 && hero.y > 95; i++) {
            Emulator.frames(1);
        }
        Game.canvas.keyReleased(UP);
        // east over the fire tile into the door in the east wall
        Game.canvas.keyPressed(RIGHT);
        // Holds RIGHT until the map id changes from 1, up to 80 frames.
        for (int i = 0; i < 80 && Game.map.mapId == 1; i++) {
            Emulator.frames(1);
        }
        Game.canvas.keyReleased(RIGHT);
        assertEquals(2, Game.map.mapId);
        assertTrue("the loading screen shows", SplashScreen.repainting);
        assertNull("map 1's foes leave with the hero", SceneObjectManager.getInstance().findObject(BOAR));
        // Waits up to 40 frames for the map-change script to end; the loading screen must be gone
        // by then.
        for (int i = 0; i < 40 && Game.script != null; i++) {
            Emulator.frames(1);
        }
        assertFalse(SplashScreen.repainting);
        assertTrue("beside the door in the west wall: " + hero.x, hero.x < 48 && hero.y == 152);
        Game.canvas.keyPressed(LEFT);
        for (int i = 0; i < 40 && Game.map.mapId == 2; i++) {
            Emulator.frames(1);
        }
        Game.canvas.keyReleased(LEFT);
        for (int i = 0; i < 40 && Game.script != null; i++) {
            Emulator.frames(1);
        }
        assertEquals(1, Game.map.mapId);
        assertTrue("beside the door: " + hero.x, hero.x > 256 && hero.y == 88);
        // Back on map 1, the boar is found again and active.
        assertTrue(SceneObjectManager.getInstance().findObject(BOAR).active);
    }

    private static int condition(int type, byte[] operands) {
        // Builds a condition of the given type, loads its operands from the raw bytes and returns
        // its evaluation.
        Condition c = new Condition(type);
        c.load(new DataReader(operands));
        return c.evaluate();
    }

    /** Turns the hero toward the unit (one step). */
    private static void face(Unit unit) throws Exception {
        Player hero = Game.player;
        int dx = unit.x - hero.x, dy = unit.y - hero.y;
        // Presses one arrow along the longer axis, with ties going vertical; for example, dx -10
        // and dy 5 give LEFT.
        Emulator.keys(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? LEFT : RIGHT) : (dy < 0 ? UP : DOWN));
    }

    private static void closeBoxes() throws Exception {
        // At most 10 presses, so a box that never closes fails a later assertion instead of
        // hanging.
        for (int i = 0; i < 10 && Game.scene.dialogController.isActive(); i++) {
            next();
        }
    }

    /** A new game from the title, in play once the start script has run. */
    private static void newGame() throws Exception {
        // After FIRE at the title, waits up to 200 frames until a player exists and no script
        // runs, then checks that the scene is the top screen.
        Emulator.start();
        Emulator.keys(FIRE);
        for (int i = 0; i < 200 && (Game.player == null || Game.script != null); i++) {
            Emulator.frames(1);
        }
        assertNotNull(Game.player);
        assertSame(Game.scene, Emulator.top());
    }

    /** Holds the key for the frames (the hero polls KeyState), then lets it go. */
    private static void hold(int key, int frames) throws Exception {
        Game.canvas.keyPressed(key);
        Emulator.frames(frames);
        Game.canvas.keyReleased(key);
        // The 2 frames after release let the game see the key go up before the next step.
        Emulator.frames(2);
    }

    /** Closes the talk lines and boxes until the script has ended. */
    private static void talkThrough() throws Exception {
        // Up to 20 presses while a script runs, the talk line is open or a box is active; the
        // script must then be gone.
        for (int i = 0; i < 20 && (Game.script != null || Emulator.getBoolean(Game.scene, "talkOpen")
                || Game.scene.dialogController.isActive()); i++) {
            next();
        }
        assertNull(Game.script);
    }

    private static void next() throws Exception {
        // 8 frames pass before each FIRE press.
        Emulator.frames(8);
        Emulator.keys(FIRE);
    }

    private static String boxText() throws Exception {
        // Reads the dialog's private text field; the result is null when it holds no text.
        char[] text = (char[]) Emulator.get(Game.scene.dialogController, "text");
        return text == null ? null : new String(text);
    }
}
