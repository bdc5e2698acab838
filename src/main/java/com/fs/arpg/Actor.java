package com.fs.arpg;

/**
 * A scene object that acts: the player, units (monsters, NPCs, skill effects) and boxes. It plays
 * the animation of its current action through AnimSprite and keeps the action state, facing, stats
 * and the script hooks (played animations, frame lists, walk paths) that the scripts drive.
 */
public abstract class Actor extends AnimSprite {
    /** Current action: 0 attack/skill, 1 walk, 2 idle, 3/4 counter or hurt, 5 flinch, 6 cast, 7 death, 9 travel. */
    int actionState;
    /** 0 up, 1 down, 2 left, 3 right. */
    int direction;
    /** The action definition of actionState; applied every tick. */
    SpriteSheet animation;
    /** Second index into the action: left/right variant or combo step. */
    int frame;
    String name;
    int hp;
    int maxHp;
    int attack;
    /** Step length per tick; a negative value walks backwards. */
    int moveSpeed;
    /** Target of the current step, corrected by the map before the actor is moved there. */
    int moveX;
    int moveY;
    /** Actor visibility: hidden actors are not drawn or updated. */
    boolean active = true;
    boolean removed;
    /** Stops the actor's own logic (freeze effects, script holds). */
    boolean frozen;
    /** The actor this one stands on or rides; its position is used instead. */
    Actor companion;
    /** Set on a companion while its rider uses it. */
    boolean waiting;
    long lastEventTime;
    /** Attack box of a summon, refreshed while drawing. */
    Rect hitRect = new Rect();

    // Animation played by a script (playAnimations): the original is kept until restoreAnimations.
    AnimationData savedData;
    short savedAnimId;
    boolean savedFlagA;
    boolean savedFlagB;
    boolean moving;
    boolean interactable;
    boolean removeOnFinish;
    boolean counted;
    ScriptRunner waitingScript;

    // Frame list given by a script: one step per entry, reported back when done.
    boolean hasFrames;
    int frameListIndex;
    int[] frameDurations;
    int[] frameXs;
    int[] frameYs;
    boolean[] frameFlags;

    // Walk path given by a script (setPath): pixel points, reported back when done.
    boolean scripted;
    private ScriptRunner pathRunner;
    private int[] pathXs;
    private int[] pathYs;
    private int pathIndex;

    /** Picks animation for actionState. */
    public abstract void refreshTemplate();

    /** Places the actor at (x, y) through its layer. */
    public abstract void moveTo(int x, int y);

    /** Re-inserts the actor at its own position. */
    public abstract void snapToPosition();

    /** The logic tick (input or AI); update() is the frame tick. */
    public abstract void updateLogic();

    /** The animation of the current action ran to its end. */
    abstract void onAnimationEnd();

    /** Re-selects the action for actionState and starts it from its first frame. */
    public final void refresh() {
        refreshTemplate();
        if (this.animation == null) {
            return;
        }
        startMove(true);
        resetMotion();
        prepareAttack();
    }

    /** Shows the animation of the current action for the current direction. */
    public final void applyDirection() {
        if (this.animation == null) {
            return;
        }
        this.animId = this.animation.animAt(this.direction, this.frame);
        if (this.frames != null) {
            restart();
        }
    }

    /** Starts animation; reload registers its frames first. */
    void startMove(boolean reload) {
        if (reload) {
            AnimationCache.getInstance().register(this.animation.id, this);
        }
        if (this.frames == null) {
            return;
        }
        this.animId = this.animation.animAt(this.direction, this.frame);
        restart();
    }

    /** Drops the pending step. */
    public final void resetMotion() {
        this.moveX = this.x;
        this.moveY = this.y;
    }

    /** Lets the new action set its values (speed, attack flags) on the actor. */
    public final void prepareAttack() {
        if (this.animation != null) {
            this.animation.apply(this);
        }
    }

    /** Sets a's step target to step pixels from its position in direction dir. */
    public final void moveAlong(Actor a, int dir, int step) {
        a.moveX = a.x;
        a.moveY = a.y;
        switch (dir) {
            case 0:
                a.moveY -= step;
                break;
            case 1:
                a.moveY += step;
                break;
            case 2:
                a.moveX -= step;
                break;
            case 3:
                a.moveX += step;
                break;
            default:
                break;
        }
    }

    public final boolean hasCompanion() {
        return this.companion != null;
    }

    /** True once the current action has shown its last frame. */
    public final boolean reachedTarget() {
        return isEndShown();
    }

    /** Body box relative to the position (hit tests, height above the head). */
    public void fillHitBox(Rect r) {
        getBodyBox(r);
    }

    /** Attack box relative to the position; empty when the frame has none. */
    public void fillBounds(Rect r) {
        getAttackBox(r);
    }

    /**
     * A script animation reports its end to the waiting script and keeps looping until the
     * script restores the original; otherwise the subclass handles the end of its action.
     */
    final void onFinished() {
        if (this.savedData != null) {
            restart();
            ScriptRunner script = this.waitingScript;
            if (script != null) {
                script.onCallback(0, 0, this);
            }
            return;
        }
        onAnimationEnd();
    }

    /** Walks the points in order, then reports to r. */
    public final void setPath(ScriptRunner r, int[] xs, int[] ys) {
        this.pathRunner = r;
        this.pathXs = xs;
        this.pathYs = ys;
        this.pathIndex = 0;
        this.scripted = xs != null && xs.length > 0;
        if (!this.scripted) {
            r.tick();
        }
    }

    /** One step along the script path: x first, then y, at moveSpeed. */
    public final void followScript() {
        if (this.pathIndex >= this.pathXs.length) {
            this.scripted = false;
            this.actionState = 2;
            refresh();
            ScriptRunner r = this.pathRunner;
            this.pathRunner = null;
            if (r != null) {
                r.tick();
            }
            return;
        }
        int tx = this.pathXs[this.pathIndex];
        int ty = this.pathYs[this.pathIndex];
        int step = this.moveSpeed > 0 ? this.moveSpeed : 2;
        int dir;
        int nx = this.x;
        int ny = this.y;
        if (this.x != tx) {
            dir = this.x < tx ? 3 : 2;
            nx = Math.abs(tx - this.x) <= step ? tx : (dir == 3 ? this.x + step : this.x - step);
        } else if (this.y != ty) {
            dir = this.y < ty ? 1 : 0;
            ny = Math.abs(ty - this.y) <= step ? ty : (dir == 1 ? this.y + step : this.y - step);
        } else {
            this.pathIndex++;
            return;
        }
        if (this.actionState != 1) {
            this.direction = dir;
            this.actionState = 1;
            refresh();
        } else if (this.direction != dir) {
            this.direction = dir;
            applyDirection();
        }
        moveTo(nx, ny);
    }

    /**
     * One step of the script frame list: entry i shows action frameDurations[i] while walking to
     * tile (frameXs[i], frameYs[i]); a set flag places the actor there at once. When the list is
     * done the waiting script screen is called back.
     */
    public final void stepFrames(boolean isNpc, boolean noCollisionCheck) {
        if (this.frameDurations == null || this.frameListIndex >= this.frameDurations.length) {
            this.hasFrames = false;
            this.actionState = 2;
            refresh();
            ScriptRunner screen = Game.scene.waitingScript;
            if (screen != null) {
                screen.onCallback(0, 0, this);
            }
            return;
        }
        int i = this.frameListIndex;
        int tx = (this.frameXs[i] << 4) + 8;
        int ty = (this.frameYs[i] << 4) + 8;
        if (this.frameFlags[i] || (this.x == tx && this.y == ty)) {
            if (this.x != tx || this.y != ty) {
                moveTo(tx, ty);
            }
            this.frameListIndex++;
            return;
        }
        int dir;
        if (Math.abs(tx - this.x) >= Math.abs(ty - this.y)) {
            dir = tx > this.x ? 3 : 2;
        } else {
            dir = ty > this.y ? 1 : 0;
        }
        if (this.actionState != this.frameDurations[i] || this.direction != dir) {
            this.direction = dir;
            this.actionState = this.frameDurations[i];
            refresh();
        }
        int step = this.moveSpeed > 0 ? this.moveSpeed : 2;
        int nx = Math.abs(tx - this.x) <= step ? tx : (tx > this.x ? this.x + step : this.x - step);
        int ny = Math.abs(ty - this.y) <= step ? ty : (ty > this.y ? this.y + step : this.y - step);
        if (noCollisionCheck) {
            moveTo(nx, ny);
        } else {
            Game.map.moveEntity(this, dir, this.x, this.y, nx, ny, isNpc, noCollisionCheck);
        }
    }
}
