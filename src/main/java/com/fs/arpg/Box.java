package com.fs.arpg;

/**
 * A treasure box (or other usable scene object). It shows its role's animation set, blocks
 * movement with its body box, and in state 2 the hero can open it, which runs onOpen; state 3 is
 * opened.
 */
public final class Box extends Actor {
    /** The box role; its id is also its animation set. */
    Sprite template;
    /** Script run when the hero opens the box. */
    ScriptRunner onOpen;
    /** The box's close script (script command 32). */
    ScriptRunner onClose;

    public Box(String name, int x, int y) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.moveX = x;
        this.moveY = y;
    }

    /**
     * Shows the animation of the box's state and direction: animations 0-3 of the set show the
     * closed box facing up, down, left, right, 4-7 the opened one (state 3); animation 0 stands
     * in for a missing one.
     */
    public final void refreshTemplate() {
        if (this.frames == null) {
            return;
        }
        this.animId = (short) ((this.actionState == 3 ? 4 : 0) + this.direction);
        if (this.frames.frameCount(this.animId) == 0) {
            this.animId = 0;
        }
        this.restart();
    }

    /** Makes the box usable: state 2, shown. */
    public final void activate() {
        this.actionState = 2;
        this.active = true;
    }

    /** Takes the box out of the scene for good. */
    public final void remove() {
        this.active = false;
        this.removed = true;
    }

    public final void moveTo(int x, int y) {
        Game.unitLayer.moveTo(this, x, y);
        this.moveX = x;
        this.moveY = y;
    }

    public final void snapToPosition() {
        Game.unitLayer.moveTo(this, this.x, this.y);
    }

    /** A box has no logic of its own. */
    public final void updateLogic() {
    }

    /** The box animation loops. */
    final void onAnimationEnd() {
        this.restart();
    }
}
