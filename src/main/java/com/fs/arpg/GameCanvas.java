package com.fs.arpg;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen 240x320 canvas. Its thread runs the frame loop: clocks, keys, update of the
 * screen list, repaint. The screen list is a stack of Components: each frame the screens from the
 * topmost fullScreen one upward are updated (bottom to top), the topmost one gets the keys, and
 * drawing starts at the topmost screen that covers the screen (fullScreen or visible). When
 * keepRunning turns false the loop ends and the MIDlet is destroyed.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /** Milliseconds per frame (about 12 frames per second). */
    private static final int FRAME_MS = 80;

    /** Wall clock in milliseconds, read once per frame. */
    static long currentTime;

    /** Game time in tenths of a second (stops while suspended). */
    static long time;

    /** Game time in milliseconds, as an int (stops while suspended). */
    static int frameTime;

    /** Frame counter. */
    static int tick;

    /** The screen rectangle, for the sprites' visibility test. */
    static Rect screenBounds = new Rect();

    /** Owner given to effects a script creates. */
    static AnimSprite effectOwner;

    /** Id given to effects a trigger creates. */
    static int idCounter;

    /** Sound effects switch (script opcode 38). */
    static boolean soundEnabled = true;

    /** The screen stack, bottom first. */
    private static final Vector screens = new Vector();

    /**
     * Held by a frame's update and by paint: the host paints on its own thread, and a paint in
     * the middle of a frame could find a screen on top that the frame has not finished (the title
     * before its loading screen covers it).
     */
    static final Object lock = new Object();

    /** 0 while shown; 1 while hidden (paint and update are skipped). */
    int state;

    /** The loop runs while true. */
    boolean keepRunning = true;

    private Thread thread;

    private long startMillis;

    /** Game time excluded while suspended, and the moment the suspension began. */
    private long pausedMillis;
    private long suspendedAt;
    private boolean suspended;

    /** Key events from the event thread, handled by the loop: code, and press (true) or release. */
    private final int[] keyCodes = new int[32];
    private final boolean[] keyDown = new boolean[32];
    private int keyCount;

    /** The loop's copies of a batch of key events, and the releases applied after the update. */
    private final int[] codes = new int[32];
    private final boolean[] down = new boolean[32];
    private final int[] released = new int[32];

    static {
        screenBounds.setBounds(0, 0, 240, 320);
    }

    public GameCanvas() {
        setFullScreenMode(true);
    }

    /** Starts the frame loop once. */
    final void start() {
        if (this.thread == null) {
            this.startMillis = System.currentTimeMillis();
            updateClocks();
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    public final void run() {
        while (this.keepRunning) {
            long frameStart = System.currentTimeMillis();
            updateClocks();
            tick++;
            if (this.state == 0) {
                try {
                    synchronized (lock) {
                        frame();
                    }
                } catch (RuntimeException e) {
                    // a failing frame is reported and the loop goes on with the next one
                    e.printStackTrace();
                }
                repaint();
                serviceRepaints();
            }
            long rest = FRAME_MS - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
            }
        }
        MusicPlayer.getInstance().release();
        Game.midlet.notifyDestroyed();
    }

    /**
     * Hands the queued keys to the top screen and updates the screens. Presses set their bit
     * before the screens update; releases clear theirs after, so a press and release within one
     * frame is still seen by polling code.
     */
    private void frame() {
        KeyState keys = KeyState.getInstance();
        int count;
        synchronized (this.keyCodes) {
            count = this.keyCount;
            System.arraycopy(this.keyCodes, 0, this.codes, 0, count);
            System.arraycopy(this.keyDown, 0, this.down, 0, count);
            this.keyCount = 0;
        }
        int releasedCount = 0;
        try {
            for (int i = 0; i < count; i++) {
                int code = this.codes[i];
                Component top = topScreen();
                if (this.down[i]) {
                    // a new press of a key released earlier in this batch keeps it held
                    for (int j = 0; j < releasedCount; j++) {
                        if (this.released[j] == code) {
                            this.released[j] = this.released[--releasedCount];
                            break;
                        }
                    }
                    keys.keyPressed(code);
                    if (top != null) {
                        top.onPress(code);
                    }
                } else {
                    this.released[releasedCount++] = code;
                    if (top != null) {
                        top.onRelease(code);
                    }
                }
            }
            // screens beneath the topmost full screen are frozen
            Component[] list = snapshot();
            int first = 0;
            for (int i = list.length - 1; i > 0; i--) {
                if (list[i].fullScreen) {
                    first = i;
                    break;
                }
            }
            for (int i = first; i < list.length; i++) {
                try {
                    list[i].update();
                } catch (RuntimeException e) {
                    // one failing screen does not stop the others
                    e.printStackTrace();
                }
            }
        } finally {
            for (int i = 0; i < releasedCount; i++) {
                keys.keyReleased(this.released[i]);
            }
        }
    }

    private void updateClocks() {
        long now = System.currentTimeMillis();
        currentTime = now;
        if (!this.suspended) {
            long elapsed = now - this.startMillis - this.pausedMillis;
            frameTime = (int) elapsed;
            time = elapsed / 100;
        }
    }

    /** Freezes the game clocks (time, frameTime) while a tutorial drives the menu. */
    public final void suspend() {
        if (!this.suspended) {
            this.suspended = true;
            this.suspendedAt = System.currentTimeMillis();
        }
    }

    /** Lets the game clocks run again from where suspend stopped them. */
    public final void resume() {
        if (this.suspended) {
            this.pausedMillis += System.currentTimeMillis() - this.suspendedAt;
            this.suspended = false;
        }
    }

    protected final void paint(Graphics g) {
        synchronized (lock) {
            Component[] list = snapshot();
            int first = 0;
            for (int i = list.length - 1; i >= 0; i--) {
                if (list[i].fullScreen || list[i].visible) {
                    first = i;
                    break;
                }
            }
            if (list.length == 0 || !(list[first].fullScreen || list[first].visible)) {
                g.setClip(0, 0, getWidth(), getHeight());
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            for (int i = first; i < list.length; i++) {
                g.setClip(0, 0, 240, 320);
                list[i].draw(g);
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        queueKey(normalize(keyCode), true);
    }

    protected final void keyReleased(int keyCode) {
        queueKey(normalize(keyCode), false);
    }

    protected final void hideNotify() {
        this.state = 1;
    }

    protected final void showNotify() {
        this.state = 0;
    }

    private void queueKey(int keyCode, boolean down) {
        synchronized (this.keyCodes) {
            if (this.keyCount < this.keyCodes.length) {
                this.keyCodes[this.keyCount] = keyCode;
                this.keyDown[this.keyCount] = down;
                this.keyCount++;
            }
        }
    }

    /**
     * The code expects -1..-5 for up, down, left, right and fire. A device that sends other codes
     * for these has them mapped through its game actions; soft keys and digits pass unchanged.
     */
    private int normalize(int keyCode) {
        if (keyCode >= -7 && keyCode <= -1 || keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9
                || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return keyCode;
        }
        switch (action) {
            case UP:
                return -1;
            case DOWN:
                return -2;
            case LEFT:
                return -3;
            case RIGHT:
                return -4;
            case FIRE:
                return -5;
            default:
                return keyCode;
        }
    }

    private static Component topScreen() {
        synchronized (screens) {
            return screens.isEmpty() ? null : (Component) screens.lastElement();
        }
    }

    private static Component[] snapshot() {
        synchronized (screens) {
            Component[] list = new Component[screens.size()];
            screens.copyInto(list);
            return list;
        }
    }

    /** Puts the screen on top of the stack; it gets the keys and is drawn over the others. */
    public static void pushScreen(Component screen) {
        synchronized (screens) {
            screens.removeElement(screen);
            screens.addElement(screen);
        }
    }

    /** Takes the top screen off the stack. */
    public static void popScreen() {
        synchronized (screens) {
            if (!screens.isEmpty()) {
                screens.removeElementAt(screens.size() - 1);
            }
        }
    }

    /**
     * Drops the screens beneath the topmost full-screen one (the screen that calls it, e.g. the
     * title while its loading screen is on top), such as a scene left from an earlier game.
     */
    public static void dropCoveredScreens() {
        synchronized (screens) {
            for (int i = screens.size() - 1; i > 0; i--) {
                if (((Component) screens.elementAt(i)).fullScreen) {
                    while (i > 0) {
                        screens.removeElementAt(0);
                        i--;
                    }
                    return;
                }
            }
        }
    }

    public static void enableSound() {
        soundEnabled = true;
    }

    public static void disableSound() {
        soundEnabled = false;
    }
}
