/*
 * Loads an effect record and turns its list of stat operations into a compact byte script that
 * apply and revert replay against Game.player. readFrom parses the record, copies each operation
 * code with only the operands it keeps into scriptBytes, and loads the icon and the SkillEffect
 * script. apply adds the hp, attack, defence and animation-1 amounts, and revert subtracts them;
 * the applied flag makes the two alternate. Both methods share one static DataReader and reset it
 * to this effect's bytes each time.
 */
package com.fs.arpg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ScriptEffect {

    public char[] name;
    public boolean learned; // taught by script op 34; saved with the hero
    public int level; // skill level; the script resets it for the first skill
    public int type; // 效果类型
    /**
     * Layout: op count byte, then per op its code byte and operands; op 0 and ops 2, 4 to 7 and 9
     * to 13 keep one short, op 1 a short then a byte, op 14 two shorts, and any other code none.
     */
    private byte[] scriptBytes;
    public SpriteSheet icon; // 图标
    SkillEffect script;
    public boolean isRepeatable;
    /**
     * Starts false, so revert does nothing until apply has run.
     */
    private boolean applied;
    /**
     * Shared by every instance; apply and revert reset it before reading, so no position carries
     * over between calls.
     */
    private static DataReader reader = new DataReader();

    public final void readFrom(DataInputStream stream) {
        try {
            stream.readByte();
            try {
                String text = stream.readUTF();
                this.name = text.toCharArray();
                stream.readUTF();
                stream.readByte();
                stream.readByte();
                // type is read unsigned; types 1 and 4 carry one extra short or byte that is
                // skipped.
                this.type = stream.readByte() & 255;
                switch (this.type) {
                    case 1:
                        stream.readShort();
                        break;
                    case 4:
                        stream.readByte();
                        break;
                }

                // 将效果指令重新编码为统一格式, 供 apply/revert 解析
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // opCount is a signed byte written back unchanged, and apply and revert read it
                // the same way, so all three loops run the same number of times.
                byte opCount = stream.readByte();
                out.writeByte(opCount);

                for (int i = 0; i < opCount; ++i) {
                    short value;
                    int op = stream.readByte() & 255;
                    out.writeByte(op);
                    switch (op) {
                        case 0:
                            value = stream.readShort();
                            // writeShort keeps the low 16 bits either way; apply and revert drop
                            // the sign on read, so a stored -1 becomes 65535.
                            out.writeShort(value & '\uffff');
                            break;
                        case 1:
                            value = stream.readShort();
                            // The short is written before the byte, the order apply and revert
                            // skip them in.
                            byte extra = stream.readByte();
                            out.writeShort(value);
                            out.writeByte(extra);
                            break;
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                            out.writeShort(stream.readShort());
                            break;
                        case 14:
                            value = stream.readShort();
                            short second = stream.readShort();
                            out.writeShort(value);
                            out.writeShort(second);
                    }

                }

                // Assigned only after every op has been copied.
                this.scriptBytes = bytes.toByteArray();
                stream.readShort();
                stream.readShort();

            } catch (Exception e) {
            }

            // The optional second sheet is read only to keep the stream position.
            this.icon = SpriteSheet.read(stream);//加载个图标
            if (stream.readBoolean()) {
                SpriteSheet.read(stream);
            }

            this.isRepeatable = stream.readBoolean();
            stream.readBoolean();
            stream.readByte();
            this.script = SkillEffect.readEffect(stream);
            stream.readByte();

            // One more byte follows only when this byte is nonzero.
            if ((stream.read() & 255) > 0) {
                stream.read();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Subtracts the op 0, 6 and 7 amounts from the player's bonuses and adjusts animation 1 by the
     * negated op 9 amount; other operands are read only to stay aligned.
     */
    public final void revert() {
        if (!this.applied) {
            return;
        }
        
        // Cleared before the replay, so a second revert in a row returns at once.
        this.applied = false;
        reader.reset(this.scriptBytes);
        byte count = reader.readByte();
        Player player = Game.player;

        for (int i = 0; i < count; ++i) {
            switch (reader.readByte() & 255) {
                case 0:
                    // Same unsigned read as in apply, so the amount taken off matches the amount
                    // added.
                    int bonus = reader.readShort() & '\uffff';
                    player.hpBonus -= bonus;
                    player.recalcStats();
                    break;
                case 1:
                    reader.readShort();
                    reader.readByte();
                    break;
                case 2:
                case 4:
                case 11:
                case 12:
                    reader.readShort();
                    break;
                case 5:
                case 10:
                    reader.readShort();
                    // Ops 5 and 10 change no bonus here, only trigger recalcStats.
                    player.recalcStats();
                    break;
                case 6:
                    player.atkBonus -= reader.readShort();
                    player.recalcStats();
                    break;
                case 7:
                    player.defBonus -= reader.readShort();
                    player.recalcStats();
                    break;
                case 9:
                    player.getAnimation(1).adjust(-reader.readShort());
                    break;
                case 13:
                    reader.readShort();
                    break;
                case 14:
                    reader.readShort();
                    reader.readShort();
            }
        }
    }

    public final void apply() {
        if (this.applied) {
            return;
        }
        
        // Set before the replay, so a second apply with no revert between returns and bonuses are
        // never added twice.
        this.applied = true;
        reader.reset(this.scriptBytes);
        byte count = reader.readByte();
        Player player = Game.player;

        for (int i = 0; i < count; ++i) {
            switch (reader.readByte() & 255) {
                case 0:
                    int bonus = reader.readShort() & '\uffff';
                    // An op-0 short of 50 adds 50; recalcStats follows each bonus change so
                    // derived stats pick it up.
                    player.hpBonus += bonus;
                    player.recalcStats();
                    
                    break;
                case 1:
                    reader.readShort();
                    reader.readByte();
                    
                    break;
                case 2:
                case 4:
                case 11:
                case 12:
                    reader.readShort();
                    break;
                case 5:
                case 10:
                    reader.readShort();
                    break;
                case 6:
                    player.atkBonus += reader.readShort();
                    player.recalcStats();
                    break;
                case 7:
                    player.defBonus += reader.readShort();
                    player.recalcStats();
                    break;
                case 9:
                    // revert passes the negation of this same amount.
                    player.getAnimation(1).adjust(reader.readShort());
                    
                    break;
                case 13:
                    reader.readShort();
                    break;
                case 14:
                    reader.readShort();
                    reader.readShort();
                    break;
            }
        }

    }
}
