/*
 * Reads one support skill's per-level tables and timing, then decides on each apply call whether
 * the skill fires for the given unit. apply gates on the actor's hp or the player's spirit, a
 * two-step timer built from lastCheck and lastUse, a percentage roll and a satiety cost. It then
 * applies the heal, spirit, crit or summon effect and starts the unit's action. The static
 * activateBuff, deactivateBuff and updateBuff share the running flag and keep a separate timed
 * attack buff on Game.player.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Operand of trigger action 30: a support skill a named actor uses by kind (0 heal, 1 spirit,
 * 2 and 3 the fairy's attack and crit buffs, 4 and 5 a summon), at the level held in a story
 * variable. activateBuff and updateBuff run the partner's attack buff.
 */
public final class Skill {

    /**
     * Indexed by kind for the energy cost. costs[2] also reloads the buff timer.
     */
    private int[] costs = {5, 5, 60, 20, 20, 20};
    /**
     * Indexed by a level from Game.getVar, so that level must be 0 to 4.
     */
    private static int[] levelBonuses = {20, 35, 50, 75, 100};

    /**
     * Shared across all instances and changed only by the static buff methods; it makes
     * activateBuff and deactivateBuff act once per switch.
     */
    static boolean running = false;
    private String actorName;
    private String levelVar;
    private int kind;
    private int count;
    /**
     * Per-level tables of count entries: chances[level] is compared with a Game.random(0, 100)
     * roll, and values[level] is the heal, spirit, attack-percent or crit amount.
     */
    private int[] chances;
    private int[] values;
    private int threshold;
    /**
     * Least time after the check is armed before a call may fire.
     */
    private int cooldownMs;
    private int gapMs;
    private int level;
    private SpriteSheet action;
    /**
     * Time of the last firing; 0 means none since the last reset.
     */
    private int lastUse;
    /**
     * Time a call armed or re-armed the check without firing; 0 means not armed.
     */
    private int lastCheck;

    public final void readFrom(DataInputStream stream) throws IOException {
        this.actorName = stream.readUTF();
        this.levelVar = stream.readUTF();
        this.kind = stream.readByte() & 255;
        this.count = stream.readByte() & 255;
        this.chances = new int[this.count];
        this.values = new int[this.count];

        for (int i = 0; i < this.count; ++i) {
            this.chances[i] = stream.readByte() & 255;
            this.values[i] = stream.readByte() & 255;
        }

        this.threshold = stream.readByte() & 255;
        // Both timings are stored in tens: a byte of 50 gives 500.
        this.cooldownMs = (stream.readByte() & 255) * 10;
        this.gapMs = (stream.readByte() & 255) * 10;
        this.action = SpriteSheet.read(stream);
    }

    /**
     * The actor is looked up by actorName, with the player as fallback, and nothing happens if
     * neither is found. Every early exit clears unit.attacking.
     */
    final void apply(Unit unit) {
        Actor actor;
        if ((actor = SceneObjectManager.getInstance().findObject(this.actorName)) == null) {
            if (Game.player.name.equals(this.actorName)) {
                actor = Game.player;
            }
        }

        if (actor == null) {
            return;
        }
        switch (kind) {

            case 0:
                // Heal only below the threshold. With hp 40 of 200 the value is 20, so a
                // threshold of 25 lets the skill go on.
                int percent = actor.hp * 100 / actor.maxHp;
                if (percent >= this.threshold) {
                    unit.attacking = false;
                    return;
                }
                break;
            case 1:
                // Kind 1 tests the player's spirit, not the looked-up actor's.
                if (Game.player.spirit * 100 / Game.player.maxSpirit >= this.threshold) {
                    unit.attacking = false;
                    return;
                }
                break;
            case 2:
                unit.attacking = false;
                return;
        }

        // level indexes chances and values, so the looked-up value must be below count. A new
        // level resets both timers.
        if (this.level != Game.getVar(this.levelVar)) {
            this.lastUse = 0;
            this.lastCheck = 0;
            this.level = Game.getVar(this.levelVar);
        }

        // An armed check older than 1200 resets both timers, and the call then falls to the end
        // and re-arms; with cooldownMs 500 and arming at 1000, a call at 1300 exits, one at 1600
        // may fire and one at 2300 re-arms.
        if (this.lastCheck != 0 && GameCanvas.frameTime - this.lastCheck > 1200) {
            this.lastUse = 0;
            this.lastCheck = 0;
        }

        // With gapMs 300 and lastUse 5000, every call before 5300 exits without arming.
        if (this.lastUse != 0 && GameCanvas.frameTime - this.lastUse < this.gapMs) {
            unit.attacking = false;
            return;
        }

        if (this.lastCheck != 0) {
            if (GameCanvas.frameTime - this.lastCheck < this.cooldownMs) {
                unit.attacking = false;
                return;
            }

            if (this.kind != 3 && this.kind != 2) {
                // Kinds 2 and 3 skip the roll; a roll above chances[level] fails and re-arms the
                // check instead of leaving it.
                int roll = Game.random(0, 100);
                if (this.chances[this.level] < roll) {
                    unit.attacking = false;
                    this.lastCheck = GameCanvas.frameTime;
                    return;
                }
            }

            if (this.kind == 2) {
                if (Game.player.satiety == 0) {
                    Game.player.equipAttackPercent = 0;
                    Game.player.recalcStats();
                    unit.attacking = false;
                    return;
                }
            }

            if (this.kind != 2) {
                // The cost is looked up by kind; with satiety 15 and cost 20 the call exits and
                // the check stays armed.
                if (Game.player.satiety < this.costs[this.kind]) {
                    unit.attacking = false;
                    return;
                }

                Game.player.satiety -= this.costs[this.kind];
            }

            Unit summon;
            switch (this.kind) {
                case 0:
                    // The heal is clamped: hp 190 of 200 plus 20 ends at 200.
                    actor.hp += this.values[this.level];
                    if (actor.hp > actor.maxHp) {
                        actor.hp = actor.maxHp;
                    }
                    break;
                case 1:
                    Game.player.spirit += this.values[this.level];
                    if (Game.player.spirit > Game.player.maxSpirit) {
                        Game.player.spirit = Game.player.maxSpirit;
                    }
                    break;
                case 2:
                    if (Game.player.buffTimer == 0) {
                        Game.player.satiety--;
                        Game.player.buffTimer = this.costs[2];
                    }

                    Game.player.equipAttackPercent = this.values[this.level];
                    Game.player.recalcStats();
                    break;
                case 3:
                    // The crit bonus is values[level] times 10, and the extra bonus reuses
                    // chances[level].
                    Game.player.equipCritBonus = this.values[this.level] * 10;
                    Game.player.equipExtraBonus = this.chances[this.level];
                    Game.player.recalcStats();
                    break;
                case 4:
                case 5:
                    // Builds a non-respawning unit from the player's fairy template, named with a
                    // fixed prefix plus a number from Game.random(0, 10000).
                    summon = new Unit();
                    summon.template = Game.player.fairyData;
                    summon.setRespawnable(false);
                    summon.name = new StringBuffer().append("\u4ed9\u7075")
                            .append(Game.random(0, 10000)).toString();
                    // A direction other than 0 to 3 leaves the target at 0, 0.
                    int targetX = 0;
                    int targetY = 0;
                    // 在玩家朝向前方 30 处生成
                    switch (Game.player.direction) {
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

                    // Summon attack is three times the player's: 40 gives 120.
                    summon.attack = Game.player.attack * 3;
                    summon.moveTo(targetX, targetY);
                    SceneObjectManager.getInstance().addObject(summon);
                    break;
            }

            unit.actionState = 0;
            unit.animation = this.action;
            unit.startMove(true);
            unit.resetMotion();
            unit.prepareAttack();
            // Firing records lastUse and disarms the check, so once gapMs has passed the next call
            // only re-arms.
            this.lastUse = GameCanvas.frameTime;
            this.lastCheck = 0;
            return;
        }

        // Reached when the check was not armed, so this call only arms it.
        unit.attacking = false;
        this.lastCheck = GameCanvas.frameTime;
    }

    /**
     * Switches the partner attack buff on only while the named partner exists in state 3 and the
     * player is alive; any other case switches it off.
     */
    public static void activateBuff() {
        Unit partner;
        if ((partner = SceneObjectManager.getInstance().findObject(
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

        // The level variable indexes levelBonuses: level 2 gives an attack percent of 50.
        int level = Game.getVar("\u9738\u5143\u7b49\u7ea7");

        running = true;
        Game.player.buffTimer = 60;
        Game.player.equipAttackPercent = levelBonuses[level];
        Game.player.recalcStats();
    }

    /**
     * Does nothing unless running, so the player's fields are cleared once per switch-off.
     */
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
     * Time does not pass while a script runs, at stage 6, or while the screen is loading. The
     * buff ends once energy reaches 0.
     */
    public static void updateBuff() {
        if (Game.script != null && !Game.script.isFinished()) {
            return;
        }

        if (!running) {
            return;
        }
        if (Game.player.stage != 6 && !Game.scene.loading) {
            // Each time the timer runs out one satiety is spent and the timer reloads to 60.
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
