package com.fs.arpg;

/**
 * Memory step the player runs before its role files are (re)loaded and when it dies. No cache of
 * the code answers to this name (ImageCache and AnimationCache have their own names where it is
 * called), so it only hands the freed objects back to the VM.
 */
public final class ResourceCache {

    private ResourceCache() {
    }

    public static void clear() {
        System.gc();
    }
}
