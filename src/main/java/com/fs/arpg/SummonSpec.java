package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Operand of trigger action 11: effects fired by the unit, each from a role profile and placed
 * by offsets along and across the unit's direction.
 * Layout: u8 count, then count x (short roleId, short sideOffset, short forwardOffset).
 */
public final class SummonSpec {
    /** Role ids of the effect profiles; null when there are none. */
    short[] roleIds;
    int[] sideOffsets;
    int[] forwardOffsets;

    public final void load(DataInputStream stream) throws IOException {
        int count = stream.read();
        if (count <= 0) {
            return;
        }
        this.roleIds = new short[count];
        this.sideOffsets = new int[count];
        this.forwardOffsets = new int[count];
        for (int i = 0; i < count; i++) {
            this.roleIds[i] = stream.readShort();
            this.sideOffsets[i] = stream.readShort();
            this.forwardOffsets[i] = stream.readShort();
        }
    }
}
