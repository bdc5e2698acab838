package com.fs.arpg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: jar resources, image recolouring, region and digit drawing, string splitting.
 */
public final class GraphicsUtil {

    private GraphicsUtil() {
    }

    // ---------------------------------------------------------------- resources

    /**
     * Raw stream of a resource at the jar root. A missing resource throws, so the callers' catch
     * blocks see the failure.
     */
    public static InputStream openResource(String path) throws IOException {
        InputStream in = GraphicsUtil.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("resource not found: " + path);
        }
        return in;
    }

    /** A DataInputStream over a jar resource; the caller closes it. */
    public static DataInputStream openStream(String path) throws IOException {
        return new DataInputStream(openResource(path));
    }

    /**
     * Whole content of a jar resource. A missing or unreadable resource throws a
     * RuntimeException (callers wrap it or let it fail their load).
     */
    public static byte[] readBytes(String path) {
        try {
            return readBytes(openResource(path));
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readBytes(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The bytes of an external image or palette file of an ImageSet, or null when it is not in
     * the jar (createImage then keeps the cached image bytes).
     */
    public static byte[] readOptional(String path) {
        try {
            return readBytes(openResource(path));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Inflates a zlib stream (RFC 1950). The only use of Java SE API in the program.
     */
    public static byte[] decompress(byte[] packed) {
        java.util.zip.Inflater inflater = new java.util.zip.Inflater();
        try {
            inflater.setInput(packed);
            ByteArrayOutputStream out = new ByteArrayOutputStream(packed.length << 2);
            byte[] buf = new byte[1024];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new RuntimeException("truncated zlib data");
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (java.util.zip.DataFormatException e) {
            throw new RuntimeException(e.getMessage());
        } finally {
            inflater.end();
        }
    }

    // ---------------------------------------------------------------- strings

    /**
     * Splits at every sep. A string without sep gives one element; empty tokens are dropped, so
     * "a|b|" gives {"a", "b"}.
     */
    public static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        int len = s.length();
        for (int i = 0; i <= len; i++) {
            if (i == len || s.charAt(i) == sep) {
                if (i > start) {
                    parts.addElement(s.substring(start, i));
                }
                start = i + 1;
            }
        }
        if (parts.size() == 0) {
            // Nothing but separators (or ""): one element, the whole string.
            return new String[] { s };
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Replaces every occurrence of from in text by to. */
    public static String replace(String text, String from, String to) {
        if (from == null || from.length() == 0 || to == null) {
            return text;
        }
        int at = text.indexOf(from);
        if (at < 0) {
            return text;
        }
        StringBuffer sb = new StringBuffer(text.length() + 16);
        int start = 0;
        while (at >= 0) {
            sb.append(text.substring(start, at)).append(to);
            start = at + from.length();
            at = text.indexOf(from, start);
        }
        sb.append(text.substring(start));
        return sb.toString();
    }

    // ---------------------------------------------------------------- images

    /**
     * Colour written in the image table's path column: hex RRGGBB, optionally after "/", "#" or
     * "0x" (e.g. "/ff8040").
     */
    public static int parseColor(String s) {
        int i = 0;
        int len = s.length();
        if (i < len && s.charAt(i) == '/') {
            i++;
        }
        if (i < len && s.charAt(i) == '#') {
            i++;
        } else if (i + 1 < len && s.charAt(i) == '0' && (s.charAt(i + 1) == 'x' || s.charAt(i + 1) == 'X')) {
            i += 2;
        }
        return Integer.parseInt(s.substring(i).trim(), 16) & 0xFFFFFF;
    }

    /**
     * Image from the bytes, every pixel's colour multiplied by color (alpha kept). Null bytes
     * throw, so ImageCache falls back to the plain image.
     */
    public static Image createTinted(byte[] imageBytes, int color) {
        Image src = Image.createImage(imageBytes, 0, imageBytes.length);
        int w = src.getWidth();
        int h = src.getHeight();
        int[] argb = new int[w * h];
        src.getRGB(argb, 0, w, 0, 0, w, h);
        int tr = (color >> 16) & 0xFF;
        int tg = (color >> 8) & 0xFF;
        int tb = color & 0xFF;
        for (int i = argb.length - 1; i >= 0; i--) {
            int p = argb[i];
            int r = ((p >> 16) & 0xFF) * tr / 255;
            int g = ((p >> 8) & 0xFF) * tg / 255;
            int b = (p & 0xFF) * tb / 255;
            argb[i] = (p & 0xFF000000) | (r << 16) | (g << 8) | b;
        }
        return Image.createRGBImage(argb, w, h, true);
    }

    /**
     * Copy of img where every visible pixel takes the colour rgb (a flat silhouette, e.g. the
     * white flash variant); transparent pixels stay transparent.
     */
    public static Image recolor(Image img, int rgb) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] argb = new int[w * h];
        img.getRGB(argb, 0, w, 0, 0, w, h);
        rgb &= 0xFFFFFF;
        for (int i = argb.length - 1; i >= 0; i--) {
            int a = argb[i] & 0xFF000000;
            if (a != 0) {
                argb[i] = a | rgb;
            }
        }
        return Image.createRGBImage(argb, w, h, true);
    }

    /**
     * Image of an ImageSet with an external file. If the external data is a whole PNG it replaces
     * the cached image; if it is a palette (RGB triples) it replaces the PLTE chunk of the cached
     * PNG bytes; without external data the cached bytes are used as they are.
     */
    public static Image createImage(byte[] imageBytes, byte[] external) {
        if (external != null && isPng(external)) {
            return Image.createImage(external, 0, external.length);
        }
        if (external != null && imageBytes != null && external.length >= 3) {
            byte[] swapped = replacePalette(imageBytes, external);
            if (swapped != null) {
                return Image.createImage(swapped, 0, swapped.length);
            }
        }
        return Image.createImage(imageBytes, 0, imageBytes.length);
    }

    private static boolean isPng(byte[] b) {
        return b.length > 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }

    /** PNG bytes with the PLTE chunk's data replaced by palette; null when png has no PLTE. */
    private static byte[] replacePalette(byte[] png, byte[] palette) {
        if (!isPng(png)) {
            return null;
        }
        int pos = 8;
        while (pos + 8 <= png.length) {
            int len = readInt(png, pos);
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                int newLen = palette.length - palette.length % 3;
                if (newLen > 768) {
                    newLen = 768;
                }
                int tail = pos + 12 + len;
                byte[] out = new byte[png.length - len + newLen];
                System.arraycopy(png, 0, out, 0, pos);
                writeInt(out, pos, newLen);
                System.arraycopy(png, pos + 4, out, pos + 4, 4);
                System.arraycopy(palette, 0, out, pos + 8, newLen);
                writeInt(out, pos + 8 + newLen, crc(out, pos + 4, newLen + 4));
                System.arraycopy(png, tail, out, pos + 12 + newLen, png.length - tail);
                return out;
            }
            pos += 12 + len;
        }
        return null;
    }

    private static int readInt(byte[] b, int i) {
        return ((b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
    }

    private static void writeInt(byte[] b, int i, int v) {
        b[i] = (byte) (v >>> 24);
        b[i + 1] = (byte) (v >>> 16);
        b[i + 2] = (byte) (v >>> 8);
        b[i + 3] = (byte) v;
    }

    private static int[] crcTable;

    /** CRC-32 of a PNG chunk (type and data). */
    private static int crc(byte[] b, int off, int len) {
        if (crcTable == null) {
            int[] table = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                table[n] = c;
            }
            crcTable = table;
        }
        int c = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++) {
            c = crcTable[(c ^ b[i]) & 0xFF] ^ (c >>> 8);
        }
        return c ^ 0xFFFFFFFF;
    }

    // ---------------------------------------------------------------- drawing

    /**
     * Graphics.drawRegion with the Graphics first. The source region is cut to the image, so a
     * region reaching past the image edge draws its inside part instead of throwing. Transform 0
     * goes through drawRegion(8 args), which leaves the clip as it found it.
     */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform,
            int dx, int dy, int anchor) {
        if (img == null || w <= 0 || h <= 0) {
            return;
        }
        if (transform == 0) {
            // Anchor to top-left, then blit through the clip.
            if ((anchor & Graphics.RIGHT) != 0) {
                dx -= w;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                dx -= w >> 1;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                dy -= h;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                dy -= h >> 1;
            }
            drawRegion(g, img, dx, dy, sx, sy, w, h);
            return;
        }
        if (sx < 0 || sy < 0 || sx + w > img.getWidth() || sy + h > img.getHeight()) {
            int x2 = Math.min(sx + w, img.getWidth());
            int y2 = Math.min(sy + h, img.getHeight());
            sx = Math.max(sx, 0);
            sy = Math.max(sy, 0);
            w = x2 - sx;
            h = y2 - sy;
            if (w <= 0 || h <= 0) {
                return;
            }
        }
        g.drawRegion(img, sx, sy, w, h, transform, dx, dy, anchor);
    }

    /**
     * Untransformed blit: the w x h part of img at (sx, sy) drawn with its top-left at (dx, dy).
     * The clip is narrowed for the draw and restored after it.
     */
    public static void drawRegion(Graphics g, Image img, int dx, int dy, int sx, int sy, int w, int h) {
        if (img == null || w <= 0 || h <= 0) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(dx, dy, w, h);
        g.drawImage(img, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /** Graphics.drawRGB with the Graphics first; ARGB pixels, alpha 0 is transparent. */
    public static void drawPixels(Graphics g, int[] rgb, int offset, int scanlength, int x, int y,
            int w, int h, boolean processAlpha) {
        if (processAlpha && offset == 0 && scanlength == w) {
            // drawn through an RGB image, which keeps the transparent pixels on every device
            g.drawImage(Image.createRGBImage(rgb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        g.drawRGB(rgb, offset, scanlength, x, y, w, h, processAlpha);
    }

    /**
     * Draws value with digits cut from a strip of ten equal cells ("0".."9", each digitWidth
     * wide, the strip's height high). The last digit ends at rightX; spacing adds that many
     * pixels between digits (0 everywhere but the mini-game score).
     */
    public static void drawNumber(Graphics g, int value, Image digits, int digitWidth, int spacing,
            int rightX, int y) {
        if (digits == null || digitWidth <= 0) {
            return;
        }
        if (value < 0) {
            value = -value;
        }
        int h = digits.getHeight();
        int x = rightX - digitWidth;
        do {
            drawRegion(g, digits, x, y, (value % 10) * digitWidth, 0, digitWidth, h);
            x -= digitWidth + spacing;
            value /= 10;
        } while (value > 0);
    }

    /** Number of decimal digits; 0 has one. */
    public static int digitCount(int value) {
        int count = 1;
        if (value < 0) {
            value = -value;
        }
        while (value >= 10) {
            value /= 10;
            count++;
        }
        return count;
    }

    /** Fills the whole 240x320 screen. */
    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /** Menu cursor bar: a filled rectangle with its four corner pixels cut off. */
    public static void fillHighlightRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x + 1, y, w - 2, h);
        g.fillRect(x, y + 1, w, h - 2);
    }

    /** One line of text in the current colour with the platform font, top-left at (x, y). */
    public static void drawText(Graphics g, char[] text, int x, int y) {
        if (text == null) {
            return;
        }
        g.drawChars(text, 0, text.length, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
