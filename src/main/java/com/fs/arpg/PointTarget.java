package com.fs.arpg;

/**
 * Operand of trigger action 22: a point the unit attacks. A fixed target with a delay is moved
 * above the hero when it runs; the operand is shared, so later runs see the new point.
 */
public final class PointTarget {
    boolean fixed;
    int delayMs;
    int x;
    int y;
}
