package com.fs.arpg;

/**
 * Map from short keys to objects, kept sorted by key, that can also be walked by position
 * (0..size-1). Removing an entry moves the later ones down by one.
 */
public final class IndexedList {

    private short[] keys;

    private Object[] values;

    private int count;

    public IndexedList() {
        this(10);
    }

    public IndexedList(int capacity) {
        if (capacity < 1) {
            capacity = 1;
        }
        this.keys = new short[capacity];
        this.values = new Object[capacity];
    }

    /** Position of key, or -(insertion point) - 1 when absent. */
    private int indexOf(short key) {
        int low = 0;
        int high = this.count - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            short k = this.keys[mid];
            if (k < key) {
                low = mid + 1;
            } else if (k > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -(low + 1);
    }

    /** Adds the entry, or replaces the value of a key already present. */
    public final void put(short key, Object value) {
        int i = indexOf(key);
        if (i >= 0) {
            this.values[i] = value;
            return;
        }
        i = -i - 1;
        if (this.count == this.keys.length) {
            int size = this.count << 1;
            short[] k = new short[size];
            Object[] v = new Object[size];
            System.arraycopy(this.keys, 0, k, 0, this.count);
            System.arraycopy(this.values, 0, v, 0, this.count);
            this.keys = k;
            this.values = v;
        }
        System.arraycopy(this.keys, i, this.keys, i + 1, this.count - i);
        System.arraycopy(this.values, i, this.values, i + 1, this.count - i);
        this.keys[i] = key;
        this.values[i] = value;
        this.count++;
    }

    /** The value of key, or null. */
    public final Object get(short key) {
        int i = indexOf(key);
        return i >= 0 ? this.values[i] : null;
    }

    public final Object valueAt(int index) {
        return this.values[index];
    }

    public final short keyAt(int index) {
        return this.keys[index];
    }

    /** Removes the entry of key; an absent key is ignored. */
    public final void remove(short key) {
        int i = indexOf(key);
        if (i < 0) {
            return;
        }
        this.count--;
        System.arraycopy(this.keys, i + 1, this.keys, i, this.count - i);
        System.arraycopy(this.values, i + 1, this.values, i, this.count - i);
        this.values[this.count] = null;
    }

    public final int size() {
        return this.count;
    }

    public final void clear() {
        for (int i = 0; i < this.count; i++) {
            this.values[i] = null;
        }
        this.count = 0;
    }
}
