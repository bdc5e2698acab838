/*
 * Quests form a chain through parent: readDefinition loads a quest and, before it, its parent from
 * the same stream, and save, load and reset walk the same chain. update checks each call whether
 * the quest and its parent are running, and once they are it calls start. start builds the dialog
 * lines for the quest header and its rewards and hands the quest to the scene as pendingQuest.
 * advance takes a key code, steps through those lines, grants each reward as its line is passed,
 * and can end with a prompt about a received item.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Quest 
{
    public short rank;
    
    public int progress;
    /**
     * Each reward is one packed int with the type in bits 24 and up. Gold, exp and souls keep
     * their amount in the low 16 bits, and an item keeps its id in bits 8 to 23 and its count in
     * the low 8 bits. Example: item 300, count 5 gives 0x02012C05.
     */
    public int[] rewards;
    
    public char[] name;
    public char[] description;
    
    public boolean silent;
    
    /**
     * Dialog lines in display order: any extra lines, one header line, then one line per reward,
     * so reward i sits at index i + extraCount.
     */
    private String[] lines;
    /**
     * Number of lines before the first reward line, counting the extra lines plus the header, so
     * it is at least 1.
     */
    private int extraCount;
    
    /**
     * Index of the final line; advance ends its line walk once stepIndex reaches it.
     */
    private int lastIndex;
    private int stepIndex;
    
    public Quest parent;
    public boolean pending;
    public boolean running;
    boolean finished;
    
    public Quest()
    {
    }

    /**
     * A running quest whose parent has a nonzero progress reports the parent's value, which may
     * itself come from the parent's parent; in every other case it reports its own progress.
     */
    public int getProgress()
    {
        if (parent != null && parent.progress != 0)
        {
            if (this.running)
            {
                return parent.getProgress();
            }
            return progress;
        }
        else
        {
            return progress;
        }
    }

    /**
     * Writes three state flags and a has-parent flag, then the parent's record in the same form,
     * so the chain is stored nested. Any exception is caught and ignored, so callers get no
     * failure signal.
     */
    public void save(DataOutputStream ds)
    {
        try
        {
            ds.writeBoolean(finished);
            ds.writeBoolean(pending);
            ds.writeBoolean(running);
            ds.writeBoolean(parent != null);
            if (parent != null)
            {
                parent.save(ds);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Reads the fields in the order save writes them. The has-parent flag only says that a parent
     * record follows, so parent must already be set, as readDefinition does.
     */
    public void load(DataInputStream ds)
    {
        try
        {
            finished = ds.readBoolean();
            pending = ds.readBoolean();
            running = ds.readBoolean();
            if (ds.readBoolean())
            {
                parent.load(ds);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * When parentId is 0 or more, the parent's whole definition is stored inline before this
     * quest's own fields and is read first, into the registry's quest object.
     */
    public void readDefinition(DataInputStream ds) throws IOException
    {
        int parentId = ds.readShort();
        if (parentId >= 0)
        {
            this.parent = QuestRegistry.getQuest(parentId);
            parent.readDefinition(ds);
        }
        this.progress = ds.readShort();
        // These two shorts, and the string and int below, are read and discarded to keep the
        // stream aligned.
        ds.readShort();
        ds.readShort();
        this.rank = ds.readShort();
        this.silent = ds.readBoolean();
        this.name = ds.readUTF().toCharArray();
        this.description = ds.readUTF().toCharArray();
        ds.readUTF();
        ds.readInt();
        int rewardCount = ds.readShort();
        this.rewards = new int[rewardCount];
        // reward type sits in the top byte; item rewards keep the item id above the count byte
        for (int i = 0; i < rewards.length; i++) {
            int type = ds.readShort();
            // Each slot starts at 0, so OR-ing builds the packed value. A type with no case below
            // keeps only its type bits and reads no payload.
            this.rewards[i] |= type << Quest.SHIFT_TYPE;

            switch (type) {
                case Quest.TYPE_GOLD:
                    // Only the low 16 bits of the amount survive; for example, 70000 is stored as
                    // 4464.
                    this.rewards[i] |= (ds.readInt() & 0xffff);
                    break;
                case Quest.TYPE_SOULS:
                    this.rewards[i] |= (ds.readInt() & 0xffff);
                    break;
                case Quest.TYPE_EXP:
                    this.rewards[i] |= (ds.readInt() & 0xffff);
                    break;
                case Quest.TYPE_ITEM:
                    int rewardItemId = ds.readInt();
                    int amount = ds.readInt();
                    // The id is masked to 16 bits and the count to 8, so a count of 300 is stored
                    // as 44.
                    this.rewards[i] |= (rewardItemId & 0xffff) << 8;
                    this.rewards[i] |= amount & 0xff;
                    break;
            }
        }
    }

    public static final int TYPE_GOLD = 0;
    public static final int TYPE_EXP = 1;
    public static final int TYPE_SOULS = 3;
    public static final int TYPE_ITEM = 2;
    public static final int SHIFT_TYPE = 24;
    /**
     * With a parent, both this quest and its parent must be running.
     */
    public final boolean isComplete()
    {
        if (parent == null)
        {
            return this.running;
        }
        else
        {
            return this.running && parent.running;
        }
    }

    private Item pendingItem = null;
    private short itemId = 0;

    // stepIndex -1 waits for the answer to the upgrade prompt, -2 waits for the dialog to close
    final boolean advance(int key) {
        if (stepIndex - extraCount >= 0) {
            int rewardType = rewards[stepIndex - extraCount] >>> SHIFT_TYPE;

            switch (rewardType) {
                case TYPE_GOLD:
                    Game.player.addMoney(rewards[stepIndex - extraCount] & 0xffff);
                    break;
                case TYPE_SOULS:
                    Game.player.addSouls(rewards[stepIndex - extraCount] & 0xffff);
                    break;
                case TYPE_EXP:
                    Game.player.addExp(rewards[stepIndex - extraCount] & 0xffff);
                    break;
                case TYPE_ITEM:
                    int count = rewards[stepIndex - extraCount] & 0xff;
                    // Shifting puts the id bits at the bottom, and the short cast drops the type
                    // bits, which recovers the 16-bit id.
                    itemId = (short) ((rewards[stepIndex - extraCount] >> 8));
                    Item itemObject = Game.getItem(itemId);

                    // Weapons are not added to the inventory. They go straight into the shared
                    // default equipment instance, and a message with its description is shown;
                    // count is unused on this path.
                    if (Equipment.isWeaponType(itemId)) {
                        Equipment weapon = Equipment.defaultInstance;

                        weapon.template = itemObject;
                        weapon.applyEffects();

                        StringBuffer message = new StringBuffer();
                        message.append("获得");
                        message.append(itemObject.name);
                        message.append("并已使用,");
                        message.append(weapon.getDescription());

                        Game.scene.showMessage(message.toString().toCharArray());
                    } else {
                        Game.player.addItem(itemId, count);

                        // Items of type 8 are kept for the prompt after the last line. A later
                        // such reward replaces an earlier one.
                        if (itemObject.type == 8) {
                            pendingItem = itemObject;
                        }
                    }
                    break;
            }
        }

        // stepIndex at or past lastIndex means the last line has been passed. With no pending item
        // this returns true; otherwise a confirm prompt is shown and stepIndex moves to -1.
        if (stepIndex > lastIndex - 1) {
            if (pendingItem == null) {
                return true;
            } else {
                StringBuffer message = new StringBuffer();
                message.append("获得{").append(pendingItem.name).append("}，功能：").append(pendingItem.description).append("是否立刻强化?");
                Game.scene.dialogController.reserved = 118;
                Game.scene.dialogController.showConfirm(message.toString().toCharArray());
                pendingItem = null;
                this.stepIndex = -1;
                return false;
            }
        }
        else if (stepIndex == -1)
        {
            // Key code 400 ends at once and key code 200 moves to state -2; any other key keeps
            // waiting.
            if (key == 400)
            {
                return true;
            }
            else if (key == 200)
            {
                stepIndex--;
                
                return false;
            }
            else
            {
                return false;
            }
        }
        else if (stepIndex == -2)
        {
            // In state -2 only key code 200 closes the scene dialog and ends.
            if (key == 200)
            {
                Game.scene.dialogActive = false;
                return true;
            }
            else
            {
                return false;
            }
        }
        else {
            // stepIndex was below lastIndex here, so the incremented index still lies inside
            // lines.
            stepIndex++;
            Game.scene.dialogController.showText(this.lines[stepIndex].toCharArray());
            return false;
        }
    }
    
    public int draw(Graphics g, int x, int y, int w)
    {
        return 0;
    }
    
    public int choose(int option)
    {
        return 0;
    }

    /**
     * Clears finished and running on this quest and on every quest up its parent chain.
     */
    public void reset()
    {
        this.finished = false;
        this.running = false;
        if (parent != null)
        {
            parent.running = false;
            parent.reset();
        }
    }
    void onStart() {
    }
    
    /**
     * Until this quest is running, it only calls the start hook of its parent, or its own hook
     * when it has no parent, and returns false. Once it is running, a quest with a parent also
     * needs the parent running before start is called. A true result means start was called.
     */
    public final boolean update() {
        if (!this.running) {
            if (parent != null) {
                parent.onStart();
                return false;
            } else {
                this.onStart();
                return false;
            }
        } else if (parent != null) {
            parent.onUpdate();
            if (parent.running)
            {
                this.start();
                return true;
            }
            return false;
        }
        else
        {
            this.start();
            return true;
        }
    }

    public void onUpdate() {
    }

    public String[] getExtraLines() {
        return null;
    }

    public void onPrepare() {
    }
    
    /**
     * Returns early for a finished quest or one with an empty name. advance depends on the lines,
     * stepIndex, lastIndex and extraCount values set here.
     */
    public final void start() {
        if (finished) {
            return;
        }
        if (this.name.length == 0) {
            return;
        }
        if (!silent)
        {
            // Each quest that is not silent adds 1 to this game variable.
            Game.addVar("支线任务", 1);
        }

        this.onPrepare();

        int rewardCount = rewards.length;
        String[] extraLines = getExtraLines();

        if (extraLines != null) {
            // The +1 is for the header line that follows the extra lines.
            this.extraCount = extraLines.length + 1;
            this.lines = new String[rewardCount + extraCount];

            System.arraycopy(extraLines, 0, lines, 0, extraLines.length);
            lines[extraLines.length] = new StringBuffer().append("任务:").append(name).append(" ").append(StringTable.getInstance().getText((short) 21)).toString();
        } else {
            this.extraCount = 1;
            this.lines = new String[rewardCount + extraCount];
            lines[0] = new StringBuffer().append("任务:").append(name).append(" ").append(StringTable.getInstance().getText((short) 21)).toString();
        }

        this.stepIndex = 0;
        this.lastIndex = lines.length - 1;
        for (int i = 0; i < rewardCount; i++) {
            int type = rewards[i] >>> SHIFT_TYPE;
            switch (type) {
                case TYPE_GOLD:
                    lines[i + extraCount] = new StringBuffer().append("获得金钱").append(rewards[i] & 0xffff).toString();
                    break;
                case TYPE_EXP:
                    lines[i+ extraCount] = new StringBuffer().append("获得经验").append(rewards[i] & 0xffff).toString();
                    break;
                case TYPE_ITEM:
                    Item item = Game.getItem((short) (rewards[i] >> 8));
                    int count = rewards[i] & 0xff;

                    lines[i + extraCount] = new StringBuffer().append("获得").append(item.name).append(count).append("个").toString();
                    
                    break;
                case TYPE_SOULS:
                    lines[i + extraCount] = new StringBuffer().append("获得千魂").append(rewards[i] & 0xffff).toString();
                    break;
            }
        }

        if (lines.length > 0) {
            Game.scene.closeMenu();
            Game.scene.pendingQuest = this;
            Game.scene.dialogController.showText(lines[stepIndex].toCharArray());
        }

        this.pending = false;
    }
}
