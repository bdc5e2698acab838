package com.fs.arpg;

/**
 * Contract of two no-argument callbacks, tick and reset.
 */
public abstract interface Tickable {

    public abstract void tick();

    public abstract void reset();
}
