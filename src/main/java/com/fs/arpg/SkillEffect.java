/*
 * Timed status effects on actors. A template is read from a data stream by readEffect or
 * loadParams, and copy or withTarget makes a fresh instance only when the chance roll passes,
 * stamping it with the current tick. canApplyTo decides whether a unit may take the effect, apply
 * runs it on each call until duration ticks have passed, and draw shows the freeze sprite. kind,
 * one of the STATE_ constants, selects both the stream layout and the behaviour.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SkillEffect {

    public int kind;
    public int power;
    public int duration;
    public int chance;
    public int targetPos;
    public boolean active = true;
    /**
     * Tick at which copy created this instance; both expiry and the 16-tick damage rhythm count
     * from it.
     */
    private int startTick;

    /**
     * chance is a percent chance, checked against a random roll of 0..100. STATE_STILL always
     * passes.
     */
    public final boolean passesChance() {
    // Example: with chance 30 the effect fails on a roll of 31 or more and passes on 30 or less.
    if (this.chance < Game.random(0, 100) && this.kind != STATE_STILL) {
            return false;
        }
        return true;
    }

    public final boolean canApplyTo(Unit target) {
        // Freeze-and-damage always applies, while freeze and burn need only a target that is not
        // immune.
        if (this.kind == STATE_FREEZE_AND_DAMAGE) {
            return true;
        }

        if (this.kind == STATE_FREEZE) {
            if (!target.template.immune) {
                return true;
            }
            return false;
        }

        if (this.kind == STATE_BURN) {
            if (!target.template.immune) {
                return true;
            }
            return false;
        }

        // Other kinds need a non-immune target with no active hit effect, although a guide effect
        // may replace an active one. An active freeze still blocks every kind checked here.
        if (!target.template.immune && (target.hitEffect == null || !target.hitEffect.active || this.kind == STATE_GUIDE)) {
            if (target.hitEffect != null && target.hitEffect.active && target.hitEffect.kind == STATE_FREEZE) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final SkillEffect withTarget(int x, int y) {
        // copy returns null when the chance roll fails, so withTarget can return null as well.
        SkillEffect effect = copy();

        if (this.kind == STATE_GUIDE) {
            if (effect != null) {
                // x goes in the high 16 bits and y in the low 16; for example, (100, 40) gives
                // 0x00640028, which apply splits again.
                effect.targetPos = (x << 16) | (y & 0xffff);
            }
        }

        return effect;
    }

    public final SkillEffect copy() {
        if (!passesChance()) {
            return null;
        }

        // targetPos is not copied and active starts true, so a copied effect of any other kind has
        // targetPos 0.
        SkillEffect effect = new SkillEffect();

        effect.kind = this.kind;
        effect.duration = this.duration;
        effect.chance = this.chance;
        effect.power = this.power;
        effect.startTick = GameCanvas.tick;

        return effect;
    }

    public final void deactivate(Actor target) {
        this.active = false;
        // Clears the freeze flag whatever the kind, so ending any effect unfreezes the target.
        target.frozen = false;
    }

    public final void draw(Graphics g, Actor target) {
        if (!active) {
            return;
        }

        if (kind == 0) {
            return;
        }

        AnimSprite s = null;
        // Only STATE_FREEZE picks a sprite, so every other kind draws nothing.
        switch (kind) {
            case STATE_FREEZE:
                s = Game.scene.effectSprites[0];
                s.x = target.x;
                s.y = target.y;
                break;
        }

        if (s == null) {
            return;
        }

        s.render(g, Game.scene.cameraX, Game.scene.cameraY);
    }

    public final void apply(Actor target) {
        if (!active) {
            return;
        }

        // A duration of 0 never expires. Durations count ticks because the readers divide the
        // stored value by 100, so 3000 becomes 30 ticks.
        if (this.duration != 0 && GameCanvas.tick - this.startTick >= this.duration) {
            deactivate(target);
            return;
        }

        // STATE_MOVE and STATE_STILL have no case and do nothing here, and burn returns without
        // acting.
        switch (kind) {
            case STATE_DAMAGE:
                damage(target);
                return;
            case STATE_BURN:
                return;
            case STATE_FREEZE:
                target.frozen = true;
                return;
            case STATE_GUIDE:
                {
                    // step toward the target point by at most power, facing along the longer axis
                    int tx = (targetPos >> 16) & 0xffff;
                    int ty = targetPos & 0xffff;
                    // Example: target at (100, 50), point (40, 52), power 8. dx 60 outweighs dy
                    // -2, so dir is 3; x steps to 92, and y, being within 8, snaps to 52.
                    int dx = target.x - tx;
                    int dy = target.y - ty;
                    if (dx == 0 && dy == 0) {
                        break;
                    }
                    int dir;
                    if (Math.abs(dx) > Math.abs(dy)) {
                        dir = dx < 0 ? 2 : 3;
                    } else {
                        dir = dy < 0 ? 0 : 1;
                    }
                    if (dir != target.direction) {
                        target.direction = dir;
                        target.applyDirection();
                    }
                    // Snaps onto the target when closer than power on that axis. Otherwise it
                    // moves power pixels toward it. Map cells are 16 pixels, as the isPassable
                    // call shows.
                    int nx = Math.abs(dx) < power ? tx : target.x + (dx < 0 ? power : -power);
                    int ny = Math.abs(dy) < power ? ty : target.y + (dy < 0 ? power : -power);
                    // The move happens only if map cell (nx/16, ny/16) is passable and the unit
                    // either ignores terrain or the object manager reports the spot free. The
                    // target must be a Unit here.
                    if (Game.map.isPassable(nx / 16, ny / 16)
                            && (((Unit) target).template.ignoreTerrain || SceneObjectManager.getInstance().isFreeFor((Unit) target, nx, ny))) {
                        ((Unit) target).moveTo(nx, ny);
                    }
                    break;
                }
            case STATE_FREEZE_AND_DAMAGE:
                damage(target);
                target.frozen = true;
                return;
        }
    }

    private void damage(Actor target) {
        // The subtraction binds before &, so damage lands only when the ticks since start are a
        // multiple of 16, such as 0, 16 or 32.
        if ((GameCanvas.tick - this.startTick & 0xf) != 0) {
            return;
        }

        // power is a percentage of the player's attack: power 150 with attack 40 deals 60.
        int dp = this.power * Game.player.attack / 100;

        target.hp -= dp;
        // At 0 hp or below the target is set to action state 7 and refreshed before the damage is
        // reported.
        if (target.hp <= 0) {
            target.actionState = 7;
            target.refresh();
        }

        Game.scene.applyDamage(target, dp, false);
    }

    /**
     * Uses the same layout as readEffect, except that STATE_MOVE keeps its stored duration divided
     * by 100, where readEffect discards it.
     */
    public final void loadParams(DataReader file) {
        kind = file.readByte();

        switch (kind) {
            case STATE_NONE:
                active = false;
                break;
            case STATE_DAMAGE:
            case STATE_FREEZE_AND_DAMAGE:
                // Damage power is read as unsigned, 0 to 65535, while burn, move and guide read it
                // signed.
                power = file.readShort() & 0xffff;
                duration = (file.readShort() & 0xffff) / 100;
                chance = file.readByte();
                break;
            case STATE_BURN:
                power = file.readShort();
                duration = (file.readShort() & 0xffff) / 100;
                chance = file.readByte();
                break;
            case STATE_FREEZE:
                duration = (file.readShort() & 0xffff) / 100;
                chance = file.readByte();
                break;
            case STATE_MOVE:
                duration = (file.readShort() & 0xffff) / 100;
                power = file.readShort();
                chance = file.readByte();
                break;
            case STATE_STILL:
                power = file.readByte();
                chance = file.readByte();
                break;
            case STATE_GUIDE:
                // Guide effects last a fixed 5 ticks and store no duration.
                duration = 5;
                power = file.readShort();
                targetPos = file.readShort();
                chance = file.readByte();
                break;
        }
    }

    public final static int STATE_DAMAGE = 1;
    public final static int STATE_STILL = 5;
    public final static int STATE_FREEZE = 3;
    public final static int STATE_FREEZE_AND_DAMAGE = 7;//Cause damage and cause freezing
    public final static int STATE_MOVE = 4;
    public final static int STATE_BURN = 2;
    public final static int STATE_GUIDE = 6;
    public final static int STATE_NONE = 0;

    public static SkillEffect readEffect(DataInputStream file) throws IOException {
        SkillEffect e = new SkillEffect();

        e.kind = file.readByte();
        switch (e.kind) {
            case STATE_NONE:
                e.active = false;
                break;
            case STATE_DAMAGE:
            case STATE_FREEZE_AND_DAMAGE:
                e.power = file.readShort() & 0xffff;
                e.duration = (file.readShort() & 0xffff) / 100;
                e.chance = file.readByte();
                break;
            case STATE_BURN:
                e.power = file.readShort();
                e.duration = (file.readShort() & 0xffff) / 100;
                e.chance = file.readByte();
                break;
            case STATE_FREEZE:
                e.duration = (file.readShort() & 0xffff) / 100;
                e.chance = file.readByte();
                break;
            case STATE_MOVE:
                e.duration = file.readShort() & 0xffff;
                e.power = file.readShort();
                e.chance = file.readByte();
                // The stored duration is read and then replaced, so a move effect read this way
                // never expires.
                e.duration = Integer.MAX_VALUE;
                break;
            case STATE_STILL:
                e.power = file.readByte();
                e.chance = file.readByte();
                break;
            case STATE_GUIDE:
                e.duration = 5;
                e.power = file.readShort();
                e.targetPos = file.readShort();
                e.chance = file.readByte();
                break;
        }

        return e;
    }
}
