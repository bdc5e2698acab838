package com.fs.arpg;

import java.io.DataInputStream;

/**
 * The game's text lines by short id, read once from "/text.dat".
 *
 * File format (big-endian, as DataOutputStream writes it):
 *   short count
 *   count x { short id (>= 0, any order); UTF text (writeUTF: unsigned short length + modified
 *   UTF-8) }
 * An id written twice keeps the later text. Ids not in the file read as empty text.
 */
public final class StringTable {

    private static StringTable instance;

    private static final char[] EMPTY = new char[0];

    /** Text of id i at texts[i]; null for ids not in the file. */
    private char[][] texts = new char[0][];

    public static StringTable getInstance() {
        if (instance == null) {
            instance = new StringTable();
        }
        return instance;
    }

    private StringTable() {
        load("/text.dat");
    }

    /** A missing or short file leaves the entries read so far. */
    private void load(String path) {
        DataInputStream in = null;
        try {
            in = GraphicsUtil.openStream(path);
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                int id = in.readShort();
                char[] text = in.readUTF().toCharArray();
                if (id < 0) {
                    continue;
                }
                if (id >= this.texts.length) {
                    char[][] grown = new char[id + 1][];
                    System.arraycopy(this.texts, 0, grown, 0, this.texts.length);
                    this.texts = grown;
                }
                this.texts[id] = text;
            }
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /** The text of id; never null (empty for an unknown id). The array is shared: do not change it. */
    public final char[] getText(short id) {
        if (id < 0 || id >= this.texts.length || this.texts[id] == null) {
            return EMPTY;
        }
        return this.texts[id];
    }

    /** Appends the text of id to sb. */
    public final void appendText(short id, StringBuffer sb) {
        sb.append(getText(id));
    }
}
