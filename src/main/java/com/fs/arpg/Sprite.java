package com.fs.arpg;

import java.io.DataInputStream;

/**
 * Holds the body part sheets, stats, spawn points and trigger scripts of one sprite template, all
 * filled by load.
 */
public final class Sprite {

    public SpriteSheet headPart, bodyPart;

    private SpriteSheet legsPart, armPart, weaponPart, basePart;

    public int maxHp, maxMp, attack, defense, level, exp, speed;

    public short[] drops;

    public int offsetX, offsetY;

    public boolean canMove,
            visible,
            solid,
            active = true,
            blocking,
            flipped;
    TriggerScript[] triggers;
    int resetTime;
    short id;

    // Template flags the role file does not carry; they keep their defaults.
    /** Lives in the grid layer (Game.effectLayer) instead of the unit layer. */
    boolean useGrid;
    boolean boss;
    /** Draws marker icon 3 above the unit. */
    boolean showMarker;
    /** No AI tick; not a roaming enemy. */
    boolean noAi;
    /** Moves without path finding or collision. */
    boolean ignoreTerrain;
    /** A dead unit of this template respawns after a while. */
    boolean respawns;
    boolean selectable = true;
    /** Immune to status effects. */
    boolean immune;
    /** Layer selectors for new units (effect layer, box layer). */
    boolean effectLayer;
    boolean boxLayer;
    /** Default monster flag (Unit.ally) of new units. */
    boolean ally;
    /** Takes the saved level together with the monsters. */
    boolean levelWithMonsters;
    /** 0: a source hits on any overlap, else the target position must lie in the attack box. */
    int hitMode;
    /** 1: new units do not move. */
    int fixed;
    /** 1: new units start dead. */
    int dead;
    /** 1: the effect does not follow the player's hit direction. */
    int attackType;
    /** Gold paid on death only when a 0..100 roll exceeds it. */
    int dropChance;
    /** Optional movement box; all 0 means none. */
    int boundX, boundY, boundW, boundH;
    MoveTable moveTable = new MoveTable();

    /**
     * Part codes 1 to 5 and 7 map to sheets. Codes 0, 6 and any unknown code return null, so
     * callers must check for null.
     */
    public final SpriteSheet getPart(int part) {
        switch (part) {
            case 1:
                return this.headPart;

            case 2:
                return this.bodyPart;

            case 3:
                return this.basePart;

            case 4:
                return this.legsPart;

            case 5:
                return this.armPart;

            case 7:
                return this.weaponPart;

            case 0:
            case 6:
            default:
                return null;
        }
    }

    /**
     * Fields are read in this fixed file order, so reordering any read shifts every later field.
     * Any exception is swallowed, which leaves the fields read so far set and the rest at their
     * old values. The stream is closed either way.
     */
    final void load(String path) {
        DataInputStream stream = null;
        try {
            stream = SceneObjectManager.getInstance().openStream(path);
            stream.readShort();
            stream.readUTF();
            this.headPart = SpriteSheet.read(stream);
            this.bodyPart = SpriteSheet.read(stream);
            this.legsPart = SpriteSheet.read(stream);
            this.armPart = SpriteSheet.read(stream);
            this.weaponPart = SpriteSheet.read(stream);
            this.maxHp = stream.readShort();
            this.maxMp = stream.readShort();
            this.attack = stream.readShort();
            this.defense = stream.readShort();
            stream.readShort();
            this.level = stream.read();
            this.exp = stream.readShort();
            this.speed = stream.read();
            stream.readShort();
            this.offsetX = stream.readByte();
            this.offsetY = stream.readByte();
            this.visible = stream.readBoolean();
            this.canMove = stream.readBoolean();
            this.solid = stream.readBoolean();
            this.active = stream.readBoolean();
            this.blocking = stream.readBoolean();
            this.flipped = stream.readBoolean();
            this.basePart = SpriteSheet.read(stream);
            // Each drop takes five slots: three from shorts and two from signed bytes. A
            // count of 3 gives an array of 15.
            int dropSlots = stream.readShort() * 5;
            this.drops = new short[dropSlots];

            for (int i = 0; i < dropSlots; i += 5) {
                this.drops[i] = stream.readShort();
                this.drops[i + 1] = stream.readShort();
                this.drops[i + 2] = stream.readShort();
                this.drops[i + 3] = stream.readByte();
                this.drops[i + 4] = stream.readByte();
            }

            short triggerCount = stream.readShort();
            this.triggers = new TriggerScript[triggerCount];

            TriggerScript trigger;
            // The trigger is stored only after its load returns, so a failing load leaves that
            // slot null.
            for (int i = 0; i < triggerCount; this.triggers[i++] = trigger) {
                (trigger = new TriggerScript()).load(stream);
            }

            // Each property is a short key followed by a short value, and only key 2 is kept. A
            // key outside 0 to 4 reads no value, so the records after it are misread.
            short propertyCount = stream.readShort();
            for (int i = 0; i < propertyCount; ++i) {
                switch (stream.readShort()) {
                    case 0:
                        stream.readShort();
                        break;

                    case 1:
                        stream.readShort();
                        break;

                    case 2:
                        this.resetTime = stream.readShort();
                        break;

                    case 3:
                        stream.readShort();
                        break;

                    case 4:
                        stream.readShort();
                        break;
                }
            }
        } catch (Exception e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
    }

// 怪物动作
    public final void update(Unit unit) {
        // While unit.attacking is set, the trigger at unit.triggerIndex runs with unit.actionIndex
        // as its opcode position. A trigger that is not ready only gets updated. Otherwise the step
        // is cancelled and the position advances. Past the last opcode, the scan restarts from
        // trigger 0.
        int start = 0;
        if (this.triggers != null) // 动作不为空时
        {
            if (unit.attacking) {
                if (!this.triggers[unit.triggerIndex].isReady(unit)) {
                    this.triggers[unit.triggerIndex].update(unit);
                    return;
                }

                this.triggers[unit.triggerIndex].cancelAction(unit);
                unit.runningOp = -1;
                ++unit.actionIndex;
                if (unit.actionIndex >= this.triggers[unit.triggerIndex].opcodes.length) {
                    unit.attacking = false;
                    start = 0;
                } else {
                    this.triggers[unit.triggerIndex].execute(unit);
                    if (unit.attacking) {
                        return;
                    }

                    // The scan resumes at the trigger after this one, as it does after a trigger
                    // that stops attacking in the scan below.
                    start = unit.triggerIndex + 1;
                    unit.attacking = false;
                }
            }

            int index = start;// 从当前位置起 遍历所有动作
            for (int length = this.triggers.length; index < length; ++index) {
                // 可以移动 或 地形为 96 时 跳过已就绪的动作
                if ((this.canMove || this.id == 96)
                        && TriggerScript.isCoolingDown(unit, index)) {
                    continue;
                }

                // This is cleared before each check, so only a value set by this trigger's execute
                // gets recorded.
                TriggerScript.pendingDelay = 0;
//  根据条件触发动作
                if (this.triggers[index].checkConditions(unit)) {
                    // These reset the unit's action state before execute, because the resume path
                    // above reads triggerIndex and actionIndex.
                    unit.attacking = true;// 是否在攻击
                    unit.triggerIndex = index; // 当前执行到的 动作
                    unit.actionIndex = 0;
                    unit.actionTime = GameCanvas.time; // 动作时间
                    this.triggers[index].execute(unit);
                    if (TriggerScript.pendingDelay != 0) {
                        // The recorded time is ticks elapsed since the screen's startTime.
                        TriggerScript.recordTrigger(unit, index,
                                (int) (GameCanvas.time - Game.scene.startTime),
                                TriggerScript.pendingDelay);
                    }

                    // The first trigger that leaves the unit attacking ends the scan for this
                    // frame.
                    if (unit.attacking) {
                        return;
                    }
                }
            }

        }
    }
}
