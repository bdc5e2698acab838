package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

public final class DialogText {
    public int index;
    public char[] text;
    int[] spans;

    /**
     * temp holds a span for each '&' and one more for the last part. A trailing '&'
     * adds no empty final span, while two '&' in a row give a span of length 0. Example: "ab&cde"
     * gives {0,2,3,3}.
     */
    public final void readText(DataInputStream file) throws IOException {
        text = file.readUTF().toCharArray();

        // spans holds (start, length) pairs of the '&'-separated parts
        int i = 0, j = 0, count = 0;
        int[] temp = new int[2 * text.length + 2];
        int len = text.length;
        for (int k = 0; k < len; k++) {
            char c = text[k];
            if (c == '&') {
                temp[i++] = j;
                temp[i++] = count;//sentence length

                count = 0;
                j = k + 1;
            } else {
                count++;
            }
        }

        if (count > 0) {
            temp[i++] = j;
            temp[i++] = count;
        }

        spans = new int[i];
        System.arraycopy(temp, 0, spans, 0, i);

        index = file.readInt();
        file.readUTF();
    }
}
