package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
 * Every quest of the game, created once from /quest.dat, found by id, refreshed when the player's
 * holdings change, and saved with the game.
 *
 * /quest.dat (big-endian, DataInputStream):
 *   short count
 *   count x { short id, byte kind }    kind 0 = Quest, 1 = CollectTask; all objects are created
 *                                      first, because a definition reads its parent's inline
 *   count x definition                 in the same order: Quest.readDefinition (CollectTask adds
 *                                      int itemId, int needed, byte minLevel)
 *
 * The quest page shows two lists: the main quests (silent, they do not count as side quests) and
 * the side quests, each in file order; quests not yet taken show a hidden name there. The page
 * draws four rows of each list, so each holds at least four quests (the side list may be empty).
 */
public final class QuestRegistry {
    private static QuestRegistry instance;

    /** Quests indexed by id. */
    private static Quest[] byId = new Quest[0];
    /** Quests in file order. */
    private Quest[] quests = new Quest[0];

    private QuestRegistry() {
        load();
    }

    public static QuestRegistry getInstance() {
        if (instance == null) {
            instance = new QuestRegistry();
        }
        return instance;
    }

    /** Drops every quest state; the next getInstance reads the table again (new game). */
    public static void reset() {
        instance = null;
    }

    private void load() {
        DataInputStream in = null;
        try {
            in = GraphicsUtil.openStream("/quest.dat");
            int count = in.readShort();
            Quest[] list = new Quest[count];
            Quest[] table = new Quest[0];
            for (int i = 0; i < count; i++) {
                short id = in.readShort();
                list[i] = in.readByte() == 1 ? new CollectTask() : new Quest();
                if (id >= table.length) {
                    Quest[] grown = new Quest[id + 1];
                    System.arraycopy(table, 0, grown, 0, table.length);
                    table = grown;
                }
                table[id] = list[i];
            }
            byId = table;
            for (int i = 0; i < count; i++) {
                list[i].readDefinition(in);
            }
            this.quests = list;
        } catch (Exception e) {
            System.out.println("quest table: " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /** The quest with this id, or null for an unknown id. */
    public static Quest getQuest(int id) {
        if (id < 0 || id >= byId.length) {
            return null;
        }
        return byId[id];
    }

    /**
     * Lets the taken quests recount what they need (CollectTask counts the player's items). A
     * quest that completes opens its dialog, so the pass stops there.
     */
    public final void refresh() {
        int length = this.quests.length;
        for (int i = 0; i < length; i++) {
            Quest quest = this.quests[i];
            if (quest.pending && !quest.finished) {
                quest.onUpdate();
                if (!quest.pending) {
                    return;
                }
            }
        }
    }

    /** The main quests (upper list of the quest page). */
    public final Quest[] mainQuests() {
        return this.select(true);
    }

    /** The side quests (lower list), or null when there are none. */
    public final Quest[] sideQuests() {
        Quest[] result = this.select(false);
        return result.length == 0 ? null : result;
    }

    private Quest[] select(boolean silent) {
        int length = this.quests.length;
        int n = 0;
        for (int i = 0; i < length; i++) {
            if (this.quests[i].silent == silent) {
                n++;
            }
        }
        Quest[] result = new Quest[n];
        n = 0;
        for (int i = 0; i < length; i++) {
            if (this.quests[i].silent == silent) {
                result[n++] = this.quests[i];
            }
        }
        return result;
    }

    /**
     * The map marker of the quest being followed: the progress value (its map id) of the first
     * taken quest, or -1 when no quest is taken.
     */
    public final int trackedProgress() {
        int length = this.quests.length;
        for (int i = 0; i < length; i++) {
            if (this.quests[i].pending) {
                return this.quests[i].getProgress();
            }
        }
        return -1;
    }

    /** Writes the state of every quest in file order; load reads the same. */
    public final void save(DataOutputStream out) throws IOException {
        int length = this.quests.length;
        out.writeShort(length);
        for (int i = 0; i < length; i++) {
            this.quests[i].save(out);
        }
    }

    public final void load(DataInputStream in) throws IOException {
        int count = in.readShort();
        for (int i = 0; i < count && i < this.quests.length; i++) {
            this.quests[i].load(in);
        }
    }
}
