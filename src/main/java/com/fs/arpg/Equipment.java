/*
 * Reads an item template's effect records, plus any extra records the instance carries, and
 * applies them to the game's player or to another equipment instance. Each record is a length
 * short, an id short, then a payload. An effect-15 record holds per-level upgrade entries, and the
 * upgrade, stat, quality and description paths all walk it with the same skip logic. Parsing uses
 * one static DataReader: each public parsing method resets it first, and nested calls continue
 * from its current position. applyStats and removeStats add and subtract the same bonuses, and
 * save and load use the same field order.
 */
package com.fs.arpg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 装备类 - 游戏物品系统核心
 * 解析物品模板数据中的效果，并将其应用到玩家角色或装备上。
 */
public final class Equipment {
	public Item template; //物品模板
	public short level = 1; //强化等级
	/**
	 * Number of effect records in extraData; when positive, the parsing paths read this many
	 * records from extraData after the template's own.
	 */
	private int extraLength;
	/**
	 * Extra effect records owned by this instance, in the same record layout as template data;
	 * applySkillEffect fills it and save/load persist it.
	 */
	private byte[] extraData;
	public int count = 1; //物品数量
	/**
	 * Shared by every instance, so a parse that calls into another parse (as the upgrade case does
	 * through removeStats) loses its position unless it saves it.
	 */
	private static DataReader reader = new DataReader();

	static Equipment defaultInstance = new Equipment();
	static boolean enabled;
	static int valueB;
	static int valueC;
	static int valueD;
	static int valueE;
	static int valueF;

	private short slotIndex = -1;
	/**
	 * Per-instance bonuses built up by applyTargetEffects when gems are inlaid; applyStats adds
	 * them to the player and removeStats takes them back.
	 */
	private int attackBonus;        // 攻击加成
	private int defenseBonus;       // 防御加成
	private int critBonus;          // 暴击加成
	private int dodgeBonus;         // 闪避加成
	private int spiritRecovery;     // 元神恢复
	private int dropRateBonus;      // 掉落率加成
	private int powerRecovery;      // 体力恢复
	private int spiritRegen;        // 元神回复
	/**
	 * One counter per gem kind, indexed by the gem's template id minus 17, so ids 17 to 21.
	 */
	private int[] gemCounts = new int[5]; // 五行宝石数量

	/**
	 * Indexed by the 4-bit position in updateSlots records; position 2 maps to image slot 1 and
	 * the others to slot 0, and positions must be 0 to 5 to fall inside the table.
	 */
	private short[] slotTypes = {0, 0, 1, 0, 0, 0}; // 装备位置到图片槽位的映射

	public Equipment(short id) {
		this.template = Game.getItem(id);
	}

	public Equipment(Item item) {
		this.template = item;
	}

	public Equipment() {

	}

	/**
	 * 获取物品模板ID
	 */
	public final short getTemplateId() {
		return this.template.id;
	}

	/**
	 * 获取物品类型
	 */
	public final int getType() {
		return this.template.type;
	}


	/**
	 * Uses the item on the player: runs the template's records, then the instance's extra records,
	 * and recalculates stats last so every bonus added above is counted.
	 */
	public final void applyEffects() {
		Player playerRole = Game.player;

		DataReader reader = this.reader;
		reader.reset(template.data); //重置读取器并加载数据
		// Template data starts with a short giving its record count.
		this.applyPlayerEffects(reader, reader.readShort());  // 应用效果


		if (this.extraLength > 0) {
			reader.reset(this.extraData); //重置读取器
			this.applyPlayerEffects(reader, this.extraLength);
		}

		playerRole.recalcStats();
	}

	/**
	 * 应用镶嵌宝石效果 - 将宝石效果应用到目标装备
	 */
	public final void applyTo(Equipment target) {
		DataReader reader;
		// 如果是宝石类型，记录到五行宝石数组
		if (target.template.type == 2 || this.template.type == 8) {
			final int i = this.template.id - 17;
			final String names[] = {"镶嵌金灵珠", "镶嵌木灵珠", "镶嵌水灵珠", "镶嵌火灵珠", "镶嵌五行灵珠"};
			target.gemCounts[i]++;
			// The game variable keeps the highest count of this gem kind on any one target; e.g. a
			// third gem of one kind on an item raises a stored 2 to 3, while a first one on a
			// fresh item leaves it.
			if (Game.getVar(names[this.template.id - 17]) < target.gemCounts[i]) {
				Game.setVar(names[this.template.id - 17], target.gemCounts[i]);
			}
		}

		reader = this.reader;
		reader.reset(this.template.data);

		// Most ids here change target's bonus fields rather than the player.
		this.applyTargetEffects(target, reader, reader.readShort());

		if (this.extraLength > 0) {
			reader = this.reader;
			reader.reset(this.extraData);

			this.applyTargetEffects(target, reader, this.extraLength);
		}
	}

	/**
	 * Swaps player images per entry: a byte count, then shorts whose top 4 bits are the position
	 * and low 12 bits the image id.
	 */
	private void updateSlots(DataReader reader) {
		int count = reader.readByte();

		final Player playerRole = Game.player;
		final ImageCache imageCache = ImageCache.getInstance();
		final ImageSet set =
				(ImageSet) AnimationCache.getInstance().entries.get(((AnimSprite) playerRole).frames.name);

		for (int i = 0; i < count; ++i) {
			final short equipInfo = reader.readShort();
			// E.g. 0x2005 gives position 2, which maps to image slot 1, and image id 5; an id of 0
			// becomes 255.
			final int equipPos = (equipInfo >> 12) & 0xf;
			final short equipType = this.slotTypes[equipPos];

			// Stops the whole update, not just this entry, while the player's stage is 6 or the
			// position maps past images.
			if (playerRole.stage == 6) {
				break;
			} else if (playerRole.images.length <= equipType) {
				break;
			} else {
				int imageId = equipInfo & 4095;
				if (imageId == 0) {
					imageId = 255;
				}

				// The new image is fetched and stored in the slot before the old one is released
				// from the cache.
				final Image image = playerRole.images[equipType];

				playerRole.images[equipType] =
						imageCache.getImage((short) imageId);

				// Recording the id in the animation's image set keeps the set in step with the
				// player's images.
				set.imageIds[equipType] = (short) imageId;

				imageCache.removeImage(image);
			}
		}
	}

	/**
	 * Reads a synthesis record and returns "resultId chance goldCost count" followed by each
	 * material id and amount pair, space-separated.
	 */
	private static String serializeBlock(final DataReader reader) {
		// The count is unsigned, so 0 to 255 materials.
		final int count = reader.readByte() & 0xff;
		final short[] materialIds = new short[count];
		final int[] amounts = new int[count];

		for (int i = 0; i < count; ++i) {
			materialIds[i] = reader.readShort();
			amounts[i] = reader.readShort();
		}

		final short resultId = reader.readShort();
		// The stream stores gold before chance, but the text puts chance first; e.g. result 30,
		// gold 200, chance 50 and one material 17 x2 gives "30 50 200 1 17 2 ".
		final int goldCost = reader.readInt();
		final int chance = reader.readByte() & 0xff;
		final StringBuffer sb = new StringBuffer();

		sb.append(resultId).append(" ").append(chance).append(" ").append(goldCost).append(" ").append(count).append(" ");

		for (int j = 0; j < count; ++j) {
			sb.append(materialIds[j]).append(" ");
			sb.append(amounts[j]).append(" ");
		}
		return sb.toString();
	}

	/**
	 * 核心效果执行方法 - 应用角色效果
	 */
	private void applyPlayerEffects(DataReader reader, int effectCount) {
		// 遍历所有效果
		for (int i = 0; i < effectCount; i++) {
			// The length is dropped because each handled id reads exactly its payload; ids
			// reaching default read nothing, so only payload-free unhandled ids keep the reader
			// aligned.
			reader.readShort(); //获取效果长度

			switch (reader.readShort()) {
				case 15: { //升级装备：已装备时先卸下，升级后重新装备
					// hasEquipped and removeStats reuse the shared reader, so the position at the
					// start of the upgrade payload is saved and restored.
					int savedPosition = reader.position;
					boolean wasEquipped = false;
					if (Game.player.hasEquipped(this.template, this.level)) {
						wasEquipped = true;
						Game.player.equipment[this.template.type - 1].removeStats();
						Game.player.equipment[this.template.type - 1] = null;
					}
					reader.position = savedPosition;
					// Mode 3 consumes this level's materials and cost and raises level; while
					// unequipped, the player carries none of the old level's bonuses, and
					// applyStats then adds the new level's.
					this.processEffects(reader, 3);
					// applyStats below also moves the shared reader, so the position after the
					// upgrade record is kept for the next record.
					int resumePosition = reader.position;
					if (wasEquipped) {
						Game.player.equipment[this.template.type - 1] = this;
						Game.player.equipment[this.template.type - 1].applyStats();
					}
					reader.position = resumePosition;
					break;
				}
				case 14: { //触发脚本
					final String fileName = reader.readString();
					ScriptRunner script = (ScriptRunner) Game.scripts.get(fileName);

					// A script that does not finish in one execute call becomes the game's running
					// script so it can continue later.
					script.reset();
					script.execute();
					if (!script.isFinished()) {
						Game.script = script;
					}

					break;
				}
				case 0://恢复血
					Game.player.heal(reader.readInt());
					break;
				case 2:
					Game.player.addSpirit(reader.readInt());
					break;
				case 1: //补满生命
					Game.player.fillHp();
					break;
				case 20: //复活主角
					// Revival adds the full maximum hp and spirit rather than setting the values.
					Game.player.heal(Game.player.maxHp);
					Game.player.addSpirit(Game.player.maxSpirit);
					break;
				case 3:
					Game.player.fillSpirit();
					break;
				case 6:
					Game.player.atkBonus += reader.readInt();
					break;
				case 7:
					Game.player.defBonus += reader.readInt();
					break;
				case 8:
					Game.player.critBonus += reader.readInt();
					break;
				case 9:
					Game.player.hitBonus += reader.readInt();
					break;
				case 10:
					Game.player.dodgeBonus += reader.readInt();
					if (Game.player.dodgeBonus > 100) {
						Game.player.dodgeBonus = 100;
					}
					break;
				case 4:
					applyHpBonus(reader);
					break;
				case 5:
					applyMpBonus(reader);
					break;
				case 18: { //合成物品
					short[] materialIds = new short[reader.readByte() & 255];
					int[] materialAmounts = new int[materialIds.length];


					for (int j = 0; j < materialIds.length; ++j) {
						materialIds[j] = reader.readShort();
						materialAmounts[j] = reader.readShort();
					}

					short resultId = reader.readShort();
					int goldCost = reader.readInt();
					// Chance is an unsigned byte rolled against the range 0 to 100.
					boolean success = Game.rollChance(reader.readByte() & 255, 0, 100);

					// Gold is taken whether or not the roll succeeds.
					Game.player.removeMoney(goldCost);
					for (int k = 0; k < materialIds.length; k++) {
						Equipment item = Game.player.getItem(materialIds[k]);

						// On failure only materials whose template type is 9 are consumed; on
						// success every material is consumed and the result item is added.
						if (!success && item.template.type == 9) {
							Game.player.removeItem(materialIds[k], materialAmounts[k]);
						}
						if (success) {
							Game.player.removeItem(materialIds[k], materialAmounts[k]);
						}
					}
					if (success) {
						Game.player.addItem(resultId);
					}
					break;
				}
				case 11: //清除主角不良状态
					// deactivate lets the status undo itself on the player before the reference is
					// cleared.
					if (Game.player.statusEffect != null) {
						Game.player.statusEffect.deactivate(Game.player);
					}

					Game.player.statusEffect = null;
					break;
				case 26: { //仙灵饱食度
					Player playerRole = Game.player;
					playerRole.satiety += reader.readInt();
					if (playerRole.satiety > 100) {
						playerRole.satiety = 100;
					}
					break;
				}
				case 28://怪物掉落率
					Game.player.dropRate += reader.readInt();
					break;
				case 27:
					Game.player.spiritRecover += reader.readInt();
					break;
				default:
			}
		}
	}

	/**
	 * 应用目标效果到宝石 - 修改宝石属性
	 */
	private void applyTargetEffects(Equipment target, DataReader reader, int effectCount) {
		// 遍历所有效果
		for (int i = 0; i < effectCount; i++) {
			reader.readShort();  // 获取效果长度

			switch (reader.readShort()) {
				case 12:
					// Replaces target's extra data with a re-encoded skill record.
					applySkillEffect(reader, target);
					break;
				// These change the player, not target.
				case 4:
					applyHpBonus(reader);
					break;
				case 5:
					applyMpBonus(reader);
					break;
				case 3:
					Game.player.spirit = Game.player.maxSpirit;
					break;

				case 23:
					// The value is read only to move past it.
					reader.readInt();
					break;
				case 6:
					target.attackBonus += reader.readInt();
					break;
				case 7:
					target.defenseBonus += reader.readInt();
					break;
				case 8:
					// 暴击加成累加
					target.critBonus += reader.readInt();
					break;
				case 10:
					// 闪避加成累加，上限100
					target.dodgeBonus += reader.readInt();
					if (target.dodgeBonus > 100) {
						target.dodgeBonus = 100;
					}
					break;
				case 28://怪物掉落率
					target.dropRateBonus += reader.readInt();
					break;
				case 27: //元神恢复
					target.spiritRecovery += reader.readInt();
					break;
				case 25:
					target.spiritRegen += reader.readInt();
					break;

				case 21: //体力恢复
					// Assigned rather than added, so the last such record wins.
					target.powerRecovery = reader.readInt();
					break;
				default:
			}

		}

	}

	/**
	 * Returns [attack, defense, hp, spirit, hit, crit, dodge] for the given level; level is set
	 * only for the upgrade walk and restored before returning.
	 */
	public final int[] computeStats(int level) {
		short savedLevel = this.level;
		this.level = (short) level;
		DataReader reader = this.reader;

		final int[] stats = new int[7];
		reader.reset(this.template.data);
		this.accumulateStats(reader, reader.readShort(), stats);
		if (this.extraLength > 0) {
			reader.reset(this.extraData);
			this.accumulateStats(reader, this.extraLength, stats);
		}

		// Gem bonuses are added for attack, defense, crit and dodge only.
		stats[0] += this.attackBonus;
		stats[1] += this.defenseBonus;
		stats[5] += this.critBonus;
		stats[6] += this.dodgeBonus;

		this.level = savedLevel;
		return stats;
	}

	private void accumulateStats(final DataReader reader, final int count, final int[] stats) {
		for (int j = 0; j < count; ++j) {
			this.accumulateStat(reader, stats, reader.readShort());
		}
	}

	/**
	 * length is the record length; unknown ids skip length - 2, because the id short is part
	 * of the length.
	 */
	private void accumulateStat(final DataReader reader, final int[] stats, final int length) {
		switch (reader.readShort()) {
			case 4:
				stats[2] += reader.readInt();
				break;
			case 5:
				stats[3] += reader.readInt();
				break;
			case 6:
				stats[0] += reader.readInt();
				break;
			case 7:
				stats[1] += reader.readInt();
				break;
			case 8:
				stats[5] += reader.readInt();
				break;
			case 9:
				stats[4] += reader.readInt();
				break;
			case 10:
				stats[6] += reader.readInt();
				break;
			case 15: { //按当前等级累计升级数据中的属性
				short currentLevel = this.level;
				byte levelCount = reader.readByte();
				// Levels are 1-based and clamped to the entry count; e.g. level 7 with 5 entries
				// reads entry 5, and level 1 skips nothing first.
				if (currentLevel >= levelCount) {
					currentLevel = levelCount;
				}
				for (int m = 1; m < currentLevel; ++m) {
					// Each entry starts with a short giving the bytes after it, so reading and
					// skipping it passes one whole entry.
					reader.skip(reader.readShort());
				}

				// Passes the entry length, cost and quality byte.
				reader.readShort();
				reader.readShort();
				reader.readByte();

				byte effectCount = reader.readByte();
				for (int i = 0; i < effectCount; ++i) {
					// Nested records share the record layout, so recursion reads them.
					this.accumulateStat(reader, stats, reader.readShort());
				}

				byte materialCount = reader.readByte();
				// Materials are only passed over here.
				for (int i = 0; i < materialCount; ++i) {
					reader.readShort();
					reader.readShort();
				}

				for (int m = currentLevel + 1; m < levelCount; ++m) {
					reader.skip(reader.readShort());
				}
				break;
			}
			default:
				reader.skip(length - 2);
		}

	}

	/**
	 * Adds this item's template and extra bonuses to the player, then its gem bonuses, and caps
	 * the totals; removeStats undoes the same additions.
	 */
	public final void applyStats() {
		DataReader reader = this.reader;
		reader.reset(this.template.data);
		this.applyStatBonuses(reader, reader.readShort());
		if (this.extraLength > 0) {
			reader.reset(this.extraData);
			this.applyStatBonuses(reader, this.extraLength);
		}
		final Player playerRole = Game.player;

		playerRole.attackGrowth += this.attackBonus;
		playerRole.defenseGrowth += this.defenseBonus;
		playerRole.critGrowth += this.critBonus;
		// Drop-rate bonus counts in steps of 5 worth 2 each; e.g. 12 gives (12/5)<<1 = 4.
		playerRole.dropRate += (this.dropRateBonus / 5) << 1;
		playerRole.spiritRecover += this.spiritRecovery;
		playerRole.hpRegen += this.powerRecovery;
		playerRole.spiritRegen += this.spiritRegen;

		// Caps: crit and dodge 100, drop rate 80, hp regen 5, spirit recovery 10.
		if (playerRole.critGrowth > 100) {
			playerRole.critGrowth = 100;
		}
		playerRole.dodgeGrowth += this.dodgeBonus; //赋予闪避属性成员
		if (playerRole.dodgeGrowth > 100) {
			playerRole.dodgeGrowth = 100;
		}
		if (playerRole.dropRate > 80) {
			playerRole.dropRate = 80;
		}
		if (playerRole.hpRegen > 5) {
			playerRole.hpRegen = 5;
		}
		if (playerRole.spiritRecover > 10) {
			playerRole.spiritRecover = 10;
		}
	}

	public final boolean isGem() {
		return isGemType(this.template.type);
	}

	public static boolean isGemType(final int type) {
		return type == 0 || type == 8 || type == 9 || type == 7;
	}

	public static boolean isWeaponType(final short type) {
		return type >= 13 && type <= 16;
	}

	public static boolean isArmorType(final short type) {
		return type >= 7 && type <= 12;
	}

	/**
	 * 获取升级等级上限 - 从属性数据中读取等级数量
	 */
	public final int getMaxLevel() {

		DataReader reader = this.reader;
		reader.reset(this.template.data);

		// Returns the entry count of the first upgrade record, or 1 when the item has none.
		int l = reader.readShort();
		for (int i = 0; i < l; i++) {
			int length = reader.readShort();
			if (reader.readShort() == 15) {
				return reader.readByte();
			}
			// length includes the id short already read, hence minus 2.
			reader.skip(length - 2);
		}
		return 1;
	}

	/**
	 * 检查装备是否可强化 - 查找子类型并检查等级上限
	 */
	public final boolean isUpgradable() {
		DataReader dr = this.reader;
		dr.reset(template.data);
		int l = dr.readShort();
		int k;
		for (int i = 0; i < l; i++) {
			k = dr.readShort();
			if (dr.readShort() == 15) { //查找子类型15(强化)
				k = dr.readByte();  // 读取强化上限等级
				if (level >= k) {
					return false;  // 已达上限
				}
				return true;  // 可继续强化
			}
			dr.skip(k - 2);
		}
		return false;
	}

	/**
	 * 处理当前等级的升级数据
	 * mode: 0=安装效果，1=卸下效果，2=生成描述，3=生成描述并执行升级
	 */
	private String processEffects(DataReader reader, int mode) {
		// Walks to the current level's entry as accumulateStat does, acts on it per mode, then
		// skips later entries so the caller continues after the upgrade record.
		short currentLevel = this.level;
		byte levelCount = reader.readByte();
		if (currentLevel >= levelCount) {
			currentLevel = levelCount;
		}
		for (int i = 1; i < currentLevel; i++) {
			reader.skip(reader.readShort());
		}
		reader.readShort();
		short cost = reader.readShort();
		reader.readByte();
		byte effectCount = reader.readByte();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < effectCount; i++) {
			// Modes 0 and 1 ignore the length because applyEffect and revertEffect read the
			// payload themselves.
			short effectLength = reader.readShort();
			switch (mode) {
				case 0:
					this.applyEffect(reader);
					break;
				case 1:
					this.revertEffect(reader);
					break;
				case 2:
				case 3: {
					String text;
					if ((text = this.describeEffect(reader, effectLength)) != null) {
						buffer.append(text);
						// A space follows each described effect except the last.
						if (i != effectCount - 1) {
							buffer.append(" ");
						}
					}
					break;
				}
				default:
					break;
			}
		}
		byte materialCount = reader.readByte();
		for (int i = 0; i < materialCount; i++) {
			short itemId = reader.readShort();
			short amount = reader.readShort();
			// Only mode 3 consumes materials; other modes just pass over them.
			if (mode == 3) {
				Game.player.removeItem(itemId, amount);
			}
		}
		for (int i = currentLevel + 1; i < levelCount; i++) {
			reader.skip(reader.readShort());
		}
		// Cost and level change only after the walk, so the entry read is the one for the level
		// before the upgrade.
		if (mode == 3) {
			Game.player.removeMoney(cost);
			this.level++;
		}
		return buffer.toString();
	}

	/**
	 * Subtracts what applyStats added and floors several player totals at 0.
	 */
	public final void removeStats() {
		final DataReader reader = this.reader;
		reader.reset(this.template.data);
		final int effectCount = reader.readShort();
		this.revertStatBonuses(reader, effectCount);
		if (this.extraLength > 0) {
			// Extra data is read through a new reader that replaces the shared static one.
			Equipment.reader = new DataReader(this.extraData);
			this.revertStatBonuses(Equipment.reader, this.extraLength);
		}

		final Player playerRole = Game.player;

		playerRole.attackGrowth -= this.attackBonus;
		playerRole.defenseGrowth -= this.defenseBonus;
		playerRole.dropRate -= (this.dropRateBonus / 5) << 1;
		playerRole.spiritRecover -= this.spiritRecovery;
		playerRole.critGrowth -= this.critBonus;
		playerRole.hpRegen -= this.powerRecovery;
		playerRole.spiritRegen -= this.spiritRegen;
		playerRole.dodgeGrowth -= this.dodgeBonus;

		if (playerRole.critGrowth < 0) {
			playerRole.critGrowth = 0;
		}
		if (playerRole.hpRegen < 0) {
			playerRole.hpRegen = 0;
		}
		if (playerRole.dropRate < 0) {
			playerRole.dropRate = 0;
		}
		if (playerRole.spiritRecover < 0) {
			playerRole.spiritRecover = 0;
		}
		if (playerRole.dodgeGrowth < 0) {
			playerRole.dodgeGrowth = 0;
		}
	}

	/**
	 * 读取当前等级的升级需求：[数据长度, 金钱, 材料数量, (材料ID, 数量)...]
	 * 假定升级数据是模板中的第一个效果
	 */
	public final int[] getUpgradeRequirements() {
		DataReader reader = this.reader;
		reader.reset(this.template.data);
		// Passes the record count, the first record's length and its id without checking the id.
		reader.readShort();
		reader.readShort();
		reader.readShort();
		short currentLevel = this.level;
		byte levelCount = reader.readByte();
		if (currentLevel >= levelCount) {
			currentLevel = levelCount;
		}
		for (int i = 1; i < currentLevel; i++) {
			reader.skip(reader.readShort());
		}
		short entryLength = reader.readShort();
		short cost = reader.readShort();
		reader.readByte();
		byte effectCount = reader.readByte();
		for (int i = 0; i < effectCount; i++) {
			reader.skip(reader.readShort());
		}
		byte materialCount = reader.readByte();
		// Layout is [entry length, cost, material count, id0, amount0, id1, amount1, ...]; e.g. 2
		// materials give 7 ints.
		int[] result = new int[(materialCount << 1) + 3];
		result[0] = entryLength;
		result[1] = cost;
		result[2] = materialCount;
		for (int i = 0; i < materialCount; i++) {
			result[(i << 1) + 3] = reader.readShort();
			result[(i << 1) + 4] = reader.readShort();
		}
		return result;
	}

	/**
	 * 生成物品效果描述
	 */
	public final String getDescription() {
		DataReader reader = this.reader;
		reader.reset(this.template.data);
		StringBuffer buffer = new StringBuffer();
		this.appendDescriptions(reader, reader.readShort(), buffer);
		if (this.extraLength > 0) {
			// A space separates template descriptions from extra ones.
			buffer.append(' ');
			Equipment.reader = new DataReader(this.extraData);
			this.appendDescriptions(Equipment.reader, this.extraLength, buffer);
		}
		return buffer.toString();
	}

	private void appendDescriptions(DataReader reader, int count, StringBuffer buffer) {
		// A space follows each non-empty description except the last record's; a null description
		// adds nothing.
		int last = count - 1;
		for (int i = 0; i < count; i++) {
			String text;
			if ((text = this.describeEffect(reader, reader.readShort())) != null) {
				buffer.append(text);
				if (text.length() > 0 && i != last) {
					buffer.append(" ");
				}
			}
		}
	}

	/**
	 * Layout: template id, level, count, a flag and, if set, the extra record count, byte length
	 * and bytes, then slot index, five bonus shorts, three bonus bytes and five gem-count bytes;
	 * load reads in this order.
	 */
	public final void save(DataOutputStream stream) throws IOException {
		stream.writeShort(this.template.id);
		stream.writeShort(this.level);
		stream.writeInt(this.count);
		if (this.extraData != null) {
			stream.writeBoolean(true);
			stream.writeShort(this.extraLength);
			stream.writeShort(this.extraData.length);
			stream.write(this.extraData);
		} else {
			stream.writeBoolean(false);
		}
		stream.writeShort(this.slotIndex);
		// Bonuses are stored as 16-bit shorts and the three recovery values as single bytes, so
		// they keep only those ranges.
		stream.writeShort(this.attackBonus);
		stream.writeShort(this.dodgeBonus);
		stream.writeShort(this.critBonus);
		stream.writeShort(this.defenseBonus);
		stream.writeShort(this.dropRateBonus);
		stream.writeByte(this.spiritRecovery);
		stream.writeByte(this.powerRecovery);
		stream.writeByte(this.spiritRegen);
		for (int i = 0; i < this.gemCounts.length; i++) {
			stream.writeByte(this.gemCounts[i]);
		}
	}

	public final void load(DataInputStream stream) throws IOException {
		this.template = Game.getItem(stream.readShort());
		this.level = stream.readShort();
		this.count = stream.readInt();
		if (stream.readBoolean()) {
			// When the flag is false, extraData and extraLength keep their current values.
			this.extraLength = stream.readShort();
			this.extraData = new byte[stream.readShort()];
			stream.readFully(this.extraData);
		}
		this.slotIndex = stream.readShort();
		this.attackBonus = stream.readShort();
		this.dodgeBonus = stream.readShort();
		this.critBonus = stream.readShort();
		this.defenseBonus = stream.readShort();
		this.dropRateBonus = stream.readShort();
		// Masking with 0xff reads these bytes back as 0 to 255.
		this.spiritRecovery = stream.readByte() & 0xff;
		this.powerRecovery = stream.readByte() & 0xff;
		this.spiritRegen = stream.readByte() & 0xff;
		for (int i = 0; i < this.gemCounts.length; i++) {
			this.gemCounts[i] = stream.readByte() & 0xff;
		}
	}

	/**
	 * 生成单个效果的描述文字，length 为效果数据长度
	 */
	private String describeEffect(DataReader reader, int length) {
		// Returns null only for id 19, after skipping its payload by the given length; other ids
		// return text, possibly empty.
		final short effectId = reader.readShort();
		switch (effectId) {
			case 0:
				return "补充生命 " + reader.readInt();
			case 1:
				return "补满生命  ";
			case 2:
				return "补充灵气 " + reader.readInt();
			case 3:
				return "补满灵气  ";
			case 4:
				return "生命上限 " + reader.readInt();
			case 5:
				return "增加灵气 " + reader.readInt();
			case 6:
				// Displayed attack, defense and crit include this instance's gem bonuses.
				return "攻击力 " + (reader.readInt() + this.attackBonus);
			case 7:
				return "防御力 " + (reader.readInt() + this.defenseBonus);
			case 8:
				return "增加暴击 " + (reader.readInt() + this.critBonus);
			case 9:
				return "增加命中 " + reader.readInt();
			case 10:
				return "增加闪避 " + reader.readInt();
			case 11:
				return "清除主角不良状态";
			case 12:
				return "";
			case 13:
				return "增加速度 " + reader.readInt();
			case 14:
				reader.readString();
				return "";
			case 15:
				// Describes only the current level's entry.
				return this.processEffects(reader, 2);
			case 18:
				return serializeBlock(reader);
			case 19:
				reader.skip(length - 2);
				return null;
			case 20:
				return "复活主角";
			case 21:
				return "神力恢复增加 " + reader.readInt();
			case 23:
				return "增加灵力 " + reader.readInt();
			case 25:
				return "每秒回灵气" + reader.readInt();
			case 26: {
				int value;
				// A value of exactly 100 is shown as filling satiety.
				if ((value = reader.readInt()) == 100) {
					return "补满仙灵饱食度";
				}
				return "增加仙灵饱食度 " + value;
			}
			case 27:
				return "灵气恢复 " + reader.readInt();
			case 28:
				return "掉宝率+ " + reader.readInt();
			default:
				return "";
		}
	}

	/**
	 * 读取技能效果参数，并重新编码为装备的附加效果数据
	 */
	private static void applySkillEffect(final DataReader reader, final Equipment equipment) {
		try {
			SkillEffect skillEffect = new SkillEffect();
			skillEffect.loadParams(reader);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Writes one record: a zero length short, id 12, the kind byte, then a kind-specific
			// payload; kinds 1, 2, 3 and 7 store duration times 100.
			out.writeShort(0);
			out.writeShort(12);
			out.writeByte(skillEffect.kind);
			switch (skillEffect.kind) {
				case 0:
					skillEffect.active = false;
					break;
				case 1:
				case 7:
					out.writeShort(skillEffect.power);
					out.writeShort(skillEffect.duration * 100);
					out.writeByte(skillEffect.chance);
					break;
				case 2:
					out.writeShort(skillEffect.power);
					out.writeShort(skillEffect.duration * 100);
					out.writeByte(skillEffect.chance);
					break;
				case 3:
					out.writeShort(skillEffect.duration * 100);
					out.writeByte(skillEffect.chance);
					break;
				case 4:
					out.writeShort(skillEffect.duration);
					out.writeShort(skillEffect.power);
					out.writeByte(skillEffect.chance);
					break;
				case 5:
					out.writeByte(skillEffect.power);
					out.writeByte(skillEffect.chance);
					break;
				case 6:
					skillEffect.duration = 3;
					out.writeShort(skillEffect.power);
					out.writeShort(skillEffect.targetPos);
					out.writeByte(skillEffect.chance);
					break;
				default:
					break;
			}
			// extraLength 1 makes each parse read this single record after the template's.
			equipment.extraLength = 1;
			equipment.extraData = bytes.toByteArray();
		} catch (Exception ex) {
			// 编码失败时保持原有附加数据
		}
	}

	private static void applyHpBonus(final DataReader reader) {
		final int bonus = reader.readInt();
		Game.player.hpBonus += bonus;
	}

	private static void applyMpBonus(final DataReader reader) {
		final int bonus = reader.readInt();
		Game.player.mpBonus += bonus;
	}

	private void applyStatBonuses(final DataReader reader, final int count) {
		for (int i = 0; i < count; ++i) {
			// The length short is dropped because applyEffect reads exactly its payload.
			reader.readShort();
			this.applyEffect(reader);
		}
	}

	private void revertStatBonuses(final DataReader reader, final int count) {
		for (int i = 0; i < count; ++i) {
			reader.readShort();
			this.revertEffect(reader);
		}
	}

	private void applyPassiveEffects(final DataReader reader) {
		this.processEffects(reader, 0);
	}

	private void applyEffect(final DataReader reader) {
		final short effectId = reader.readShort();
		System.out.println("effectType="+effectId);
		// Unknown ids throw with the item type, effect id and name, so installed data may hold
		// only the ids listed here.
		switch (effectId) {
			case 5:
				Game.player.baseMaxSpirit += reader.readInt();
				return;
			case 4:
				Game.player.baseMaxHp += reader.readInt();
				return;
			case 6:
				Game.player.attackGrowth += reader.readInt();
				return;
			case 7:
				Game.player.defenseGrowth += reader.readInt();
				return;
			case 8:
				Game.player.critGrowth += reader.readInt();
				return;
			case 9:
				Game.player.hit += reader.readInt();
				return;
			case 12: {
				SkillEffect skillEffect=new SkillEffect();
				skillEffect.loadParams(reader);
				Game.player.skillEffect =skillEffect;
				return;
			}
			case 15:
				// An upgrade record applies the current level's entry effects through mode 0.
				this.applyPassiveEffects(reader);
				return;
			case 13: {
				//增加移动速度
				int speedBonus = reader.readInt();
				// Speed changes animation 1 and reapplies the current animation so the change
				// shows at once.
				Game.player.getAnimation(1).adjust(speedBonus);
				Game.player.animation.apply(Game.player);
				Game.player.moveSpeed+=speedBonus;
				return;
			}
			case 22:
				Game.player.luck += reader.readInt();
				return;
			case 27:
				Game.player.spiritRecover += reader.readInt();
				return;
			case 28://怪物掉落率
				Game.player.dropRate += reader.readInt();
				return;
			case 10:
				Game.player.dodgeGrowth += reader.readInt();
				return;
			case 19:
				this.updateSlots(reader);
				return;
			case 25:
				Game.player.spiritRegen += reader.readInt();
				return;
			case 24://暂时物品效果
				// Assigned rather than added; revertEffect sets it back to 0.
				Game.player.tempBonus = reader.readInt();
				return;
			default:
				throw new RuntimeException(new StringBuffer().append("没有找到这个物品的安装效果:")
						.append(this.template.type).append(";效果=").append(effectId).append(";name=").append(new String(this.template.name)).toString());
		}
	}

	private void revertEffect(final DataReader reader) {
		// Ids without a case read nothing and change nothing.
		switch (reader.readShort()) {
			case 5:
				Game.player.baseMaxSpirit -= reader.readInt();
				break;
			case 4:
				Game.player.baseMaxHp -= reader.readInt();
				break;
			case 6:
				Game.player.attackGrowth -= reader.readInt();
				break;
			case 7:
				Game.player.defenseGrowth -= reader.readInt();
				break;
			case 9:
				Game.player.hit -= reader.readInt();
				break;
			case 12: {
				SkillEffect skillEffect = new SkillEffect();
				// Parameters are read only to move past the payload; the player's skill effect is
				// then cleared.
				skillEffect.loadParams(reader);
				Game.player.skillEffect =null;
				break;
			}
			case 15:
				this.processEffects(reader, 1);
				break;
			case 13: {
				int speedBonus = reader.readInt();
				Game.player.getAnimation(1).adjust(-speedBonus);
				Game.player.animation.apply(Game.player);
				Game.player.moveSpeed -=speedBonus;
				break;
			}
			case 28://怪物掉落率
				Game.player.dropRate -= reader.readInt();
				break;
			case 8://暴击
				Game.player.critGrowth -= reader.readInt();
				break;
			case 19:
				// Skips the slot shorts, 2 bytes each, without restoring images.
				reader.skip(reader.readByte() << 1);
				break;
			case 10:
				Game.player.dodgeGrowth -= reader.readInt();
				break;
			case 25:
				Game.player.spiritRegen -= reader.readInt();
				break;
			case 22:
				Game.player.luck -= reader.readInt();
				break;
			case 27:
				Game.player.spiritRecover -= reader.readInt();
				break;
			case 24:
				reader.readInt();
				Game.player.tempBonus = 0;
				break;
		}
	}


	/**
	 * Quality of the current level: {quality} from the byte after the cost in this level's
	 * upgrade entry (effect 15), or the template quality for items without one.
	 */
	public final int[] getQualityCode() {
		DataReader reader = this.reader;
		reader.reset(this.template.data);
		int l = reader.readShort();
		for (int i = 0; i < l; i++) {
			int length = reader.readShort();
			if (reader.readShort() == 15) {
				short currentLevel = this.level;
				byte levelCount = reader.readByte();
				if (currentLevel >= levelCount) {
					currentLevel = levelCount;
				}
				for (int j = 1; j < currentLevel; j++) {
					reader.skip(reader.readShort());
				}
				reader.readShort();
				reader.readShort();
				// The byte after entry length and cost is the quality, returned in a one-element
				// array.
				return new int[] {reader.readByte()};
			}
			reader.skip(length - 2);
		}
		return new int[] {this.template.quality};
	}

	/**
	 * The quality colour as a colour tag after '{' in item texts: "0x" and six hex digits
	 * (BitmapFont.drawHexColorText reads it).
	 */
	static String colorTag(int quality) {
		// OR with 0x1000000 forces seven hex digits, and dropping the first keeps six with leading
		// zeros; e.g. 0x129DFF gives "1129dff", then "0x129dff".
		String hex = Integer.toHexString(0x1000000 | getQualityColor(quality));
		return "0x" + hex.substring(1);
	}

	/**
	 * 根据品质返回对应颜色值
	 */
	static int getQualityColor(int quality) {
		// Qualities 0 to 4 each have a colour; any other value gets the default one.
		switch (quality) {
			case 0:
				return 0xB4EAC1;
			case 1:
				return 0x9BEC00;
			case 2:
				return 0x129DFF;
			case 3:
				return 0xC912FF;
			case 4:
				return 0xFE8D0D;
			default:
				return 0xF7211D;
		}
	}
}
