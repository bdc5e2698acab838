package com.fs.arpg;

/**
 * Wander steps of a unit template: how far a unit probes in each direction when it picks a new
 * one. A step of 0 closes that direction.
 */
public final class MoveTable {
    /** 1: units of this template keep their images when they die. */
    int kind;
    int[] steps = {16, 16, 16, 16};

    public final int lookup(int direction) {
        if (direction < 0 || direction >= this.steps.length) {
            return 0;
        }
        return this.steps[direction];
    }
}
