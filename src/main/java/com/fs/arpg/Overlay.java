package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * A full-screen animation over the scene that ends by itself. Either a wipe pattern (kinds 1-8,
 * black drawn over the picture for duration frames) or a sprite animation shown in current (a
 * script's cut-in). The holder's Game.overlay is a wipe; the scene keeps one Overlay whose current
 * blocks the hero's input while set.
 */
public final class Overlay {

    /** Sprite animation shown over the scene; null = none. */
    AnimSprite current;

    /** Wipe pattern 1-8 (0 for a sprite animation). */
    int kind;

    /** Frames run and frames in all. */
    int frame;
    int duration;

    /** True: only the opening half (black at first, then the picture comes back). */
    boolean revealOnly;

    /** An empty overlay (no sprite, finished). */
    public Overlay() {
    }

    /**
     * A wipe of the given pattern. A full wipe closes to black in its first half and opens again
     * in its second half; a reveal only opens.
     */
    public Overlay(int kind, int duration, boolean revealOnly) {
        this.kind = kind;
        this.duration = duration > 1 ? duration : 2;
        this.revealOnly = revealOnly;
    }

    /** Shows the sprite from frame startFrame for frameCount frames; null clears it. */
    public final void setSprite(AnimSprite sprite, int startFrame, int frameCount) {
        this.current = sprite;
        this.kind = 0;
        this.frame = 0;
        this.duration = frameCount;
        if (sprite != null && startFrame > 0) {
            sprite.frameIndex = (byte) startFrame;
            sprite.frameTick = 0;
        }
    }

    public final void update() {
        if (this.frame >= this.duration) {
            return;
        }
        this.frame++;
        if (this.current != null) {
            this.current.nextFrame();
        }
    }

    public final boolean isFinished() {
        return this.frame >= this.duration;
    }

    /** The screen is fully black: the middle of a full wipe (a reveal starts covered). */
    public final boolean isCovered() {
        return this.revealOnly || this.frame >= this.duration >> 1;
    }

    public final void draw(Graphics g) {
        if (this.current != null) {
            this.current.render(g, 0, 0);
            return;
        }
        if (isFinished()) {
            return;
        }
        // amount of black, 0..256
        int t;
        if (this.revealOnly) {
            t = 256 - (this.frame << 8) / this.duration;
        } else {
            int half = this.duration >> 1;
            if (this.frame < half) {
                t = (this.frame << 8) / half;
            } else {
                t = ((this.duration - this.frame) << 8) / (this.duration - half);
            }
        }
        if (t <= 0) {
            return;
        }
        if (t > 256) {
            t = 256;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        int w = 240 * t >> 8;
        int h = 320 * t >> 8;
        switch (this.kind) {
            case 1:
                g.fillRect(0, 0, w, 320);
                break;
            case 2:
                g.fillRect(240 - w, 0, w, 320);
                break;
            case 3:
                g.fillRect(0, 0, 240, h);
                break;
            case 4:
                g.fillRect(0, 320 - h, 240, h);
                break;
            case 6:
                g.fillRect(0, 0, 240, h >> 1);
                g.fillRect(0, 320 - (h >> 1), 240, h >> 1);
                break;
            case 7: {
                // blinds: 16 strips of 20 px
                int s = 20 * t >> 8;
                for (int y = 0; y < 320; y += 20) {
                    g.fillRect(0, y, 240, s);
                }
                break;
            }
            case 8:
                // a frame closing toward the centre
                g.fillRect(0, 0, 240, h >> 1);
                g.fillRect(0, 320 - (h >> 1), 240, h >> 1);
                g.fillRect(0, 0, w >> 1, 320);
                g.fillRect(240 - (w >> 1), 0, w >> 1, 320);
                break;
            default:
                // 5 and any other kind: two halves closing from the sides
                g.fillRect(0, 0, w >> 1, 320);
                g.fillRect(240 - (w >> 1), 0, w >> 1, 320);
                break;
        }
    }
}
