/*
 * Tracks achievements through one shared instance, checking game stat variables read with
 * Game.getVar against thresholds held in three groups of parallel id, stat-name and threshold
 * arrays. applyRewards first publishes a few player values as stats. It then walks each group,
 * marking newly met achievements unlocked, paying their rewards to the player, adding their points
 * and stamping their sort priority. describe builds markup text for one achievement from the same
 * tables, and getSortedIds orders ids by priority for display. save and load write and read flags,
 * priorities, points and a snapshot of positive stats in one fixed order.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class AchievementManager
{
  /**
   * Created lazily by getInstance; the constructor is private, so every caller shares this object.
   */
  private static AchievementManager instance;
  /**
   * One bit per achievement id, cleared at the start of each applyRewards call, so it holds only
   * the ids unlocked by that call.
   */
  long unlockedBits;
  public int achievementPoints;
  /**
   * Sort key per id used by getSortedIds, highest first; reset fills it with 64 down to 1 so lower
   * ids come first, and an unlock overwrites the slot with GameCanvas.currentTime.
   */
  private long[] priorities;
  private boolean[] unlocked;
  /**
   * Maps stat name to an Integer value; save refreshes it from Game.getVar before writing, and
   * load fills it from the stream.
   */
  private Hashtable progress;
  /**
   * Stat names whose current values save snapshots into progress.
   */
  private String[] achievementNames = {
    "杀死野猪", "杀死稻草人", "通过机关", "支线任务", 
    "逃离天宫", "唤醒神剑", "达成联盟", "左右结局", 
    "星辰剑", "杀死敌人", "拥有护甲", "合成", 
    "镶嵌金灵珠", "镶嵌木灵珠", "镶嵌水灵珠", "镶嵌火灵珠", 
    "镶嵌五行灵珠", "防具满级", "千魂", "升级", 
    "成就点数", "挑战成功", "小游戏分数"
  };
  public String[] achievementTitles = {
    "沧廖大侠", "智者", "另辟蹊径", "勇者为先", "孤身试胆", 
    "城下之盟", "掌控者", "天将神兵", "觉醒", "神技拥者", 
    "收集者", "收集王者", "博学者", "金身不坏", "木落归本", 
    "水与柔成", "烈火辨日", "五行天下", "神兵拥者", "目空一切", 
    "聚魂者", "噬魂者", "升级", "平步青云", "渐入佳境", 
    "登峰造极", "我欲成仙", "无乐不作", "地鼠能手", "地鼠达人", 
    "略有小成", "小有成就", "成就达人", "挑战者", "霸主" };
  /**
   * Each group is three parallel arrays giving an achievement id, the stat name it checks and the
   * threshold it needs; a name joining two stats with '|' packs both thresholds into one int, high
   * 16 bits for the first stat and low 16 bits for the second.
   */
  private int[] basicIds = { 0, 1, 2, 3, 4, 5, 6 };
  private String[] basicNames = { "杀死野猪|杀死稻草人", "通过机关", "支线任务", "逃离天宫", "唤醒神剑", "达成联盟", "左右结局" };
  /**
   * 3276850 is 50 << 16 | 50 (3276800 + 50), so achievement 0 needs at least 50 of each of its two
   * stats.
   */
  private int[] basicThresholds = { 3276850, 1, 5, 1, 1, 1, 1 };
  /**
   * describe picks a group by index range, which relies on the groups holding consecutive ids: 0
   * to 6, then 7 to 21, then from 22 on.
   */
  private int[] mainIds = { 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21 };
  private String[] mainNames = { "星辰剑", "星辰剑", "杀死敌人", "拥有护甲", "拥有护甲", 
    "合成", "镶嵌金灵珠", "镶嵌木灵珠", "镶嵌水灵珠", "镶嵌火灵珠", "镶嵌五行灵珠", 
    "防具满级", "防具满级", "千魂", "千魂" };
  private int[] mainThresholds = { 1, 6, 1000, 5, 7, 1, 5, 5, 5, 5, 5, 1, 7, 5000, 8000 };
  private int[] lateIds = { 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32 };
  private String[] lateNames = { "升级", "升级", "升级", "升级", "升级", "升级", "小游戏分数", "小游戏分数", "成就点数", "成就点数", "成就点数" };
  private int[] lateThresholds = { 2, 10, 20, 30, 40, 60, 3000, 5000, 80, 200, 350 };
  /**
   * Reward per id as '|'-separated id*amount entries, where -1 pays money, -2 pays experience and
   * any other id grants that item; an empty string means no reward.
   */
  public String[] rewards = { 
    "-1*2000", "", "-1*3000", "", "", 
    "", "-1*10000", "", "", "-1*1000", 
    "-1*1000", "-1*2000", "-1*1000", "-1*1000", "-1*1000", 
    "-1*1000", "-1*1000", "-1*5000", "21*5", "-2*100000|-1*100000|21*20", 
    "8*5", "11*2|12*1", "", "", "", 
    "", "", "", "", "", 
    "", "104*1", "", "21*5", 
    "21*10|17*3|18*3|19*3|20*3" };

  private String[] descriptions = { 
    "杀死50只猪，50个稻草人", "成功通过密道火焰陷阱", "成功完成5个支线任务", "成功逃离天界", "在没有仙灵帮助的情况下，唤醒“星辰剑”", 
    "与苏图达成联盟", "换取“回命丹”", "神剑第一次觉醒，获得“星辰—绯红”", 
    "通过觉醒获得“星辰—九黎”", "使用主动技杀死1000个敌人", "拥有5件护甲", 
    "拥有7件护甲", "一次性合成10个物品", "在同一护甲上，成功用5块以上金灵珠进行强化", 
    "在同一护甲上，成功用5块以上木灵珠进行强化", "在同一护甲上，成功用5块以上水灵珠进行强化", "在同一护甲上，成功用5块以上火灵珠进行强化", 
    "在同一护甲上，成功用5块以上五行灵珠进行强化", "任意一件护甲升至满级", "所有护甲升至满级", "收集5000千魂", 
    "收集8000千魂", "第一次升级", "等级达到10级", "等级达到20级", 
    "等级达到30级", "等级达到40级", "等级达到60级", "打地鼠分数超过3000", 
    "打地鼠分数超过5000", "成就点数达到80点", "成就点数达到200点", "成就点数达到350点", 
    "在竞技场中挑战一名玩家，并取得胜利", "在竞技场中挑战玩家，并获得10场胜利" };

  /**
   * Points added to achievementPoints when the id at the same position unlocks.
   */
  private short[] pointValues = { 5, 5, 5, 2, 2, 2, 2, 0, 0, 5, 10, 20, 5, 5, 5, 5, 5, 5, 5, 20, 
    5, 5, 0, 3, 5, 10, 15, 30, 20, 30, 20, 40, 60, 5, 20 };


  /**
   * Leaves every priority at zero until reset or load sets real values.
   */
  private AchievementManager()
  {
    this.unlocked = new boolean[64];

    this.priorities = new long[64];

    this.progress = new Hashtable();
  }

  public static AchievementManager getInstance() {
    if (instance == null) {
      instance = new AchievementManager();
    }
    return instance;
  }

  /**
   * Writes 64 priority/flag pairs, the point total, a short count of positive stats, then each
   * positive stat as a UTF name and a short; load reads this same layout, so the two must change
   * together.
   */
  public final void save(DataOutputStream s)
  {
    // Any exception ends the write at that point without telling the caller.
    try
    {
      int count = this.priorities.length;
      for (int i = 0; i < count; i++) {
        s.writeLong(this.priorities[i]);
        s.writeBoolean(this.unlocked[i]);
      }

      s.writeInt(this.achievementPoints);

      // Refreshes the snapshot so the saved values are the current stats, not what load last put
      // in the table.
      int nameCount = this.achievementNames.length;
      for (int i = 0; i < nameCount; i++) {
        int statValue = Game.getVar(this.achievementNames[i]);
        this.progress.put(this.achievementNames[i], new Integer(statValue));
      }

      // The count must precede the entries, so positive values are counted in a separate pass
      // first.
      Enumeration progressValues = this.progress.elements();
      int nonEmptySlots = 0;
      while (progressValues.hasMoreElements()) {
        int value = ((Integer)progressValues.nextElement()).intValue();
        if (value > 0) {
          nonEmptySlots++;
        }
      }
      s.writeShort(nonEmptySlots);

      Enumeration progressKeys = this.progress.keys();
      while (progressKeys.hasMoreElements()) {
        String statName = (String)progressKeys.nextElement();
        int statValue = ((Integer)this.progress.get(statName)).intValue();
        if (statValue > 0) {
          s.writeUTF(statName);
          s.writeShort(statValue);
        }
      }
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Reads in exactly save's order; stats read here go only into progress, and entries with other
   * names stay in the table.
   */
  public final void load(DataInputStream s)
  {
    try
    {
      int count = this.priorities.length;
      for (int i = 0; i < count; i++) {
        this.priorities[i] = s.readLong();
        this.unlocked[i] = s.readBoolean();
      }

      this.achievementPoints = s.readInt();

      short entryCount = s.readShort();
      for (int i = 0; i < entryCount; i++) {
        String statName = s.readUTF();
        short statValue = s.readShort();
        this.progress.put(statName, new Integer(statValue));
      }
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Builds description, then status from the group the index falls in, then the formatted reward
   * if one exists; for example index 10 is not below 7 but is below 22, so the main group supplies
   * its status.
   */
  public final char[] describe(int index)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("{0x55ff27成就内容：}|{0xddbb88");
    sb.append(this.descriptions[index]);

    sb.append("}|{0xff6410");

    sb.append("|成就状态：}{0xddbb88");

    if (index < this.basicIds.length) {
      appendGroup(sb, index, this.basicIds, this.basicNames, this.basicThresholds);
    }
    else if (index < this.basicIds.length + this.mainIds.length)
    {
      appendGroup(sb, index, this.mainIds, this.mainNames, this.mainThresholds);
    }
    else {
      appendGroup(sb, index, this.lateIds, this.lateNames, this.lateThresholds);
    }

    sb.append("}");

    if (this.rewards[index].length() > 0) {
      sb.append("&").append("|{0xffcf27成就奖励：}|{0xddbb88");

      sb.append(formatRewards(this.rewards[index])).append("}");
    }

    return sb.toString().toCharArray();
  }

  /**
   * Shows '(current/threshold)' for an unmet threshold above 2 and otherwise a done or not-done
   * label, judged from the live stat rather than the unlocked flag.
   */
  private static void appendProgress(StringBuffer sb, String statName, int threshold)
  {
    int currentStat = Game.getVar(statName);
    boolean completed = currentStat >= threshold;

    if ((threshold > 2) && (!completed)) {
      sb.append("&").append("(").append(Game.getVar(statName)).append("/").append(threshold).append(")");
    }
    else if (!completed) {
      sb.append("|未完成");
    }
    else {
      sb.append("|完成");
    }
  }

  /**
   * Locates index in idArray to pick the matching stat name and threshold; offset stays 0 when
   * index is absent.
   */
  private void appendGroup(StringBuffer sb, int index, int[] idArray, String[] nameArray, int[] thresholdArray)
  {
    int offset = 0;
    int n = idArray.length;
    for (int j = 0; j < n; j++) {
      if (index == idArray[j]) {
        offset = j;
        break;
      }
    }

    String[] parts = GraphicsUtil.split(nameArray[offset], '|');
    int needed;
    String statName;
    if (parts.length == 1) {
      // A single-stat entry takes its state from the unlocked flag, so its label follows the last
      // applyRewards rather than the live stat.
      boolean completed = this.unlocked[index];
      statName = nameArray[offset];

      needed = thresholdArray[offset];
      if ((needed > 2) && (!completed)) {
        sb.append("&").append("(").append(Game.getVar(statName)).append("/").append(needed).append(")");
      }
      else if (!completed) {
        sb.append("|未完成");
      }
      else if (completed) {
        sb.append("|完成");
      }
    }
    else {
      // two stats: thresholds packed into the high and low 16 bits
      needed = thresholdArray[offset] >> 16 & 0xFFFF;
      int secondNeeded = thresholdArray[offset] & 0xFFFF;

      appendProgress(sb, parts[0], needed);
      appendProgress(sb, parts[1], secondNeeded);
    }
  }

  /**
   * Restores the defaults: nothing unlocked, no points, empty progress and priorities 64 down to
   * 1.
   */
  public final void reset()
  {
    this.unlocked = new boolean[64];

    this.priorities = new long[64];
    for (int i = 0; i < 64; i++) {
      this.priorities[i] = (64 - i);
    }

    this.achievementPoints = 0;

    this.progress.clear();
  }

  /**
   * Category 0 concatenates all three groups, 1 is basic, 2 main and 3 late; the exchange sort
   * then puts higher priority first, so after reset ids 2 and 5 (priorities 62 and 59) keep that
   * order.
   */
  public final int[] getSortedIds(int category)
  {
    int[] sortedIds = null;

    int i;
    if (category == 0) {
      sortedIds = new int[this.basicIds.length + this.mainIds.length + this.lateIds.length];

      i = 0;
      System.arraycopy(this.basicIds, 0, sortedIds, i, this.basicIds.length);
      i += this.basicIds.length;

      System.arraycopy(this.mainIds, 0, sortedIds, i, this.mainIds.length);
      i += this.mainIds.length;

      System.arraycopy(this.lateIds, 0, sortedIds, i, this.lateIds.length);
    }

    if (category == 1) {
      sortedIds = new int[this.basicIds.length];
      System.arraycopy(this.basicIds, 0, sortedIds, 0, sortedIds.length);
    }
    if (category == 2) {
      sortedIds = new int[this.mainIds.length];
      System.arraycopy(this.mainIds, 0, sortedIds, 0, sortedIds.length);
    }
    if (category == 3) {
      sortedIds = new int[this.lateIds.length];
      System.arraycopy(this.lateIds, 0, sortedIds, 0, sortedIds.length);
    }

    int sortSize = sortedIds.length;
    for (int j = 0; j < sortSize; j++) {
      for (int k = j + 1; k < sortSize; k++) {
        if (this.priorities[sortedIds[j]] < this.priorities[sortedIds[k]]) {
          // XOR swap is valid here because k is always greater than j, so the two slots never
          // alias.
          sortedIds[j] ^= sortedIds[k];
          sortedIds[k] ^= sortedIds[j];
          sortedIds[j] ^= sortedIds[k];
        }
      }
    }

    return sortedIds;
  }

  private void unlockGroup(int[] idArray, String[] nameArray, int[] thresholdArray)
  {
    int groupSize = idArray.length;
    for (int p = 0; p < groupSize; p++) {
      // Only locked ids are tested, so each reward and its points are granted once per unlock.
      if (this.unlocked[idArray[p]] == false) {
        String statName = nameArray[p];
        int requiredValue = thresholdArray[p];

        String[] parts = GraphicsUtil.split(statName, '|');
        boolean conditionMet = false;
        if (parts.length == 1) {
          conditionMet = Game.getVar(statName) >= requiredValue;
        }
        else {
          // With 3276850 this gives 50 for the first stat and 50 for the second, and both must be
          // met.
          int firstNeeded = requiredValue >> 16 & 0xFFFF;
          int secondNeeded = requiredValue & 0xFFFF;
          conditionMet = (Game.getVar(parts[0]) >= firstNeeded) && (Game.getVar(parts[1]) >= secondNeeded);
        }

        if (conditionMet) {
          // Stamps the unlock time as the sort key used by getSortedIds.
          this.priorities[idArray[p]] = GameCanvas.currentTime;
          this.unlocked[idArray[p]] = true;

          String rewardStr = this.rewards[idArray[p]];
          if (rewardStr.length() != 0) {
            String[] rewardEntries = GraphicsUtil.split(rewardStr, '|');
            for (int r = 0; r < rewardEntries.length; r++) {
              int separatorIdx = rewardEntries[r].indexOf("*");
              // For '-2*100000' the split at '*' gives id -2 and amount 100000, which pays
              // experience.
              int id = Integer.parseInt(rewardEntries[r].substring(0, separatorIdx));
              int amount = Integer.parseInt(rewardEntries[r].substring(separatorIdx + 1));

              if (id == -1) {
                Game.player.addMoney(amount);
              }
              else if (id == -2) {
                Game.player.addExp(amount);
              }
              else {
                Game.player.addItem((short)id, amount);
              }
            }
          }

          this.unlockedBits |= 1L << idArray[p];
          this.achievementPoints += this.pointValues[idArray[p]];
        }
      }
    }
  }

  /**
   * Souls, level and points are copied to stats first so the groups can test them; points earned
   * during this call reach the points stat only on the next call.
   */
  public final void applyRewards()
  {
    Game.setVar("千魂", Game.player.souls);
    Game.setVar("升级", Game.player.getLevel());
    Game.setVar("成就点数", this.achievementPoints);

    this.unlockedBits = 0L;

    unlockGroup(this.basicIds, this.basicNames, this.basicThresholds);
    unlockGroup(this.mainIds, this.mainNames, this.mainThresholds);
    unlockGroup(this.lateIds, this.lateNames, this.lateThresholds);
  }

  /**
   * Parses the same id*amount entries as unlockGroup and appends text for each followed by '|';
   * for example '-1*2000' yields 2000 followed by the money label.
   */
  private static String formatRewards(String rewardString)
  {
    String[] entries = GraphicsUtil.split(rewardString, '|');
    StringBuffer result = new StringBuffer();
    for (int idx = 0; idx < entries.length; idx++) {
      int sepPos = entries[idx].indexOf("*");
      int itemId = Integer.parseInt(entries[idx].substring(0, sepPos));
      int qty = Integer.parseInt(entries[idx].substring(sepPos + 1));

      if (itemId == -1)
        result.append(qty).append("金");
      else if (itemId == -2)
        result.append(qty).append("经验");
      else {
        result.append(Game.getItem((short)itemId).name).append("*").append(qty);
      }
      result.append("|");
    }
    return result.toString();
  }
}
