package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * A scene effect (projectile): flies from where it was placed in its direction, hurts what it
 * touches and ends after its range. Its profile (RoleInfo, from getRoleInfo) gives the flight
 * action (leftPart), the damage (x), the range in pixels (y), whether it hurts the hero (isHidden)
 * or passes through what it hits (isDead), and the status effect put on its targets (owner).
 */
public final class Effect extends Sprite2 {
    int id;
    /** The actor that fired it. */
    Sprite2 owner;
    /** The profile. */
    RoleInfo skill;
    int direction;
    /** Damage dealt. */
    int power;
    /** True while the effect is alive; the scene removes it when false. */
    boolean finished;
    /** Set on its first hit on the hero. */
    boolean hasHit;
    private int travelled;
    /** Frame of the last update, so the layer and the scene do not both move it. */
    private int lastTick = -1;

    public final void setOwner(Sprite2 unit) {
        this.owner = unit;
        this.x = unit.x;
        this.y = unit.y;
    }

    public final void setInfo(RoleInfo info) {
        this.skill = info;
        if (info != null && info.leftPart != null) {
            AnimationCache.getInstance().register(info.leftPart.id, this);
        }
        this.pickAnimation();
    }

    public final void setDirection(int direction) {
        this.direction = direction;
        this.pickAnimation();
    }

    /** Damage as a percentage of the profile's damage. */
    public final void setValue(short percent) {
        this.power = (this.skill != null ? this.skill.x : 0) * percent / 100;
    }

    private void pickAnimation() {
        if (this.skill != null && this.skill.leftPart != null && this.frames != null) {
            this.animId = this.skill.leftPart.animAt(this.direction, 0);
            this.restart();
        }
    }

    /** Begins the flight. */
    public final void start() {
        this.finished = true;
        this.hasHit = false;
        this.travelled = 0;
        if (this.frames != null) {
            this.restart();
        }
    }

    public final void activate() {
        this.start();
    }

    /** One frame: moves by the flight action's step and ends once the range is covered. */
    public final void update() {
        if (!this.finished || this.lastTick == GameCanvas.tick) {
            return;
        }
        this.lastTick = GameCanvas.tick;
        if (this.frames != null) {
            this.tick();
        }
        int step = this.skill != null && this.skill.leftPart != null ? this.skill.leftPart.getValue(0) : 0;
        if (step != 0) {
            int nx = this.x;
            int ny = this.y;
            switch (this.direction) {
                case 0:
                    ny -= step;
                    break;
                case 1:
                    ny += step;
                    break;
                case 2:
                    nx -= step;
                    break;
                default:
                    nx += step;
                    break;
            }
            Game.effectLayer.moveTo(this, nx, ny);
            this.travelled += step < 0 ? -step : step;
        }
        int range = this.skill != null ? this.skill.y : 0;
        if (step == 0 ? this.isAtEnd() : this.travelled >= range) {
            this.finished = false;
        }
    }

    /** Hit box relative to the effect's position: the frame's attack box, else its image. */
    public final void fillRect(Rect r) {
        if (this.frames == null) {
            r.clear();
            return;
        }
        this.frames.getAttackBox(this.animId, this.frameIndex, r);
        if (r.isEmpty()) {
            this.frames.getBounds(this.animId, this.frameIndex, r);
        }
    }

    /** Damage; bit 31 would mark a critical hit, which effects do not deal. */
    public final int computeDamage() {
        return this.power & 0xFFFFFF;
    }

    /** The effect hit the hero: a piercing one flies on, any other ends. */
    public final void onHit() {
        if (this.skill == null || !this.skill.isDead) {
            this.finished = false;
        }
    }

    public final void render(Graphics g, int screenX, int screenY) {
        if (this.frames != null) {
            this.renderAt(g, screenX, screenY);
        }
    }
}
