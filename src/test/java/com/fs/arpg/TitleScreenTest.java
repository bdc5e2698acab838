/*
 * Drives the title menu of the running MIDlet by sending key codes to the canvas, and reads or
 * sets the menu's private fields through the Emulator helpers. Emulator.start() does not move the
 * cursor back to the first row, so each test begins on whatever row the previous one left
 * selected. The tests run in name order. j7 is the only one that writes a save, and the cursor's
 * starting row depends on whether a save exists.
 */
package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title screen's jobs (J1, J3-J5, the descriptor's desktop link), by keys sent to the canvas of the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleScreenTest {

    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    @Test
    public void j3VolumePanelChangesTheBars() throws Exception {
        LaunchScreen title = Emulator.start();
        assertEquals("no save: the cursor starts on new game", 0, Emulator.getInt(title, "selectedItem"));
        // From row 0 with no save, two RIGHT presses reach the volume row. There, each LEFT or
        // RIGHT changes the volume by exactly one step, so v becomes v-1 and then v+1.
        Emulator.keys(RIGHT, RIGHT, FIRE);
        assertTrue(Emulator.getBoolean(title, "dialogOpen"));
        int volume = MusicPlayer.getInstance().volume;
        Emulator.keys(LEFT);
        assertEquals(volume - 1, MusicPlayer.getInstance().volume);
        Emulator.keys(RIGHT, RIGHT);
        assertEquals(volume + 1, MusicPlayer.getInstance().volume);
        Emulator.keys(BACK);
        assertFalse(Emulator.getBoolean(title, "dialogOpen"));
    }

    @Test
    public void j4HelpScrollsAndAboutCloses() throws Exception {
        LaunchScreen title = Emulator.start();
        Emulator.keys(RIGHT, FIRE);
        // j3 left the cursor on row 2, so a single RIGHT lands on row 3.
        assertEquals(3, Emulator.getInt(title, "selectedItem"));
        assertTrue(Emulator.getBoolean(title, "dialogOpen"));
        Emulator.frames(10);
        Emulator.keys(DOWN, DOWN);
        // The help page scrolls 16 units per key: two DOWN presses give 32, and one UP brings it
        // back to 16.
        assertEquals(32, Emulator.getInt(title, "scrollOffset"));
        Emulator.keys(UP);
        assertEquals(16, Emulator.getInt(title, "scrollOffset"));
        Emulator.keys(BACK, RIGHT, FIRE);
        assertEquals(4, Emulator.getInt(title, "selectedItem"));
        assertTrue(Emulator.getBoolean(title, "dialogOpen"));
        Emulator.keys(BACK);
        assertFalse(Emulator.getBoolean(title, "dialogOpen"));
        // Moves the cursor four rows back, because the next test begins wherever this one stops.
        Emulator.keys(LEFT, LEFT, LEFT, LEFT);
    }

    @Test
    public void j5DesktopLinkItemAndExitQuestion() throws Exception {
        LaunchScreen title = Emulator.start();
        Emulator.keys(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals("the descriptor's desktop link sits before exit", 6, Emulator.getInt(title, "selectedItem"));
        Emulator.keys(FIRE);
        assertTrue(Emulator.getBoolean(title, "dialogOpen"));
        Emulator.keys(BACK, RIGHT);
        assertEquals(5, Emulator.getInt(title, "selectedItem"));
        // Marking the resources as not loaded makes FIRE behave as if there were no link data. The
        // cursor jumps to row 6 and a question opens, and keepRunning stays true because nothing
        // has quit yet.
        Emulator.set(title, "resourcesLoaded", Boolean.FALSE);
        Emulator.keys(FIRE);
        assertEquals("with no link data, exit asks first", 6, Emulator.getInt(title, "selectedItem"));
        assertTrue(Emulator.getBoolean(title, "dialogOpen"));
        assertTrue(Game.canvas.keepRunning);
        // Restored so that later tests see the link data again.
        Emulator.set(title, "resourcesLoaded", Boolean.TRUE);
        Emulator.keys(BACK, RIGHT, RIGHT);
        assertEquals(0, Emulator.getInt(title, "selectedItem"));
    }

    @Test
    public void j5LinkPageChangesLinkAndReturns() throws Exception {
        LaunchScreen title = Emulator.start();
        Emulator.keys(BACK);
        // BACK on the title opens the link page, and RIGHT and LEFT then step selectedIndex by
        // one.
        assertTrue(Emulator.getBoolean(title, "linkPageOpen"));
        Emulator.keys(RIGHT);
        assertEquals(1, Emulator.getInt(title, "selectedIndex"));
        Emulator.keys(LEFT);
        assertEquals(0, Emulator.getInt(title, "selectedIndex"));
        Emulator.keys(BACK);
        assertFalse(Emulator.getBoolean(title, "linkPageOpen"));
        assertTrue(Game.canvas.keepRunning);
        // a link file of one entry: its page shows that link
        Image[] links = (Image[]) Emulator.get(title, "thumbnails");
        // A one-entry thumbnail array makes the page draw with a single link. The draw call runs
        // while holding GameCanvas.lock, like the other direct screen calls here, and the original
        // array is put back afterwards.
        Emulator.set(title, "thumbnails", new Image[] {links[0]});
        Emulator.keys(BACK);
        synchronized (GameCanvas.lock) {
            title.draw(Image.createImage(240, 320).getGraphics());
        }
        Emulator.keys(BACK);
        Emulator.set(title, "thumbnails", links);
    }

    @Test
    public void j6ContinueWithoutSaveSaysSo() throws Exception {
        LaunchScreen title = Emulator.start();
        Emulator.keys(RIGHT, FIRE);
        Dialog dialog = (Dialog) Emulator.get(title, "dialog");
        assertTrue(dialog.isActive());
        // Continue with no save only shows a message, so the title stays the top screen.
        assertSame(title, Emulator.top());
        Emulator.frames(10);
        Emulator.keys(FIRE, LEFT);
        assertFalse(dialog.isActive());
    }

    @Test
    public void j7NewGameOverASaveAsksThenStartsTheScene() throws Exception {
        // Writing a save and resetting the game makes start() place the cursor on continue, row 1.
        Game.save();
        Game.resetGame();
        LaunchScreen title = Emulator.start();
        assertEquals("a save: the cursor starts on continue", 1, Emulator.getInt(title, "selectedItem"));
        Emulator.keys(LEFT, FIRE);
        Dialog dialog = (Dialog) Emulator.get(title, "dialog");
        assertTrue(dialog.isActive());
        // The reserved field holds 120 for this question, and the save tests check other values of
        // this field for their own prompts.
        assertEquals(120, dialog.reserved);
        Emulator.frames(10);
        // DOWN then FIRE picks the second answer, which declines, so the save data stays in place.
        Emulator.keys(DOWN, FIRE);
        assertFalse("declined", dialog.isActive());
        assertSame(title, Emulator.top());
        assertNotNull(Game.saveData);
        Emulator.keys(FIRE);
        assertTrue(dialog.isActive());
        Emulator.frames(10);
        // Accepting the first answer this time starts the scene.
        Emulator.keys(FIRE);
        assertNotNull(Game.scene);
        assertSame(Game.scene, Emulator.top());
        // the same menu opened again after the new game released its images loads them anew
        synchronized (GameCanvas.lock) {
            GameCanvas.pushScreen(title);
            title.startLoading();
        }
        assertSame(title, Emulator.title());
        // Reopening the menu and calling startLoading again must not add the desktop link row a
        // second time, so the count stays at 7.
        assertEquals("the desktop link row is added once", 7, Emulator.getInt(title, "itemCount"));
        synchronized (GameCanvas.lock) {
            title.draw(Image.createImage(240, 320).getGraphics());
        }
    }
}
