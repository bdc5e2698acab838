package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit extends Actor {
    private long startTime;
    private int state = 1;
    public int score;
    public String label;
    private Sprite2 hpBar = new Sprite2();
    boolean loading;
    boolean flag;
    public static int[] stageData;
    public static int stageCount;
    public static int stageStride;
    Sprite template;
    int level;
    private ScriptRunner weapon;
    private ScriptRunner armor;
    private ScriptRunner accessory;
    ScriptRunner mount;
    ScriptRunner item;
    boolean ally;
    private int defense;
    private int attackBonus;
    int hpPercent = 100;
    long timer;
    int tick;
    boolean attacking;
    int idleCount;
    int speed;
    int buffType;
    int buffValue;
    int extra;
    boolean dead;
    int packedPos;
    boolean hidden;
    Sprite2 summon;
    int cooldown;
    SkillEffect hitEffect;
    SkillEffect trap;
    private int flags;
    private Image barImage;
    boolean canMove = true;
    int targetId = -1;
    private boolean hitByPlayer = false;
    boolean critical;
    int pathTarget = 0;
    /** In the 16-pixel box in front of the player (talk highlight). */
    boolean nearPlayer;
    /** Stays in place after each step (turns without walking). */
    boolean stopAtGoal;
    /** Cleared when a trigger opcode of this unit is suppressed. */
    boolean enabled = true;
    
    public final void setFlag80(boolean v) {
        // The clear masks keep only the low 8 bits, so clearing any flag also drops bits above 7.
        if (v) flags |= 0x80;
        else flags &= 0x7F;
    }
    
    public final boolean isFlag80() {
        return (flags >> 7 & 1) == 1;
    }
    
    public final void setFlag40(boolean v) {
        if (v) flags |= 0x40;
        else flags &= 0xBF;
    }
    
    public final boolean isFlag40() {
        return (flags >> 6 & 1) == 1;
    }
    
    public final void setFlag20(boolean v) {
        if (v) flags |= 0x20;
        else flags &= 0xDF;
    }
    
    public final boolean isFlag20() {
        return (flags >> 5 & 1) == 1;
    }
    
    public final void setFlag10(boolean v) {
        if (v) flags |= 0x10;
        else flags &= 0xEF;
    }
    
    public final void setFlag01(boolean v) {
        if (v) flags |= 0x01;
        else flags &= 0xFE;
    }
    
    public final void setFlag02(boolean v) {
        if (v) flags |= 0x02;
        else flags &= 0xFD;
    }
    
    public final void setFlag04(boolean v) {
        if (v) flags |= 0x04;
        else flags &= 0xFB;
    }
    
    public Unit() {
        this.barImage = ImageCache.getInstance().getImage((short)204);
        AnimationCache.getInstance().register((short)90, this.hpBar);
        this.hpBar.animId = 0;
        this.hpBar.restart();
        this.setFlag20(true);
    }
    
    public final void setLevelHp(int hp) {
        // A non-positive value empties hp but leaves maxHp as it was.
        if (hp <= 0) {
            this.hp = 0;
            this.hpPercent = 0;
            return;
        }
        this.hp = hp;
        this.maxHp = hp;
        this.hpPercent = this.hp * 100 / this.maxHp;
    }
    
    private void clampHp() {
        if (this.hp < 0) {
            this.hpPercent = 0;
        } else {
            // maxHp must be non-zero here.
            this.hpPercent = this.hp * 100 / this.maxHp;
        }
    }
    
    public final void setEquipment(final ScriptRunner equipment, final int n) {
        switch (n) {
            case 0: {
                this.weapon = equipment;
                return;
            }
            case 1: {
                this.armor = equipment;
                return;
            }
            case 2: {
                this.accessory = equipment;
                // Setting slot 2 also records the current position as the unit's home for
                // respawning.
                this.packedPos = (this.x << 16 | (this.y & 0xFFFF));
                return;
            }
            case 3: {
                this.mount = equipment;
            }
            default: {}
        }
    }
    
    public final ScriptRunner getEquipment(final int n) {
        switch (n) {
            case 0: {
                return this.weapon;
            }
            case 1: {
                return this.armor;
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
    
    public final void setPackedPos(final int n, final int n2) {
        // x goes in the high half and y in the low 16 bits. Only coordinates in 0..65535 come back
        // unchanged when unpacked with 0xFFFF.
        this.packedPos = (n << 16 | (n2 & 0xFFFF));
    }
    
    public final void moveTo(final int n, final int n2) {
        if (this.template.useGrid) {
            Game.effectLayer.moveTo(this, n, n2);
            return;
        }
        Game.unitLayer.moveTo(this, n, n2);
    }
    
    public final void refreshTemplate() {
        this.animation = this.template.getPart(this.actionState);
    }
    
    public final void fillBounds(final Rect rect) {
        if (this.summon != null) {
            this.summon.frames.addFlip(this.summon.animId, this.summon.frameIndex, rect);
            return;
        }
        this.frames.addFlip(this.animId, this.frameIndex, rect);
    }
    
    public final void render(final Graphics graphics, final int n, final int n2) {
        // A summon follows the unit, and its attack box replaces the unit's bounds each frame.
        if (this.summon != null) {
            this.summon.x = this.x;
            this.summon.y = this.y;
            this.summon.render(graphics, n, n2);
            this.summon.update();
            --this.cooldown;
            this.fillBounds(this.hitRect);
        }
        if (this.removed) {
            return;
        }
        if (!this.active) {
            return;
        }
        // While loading, the spawn animation plays instead of the body, and the body is drawn only
        // after its last frame.
        if (this.loading) {
            this.hpBar.x = this.x;
            this.hpBar.y = this.y;
            this.hpBar.renderAt(graphics, n, n2);
            if (!this.hpBar.isAtEnd()) {
                this.hpBar.nextFrame();
                return;
            }
            this.loading = false;
            this.hpBar.resetFrames();
        }
        this.renderAt(graphics, n, n2);
        final int n3 = n2;
        final int n4 = n;
        final Graphics graphics2 = graphics;
        Unit unit = this;
        if (!unit.ally) {
            // the bar image holds five icons side by side
            final int n5 = unit.barImage.getWidth() / 5;
            final int height = unit.barImage.getHeight();
            final Rect rect = SceneObjectManager.getInstance().tempRect;
            unit.fillHitBox(rect);
            final int n6 = unit.x - n4;
            final int n7 = unit.y - n3;
            // Marker priority is flag 0x01 (icon 1), then 0x04 (icon 2), then 0x02 (icon 0), then
            // showMarker (icon 3), then the near-player bar.
            if ((unit.flags & 0x1) == 0x1) {
                GraphicsUtil.drawRegion(graphics2, unit.barImage, n6 - (n5 >> 1), n7 - rect.height() - height, n5, 0, n5, height);
            }
            else if ((unit.flags >> 2 & 0x1) == 0x1) {
                GraphicsUtil.drawRegion(graphics2, unit.barImage, n6 - (n5 >> 1), n7 - rect.height() - height, n5 << 1, 0, n5, height);
            }
            else if ((unit.flags >> 1 & 0x1) == 0x1) {
                GraphicsUtil.drawRegion(graphics2, unit.barImage, n6 - (n5 >> 1), n7 - rect.height() - height, 0, 0, n5, height);
            }
            else if (unit.template.showMarker) {
                GraphicsUtil.drawRegion(graphics2, unit.barImage, n6 - (n5 >> 1), n7 - rect.height() - height, n5 * 3, 0, n5, height);
            }
            else if (unit.nearPlayer) {
                Game.scene.talkMarker.x = unit.x;
                Game.scene.talkMarker.y = unit.y - rect.height();
                Game.scene.talkMarker.render(graphics2, n4, n3);
                Game.scene.talkMarker.update();
            }
        }
        if (this.hitEffect != null && this.actionState != 7 && this.actionState != 5) {
            this.hitEffect.draw(graphics, this);
        }
    }
    
    public final void die() {
        this.hitEffect = null;
        this.frozen = false;
        this.actionState = 2;
        this.hp = this.maxHp;
        // The unit respawns at the home position stored in packedPos, with full hp and a reset
        // action.
        this.x = (this.packedPos >> 16 & 0xFFFF);
        this.y = (this.packedPos & 0xFFFF);
        this.setFlag10(false);
        this.setFlag80(false);
        this.refresh();
        if (this.template.useGrid) {
            Game.effectLayer.insert(this);
            return;
        }
        Game.unitLayer.insert(this);
    }
    
    public final void updateSummon() {
        if (SceneObjectManager.hasLoaded && this.companion == null && this.actionState == 2) {
            this.companion = SceneObjectManager.getInstance().findObjectAt(this);
            return;
        }
        if (!SceneObjectManager.hasLoaded) {
            this.companion = null;
        }
    }
    
    public final void updateLogic() {
        if (Game.scene.battleOver && Game.scene.skipAi) {
            return;
        }
        if (!this.active) {
            return;
        }
        if (this.savedData != null) {
            return;
        }
        if (this.loading) {
            return;
        }
        final Unit unit = this;
        // Bit 0x10 is set by stopMove when a death action (7 or 5) ends. From then on, each update
        // takes this reward branch instead of AI.
        if ((unit.flags >> 4 & 0x1) == 0x1) {
            // Death handling waits while another script is running.
            if (Game.script != null && !Game.script.isFinished()) {
                return;
            }
            if (this.template == Game.player.roleData) {
                Game.player.shadowVisible = false;
            }
            if (this.template.terrainType == 37) {
                Game.addVar("\u6740\u6b7b\u91ce\u732a", 1);
            }
            if (this.template.terrainType == 38) {
                Game.addVar("\u6740\u6b7b\u7a3b\u8349\u4eba", 1);
            }
            if (this.hitByPlayer) {
                Game.addVar("\u6740\u6b7b\u654c\u4eba", 1);
                this.hitByPlayer = false;
            }
            this.setFlag80(true);
            if (this.template.boss) {
                Game.setVar("BOSSX", this.x);
                Game.setVar("BOSSY", this.y);
                SceneObjectManager.getInstance().clearScene();
                Game.scene.resetBattle();
            }
            final Unit unit2 = this;
            if (unit2.ally && unit2.template.terrainType != 75 && unit2.template.terrainType != 76) {
                final Player player = Game.player;
                int exp = unit2.attackBonus;
                if (SmsShopScreen.tripleExpBought) {
                    exp <<= 1;
                }
                // Non-boss units at least 10 levels below the player give a fifth of the reward.
                // For example, 50 becomes 10, and it is doubled first when halfRate is set.
                if (!unit2.template.boss && player.getLevel() - unit2.level >= 10) {
                    player.addExp(exp / 5);
                }
                else {
                    player.addExp(exp);
                }
                int n = unit2.template.exp;
                if (SmsShopScreen.tripleGoldBought) {
                    n *= 3;
                }
                final int randomInt = Game.random(0, 100);
                // Gold is paid only when the roll exceeds dropChance, so a higher dropChance makes
                // gold rarer.
                if (n > 0 && randomInt > unit2.template.dropChance) {
                    Game.player.addMoney(n);
                    final StringBuffer sb = new StringBuffer();
                    StringTable.getInstance().appendText((short)24, sb);
                    StringTable.getInstance().appendText((short)83, sb);
                    sb.append(n);
                    Game.scene.showMessage(sb.toString().toCharArray());
                }
                // each drop entry: item id, unused, chance, min level, max level
                for (int length = unit2.template.spawnPoints.length, i = 0; i < length; i += 5) {
                    // A bound of zero means that side of the level range is open.
                    if ((unit2.template.spawnPoints[i + 3] == 0 || unit2.level >= unit2.template.spawnPoints[i + 3]) && (unit2.template.spawnPoints[i + 4] == 0 || unit2.level <= unit2.template.spawnPoints[i + 4])) {
                        final int randomInt2 = Game.random(0, 100);
                        // The player's critRate shrinks the roll before it is compared with the
                        // entry's chance. For example, a roll of 60 with critRate 25 becomes 45,
                        // which passes a chance of 50.
                        if (randomInt2 - randomInt2 * Game.player.dropRate / 100 <= unit2.template.spawnPoints[i + 2]) {
                            final short n2 = unit2.template.spawnPoints[i];
                            final Item item = Game.getItem(unit2.template.spawnPoints[i]);
                            Game.map.addEffect(n2, unit2.x, unit2.y, item.iconX, item.iconY);
                        }
                    }
                }
                if (Game.player.showSparks) {
                    // Two more sparks are spawned than the spawner's count, and the total is
                    // doubled under doubleSoul.
                    int n3 = Game.scene.hud.rank + 2;
                    if (SmsShopScreen.doubleSoulBought) {
                        n3 <<= 1;
                    }
                    for (int j = 0; j < n3; ++j) {
                        final int dx = Game.random(-5, 5);
                        final int dy = Game.random(-5, 5);
                        Game.scene.spawnSpark(Game.random(0, 1000) % 6, unit2.x - Game.scene.cameraX + dx, unit2.y - Game.scene.cameraY + dy);
                    }
                }
            }
            // The armor script runs once on death. If it has not finished, it becomes the active
            // script, and other units then wait for it.
            if (this.armor != null) {
                this.armor.reset();
                this.armor.execute();
                if (!this.armor.isFinished()) {
                    Game.script = this.armor;
                }
            }
            return;
        }
        final Unit unit3 = this;
        if (Game.script == null || Game.script.isFinished()) {
            if (unit3.ally || !unit3.active) {
                unit3.nearPlayer = false;
            }
            else if (unit3.getEquipment(0) != null) {
                final int direction = Game.player.direction;
                final int n4 = unit3.x - Game.player.x;
                final int n5 = unit3.y - Game.player.y;
                // A unit is near only when it lies in the 16-pixel box directly in front of the
                // player's facing direction.
                if ((direction == 0 && n4 >= -16 && n4 < 16 && n5 >= -16 && n5 <= 0) || (direction == 1 && n4 >= -16 && n4 < 16 && n5 <= 16 && n5 >= 0) || (direction == 2 && n5 >= -16 && n5 < 16 && n4 >= -16 && n4 <= 0) || (direction == 3 && n5 >= -16 && n5 < 16 && n4 <= 16 && n4 >= 0)) {
                    // The highlight flash starts once, on the tick the unit first becomes near.
                    if (!unit3.nearPlayer) {
                        unit3.nearPlayer = true;
                        final Rect rect = SceneObjectManager.getInstance().tempRect;
                        unit3.fillHitBox(rect);
                        Game.scene.talkMarker.x = unit3.x;
                        Game.scene.talkMarker.y = unit3.y - rect.height();
                        Game.scene.talkMarker.restart();
                    }
                }
                else {
                    unit3.nearPlayer = false;
                }
            }
            else {
                unit3.nearPlayer = false;
            }
        }
        else {
            unit3.nearPlayer = false;
        }
        if (this.hitEffect != null && !this.hitEffect.active && (this.hitEffect.kind == 2 || this.hitEffect.kind == 3)) {
            this.hitEffect = null;
        }
        this.updateSummon();
        final Unit unit4 = this;
        if (unit4.hp > 0 && unit4.hitEffect != null) {
            unit4.hitEffect.apply(unit4);
        }
        if (this.frozen) {
            return;
        }
        if (this.hitEffect != null && this.hitEffect.active && (this.hitEffect.kind == 6 || this.hitEffect.kind == 3)) {
            return;
        }
        // Allies tick only on a sized map outside dialog and when not attacking or dying; bosses
        // may tick while in state 4. Non-allies tick unless noRegen is set or the named unit's
        // script is still running.
        if ((!this.template.boss && Game.scene.mapSize != 0L && !Game.scene.inDialog && this.actionState != 4 && this.actionState != 7 && this.actionState != 3 && this.actionState != 5 && this.ally) || (this.template.boss && Game.scene.mapSize != 0L && !Game.scene.inDialog && this.actionState != 7 && this.actionState != 3 && this.actionState != 5 && this.ally) || (!this.ally && !this.template.noRegen && (!this.name.equals("\u590f\u7476\u6218\u6597") || Game.script == null || Game.script.isFinished()))) {
            if (this.startTime == 0L) {
                this.startTime = System.currentTimeMillis();
            }
            this.template.update(this);
        }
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
        // pathTarget packs x in the high 16 bits and y in the low 16. Zero means no target, so a
        // target at (0, 0) cannot be expressed.
        if (this.pathTarget != 0) {
            if (this.moveSpeed != 0) {
                this.moveX = this.x;
                this.moveY = this.y;
                final int n6 = this.pathTarget >> 16 & 0xFFFF;
                final int n7 = this.pathTarget & 0xFFFF;
                final int abs = Math.abs(this.x - n6);
                final int abs2 = Math.abs(this.y - n7);
                final int n8 = (abs > abs2) ? abs2 : abs;
                final int n9 = (abs < abs2) ? abs2 : abs;
                // The minor axis moves in proportion to the major one. For example, with dx 30, dy
                // 10 and speed 4, n10 = 10 / (30 / 4 + 1) = 1, so the unit moves 4 on x and 1 on y
                // each tick.
                final int n10 = n8 / (n9 / this.moveSpeed + 1);
                // When the y distance is the smaller one, x is the major axis and gets the full
                // speed.
                if (n8 == abs2) {
                    this.moveX += ((this.x < n6) ? this.moveSpeed : (-this.moveSpeed));
                    this.moveY += ((this.y < n7) ? n10 : (-n10));
                }
                else {
                    this.moveX += ((this.x < n6) ? n10 : (-n10));
                    this.moveY += ((this.y < n7) ? this.moveSpeed : (-this.moveSpeed));
                }
                // Within one step the unit lands on the target instead of stepping past it.
                if (n9 <= this.moveSpeed) {
                    this.moveX = n6;
                    this.moveY = n7;
                }
                if (this.x == n6) {
                    this.direction = ((this.y - n7 > 0) ? 0 : 1);
                }
                else {
                    // This is an integer slope. A magnitude above 1 means the travel is mostly
                    // vertical, so the unit faces up (0) or down (1); otherwise it faces left (2)
                    // or right (3).
                    final int n11 = (this.y - n7) / (this.x - n6);
                    if (n11 > 1 || n11 < -1) {
                        this.direction = ((this.y - n7 > 0) ? 0 : 1);
                    }
                    else {
                        this.direction = ((this.x - n6 > 0) ? 2 : 3);
                    }
                }
                if (this.template.useGrid) {
                    Game.effectLayer.moveTo(this, this.moveX, this.moveY);
                    return;
                }
                Game.unitLayer.moveTo(this, this.moveX, this.moveY);
            }
            return;
        }
        final Unit unit5 = this;
        unit5.animation.apply(unit5);
        if (unit5.moveSpeed != 0 || unit5.hasCompanion()) {
            unit5.moveAlong(unit5, unit5.direction, unit5.moveSpeed);
            if (unit5.stopAtGoal) {
                unit5.moveX = unit5.x;
                unit5.moveY = unit5.y;
            }
            final Unit unit6 = unit5;
            // When a bounding box is set, a step that lands on or past its edge is cancelled, and
            // the unit goes idle.
            if ((unit5.x != unit6.moveX || unit6.y != unit6.moveY) && (unit6.template.boundX != 0 || unit6.template.boundY != 0 || unit6.template.boundW != 0 || unit6.template.boundH != 0) && (unit6.moveX <= unit6.template.boundX || unit6.moveX >= unit6.template.boundX + unit6.template.boundW || unit6.moveY <= unit6.template.boundY || unit6.moveY >= unit6.template.boundY + unit6.template.boundH)) {
                unit6.moveX = unit6.x;
                unit6.moveY = unit6.y;
                unit6.actionState = 2;
                unit6.refresh();
            }
            // Ignore-terrain units move directly, and the rest go through the map, which handles
            // collision.
            if (unit5.template.ignoreTerrain || SceneObjectManager.getInstance().isFreeFor(unit5, unit5.moveX, unit5.moveY)) {
                if (unit5.template.ignoreTerrain) {
                    if (unit5.template.useGrid) {
                        Game.effectLayer.moveTo(unit5, unit5.moveX, unit5.moveY);
                        return;
                    }
                    Game.unitLayer.moveTo(unit5, unit5.moveX, unit5.moveY);
                }
                else {
                    Game.map.moveEntity(unit5, unit5.direction, unit5.x, unit5.y, unit5.moveX, unit5.moveY, unit5.template.useGrid, false);
                }
            }
        }
    }
    
    public final void update() {
        final byte frame = this.frameIndex;
        this.tick();
        if (this.frameIndex != frame) {
            // Frame events fire only when the frame actually changes.
            final int event = this.animation.soundAt(this.frame, this.frameIndex);
            if (event >= 0) {
                Game.scene.applyEvent(event);
            }
        }
    }
    
    final void onHitByMissile(final Effect effect) {
        this.hitByPlayer = false;
        if (this.dead) {
            return;
        }
        if (this.loading) {
            return;
        }
        if (this.actionState == 7 || this.actionState == 5) {
            return;
        }
        final int computeDamage = effect.computeDamage();
        if (computeDamage == 0) {
            return;
        }
        if (effect.skill.owner != null && effect.skill.owner.canApplyTo(this)) {
            this.hitEffect = effect.skill.owner.withTarget(effect.x, effect.y);
        }
        Game.scene.clearHits();
        this.critical = false;
        // the top bit of the damage value marks a critical hit
        if ((computeDamage >> 31 & 0x1) == 0x1) {
            this.critical = true;
        }
        // Only the low 24 bits carry the damage, and half the defense is taken off. For example,
        // 100 raw damage against defense 40 gives 80.
        int n = (computeDamage & 0xFFFFFF) - (this.defense >> 1);
        // This adds up to about plus or minus 10 percent: randomInt(-50, 50) / 500 on 80 gives a
        // change from -8 to +8.
        n += n * Game.random(-50, 50) / 500;
        // A negative result is raised to 1, but an exact zero stays zero.
        if (n < 0) {
            n = 1;
        }
        if (this.critical) {
            // A critical hit doubles the damage after the variance is applied.
            n <<= 1;
            Game.scene.applyDamage(this, n, true);
            Game.scene.flashScreen();
            Game.scene.shakeScreen();
        }
        else {
            Game.scene.applyDamage(this, n, false);
        }
        this.hp -= n;
        this.clampHp();
        if (this.hp <= 0) {
            this.kill();
            return;
        }
        if (this.hidden || this.template.useGrid) {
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
    
    public final void setState(final int state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
    }
    
    public final int getState() {
        return this.state;
    }
    
    public final void releaseTarget() {
        if (this.template.useGrid) {
            Game.effectLayer.remove(this);
            return;
        }
        Game.unitLayer.remove(this);
    }
    
    final void pickDirection() {
        int direction = this.direction;
        int n = 0;
        int n2 = 4;
        for (int i = 0; i < 4; ++i) {
            boolean passable;
            final int step = this.template.moveTable.lookup(direction);
            if (step == 0) {
                passable = false;
            }
            else {
                this.moveAlong(this, direction, step);
                // Shifting by 4 turns pixel coordinates into 16-pixel tile indices.
                passable = !Game.map.isPassable(this.moveX >> 4, this.moveY >> 4) ? false
                        : this.template.ignoreTerrain ? true : SceneObjectManager.getInstance().isFreeFor(this, this.moveX, this.moveY);
            }
            // A passable direction is taken only 30 percent of the time, so wandering stays
            // irregular. If none is taken in four tries, this.direction is kept, though moveX and
            // moveY still hold the last probe.
            if (passable && Game.random(0, 100) < 30) {
                this.direction = direction;
                this.actionState = 1;
                this.refresh();
                return;
            }
            // pick a random direction among those not tried yet
            n |= 1 << direction;
            final int randomInt = Game.random(1, n2);
            --n2;
            int n4 = 0;
            for (int j = 0; j < 4; ++j) {
                if ((n & 1 << j) == 0x0 && ++n4 == randomInt) {
                    direction = j;
                }
            }
        }
    }
    
    final void startMove(final boolean b) {
        if (b) {
            AnimationCache.getInstance().register(this.animation.id, this);
        }
        if (this.animation.frameCount > 1) {
            this.frame = ((Game.player.x < this.x) ? 0 : 1);
        }
        else {
            this.frame = 0;
        }
        this.animId = this.animation.frameAt(this.direction, this.frame);
        this.restart();
    }
    
    final void onAnimationEnd() {
        this.animation.apply(this);
        if (this.actionState == 7 || this.actionState == 5) {
            this.setFlag10(true);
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

    public final void resetStats() {
        // An out-of-range or negative stageIndex falls back to the last row of stageData.
        int stageCount = Unit.stageCount - 1;
        if (this.template.level < Unit.stageCount - 1 && this.template.level >= 0) {
            stageCount = this.template.level;
        }
        // Each row holds base and per-level pairs for hp, attack, defense and attackBonus, then
        // triples of (level threshold, hp rate, attack rate).
        final int n = stageCount * Unit.stageStride;
        this.hp = Unit.stageData[n] + this.level * Unit.stageData[n + 1];
        this.maxHp = this.hp;
        this.attack = Unit.stageData[n + 2] + this.level * Unit.stageData[n + 3];
        this.defense = Unit.stageData[n + 4] + this.level * Unit.stageData[n + 5];
        this.attackBonus = Unit.stageData[n + 6] + this.level * Unit.stageData[n + 7];
        // optional level thresholds that switch to other growth rates
        for (int i = 8; i < Unit.stageStride - 1; i += 3) {
            if (Unit.stageData[n + i] != 0 && this.level >= Unit.stageData[n + i]) {
                this.hp = Unit.stageData[n] + Unit.stageData[n + i + 1] * this.level;
                this.maxHp = this.hp;
                this.attack = Unit.stageData[n + 2] + Unit.stageData[n + i + 2] * this.level;
            }
        }
        // Stats are rebuilt at full health, so any damage taken before is lost.
        this.hpPercent = 100;
    }
    
    public final void attackAt(final int n, final int n2) {
        if (this.template.ignoreTerrain) {
            // Ignore-terrain units skip pathfinding and steer straight at the packed target in
            // update.
            this.pathTarget = ((n & 0xFFFF) << 16 | (n2 & 0xFFFF));
            this.actionState = 1;
            this.refresh();
            return;
        }
        final int findPath;
        // findPath returns 10 when no step is found. In that case direction and action are left as
        // they are.
        if ((findPath = Game.map.findPathDirection(this, this.x >> 4, this.y >> 4, n >> 4, n2 >> 4, this.template.ignoreTerrain)) != 10) {
            this.direction = findPath;
            this.actionState = 1;
            this.refresh();
        }
    }
    
    public final void snapToPosition() {
        if (this.template.useGrid) {
            Game.effectLayer.moveTo(this, this.x, this.y);
            return;
        }
        Game.unitLayer.moveTo(this, this.x, this.y);
    }
    
    public final void moveToCell(final int n, final int n2) {
        if (this.template.useGrid) {
            Game.effectLayer.moveTo(this, n, n2);
            return;
        }
        Game.unitLayer.moveTo(this, n, n2);
    }
    
    public final void steer(final int n, final int n2) {
        int n3 = n - this.x;
        int n4 = n2 - this.y;
        if (n3 == 0 && n4 == 0) {
            if (this.actionState != 2) {
                this.actionState = 2;
                this.refresh();
            }
            return;
        }
        // Within one step of the target on an axis, the unit snaps onto it so it never overshoots.
        if (Math.abs(n3) < this.moveSpeed && n3 != 0) {
            this.moveX = n;
            this.moveY = this.y;
            this.moveToCell(this.moveX, this.moveY);
            n3 = 0;
        }
        if (Math.abs(n4) < this.moveSpeed && n4 != 0) {
            this.moveY = n2;
            this.moveX = this.x;
            this.moveToCell(this.moveX, this.moveY);
            n4 = 0;
        }
        if (n3 == 0 && n4 == 0) {
            if (this.actionState != 2) {
                this.actionState = 2;
                this.refresh();
            }
            return;
        }
        // x is closed first, and y is only steered once x is aligned.
        if (n3 != 0) {
            final int direction = (this.x < n) ? 3 : 2;
            if (direction != this.direction) {
                this.direction = direction;
                this.applyDirection();
            }
            return;
        }
        if (n4 != 0) {
            final int direction2 = (this.y < n2) ? 1 : 0;
            if (direction2 != this.direction) {
                this.direction = direction2;
                this.applyDirection();
            }
        }
    }
    
    private void setDirectionFrom(final Actor actor) {
        // The unit faces back at the actor: 0 and 1 swap, as do 2 and 3.
        if (actor.direction == 0 || actor.direction == 2) {
            this.direction = actor.direction + 1;
            return;
        }
        this.direction = actor.direction - 1;
    }
    
    public final void onHitByUnit(final Unit unit) {
        this.hitByPlayer = false;
        if (this.dead) {
            return;
        }
        if (this.template.terrainType == 76 || this.template.terrainType == 96) {
            return;
        }
        if (this.loading) {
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
        if (unit.trap != null && unit.trap.canApplyTo(this)) {
            this.hitEffect = unit.trap.withTarget(unit.x, unit.y);
            if (unit.trap.kind == 6 || unit.trap.kind == 3) {
                this.actionState = 2;
                this.refresh();
            }
        }
        else if (unit.trap != null && unit.trap.kind == 4 && unit.trap.isReady()) {
            unit.trap.apply(null);
        }
        // An attack value of 1 only applies the trap effect and does no damage.
        if (atk == 1) {
            return;
        }
        this.critical = false;
        if ((atk >> 31 & 0x1) == 0x1) {
            this.critical = true;
        }
        int n = (atk & 0xFFFFFF) - (this.defense >> 1);
        n += n * Game.random(-50, 50) / 500;
        if (unit.template == Game.player.effectData) {
            this.hitByPlayer = true;
        }
        else if (!this.template.boss && unit.template == Game.player.shadowData) {
            n = this.hp;
            this.critical = false;
        }
        if (n < 0) {
            n = 1;
        }
        if (this.critical) {
            n <<= 1;
            Game.scene.applyDamage(this, n, true);
            Game.scene.flashScreen();
            Game.scene.shakeScreen();
        }
        else {
            Game.scene.applyDamage(this, n, false);
        }
        this.hp -= n;
        this.clampHp();
        if (this.hp <= 0) {
            this.kill();
            return;
        }
        if (this.hidden || this.template.useGrid) {
            return;
        }
        if (this.actionState == 4 || this.actionState == 5 || this.actionState == 3) {
            return;
        }
        this.startAttack(unit);
    }
    
    private void kill() {
        this.attacking = false;
        // Without a death role (7), the unit is left at 1 hp and cannot die.
        if (this.template.getPart(7) == null) {
            this.hp = 1;
            return;
        }
        // An active kind-3 effect turns death into action 5 instead of 7.
        if (this.hitEffect != null && this.hitEffect.active && this.hitEffect.kind == 3) {
            this.actionState = 5;
            this.refresh();
            return;
        }
        this.actionState = 7;
        this.refresh();
    }
    
    public final void onHitByItem(final Player playerRole) {
        this.hitByPlayer = false;
        if (this.dead) {
            return;
        }
        if (this.loading) {
            return;
        }
        if (this.actionState == 7 || this.actionState == 5) {
            return;
        }
        if (playerRole.actionState == 6) {
            this.hitByPlayer = true;
        }
        final int calcAttack = playerRole.rollDamage();
        if (calcAttack == 0) {
            return;
        }
        Game.scene.clearHits();
        if (playerRole.skillEffect != null && playerRole.skillEffect.canApplyTo(this)) {
            this.hitEffect = playerRole.skillEffect.withTarget(playerRole.x, playerRole.y);
        }
        else if (playerRole.skillEffect != null && playerRole.skillEffect.kind == 4 && playerRole.skillEffect.isReady()) {
            playerRole.skillEffect.apply(null);
        }
        this.critical = false;
        if ((calcAttack >> 31 & 0x1) == 0x1) {
            this.critical = true;
        }
        int n = (calcAttack & 0xFFFFFF) - (this.defense >> 1);
        n += n * Game.random(-50, 50) / 500;
        if (n < 0) {
            n = 1;
        }
        if (this.critical) {
            if (playerRole.spiritMode == 0) {
                // With weaponType 0, a critical hit is 1.5 times instead. For example, 80 becomes
                // 120.
                n = n * 3 >> 1;
            }
            else {
                n <<= 1;
            }
            Game.scene.applyDamage(this, n, true);
            Game.scene.flashScreen();
            Game.scene.shakeScreen();
        }
        else {
            Game.scene.applyDamage(this, n, false);
        }
        this.hp -= n;
        this.clampHp();
        if (this.hp <= 0) {
            this.kill();
            return;
        }
        if (this.hidden || this.template.useGrid) {
            return;
        }
        if (this.actionState == 4 || this.actionState == 5 || this.actionState == 3) {
            return;
        }
        // While the player's summon skill is on and role 5 is not ready, the unit flinches toward
        // the player instead of counterattacking.
        if (playerRole.currentSkill != null && playerRole.skillActive && this.template.getPart(5) != null && !this.template.getPart(5).isReady()) {
            this.actionState = 5;
            this.setDirectionFrom(playerRole);
            this.refresh();
            return;
        }
        this.startAttack(playerRole);
    }
    
    private void startAttack(final Actor actor) {
        if (this.template.getPart(4) == null && this.template.getPart(3) == null) {
            return;
        }
        this.actionState = 4;
        // When role 3 exists, about 40 percent of counterattacks use it. Role 4 is used otherwise,
        // or role 3 if role 4 is missing.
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
        this.idleCount = 0;
        this.refresh();
    }
    
    /** A boss or an alternate (role 3) attack staggers the player heavily. */
    public final boolean isHeavyHit() {
        return this.template.boss || this.actionState == 3;
    }
    
    public final int getDamage() {
        int n = this.attack;
        // Buff type 6 raises attack by a percentage. For example, 50 with a buff of 20 gives 60.
        if (this.buffType == 6 && this.buffValue > 0) {
            n += n * this.buffValue / 100;
        }
        return n;
    }
    
    /**
     * The field order here must match load exactly.
     */
    public final void save(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeShort(this.template.terrainType);
        dataOutputStream.writeByte(this.level & 0xFF);
        // Roaming enemies are saved at their home position so they reload there. Everything else
        // is saved where it stands.
        if (!this.ally && !this.template.noRegen && this.template.spawners != null && this.template.spawners.length != 0) {
            dataOutputStream.writeShort(this.packedPos >> 16 & 0xFFFF);
            dataOutputStream.writeShort(this.packedPos & 0xFFFF);
        }
        else {
            dataOutputStream.writeShort(this.x);
            dataOutputStream.writeShort(this.y);
        }
        dataOutputStream.writeByte(this.direction);
        dataOutputStream.writeUTF(this.name);
        dataOutputStream.writeBoolean(this.ally);
        dataOutputStream.writeBoolean(this.active);
        dataOutputStream.writeBoolean(this.isFlag20());
        SceneObjectManager.writeLabel(dataOutputStream, this.weapon);
        SceneObjectManager.writeLabel(dataOutputStream, this.armor);
        SceneObjectManager.writeLabel(dataOutputStream, this.accessory);
        SceneObjectManager.writeLabel(dataOutputStream, this.mount);
        dataOutputStream.writeBoolean(this.canMove);
        dataOutputStream.writeShort(this.targetId);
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
    
    public final void load(final DataInputStream dataInputStream) throws IOException {
        final short short1 = dataInputStream.readShort();
        this.template = SceneObjectManager.getInstance().getSprite(short1);
        this.level = (dataInputStream.readByte() & 0xFF);
        this.x = dataInputStream.readShort();
        this.y = dataInputStream.readShort();
        this.direction = dataInputStream.readByte();
        this.name = dataInputStream.readUTF();
        this.ally = dataInputStream.readBoolean();
        this.active = dataInputStream.readBoolean();
        this.setFlag20(dataInputStream.readBoolean());
        // resetStats reads template and level, so both must be loaded before this call.
        this.actionState = 2;
        this.refresh();
        this.resetStats();
        // The loaded position becomes the new home, matching what save wrote for roaming enemies.
        this.packedPos = (this.x << 16 | (this.y & 0xFFFF));
        this.weapon = SceneObjectManager.readLabel(dataInputStream);
        this.armor = SceneObjectManager.readLabel(dataInputStream);
        this.accessory = SceneObjectManager.readLabel(dataInputStream);
        this.mount = SceneObjectManager.readLabel(dataInputStream);
        this.canMove = dataInputStream.readBoolean();
        this.targetId = dataInputStream.readShort();
        if (dataInputStream.readBoolean()) {
            final short short2 = dataInputStream.readShort();
            final short frameIndex = dataInputStream.readShort();
            this.savedFlagA = dataInputStream.readBoolean();
            this.savedFlagB = dataInputStream.readBoolean();
            // The current animation is kept in savedData before register replaces it with the
            // saved one. While savedData is set, update does nothing.
            this.savedData = this.frames;
            this.savedAnimId = this.animId;
            AnimationCache.getInstance().register((short)short2, this);
            this.animId = frameIndex;
            this.restart();
        }
    }
    
    public final void onDeath() {
        if (this.template == null) {
            return;
        }
        if (this.template.moveTable.kind == 1) {
            return;
        }
        // Player-owned templates keep their images.
        if (this.template == null || this.template == Game.player.bigRoleData || this.template == Game.player.roleData || this.template == Game.player.effectData || this.template == Game.player.mapData || this.template == Game.player.shadowData) {
            return;
        }
        if (this.template.terrainType == 50) {
            return;
        }
        final SceneObjectManager instance = SceneObjectManager.getInstance();
        // A single-frame set holds one image id, and any other set holds a list.
        final ImageSet set = (ImageSet) AnimationCache.getInstance().entries.get(this.frames.name);
        short[] array;
        if (set.singleFrame) {
            array = new short[] { set.imageId };
        }
        else {
            array = set.imageIds;
        }
        boolean b = true;
        // Images are released only when no other unit uses the same template.
        for (int size = instance.objectsByName.size(), i = 0; i < size; ++i) {
            final Unit unit;
            if ((unit = instance.objectList[i]) != this && unit.template != null && unit.template == this.template) {
                b = false;
                break;
            }
        }
        // no other unit shares this template: release the images no other unit still uses
        if (b) {
            for (int size2 = instance.objectsByName.size(), j = 0; j < size2; ++j) {
                final Unit unit2;
                if ((unit2 = instance.objectList[j]) != this && unit2.template != null) {
                    final short[] array2 = array;
                    final Unit unit3 = unit2;
                    final short[] array3 = new short[array2.length];
                    int n = 0;
                    ImageSet set2;
                    if ((set2 = (ImageSet) AnimationCache.getInstance().entries.get(unit3.frames.name)).singleFrame) {
                        for (int length = array2.length, n2 = 0; n2 < length; ++n2) {
                            if (array2[n2] != set2.imageId) {
                                array3[n] = array2[n2];
                                ++n;
                            }
                        }
                    }
                    else {
                        final short[] imageIds = set2.imageIds;
                        for (int length2 = array2.length, n3 = 0; n3 < length2; ++n3) {
                            int n4 = 1;
                            for (int length3 = imageIds.length, n5 = 0; n5 < length3; ++n5) {
                                if (array2[n3] == imageIds[n5]) {
                                    n4 = 0;
                                    break;
                                }
                            }
                            if (n4 != 0) {
                                array3[n] = array2[n3];
                                ++n;
                            }
                        }
                    }
                    array = array3;
                    // Survivors are packed at the front of array3, so a zero in slot 0 means every
                    // image is still used by some other unit and the scan can stop.
                    if (array3[0] == 0) {
                        break;
                    }
                }
            }
            for (int length4 = array.length, k = 0; k < length4; ++k) {
                if (array[k] != 0) {
                    ImageCache.getInstance().removeAt(array[k]);
                }
            }
        }
        this.template = null;
        final AnimationCache instance2 = AnimationCache.getInstance();
        final AnimationData animData;
        if ((animData = this.frames) != null) {
            final ImageSet set3;
            if ((set3 = (ImageSet) instance2.entries.get(animData.name)) != null) {
                instance2.activeList.remove(set3.name);
            }
        }
        if (this.savedData != null) {
            AnimationCache.getInstance().release(this.savedData);
            AnimationCache.getInstance().release(this.frames);
        }
    }
    
    static {
        new Rect();
    }
}
