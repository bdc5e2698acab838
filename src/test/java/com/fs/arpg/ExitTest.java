package com.fs.arpg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J6: exit, through the link page in exit mode, ends the MIDlet's loop. */
public class ExitTest {

    @Test
    public void exitEndsTheLoop() throws Exception {
        LaunchScreen title = Emulator.start();
        Emulator.keys(-3, -5);
        assertTrue(Emulator.getBoolean(title, "linkPageOpen"));
        assertTrue(Emulator.getBoolean(title, "exitMode"));
        Emulator.keys(-7);
        assertFalse(Game.canvas.keepRunning);
    }
}
