package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * Base UI element. Its update and key hooks do nothing unless a subclass overrides them.
 */
public abstract class Component {
    boolean visible;
    boolean enabled;
    /** Covers the whole screen: the canvas draws nothing beneath it. */
    boolean fullScreen;

    public void update() {
    }

    public abstract void draw(Graphics g);

    public void onPress(int keyCode) {
    }

    public void onRelease(int keyCode) {
    }
}
