package com.fs.arpg;

/**
 * Big-endian reader over a byte array, reading what DataOutputStream writes. One instance is
 * often shared and pointed at new data with reset; position may be saved and restored around a
 * nested read.
 */
public final class DataReader {

    private byte[] data;

    /** Index of the next byte to read. */
    public int position;

    public DataReader() {
    }

    public DataReader(byte[] data) {
        this.data = data;
    }

    /** Reads data from its first byte on. */
    public final void reset(byte[] data) {
        this.data = data;
        this.position = 0;
    }

    public final void skip(int n) {
        this.position += n;
    }

    public final byte readByte() {
        return this.data[this.position++];
    }

    public final boolean readBoolean() {
        return this.data[this.position++] != 0;
    }

    public final short readShort() {
        byte[] b = this.data;
        int p = this.position;
        this.position = p + 2;
        return (short) (((b[p] & 0xFF) << 8) | (b[p + 1] & 0xFF));
    }

    public final int readInt() {
        byte[] b = this.data;
        int p = this.position;
        this.position = p + 4;
        return ((b[p] & 0xFF) << 24) | ((b[p + 1] & 0xFF) << 16) | ((b[p + 2] & 0xFF) << 8)
                | (b[p + 3] & 0xFF);
    }

    /**
     * A string as DataOutputStream.writeUTF stores it: an unsigned short byte length, then
     * modified UTF-8.
     */
    public final String readString() {
        int len = readShort() & 0xFFFF;
        byte[] b = this.data;
        int p = this.position;
        int end = p + len;
        if (end > b.length) {
            throw new ArrayIndexOutOfBoundsException(end);
        }
        char[] chars = new char[len];
        int n = 0;
        while (p < end) {
            int c = b[p++] & 0xFF;
            if (c < 0x80) {
                chars[n++] = (char) c;
            } else if ((c & 0xE0) == 0xC0) {
                chars[n++] = (char) (((c & 0x1F) << 6) | (b[p++] & 0x3F));
            } else {
                chars[n++] = (char) (((c & 0x0F) << 12) | ((b[p] & 0x3F) << 6) | (b[p + 1] & 0x3F));
                p += 2;
            }
        }
        this.position = end;
        return new String(chars, 0, n);
    }
}
