package com.fs.arpg;

import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * The animation sets: their image sources (ImageSet, read once from /anim.dat) and their frame
 * tables (AnimationData, read from /anim<setId>.dat when a sprite first needs them and shared
 * while they are active).
 *
 * /anim.dat (big-endian, DataInputStream):
 *   short setCount
 *   setCount x {
 *     short setId                      the set's name is its id in decimal
 *     bool  single
 *     single: short imageId, UTF path  ("" = the image of imageId in ImageCache)
 *     else:   u8 n, n x (short imageId, UTF path), images stacked top to bottom
 *   }
 */
public final class AnimationCache {
    private static AnimationCache instance;

    /** ImageSet by set name. */
    Hashtable entries = new Hashtable();
    /** ImageSet by set id. */
    IndexedList sets = new IndexedList(64);
    /** Loaded AnimationData by set name. */
    Hashtable loadedData = new Hashtable();

    private AnimationCache() {
        DataInputStream in = null;
        try {
            in = GraphicsUtil.openStream("/anim.dat");
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                short id = in.readShort();
                ImageSet set = new ImageSet();
                set.name = String.valueOf(id);
                set.singleImage = in.readBoolean();
                if (set.singleImage) {
                    set.imageId = in.readShort();
                    set.imagePath = pathOrNull(in.readUTF());
                } else {
                    int n = in.read() & 0xFF;
                    set.imageIds = new short[n];
                    set.imagePaths = new String[n];
                    for (int j = 0; j < n; j++) {
                        set.imageIds[j] = in.readShort();
                        set.imagePaths[j] = pathOrNull(in.readUTF());
                    }
                }
                this.entries.put(set.name, set);
                this.sets.put(id, set);
            }
        } catch (Exception e) {
            System.out.println("animation sets: " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private static String pathOrNull(String path) {
        return path.length() == 0 ? null : path;
    }

    public static AnimationCache getInstance() {
        if (instance == null) {
            instance = new AnimationCache();
        }
        return instance;
    }

    /**
     * Gives the sprite the frames and images of set setId. The caller then picks the animation
     * (animId) and restarts it.
     */
    public final void register(short setId, AnimSprite s) {
        ImageSet set = (ImageSet) this.sets.get(setId);
        if (set == null) {
            System.out.println("no animation set " + setId);
            return;
        }
        AnimationData data = (AnimationData) this.loadedData.get(set.name);
        if (data == null) {
            DataInputStream in = null;
            try {
                in = GraphicsUtil.openStream("/anim" + setId + ".dat");
                data = AnimationData.read(in, set.name);
            } catch (Exception e) {
                System.out.println("animation set " + setId + ": " + e);
                return;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }
            this.loadedData.put(set.name, data);
        }
        if (s.frames != data) {
            s.frames = data;
            // imagesLoaded marks stacked images as loaded; a new set loads its own.
            s.imagesLoaded = false;
            set.loadInto(s);
        }
    }

    /** Drops the shared frames of a set; the next register reads them again. */
    public final void release(AnimationData data) {
        if (data != null) {
            this.loadedData.remove(data.name);
        }
    }

    /** Drops every shared frame table except the hero's (scene change). */
    public static void releaseUnused() {
        AnimationCache cache = getInstance();
        AnimationData kept = Game.player != null ? ((AnimSprite) Game.player).frames : null;
        cache.loadedData.clear();
        if (kept != null) {
            cache.loadedData.put(kept.name, kept);
        }
    }
}
