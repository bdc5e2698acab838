package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frame tables of one animation set, shared by every sprite of the set. A frame is drawn from
 * parts, each a cell (a region of the set's image) placed at an offset with a transform.
 *
 * Read by AnimationCache from /anim<setId>.dat:
 *   short cellCount, cellCount x (short sx, short sy, short w, short h)
 *   u8    animCount, animCount x u8 frameCount
 *   then every frame, animation by animation:
 *     u8    delay (ticks)
 *     u8    partCount, partCount x (short cell, short dx, short dy, u8 transform)
 *                            transform: a Sprite.TRANS_* value (0 none, 2 mirror, ...)
 *     short x, y, w, h       body box relative to the sprite origin (w 0: none)
 *     short x, y, w, h       attack box (w 0: none)
 */
public final class AnimationData {
    /** Set name, the key of the set's ImageSet in AnimationCache.entries. */
    public String name;
    /** First frame of each animation; one more entry than there are animations. */
    public int[] frameStarts;
    /** Delay of each frame in ticks. */
    public int[] delays;
    /** Cell sizes: w, h per cell. */
    public short[] cellSizes;
    /** Cell sources in the (stacked) set image: x, y per cell. */
    public short[] cellSources;

    private int[] partStarts;
    private short[] partCells;
    private short[] partX;
    private short[] partY;
    private byte[] partTransforms;
    /** Per frame: image bounds, body box, attack box, 4 ints each (left, top, right, bottom). */
    private int[] bounds;
    private int[] bodies;
    private int[] attacks;

    static AnimationData read(DataInputStream in, String name) throws IOException {
        AnimationData data = new AnimationData();
        data.name = name;
        int cells = in.readShort();
        data.cellSizes = new short[cells << 1];
        data.cellSources = new short[cells << 1];
        for (int i = 0; i < cells; i++) {
            data.cellSources[i << 1] = in.readShort();
            data.cellSources[(i << 1) + 1] = in.readShort();
            data.cellSizes[i << 1] = in.readShort();
            data.cellSizes[(i << 1) + 1] = in.readShort();
        }
        int anims = in.read() & 0xFF;
        data.frameStarts = new int[anims + 1];
        for (int i = 0; i < anims; i++) {
            data.frameStarts[i + 1] = data.frameStarts[i] + (in.read() & 0xFF);
        }
        int frames = data.frameStarts[anims];
        data.delays = new int[frames];
        data.partStarts = new int[frames + 1];
        data.bounds = new int[frames << 2];
        data.bodies = new int[frames << 2];
        data.attacks = new int[frames << 2];
        short[] cellList = new short[16];
        short[] xList = new short[16];
        short[] yList = new short[16];
        byte[] transformList = new byte[16];
        int parts = 0;
        for (int f = 0; f < frames; f++) {
            data.delays[f] = in.read() & 0xFF;
            int n = in.read() & 0xFF;
            if (parts + n > cellList.length) {
                int size = (parts + n) << 1;
                cellList = grow(cellList, size);
                xList = grow(xList, size);
                yList = grow(yList, size);
                byte[] t = new byte[size];
                System.arraycopy(transformList, 0, t, 0, parts);
                transformList = t;
            }
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            for (int p = 0; p < n; p++) {
                int cell = in.readShort();
                int dx = in.readShort();
                int dy = in.readShort();
                byte transform = in.readByte();
                cellList[parts + p] = (short) cell;
                xList[parts + p] = (short) dx;
                yList[parts + p] = (short) dy;
                transformList[parts + p] = transform;
                int w = data.cellSizes[cell << 1];
                int h = data.cellSizes[(cell << 1) + 1];
                // Transforms 4..7 turn the cell by 90 degrees.
                if (transform >= 4) {
                    int t = w;
                    w = h;
                    h = t;
                }
                if (p == 0 || dx < left) {
                    left = dx;
                }
                if (p == 0 || dy < top) {
                    top = dy;
                }
                if (p == 0 || dx + w > right) {
                    right = dx + w;
                }
                if (p == 0 || dy + h > bottom) {
                    bottom = dy + h;
                }
            }
            parts += n;
            data.partStarts[f + 1] = parts;
            setBox(data.bounds, f, left, top, right - left, bottom - top);
            setBox(data.bodies, f, in.readShort(), in.readShort(), in.readShort(), in.readShort());
            setBox(data.attacks, f, in.readShort(), in.readShort(), in.readShort(), in.readShort());
        }
        data.partCells = grow(cellList, parts);
        data.partX = grow(xList, parts);
        data.partY = grow(yList, parts);
        data.partTransforms = new byte[parts];
        System.arraycopy(transformList, 0, data.partTransforms, 0, parts);
        return data;
    }

    private static short[] grow(short[] a, int size) {
        short[] b = new short[size];
        System.arraycopy(a, 0, b, 0, Math.min(a.length, size));
        return b;
    }

    private static void setBox(int[] boxes, int f, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            x = 0;
            y = 0;
            w = 0;
            h = 0;
        }
        boxes[f << 2] = x;
        boxes[(f << 2) + 1] = y;
        boxes[(f << 2) + 2] = x + w;
        boxes[(f << 2) + 3] = y + h;
    }

    private static void getBox(int[] boxes, int f, Rect r) {
        if (f < 0 || (f << 2) >= boxes.length) {
            r.clear();
            return;
        }
        r.left = boxes[f << 2];
        r.top = boxes[(f << 2) + 1];
        r.right = boxes[(f << 2) + 2];
        r.bottom = boxes[(f << 2) + 3];
    }

    /** Number of frames of animation anim. */
    public final int frameCount(int anim) {
        if (anim < 0 || anim + 1 >= this.frameStarts.length) {
            return 0;
        }
        return this.frameStarts[anim + 1] - this.frameStarts[anim];
    }

    private int index(int anim, int frame) {
        if (anim < 0 || anim + 1 >= this.frameStarts.length) {
            return -1;
        }
        return this.frameStarts[anim] + frame;
    }

    /**
     * Draws a frame with its origin at x, y. A single-image sprite (singleImage) draws from image;
     * a stacked one from images[cellImages[cell] & 0xFFFF], whose top is cellImages[cell] >> 16
     * in the stacked source (ImageSet.loadInto).
     */
    public final void draw(Graphics g, int anim, int frame, int x, int y, AnimSprite s) {
        int f = this.index(anim, frame);
        if (f < 0 || f >= this.delays.length) {
            return;
        }
        for (int p = this.partStarts[f], end = this.partStarts[f + 1]; p < end; p++) {
            int cell = this.partCells[p];
            int sy = this.cellSources[(cell << 1) + 1];
            Image image;
            if (s.singleImage) {
                image = s.image;
            } else {
                if (s.images == null || s.cellImages == null || cell >= s.cellImages.length) {
                    continue;
                }
                image = s.images[s.cellImages[cell] & 0xFFFF];
                sy -= s.cellImages[cell] >> 16;
            }
            GraphicsUtil.drawRegion(g, image, this.cellSources[cell << 1], sy, this.cellSizes[cell << 1],
                    this.cellSizes[(cell << 1) + 1], this.partTransforms[p], x + this.partX[p],
                    y + this.partY[p], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Fills r with the frame's image bounds relative to the sprite origin, and returns r. */
    public final Rect getBounds(int anim, int frame, Rect r) {
        getBox(this.bounds, this.index(anim, frame), r);
        return r;
    }

    /** Fills r with the frame's body box relative to the sprite origin. */
    public final void getBodyBox(int anim, int frame, Rect r) {
        getBox(this.bodies, this.index(anim, frame), r);
    }

    /** Fills r with the frame's attack box relative to the sprite origin; empty when none. */
    public final void getAttackBox(int anim, int frame, Rect r) {
        getBox(this.attacks, this.index(anim, frame), r);
    }
}
