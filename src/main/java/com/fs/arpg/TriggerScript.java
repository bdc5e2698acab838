/*
 * Interprets one trigger: a condition program that decides whether it fires, and a list of actions
 * that a unit works through. load must run first. It fills the flat condition array code and the
 * parallel opcodes and operands arrays from a byte stream. checkConditions walks code with the pc
 * cursor. The unit's actionIndex then selects the action that execute starts, update advances on
 * each call, isReady tests for completion and cancelAction aborts. Static parallel tables, keyed
 * by unit and trigger key, keep the last fire time and delay so isCoolingDown can hold a trigger
 * back until clearTriggers resets them.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds one trigger's compiled condition list in code and its per-unit actions in
 * opcodes/operands; all the static trigger tables and nextOnceBit are shared by every instance.
 */
public final class TriggerScript {
    /**
     * One opcode per action, indexed by unit.actionIndex in execute, update, isReady and
     * cancelAction.
     */
    short[] opcodes;
    /**
     * The operand for the opcode at the same index, or null for opcodes that load reads nothing
     * for.
     */
    private Object[] operands;
    /**
     * Flat condition program: code[0] is the top-level count, then each condition is its opcode
     * followed by its operands. Groups (3 and 4) hold a nested count and their sub-conditions
     * inline.
     */
    private short[] code;
    /**
     * Read cursor into code; checkConditions resets it to 1 and every evaluateCondition call,
     * nested ones included, moves it forward.
     */
    private int pc;
    /**
     * Counter shared by all instances; each type-15 condition loaded takes its current value and
     * increments it, so successive loads get successive bit numbers such as 0, 1, 2.
     */
    private static short nextOnceBit;
    /**
     * Parallel tables indexed by the same slot, 10 at first; recordTrigger doubles them when full.
     */
    private static Unit[] triggerActors = new Unit[10];
    private static int[] triggerKeys = new int[10];
    private static int[] triggerTimes = new int[10];
    private static int[] triggerDelays = new int[10];
    /**
     * Number of used slots in the trigger tables; slots at and beyond it are ignored by every
     * lookup.
     */
    private static int triggerCount;
    /**
     * Written by a passing type-14 condition: the delay that Sprite then records for the trigger;
     * it stays set until the next pass overwrites it.
     */
    static int pendingDelay;

    /**
     * Conditions are ANDed and the loop stops on the first failure. Because pc is reset to 1 on
     * every call, stopping mid-program leaves nothing to clean up; a count of 0 returns true.
     */
    public final boolean checkConditions(Unit unit) {
        short count = this.code[0];
        this.pc = 1;

        for(int i = 0; i < count; ++i) {
            boolean passed = this.evaluateCondition(unit);
            if (!passed) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads one condition at pc and advances pc past all of its operands, so the pc after the call
     * must match the layout written by readConditions or every following condition is misread.
     */
    private boolean evaluateCondition(Unit unit) {
        short op = this.code[this.pc];
        ++this.pc;
        short arg;
        switch(op) {
            case 0: {
                // Case 0 measures per-axis distance to the companion if the hero has one, else to
                // the hero. It fails when the unit is inside minRange on both axes, then passes
                // when arg is 0 (no outer limit) or both distances are within arg. Example:
                // minRange 32 and arg 96 pass dx 40, dy 10 but fail dx 20, dy 10.
                short minRange = this.code[this.pc];
                ++this.pc;
                arg = this.code[this.pc];
                ++this.pc;
                int dx;
                int dy;
                if (Game.player.hasCompanion()) {
                    dx = Math.abs(unit.x - Game.player.companion.x);
                    dy = Math.abs(unit.y - Game.player.companion.y);
                } else {
                    dx = Math.abs(unit.x - Game.player.x);
                    dy = Math.abs(unit.y - Game.player.y);
                }

                if (dx < minRange && dy < minRange) {
                    return false;
                }

                if (arg == 0) {
                    return true;
                } else if (dx <= arg && dy <= arg) {
                    return true;
                }

                return false;
            }
            case 1:
                // Case 1 compares arg 1 or 0 with whether unit.actionState is 4; any other arg
                // never passes.
                arg = this.code[this.pc];
                ++this.pc;
                if (arg == 1 && unit.actionState == 4) {
                    return true;
                } else if (arg == 0 && unit.actionState != 4) {
                    return true;
                }

                return false;
            case 2:
                // Case 2: arg 1 passes while the hero is dead, arg 0 while alive, and other values
                // never pass.
                arg = this.code[this.pc];
                ++this.pc;
                if (arg == 1 && Game.player.dead) {
                    return true;
                } else {
                    if (arg == 0 && !Game.player.dead) {
                        return true;
                    }

                    return false;
                }
            case 3: {
                // Case 3 needs all children to pass but still evaluates every child, so pc ends
                // after the last child's operands and the conditions after the group stay aligned.
                // Side effects of children, such as a type-15 bit being used, happen even after a
                // child has failed.
                arg = this.code[this.pc];
                ++this.pc;
                boolean allPassed = true;

                for(int i = 0; i < arg; ++i) {
                    boolean passed = this.evaluateCondition(unit);
                    if (!passed) {
                        allPassed = false;
                    }
                }

                return allPassed;
            }
            case 4: {
                // Case 4 passes if any child passes and, like case 3, evaluates every child to
                // keep pc aligned.
                arg = this.code[this.pc];
                ++this.pc;
                boolean anyPassed = false;

                for(int i = 0; i < arg; ++i) {
                    boolean passed = this.evaluateCondition(unit);
                    if (passed) {
                        anyPassed = true;
                    }
                }

                return anyPassed;
            }
            // Case 5 always passes and case 8 always fails; neither reads operands.
            case 5:
                return true;
            case 6:
                // Case 6: a nonzero arg passes while the hero has an active status effect; 0
                // passes when there is none or it is inactive.
                arg = this.code[this.pc];
                ++this.pc;
                if (arg != 0 && Game.player.statusEffect != null && Game.player.statusEffect.active) {
                    return true;
                } else {
                    if (arg == 0 && (Game.player.statusEffect == null || !Game.player.statusEffect.active)) {
                        return true;
                    }

                    return false;
                }
            case 7: {
                // Case 7 is a random roll that passes when Game.random(0, 100) returns at most
                // arg, so a larger arg passes more often.
                arg = this.code[this.pc];
                ++this.pc;
                if (Game.random(0, 100) <= arg) {
                    return true;
                }

                return false;
            }
            case 8:
                return false;
            case 9:
                // Cases 9 and 10 test unit.active and its negation and read no operands.
                return unit.active;
            case 10:
                if (!unit.active) {
                    return true;
                }

                return false;
            case 11: {
                // Case 11 reads no operands. It fails once the scene manager already holds 10 or
                // more named objects, then requires open ground around the unit in 16-pixel cells
                // from x >> 4 and y >> 4.
                SceneObjectManager manager = SceneObjectManager.getInstance();
                if (manager.objectsByName.size() >= 10) {
                    return false;
                }

                int cellX = unit.x >> 4;
                int cellY = unit.y >> 4;

                // every cell of the 5x5 area around the unit except its corners must be open
                for(int cx = cellX - 2; cx <= cellX + 2; ++cx) {
                    for(int cy = cellY - 2; cy <= cellY + 2; ++cy) {
                        // The four corner tests skip the cells at offsets (±2, ±2), so 21 of the
                        // 25 cells go through Game.map.isPassable.
                        if ((cx != cellX - 2 || cy != cellY - 2) && (cx != cellX + 2 || cy != cellY - 2) && (cx != cellX - 2 || cy != cellY + 2) && (cx != cellX + 2 || cy != cellY + 2) && !Game.map.isPassable(cx, cy)) {
                            return false;
                        }
                    }
                }

                return true;
            }
            case 12: {
                // Case 12 reads threshold, then mode: mode 1 passes at or above the threshold, any
                // other mode strictly below. Example: threshold 50 with hpPercent 50 passes in
                // mode 1 and fails otherwise.
                short threshold = this.code[this.pc];
                ++this.pc;
                arg = this.code[this.pc];
                ++this.pc;
                if (arg == 1) {
                    if (unit.hpPercent >= threshold) {
                        return true;
                    }

                    return false;
                }

                if (unit.hpPercent < threshold) {
                    return true;
                }

                return false;
            }
            case 13: {
                // Case 13 targets the companion when the hero has one, otherwise the hero, and
                // sorts the two axis distances into minor and major. arg 1 asks for alignment and
                // any other value for non-alignment.
                arg = this.code[this.pc];
                ++this.pc;
                int targetX = Game.player.x;
                int targetY = Game.player.y;
                if (Game.player.hasCompanion()) {
                    targetX = Game.player.companion.x;
                    targetY = Game.player.companion.y;
                }

                int minor = Math.abs(unit.x - targetX);
                int major = Math.abs(unit.y - targetY);
                if (minor > major) {
                    int swap = minor;
                    minor = major;
                    major = swap;
                }

                // aligned when the smaller distance is at most 0.4 of the larger one
                if (major == 0) {
                    if (arg == 1) {
                        return true;
                    }

                    return false;
                } else if ((minor << 3) + minor + minor <= major << 2) {
                    if (arg == 1) {
                        return true;
                    }

                    return false;
                } else {
                    if (arg == 1) {
                        return false;
                    }

                    return true;
                }
            }
            case 14: {
                // Both operands are bytes multiplied by 10 at load time, so they lie in 0 to 2550
                // and the mask leaves them unchanged. Example: bytes 30 and 5 become 300 and 50.
                // The condition fails until the scene has run minTime in GameCanvas.time units,
                // then passes and publishes value through pendingDelay.
                int minTime = this.code[this.pc] & 0xffff;
                ++this.pc;
                int value = this.code[this.pc] & 0xffff;
                ++this.pc;
                long elapsed = GameCanvas.time - Game.scene.startTime;
                if (elapsed < minTime) {
                    return false;
                }

                pendingDelay = value;
                return true;
            }
            case 15:
                arg = this.code[this.pc];
                ++this.pc;
                // passes only the first time for this bit, then marks it as used
                if ((unit.usedOnceBits >>> arg & 1) == 0) {
                    // The bit lives on the unit, so each unit passes a given type-15 condition at
                    // most once; nothing in this class clears the bit.
                    unit.usedOnceBits |= 1 << arg;
                    return true;
                }

                return false;
            case 16: {
                // Case 16 passes when the unit is within 3 pixels of the point (arg, targetY) on
                // both axes, since the test is strictly below 4.
                arg = this.code[this.pc];
                ++this.pc;
                short targetY = this.code[this.pc];
                ++this.pc;
                if (Math.abs(unit.x - arg) < 4 && Math.abs(unit.y - targetY) < 4) {
                    return true;
                }

                return false;
            }
            case 17:
                // Case 17: arg 0 passes when the unit has no companion, any nonzero arg when it
                // has one.
                arg = this.code[this.pc];
                ++this.pc;
                if (arg == 0) {
                    if (!unit.hasCompanion()) {
                        return true;
                    }

                    return false;
                } else if (unit.hasCompanion()) {
                    return true;
                }

                return false;
            case 18:
                // Case 18 hands the byte read at load time (0 to 255) to unit.isState.
                arg = this.code[this.pc];
                ++this.pc;
                return unit.isState(arg);
            // Unlisted opcodes fail and read no operands, consistent with readConditions writing
            // none for opcodes it does not list.
            default:
                return false;
        }
    }

    /**
     * Reports whether the unit's current action, chosen by unit.actionIndex, has finished; opcodes
     * not listed never finish.
     */
    public final boolean isReady(Unit unit) {
        int index = unit.actionIndex;
        switch(this.opcodes[index]) {
            case 0: {
                // Case 0 is the chase that execute case 0 starts. Units that ignore terrain finish
                // only on arrival. Others also finish as soon as the path step toward the hero's
                // current cell differs from their direction, so a move by the hero ends the action
                // early.
                if (unit.template.ignoreTerrain) {
                    return unit.reachedTarget();
                }

                int heroX = Game.player.x;
                int heroY = Game.player.y;
                if (Game.map.findPathDirection(unit, unit.x >> 4, unit.y >> 4, heroX >> 4, heroY >> 4, unit.template.ignoreTerrain) != unit.direction) {
                    return true;
                }

                return unit.reachedTarget();
            }
            case 1:
                // Case 1 is the turn that execute case 1 starts at direction 0 and update advances
                // by one per call. It finishes once the direction is 3 and the unit reports
                // reachedTarget.
                if (unit.direction == 3 && unit.reachedTarget()) {
                    return true;
                }
                return false;
            case 6:
                // With no wait recorded, case 6 finishes on arrival instead of after a time.
                if (unit.waitTime == 0) {
                    return unit.reachedTarget();
                }

                // waitTime is in the same units as GameCanvas.time minus unit.actionTime; execute stores
                // milliseconds divided by 100.
                if (GameCanvas.time - unit.actionTime >= unit.waitTime) {
                    return true;
                }

                return false;
            case 8:
                // Case 8 is a pure timer; execute case 8 sets both actionTime and waitTime.
                if (GameCanvas.time - unit.actionTime >= unit.waitTime) {
                    return true;
                }

                return false;
            // These opcodes finish on the first check, so the one-shot effect in execute is the
            // whole action.
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 29:
                return true;
            case 18:
            case 19:
                return unit.reachedTarget();
            case 20:
            case 23:
            case 24:
            case 26:
            case 31:
                return true;
            case 21: {
                // homePos holds x in the high 16 bits and y in the low 16 bits.
                int targetX = unit.homePos >> 16 & 0xffff;
                int targetY = unit.homePos & 0xffff;
                // Exact equality is needed, so steering must land on the home pixel itself.
                if (targetX == unit.x && targetY == unit.y) {
                    return true;
                }

                return false;
            }
            case 22: {
                // Case 22 with a delay finishes on time alone; without one it needs exact arrival
                // on the point, which execute may have moved to the hero.
                if (unit.waitTime > 0) {
                    if (GameCanvas.time - unit.actionTime >= unit.waitTime) {
                        return true;
                    }
                    return false;
                }
                PointTarget target;
                if ((target = (PointTarget)this.operands[index]).x == unit.x && target.y == unit.y) {
                    return true;
                }
                return false;
            }
            case 25:
                // Case 25 finishes when the script that execute case 25 started reports
                // isFinished, and the unit's reference is then dropped. A null reference, as
                // cancelAction leaves it, also counts as finished.
                if (unit.waitScript == null) {
                    return true;
                }
                if (unit.waitScript.isFinished()) {
                    unit.waitScript = null;
                    return true;
                }
                return false;
            case 27:
                // Case 27 finishes only once cooldown is below zero; a cooldown of exactly 0 is
                // not yet done.
                if (unit.cooldown < 0) {
                    return true;
                }
                return false;
            case 28:
                // update decrements followSteps once per call, so a count of 12 finishes after 12
                // updates.
                if (unit.followSteps <= 0) {
                    return true;
                }
                return false;
            case 30:
                return unit.reachedTarget();
            // Opcodes 2 to 5, 7, 13 and 15 to 17 have no case here.
            default:
                return false;
        }
    }

    /**
     * Aborts the unit's current action and stamps the matching trigger entry with the current
     * session time, keyed by unit.triggerIndex.
     */
    public final void cancelAction(Unit unit) {
        int index = unit.actionIndex;
        short op = this.opcodes[index];
        int key = unit.triggerIndex;
        // Session-relative time truncated to int, matching what isCoolingDown adds back to
        // startTime.
        int now = (int)(GameCanvas.time - Game.scene.startTime);
        // Stamping the time restarts the trigger's delay from the cancellation, since
        // isCoolingDown measures from the stored time. Only the first matching entry is touched;
        // recordTrigger keeps one per actor and key.
        if (triggerCount != 0) {
            for(int i = 0; i < triggerCount; ++i) {
                if (triggerActors[i] == unit && triggerKeys[i] == key) {
                    triggerTimes[i] = now;
                    break;
                }
            }
        }

        switch(op) {
            case 0:
            case 18:
            case 19:
            case 21:
            case 22:
                // Movement opcodes drop the path target and return the unit to actionState 2
                // before refreshing.
                unit.pathTarget = 0;
                unit.actionState = 2;
                unit.refresh();
                return;
            case 1:
                // Restores the facing that execute case 1 saved in buffValue before turning from
                // 0.
                unit.direction = unit.buffValue;
                unit.refresh();
                return;
            case 6:
                // Case 6 clears the timer and the stored delay; only a unit in state 1 is also
                // returned to actionState 2 and has its summon updated.
                unit.waitTime = 0;
                unit.buffValue = 0;
                if (unit.isState(1)) {
                    unit.actionState = 2;
                    unit.refresh();
                    unit.updateSummon();
                }

                return;
            case 25:
                // Dropping waitScript makes isReady case 25 report finished; Game.script is not
                // changed here.
                unit.waitScript = null;
                return;
            case 30:
                unit.actionState = 2;
                unit.refresh();
                unit.updateSummon();
                return;
            case 31:
                return;
            default:
        }
    }

    public final void update(Unit unit) {
        int index = unit.actionIndex;
        switch(this.opcodes[index]) {
            case 1:
                // For this turn, waitTime is the random 5 to 20 that execute case 1 chose.
                if (GameCanvas.time - unit.actionTime < unit.waitTime) {
                    return;
                }

                // Turning action: after the wait in waitTime has passed, the direction advances by
                // one each update.
                ++unit.direction;
                unit.refresh();
                return;
            case 21: {
                int targetX = unit.homePos >> 16 & 0xffff;
                int targetY = unit.homePos & 0xffff;
                // Case 21 steers toward the home position packed in homePos; isReady ends the
                // action only on an exact match.
                unit.steer(targetX, targetY);
                return;
            }
            case 22: {
                // Both branches steer the same way; the delay in waitTime only affects isReady.
                PointTarget target = (PointTarget)this.operands[index];
                if (unit.waitTime == 0) {
                    unit.steer(target.x, target.y);
                } else {
                    unit.steer(target.x, target.y);
                }
                return;
            }
            case 24:
            default:
                return;
            case 26:
                return;
            case 27:
                return;
            case 28: {
                Actor leader;
                // Case 28 follows the object named by leaderName and falls back to the hero when
                // the scene manager finds none. It copies the leader's direction when it differs,
                // then moves toward the leader's position.
                if ((leader = SceneObjectManager.getInstance().findObject(unit.leaderName)) == null) {
                    leader = Game.player;
                }

                if (unit.direction != leader.direction) {
                    unit.direction = leader.direction;
                    unit.applyDirection();
                }

                unit.moveToCell(leader.x, leader.y);
                // followSteps counts follow steps down; isReady ends the action at 0 or below.
                --unit.followSteps;
                return;
            }
        }
    }

    /**
     * Sets moveX/moveY to the centre of the cell on the given side of the hero, keeping the hero's
     * pixel coordinate on the other axis, and faces the hero; side 0 above, 1 below, 2 left, 3
     * right. For cellY 5, side 0 gives y (4 << 4) + 8 = 72.
     */
    private static void placeBeside(Unit unit, int side) {
        int heroX = Game.player.x;
        int heroY = Game.player.y;
        int cellX = heroX >> 4;
        int cellY = heroY >> 4;
        if (side == 0) {
            unit.moveX = heroX;
            unit.moveY = (cellY - 1 << 4) + 8;
            unit.direction = 1;
        }

        if (side == 1) {
            unit.moveX = heroX;
            unit.moveY = (cellY + 1 << 4) + 8;
            unit.direction = 0;
        }

        if (side == 2) {
            unit.moveX = (cellX - 1 << 4) + 8;
            unit.moveY = heroY;
            unit.direction = 3;
        }

        if (side == 3) {
            unit.moveX = (cellX + 1 << 4) + 8;
            unit.moveY = heroY;
            unit.direction = 2;
        }
    }

    public final void execute(Unit unit) {
        // With no actions loaded nothing runs and runningOp is left unchanged.
        if (this.opcodes == null) {
            return;
        }

        int index = unit.actionIndex;
        // runningOp records the running opcode before the early returns, so it is set even when the
        // action is skipped.
        unit.runningOp = this.opcodes[index];
        // While the hero is inactive, the attack, effect-summon and clone-spawn actions disable
        // the unit instead of running.
        if (!Game.player.active) {
            short op = this.opcodes[index];
            if (op == 6 || op == 11 || op == 12) {
                unit.enabled = false;
                return;
            }
        }

        // A single unit with exactly this name skips skill action 30 and is disabled when the
        // hero's stage is 6 or the scene is a boss fight.
        if (unit.name.equals("夏瑶战斗")) {
            short op = this.opcodes[index];
            if (op == 30 && (Game.player.stage == 6 || Game.scene.bossFight)) {
                unit.enabled = false;
                unit.attacking = false;
                return;
            }
        }

        switch(this.opcodes[index]) {
            case 0:
                // Case 0 aims at the hero's current pixel position; isReady case 0 decides when
                // the chase stops.
                unit.attackAt(Game.player.x, Game.player.y);
                return;
            case 1:
                // Case 1 saves the current facing in buffValue for cancelAction to restore, then
                // starts from direction 0 after a random pause of 5 to 20 that update waits out.
                unit.waitTime = Game.random(5, 20);
                unit.buffValue = unit.direction;
                unit.direction = 0;
                unit.actionState = 2;
                unit.refresh();
                return;
            case 6: {
                // Case 6 measures from the companion instead of the hero only when the hero has
                // one and this unit does not.
                AttackOrder order = (AttackOrder)this.operands[index];
                int dx = unit.x - Game.player.x;
                int dy = unit.y - Game.player.y;
                if (Game.player.hasCompanion() && !unit.hasCompanion()) {
                    dx = unit.x - Game.player.companion.x;
                    dy = unit.y - Game.player.companion.y;
                }

                // Allies face the target along the larger axis, with ties going horizontal. A unit
                // below the target (dy > 0) gets 0 and one to its right gets 2, the same facing
                // placeBeside gives a unit placed on that side.
                if (unit.ally) {
                    if (Math.abs(dx) < Math.abs(dy)) {
                        unit.direction = dy > 0 ? 0 : 1;
                    } else {
                        unit.direction = dx > 0 ? 2 : 3;
                    }
                }

                unit.actionState = 0;
                unit.animation = order.role;
                unit.trap = order.skill;
                unit.setKeepDir(order.keepDir);
                unit.startMove(true);
                unit.resetMotion();
                unit.prepareAttack();
                // buffValue carries the order's delay; cancelAction clears it together with
                // waitTime.
                unit.buffValue = order.delay;
                // timeMs is whole seconds times 1000, so waitTime ends up in tenths of a second; for
                // example a byte of 3 gives 3000 / 100 = 30.
                unit.waitTime = order.timeMs / 100;
                return;
            }
            case 8:
                // Case 8 starts a timer. The int operand is divided by 100, so 1500 gives waitTime
                // 15, which isReady case 8 compares with the time elapsed since actionTime.
                unit.actionTime = GameCanvas.time;
                unit.waitTime = (Integer)this.operands[index] / 100;
                return;
            case 9:
                // Cases 9, 10 and 26 copy the Boolean operand that load stored into a unit flag.
                unit.active = (Boolean)this.operands[index];
                return;
            case 10:
                unit.invulnerable = (Boolean)this.operands[index];
                return;
            case 11: {
                SummonSpec spec = (SummonSpec)this.operands[index];
                // Case 11 spawns one effect per role id, placed from the owner by forward and side
                // offsets turned by its direction. Direction 0 puts forward toward smaller y, 1
                // toward larger y, 2 toward smaller x, and any other value toward larger x.
                if (spec.roleIds != null) {
                    SceneObjectManager manager = SceneObjectManager.getInstance();
                    int count = spec.roleIds.length;

                    for(int i = 0; i < count; ++i) {
                        Effect effect = new Effect();
                        effect.id = GameCanvas.idCounter;
                        effect.setInfo(manager.getRoleInfo(spec.roleIds[i]));
                        effect.setDirection(unit.direction);
                        effect.setOwner(unit);
                        if (unit.direction == 0) {
                            Game.effectLayer.moveTo(effect, effect.x + spec.sideOffsets[i], effect.y - spec.forwardOffsets[i]);
                        } else if (unit.direction == 1) {
                            Game.effectLayer.moveTo(effect, effect.x + spec.sideOffsets[i], effect.y + spec.forwardOffsets[i]);
                        } else if (unit.direction == 2) {
                            Game.effectLayer.moveTo(effect, effect.x - spec.forwardOffsets[i], effect.y + spec.sideOffsets[i]);
                        } else {
                            Game.effectLayer.moveTo(effect, effect.x + spec.forwardOffsets[i], effect.y + spec.sideOffsets[i]);
                        }

                        // Power scales the unit's attack by the effect's damage percentage: attack
                        // 80 with damage 150 gives 120, and integer division truncates.
                        effect.power = unit.attack * effect.profile.damage / 100;
                        effect.start();
                        manager.addEffect(effect);
                    }
                }

                return;
            }
            case 12: {
                SpawnSpec spec = (SpawnSpec)this.operands[index];
                SceneObjectManager manager = SceneObjectManager.getInstance();
                // Case 12 creates one non-respawning clone per sprite id at the unit's level and
                // facing. Each name joins a random number, fixed text and the index, so clones
                // from one call get distinct names.
                int count = spec.spriteIds.length;

                for(int i = 0; i < count; ++i) {
                    Unit clone = new Unit();
                    clone.cloned = true;
                    clone.template = manager.getSprite(spec.spriteIds[i]);
                    clone.actionState = 2;
                    clone.refresh();
                    clone.level = unit.level;
                    clone.resetStats();
                    clone.direction = unit.direction;
                    clone.x = unit.x;
                    clone.y = unit.y;
                    clone.name = Game.random(0, 1000000) + "分身" + i;
                    // offsets at or below -1000 on both axes place the clone relative to the hero
                    if (spec.offsetsX[i] <= -1000 && spec.offsetsY[i] <= -1000) {
                        // Adding 1000 back gives the offset from the hero: -1010 and -1020 place
                        // the clone 10 pixels left of and 20 pixels above the hero.
                        clone.x = Game.player.x + spec.offsetsX[i] + 1000;
                        clone.y = Game.player.y + spec.offsetsY[i] + 1000;
                    } else {
                        // Otherwise y starts as unit.y minus offsetY. Facing 0 or 1 then replaces
                        // y using offsetX, while facing 2 or 3 shifts x by offsetX and keeps that
                        // y.
                        clone.y = unit.y - spec.offsetsY[i];
                        if (unit.direction == 0) {
                            clone.y = unit.y - spec.offsetsX[i];
                        } else if (unit.direction == 1) {
                            clone.y = unit.y + spec.offsetsX[i];
                        } else if (unit.direction == 2) {
                            clone.x = unit.x - spec.offsetsX[i];
                        } else if (unit.direction == 3) {
                            clone.x = unit.x + spec.offsetsX[i];
                        }
                    }

                    clone.setRespawnable(false);
                    clone.ally = clone.template.ally;
                    manager.addObject(clone);
                    // The template chooses the layer: the effect layer is checked first, then the
                    // box layer, else the unit layer.
                    if (clone.template.effectLayer) {
                        Game.effectLayer.insert(clone);
                    } else if (clone.template.boxLayer) {
                        Game.boxLayer.insert(clone);
                    } else {
                        Game.unitLayer.insert(clone);
                    }
                }

                return;
            }
            case 14: {
                // Case 14 moves the unit into an open cell next to the hero, preferring the side
                // the hero faces; direction 10 marks that the preferred side was not open.
                int heroX = Game.player.x;
                int heroY = Game.player.y;
                int heroDir = Game.player.direction;
                int cellX = heroX >> 4;
                int cellY = heroY >> 4;
                boolean openAbove = Game.map.isPassable(cellX, cellY - 1);
                boolean openBelow = Game.map.isPassable(cellX, cellY + 1);
                boolean openLeft = Game.map.isPassable(cellX - 1, cellY);
                boolean openRight = Game.map.isPassable(cellX + 1, cellY);
                if (openAbove || openBelow || openLeft || openRight) {
                    unit.direction = 10;
                    if (heroDir == 0 && openAbove) {
                        unit.direction = 1;
                        placeBeside(unit, 0);
                    } else if (heroDir == 1 && openBelow) {
                        unit.direction = 0;
                        placeBeside(unit, 1);
                    } else if (heroDir == 2 && openLeft) {
                        unit.direction = 3;
                        placeBeside(unit, 2);
                    } else if (heroDir == 3 && openRight) {
                        unit.direction = 2;
                        placeBeside(unit, 3);
                    }

                    if (unit.direction == 10) {
                        unit.direction = Game.random(0, 3);
                        // Each open side overwrites the previous placement and facing, so the last
                        // open side in the order above, below, left, right wins. With only above
                        // and left open, the unit goes left.
                        if (openAbove) {
                            placeBeside(unit, 0);
                        }

                        if (openBelow) {
                            placeBeside(unit, 1);
                        }

                        if (openLeft) {
                            placeBeside(unit, 2);
                        }

                        if (openRight) {
                            placeBeside(unit, 3);
                        }
                    }

                    // moveToCell runs only when some side is open; with all four blocked the unit
                    // does not move.
                    unit.moveToCell(unit.moveX, unit.moveY);
                    return;
                }

                return;
            }
            case 18: {
                // Case 18 picks 3 when the unit is at or right of the hero (else 2), and 1 when at
                // or below (else 0). It keeps a current facing that is either of these, otherwise
                // takes the one on the axis with the larger distance. Example: unit (100, 50) and
                // hero (80, 120) give 3 and 0, and dy 70 over dx 20 picks 0.
                byte horizontal = 2;
                if (unit.x >= Game.player.x) {
                    horizontal = 3;
                }

                byte vertical = 0;
                if (unit.y >= Game.player.y) {
                    vertical = 1;
                }

                int dx = Math.abs(unit.x - Game.player.x);
                int dy = Math.abs(unit.y - Game.player.y);
                byte preferred = dx < dy ? vertical : horizontal;
                if (unit.direction != horizontal && unit.direction != vertical) {
                    unit.direction = preferred;
                }

                unit.actionState = 1;
                unit.refresh();
                return;
            }
            case 19:
                unit.pickDirection();
                return;
            case 20:
                // Case 20 marks the unit active and flags its death as pending; isReady treats it
                // as done at once.
                unit.active = true;
                unit.setDeathPending(true);
                return;
            case 21:
                // Case 21 aims at the home position: x from the high half of homePos, y from the
                // low half.
                unit.attackAt(unit.homePos >> 16 & 0xffff, unit.homePos & 0xffff);
                return;
            case 22: {
                PointTarget target = (PointTarget)this.operands[index];
                // Case 22 turns the operand's delay into waitTime for isReady. A fixed point with
                // a delay is moved to 60 pixels above the hero. The operand object belongs to this
                // script and is shared by every unit running it, so the moved point persists into
                // later runs.
                unit.waitTime = target.delayMs / 100;
                if (target.fixed && target.delayMs != 0) {
                    target.x = Game.player.x;
                    target.y = Game.player.y - 60;
                }

                unit.attackAt(target.x, target.y);
                return;
            }
            case 23: {
                int packed;
                // Case 23 treats a packed value of 0 as the hero's position; otherwise x is the
                // sign-extended high half and y the low half read as 0 to 65535.
                if ((packed = (Integer)this.operands[index]) == 0) {
                    unit.moveTo(Game.player.x, Game.player.y);
                } else {
                    unit.moveTo(packed >> 16, packed & 0xffff);
                }

                return;
            }
            case 24:
                // Case 24 shows the dialog from its first line by storing it on the scene with
                // index 0.
                Game.scene.dialogText = (DialogText)this.operands[index];
                Game.scene.dialogIndex = 0;
                return;
            case 25:
                // Case 25 publishes the unit's position and facing as script variables, resets the
                // script and makes it the game's current one; isReady waits for it to finish.
                Game.setVar("BOSSX", unit.x);
                Game.setVar("BOSSY", unit.y);
                Game.setVar("BOSSDIR", unit.direction);
                unit.actionState = 2;
                unit.refresh();
                unit.waitScript = (ScriptRunner)this.operands[index];
                unit.waitScript.reset();
                Game.script = unit.waitScript;
                return;
            case 26:
                unit.noCounter = (Boolean)this.operands[index];
                return;
            case 27: {
                int packed;
                int animationSet;
                // Case 27 unpacks load's value: bits 16 and up hold the animation set, bits 8 to
                // 15 the animation id, and the low byte the cooldown. Set 0 removes the summon;
                // otherwise a new sprite is registered at the unit's position. Example: set 3, id
                // 5 and cooldown 20 pack to 0x30514.
                if ((animationSet = (packed = (Integer)this.operands[index]) >> 16 & 0xffff) == 0) {
                    unit.summon = null;
                } else {
                    int animationId = packed >> 8 & 255;
                    int cooldown = packed & 255;
                    unit.summon = new AnimSprite();
                    AnimationCache.getInstance().register((short)animationSet, unit.summon);
                    unit.summon.animId = (short)animationId;
                    unit.summon.x = unit.x;
                    unit.summon.y = unit.y;
                    unit.summon.restart();
                    unit.cooldown = cooldown;
                }

                return;
            }
            case 28: {
                String entry = (String)this.operands[index];
                // Case 28 splits load's name-and-count string at the first bar, so "A|12" follows
                // A for 12 updates.
                unit.leaderName = entry.substring(0, entry.indexOf("|"));
                unit.followSteps = Integer.parseInt(entry.substring(entry.indexOf("|") + 1));
                unit.actionState = 2;
                unit.refresh();
                return;
            }
            case 29:
                // Case 29 sets the unit state to the byte read at load time; isReady finishes it
                // at once.
                unit.setState((Integer)this.operands[index]);
                return;
            case 30:
                ((Skill)this.operands[index]).apply(unit);
                return;
            case 31: {
                // Case 31: load stored the byte as 0 to 255 and the byte cast restores its sign,
                // so 251 becomes -5. That delta is added to value 0 of template part 1 and written
                // back as the move speed.
                short stored = (Short)this.operands[index];
                byte delta = (byte)stored;
                int current = unit.template.getPart(1).getValue(0);
                unit.template.getPart(1).setMoveSpeed((short) (delta + current));
            }
            default:
                return;
        }
    }

    public static void clearTriggers() {
        // Fresh 10-slot tables replace the old ones, so cooldowns recorded before the call no
        // longer apply.
        triggerActors = new Unit[10];
        triggerKeys = new int[10];
        triggerTimes = new int[10];
        triggerDelays = new int[10];
        triggerCount = 0;
    }

    public static void recordTrigger(Unit actor, int key, int time, int delay) {
        int i;
        // An existing entry for the same actor and key is updated in place, so each pair occupies
        // one slot.
        for(i = 0; i < triggerCount; ++i) {
            if (triggerActors[i] == actor && triggerKeys[i] == key) {
                triggerTimes[i] = time;
                triggerDelays[i] = delay;
                return;
            }
        }

        // When full, all four tables double together, for example from 10 slots to 20, keeping the
        // shared indexing.
        if (triggerCount == triggerActors.length) {
            Unit[] actors = new Unit[triggerCount * 2];
            System.arraycopy(triggerActors, 0, actors, 0, triggerCount);
            triggerActors = actors;
            triggerKeys = grow(triggerKeys);
            triggerTimes = grow(triggerTimes);
            triggerDelays = grow(triggerDelays);
        }

        triggerActors[triggerCount] = actor;
        triggerKeys[triggerCount] = key;
        triggerTimes[triggerCount] = time;
        triggerDelays[triggerCount] = delay;
        ++triggerCount;
    }

    private static int[] grow(int[] values) {
        // Returns a copy twice as long, with the old values at the front and zeros after them.
        int[] grown = new int[values.length * 2];
        System.arraycopy(values, 0, grown, 0, values.length);
        return grown;
    }

    public static boolean isCoolingDown(Unit actor, int key) {
        // Only the first entry for the actor and key is checked; with no entry the trigger is not
        // cooling down.
        if (triggerCount == 0) {
            return false;
        }

        for(int i = 0; i < triggerCount; ++i) {
            if (triggerActors[i] == actor && key == triggerKeys[i]) {
                // Cooling down means still inside the delay window: stored session time plus
                // startTime plus delay is later than now.
                if (GameCanvas.time < triggerTimes[i] + Game.scene.startTime + triggerDelays[i]) {
                    return true;
                }

                return false;
            }
        }

        return false;
    }

    private int readConditions(DataInputStream stream, short[] out, int pos) throws IOException {
        // Writes the layout evaluateCondition reads: a count byte, then for each condition its
        // opcode byte and operands. Returns the next free position, which load uses as the program
        // length.
        short count = (short)stream.read();
        out[pos] = count;
        ++pos;

        for(int i = 0; i < count; ++i) {
            short op = (short)stream.read();
            out[pos] = op;
            ++pos;
            switch(op) {
                case 0:
                    out[pos] = stream.readShort();
                    ++pos;
                    out[pos] = stream.readShort();
                    ++pos;
                    break;
                case 1:
                case 17:
                    // Boolean operands become 1 or 0, the values the evaluator compares against.
                    out[pos] = stream.readBoolean() ? (short) 1 : (short) 0;
                    ++pos;
                    break;
                case 2:
                    pos = readBooleanOperand(stream, out, pos);
                    break;
                case 3:
                    // Groups recurse and write their own count and children inline right after the
                    // opcode.
                    pos = this.readConditions(stream, out, pos);
                    break;
                case 4:
                    pos = this.readConditions(stream, out, pos);
                    break;
                case 6:
                    pos = readBooleanOperand(stream, out, pos);
                    break;
                case 7:
                    out[pos] = stream.readShort();
                    ++pos;
                    break;
                case 12:
                    out[pos] = stream.readShort();
                    ++pos;
                    pos = readBooleanOperand(stream, out, pos);
                    break;
                case 13:
                    pos = readBooleanOperand(stream, out, pos);
                    break;
                case 14:
                    // Both type-14 bytes are read unsigned and scaled by 10, so 30 becomes 300.
                    out[pos] = (short)((stream.readByte() & 255) * 10);
                    ++pos;
                    out[pos] = (short)((stream.readByte() & 255) * 10);
                    ++pos;
                    break;
                case 15:
                    // Type 15 reads nothing from the stream; its operand is the next shared bit
                    // number.
                    out[pos] = nextOnceBit;
                    ++pos;
                    ++nextOnceBit;
                    break;
                case 16:
                    out[pos] = stream.readShort();
                    ++pos;
                    out[pos] = stream.readShort();
                    ++pos;
                    break;
                case 18:
                    // Masked so the state byte reads as 0 to 255.
                    out[pos] = (short)(stream.readByte() & 255);
                    ++pos;
                    break;
            }
        }

        return pos;
    }

    private static int readBooleanOperand(DataInputStream stream, short[] out, int pos) throws IOException {
        out[pos] = (short)(stream.readBoolean() ? 1 : 0);
        ++pos;
        return pos;
    }

    public final void load(DataInputStream stream) throws IOException {
        // The condition program is assembled in a 100-short buffer and then trimmed to its real
        // length, so a program must fit in 100 shorts.
        short[] buffer = new short[100];
        int length = this.readConditions(stream, buffer, 0);
        this.code = new short[length];
        System.arraycopy(buffer, 0, this.code, 0, length);
        // Next come a count byte and, for each action, an opcode byte followed by that opcode's
        // operand. Opcodes with no case here get a null operand and read nothing more.
        int count = stream.read();
        this.opcodes = new short[count];
        this.operands = new Object[count];

        for(int i = 0; i < count; ++i) {
            int op = stream.read();
            this.opcodes[i] = (short)op;
            switch(op) {
                case 6:
                    AttackOrder order = new AttackOrder();
                    order.role = SpriteSheet.read(stream);
                    order.skill = SkillEffect.readEffect(stream);
                    order.keepDir = stream.readBoolean();
                    order.delay = stream.readShort();
                    order.timeMs = (stream.readByte() & 255) * 1000;
                    this.operands[i] = order;
                    break;
                case 8:
                    int duration = stream.readInt();
                    this.operands[i] = new Integer(duration);
                    break;
                case 9:
                    boolean activeFlag = stream.readBoolean();
                    this.operands[i] = new Boolean(activeFlag);
                    break;
                case 10:
                    boolean deadFlag = stream.readBoolean();
                    this.operands[i] = new Boolean(deadFlag);
                    break;
                case 11:
                    SummonSpec summonSpec = new SummonSpec();
                    summonSpec.load(stream);
                    this.operands[i] = summonSpec;
                    break;
                case 12:
                    SpawnSpec spawnSpec = new SpawnSpec();
                    spawnSpec.load(stream);
                    this.operands[i] = spawnSpec;
                    break;
                case 22:
                    PointTarget target = new PointTarget();
                    target.fixed = stream.readBoolean();
                    target.delayMs = stream.readShort();
                    target.x = stream.readShort();
                    target.y = stream.readShort();
                    this.operands[i] = target;
                    break;
                case 23:
                    // Packs x into the high 16 bits and y into the low 16: x 100 and y 200 give
                    // 0x006400C8, the layout execute case 23 unpacks.
                    int packedPos = stream.readShort() << 16 | stream.readShort() & 0xffff;
                    this.operands[i] = new Integer(packedPos);
                    break;
                case 24:
                    DialogText dialog = new DialogText();
                    dialog.readText(stream);
                    this.operands[i] = dialog;
                    break;
                case 25:
                    String scriptName = stream.readUTF();
                    this.operands[i] = new ScriptRunner(scriptName);
                    break;
                case 26:
                    boolean hiddenFlag = stream.readBoolean();
                    this.operands[i] = new Boolean(hiddenFlag);
                    break;
                case 27:
                    short animationSet = stream.readShort();
                    short animationId = stream.readShort();
                    short cooldown = stream.readShort();
                    // Same layout that execute case 27 unpacks; the cooldown keeps only its low
                    // byte.
                    this.operands[i] = new Integer(animationSet << 16 | animationId << 8 | cooldown & 255);
                    break;
                case 28:
                    String label = stream.readUTF();
                    short score = stream.readShort();
                    // Stored as name, bar and count, such as "A|12", for execute case 28 to split
                    // into leaderName and followSteps.
                    this.operands[i] = label + "|" + score;
                    break;
                case 29:
                    int state = stream.read() & 255;
                    this.operands[i] = new Integer(state);
                    break;
                case 30:
                    Skill skill = new Skill();
                    skill.readFrom(stream);
                    this.operands[i] = skill;
                    break;
                case 31:
                    // Read unsigned here; execute case 31 turns it back into a signed byte.
                    short delta = (short)(stream.readByte() & 255);
                    this.operands[i] = new Short(delta);
                    break;
            }
        }

    }
}
