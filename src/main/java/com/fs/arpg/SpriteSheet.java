package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One action of a unit or of the hero: the animation set it plays, which animation of the set
 * each step shows per direction, the action's values (value 0 is the movement per tick) and the
 * events (sounds, scene events) fired on given frames.
 *
 * Read inline from role, skill and item data:
 *   short id                                  animation-set id (AnimationCache)
 *   u8    stepCount                           steps (combo steps, or facings of a unit)
 *   u8    dirCount                            1, or 4 for up/down/left/right
 *   stepCount x dirCount x u8 animId          animation of the set for (step, direction)
 *   u8    valueCount, valueCount x short      value 0: movement per tick
 *   u8    eventCount, eventCount x (u8 step, u8 frame, short event)
 */
public final class SpriteSheet {
    /** Animation-set id. */
    public short id;
    /** Number of steps. */
    public int stepCount;
    private int dirCount;
    private byte[] anims;
    private short[] values;
    private byte[] eventSteps;
    private byte[] eventFrames;
    private short[] events;

    public static SpriteSheet read(DataInputStream in) throws IOException {
        SpriteSheet sheet = new SpriteSheet();
        sheet.id = in.readShort();
        sheet.stepCount = in.read() & 0xFF;
        sheet.dirCount = in.read() & 0xFF;
        if (sheet.dirCount == 0) {
            sheet.dirCount = 1;
        }
        sheet.anims = new byte[sheet.stepCount * sheet.dirCount];
        in.readFully(sheet.anims);
        int n = in.read() & 0xFF;
        sheet.values = new short[n];
        for (int i = 0; i < n; i++) {
            sheet.values[i] = in.readShort();
        }
        n = in.read() & 0xFF;
        sheet.eventSteps = new byte[n];
        sheet.eventFrames = new byte[n];
        sheet.events = new short[n];
        for (int i = 0; i < n; i++) {
            sheet.eventSteps[i] = in.readByte();
            sheet.eventFrames[i] = in.readByte();
            sheet.events[i] = in.readShort();
        }
        return sheet;
    }

    /** The animation of the set shown at this step when facing direction. */
    public final short animAt(int direction, int step) {
        if (this.anims.length == 0) {
            return 0;
        }
        if (step >= this.stepCount) {
            step = this.stepCount - 1;
        }
        if (step < 0) {
            step = 0;
        }
        return (short) (this.anims[step * this.dirCount + direction % this.dirCount] & 0xFF);
    }

    /** Sets the actor's movement per tick from this action. */
    public final void apply(Actor a) {
        a.moveSpeed = this.values.length > 0 ? this.values[0] : 0;
    }

    /** The event fired when the given step reaches the given frame, or -1. */
    public final int eventAt(int step, int frame) {
        int n = this.events.length;
        for (int i = 0; i < n; i++) {
            if (this.eventSteps[i] == step && this.eventFrames[i] == frame) {
                return this.events[i];
            }
        }
        return -1;
    }

    /** Value i of this action; value 0 is the movement per tick. */
    public final int getValue(int i) {
        return i < this.values.length ? this.values[i] : 0;
    }

    /** Sets the movement per tick (value 0). */
    public final void setMoveSpeed(short v) {
        if (this.values.length == 0) {
            this.values = new short[1];
        }
        this.values[0] = v;
    }

    /** Adds delta to the movement per tick (speed bonuses). */
    public final void adjust(int delta) {
        this.setMoveSpeed((short) (this.getValue(0) + delta));
    }

    /** True for an action without steps, which a unit cannot play. */
    public final boolean isEmpty() {
        return this.stepCount == 0;
    }

    /** Draws frame of animation anim of the sprite's animation set at x, y. */
    public final void drawFrame(Graphics g, int anim, int frame, int x, int y, AnimSprite s) {
        s.frames.draw(g, anim, frame, x, y, s);
    }
}
