/*
 * Models the player's hero as an Actor: it keeps stats, inventory, equipped items, skills and save
 * data, and turns key input into actions frame by frame. A frame runs through updateLogic, then
 * update, which ticks the animation and plays frame sounds. updateLogic covers regeneration,
 * cooldowns, automatic potions and food, skill casts, walking, starting attacks, movement and map
 * scripts. onAnimationEnd decides what follows each finished animation loop, and render draws the
 * heal effect and the attack shadow trail. Derived stats are rebuilt from growth values, bonuses
 * and percentages by recalcStats, which most stat changes call last. loadData must fill frames and
 * skills before save, load or the per-frame code runs, and load reads fields in the same order
 * that save writes them.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player extends Actor {
    public static String motto = "我一生渴望被人收藏好，妥善安放，细心保存。免我惊，免我苦，免我四下流离，免我无枝可依。 但那人，我知，我一直知，他永不会来。";
    public Sprite iceData;          // role49.dat，冰块技能使用
    public Sprite shadowData;       // role52.dat，残影
    public Sprite fieldData;        // role48.dat，乾坤技能使用
    public Sprite bigRoleData;      // role51.dat
    public Sprite fairyData;        // role53.dat / role54.dat

    /**
     * Ring buffer of captured attack frames that render draws during normal attacks in spiritMode
     * 0; created the first time an attack starts in updateLogic and reset when an attack starts or
     * a combo ends.
     */
    private ShadowTrail shadowTrail;

    /**
     * Set by die, whose second call returns early while it is true; updateLogic clears it on any
     * update where hp is above zero.
     */
    boolean dead;                     // 角色是否已死亡
    /**
     * Refreshed from Game.map.checkTriggerTile after each move; while true, updateLogic switches a
     * non-attacking player into travel state 9.
     */
    private boolean onTravelTile;
    /**
     * Example: cell (3, 7) packs to 0x00030007. onAnimationEnd compares it with x >> 4 and y >> 4,
     * so a cell is 16 pixels across.
     */
    private int travelTarget;         // 目标格子，高16位为x，低16位为y
    /**
     * Consumed and set to null by spawnDrops, so it must be filled again before the next call;
     * spawnDrops places the items at dropX, dropY.
     */
    short[] dropIds;
    int dropX, dropY;
    ScriptRunner pendingScript;             // 死亡时代替死亡执行的脚本
    /**
     * addSouls and removeSouls keep Game.scene.soulCounter in step with this value; load writes it
     * directly and leaves the counter alone.
     */
    int souls;
    int defense;
    int spirit;                       // 当前灵气
    /**
     * A negative value drains spirit; addSpirit keeps the result between 0 and maxSpirit.
     */
    int spiritDrain;                  // 每32帧加到灵气上的数值
    private int spiritFlag;
    int skillPoints;
    int maxSpirit;                    // 最大灵气
    private int hitRate;
    int critical;                     // 暴击
    int evasion;                      // 闪避
    /**
     * The level sets expToLevel to 180 * level * level in both levelUp and recalcStats.
     */
    private int level = 1;
    public int weaponLevelCap;        // 武器可升级到的最高等级
    long exp;                         // 当前经验
    /**
     * 150 holds only until the first recalcStats or levelUp, which replace it with 180 * level *
     * level, for example 180 at level 1 and 720 at level 2.
     */
    long expToLevel = 150L;           // 升级所需经验
    /**
     * Applied last in both hitBy methods, after defense and the random variance: a value of 20
     * takes 20 percent off each hit.
     */
    int damageReduction;              // 伤害减免百分比

    /**
     * Sprite sheets read by loadData, indexed as [stage][actionState] by refreshTemplate, so every
     * stage row needs an entry for each action state the code switches to.
     */
    private SpriteSheet[][] frames;
    /**
     * Selects the row of frames; values below 3 allow skill casts and attacks, and 6 makes
     * isNormalStage false. Change it through setStage so that images are released.
     */
    public int stage;
    /**
     * Both arrays come from readSkills in loadData; save writes one learned flag per entry, so
     * load only lines up when the array lengths match those at save time.
     */
    ScriptEffect[] skills;
    ScriptEffect[] slotSkills;
    /**
     * The bonus fields are added to the growth values in recalcStats (hpBonus to baseMaxHp,
     * atkBonus to attackGrowth, and so on) and are stored by save.
     */
    int hpBonus;
    int mpBonus;
    int atkBonus;
    int defBonus;
    int critBonus;
    int hitBonus;
    int dodgeBonus;
    int slotSkillIndex;
    public int traitCount;

    /**
     * Growth bases: maxHp is hpBonus plus baseMaxHp and maxSpirit is mpBonus plus baseMaxSpirit;
     * levelUp raises attackGrowth by 10 and defenseGrowth by 5 each level.
     */
    int baseMaxHp = 300;
    int baseMaxSpirit = 260;
    int attackGrowth = 25;
    int defenseGrowth = 5;
    int critGrowth = 10;
    int spiritGrowth = 20;
    int dodgeGrowth = 10;
    /**
     * Temporary percentage buffs that clearBuffs sets back to zero; render also zeroes
     * defensePercent when healEffectTimer runs out.
     */
    int attackPercent = 0;
    int tempBonus = 0;
    int defensePercent = 0;
    /**
     * Counted down in render, so it advances once per drawn frame rather than once per logic
     * update.
     */
    int healEffectTimer;              // 回复特效剩余帧数
    /**
     * Added every 16 ticks in updateLogic, but only while no script is running.
     */
    int hpRegen;
    int spiritRegen;
    /**
     * Set by the centre key when nothing is in front to talk to or open; onAnimationEnd uses it to
     * continue the attack combo even if the attack key is no longer held.
     */
    private boolean attackQueued;

    /**
     * Blocks damage in both hitBy methods and spirit loss in addSpirit; updateLogic clears it once
     * GameCanvas.tick has moved invulnerableDuration past invulnerableStart.
     */
    boolean invulnerable = false;
    private int invulnerableStart;
    private int invulnerableDuration;

    IndexedList inventory;                // 背包
    /**
     * Slots hold the same Equipment objects as the inventory entries (load and resetStats fetch
     * them with getItem), except the item 58 copy that equipDefaultWeapon(99) creates.
     */
    Equipment[] equipment = new Equipment[6];   // 已装备物品，按物品类型-1索引
    private String[] dialogLines;
    /**
     * Enables automatic eating in updateLogic and, in onAnimationEnd, lets the combo reach its
     * last step and, with spiritMode 1, spawns the large role effect.
     */
    public boolean autoMode = false;
    int shopLevel = 1;
    /**
     * 0, 1 and 2 pick the role file loadRoleData loads (53, 51 or 54); the mode also changes
     * rollDamage and the shadow trail in render, and load passes mode + 1 to the named companion.
     */
    public int spiritMode = 0;
    /**
     * Set by load and die and cleared by loadRoleData, which does nothing while it is false.
     */
    public boolean roleDataDirty = true;  // 需要重新载入角色数据

    /**
     * The skill castSkill started; a hit or the end of a combo calls revert on it.
     */
    public ScriptEffect currentSkill;
    /**
     * equipAttackPercent is applied to attack in recalcStats, and the crit and dodge bonuses are
     * added to critical and evasion; resetEquipBonuses zeroes the last three but not
     * equipAttackPercent.
     */
    public int equipAttackPercent;
    int equipCritBonus;
    int equipDodgeBonus;
    int equipExtraBonus;
    /**
     * While true, updateLogic skips input and keyPressed ignores keys; the slot 2 and slot 0 casts
     * set it and the end of their animation clears it.
     */
    boolean casting;
    boolean charging;
    /**
     * Set by castSkill; while true, onAnimationEnd steps the skill animation and hits do not
     * interrupt it with the hurt state.
     */
    boolean skillActive;
    /**
     * Applied every updateLogic and drawn in render even when the player is inactive; set from an
     * enemy trap in hitBy(Unit) and removed by setInvulnerable.
     */
    public SkillEffect statusEffect;
    /**
     * Taken from the running skill's script and activated each update; kind 5 reflects a share of
     * enemy attack in hitBy(Unit).
     */
    public SkillEffect skillEffect;
    private int ssBase;
    private int ssLevel;
    /**
     * Any non-zero value has already been applied to the movement animation, and resetEquipBonuses
     * undoes it before clearing.
     */
    private int speedAdjust;
    private int ssCount;
    private int ssIndex;
    private int ssTarget;
    private int ssTimer = -1;
    private int money = 0;
    private int iron = 0;
    /**
     * The items autoHeal, autoRestoreSpirit and automatic eating use, chosen from fixed id lists
     * by findConsumables and set to null when used up.
     */
    Equipment hpPotion;
    Equipment spiritPotion;
    Equipment foodItem;

    private SceneObjectManager scene = null;
    private boolean savedFlag = true;
    /**
     * Automatic eating in auto mode starts once this drops below 20.
     */
    int satiety = 100;                // 饱食度
    private boolean autoHealed;
    /**
     * Hp before the latest hit; recalcStats and levelUp also align it with hp.
     */
    private int lastHp;
    /**
     * One flag per skill key slot; a slot can only be cast once its flag is set.
     */
    public boolean[] skillUnlocked = new boolean[3];
    private short[] skillCosts = {50, 10, 30};       // 技能灵气消耗
    /**
     * Measured in logic updates, since updateLogic lowers each running cooldown by one per call.
     */
    private byte[] skillCooldowns = {10, 0, 5};      // 技能冷却
    /**
     * Slot whose cooldown onAnimationEnd starts when a multi-step skill animation finishes.
     */
    private int activeSkillSlot;
    /**
     * Remaining cooldown per slot; a slot is ready at zero or below, and is refilled from
     * skillCooldowns when its cast ends.
     */
    public int[] cooldowns = new int[skillCooldowns.length];
    /** The summoned companion unit is shown; cleared when it dies. */
    boolean shadowVisible = true;
    /** Kills release soul sparks. */
    boolean showSparks = true;
    /** Percent taken off each drop roll (higher finds more items). */
    int dropRate;
    /** The fairy companion follows the player (script flag 仙灵跟随). */
    boolean spiritFollow;
    /** Taken off the values a script stores (op 102). */
    int idleCount;
    /** Updates left before the fairy buff (Skill) spends its next satiety point. */
    int buffTimer;
    /** Equipment stats without their own use here: hit chance, luck, spirit recovery. */
    int hit;
    int luck;
    int spiritRecover;

    public Player() {
        // Fetching the singletons first makes them exist before any player method uses them; the
        // bag starts with room for 60 entries.
        ImageCache.getInstance();
        scene = SceneObjectManager.getInstance();
        AnimationCache.getInstance();
        inventory = new IndexedList(60);
    }

    //背包物品种类数量
    public final int getInventorySize() {
        return inventory.size();
    }

    public final void addSouls(int amount) {
        // The scene counter moves by the same amount, so the two totals move together.
        this.souls += amount;
        Game.scene.soulCounter += amount;
    }

    public final void removeSouls(int amount) {
        this.souls -= amount;
        Game.scene.soulCounter -= amount;
    }

    //获得或花费金钱
    public final void addMoney(int amount) {
        this.money += amount;
    }

    public final void removeMoney(int amount) {
        this.money -= amount;
    }

    public final boolean hasMoney(int amount) {
        // Example: with 100 money, amount 100 returns true and 101 returns false.
        if (this.money >= amount) {
            return true;
        }
        return false;
    }

    public final int getMoney() {
        return this.money;
    }

    public final void gainLevels(int count) {
        // Each step goes through levelUp, so exp is left as it is while hp and spirit are
        // refilled.
        for (int i = 0; i < count; i++) {
            levelUp();
        }
    }

    public final int getLevel() {
        return this.level;
    }

    //在地图上放出掉落物
    public final void spawnDrops() {
        TileMap map = Game.map;
        int length = dropIds.length;
        for (int i = 0; i < length; i++) {
            Item def;
            // Ids that resolve give one effect at the item's icon position; an unresolved id below
            // zero gives one effect per started 50, so -120 gives three effects (-120, -70, -20),
            // and an unresolved id of zero or above gives none.
            if ((def = Game.getItem(dropIds[i])) == null) {
                //负数按每50一份放出物品1400
                while (dropIds[i] < 0) {
                    map.addEffect((short) 1400, dropX, dropY, 96, 80);
                    dropIds[i] += 50;
                }
            } else {
                map.addEffect(def.id, dropX, dropY, def.iconX, def.iconY);
            }
        }
        dropIds = null;
    }

    // 保存数据
    public final void save(DataOutputStream stream) throws IOException {
        // The write order below is the save format; load reads the same fields in the same order,
        // so a new field must go into both at matching positions.
        int skillCount = skills.length;
        for (int i = 0; i < skillCount; i++) {
            stream.writeBoolean(skills[i].learned);
        }
        int slotSkillCount = slotSkills.length;
        for (int i = 0; i < slotSkillCount; i++) {
            stream.writeBoolean(slotSkills[i].learned);
        }
        int unlockCount = skillUnlocked.length;
        for (int i = 0; i < unlockCount; i++) {
            stream.writeBoolean(skillUnlocked[i]);
        }
        stream.writeUTF(name);
        stream.writeShort(x);
        stream.writeShort(y);
        stream.writeByte(direction);
        stream.writeInt(souls);
        stream.writeBoolean(savedFlag);
        // Writes the part id of the animation that speed bonuses adjust (getAnimation); load
        // restores it through setMoveSpeed on the same animation.
        stream.writeShort(getAnimation(1).getValue(0));
        stream.writeShort(ssCount);
        stream.writeShort(ssTarget);
        stream.writeShort(ssIndex);
        stream.writeShort(ssTimer);
        stream.writeShort(spiritDrain);
        stream.writeShort(skillPoints);
        stream.writeShort(hp);
        stream.writeInt(defense);
        stream.writeShort(damageReduction);
        stream.writeInt(spirit);
        stream.writeInt(maxSpirit);
        stream.writeShort(hitRate);
        stream.writeShort(critical);
        stream.writeShort(evasion);
        stream.writeShort(level);
        stream.writeShort(weaponLevelCap);
        stream.writeLong(exp);
        stream.writeShort(hpBonus);
        stream.writeShort(mpBonus);
        stream.writeShort(atkBonus);
        stream.writeShort(defBonus);
        stream.writeShort(critBonus);
        stream.writeShort(hitBonus);
        stream.writeShort(dodgeBonus);
        stream.writeByte(traitCount);
        stream.writeByte(slotSkillIndex);
        stream.writeShort(baseMaxHp);
        stream.writeShort(baseMaxSpirit);
        stream.writeInt(attackGrowth);
        stream.writeInt(defenseGrowth);
        stream.writeShort(critGrowth);
        stream.writeShort(spiritGrowth);
        stream.writeShort(dodgeGrowth);
        stream.writeShort(hpRegen);
        stream.writeShort(spiritRegen);
        stream.writeInt(money);
        stream.writeByte(speedAdjust);
        stream.writeByte(shopLevel);
        stream.writeBoolean(autoMode);
        // The image id count is not written; load reads as many ids as the current image set
        // holds, so the set must have the same length when loading.
        short[] equipIds = getEquipFrames();
        for (short equip : equipIds) {
            stream.writeShort(equip);
        }

        //背包
        int size = inventory.size();
        stream.writeShort(size);
        for (int i = 0; i < size; i++) {
            ((Equipment) this.inventory.valueAt(i)).save(stream);
        }
        // Per slot, a presence flag and then the template id; load looks the id up in the bag, so
        // a slot comes back filled only when the bag holds that item.
        int slotCount = this.equipment.length;
        for (int i = 0; i < slotCount; i++) {
            if (this.equipment[i] == null) {
                stream.writeBoolean(false);
            } else {
                stream.writeBoolean(true);
                stream.writeShort(this.equipment[i].template.id);
            }
        }

        // Static Equipment values are stored with the player and restored in load.
        stream.writeShort(Equipment.valueB);
        stream.writeShort(Equipment.valueC);
        stream.writeShort(Equipment.valueD);
        stream.writeShort(Equipment.valueE);
        stream.writeInt(Equipment.valueF);
        // spiritMode and stage come last; load reads them after the stats have been rebuilt.
        stream.writeByte(spiritMode);
        stream.writeByte(stage);
    }

    //获取装备图片数据
    private short[] getEquipFrames() {
        // The image set is keyed by the id of the first sheet in frames; with no ids the result is
        // empty, so save writes nothing and load reads nothing. The cache's own array is returned,
        // so load's writes into it change the cached set.
        if (((ImageSet) AnimationCache.getInstance().sets.get(frames[0][0].id)).imageIds == null) {
            return new short[0];
        }
        return ((ImageSet) AnimationCache.getInstance().sets.get(frames[0][0].id)).imageIds;
    }

    final void equipDefaultWeapon(int mode) {
        // Mode 99 equips a fresh item 58 that is not added to the bag; mode 1 equips the bag copy
        // of item 50 and also resets weaponLevelCap.
        if (mode == 99) {
            // The old weapon's stats come off before the slot is replaced, so the two weapons'
            // stats do not stack.
            if (equipment[0] != null) {
                equipment[0].removeStats();
                equipment[0] = null;
            }
            Equipment item = new Equipment(Game.getItem((short) 58));
            equipment[0] = item;
            equipment[0].applyStats();
            this.recalcStats();
            return;
        }
        if (mode == 1) {
            if (equipment[0] != null) {
                equipment[0].removeStats();
                equipment[0] = null;
            }
            // addItem ignores a non-stackable item already held, so getItem returns the existing
            // bag copy with its current level.
            addItem((short) 50, 1);
            Equipment item = Game.player.getItem((short) 50);
            equipment[0] = item;
            equipment[0].applyStats();
            this.weaponLevelCap = item.getMaxLevel();
            this.recalcStats();
        }
    }

    //增加经验，满了就升级
    public final void addExp(int amount) {
        // The loop handles several level-ups at once: at level 1 (need 180), gaining 1000 leaves
        // 820, reaches level 2 (need 720), leaves 100 and stops at level 3 with 100 exp.
        exp += amount;
        while (exp >= expToLevel) {
            exp -= expToLevel;
            levelUp();
        }
    }

    private void levelUp() {
        level++;
        this.addSouls(1);
        attackGrowth += 10;
        defenseGrowth += 5;
        // Below level 10 crit and dodge growth rise every level; later, while both stay under 40,
        // they rise only when level % (level / 10 + 1) equals level / 10, e.g. at level 15 (15 % 2
        // == 1) but not 14, and at 26 but not 25.
        if (level < 10) {
            critGrowth++;
            dodgeGrowth++;
        } else if (critGrowth < 40 && dodgeGrowth < 40) {
            int cycleLevel = level / 10 + 1;
            if (level % cycleLevel == cycleLevel - 1) {
                critGrowth++;
                dodgeGrowth++;
            }
        }
        expToLevel = 180 * level * level;
        //武器随等级一起升级
        Equipment weapon = Game.player.equipment[0];
        // The weapon levels with the player only inside its window of levels ending at
        // weaponLevelCap; equipment[0] must not be null here.
        if (level <= weaponLevelCap && level > weaponLevelCap - weapon.getMaxLevel() + 1 && weapon.isUpgradable()) {
            boolean wasEquipped = false;
            // Stats are removed only if the weapon is equipped and reapplied at the new level, so
            // its contribution changes by exactly one level's worth.
            if (Game.player.hasEquipped(weapon.template, weapon.level)) {
                wasEquipped = true;
                weapon.removeStats();
            }
            weapon.level++;
            if (wasEquipped) {
                weapon.applyStats();
            }
        }
        // The scene is told before stats are rebuilt; hp and spirit are then refilled to the new
        // maximums.
        Game.scene.onLevelUp();
        this.recalcStats();
        hp = maxHp;
        spirit = maxSpirit;
        lastHp = hp;
    }

    //重置为初始状态
    public final void resetStats() {
        // Restores new-game values, then gives and equips item 50 in slot type - 1, clears game
        // flags and achievements, and rebuilds stats.
        level = 1;
        spiritMode = 0;
        ssBase = 0;
        ssLevel = 0;
        ssCount = 0;
        ssTarget = 0;
        ssIndex = 0;
        ssTimer = -1;
        hp = 300;
        spirit = 300;
        defense = 0;
        maxSpirit = 300;
        maxHp = 300;
        hitRate = 0;
        critical = 0;
        evasion = 0;
        exp = 0L;
        expToLevel = 150L;
        hpBonus = 0;
        mpBonus = 0;
        atkBonus = 0;
        defBonus = 0;
        critBonus = 0;
        hitBonus = 0;
        dodgeBonus = 0;
        critGrowth = 0;
        spiritGrowth = 0;
        dodgeGrowth = 0;
        attackGrowth = 25;
        defenseGrowth = 10;
        critGrowth = 12;
        spiritGrowth = 20;
        dodgeGrowth = 12;
        skillEffect = null;
        currentSkill = null;
        dead = false;

        // addItem does nothing if item 50 is already held, so the existing copy is the one
        // equipped.
        addItem((short) 50, 1);
        Equipment item = Game.player.getItem((short) 50);
        item.applyStats();
        Game.player.equipment[item.template.type - 1] = item;
        this.weaponLevelCap = item.getMaxLevel();
        Game.resetFlags();
        AchievementManager.getInstance().reset();
        this.resetEquipBonuses();
        this.recalcStats();
    }

    // 读取数据，顺序与save一致
    public final void load(DataInputStream stream) throws IOException {
        // Combat state from the session before is cleared before any field is read.
        dead = false;
        invulnerable = false;
        skillEffect = null;
        for (int i = 0, j = this.skills.length; i < j; i++) {
            this.skills[i].learned = stream.readBoolean();
        }
        for (int i = 0, j = this.slotSkills.length; i < j; i++) {
            this.slotSkills[i].learned = stream.readBoolean();
        }
        // The unlock array is resized to skillCosts.length, so saves stay readable only
        // while that length matches the skillUnlocked length save wrote.
        this.skillUnlocked = new boolean[this.skillCosts.length];
        for (int i = 0, j = this.skillUnlocked.length; i < j; i++) {
            this.skillUnlocked[i] = stream.readBoolean();
        }

        this.name = stream.readUTF();
        // moveTo goes through Game.unitLayer, so a loaded position goes through the same
        // placement path as normal movement.
        this.moveTo(stream.readShort(), stream.readShort());
        this.direction = stream.readByte();
        this.souls = stream.readInt();
        this.savedFlag = stream.readBoolean();
        // Reverses the animation value save wrote from getAnimation(1).
        this.getAnimation(1).setMoveSpeed(stream.readShort());

        ssCount = stream.readShort();
        ssTarget = stream.readShort();
        ssIndex = stream.readShort();
        ssTimer = stream.readShort();

        this.spiritDrain = stream.readShort();
        this.skillPoints = stream.readShort();
        this.hp = stream.readShort();
        this.defense = stream.readInt();
        this.damageReduction = stream.readShort();
        this.spirit = stream.readInt();
        this.maxSpirit = stream.readInt();
        this.hitRate = stream.readShort();
        this.critical = stream.readShort();
        this.evasion = stream.readShort();
        this.level = stream.readShort();
        this.weaponLevelCap = stream.readShort();
        exp = stream.readLong();
        this.hpBonus = stream.readShort();
        this.mpBonus = stream.readShort();
        this.atkBonus = stream.readShort();
        this.defBonus = stream.readShort();
        this.critBonus = stream.readShort();
        this.hitBonus = stream.readShort();
        this.dodgeBonus = stream.readShort();
        // Masking turns the signed byte back into 0..255: 200 is stored as -56 and reads back as
        // 200. speedAdjust below is read unmasked, so negative values survive.
        this.traitCount = stream.readByte() & 0xFF;
        this.slotSkillIndex = stream.readByte() & 0xFF;
        this.baseMaxHp = stream.readShort();
        this.baseMaxSpirit = stream.readShort();
        this.attackGrowth = stream.readInt();
        this.defenseGrowth = stream.readInt();
        this.critGrowth = stream.readShort();
        this.spiritGrowth = stream.readShort();
        this.dodgeGrowth = stream.readShort();
        this.hpRegen = stream.readShort();
        this.spiritRegen = stream.readShort();
        this.money = stream.readInt();
        this.speedAdjust = stream.readByte();
        this.shopLevel = stream.readByte();
        this.autoMode = stream.readBoolean();

        // Where a saved image id differs from the current one, the old image leaves the cache and
        // the saved one is loaded into the same images slot.
        short[] equipIds = getEquipFrames();
        for (int i = 0, len = equipIds.length; i < len; i++) {
            short read;
            if ((read = stream.readShort()) != equipIds[i]) {
                ImageCache.getInstance().remove(equipIds[i]);
                images[i] = ImageCache.getInstance().getImage(read);
                equipIds[i] = read;
            }
        }
        //背包
        this.inventory.clear();
        short size = stream.readShort();
        for (int i = 0; i < size; i++) {
            Equipment item = new Equipment();
            item.load(stream);
            this.inventory.put(item.getTemplateId(), item);
        }
        for (int i = 0, j = this.equipment.length; i < j; i++) {
            this.equipment[i] = null;
            if (stream.readBoolean()) {
                short id = stream.readShort();
                this.equipment[i] = this.getItem(id);
            }
        }

        Equipment.valueB = stream.readShort();
        Equipment.valueC = stream.readShort();
        Equipment.valueD = stream.readShort();
        Equipment.valueE = stream.readShort();
        Equipment.valueF = stream.readInt();

        // After facing is applied and bonuses are reset and recalculated, each filled slot goes
        // through removeStats and then applyStats, the same pair used when a weapon changes.
        this.applyDirection();
        this.resetEquipBonuses();
        this.recalcStats();
        for (int i = 0; i < this.equipment.length; i++) {
            Equipment item;
            if ((item = this.equipment[i]) != null) {
                item.removeStats();
                item.applyStats();
            }
        }
        this.spiritMode = stream.readByte() & 0xFF;
        // setStage only releases images when the stage actually changes.
        int savedStage = stream.readByte() & 0xFF;
        Game.player.setStage(savedStage);
        animation.apply(Game.player);
        // Forces loadRoleData to reload the role files for the restored spiritMode.
        roleDataDirty = true;
        charging = false;
        loadRoleData();
        clearBuffs();
        Unit npc;
        // The companion found by this name is put in state spiritMode + 1.
        if ((npc = scene.findObject("夏瑶战斗")) != null) {
            npc.setState(Game.player.spiritMode + 1);
        }
        BuffPanel.refresh();
    }

    public final void addAttribute(int type, int amount) {
        // Type 1 raises defenseGrowth rather than defense, so the change survives recalcStats;
        // types missing here change nothing, but recalcStats still runs.
        switch (type) {
            case 0:
                this.hp += amount;
                break;
            case 1:
                this.defenseGrowth += amount;
                break;
            case 8:
                Game.player.addExp(amount);
                break;
            case 9:
                this.money += amount;
                break;
            case 10:
                this.iron += amount;
                break;
            case 11:
                addSouls(amount);
                break;
            default:
                break;
        }
        // This also caps hp: hp 290 with maxHp 300 plus 50 ends at 300.
        this.recalcStats();
    }

    public static String getAttributeName(int type) {
        // Codes 0 to 3 and 5 to 7 match the stat indices loadData reads, and 8 to 11 match
        // addAttribute; 4 and unknown codes get the fallback name.
        switch (type) {
            case 0:
                return "生命";
            case 1:
                return "防御力";
            case 2:
                return "攻击力";
            case 3:
                return "怒气";
            case 5:
                return "暴击";
            case 6:
                return "命中";
            case 7:
                return "闪避";
            case 8:
                return "经验";
            case 9:
                return "金钱";
            case 10:
                return "精铁";
            case 11:
                return "千魂";
            default:
                return "不知道";
        }
    }

    //属性变化后重新计算属性
    public final void recalcStats() {
        // Percentages compound: atkBonus 15 plus attackGrowth 25 is 40, equipAttackPercent 20
        // makes 48, and attackPercent 10 adds 48 * 10 / 100 = 4 for 52, using integer division.
        expToLevel = 180 * level * level;
        maxHp = hpBonus + baseMaxHp;
        maxSpirit = mpBonus + baseMaxSpirit;
        lastHp = hp = (hp > maxHp ? maxHp : hp);
        spirit = (spirit > maxSpirit ? maxSpirit : spirit);

        attack = atkBonus + attackGrowth;
        attack = attack + (attack * equipAttackPercent) / 100;
        defense = defBonus + defenseGrowth;
        defense = defense + (defense * defensePercent) / 100;
        attack = attack + (attack * attackPercent) / 100;
        critical = critBonus + critGrowth + equipCritBonus;
        evasion = dodgeBonus + dodgeGrowth + equipDodgeBonus;
    }

    //清除临时加成
    public final void clearBuffs() {
        // Hides the buff panel along with the buffs it shows.
        BuffPanel.shown = false;
        attackPercent = 0;
        defensePercent = 0;
        tempBonus = 0;
        healEffectTimer = 0;
    }

    //读取角色数据文件
    public final void loadData(String path) {
        try {
            DataInputStream stream;
            (stream = scene.openStream(path)).readShort();
            short statCount = stream.readShort();
            for (int i = 0; i < statCount; i++) {
                short index = stream.readShort();
                switch (index) {
                    case 0:
                        // Stats 0 and 3 also set the maximums, so the role starts full.
                        hp = stream.readShort();
                        maxHp = hp;
                        break;
                    case 1:
                        defense = stream.readShort();
                        break;
                    case 2:
                        attack = stream.readShort();
                        break;
                    case 3:
                        spirit = stream.readShort();
                        maxSpirit = spirit;
                        break;
                    case 5:
                        critical = stream.readShort();
                        break;
                    case 6:
                        hitRate = stream.readShort();
                        break;
                    case 7:
                        evasion = stream.readShort();
                        break;
                    default:
                        break;
                }
            }
            // read returns an unsigned byte; each group becomes one stage row of frames.
            int groupCount = stream.read();
            frames = new SpriteSheet[groupCount][];
            for (int i = 0; i < groupCount; i++) {
                int animCount = stream.read() & 0xFF;
                frames[i] = new SpriteSheet[animCount];
                for (int j = 0; j < animCount; j++) {
                    SpriteSheet anim = SpriteSheet.read(stream);
                    frames[i][j] = anim;
                }
            }
            if (stream.readBoolean()) {
                SpriteSheet.read(stream);
            }
            // Facing is set before refresh so the first template matches direction 1.
            this.direction = 1;
            refresh();
            this.skills = readSkills(stream);
            stream.readByte();
            this.slotSkills = readSkills(stream);
            int lineCount;
            String[] lines = new String[lineCount = stream.readByte() & 0xFF];
            for (int i = 0; i < lineCount; i++) {
                lines[i] = stream.readUTF();
            }
            stream.close();
            recalcStats();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static ScriptEffect[] readSkills(DataInputStream stream) throws IOException {
        int length;
        // The count byte is masked, so up to 255 skills can be read.
        ScriptEffect[] skills = new ScriptEffect[length = stream.readByte() & 0xFF];
        for (int i = 0; i < length; i++) {
            ScriptEffect skill = new ScriptEffect();
            skill.readFrom(stream);
            skills[i] = skill;
        }
        return skills;
    }

    public final void heal(int amount) {
        this.hp += amount;
        // Healing past maxHp stops at maxHp.
        if (this.hp >= maxHp) {
            this.hp = maxHp;
        }
    }

    //灵气不足required时自动使用灵气药
    private void restoreSpiritFor(int required) {
        // Uses one spirit potion and calls itself again, so it keeps drinking until spirit reaches
        // required or potions run out; findConsumables moves on to the next potion id once a stack
        // empties.
        if (spirit < required && spiritPotion != null && spiritPotion.count > 0) {
            spiritPotion.applyEffects();
            spiritPotion.count--;
            StringBuffer sb = new StringBuffer();
            sb.append("自动使用");
            sb.append(spiritPotion.template.name);
            sb.append("恢复灵气");
            Game.scene.showMessage(sb.toString().toCharArray());
            if (spiritPotion.count == 0) {
                inventory.remove(spiritPotion.getTemplateId());
                spiritPotion = null;
                findConsumables();
            }
            restoreSpiritFor(required);
            Game.scene.refreshStatus();
            QuestRegistry.getInstance().refresh();
            return;
        }
    }

    /**
     * 灵气低于最大灵气的 1/3 时自动使用灵气药
     */
    private void autoRestoreSpirit() {
        // Skipped while a script is running, so potions are not used during cutscenes.
        if (Game.script != null && !Game.script.isFinished()) {
            return;
        }
        // The threshold uses integer division: with maxSpirit 260 a potion is drunk below 86
        // spirit.
        if (spirit < maxSpirit / 3 && spiritPotion != null && spiritPotion.count > 0) {
            spiritPotion.applyEffects();
            spiritPotion.count--;
            StringBuffer sb = new StringBuffer();
            sb.append("自动使用");
            sb.append(spiritPotion.template.name);
            sb.append("恢复灵气");
            Game.scene.showMessage(sb.toString().toCharArray());
            if (spiritPotion.count == 0) {
                inventory.remove(spiritPotion.getTemplateId());
                spiritPotion = null;
                findConsumables();
            }
            autoRestoreSpirit();
            Game.scene.refreshStatus();
            return;
        }
    }

    //增减灵气，无敌时不扣
    public final void addSpirit(int amount) {
        // Invulnerability blocks only losses; gains still apply. Example: 250 + 30 with maxSpirit
        // 260 ends at 260.
        if (amount < 0 && invulnerable) {
            return;
        }
        this.spirit += amount;
        if (this.spirit >= maxSpirit) {
            this.spirit = maxSpirit;
        }
        if (this.spirit <= 0) {
            this.spirit = 0;
        }
    }

    public final void fillHp() {
        this.hp = maxHp;
    }

    public final void fillSpirit() {
        this.spirit = maxSpirit;
    }

    public final void updateCompanion() {
        // A companion is searched for only when enabled and none is held, and is dropped when
        // companions are disabled.
        if (SceneObjectManager.companionsEnabled && companion == null) {
            companion = scene.findObjectAt(this);
            return;
        }
        if (!SceneObjectManager.companionsEnabled) {
            companion = null;
        }
    }

    public final SpriteSheet getAnimation(int index) {
        // The stage-0 sheet for action state 1 is returned whatever index is passed.
        return frames[0][1];
    }

    public final void refreshTemplate() {
        // The sheet for the current stage and action state; both must be within the frames read by
        // loadData.
        animation = frames[stage][actionState];
    }

    public final void updateLogic() {
        if (!active) {
            return;
        }
        // die returns early while dead is set, so calling it on every update stays harmless.
        if (hp <= 0) {
            die();
            return;
        }
        dead = false;
        //每16帧自然回复
        if ((GameCanvas.tick & 0xf) == 0 && (Game.script == null || Game.script.isFinished())) {
            this.heal(hpRegen);
            this.addSpirit(spiritRegen);
        }
        for (int i = 0; i < cooldowns.length; i++) {
            if (cooldowns[i] > 0) {
                cooldowns[i]--;
            }
        }
        // Every 32 ticks, whether or not a script is running.
        if (spiritDrain != 0 && (GameCanvas.tick & 0x1f) == 0) {
            this.addSpirit(spiritDrain);
        }
        autoHeal();
        autoRestoreSpirit();

        //自动模式下饱食度不足时自动进食
        if (autoMode && foodItem != null && satiety < 20) {
            foodItem.applyEffects();
            foodItem.count--;
            StringBuffer sb = new StringBuffer();
            sb.append("自动使用");
            sb.append(foodItem.template.name);
            sb.append("恢复饱食度");
            Game.scene.showMessage(sb.toString().toCharArray());
            if (foodItem.count == 0) {
                inventory.remove(foodItem.getTemplateId());
                foodItem = null;
                findConsumables();
            }
            BuffPanel.refresh();
        }
        BuffPanel.update();

        if (this.statusEffect != null) {
            this.statusEffect.apply(this);
        }
        if (this.skillEffect != null) {
            this.skillEffect.active = true;
        }
        // Cheap when roleDataDirty is false, which is the usual case.
        this.loadRoleData();
        // Pause and menus stop input and movement, but regeneration and automatic potions above
        // have already run.
        if (Game.scene.paused || Game.scene.menuOpen) {
            return;
        }
        // break input leaves the key handling only; animation, movement, invulnerability expiry
        // and map scripts below still run.
        input:
        {
            if (!Game.scene.locked && !casting) {
                // No input is taken under an overlay or in states 5, 6 and 9.
                if (Game.scene.overlay.current == null && (actionState != 6 && actionState != 9 && actionState != 5) && active) {
                    KeyState keys = Game.scene.keys;
                    if (Game.player.stage < 3 && !Game.scene.skillsDisabled
                            && (actionState == 0 || actionState == 4 || actionState == 1 || actionState == 2)) {
                        // Keys 1, 3 and 7 map to slots 0, 1 and 2; a slot needs its unlock flag
                        // and a cooldown of zero or less.
                        boolean castSlot0 = keys.isPressed(1) && skillUnlocked[0] && cooldowns[0] <= 0;
                        boolean castSlot1 = keys.isPressed(3) && skillUnlocked[1] && cooldowns[1] <= 0;
                        boolean castSlot2 = keys.isPressed(7) && skillUnlocked[2] && cooldowns[2] <= 0;
                        if (castSlot0 || castSlot1 || castSlot2) {
                            // Each pressed slot whose cost exceeds spirit first tries an automatic
                            // potion; if still short, the message shows and the key handling
                            // stops.
                            if (skillCosts[0] > spirit && castSlot0) {
                                restoreSpiritFor(skillCosts[0]);
                                if (skillCosts[0] > spirit) {
                                    cancelFirstSkill();
                                    Game.scene.dialogController.showTimedText("灵气不足".toCharArray());
                                    break input;
                                }
                            }
                            if (skillCosts[1] > spirit && castSlot1) {
                                restoreSpiritFor(skillCosts[1]);
                                if (skillCosts[1] > spirit) {
                                    Game.scene.dialogController.showTimedText("灵气不足".toCharArray());
                                    break input;
                                }
                            }
                            if (skillCosts[2] > spirit && castSlot2) {
                                restoreSpiritFor(skillCosts[2]);
                                if (skillCosts[2] > spirit) {
                                    cancelFirstSkill();
                                    Game.scene.dialogController.showTimedText("灵气不足".toCharArray());
                                    break input;
                                }
                            }

                            // Slot 1 cannot start from state 0. Its cost is paid before the check
                            // for an existing 乾坤 unit, and the field is placed 60 pixels ahead, or
                            // 60 to the side and 20 up when facing sideways.
                            if (castSlot1) {
                                if (actionState == 0) {
                                    break input;
                                }
                                spirit -= skillCosts[1];
                                activeSkillSlot = 1;
                                frame = 0;
                                if (Game.scene.effects.findObject("乾坤") != null) {
                                    break input;
                                }
                                castSkill(0);
                                Unit field = new Unit();
                                field.name = "乾坤";
                                field.attack = 1;
                                field.ally = false;
                                field.template = fieldData;
                                switch (direction) {
                                    case 0:
                                        field.moveTo(x, y - 60);
                                        break;
                                    case 1:
                                        field.moveTo(x, y + 60);
                                        break;
                                    case 2:
                                        field.moveTo(x - 60, y - 20);
                                        break;
                                    case 3:
                                        field.moveTo(x + 60, y - 20);
                                        break;
                                    default:
                                        break;
                                }
                                Game.scene.effects.addObject(field);
                                casting = false;
                            } else {
                                cancelFirstSkill();
                            }

                            // The ice unit's attack is template attack times player attack over
                            // 10: template 5 with attack 100 gives 50. A random suffix gives each
                            // unit its own name.
                            if (castSlot2) {
                                activeSkillSlot = 2;
                                spirit -= skillCosts[2];
                                keys.pending = 0;
                                frame = 0;
                                castSkill(1);
                                casting = true;
                                Unit ice = new Unit();
                                ice.ally = false;
                                ice.name = new StringBuffer().append("冰块").append(Game.random(0, 10000)).toString();
                                ice.template = iceData;
                                ice.attack = ice.template.attack * attack * 10 / 100;
                                ice.direction = direction;
                                ice.actionState = 2;
                                ice.refresh();
                                ice.applyDirection();
                                ice.moveTo(x, y);
                                Game.scene.effects.addObject(ice);
                            }
                            // Slot 0 plays state 6 and keeps casting set until onAnimationEnd ends
                            // it and starts its cooldown.
                            if (castSlot0) {
                                activeSkillSlot = 0;
                                spirit -= skillCosts[0];
                                keys.pending = 0;
                                frame = 0;
                                actionState = 6;
                                refresh();
                                casting = true;
                            }
                            break input;
                        }
                        // Releasing slot 1 while its skill is running ends the skill.
                        if (skillActive && !castSlot1) {
                            cancelFirstSkill();
                        }
                    }
                    // Without an attack key (5 or 14), or while attacking, skill-disabled or at
                    // stage 3 or above, the movement branch runs; otherwise a normal attack
                    // starts.
                    if (!keys.isPressed(5) && !keys.isPressed(14) || actionState == 0 || Game.scene.skillsDisabled
                            || Game.player.stage >= 3) {
                        // In states 0 and 4 direction keys are ignored.
                        if (actionState != 0 && actionState != 4) {
                            // A pending map travel takes over: state 9 walks toward the cell
                            // packed in travelTarget.
                            if (actionState != 9 && onTravelTile) {
                                travelTarget = Game.map.findNextFreeTile();
                                actionState = 9;
                                refreshTemplate();
                                this.startMove(true);
                                resetMotion();
                                animation.apply(this);
                                moving = true;
                            } else if (!keys.isPressed(11) && !keys.isPressed(2)) {
                                if (!keys.isPressed(13) && !keys.isPressed(8)) {
                                    if (!keys.isPressed(10) && !keys.isPressed(4)) {
                                        if (!keys.isPressed(12) && !keys.isPressed(6)) {
                                            // With no direction held, the player settles into
                                            // state 2 and pending keys are cleared.
                                            if (actionState == 2) {
                                                keys.pending = 0;
                                            } else if (!keys.isPressed(11) && !keys.isPressed(2) && !keys.isPressed(13)
                                                    && !keys.isPressed(8) && !keys.isPressed(10) && !keys.isPressed(4)
                                                    && !keys.isPressed(12) && !keys.isPressed(6)) {
                                                actionState = 2;
                                                refresh();
                                                keys.pending = 0;
                                            }
                                        } else {
                                            walk(1, 3);
                                        }
                                    } else {
                                        walk(1, 2);
                                    }
                                } else {
                                    walk(1, 1);
                                }
                            } else {
                                walk(1, 0);
                            }
                        }
                    } else {
                        //开始普攻
                        attackQueued = false;
                        actionState = 0;
                        refresh();
                        // The player turns toward enemies and the shadow trail starts empty for
                        // the new combo.
                        faceNearestEnemy();
                        if (shadowTrail == null) {
                            shadowTrail = new ShadowTrail(3);
                        }
                        shadowTrail.reset();
                    }
                }
            }
        }
        if (animation != null) {
            animation.apply(this);
        }
        updateCompanion();
        // Three movement modes: sheet frames step the motion, a script moves the player, or free
        // movement applies moveSpeed each update.
        if (this.hasFrames) {
            stepFrames(false, false);
            Game.scene.updateCamera();
        } else if (this.scripted) {
            this.animation.apply(this);
            followScript();
            Game.scene.updateCamera();
        } else if (this.moveSpeed != 0 || hasCompanion()) {
            // Travel (moving) steps moveSpeed straight along the facing; otherwise moveAlong fills
            // moveX and moveY.
            if (moving) {
                moveX = x;
                moveY = y;
                switch (direction) {
                    case 0:
                        moveY -= moveSpeed;
                        break;
                    case 1:
                        moveY += moveSpeed;
                        break;
                    case 2:
                        moveX -= moveSpeed;
                        break;
                    case 3:
                        moveX += moveSpeed;
                        break;
                    default:
                        break;
                }
            } else {
                moveAlong(this, direction, moveSpeed);
            }
            if (!moving) {
                // When the scene does not take the move, the player is placed directly; when it
                // does, the map moves the entity and checks for a travel tile.
                if (!scene.resolveMove(this, moveX, moveY)) {
                    if (x != moveX || y != moveY) {
                        Game.unitLayer.moveTo(this, moveX, moveY);
                    }
                } else {
                    Game.map.moveEntity(this, direction, x, y, moveX, moveY, false, false);
                    onTravelTile = Game.map.checkTriggerTile();
                    Game.scene.updateCamera();
                }
            } else {
                Game.unitLayer.moveTo(this, moveX, moveY);
                onTravelTile = Game.map.checkTriggerTile();
                Game.scene.updateCamera();
            }
        }
        if (this.hasCompanion() && !Game.scene.companionLocked) {
            this.companion.waiting = true;
        }
        // Example: started at tick 100 for 30 ticks, invulnerability ends on the first update at
        // tick 130 or later.
        if (invulnerable && GameCanvas.tick - invulnerableStart >= invulnerableDuration) {
            invulnerable = false;
            invulnerableStart = 0;
            invulnerableDuration = 0;
        }
        if (Game.script == null || Game.script.isFinished()) {
            if (hasCompanion()) {
                companion.waiting = false;
            }
            //有同伴时以同伴所在格子检测脚本
            int commandX = x;
            int commandY = y;
            if (hasCompanion()) {
                commandX = companion.x;
                commandY = companion.y;
            }
            ScriptRunner script;
            // A script at the checked position starts at once; one that finishes in a single
            // execute is dropped straight away.
            if ((script = Game.map.getObject(commandX, commandY)) != null) {
                this.dialogLines = null;
                script.reset();
                Game.script = script;
                script.execute();
                if (Game.script.isFinished()) {
                    Game.script = null;
                }
                return;
            }
        }
        return;
    }

    public final void update() {
        if (!this.active) {
            return;
        }
        // A sound plays only when the frame index changed and the animation has an event (not
        // negative) for it.
        byte old = this.frameIndex;
        this.tick();
        int sound;
        if (old != this.frameIndex && (sound = animation.eventAt(frame, this.frameIndex)) >= 0) {
            Game.scene.playSound(sound);
        }
    }

    //动画播放完一轮
    final void onAnimationEnd() {
        // States 4 and 5 skip to the end and return to state 2.
        if (this.actionState != 4 && this.actionState != 5) {
            if (actionState == 9) {
                //到达目标格子
                if (x >> 4 == ((travelTarget >> 16) & 0xFFFF) && y >> 4 == (travelTarget & 0xFFFF)) {
                    actionState = 2;
                    this.refresh();
                    moving = false;
                    onTravelTile = false;
                    return;
                }
                restart();
                return;
            }
            if (this.actionState == 6) {
                // Slot 0's cooldown starts when its animation ends, not when it is cast.
                cooldowns[0] = skillCooldowns[0];
                this.actionState = 2;
                this.frame = 0;
                this.refresh();
                // the cast is over: without this the hero took no input again until hurt
                this.casting = false;
                moving = false;
                Game.scene.keys.pending = 0;
                return;
            }
            // States other than 0 (walking, idle) simply loop.
            if (this.actionState != 0) {
                restart();
                return;
            }
            // A skill advances one animation step per loop; after the last step its slot's
            // cooldown starts and the player returns to state 2.
            if (skillActive) {
                this.frame++;
                if (this.frame >= this.animation.stepCount) {
                    cooldowns[activeSkillSlot] = skillCooldowns[activeSkillSlot];
                    this.frame = 0;
                    skillActive = false;
                    actionState = 2;
                    this.refresh();
                    this.casting = false;
                    moving = false;
                    Game.scene.keys.pending = 0;
                    return;
                }
                this.animId = this.animation.animAt(this.direction, this.frame);
                restart();
                this.animation.apply(this);
                return;
            }
            KeyState keys;
            // The combo continues while an attack key is held or a press was queued; otherwise the
            // trail and skill are cleared and the player returns to state 2.
            if (!(keys = Game.scene.keys).isPressed(5) && !keys.isPressed(14) && !attackQueued) {
                if (shadowTrail != null) {
                    shadowTrail.reset();
                }
                if (currentSkill != null) {
                    currentSkill.revert();
                    currentSkill = null;
                }
                this.frame = 0;
                Game.scene.playSound(0);
                this.actionState = 2;
                this.refresh();
                this.casting = false;
                return;
            }
            attackQueued = false;
            this.frame++;
            // In auto mode with spiritMode 1, reaching step 2 spawns the large role effect with
            // attack scaled like the ice unit.
            if (autoMode && spiritMode == 1 && frame == 2) {
                Unit effect = new Unit();
                effect.ally = false;
                effect.name = new StringBuffer().append("大人").append(Game.random(0, 10000)).toString();
                effect.template = bigRoleData;
                effect.attack = effect.template.attack * attack * 10 / 100;
                effect.direction = direction;
                effect.moveTo(x, y);
                effect.actionState = 2;
                effect.refresh();
                scene.addObject(effect);
            }
            // With stepCount 4, auto mode plays steps 0 to 3, while manual play wraps from step 3
            // back to 0, so step 3 is never shown.
            if (frame >= animation.stepCount) {
                frame = 0;
            }
            if (!autoMode && frame >= animation.stepCount - 1) {
                this.frame = 0;
            }
            this.animId = this.animation.animAt(this.direction, this.frame);
            restart();
            this.animation.apply(this);
            return;
        }
        this.actionState = 2;
        this.refresh();
        this.casting = false;
        moving = false;
    }

    //转向附近敌人最多的方向
    private void faceNearestEnemy() {
        // Counts active, non-removed units with ally set and not in state 7 within four 48-pixel
        // lanes 16 pixels wide; lanes are tested left, right, up, down, so a unit in two lanes
        // counts once.
        byte[] counts = new byte[4];
        boolean hasMonster = false;
        int size = scene.objectsByName.size();
        for (int i = 0; i < size; i++) {
            Unit npc;
            if ((npc = scene.objectList[i]).ally && npc.active && npc.actionState != 7 && !npc.removed) {
                int xx = npc.x - x;
                int yy = npc.y - y;
                boolean xb = Math.abs(xx) <= 16;
                boolean yb = Math.abs(yy) <= 16;
                if (xx <= 0 && xx >= -48 && yb) {
                    counts[2]++;
                    hasMonster = true;
                } else if (xx >= 0 && xx <= 48 && yb) {
                    counts[3]++;
                    hasMonster = true;
                } else if (yy <= 0 && yy >= -48 && xb) {
                    counts[0]++;
                    hasMonster = true;
                } else if (yy >= 0 && yy <= 48 && xb) {
                    counts[1]++;
                    hasMonster = true;
                }
            }
        }
        // The player turns only when the facing lane is empty; ties go to the lowest direction
        // index. Example: facing 0 with counts {0, 1, 3, 0} turns to 2.
        if (counts[direction] == 0 && hasMonster) {
            int bestDirection = -1;
            byte bestCount = 0;
            for (int i = 0; i < counts.length; i++) {
                if (counts[i] > bestCount) {
                    bestCount = counts[i];
                    bestDirection = i;
                }
            }
            if (bestDirection != direction) {
                direction = bestDirection;
                applyDirection();
            }
            return;
        }
    }

    public final void setStage(int newStage) {
        if (stage == newStage) {
            return;
        }
        // Images are released before the change unless the current stage's state-1 sheet has id
        // 34.
        if (frames[stage][1].id != 34) {
            Game.player.releaseResources();
            super.frames = null;
        }
        stage = newStage;
        imagesLoaded = false;
        refresh();
    }

    public final boolean isAttacking() {
        if (actionState == 6) {
            return true;
        }
        if (actionState == 0) {
            return true;
        }
        return false;
    }

    //结束乾坤技能
    private void cancelFirstSkill() {
        // skills[0] is the skill slot 1 casts, so its end starts slot 1's cooldown and removes the
        // 乾坤 unit.
        if (currentSkill != null && currentSkill == skills[0]) {
            cooldowns[1] = skillCooldowns[1];
            skillActive = false;
            Unit effect;
            if ((effect = Game.scene.effects.findObject("乾坤")) != null) {
                effect.setDeathFinished(true);
            }
            this.actionState = 2;
            this.refresh();
            return;
        }
    }

    //在面前放出残影
    public final void spawnShadow() {
        Unit effect;
        (effect = new Unit()).ally = false;
        effect.name = new StringBuffer().append("残影").append(Game.random(0, 10000)).toString();
        effect.template = shadowData;
        // The shadow hits for twice the player's attack and appears 60 pixels ahead in the facing
        // direction.
        effect.attack = attack << 1;
        effect.direction = this.direction;
        effect.actionState = 2;
        effect.refresh();
        effect.applyDirection();
        if (direction == 0) {
            effect.moveTo(this.x, this.y - 60);
        } else if (direction == 1) {
            effect.moveTo(this.x, this.y + 60);
        } else if (direction == 2) {
            effect.moveTo(this.x - 60, this.y);
        } else if (direction == 3) {
            effect.moveTo(this.x + 60, this.y);
        }
        Game.scene.effects.addObject(effect);
    }

    private void castSkill(int index) {
        // Starts the skill in state 0 with the skill's icon sheet as the animation; skill index 0
        // belongs to slot 1 and index 1 to slot 2.
        currentSkill = skills[index];
        skillActive = true;
        actionState = 0;
        currentSkill.apply();
        this.skillEffect = currentSkill.script;
        this.animation = currentSkill.icon;
        this.startMove(true);
        this.animation.apply(this);
    }

    /** Script 60: casts skill index as if its key had been pressed. */
    public final void useSkill(short index) {
        // Indexes outside skills are ignored.
        if (index >= 0 && index < skills.length) {
            castSkill(index);
        }
    }

    //按需要载入角色数据
    public final void loadRoleData() {
        if (!this.roleDataDirty) {
            return;
        }
        this.roleDataDirty = false;
        // Cached resources are cleared on each reload; the spirit mode file is reloaded each time,
        // while the field, ice and shadow files load only once.
        ResourceCache.clear();
        if (spiritMode == 1) {
            bigRoleData = new Sprite();
            bigRoleData.load("role51.dat");
            bigRoleData.id = 51;
        }
        if (spiritMode == 0) {
            fairyData = new Sprite();
            fairyData.load("role53.dat");
            fairyData.id = 53;
        }
        if (spiritMode == 2) {
            fairyData = new Sprite();
            fairyData.load("role54.dat");
            fairyData.id = 54;
        }
        if (fieldData == null) {
            fieldData = new Sprite();
            fieldData.load("role48.dat");
            fieldData.id = 48;
        }
        if (iceData == null) {
            iceData = new Sprite();
            iceData.load("role49.dat");
            iceData.id = 49;
        }
        if (shadowData == null) {
            shadowData = new Sprite();
            shadowData.load("role52.dat");
            shadowData.id = 52;
        }
    }

    private void walk(int speedLevel, int newDirection) {
        // Walking on in the same direction returns early so the walk animation does not restart.
        if (actionState == 1 && this.direction == newDirection) {
            return;
        }
        actionState = 1;
        this.direction = newDirection;
        refresh();
    }

    public final void moveTo(int x, int y) {
        Game.unitLayer.moveTo(this, x, y);
    }

    public final void snapToPosition() {
        // Re-registers the player at its current coordinates.
        Game.unitLayer.moveTo(this, x, y);
    }

    public final void render(Graphics graphics, int offsetX, int offsetY) {
        // The status effect is drawn even while the player is inactive.
        if (this.statusEffect != null) {
            this.statusEffect.draw(graphics, this);
        }
        if (!this.active) {
            return;
        }
        if (this.healEffectTimer != 0) {
            Game.scene.healEffect.x = this.x;
            Game.scene.healEffect.y = this.y;
            Game.scene.healEffect.render(graphics, offsetX, offsetY);
            Game.scene.healEffect.update();
            this.healEffectTimer--;
            if (this.healEffectTimer == 0) {
                // When the effect ends, the defense buff it carried is removed and stats are
                // rebuilt.
                this.defensePercent = 0;
                this.recalcStats();
            }
        }
        //普攻时把当前帧截成残影
        if (spiritMode == 0 && this.actionState == 0 && this.animId >= 24 && this.animId <= 27) {
            ShadowTrail trail = this.shadowTrail;
            int trailX = this.x;
            int trailY = this.y;
            Rect bounds = new Rect();
            getBounds(bounds);
            int width = bounds.width();
            int height = bounds.height();
            int left = bounds.left;
            int top = bounds.top;
            int pixelCount;
            int[] argbArray = new int[pixelCount = width * height];
            Image trailImage;
            Graphics imageGraphics;
            (imageGraphics = (trailImage = Image.createImage(width, height)).getGraphics()).setColor(0xFF00FF);
            imageGraphics.fillRect(0, 0, width, height);
            int savedX = this.x;
            int savedY = this.y;
            this.x = 0;
            this.y = 0;
            renderAt(imageGraphics, left, top);
            this.x = savedX;
            this.y = savedY;
            trailImage.getRGB(argbArray, 0, width, 0, 0, width, height);
            //粉色作为透明色
            for (int i = 0; i < pixelCount; i++) {
                if (argbArray[i] == 0xFFFF00FF) {
                    argbArray[i] = 0;
                }
            }
            // Overwriting the oldest entry moves oldestIndex on, wrapping at capacity.
            if (trail.buffers[trail.nextIndex] != null) {
                trail.buffers[trail.nextIndex] = null;
                if (trail.nextIndex == trail.oldestIndex) {
                    trail.oldestIndex++;
                    if (trail.oldestIndex >= trail.capacity) {
                        trail.oldestIndex = 0;
                    }
                }
            }
            trail.buffers[trail.nextIndex] = argbArray;
            trail.widths[trail.nextIndex] = width;
            trail.heights[trail.nextIndex] = height;
            trail.xs[trail.nextIndex] = trailX + left;
            trail.ys[trail.nextIndex] = trailY + top;
            // Four bytes per pixel: a 40 by 50 capture adds 8000 bytes.
            trail.memoryBytes += argbArray.length << 2;
            System.out.println(new StringBuffer().append("内存消耗:").append(trail.memoryBytes / 1000)
                    .append("KB").toString());
            trail.nextIndex++;
            if (trail.nextIndex >= trail.capacity) {
                trail.nextIndex = 0;
            }
            // The trail, which now holds this frame as its newest entry, is drawn instead of
            // renderAt.
            this.shadowTrail.drawTrail(graphics, offsetX, offsetY);
            return;
        }
        renderAt(graphics, offsetX, offsetY);
    }

    public final void keyPressed(int keyCode) {
        if (this.casting) {
            return;
        }
        switch (keyCode) {
            case -5:
            case Canvas.KEY_NUM5: {
                // Both the select key and 5 act; nothing happens during a talk, an interaction or
                // an unfinished script.
                if (!Game.scene.talking && !Game.scene.interacting) {
                    if (Game.script != null && !Game.script.isFinished()) {
                        break;
                    }
                    //先找面前可对话的NPC
                    int objCount = this.scene.objectsByName.size();
                    Player player = Game.player;
                    int facing = player.direction;
                    int px = player.x;
                    int py = player.y;
                    ScriptRunner talkScript = null;
                    for (int i = 0; i < objCount; i++) {
                        Unit npc;
                        if (!(npc = this.scene.objectList[i]).ally && npc.active) {
                            int dx = npc.x - px;
                            int dy = npc.y - py;
                            ScriptRunner candidate;
                            // Looks for the first non-ally unit with a talk script within 16
                            // pixels in front of the player; the matching unit then turns to face
                            // the player.
                            if ((facing == 0 && dx >= -16 && dx < 16 && dy >= -16 && dy <= 0
                                    || facing == 1 && dx >= -16 && dx < 16 && dy <= 16 && dy >= 0
                                    || facing == 2 && dy >= -16 && dy < 16 && dx >= -16 && dx <= 0
                                    || facing == 3 && dy >= -16 && dy < 16 && dx <= 16 && dx >= 0)
                                    && (candidate = npc.getScript(0)) != null) {
                                candidate.reset();
                                player.actionState = 2;
                                player.refresh();
                                Game.scene.talkTarget = npc;
                                Game.scene.talkTargetDirection = npc.direction;
                                // Directions pair as 0 and 1, 2 and 3: a player facing down (1)
                                // turns the unit to 0, and one facing left (2) turns it to 3. The
                                // unit's old direction is kept in talkTargetDirection.
                                if (facing != 0 && facing != 2) {
                                    npc.direction = player.direction - 1;
                                } else {
                                    npc.direction = player.direction + 1;
                                }
                                npc.applyDirection();
                                talkScript = candidate;
                                break;
                            }
                        }
                    }
                    if (talkScript != null) {
                        Game.scene.talking = true;
                        Game.script = talkScript;
                        Game.scene.keys.pending = 0;
                        return;
                    }
                    //再找面前可交互的机关
                    Box box = null;
                    Player seeker = Game.player;
                    if (seeker != null) {
                        int seekDirection = seeker.direction;
                        int sx = seeker.x;
                        int sy = seeker.y;
                        this.scene.collisionRect.setBounds(sx - 8, sy - 8, sx + 16, sy + 8);
                        for (int i = 0; i < this.scene.boxCount; i++) {
                            Box obj = this.scene.boxes[i];
                            // Only boxes in state 2 with an open script count; a box matches if
                            // its hit box meets the search area on the facing side, or overlaps it
                            // by more than its full size in both directions.
                            if (obj.actionState == 2 && obj.active && obj.onOpen != null) {
                                obj.fillHitBox(this.scene.tempRect);
                                if (!this.scene.tempRect.isEmpty()) {
                                    this.scene.tempRect.translate(obj.x, obj.y);
                                    if (this.scene.tempRect.intersects(this.scene.collisionRect)
                                            && (seekDirection == 0 && obj.y <= sy
                                            || seekDirection == 1 && obj.y >= sy
                                            || seekDirection == 2 && obj.x <= sx
                                            || seekDirection == 3 && obj.x >= sx
                                            || this.scene.tempRect.overlapHeight(this.scene.collisionRect) > this.scene.collisionRect.height()
                                            && this.scene.tempRect.overlapWidth(this.scene.collisionRect) > this.scene.collisionRect.width())) {
                                        seeker.actionState = 2;
                                        seeker.refresh();
                                        box = obj;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    ScriptRunner triggerScript;
                    if (box != null && (triggerScript = box.onOpen) != null) {
                        Game.scene.interacting = true;
                        triggerScript.reset();
                        Game.script = triggerScript;
                        Game.scene.currentBox = box;
                        Game.scene.keys.pending = 0;
                        return;
                    }
                    // With nothing to talk to or open, the press is queued as an attack for
                    // onAnimationEnd.
                    if (!this.attackQueued) {
                        this.attackQueued = true;
                    }
                    break;
                }
                return;
            }
            default:
                break;
        }
    }

    //被NPC攻击
    public final void hitBy(Unit enemy) {
        if (invulnerable) {
            return;
        }
        // An enemy trap is copied onto the player once and removed from the enemy.
        if (enemy.trap != null) {
            this.statusEffect = enemy.trap.copy();
            enemy.trap = null;
        }
        if (this.skillEffect != null) {
            SkillEffect effect = this.skillEffect;
            if (effect.active) {
                switch (effect.kind) {
                    case 5: {
                        //反伤
                        int reflected = enemy.attack * effect.power / 100;
                        enemy.hp -= reflected;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        // The player turns to face the attacker unless attacking, casting slot 0, or hit by attack
        // type 1.
        if (actionState != 0 && actionState != 6 && enemy.template.attackType != 1) {
            if (enemy.direction != 0 && enemy.direction != 2) {
                direction = enemy.direction - 1;
            } else {
                direction = enemy.direction + 1;
            }
        }
        int damage = enemy.getDamage();
        int roll = Game.random(0, 100);
        // Dodge chance grows with evasion: at 50 evasion, a roll below 20 dodges.
        if (evasion / 5 + 10 > roll) {
            return;
        }
        // Example: damage 120 minus defense 20 is 100; variance 25 gives 100 + 5 = 105;
        // damageReduction 20 gives 105 - 21 = 84. A negative result becomes 1.
        int base = damage - defense;
        int varied = base + base * Game.random(-50, 50) / 500;
        int hurt = varied - varied * damageReduction / 100;
        if (hurt < 0) {
            hurt = 1;
        }
        lastHp = hp;
        // Only the low 24 bits of the damage are taken off hp.
        hp -= hurt & 0xFFFFFF;
        autoHeal();
        if (hp <= 0) {
            die();
            return;
        }
        // Any hit cancels the current skill's effect; running skills and state 6 are not put into
        // the hurt state.
        if (currentSkill != null) {
            currentSkill.revert();
        }
        if (skillActive) {
            return;
        }
        if (actionState == 6) {
            return;
        }
        Game.scene.playSound(0);
        if (enemy.isHeavyHit()) {
            actionState = 5;
            refresh();
            return;
        }
        actionState = 4;
        refresh();
    }

    //生命低于一半时自动使用回血药
    private void autoHeal() {
        // Below half of maxHp (150 when maxHp is 300) a potion is drunk, and the call repeats
        // until hp is at half or above or potions run out.
        if (hpPotion == null) {
            return;
        }
        if (hp >= maxHp >> 1) {
            return;
        }
        hpPotion.applyEffects();
        hpPotion.count--;
        if (lastHp < hp) {
            lastHp = hp;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("自动使用");
        sb.append(hpPotion.template.name);
        sb.append("恢复生命");
        Game.scene.showMessage(sb.toString().toCharArray());
        if (hpPotion.count == 0) {
            inventory.remove(hpPotion.getTemplateId());
            hpPotion = null;
            findConsumables();
        }
        autoHealed = true;
        autoHeal();
        Game.scene.refreshStatus();
    }

    //在背包中查找可自动使用的物品
    public final void findConsumables() {
        hpPotion = null;
        spiritPotion = null;
        foodItem = null;
        // In each list the first id the bag holds is chosen.
        for (short id : new short[] {9, 11}) {
            Equipment item;
            if ((item = getItem(id)) != null) {
                hpPotion = item;
                break;
            }
        }
        for (short id : new short[] {10, 12}) {
            Equipment item;
            if ((item = getItem(id)) != null) {
                spiritPotion = item;
                break;
            }
        }
        for (short id : new short[] {7, 8}) {
            Equipment item;
            if ((item = getItem(id)) != null) {
                foodItem = item;
                return;
            }
        }
    }

    //被飞行物攻击
    public final void hitBy(Effect projectile) {
        // A non-piercing projectile hits once: it is marked even when invulnerability then blocks
        // the damage.
        if (projectile.hasHit && !projectile.profile.piercing) {
            return;
        }
        projectile.hasHit = true;
        if (invulnerable) {
            return;
        }
        projectile.onHit();
        // The player turns toward the projectile unless in state 0; damage follows the same
        // formula as hitBy(Unit).
        if (actionState != 0) {
            if (projectile.direction != 0 && projectile.direction != 2) {
                direction = projectile.direction - 1;
            } else {
                direction = projectile.direction + 1;
            }
        }
        int damage = projectile.computeDamage();
        int roll = Game.random(0, 100);
        if (evasion / 5 + 10 > roll) {
            return;
        }
        int variance = Game.random(-50, 50);
        int base = damage - defense;
        int varied = base + base * variance / 500;
        int hurt = varied - varied * damageReduction / 100;
        if (hurt < 0) {
            hurt = 1;
        }
        lastHp = hp;
        hp -= hurt & 0xFFFFFF;
        autoHeal();
        if (hp <= 0) {
            die();
            return;
        }
        if (currentSkill != null) {
            currentSkill.revert();
        }
        if (skillActive) {
            return;
        }
        Game.scene.playSound(0);
        actionState = 4;
        refresh();
    }

    private void die() {
        // A pending script replaces death once: hp is set to 1 and the script runs and is cleared.
        if (this.pendingScript != null) {
            hp = 1;
            this.pendingScript.reset();
            Game.script = this.pendingScript;
            this.pendingScript = null;
            Game.script.execute();
            return;
        }
        if (this.dead) {
            return;
        }
        // State is cleared and role data marked for reload; any running script is skipped to its
        // end before the revive prompt.
        hp = 0;
        this.dead = true;
        ResourceCache.clear();
        this.roleDataDirty = true;
        casting = false;
        skillActive = false;
        charging = false;
        if (Game.script != null) {
            Game.script.skipToEnd();
        }
        Game.scene.locked = false;
        Game.script = null;
        Game.scene.focus = null;
        Game.scene.dialogController.reserved = 109;
        // In mode 2 without the full purchase, a free revive is offered; otherwise the prompt text
        // comes from the string table.
        if (Game.mode == 2 && !SmsShopScreen.fullDramaBought) {
            Game.scene.dialogController.showConfirm("您还未开启关卡，是否免费原地复活？".toCharArray());
            return;
        }
        Game.scene.dialogController.showConfirm(StringTable.getInstance().getText((short) 132));
    }

    //在一段时间内无敌
    public final void setInvulnerable(int duration) {
        // The duration is in GameCanvas ticks; the call also makes the player active and removes
        // any status effect.
        invulnerable = true;
        invulnerableStart = GameCanvas.tick;
        invulnerableDuration = duration;
        Game.player.active = true;
        if (Game.player.statusEffect != null) {
            Game.player.statusEffect.deactivate(Game.player);
            Game.player.statusEffect = null;
        }
    }

    public final void addItem(short id) {
        this.addItem(id, 1);
    }

    public final void addItem(short id, int count) {
        Item def;
        if ((def = Game.getItem(id)) == null) {
            return;
        }
        // Unknown ids are ignored. Stackable gem types add to the count, and a new stack makes
        // findConsumables look again; other items are held once, so a second add is ignored.
        Equipment item = (Equipment) this.inventory.get(id);
        if (Equipment.isGemType(def.type)) {
            if (item == null) {
                Equipment created;
                (created = new Equipment(id)).count = count;
                this.inventory.put(id, created);
                findConsumables();
                return;
            }
            item.count += count;
            return;
        }
        if (item != null) {
            return;
        }
        if (def.type == 2) {
            // Owning type 2 items sets a game variable.
            Game.addVar("拥有护甲", 1);
        }
        this.inventory.put(id, new Equipment(def));
    }

    public final boolean hasEquipped(Item def, int minLevel) {
        if (def == null) {
            return false;
        }
        // The first slot holding this item decides: upgradable items must be at least minLevel,
        // and other items match at any level.
        for (int i = 0, j = this.equipment.length; i < j; i++) {
            Equipment item;
            if ((item = this.equipment[i]) != null && item.template.id == def.id) {
                boolean upgradable;
                if ((upgradable = item.isUpgradable()) && item.level >= minLevel) {
                    return true;
                }
                if (!upgradable) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    public final Equipment getItem(short id) {
        Object item;
        if ((item = this.inventory.get(id)) == null) {
            return null;
        }
        return (Equipment) item;
    }

    public final int getItemAmount(short id) {
        Equipment item;
        if ((item = (Equipment) this.inventory.get(id)) == null) {
            return 0;
        }
        return item.count;
    }

    public final boolean hasItem(short id, int amount) {
        Equipment item;
        if ((item = (Equipment) this.inventory.get(id)) == null) {
            return false;
        }
        // True when the entry exists with a count above 0.
        if (item.count > 0) {
            return true;
        }
        return false;
    }

    public final void removeItem(short id, int count) {
        Equipment item;
        if ((item = (Equipment) this.inventory.get(id)) == null) {
            return;
        }
        // Stacks lose count and are removed at zero or below; other items are unequipped first if
        // their slot holds them, then removed.
        if (item.isGem()) {
            item.count -= count;
            if (item.count <= 0) {
                this.inventory.remove(id);
                findConsumables();
            }
            return;
        }
        //移除已装备的物品时先卸下
        if (item.template.isEquipment() && this.equipment[item.template.type - 1] != null
                && this.equipment[item.template.type - 1].template.id == id) {
            this.equipment[item.template.type - 1].removeStats();
            this.equipment[item.template.type - 1] = null;
        }
        this.inventory.remove(id);
    }

    //计算一次攻击的伤害，最高位表示暴击
    public final int rollDamage() {
        // Example with attack 100: state 6 gives 150; step 2 in spiritMode 0 gives 200 from base
        // attack; step 2 in spiritMode 2 multiplies the current value by 1.5.
        int damage = this.attack;
        if (actionState == 6) {
            damage = damage * 3 / 2;
        }
        if (frame == 2 && spiritMode == 0) {
            damage = this.attack << 1;
        } else if (frame == 2 && spiritMode == 2) {
            damage = damage * 3 / 2;
        }
        // A critical sets the sign bit, so callers must mask it off to read the damage; the chance
        // is critical / 5 + 10 percent.
        if (Game.random(0, 100) < critical / 5 + 10) {
            damage |= 0x80000000;
        }
        return damage;
    }

    public final void removeItem(short id) {
        this.removeItem(id, 1);
    }

    //按类型取背包中数量大于0的物品
    public final Equipment[] getItemsOfType(int type) {
        Equipment[] itemList = new Equipment[this.inventory.size()];
        int countFilter = 0;
        int size = this.inventory.size();
        for (int i = 0; i < size; i++) {
            Equipment item;
            // Keeps bag order and skips empty stacks.
            if ((item = (Equipment) this.inventory.valueAt(i)).template.type == type && item.count > 0) {
                itemList[countFilter] = item;
                countFilter++;
            }
        }
        Equipment[] result = new Equipment[countFilter];
        System.arraycopy(itemList, 0, result, 0, countFilter);
        return result;
    }

    public final Equipment[] getItems(short[] ids) {
        // Results follow the order of ids; ids not held are skipped and counts are not checked.
        Equipment[] itemList = new Equipment[this.inventory.size()];
        int countFilter = 0;
        for (int i = 0; i < ids.length; i++) {
            Equipment item;
            if ((item = this.getItem(ids[i])) != null) {
                itemList[countFilter] = item;
                countFilter++;
            }
        }
        Equipment[] result = new Equipment[countFilter];
        System.arraycopy(itemList, 0, result, 0, countFilter);
        return result;
    }

    /** Script 105 kind 7 asks this after enabling the bonus drops: whether item id is held. */
    public final boolean holdsItem(short id) {
        return getItemAmount(id) > 0;
    }

    /** The story chapter tested by script conditions (type 9): the current stage. */
    public final int getChapter() {
        return stage;
    }

    public final boolean isNormalStage() {
        // Only stage 6 is not a normal stage.
        if (stage != 6) {
            return true;
        }
        return false;
    }

    /**
     * Puts a spirit mode chosen on the menu into effect at once: the current action restarts
     * under it. The menu skips this during a slot-0 cast (state 6), which a restart would cut.
     */
    final void applyBattleMode(int mode) {
        this.spiritMode = mode;
        refresh();
    }

    private void resetEquipBonuses() {
        // Clears the equipment-derived counters, not equipAttackPercent.
        ssCount = 0;
        equipCritBonus = 0;
        ssBase = 0;
        ssLevel = 0;
        equipDodgeBonus = 0;
        equipExtraBonus = 0;
        spiritFlag = 0;
        // Takes back the animation adjustment from speedAdjust before clearing it, so the
        // adjustment is not applied twice.
        if (speedAdjust != 0) {
            Game.player.getAnimation(1).adjust(-speedAdjust);
            speedAdjust = 0;
        }
    }

    public final int getCooldown(int index) {
        // The full cooldown length for a slot; the time remaining is in cooldowns.
        return skillCooldowns[index];
    }
}
