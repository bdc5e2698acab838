package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Operand of trigger action 12: clones of unit templates placed around the spawner, or around the
 * hero when both offsets are at most -1000.
 * Layout: u8 count, then count x (short spriteId, short offsetX, short offsetY).
 */
public final class SpawnSpec {
    short[] spriteIds = new short[0];
    int[] offsetsX = new int[0];
    int[] offsetsY = new int[0];

    public final void load(DataInputStream stream) throws IOException {
        int count = stream.read();
        if (count < 0) {
            count = 0;
        }
        this.spriteIds = new short[count];
        this.offsetsX = new int[count];
        this.offsetsY = new int[count];
        for (int i = 0; i < count; i++) {
            this.spriteIds[i] = stream.readShort();
            this.offsetsX[i] = stream.readShort();
            this.offsetsY[i] = stream.readShort();
        }
    }
}
