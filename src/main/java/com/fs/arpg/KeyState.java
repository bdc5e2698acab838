package com.fs.arpg;

import javax.microedition.lcdui.Canvas;

/**
 * Which keys are held, one bit per key index: 0-9 the digit keys, 10 left, 11 up, 12 right,
 * 13 down, 14 fire, 15 '*', 16 '#', 17 left soft key, 18 right soft key. The canvas sets a bit on
 * press and clears it on release; code that handles a press zeroes pending so a held key is not
 * read again.
 */
public final class KeyState {

    private static KeyState instance;

    /** Bit i is set while key index i is down (and not yet swallowed). */
    public int pending;

    public static KeyState getInstance() {
        if (instance == null) {
            instance = new KeyState();
        }
        return instance;
    }

    private KeyState() {
    }

    public final boolean isPressed(int index) {
        return (this.pending & (1 << index)) != 0;
    }

    /**
     * Key index of a raw key code (Canvas.KEY_NUM0..9, -1 up, -2 down, -3 left, -4 right,
     * -5 fire, -6/-7 soft keys), or -1 for a code without one.
     */
    public static int indexOf(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return keyCode - Canvas.KEY_NUM0;
        }
        switch (keyCode) {
            case -3:
                return 10;
            case -1:
                return 11;
            case -4:
                return 12;
            case -2:
                return 13;
            case -5:
                return 14;
            case Canvas.KEY_STAR:
                return 15;
            case Canvas.KEY_POUND:
                return 16;
            case -6:
                return 17;
            case -7:
                return 18;
            default:
                return -1;
        }
    }

    public final void keyPressed(int keyCode) {
        int index = indexOf(keyCode);
        if (index >= 0) {
            this.pending |= 1 << index;
        }
    }

    public final void keyReleased(int keyCode) {
        int index = indexOf(keyCode);
        if (index >= 0) {
            this.pending &= ~(1 << index);
        }
    }

    public final void clear() {
        this.pending = 0;
    }
}
