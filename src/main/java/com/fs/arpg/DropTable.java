/*
 * Reads a drop list into three parallel arrays indexed alike, holding item id, weight and count
 * per entry, after a signed count byte.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

public final class DropTable {

    short[] weights;
    short[] counts;
    short[] itemIds;
    private int size; // 长度

    public final void readFrom(DataInputStream dataIn) throws IOException {
        this.size = dataIn.readByte();
        this.itemIds = new short[this.size];
        this.weights = new short[this.size];
        this.counts = new short[this.size];
        for (int i = 0; i < this.size; ++i) {
            // Ids are kept one above the streamed value: 4 becomes 5.
            this.itemIds[i] = (short) (dataIn.readShort() + 1);
            SceneObjectManager.getInstance().getRoleInfo(itemIds[i]);
            this.weights[i] = dataIn.readShort();
            this.counts[i] = dataIn.readShort();
        }
    }
}
