package com.fs.arpg;

/**
 * Memory step the player runs before its role files are (re)loaded and when it dies; it hands
 * the freed objects back to the VM.
 */
public final class ResourceCache {

    private ResourceCache() {
    }

    public static void clear() {
        System.gc();
    }
}
