package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Save and continue (J25, J2, J26) by keys: the system page of the in-game menu saves to the
 * record store, the title's "continue" and the page's "load" read it back. The tests run in
 * name order and share the running MIDlet: the first one makes the save the next ones read.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    private static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, MENU = -6;

    /** The hero, map and achievement points as saved by the first test. */
    private static int savedLevel, savedPotions, savedMap, savedX, savedY, savedPoints;

    @Test
    public void a_j25SaveFromTheSystemPage() throws Exception {
        Emulator.start();
        assertFalse(Game.hasSaveData());
        Emulator.keys(FIRE);
        play();
        Player hero = Game.player;
        hero.gainLevels(2);
        hero.addItem((short) 9, 3);
        QuestRegistry.getQuest(1).pending = true;
        Emulator.frames(70);
        openSystemPage();
        Dialog dialog = Game.scene.dialogController;

        // a story script that waits: the page says so and nothing is saved
        ScriptRunner waiting = new ScriptRunner("npc1.dat");
        waiting.pause();
        Game.script = waiting;
        Emulator.frames(2);
        Emulator.keys(FIRE);
        assertTrue(dialog.isActive());
        assertEquals(new String(StringTable.getInstance().getText((short) 185)),
                new String((char[]) Emulator.get(dialog, "text")));
        assertFalse(Game.hasSaveData());
        Game.script = null;
        Emulator.frames(10);
        Emulator.keys(FIRE);

        Emulator.keys(FIRE);
        assertEquals(10, dialog.reserved);
        Emulator.frames(10);
        Emulator.keys(FIRE);
        assertTrue(Game.hasSaveData());
        savedLevel = hero.getLevel();
        savedPotions = hero.getItem((short) 9).count;
        savedMap = Game.map.mapId;
        savedX = hero.x;
        savedY = hero.y;
        savedPoints = AchievementManager.getInstance().achievementPoints;
        assertEquals(3, savedLevel);
        Emulator.frames(10);
        Emulator.keys(FIRE);
        assertFalse(dialog.isActive());
    }

    @Test
    public void b_j2ContinueFromTheTitle() throws Exception {
        assertTrue("needs the save of the first test", Game.hasSaveData());
        Game.resetGame();
        LaunchScreen title = Emulator.title();
        assertEquals(1, Emulator.getInt(title, "selectedItem"));
        Emulator.keys(FIRE);
        play();
        assertSavedGame();
    }

    @Test
    public void c_j26LoadInPlay() throws Exception {
        Player before = Game.player;
        before.gainLevels(1);
        before.removeItem((short) 9, 1);
        QuestRegistry.getQuest(1).pending = false;
        AchievementManager.getInstance().achievementPoints += 5;
        openSystemPage();
        Emulator.keys(DOWN, FIRE);
        assertEquals(6, Game.scene.dialogController.reserved);
        Emulator.frames(10);
        Emulator.keys(FIRE);
        assertTrue(Game.player != before);
        assertFalse(Game.scene.menuOpen);
        assertSavedGame();
    }

    @Test
    public void d_shortRecordStartsANewGame() throws Exception {
        // cut inside the hero: map and units read, then the record ends
        byte[] data = Game.saveData;
        byte[] cut = new byte[data.length - 700];
        System.arraycopy(data, 0, cut, 0, cut.length);
        RecordStore rs = RecordStore.openRecordStore("save", false);
        rs.setRecord(1, cut, 0, cut.length);
        rs.closeRecordStore();
        Game.resetGame();
        Emulator.title();
        Emulator.keys(FIRE);
        play();
        assertEquals(1, Game.player.getLevel());
        assertSame(Game.scene, Emulator.top());
    }

    @Test
    public void e_scriptsSetAsideOnAMapWithoutAnyAreLoadedBack() throws Exception {
        TileMap map = new TileMap("2");
        map.pushObjects();
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        map.save(new java.io.DataOutputStream(bytes));
        TileMap loaded = new TileMap();
        loaded.load(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        loaded.popObjects();
        assertNotNull(loaded.objects);
        assertEquals(null, loaded.getObject(40, 152));
    }

    /** Waits until the hero is in play and no story script runs. */
    private static void play() throws Exception {
        for (int i = 0; i < 100 && (Game.player == null || Game.script != null); i++) {
            Emulator.frames(2);
        }
        assertNotNull(Game.player);
        assertSame(Game.scene, Emulator.top());
    }

    /** Menu key, tab bar left from page 0 to the system page, into its option list. */
    private static void openSystemPage() throws Exception {
        Emulator.keys(MENU);
        Emulator.frames(20);
        Emulator.keys(LEFT, FIRE);
        Emulator.frames(10);
        Emulator.keys(UP);
    }

    private static void assertSavedGame() {
        Player hero = Game.player;
        assertEquals(savedMap, Game.map.mapId);
        assertEquals(savedLevel, hero.getLevel());
        assertEquals(savedPotions, hero.getItem((short) 9).count);
        assertEquals(savedX, hero.x);
        assertEquals(savedY, hero.y);
        assertEquals(savedPoints, AchievementManager.getInstance().achievementPoints);
        assertTrue(QuestRegistry.getQuest(1).pending);
        assertNotNull(SceneObjectManager.getInstance().findObject("\u91ce\u732a"));
    }
}
