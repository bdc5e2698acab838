/*
 * Holds one typed game-state test or value: load fills it from a DataReader and evaluate turns it
 * into an int, 1 or 0 for the yes/no types and a raw number for types 0, 1 and 9. The type is
 * fixed at construction and picks both the operands load reads and the branch evaluate takes, so
 * load must run first for any type with operands.
 */
package com.fs.arpg;

public final class Condition implements Evaluable {
    private int type;
    private int value;
    private String key;
    private short questId;
    private short itemId;
    private byte thresholdType;
    private int threshold;
    private int requiredItemId;

    /**
     * Types other than 3, 4, 5 and 8 leave questId at 0.
     */
    Condition(int type) {
        this.questId = 0;
        this.type = type;
    }

    /**
     * Types 2 and 9, and any unlisted type, read nothing; case 8 reads its quest id and then falls
     * into the default return.
     */
    public final void load(DataReader reader) {
        switch (this.type) {
            case 0:
                this.value = reader.readInt();
                return;
            case 1:
                this.key = reader.readString();
                return;
            case 3:
                this.questId = reader.readShort();
                return;
            case 4:
                this.questId = reader.readShort();
                return;
            case 5:
                this.questId = reader.readShort();
                return;
            case 6:
                this.itemId = reader.readShort();
                this.threshold = reader.readByte();
                return;
            case 7:
                this.requiredItemId = reader.readInt();
                return;
            case 8:
                this.questId = reader.readShort();
            default:
                return;
            case 10:
                this.thresholdType = reader.readByte();
                this.threshold = reader.readInt();
        }
    }

    public final int evaluate() {
        switch (this.type) {
            case 0:
                return this.value;
            case 1:
                return Game.getVar(this.key);
            case 3:
                return QuestRegistry.getInstance().getQuest(this.questId).pending ? 1 : 0;
            case 4:
                Quest runningQuest;
                return (runningQuest = QuestRegistry.getInstance().getQuest(this.questId)).pending && runningQuest.running ? 1 : 0;
            case 5:
                Quest quest;
                // Type 3 tests pending, type 4 pending and running, and type 5 not pending but
                // running or finished.
                return (!(quest = QuestRegistry.getInstance().getQuest(this.questId)).pending && (quest.running || quest.finished)) ? 1 : 0;
            case 6:
                return Game.player.getItemAmount(this.itemId) >= this.threshold ? 1 : 0;
            case 7:
                return Game.player.hasItem((short) this.requiredItemId, 1) ? 1 : 0;
            case 8:
                return QuestRegistry.getInstance().getQuest(this.questId).finished ? 1 : 0;
            case 9:
                return Game.player.getChapter();
            case 10:
                int result = 0;
                // Only threshold type 11, player level at least threshold, is tested; any other
                // type gives 0.
                switch (this.thresholdType) {
                    case 11:
                        result = Game.player.getLevel() >= this.threshold ? 1 : 0;
                }

                return result;
            default:
                return 0;
        }
    }
}
