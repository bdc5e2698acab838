package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

public final class Skill {

    /**
     * Indexed by targetType for the energy cost. costs[2] also reloads the buff timer.
     */
    private int[] costs = {5, 5, 60, 20, 20, 20};
    /**
     * Indexed by a level from Game.lookupIndex, so that level must be 0 to 4.
     */
    private static int[] levelBonuses = {20, 35, 50, 75, 100};

    static boolean running = false;
    private String skillName;
    private String targetName;
    private int targetType;
    private int count;
    private int[] chances;
    private int[] values;
    private int chancePercent;
    private int cooldownMs;
    private int gapMs;
    private int lastTarget;
    private SpriteSheet effect;
    private int lastUse;
    private int lastCheck;

    /**
     * All byte fields are unsigned, 0 to 255. Cooldown and gap are stored in units of 10 ms, so a
     * byte of 30 means 300.
     */
    public final void readFrom(DataInputStream stream) throws IOException {
        this.skillName = stream.readUTF();
        this.targetName = stream.readUTF();
        this.targetType = stream.readByte() & 255;
        this.count = stream.readByte() & 255;
        this.chances = new int[this.count];
        this.values = new int[this.count];

        for (int i = 0; i < this.count; ++i) {
            this.chances[i] = stream.readByte() & 255;
            this.values[i] = stream.readByte() & 255;
        }

        this.chancePercent = stream.readByte() & 255;
        this.cooldownMs = (stream.readByte() & 255) * 10;
        this.gapMs = (stream.readByte() & 255) * 10;
        this.effect = SpriteSheet.read(stream);
    }

    /**
     * The actor is looked up by skillName, with the player as fallback, and nothing happens if
     * neither is found. Every early exit clears unit.attacking.
     */
    final void apply(Unit unit) {
        Actor actor;
        if ((actor = SceneObjectManager.getInstance().findObject(this.skillName)) == null) {
            actor = null;
            if (Game.player.name.equals(this.skillName)) {
                actor = Game.player;
            }
        }

        if (actor == null) {
            return;
        }
        switch (targetType) {

            case 0:
                // Heal only below the threshold. With hp 40 of 200 the value is 20, so a
                // chancePercent of 25 lets the skill go on.
                int percent = actor.hp * 100 / actor.maxHp;
                if (percent >= this.chancePercent) {
                    unit.attacking = false;
                    return;
                }
                break;
            case 1:
                if (Game.player.spirit * 100 / Game.player.maxSpirit >= this.chancePercent) {
                    unit.attacking = false;
                    return;
                }
                break;
            // Type 2 always stops here.
            case 2:
                unit.attacking = false;
                return;
        }

        // lastTarget indexes chances and values, so the looked-up value must be below count. A new
        // target resets both timers.
        if (this.lastTarget != Game.getVar(this.targetName)) {
            this.lastUse = 0;
            this.lastCheck = 0;
            this.lastTarget = Game.getVar(this.targetName);
        }

        // After more than 1200 without an attempt, the timers start over.
        if (this.lastCheck != 0 && GameCanvas.frameTime - this.lastCheck > 1200) {
            this.lastUse = 0;
            this.lastCheck = 0;
        }

        if (this.lastUse != 0 && GameCanvas.frameTime - this.lastUse < this.gapMs) {
            unit.attacking = false;
            return;
        }

        // A zero lastCheck means this is the first attempt, which only stamps lastCheck further
        // down. The effect fires on a later call at least cooldownMs after that.
        if (this.lastCheck != 0) {
            if (GameCanvas.frameTime - this.lastCheck < this.cooldownMs) {
                unit.attacking = false;
                return;
            }

            if (this.targetType != 3 && this.targetType != 2) {
                int roll = Game.random(0, 100);
                if (this.chances[this.lastTarget] < roll) {
                    unit.attacking = false;
                    this.lastCheck = GameCanvas.frameTime;
                    return;
                }
            }

            if (this.targetType == 2) {
                if (Game.player.satiety == 0) {
                    Game.player.equipAttackPercent = 0;
                    Game.player.recalcStats();
                    unit.attacking = false;
                    return;
                }
            }

            if (this.targetType != 2) {
                if (Game.player.satiety < this.costs[this.targetType]) {
                    unit.attacking = false;
                    return;
                }

                // Energy is paid before the effect is applied.
                Game.player.satiety -= this.costs[this.targetType];
            }

            Unit summon;
            switch (this.targetType) {
                case 0:
                    actor.hp += this.values[this.lastTarget];
                    if (actor.hp > actor.maxHp) {
                        actor.hp = actor.maxHp;
                    }
                    break;
                case 1:
                    Game.player.spirit += this.values[this.lastTarget];
                    if (Game.player.spirit > Game.player.maxSpirit) {
                        Game.player.spirit = Game.player.maxSpirit;
                    }
                    break;
                case 2:
                    if (Game.player.buffTimer == 0) {
                        Game.player.satiety--;
                        Game.player.buffTimer = this.costs[2];
                    }

                    Game.player.equipAttackPercent = this.values[this.lastTarget];
                    Game.player.recalcStats();
                    break;
                case 3:
                    Game.player.equipCritBonus = this.values[this.lastTarget] * 10;
                    Game.player.equipExtraBonus = this.chances[this.lastTarget];
                    Game.player.recalcStats();
                    break;
                case 4:
                case 5:
                    summon = new Unit();
                    summon.template = Game.player.fairyData;
                    summon.setRespawnable(false);
                    summon.name = new StringBuffer().append("\u4ed9\u7075")
                            .append(Game.random(0, 10000)).toString();
                    int targetX = 0;
                    int targetY = 0;
                    // 在玩家朝向前方 30 处生成
                    switch (Game.player.direction) {
                        // The summon appears 30 units in front of the player. A dir outside 0 to 3
                        // leaves it at (0, 0).
                        case 0:
                            targetX = Game.player.x;
                            targetY = Game.player.y - 30;
                            break;
                        case 1:
                            targetX = Game.player.x;
                            targetY = Game.player.y + 30;
                            break;
                        case 2:
                            targetX = Game.player.x - 30;
                            targetY = Game.player.y;
                            break;
                        case 3:
                            targetX = Game.player.x + 30;
                            targetY = Game.player.y;
                            break;
                    }

                    summon.attack = Game.player.attack * 3;
                    summon.moveTo(targetX, targetY);
                    SceneObjectManager.getInstance().addObject(summon);
                    break;
            }

            unit.actionState = 0;
            unit.animation = this.effect;
            unit.startMove(true);
            unit.resetMotion();
            unit.prepareAttack();
            // A success clears lastCheck, so the next use again needs a stamping call before it
            // can fire.
            this.lastUse = GameCanvas.frameTime;
            this.lastCheck = 0;
            return;
        }

        unit.attacking = false;
        this.lastCheck = GameCanvas.frameTime;
    }

    /**
     * The buff needs the named partner in state 3 and a living player, and is dropped otherwise.
     * running stops it from being reapplied each call.
     */
    public static void activateBuff() {
        Unit partner;
        if ((partner = (Unit) SceneObjectManager.getInstance().findObject(
                "\u590f\u7476\u6218\u6597")) == null) {
            deactivateBuff();
            return;
        }

        if (Game.player.dead || partner.getState() != 3) {
            deactivateBuff();
            return;
        }

        if (running) {
            return;
        }

        int level = Game.getVar("\u9738\u5143\u7b49\u7ea7");

        running = true;
        // One energy point is spent every 60 updates; see updateBuff.
        Game.player.buffTimer = 60;
        Game.player.equipAttackPercent = levelBonuses[level];
        Game.player.recalcStats();
    }

    private static void deactivateBuff() {
        if (!running) {
            return;
        }

        running = false;
        Game.player.buffTimer = 0;
        Game.player.equipAttackPercent = 0;
        Game.player.recalcStats();
    }

    /**
     * Time does not pass while the active quest's onUpdate returns false, in mode 6, or while the
     * screen is loading. The buff ends once energy reaches 0.
     */
    public static void updateBuff() {
        if (Game.script != null && !Game.script.isFinished()) {
            return;
        }

        if (!running) {
            return;
        }
        if (Game.player.stage != 6 && !Game.scene.loading) {
            Game.player.buffTimer--;
            if (Game.player.buffTimer <= 0) {
                Game.player.satiety--;
                Game.player.buffTimer = 60;
            }

            if (Game.player.satiety <= 0) {
                deactivateBuff();
            }
        }
    }
}
