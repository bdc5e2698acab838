package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * A scene effect (projectile): flies from where it was placed in its direction, hurts what it
 * touches and ends after its range. Its profile (RoleInfo, from getRoleInfo) gives the flight
 * action, the damage, the range in pixels, whether it hurts the hero or passes through what it
 * hits (piercing), and the status effect put on its targets.
 */
public final class Effect extends AnimSprite {
    int id;
    /** The actor that fired it. */
    AnimSprite owner;
    /** The profile. */
    RoleInfo profile;
    int direction;
    /** Damage dealt. */
    int power;
    /** True while the effect is alive; the scene removes it when false. */
    boolean alive;
    /** Set on its first hit on the hero. */
    boolean hasHit;
    private int travelled;
    /** Frame of the last update, so the layer and the scene do not both move it. */
    private int lastTick = -1;

    public final void setOwner(AnimSprite unit) {
        this.owner = unit;
        this.x = unit.x;
        this.y = unit.y;
    }

    public final void setInfo(RoleInfo info) {
        this.profile = info;
        if (info != null && info.flightAction != null) {
            AnimationCache.getInstance().register(info.flightAction.id, this);
        }
        this.pickAnimation();
    }

    public final void setDirection(int direction) {
        this.direction = direction;
        this.pickAnimation();
    }

    /** Damage as a percentage of the profile's damage. */
    public final void setValue(short percent) {
        this.power = (this.profile != null ? this.profile.damage : 0) * percent / 100;
    }

    private void pickAnimation() {
        if (this.profile != null && this.profile.flightAction != null && this.frames != null) {
            this.animId = this.profile.flightAction.animAt(this.direction, 0);
            this.restart();
        }
    }

    /** Begins the flight. */
    public final void start() {
        this.alive = true;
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
        if (!this.alive || this.lastTick == GameCanvas.tick) {
            return;
        }
        this.lastTick = GameCanvas.tick;
        if (this.frames != null) {
            this.tick();
        }
        int step = this.profile != null && this.profile.flightAction != null ? this.profile.flightAction.getValue(0) : 0;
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
        int range = this.profile != null ? this.profile.range : 0;
        if (step == 0 ? this.isAtEnd() : this.travelled >= range) {
            this.alive = false;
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
        if (this.profile == null || !this.profile.piercing) {
            this.alive = false;
        }
    }

    public final void render(Graphics g, int screenX, int screenY) {
        if (this.frames != null) {
            this.renderAt(g, screenX, screenY);
        }
    }
}
