package com.fs.arpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Test;

/** The foundation the jobs rest on: data reading, the archive, the text table, the font. */
public class FoundationTest {

    @Test
    public void dataReaderReadsWhatDataOutputStreamWrote() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(-5);
        out.writeBoolean(true);
        out.writeShort(-300);
        out.writeInt(0x89ABCDEF);
        out.writeUTF("a\u00e9\u786e\u0000");
        out.writeInt(7);
        out.writeShort(42);
        DataReader in = new DataReader(bytes.toByteArray());
        assertEquals(-5, in.readByte());
        assertTrue(in.readBoolean());
        assertEquals(-300, in.readShort());
        assertEquals(0x89ABCDEF, in.readInt());
        assertEquals("a\u00e9\u786e\u0000", in.readString());
        in.skip(4);
        assertEquals(42, in.readShort());
        assertEquals(bytes.size(), in.position);
    }

    @Test
    public void indexedListKeepsKeysSortedReplacesAndRemoves() {
        IndexedList list = new IndexedList(1);
        list.put((short) 30, "c");
        list.put((short) -2, "a");
        list.put((short) 10, "b");
        list.put((short) 10, "B");
        assertEquals(3, list.size());
        assertEquals(-2, list.keyAt(0));
        assertEquals(10, list.keyAt(1));
        assertEquals("B", list.valueAt(1));
        assertEquals(30, list.keyAt(2));
        list.remove((short) 10);
        list.remove((short) 11);
        assertEquals(2, list.size());
        assertNull(list.get((short) 10));
        assertEquals("c", list.valueAt(1));
    }

    @Test(timeout = 5000)
    public void imageArchiveReadsAnEntryAtItsPackageOffset() {
        ImageArchive archive = new ImageArchive("/image.idx", "/image.pkg");
        byte[] pkg = GraphicsUtil.readBytes("/image0.pkg");
        // i77.png: 82 bytes at offset 0x9f of package 0.
        assertArrayEquals(Arrays.copyOfRange(pkg, 0x9f, 0x9f + 82), archive.readBytes("i77.png"));
        try {
            archive.readBytes("no-such.png");
            fail();
        } catch (RuntimeException expected) {
        }
        // short.idx: "a", 100 bytes at offset 4 of short0.pkg, which holds 20; a missing package or
        // index is no entry either.
        String[][] broken = { { "/short.idx", "/short.pkg" }, { "/short.idx", "/none.pkg" } };
        for (int i = 0; i < broken.length; i++) {
            try {
                new ImageArchive(broken[i][0], broken[i][1]).readBytes("a");
                fail(broken[i][1]);
            } catch (RuntimeException expected) {
            }
        }
        assertFalse(new ImageArchive("/none.idx", "/none.pkg").contains("a"));
    }

    @Test
    public void stringTableGivesShippedTextAndEmptyForUnknownIds() {
        StringTable table = StringTable.getInstance();
        assertEquals("\u786e\u5b9a", new String(table.getText((short) 27)));
        assertEquals(0, table.getText((short) 26).length);
        assertEquals(0, table.getText((short) 30000).length);
    }

    @Test
    public void bitmapFontTakesGlyphWidthsFromFontDat() {
        BitmapFont font = BitmapFont.getInstance();
        // font.dat: narrow glyphs 6 wide, wide glyphs 12 wide; 2 pixels gap after each.
        assertEquals(8, font.getCharAdvance('A'));
        assertEquals(14, font.getCharAdvance('\u786e'));
        assertEquals(6, font.getCharAdvance('+'));
        assertEquals(16, font.measureString("{A}b"));
    }

    @Test
    public void decompressInflatesZlibOrFailsWhenTruncatedAndSplitDropsEmptyTokens() {
        byte[] plain = new byte[5000];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) (i % 7);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(plain);
        deflater.finish();
        byte[] packed = new byte[6000];
        packed = Arrays.copyOf(packed, deflater.deflate(packed));
        assertArrayEquals(plain, GraphicsUtil.decompress(packed));
        try {
            GraphicsUtil.decompress(Arrays.copyOf(packed, packed.length / 2));
            fail();
        } catch (RuntimeException expected) {
        }
        assertArrayEquals(new String[] { "hp", "10", "mp" }, GraphicsUtil.split("hp|10||mp|", '|'));
        assertArrayEquals(new String[] { "hp" }, GraphicsUtil.split("hp", '|'));
    }
}
