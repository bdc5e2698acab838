package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Maps resource keys to a size and a packed offset. The bytes themselves live in numbered .pkg
 * files next to pkgBase.
 */
public final class ImageArchive {

    private Hashtable indexTable = new Hashtable();

    private int[] offsets;

    private int[] sizes;

    private int count;

    private String pkgBase;

    private Hashtable cache = new Hashtable();

    /**
     * Index errors are swallowed. If that happens, indexTable keeps the entries read so far (none
     * when the index is missing) and count holds whatever was read.
     */
    public ImageArchive(String indexPath, String pkgBase) {
        try {
            this.readIndex(indexPath);
        } catch (Exception e) {
        }

        this.pkgBase = pkgBase;
    }

    public final boolean contains(String key) {
        return this.indexTable.containsKey(key);
    }

    private void readIndex(String indexPath) throws IOException {
        DataInputStream stream = GraphicsUtil.openStream(indexPath);
        int total = this.count = stream.readShort();
        // Capacity is twice the entry count, so the table does not rehash while it is filled.
        this.indexTable = new Hashtable(total << 1);
        this.offsets = new int[total];
        this.sizes = new int[total];

        for (int i = 0; i < total; ++i) {
            String key = stream.readUTF();
            this.sizes[i] = stream.readInt();
            this.offsets[i] = stream.readInt();

            this.indexTable.put(key, new Integer(i));
        }

        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    public final byte[] readBytes(String key) {
        Integer entry;
        if ((entry = (Integer) this.indexTable.get(key)) == null) {
            // An unknown key throws instead of returning null.
            throw new RuntimeException();
        } else {
            int index = entry;
            byte[] data = null;

            try {
                // 高 8 位为分包编号, 低 24 位为包内偏移
                InputStream stream = GraphicsUtil.openResource(this.pkgBase
                        .substring(0, this.pkgBase.length() - 4)
                        + (this.offsets[index] >>> 24) + ".pkg");

                // pkgBase loses its last four characters before the package number is added. With
                // "data.pkg" and offset 0x02000100, the file is "data2.pkg" and 256 bytes are
                // skipped.
                // skip may skip fewer bytes than asked, so this loops until the offset is reached.
                for (long skip = this.offsets[index] & 16777215, skipped; skip > 0; skip -= skipped) {
                    if ((skipped = stream.skip(skip)) <= 0) {
                        throw new EOFException();
                    }
                }
                int size;
                data = new byte[size = this.sizes[index]];
                int offset = 0;

                int read;
                // read may return fewer bytes than asked, so this loops until size bytes are in.
                while (offset < size) {
                    if ((read = stream.read(data, offset, size - offset)) > 0) {
                        offset += read;
                    } else if (read < 0) {
                        throw new EOFException();
                    }
                }

                stream.close();
            } catch (Exception e) {
                // A missing or short package throws, as an unknown key does.
                throw new RuntimeException(e.toString());
            }

            return data;
        }
    }

    public final DataInputStream openStream(String key) {
        return new DataInputStream(new ByteArrayInputStream(this
                .readBytes(key)));
    }
}
