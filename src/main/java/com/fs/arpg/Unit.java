/*
 * Runs one map unit whose behavior comes from a shared Sprite template. updateLogic is the
 * per-tick logic: it checks talk range, applies status effects, runs the template AI, then uses
 * one of four movement modes. render draws the spawn animation, the body and the overhead marker.
 * The three onHit methods share one damage rule and end either in kill or in a counterattack
 * through startAttack. Death spans several calls: kill, then onAnimationEnd, then a later
 * updateLogic that pays rewards. loadStages must fill the static stat table before resetStats or
 * load run, and save and load mirror each other field by field.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit extends Actor {
    /**
     * Set to the current time on the first tick the template AI runs, and not reset anywhere in
     * this class.
     */
    private long startTime;
    /**
     * Plain value read by isState and getState; a new unit starts at 1.
     */
    private int state = 1;
    public int followSteps;
    public String leaderName;
    private AnimSprite spawnEffect = new AnimSprite();
    boolean spawning;
    boolean cloned;
    public static int[] stageData;
    public static int stageCount;
    public static int stageStride;
    Sprite template;
    /**
     * Scales stats in resetStats, gates drop entries and the exp penalty, and is saved as a single
     * unsigned byte, so it round-trips only in 0..255.
     */
    int level;
    private ScriptRunner talkScript;
    private ScriptRunner deathScript;
    private ScriptRunner accessory;
    ScriptRunner mount;
    ScriptRunner waitScript;
    boolean ally;
    /**
     * Half of this is subtracted from every incoming hit before the random spread is applied.
     */
    private int defense;
    private int expReward;
    /**
     * Derived from hp and maxHp by setLevelHp, clampHp and resetStats; it is not read back into
     * hp.
     */
    int hpPercent = 100;
    long actionTime;
    int usedOnceBits;
    boolean attacking;
    /**
     * Reset to 0 by startAttack so each new attack starts its trigger sequence from the beginning.
     */
    int triggerIndex;
    int actionIndex;
    int runningOp;
    /**
     * Percentage added to attack by getDamage, but only while runningOp is 6.
     */
    int buffValue;
    int waitTime;
    /**
     * When set, all three hit handlers return before any damage or status effect is applied.
     */
    boolean invulnerable;
    /**
     * Packs x in the high 16 bits and y in the low 16 bits. respawn and save unpack it with masks,
     * so both coordinates must fit in 0..65535.
     */
    int homePos;
    boolean noCounter;
    /**
     * When set, render draws and advances it at the unit's position every frame, and fillBounds
     * takes the attack box from its frame instead of the unit's.
     */
    AnimSprite summon;
    int cooldown;
    /**
     * Status effect on this unit. Kinds 2 and 3 are dropped once inactive, active kinds 6 and 3
     * stop AI and movement, and an active kind 3 makes kill pick action 5.
     */
    SkillEffect hitEffect;
    /**
     * Status effect this unit passes to the units it hits in onHitByUnit.
     */
    SkillEffect trap;
    /**
     * Bit field: 0x80 death finished, 0x40 keep direction, 0x20 respawnable, 0x10 death pending,
     * and 0x01, 0x02, 0x04 marker icons.
     */
    private int flags;
    /**
     * A horizontal strip of five equal icons; render cuts one icon out by its x offset.
     */
    private Image markerImage;
    boolean canMove = true;
    /**
     * Saved and loaded as a short, so the default -1 survives a round trip.
     */
    int targetId = -1;
    /**
     * Reset at the start of every hit handler, so only the hit that kills decides whether the
     * reward branch counts a player kill.
     */
    private boolean hitByPlayer = false;
    boolean critical;
    /**
     * Same packing as homePos. Any nonzero value makes updateLogic walk straight toward it.
     * Because 0 means no target, a target at (0,0) cannot be expressed.
     */
    int pathTarget = 0;
    /** In the 16-pixel box in front of the player (talk highlight). */
    boolean nearPlayer;
    /** Stays in place after each step (turns without walking). */
    boolean stopAtGoal;
    /** Cleared when a trigger opcode of this unit is suppressed. */
    boolean enabled = true;
    
    /** Death handled (rewards paid, death script run): the scene removes the unit. */
    public final void setDeathFinished(boolean v) {
        // Clearing masks with 0x7F, which keeps only the lower seven flag bits.
        if (v) flags |= 0x80;
        else flags &= 0x7F;
    }
    
    public final boolean isDeathFinished() {
        return (flags >> 7 & 1) == 1;
    }
    
    /** Set from a trigger's attack order (AttackOrder.keepDir). */
    public final void setKeepDir(boolean v) {
        // Bit 0x40; the 0xBF mask clears only that bit among the eight used.
        if (v) flags |= 0x40;
        else flags &= 0xBF;
    }
    
    public final boolean isKeepDir() {
        return (flags >> 6 & 1) == 1;
    }
    
    /**
     * Once removed, a unit whose template respawns comes back later (timed restore) instead of
     * being released.
     */
    public final void setRespawnable(boolean v) {
        // Bit 0x20; the constructor sets it for every new unit, and load overwrites it with the
        // saved value.
        if (v) flags |= 0x20;
        else flags &= 0xDF;
    }
    
    public final boolean isRespawnable() {
        return (flags >> 5 & 1) == 1;
    }
    
    /** The death action has ended; updateLogic pays the rewards once no script runs. */
    public final void setDeathPending(boolean v) {
        // Bit 0x10. While it is set, updateLogic runs the reward branch instead of AI and
        // movement.
        if (v) flags |= 0x10;
        else flags &= 0xEF;
    }
    
    /** Marker icons over the unit: 0x01 shows icon 1, 0x02 icon 0, 0x04 icon 2 (see render). */
    public final void setMarkIcon1(boolean v) {
        if (v) flags |= 0x01;
        else flags &= 0xFE;
    }
    
    public final void setMarkIcon0(boolean v) {
        if (v) flags |= 0x02;
        else flags &= 0xFD;
    }
    
    public final void setMarkIcon2(boolean v) {
        if (v) flags |= 0x04;
        else flags &= 0xFB;
    }
    
    /**
     * Loads the marker strip and binds the spawn effect to its animation, starting at animation 0
     * from its first frame, so render can play it as soon as spawning is set.
     */
    public Unit() {
        this.markerImage = ImageCache.getInstance().getImage((short)204);
        AnimationCache.getInstance().register((short)90, this.spawnEffect);
        this.spawnEffect.animId = 0;
        this.spawnEffect.restart();
        this.setRespawnable(true);
    }
    
    /**
     * A non-positive value zeroes hp and hpPercent but leaves maxHp as it was. A positive value
     * sets both hp and maxHp, which always gives 100 percent.
     */
    public final void setLevelHp(int hp) {
        if (hp <= 0) {
            this.hp = 0;
            this.hpPercent = 0;
            return;
        }
        this.hp = hp;
        this.maxHp = hp;
        this.hpPercent = this.hp * 100 / this.maxHp;
    }
    
    /**
     * Recomputes only hpPercent and never changes hp, which can stay negative after a hit. hp of 0
     * gives 0 through the division, and maxHp must be nonzero.
     */
    private void clampHp() {
        if (this.hp < 0) {
            this.hpPercent = 0;
        } else {
            this.hpPercent = this.hp * 100 / this.maxHp;
        }
    }
    
    /**
     * Slots 0 to 3 are talk, death, accessory and mount scripts; any other slot is ignored.
     * Assigning slot 2 also records the current position as the home position.
     */
    public final void setScript(final ScriptRunner script, final int slot) {
        switch (slot) {
            case 0: {
                this.talkScript = script;
                return;
            }
            case 1: {
                this.deathScript = script;
                return;
            }
            case 2: {
                this.accessory = script;
                // The position is packed at the moment the script is assigned, so the unit's x and
                // y must already be final.
                this.homePos = (this.x << 16 | (this.y & 0xFFFF));
                return;
            }
            case 3: {
                this.mount = script;
            }
            default: {}
        }
    }
    
    /**
     * Returns null for any slot outside 0..3, in the same slot order as setScript.
     */
    public final ScriptRunner getScript(final int slot) {
        switch (slot) {
            case 0: {
                return this.talkScript;
            }
            case 1: {
                return this.deathScript;
            }
            case 2: {
                return this.accessory;
            }
            case 3: {
                return this.mount;
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * For example, (100, 50) packs to 0x00640032, and respawn unpacks it back to x 100 and y 50.
     */
    public final void setHomePos(final int x, final int y) {
        this.homePos = (x << 16 | (y & 0xFFFF));
    }
    
    /**
     * Units whose template uses the grid live in the effect layer, and all others in the unit
     * layer. Every placement method here picks the layer by that same test.
     */
    public final void moveTo(final int x, final int y) {
        if (this.template.useGrid) {
            Game.effectLayer.moveTo(this, x, y);
            return;
        }
        Game.unitLayer.moveTo(this, x, y);
    }
    
    /**
     * Swaps the animation to the template part matching the current action state.
     */
    public final void refreshTemplate() {
        this.animation = this.template.getPart(this.actionState);
    }
    
    /**
     * Writes the current frame's attack box into rect, preferring the summon animation when one is
     * attached.
     */
    public final void fillBounds(final Rect rect) {
        if (this.summon != null) {
            this.summon.frames.getAttackBox(this.summon.animId, this.summon.frameIndex, rect);
            return;
        }
        this.frames.getAttackBox(this.animId, this.frameIndex, rect);
    }
    
    /**
     * Draw order matters here: summon first, then either the spawn animation or the body, then one
     * marker, then the hit effect on top.
     */
    public final void render(final Graphics graphics, final int cameraX, final int cameraY) {
        if (this.summon != null) {
            this.summon.x = this.x;
            this.summon.y = this.y;
            this.summon.render(graphics, cameraX, cameraY);
            this.summon.update();
            // Counts down once per drawn frame while a summon is attached, so its pace follows the
            // render rate rather than updateLogic.
            --this.cooldown;
            this.fillBounds(this.hitRect);
        }
        // These checks come after the summon block, so a summon keeps drawing and ticking even for
        // a removed or inactive unit.
        if (this.removed) {
            return;
        }
        if (!this.active) {
            return;
        }
        // While spawning, the spawn animation plays instead of the body, and the body is drawn only
        // after its last frame.
        if (this.spawning) {
            this.spawnEffect.x = this.x;
            this.spawnEffect.y = this.y;
            this.spawnEffect.renderAt(graphics, cameraX, cameraY);
            if (!this.spawnEffect.isAtEnd()) {
                this.spawnEffect.nextFrame();
                return;
            }
            this.spawning = false;
            this.spawnEffect.resetFrames();
        }
        this.renderAt(graphics, cameraX, cameraY);
        // At most one marker is drawn, in priority 0x01, 0x04, 0x02, then the template's default
        // marker, then the talk marker. Allies get none.
        if (!this.ally) {
            // the marker image holds five icons side by side
            final int iconWidth = this.markerImage.getWidth() / 5;
            final int height = this.markerImage.getHeight();
            final Rect rect = SceneObjectManager.getInstance().tempRect;
            this.fillHitBox(rect);
            // Each icon is centered on x and placed above the hit box. For example, a 100-pixel
            // strip gives 20-pixel icons drawn from screenX - 10.
            final int screenX = this.x - cameraX;
            final int screenY = this.y - cameraY;
            if ((this.flags & 0x1) == 0x1) {
                GraphicsUtil.drawRegion(graphics, this.markerImage, screenX - (iconWidth >> 1), screenY - rect.height() - height, iconWidth, 0, iconWidth, height);
            }
            else if ((this.flags >> 2 & 0x1) == 0x1) {
                GraphicsUtil.drawRegion(graphics, this.markerImage, screenX - (iconWidth >> 1), screenY - rect.height() - height, iconWidth << 1, 0, iconWidth, height);
            }
            else if ((this.flags >> 1 & 0x1) == 0x1) {
                GraphicsUtil.drawRegion(graphics, this.markerImage, screenX - (iconWidth >> 1), screenY - rect.height() - height, 0, 0, iconWidth, height);
            }
            else if (this.template.showMarker) {
                GraphicsUtil.drawRegion(graphics, this.markerImage, screenX - (iconWidth >> 1), screenY - rect.height() - height, iconWidth * 3, 0, iconWidth, height);
            }
            else if (this.nearPlayer) {
                // The talk marker is advanced here every frame; updateLogic only restarts it when
                // the unit first comes into range.
                Game.scene.talkMarker.x = this.x;
                Game.scene.talkMarker.y = this.y - rect.height();
                Game.scene.talkMarker.render(graphics, cameraX, cameraY);
                Game.scene.talkMarker.update();
            }
        }
        // The hit effect is hidden during actions 7 and 5.
        if (this.hitEffect != null && this.actionState != 7 && this.actionState != 5) {
            this.hitEffect.draw(graphics, this);
        }
    }
    
    /**
     * Clears the hit effect, the freeze and both death bits, so updateLogic does not run the
     * reward branch again. It then puts the unit back into the layer that releaseTarget took it
     * out of.
     */
    public final void respawn() {
        this.hitEffect = null;
        this.frozen = false;
        this.actionState = 2;
        this.hp = this.maxHp;
        // The unit respawns at the home position stored in homePos, with full hp and a reset
        // action.
        this.x = (this.homePos >> 16 & 0xFFFF);
        this.y = (this.homePos & 0xFFFF);
        this.setDeathPending(false);
        this.setDeathFinished(false);
        this.refresh();
        if (this.template.useGrid) {
            Game.effectLayer.insert(this);
            return;
        }
        Game.unitLayer.insert(this);
    }
    
    /**
     * Looks up a companion only while companions are enabled, none is held and the action is 2. An
     * existing companion is kept until the feature is disabled.
     */
    public final void updateSummon() {
        if (SceneObjectManager.companionsEnabled && this.companion == null && this.actionState == 2) {
            this.companion = SceneObjectManager.getInstance().findObjectAt(this);
            return;
        }
        if (!SceneObjectManager.companionsEnabled) {
            this.companion = null;
        }
    }
    
    /**
     * Early exits come first: a skipped battle, an inactive unit, a restored animation still
     * playing, or an unfinished spawn. After them, a pending death replaces all AI and movement.
     */
    public final void updateLogic() {
        if (Game.scene.battleOver && Game.scene.skipAi) {
            return;
        }
        if (!this.active) {
            return;
        }
        // load sets savedData when a saved animation was restored, and logic stays paused while
        // that is set.
        if (this.savedData != null) {
            return;
        }
        if (this.spawning) {
            return;
        }
        // Bit 0x10 is set by onAnimationEnd when a death action (7 or 5) ends. From then on, each
        // update takes this reward branch instead of AI.
        if ((this.flags >> 4 & 0x1) == 0x1) {
            // Rewards wait until no script is running; the pending bit stays set, so a later tick
            // tries again.
            if (Game.script != null && !Game.script.isFinished()) {
                return;
            }
            if (this.template == Game.player.fairyData) {
                Game.player.shadowVisible = false;
            }
            // Template ids 37 and 38 each add one to their own named counter variable.
            if (this.template.id == 37) {
                Game.addVar("\u6740\u6b7b\u91ce\u732a", 1);
            }
            if (this.template.id == 38) {
                Game.addVar("\u6740\u6b7b\u7a3b\u8349\u4eba", 1);
            }
            // Counted only when the killing blow came from the player, and the mark is cleared so
            // it counts once.
            if (this.hitByPlayer) {
                Game.addVar("\u6740\u6b7b\u654c\u4eba", 1);
                this.hitByPlayer = false;
            }
            this.setDeathFinished(true);
            // A boss death records its position in BOSSX and BOSSY, then clears the scene and
            // resets the battle.
            if (this.template.boss) {
                Game.setVar("BOSSX", this.x);
                Game.setVar("BOSSY", this.y);
                SceneObjectManager.getInstance().clearScene();
                Game.scene.resetBattle();
            }
            // Exp, gold, drops and sparks are paid only for allies whose template is not 75 or 76.
            if (this.ally && this.template.id != 75 && this.template.id != 76) {
                final Player player = Game.player;
                int exp = this.expReward;
                if (SmsShopScreen.tripleExpBought) {
                    exp <<= 1;
                }
                // Non-boss units at least 10 levels below the player give a fifth of the reward.
                // For example, 50 becomes 10, and it is doubled first when tripleExpBought is set.
                if (!this.template.boss && player.getLevel() - this.level >= 10) {
                    player.addExp(exp / 5);
                }
                else {
                    player.addExp(exp);
                }
                // Gold comes from the template's exp value, is tripled under tripleGoldBought, and
                // is paid only when the roll is above dropChance. For example, with dropChance 30,
                // a roll of 45 pays and a roll of 20 does not.
                int n = this.template.exp;
                if (SmsShopScreen.tripleGoldBought) {
                    n *= 3;
                }
                final int goldRoll = Game.random(0, 100);
                if (n > 0 && goldRoll > this.template.dropChance) {
                    Game.player.addMoney(n);
                    final StringBuffer sb = new StringBuffer();
                    StringTable.getInstance().appendText((short)24, sb);
                    StringTable.getInstance().appendText((short)83, sb);
                    sb.append(n);
                    Game.scene.showMessage(sb.toString().toCharArray());
                }
                // each drop entry: item id, unused, chance, min level, max level
                for (int length = this.template.drops.length, i = 0; i < length; i += 5) {
                    // A zero minimum or maximum level means no bound on that side. For example,
                    // min 5 and max 0 allows any unit level of 5 or more.
                    if ((this.template.drops[i + 3] == 0 || this.level >= this.template.drops[i + 3]) && (this.template.drops[i + 4] == 0 || this.level <= this.template.drops[i + 4])) {
                        final int dropRoll = Game.random(0, 100);
                        // The player's dropRate shrinks the roll before it is compared with the
                        // entry's chance. For example, a roll of 60 with dropRate 25 becomes 45,
                        // which passes a chance of 50.
                        if (dropRoll - dropRoll * Game.player.dropRate / 100 <= this.template.drops[i + 2]) {
                            final short itemId = this.template.drops[i];
                            final Item item = Game.getItem(this.template.drops[i]);
                            // The drop is placed at the unit's position using the item's icon
                            // coordinates.
                            Game.map.addEffect(itemId, this.x, this.y, item.iconX, item.iconY);
                        }
                    }
                }
                if (Game.player.showSparks) {
                    // Two more sparks are spawned than the HUD's nature, and the total is
                    // doubled under doubleSoulBought.
                    int sparkCount = Game.scene.hud.nature + 2;
                    if (SmsShopScreen.doubleSoulBought) {
                        sparkCount <<= 1;
                    }
                    for (int j = 0; j < sparkCount; ++j) {
                        final int dx = Game.random(-5, 5);
                        final int dy = Game.random(-5, 5);
                        // Each spark gets a random kind in 0..5 and an offset of up to 5 pixels,
                        // converted to screen coordinates with the camera.
                        Game.scene.spawnSpark(Game.random(0, 1000) % 6, this.x - Game.scene.cameraX + dx, this.y - Game.scene.cameraY + dy);
                    }
                }
            }
            // The death script runs once on death. If it has not finished, it becomes the active
            // script, and other units then wait for it.
            if (this.deathScript != null) {
                this.deathScript.reset();
                this.deathScript.execute();
                if (!this.deathScript.isFinished()) {
                    Game.script = this.deathScript;
                }
            }
            return;
        }
        // The talk range is tested only when no script is running; any running script clears the
        // highlight.
        if (Game.script == null || Game.script.isFinished()) {
            if (this.ally || !this.active) {
                this.nearPlayer = false;
            }
            else if (this.getScript(0) != null) {
                final int direction = Game.player.direction;
                final int dx = this.x - Game.player.x;
                final int dy = this.y - Game.player.y;
                // The box is 16 pixels deep on the side the player faces. 0 is smaller y, 1 larger
                // y, 2 smaller x and 3 larger x. For example, facing 0 with dx 4 and dy -10 is in
                // range, but dy 5 is not.
                if ((direction == 0 && dx >= -16 && dx < 16 && dy >= -16 && dy <= 0) || (direction == 1 && dx >= -16 && dx < 16 && dy <= 16 && dy >= 0) || (direction == 2 && dy >= -16 && dy < 16 && dx >= -16 && dx <= 0) || (direction == 3 && dy >= -16 && dy < 16 && dx <= 16 && dx >= 0)) {
                    // The marker restarts only when the unit enters range, so its animation is not
                    // reset on every tick.
                    if (!this.nearPlayer) {
                        this.nearPlayer = true;
                        final Rect rect = SceneObjectManager.getInstance().tempRect;
                        this.fillHitBox(rect);
                        Game.scene.talkMarker.x = this.x;
                        Game.scene.talkMarker.y = this.y - rect.height();
                        Game.scene.talkMarker.restart();
                    }
                }
                else {
                    this.nearPlayer = false;
                }
            }
            else {
                this.nearPlayer = false;
            }
        }
        else {
            this.nearPlayer = false;
        }
        // Finished effects of kinds 2 and 3 are dropped before the effect is applied for this
        // tick.
        if (this.hitEffect != null && !this.hitEffect.active && (this.hitEffect.kind == 2 || this.hitEffect.kind == 3)) {
            this.hitEffect = null;
        }
        this.updateSummon();
        // A living unit takes its status effect's tick before the freeze check, so effects still
        // run on frozen units.
        if (this.hp > 0 && this.hitEffect != null) {
            this.hitEffect.apply(this);
        }
        // A frozen unit skips both AI and movement for this tick.
        if (this.frozen) {
            return;
        }
        if (this.hitEffect != null && this.hitEffect.active && (this.hitEffect.kind == 6 || this.hitEffect.kind == 3)) {
            return;
        }
        // Allies tick only on a sized map outside dialog and when not attacking or dying; bosses
        // may tick while in state 4. Non-allies tick unless noAi is set or the named unit's
        // script is still running.
        if ((!this.template.boss && Game.scene.mapSize != 0L && !Game.scene.inDialog && this.actionState != 4 && this.actionState != 7 && this.actionState != 3 && this.actionState != 5 && this.ally) || (this.template.boss && Game.scene.mapSize != 0L && !Game.scene.inDialog && this.actionState != 7 && this.actionState != 3 && this.actionState != 5 && this.ally) || (!this.ally && !this.template.noAi && (!this.name.equals("\u590f\u7476\u6218\u6597") || Game.script == null || Game.script.isFinished()))) {
            // The first AI tick records the time this unit became active.
            if (this.startTime == 0L) {
                this.startTime = System.currentTimeMillis();
            }
            this.template.update(this);
        }
        // Only one movement mode runs per tick, in this order: frame stepping, script following,
        // the straight path to pathTarget, then walking in the current direction.
        if (this.hasFrames) {
            this.animation.apply(this);
            this.stepFrames(this.template.useGrid, false);
            return;
        }
        if (this.scripted) {
            this.animation.apply(this);
            this.followScript();
            return;
        }
        // A unit with a path target but zero speed stays put, and still skips the direction-based
        // movement below.
        if (this.pathTarget != 0) {
            if (this.moveSpeed != 0) {
                this.moveX = this.x;
                this.moveY = this.y;
                final int targetX = this.pathTarget >> 16 & 0xFFFF;
                final int targetY = this.pathTarget & 0xFFFF;
                final int distX = Math.abs(this.x - targetX);
                final int distY = Math.abs(this.y - targetY);
                final int minor = (distX > distY) ? distY : distX;
                final int major = (distX < distY) ? distY : distX;
                // The minor axis moves in proportion to the major one. For example, with dx 30, dy
                // 10 and speed 4, minorStep = 10 / (30 / 4 + 1) = 1, so the unit moves 4 on x and 1
                // on y each tick.
                final int minorStep = minor / (major / this.moveSpeed + 1);
                // On a tie, such as distX equal to distY, x counts as the major axis. For example,
                // 8 and 8 at speed 4 give x a step of 4 and y a step of 8 / (2 + 1) = 2.
                if (minor == distY) {
                    this.moveX += ((this.x < targetX) ? this.moveSpeed : (-this.moveSpeed));
                    this.moveY += ((this.y < targetY) ? minorStep : (-minorStep));
                }
                else {
                    this.moveX += ((this.x < targetX) ? minorStep : (-minorStep));
                    this.moveY += ((this.y < targetY) ? this.moveSpeed : (-this.moveSpeed));
                }
                // Within one step the unit lands on the target instead of stepping past it.
                if (major <= this.moveSpeed) {
                    this.moveX = targetX;
                    this.moveY = targetY;
                }
                // Facing comes from integer slope. For example, a y offset of 25 over an x offset
                // of 10 gives 2, so the unit faces vertically; 15 over 10 gives 1, so it faces
                // horizontally.
                if (this.x == targetX) {
                    this.direction = ((this.y - targetY > 0) ? 0 : 1);
                }
                else {
                    final int slope = (this.y - targetY) / (this.x - targetX);
                    if (slope > 1 || slope < -1) {
                        this.direction = ((this.y - targetY > 0) ? 0 : 1);
                    }
                    else {
                        this.direction = ((this.x - targetX > 0) ? 2 : 3);
                    }
                }
                // Path movement goes straight to the layer without any terrain or occupancy check.
                if (this.template.useGrid) {
                    Game.effectLayer.moveTo(this, this.moveX, this.moveY);
                    return;
                }
                Game.unitLayer.moveTo(this, this.moveX, this.moveY);
            }
            return;
        }
        // moveAlong writes the wanted position into moveX and moveY, and the checks below may
        // cancel or apply it.
        this.animation.apply(this);
        if (this.moveSpeed != 0 || this.hasCompanion()) {
            this.moveAlong(this, this.direction, this.moveSpeed);
            // A unit that stops at its goal keeps its facing and animation but never changes
            // position.
            if (this.stopAtGoal) {
                this.moveX = this.x;
                this.moveY = this.y;
            }
            // The bound box counts only when one of its four values is nonzero, and its edges are
            // excluded. For example, boundX 100 with boundW 50 allows moveX from 101 to 149; a
            // step outside cancels the move and returns the unit to action 2.
            if ((this.x != this.moveX || this.y != this.moveY) && (this.template.boundX != 0 || this.template.boundY != 0 || this.template.boundW != 0 || this.template.boundH != 0) && (this.moveX <= this.template.boundX || this.moveX >= this.template.boundX + this.template.boundW || this.moveY <= this.template.boundY || this.moveY >= this.template.boundY + this.template.boundH)) {
                this.moveX = this.x;
                this.moveY = this.y;
                this.actionState = 2;
                this.refresh();
            }
            // Templates that ignore terrain move directly. All others move only onto a free spot,
            // and the map carries out the step.
            if (this.template.ignoreTerrain || SceneObjectManager.getInstance().isFreeFor(this, this.moveX, this.moveY)) {
                if (this.template.ignoreTerrain) {
                    if (this.template.useGrid) {
                        Game.effectLayer.moveTo(this, this.moveX, this.moveY);
                        return;
                    }
                    Game.unitLayer.moveTo(this, this.moveX, this.moveY);
                }
                else {
                    Game.map.moveEntity(this, this.direction, this.x, this.y, this.moveX, this.moveY, this.template.useGrid, false);
                }
            }
        }
    }
    
    /**
     * A frame event fires only when tick changes the frame index, so a frame that lasts several
     * ticks triggers its event once.
     */
    public final void update() {
        final byte frame = this.frameIndex;
        this.tick();
        if (this.frameIndex != frame) {
            final int event = this.animation.eventAt(this.frame, this.frameIndex);
            if (event >= 0) {
                Game.scene.applyEvent(event);
            }
        }
    }
    
    /**
     * The damage value carries a critical flag in bit 31 and the amount in the low 24 bits. Hits
     * are ignored while the unit is invulnerable, spawning or in action 7 or 5, and when the
     * damage is zero.
     */
    final void onHitByMissile(final Effect effect) {
        this.hitByPlayer = false;
        if (this.invulnerable) {
            return;
        }
        if (this.spawning) {
            return;
        }
        if (this.actionState == 7 || this.actionState == 5) {
            return;
        }
        final int damage = effect.computeDamage();
        if (damage == 0) {
            return;
        }
        if (effect.profile.statusEffect != null && effect.profile.statusEffect.canApplyTo(this)) {
            this.hitEffect = effect.profile.statusEffect.withTarget(effect.x, effect.y);
        }
        Game.scene.clearHits();
        this.critical = false;
        // the top bit of the damage value marks a critical hit
        if ((damage >> 31 & 0x1) == 0x1) {
            this.critical = true;
        }
        // For example, 0x80000064 is a critical hit of 100. Against defense 40 that becomes 80,
        // the spread moves it by at most about 8, and the result is then doubled.
        int hurt = (damage & 0xFFFFFF) - (this.defense >> 1);
        // The spread is the roll divided by 500, so a roll of -50 takes 10 percent off; 100
        // becomes 90.
        hurt += hurt * Game.random(-50, 50) / 500;
        // A negative result becomes 1, while exactly 0 is left as 0.
        if (hurt < 0) {
            hurt = 1;
        }
        if (this.critical) {
            hurt <<= 1;
            Game.scene.applyDamage(this, hurt, true);
            Game.scene.flashScreen();
            Game.scene.shakeScreen();
        }
        else {
            Game.scene.applyDamage(this, hurt, false);
        }
        // The number shown is the same value taken off hp, and clampHp then updates the
        // percentage.
        this.hp -= hurt;
        this.clampHp();
        if (this.hp <= 0) {
            this.kill();
            return;
        }
        // Units with noCounter, grid templates, and units already in action 4, 5 or 3 take the hit
        // without counterattacking. A missile has no source actor, so the facing stays as it is.
        if (this.noCounter || this.template.useGrid) {
            return;
        }
        if (this.actionState == 4 || this.actionState == 5 || this.actionState == 3) {
            return;
        }
        this.startAttack(null);
    }
    
    public final boolean isState(final int n) {
        return this.state == n;
    }
    
    /**
     * Writes only when the value changes, with no other side effect.
     */
    public final void setState(final int state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
    }
    
    public final int getState() {
        return this.state;
    }
    
    /**
     * Takes the unit out of whichever layer its template places it in; respawn puts it back.
     */
    public final void releaseTarget() {
        if (this.template.useGrid) {
            Game.effectLayer.remove(this);
            return;
        }
        Game.unitLayer.remove(this);
    }
    
    /**
     * Tries up to four directions, starting with the current one. A step of 0 in the move table
     * counts as blocked. Each passable direction is taken with a 30 percent chance, which sets
     * action 1. If none is taken, direction and action stay unchanged.
     */
    final void pickDirection() {
        int direction = this.direction;
        int tried = 0;
        int untried = 4;
        for (int i = 0; i < 4; ++i) {
            boolean passable;
            final int step = this.template.moveTable.lookup(direction);
            if (step == 0) {
                passable = false;
            }
            else {
                this.moveAlong(this, direction, step);
                // The map test uses 16-pixel tiles. After it, only templates that do not ignore
                // terrain also need the spot free of other objects.
                passable = !Game.map.isPassable(this.moveX >> 4, this.moveY >> 4) ? false
                        : this.template.ignoreTerrain ? true : SceneObjectManager.getInstance().isFreeFor(this, this.moveX, this.moveY);
            }
            if (passable && Game.random(0, 100) < 30) {
                this.direction = direction;
                this.actionState = 1;
                this.refresh();
                return;
            }
            // pick a random direction among those not tried yet
            tried |= 1 << direction;
            // The next direction is the roll-th untried one in index order. For example, after
            // trying 1, a roll of 2 skips 0 and picks 2.
            final int randomInt = Game.random(1, untried);
            --untried;
            int seen = 0;
            for (int j = 0; j < 4; ++j) {
                if ((tried & 1 << j) == 0x0 && ++seen == randomInt) {
                    direction = j;
                }
            }
        }
    }
    
    /**
     * Animations with more than one step face the player: frame 0 when the player is at smaller x,
     * otherwise frame 1. reload re-registers the animation first.
     */
    final void startMove(final boolean reload) {
        if (reload) {
            AnimationCache.getInstance().register(this.animation.id, this);
        }
        if (this.animation.stepCount > 1) {
            this.frame = ((Game.player.x < this.x) ? 0 : 1);
        }
        else {
            this.frame = 0;
        }
        this.animId = this.animation.animAt(this.direction, this.frame);
        this.restart();
    }
    
    /**
     * Actions 7 and 5 end as a pending death, actions 4 and 3 return to action 2, and any other
     * action loops its animation.
     */
    final void onAnimationEnd() {
        this.animation.apply(this);
        if (this.actionState == 7 || this.actionState == 5) {
            this.setDeathPending(true);
            this.attacking = false;
            return;
        }
        if (this.actionState == 4 || this.actionState == 5 || this.actionState == 3) {
            this.actionState = 2;
            this.refresh();
            return;
        }
        this.restart();
    }
    
    /** Reads the stat table once from /unit.dat: short stageStride, short stageCount, the rows of ints. */
    static void loadStages() {
        if (Unit.stageData != null) {
            return;
        }
        DataInputStream in = null;
        try {
            in = GraphicsUtil.openStream("/unit.dat");
            int stride = in.readShort();
            int count = in.readShort();
            int[] data = new int[stride * count];
            for (int i = 0; i < data.length; i++) {
                data[i] = in.readInt();
            }
            Unit.stageStride = stride;
            Unit.stageCount = count;
            Unit.stageData = data;
        } catch (Exception e) {
            System.out.println("unit table: " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Needs loadStages to have run and the template to be set. A template level from 0 to
     * stageCount - 2 picks its own row, and anything else picks the last row.
     */
    public final void resetStats() {
        int row = Unit.stageCount - 1;
        if (this.template.level < Unit.stageCount - 1 && this.template.level >= 0) {
            row = this.template.level;
        }
        // Each row holds base and per-level pairs for hp, attack, defense and expReward, then
        // triples of (level threshold, hp rate, attack rate).
        final int base = row * Unit.stageStride;
        // For example, base hp 50 with 10 per level gives 80 at level 3.
        this.hp = Unit.stageData[base] + this.level * Unit.stageData[base + 1];
        this.maxHp = this.hp;
        this.attack = Unit.stageData[base + 2] + this.level * Unit.stageData[base + 3];
        this.defense = Unit.stageData[base + 4] + this.level * Unit.stageData[base + 5];
        this.expReward = Unit.stageData[base + 6] + this.level * Unit.stageData[base + 7];
        // optional level thresholds that switch to other growth rates
        for (int i = 8; i < Unit.stageStride - 1; i += 3) {
            if (Unit.stageData[base + i] != 0 && this.level >= Unit.stageData[base + i]) {
                this.hp = Unit.stageData[base] + Unit.stageData[base + i + 1] * this.level;
                this.maxHp = this.hp;
                this.attack = Unit.stageData[base + 2] + Unit.stageData[base + i + 2] * this.level;
            }
        }
        this.hpPercent = 100;
    }
    
    /**
     * Templates that ignore terrain get a straight path target. All others get one path step, in
     * 16-pixel tiles, toward the target.
     */
    public final void attackAt(final int targetX, final int targetY) {
        if (this.template.ignoreTerrain) {
            this.pathTarget = ((targetX & 0xFFFF) << 16 | (targetY & 0xFFFF));
            this.actionState = 1;
            this.refresh();
            return;
        }
        final int step;
        // findPathDirection returns 10 when no step is found. In that case direction and action
        // are left as they are.
        if ((step = Game.map.findPathDirection(this, this.x >> 4, this.y >> 4, targetX >> 4, targetY >> 4, this.template.ignoreTerrain)) != 10) {
            this.direction = step;
            this.actionState = 1;
            this.refresh();
        }
    }
    
    /**
     * Reports the current position to the owning layer again, for example after x or y were
     * changed directly.
     */
    public final void snapToPosition() {
        if (this.template.useGrid) {
            Game.effectLayer.moveTo(this, this.x, this.y);
            return;
        }
        Game.unitLayer.moveTo(this, this.x, this.y);
    }
    
    public final void moveToCell(final int x, final int y) {
        if (this.template.useGrid) {
            Game.effectLayer.moveTo(this, x, y);
            return;
        }
        Game.unitLayer.moveTo(this, x, y);
    }
    
    /**
     * Turns the unit toward a target one axis at a time, x before y. An axis closer than moveSpeed
     * is snapped exactly. Apart from snapping, this only sets direction or stops in action 2. For
     * example, at speed 4 with dx 3 and dy 10, x snaps and the unit turns to face 1.
     */
    public final void steer(final int targetX, final int targetY) {
        int dx = targetX - this.x;
        int dy = targetY - this.y;
        if (dx == 0 && dy == 0) {
            if (this.actionState != 2) {
                this.actionState = 2;
                this.refresh();
            }
            return;
        }
        if (Math.abs(dx) < this.moveSpeed && dx != 0) {
            this.moveX = targetX;
            this.moveY = this.y;
            this.moveToCell(this.moveX, this.moveY);
            dx = 0;
        }
        if (Math.abs(dy) < this.moveSpeed && dy != 0) {
            this.moveY = targetY;
            this.moveX = this.x;
            this.moveToCell(this.moveX, this.moveY);
            dy = 0;
        }
        if (dx == 0 && dy == 0) {
            if (this.actionState != 2) {
                this.actionState = 2;
                this.refresh();
            }
            return;
        }
        if (dx != 0) {
            final int direction = (this.x < targetX) ? 3 : 2;
            if (direction != this.direction) {
                this.direction = direction;
                this.applyDirection();
            }
            return;
        }
        if (dy != 0) {
            final int direction = (this.y < targetY) ? 1 : 0;
            if (direction != this.direction) {
                this.direction = direction;
                this.applyDirection();
            }
        }
    }
    
    /**
     * Faces the reverse of the actor's facing, 0↔1 and 2↔3, which turns this unit toward an
     * attacker facing it.
     */
    private void setDirectionFrom(final Actor actor) {
        if (actor.direction == 0 || actor.direction == 2) {
            this.direction = actor.direction + 1;
            return;
        }
        this.direction = actor.direction - 1;
    }
    
    /**
     * The attacker's raw attack value is the damage word, with the same critical bit as missiles.
     * Templates 76 and 96 are immune, and an attack of 1 passes on status effects but deals no
     * damage.
     */
    public final void onHitByUnit(final Unit unit) {
        this.hitByPlayer = false;
        if (this.invulnerable) {
            return;
        }
        if (this.template.id == 76 || this.template.id == 96) {
            return;
        }
        if (this.spawning) {
            return;
        }
        if (this.actionState == 7 || this.actionState == 5) {
            return;
        }
        final int atk = unit.attack;
        if (atk == 0) {
            return;
        }
        Game.scene.clearHits();
        // A status the target can take becomes its hit effect, and kinds 6 and 3 also cancel its
        // action. Otherwise a kind-4 effect that passes its chance is applied with no target.
        if (unit.trap != null && unit.trap.canApplyTo(this)) {
            this.hitEffect = unit.trap.withTarget(unit.x, unit.y);
            if (unit.trap.kind == 6 || unit.trap.kind == 3) {
                this.actionState = 2;
                this.refresh();
            }
        }
        else if (unit.trap != null && unit.trap.kind == 4 && unit.trap.passesChance()) {
            unit.trap.apply(null);
        }
        if (atk == 1) {
            return;
        }
        this.critical = false;
        if ((atk >> 31 & 0x1) == 0x1) {
            this.critical = true;
        }
        int hurt = (atk & 0xFFFFFF) - (this.defense >> 1);
        hurt += hurt * Game.random(-50, 50) / 500;
        // Hits from the player's field template count toward the kill counter. A shadow-template
        // hit on a non-boss deals exactly the remaining hp and is never critical; for example, 250
        // hp takes 250.
        if (unit.template == Game.player.fieldData) {
            this.hitByPlayer = true;
        }
        else if (!this.template.boss && unit.template == Game.player.shadowData) {
            hurt = this.hp;
            this.critical = false;
        }
        if (hurt < 0) {
            hurt = 1;
        }
        if (this.critical) {
            hurt <<= 1;
            Game.scene.applyDamage(this, hurt, true);
            Game.scene.flashScreen();
            Game.scene.shakeScreen();
        }
        else {
            Game.scene.applyDamage(this, hurt, false);
        }
        this.hp -= hurt;
        this.clampHp();
        if (this.hp <= 0) {
            this.kill();
            return;
        }
        if (this.noCounter || this.template.useGrid) {
            return;
        }
        if (this.actionState == 4 || this.actionState == 5 || this.actionState == 3) {
            return;
        }
        this.startAttack(unit);
    }
    
    /**
     * A template with no part 7 cannot die, and hp is set back to 1. Otherwise an active kind-3
     * hit effect chooses action 5 and anything else chooses action 7.
     */
    private void kill() {
        this.attacking = false;
        if (this.template.getPart(7) == null) {
            this.hp = 1;
            return;
        }
        if (this.hitEffect != null && this.hitEffect.active && this.hitEffect.kind == 3) {
            this.actionState = 5;
            this.refresh();
            return;
        }
        this.actionState = 7;
        this.refresh();
    }
    
    /**
     * A player in action 6 marks the hit as the player's. The skill's status effect is handled
     * like a unit's trap.
     */
    public final void onHitByItem(final Player player) {
        this.hitByPlayer = false;
        if (this.invulnerable) {
            return;
        }
        if (this.spawning) {
            return;
        }
        if (this.actionState == 7 || this.actionState == 5) {
            return;
        }
        if (player.actionState == 6) {
            this.hitByPlayer = true;
        }
        final int damage = player.rollDamage();
        if (damage == 0) {
            return;
        }
        Game.scene.clearHits();
        if (player.skillEffect != null && player.skillEffect.canApplyTo(this)) {
            this.hitEffect = player.skillEffect.withTarget(player.x, player.y);
        }
        else if (player.skillEffect != null && player.skillEffect.kind == 4 && player.skillEffect.passesChance()) {
            player.skillEffect.apply(null);
        }
        this.critical = false;
        if ((damage >> 31 & 0x1) == 0x1) {
            this.critical = true;
        }
        int hurt = (damage & 0xFFFFFF) - (this.defense >> 1);
        hurt += hurt * Game.random(-50, 50) / 500;
        if (hurt < 0) {
            hurt = 1;
        }
        if (this.critical) {
            // In spirit mode 0 a critical hit deals 1.5 times, otherwise 2 times. For example, 80
            // becomes 120 or 160.
            if (player.spiritMode == 0) {
                hurt = hurt * 3 >> 1;
            }
            else {
                hurt <<= 1;
            }
            Game.scene.applyDamage(this, hurt, true);
            Game.scene.flashScreen();
            Game.scene.shakeScreen();
        }
        else {
            Game.scene.applyDamage(this, hurt, false);
        }
        this.hp -= hurt;
        this.clampHp();
        if (this.hp <= 0) {
            this.kill();
            return;
        }
        if (this.noCounter || this.template.useGrid) {
            return;
        }
        if (this.actionState == 4 || this.actionState == 5 || this.actionState == 3) {
            return;
        }
        // While a player skill is active and the template has a non-empty part 5, the unit
        // switches to action 5 facing the player instead of counterattacking.
        if (player.currentSkill != null && player.skillActive && this.template.getPart(5) != null && !this.template.getPart(5).isEmpty()) {
            this.actionState = 5;
            this.setDirectionFrom(player);
            this.refresh();
            return;
        }
        this.startAttack(player);
    }
    
    /**
     * Does nothing without part 4 or part 3. Part 3 is chosen on a roll above 600 out of 0..999,
     * about 40 percent, or whenever part 4 is missing. For example, a roll of 700 picks action 3
     * when part 3 exists.
     */
    private void startAttack(final Actor actor) {
        if (this.template.getPart(4) == null && this.template.getPart(3) == null) {
            return;
        }
        this.actionState = 4;
        if (Game.random(0, 999) > 600 && this.template.getPart(3) != null) {
            this.actionState = 3;
        }
        else if (this.template.getPart(4) == null) {
            this.actionState = 3;
        }
        if (actor != null) {
            this.setDirectionFrom(actor);
        }
        this.attacking = false;
        this.triggerIndex = 0;
        this.refresh();
    }
    
    /** A boss or an alternate (role 3) attack staggers the player heavily. */
    public final boolean isHeavyHit() {
        return this.template.boss || this.actionState == 3;
    }
    
    /**
     * For example, attack 40 with a 25 percent buff gives 50.
     */
    public final int getDamage() {
        int n = this.attack;
        if (this.runningOp == 6 && this.buffValue > 0) {
            n += n * this.buffValue / 100;
        }
        return n;
    }
    
    /**
     * The field order must match load exactly. Units with AI triggers save their home position so
     * they reload where they started, and all other units save where they stand.
     */
    public final void save(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeShort(this.template.id);
        dataOutputStream.writeByte(this.level & 0xFF);
        if (!this.ally && !this.template.noAi && this.template.triggers != null && this.template.triggers.length != 0) {
            dataOutputStream.writeShort(this.homePos >> 16 & 0xFFFF);
            dataOutputStream.writeShort(this.homePos & 0xFFFF);
        }
        else {
            dataOutputStream.writeShort(this.x);
            dataOutputStream.writeShort(this.y);
        }
        // Scripts are written in slot order talk, death, accessory, mount, the same order load
        // reads them.
        dataOutputStream.writeByte(this.direction);
        dataOutputStream.writeUTF(this.name);
        dataOutputStream.writeBoolean(this.ally);
        dataOutputStream.writeBoolean(this.active);
        dataOutputStream.writeBoolean(this.isRespawnable());
        SceneObjectManager.writeScript(dataOutputStream, this.talkScript);
        SceneObjectManager.writeScript(dataOutputStream, this.deathScript);
        SceneObjectManager.writeScript(dataOutputStream, this.accessory);
        SceneObjectManager.writeScript(dataOutputStream, this.mount);
        dataOutputStream.writeBoolean(this.canMove);
        dataOutputStream.writeShort(this.targetId);
        // A trailing flag tells load whether a restored animation block follows.
        if (this.savedData != null) {
            dataOutputStream.writeBoolean(true);
            dataOutputStream.writeShort(this.animation.id);
            dataOutputStream.writeShort(this.animId);
            dataOutputStream.writeBoolean(this.savedFlagA);
            dataOutputStream.writeBoolean(this.savedFlagB);
            return;
        }
        dataOutputStream.writeBoolean(false);
    }
    
    public final void setTemplate(final Sprite template) {
        this.template = template;
    }
    
    /**
     * Needs loadStages to have run. Stats are not stored but rebuilt from level by resetStats, so
     * the unit reloads at full hp, and the saved position becomes its new home.
     */
    public final void load(final DataInputStream dataInputStream) throws IOException {
        final short spriteId = dataInputStream.readShort();
        this.template = SceneObjectManager.getInstance().getSprite(spriteId);
        this.level = (dataInputStream.readByte() & 0xFF);
        this.x = dataInputStream.readShort();
        this.y = dataInputStream.readShort();
        this.direction = dataInputStream.readByte();
        this.name = dataInputStream.readUTF();
        this.ally = dataInputStream.readBoolean();
        this.active = dataInputStream.readBoolean();
        this.setRespawnable(dataInputStream.readBoolean());
        this.actionState = 2;
        this.refresh();
        this.resetStats();
        this.homePos = (this.x << 16 | (this.y & 0xFFFF));
        this.talkScript = SceneObjectManager.readScript(dataInputStream);
        this.deathScript = SceneObjectManager.readScript(dataInputStream);
        this.accessory = SceneObjectManager.readScript(dataInputStream);
        this.mount = SceneObjectManager.readScript(dataInputStream);
        this.canMove = dataInputStream.readBoolean();
        this.targetId = dataInputStream.readShort();
        // When a saved animation is present, the current frames and animId are stashed in
        // savedData and savedAnimId before the saved set is registered. updateLogic stays paused
        // while savedData is set.
        if (dataInputStream.readBoolean()) {
            final short animationSet = dataInputStream.readShort();
            final short frameIndex = dataInputStream.readShort();
            this.savedFlagA = dataInputStream.readBoolean();
            this.savedFlagB = dataInputStream.readBoolean();
            this.savedData = this.frames;
            this.savedAnimId = this.animId;
            AnimationCache.getInstance().register(animationSet, this);
            this.animId = frameIndex;
            this.restart();
        }
    }
    
    /**
     * Frees resources after a unit goes away. Units with no template, move-table kind 1, the
     * player's own templates and template 50 keep theirs. Images are released only when no other
     * unit shares this template, and then only those no other unit's image set uses.
     */
    public final void onDeath() {
        if (this.template == null) {
            return;
        }
        if (this.template.moveTable.kind == 1) {
            return;
        }
        if (this.template == null || this.template == Game.player.bigRoleData || this.template == Game.player.fairyData || this.template == Game.player.fieldData || this.template == Game.player.iceData || this.template == Game.player.shadowData) {
            return;
        }
        if (this.template.id == 50) {
            return;
        }
        final SceneObjectManager manager = SceneObjectManager.getInstance();
        // The image set is found by the animation's name and must be present in the cache.
        final ImageSet set = (ImageSet) AnimationCache.getInstance().entries.get(this.frames.name);
        short[] releasable;
        if (set.singleImage) {
            releasable = new short[] { set.imageId };
        }
        else {
            releasable = set.imageIds;
        }
        boolean unshared = true;
        // objectList is indexed up to the size of objectsByName, so the two must hold the same
        // count.
        for (int size = manager.objectsByName.size(), i = 0; i < size; ++i) {
            final Unit other;
            if ((other = manager.objectList[i]) != this && other.template != null && other.template == this.template) {
                unshared = false;
                break;
            }
        }
        // no other unit shares this template: release the images no other unit still uses
        if (unshared) {
            for (int size = manager.objectsByName.size(), j = 0; j < size; ++j) {
                final Unit other;
                if ((other = manager.objectList[j]) != this && other.template != null) {
                    // Survivors are packed at the front of a zero-filled array. For example, {12,
                    // 15, 20} against another unit that uses 15 gives {12, 20, 0}.
                    final short[] kept = new short[releasable.length];
                    int keptCount = 0;
                    ImageSet otherSet;
                    if ((otherSet = (ImageSet) AnimationCache.getInstance().entries.get(other.frames.name)).singleImage) {
                        for (int length = releasable.length, idx = 0; idx < length; ++idx) {
                            if (releasable[idx] != otherSet.imageId) {
                                kept[keptCount] = releasable[idx];
                                ++keptCount;
                            }
                        }
                    }
                    else {
                        final short[] imageIds = otherSet.imageIds;
                        for (int length = releasable.length, idx = 0; idx < length; ++idx) {
                            int notShared = 1;
                            for (int otherLength = imageIds.length, otherIdx = 0; otherIdx < otherLength; ++otherIdx) {
                                if (releasable[idx] == imageIds[otherIdx]) {
                                    notShared = 0;
                                    break;
                                }
                            }
                            if (notShared != 0) {
                                kept[keptCount] = releasable[idx];
                                ++keptCount;
                            }
                        }
                    }
                    releasable = kept;
                    // Survivors are packed at the front of kept, so a zero in slot 0 means every
                    // image is still used by some other unit and the scan can stop.
                    if (kept[0] == 0) {
                        break;
                    }
                }
            }
            for (int length = releasable.length, k = 0; k < length; ++k) {
                // Zero entries are only padding left by the packing and are skipped.
                if (releasable[k] != 0) {
                    ImageCache.getInstance().remove(releasable[k]);
                }
            }
        }
        // Clearing the template makes a second call return at the first check.
        this.template = null;
        final AnimationCache animCache = AnimationCache.getInstance();
        final AnimationData animData;
        if ((animData = this.frames) != null) {
            final ImageSet loadedSet;
            if ((loadedSet = (ImageSet) animCache.entries.get(animData.name)) != null) {
                animCache.loadedData.remove(loadedSet.name);
            }
        }
        // A unit with a restored animation holds two sets, and both are released.
        if (this.savedData != null) {
            AnimationCache.getInstance().release(this.savedData);
            AnimationCache.getInstance().release(this.frames);
        }
    }
    
    static {
        new Rect();
    }
}
