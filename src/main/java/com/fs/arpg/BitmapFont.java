/*
 * Renders game text with a bitmap glyph font that is loaded once from /font.dat; characters the
 * file lacks fall back to Graphics.drawChar. A lazily created single instance holds the glyph
 * table, the metrics from the file header and a 12 by 12 scratch buffer that drawGlyph reuses for
 * every character. Most string routines lay characters out and pass each one to drawGlyph,
 * advancing by getCharAdvance or the fixed metrics. drawWrappedTextStatic and drawPagedText
 * instead measure with the system font and draw with Graphics.drawChar. In the routines that
 * support it, inline markup uses '&' and '|' to force line breaks and '{' and '}' to switch
 * colour, and outlines come from four diagonally offset copies drawn first.
 */
package com.fs.arpg;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    /**
     * Small plain system font whose charWidth and getHeight drive the wrapping in
     * drawWrappedTextStatic and drawPagedText; the characters themselves are drawn in the Graphics
     * object's current font.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Created on the first getInstance call and reused afterwards, so the font file is read at
     * most once.
     */
    private static BitmapFont instance;
    private char[] glyphChars;                         // sorted array of character codes
    private int[] glyphOffsets;                        // parallel array: offset into glyphData for each char
    private byte[] glyphData;                          // packed 1-bit-per-pixel glyph bitmap data
    private int wideCharWidth;                         // width of wide (non-ASCII) glyphs in pixels
    private int wideGlyphBytes;                        // bytes of bitmap data per wide glyph
    int narrowCharWidth;                               // width of narrow (ASCII) glyphs in pixels
    private int narrowGlyphBytes;                      // bytes of bitmap data per narrow glyph
    private int baseline;
    private int padding;
    private int charCount;                             // number of glyphs loaded
    /**
     * Index i of this array and index i of shadowOffsetY together give one copy, so each outlined
     * draw makes four copies at the diagonal neighbours (±1, ±1) before the main one.
     */
    private int[] shadowOffsetX = new int[]{1, 1, -1, -1};  // shadow pass X offsets
    private int[] shadowOffsetY = new int[]{1, -1, 1, -1};  // shadow pass Y offsets
    /**
     * Each glyph row takes 12 entries whatever the glyph width, so glyphs wider than 12 pixels or
     * with more than 12 unpacked rows would run past its 144 entries.
     */
    private int[] pixelBuffer;                         // 12x12 scratch buffer for unpacking one glyph
    /**
     * drawGlyph ORs this into the top byte of the colour of every set pixel; it keeps whatever a
     * caller last assigned until resetAlpha.
     */
    int alpha = 255;                                   // current alpha level for glyph rendering (0-255)
    /**
     * Added to the y passed to drawWrappedText; it drops by one on each overflowing call until it
     * passes minus the text height, then jumps to the band height.
     */
    private int scrollOffset = 0;                      // current upward scroll offset for drawScrollableText
    /**
     * Flipped on each drawPagedText call that draws arrows; when it was set on entry both arrows
     * are drawn 2 pixels further out, so they alternate between two positions.
     */
    private boolean arrowToggle;                       // toggles arrow flash state in drawPagedText
    /**
     * Only written when the text overflows, so otherwise it keeps the value from an earlier call.
     */
    int pageCount;                                     // number of pages (set by drawPagedText)

    /**
     * Builds the instance on first use, which is when the font file gets loaded.
     */
    public static BitmapFont getInstance() {
        if (instance == null) {
            instance = new BitmapFont();
        }

        return instance;
    }

    /**
     * Reads the font data before allocating the 144-entry unpacking buffer; the buffer is
     * allocated even if loading fails, since loadFont catches every exception.
     */
    private BitmapFont() {
        this.loadFont("/font.dat");
        this.pixelBuffer = new int[144];
    }

    public final void resetAlpha() {
        this.alpha = 255;
    }

    public final int getWideCharWidth() {
        // Adds the same 2-pixel gap that getCharAdvance and measureCharRange add to wide glyphs.
        return this.wideCharWidth + 2;
    }

    /**
     * Reads a header of a short glyph count, byte wide width, byte baseline, short wide byte
     * count, byte narrow width, byte padding and short narrow byte count, then for each glyph a
     * short character code followed by its bitmap bytes. Any exception ends loading silently,
     * leaving only the fields read before it.
     */
    private void loadFont(String path) {
        try {
            DataInputStream stream = GraphicsUtil.openStream(path);
            this.charCount = stream.readShort();
            this.glyphChars = new char[this.charCount];
            this.glyphOffsets = new int[this.charCount];
            this.wideCharWidth = stream.read();
            this.baseline = stream.read();
            this.wideGlyphBytes = stream.readShort();
            this.narrowCharWidth = stream.read();
            this.padding = stream.read();
            this.narrowGlyphBytes = stream.readShort();
            // Four header bytes after the narrow metrics are read and discarded.
            stream.readInt();
            // Sized for the worst case, where every glyph is wide; the unused tail is dropped once
            // the real total is known.
            byte[] buffer = new byte[this.charCount * this.wideGlyphBytes];
            int offset = 0;

            for(int index = 0; index < this.charCount; ++index) {
                this.glyphChars[index] = (char)stream.readShort();
                int size = this.narrowGlyphBytes;
                // The byte count per glyph comes from its character code and is not stored in the
                // file, so each glyph must be stored at the size isWide implies.
                if (isWide(this.glyphChars[index])) {
                    size = this.wideGlyphBytes;
                }

                // A short or failed read is ignored, and the offset below still advances by the
                // full size, keeping later offsets on the expected layout.
                try {
                    stream.readFully(buffer, offset, size);
                } catch (Exception e) {
                }

                this.glyphOffsets[index] = offset;
                offset += size;
            }

            try {
                stream.close();
            } catch (Exception e) {
            }

            // Trims to the bytes actually used; for example 'A', 'B' and one wide glyph, with 9
            // narrow and 18 wide bytes, get offsets 0, 9 and 18 and a 36-byte array.
            this.glyphData = new byte[offset];
            System.arraycopy(buffer, 0, this.glyphData, 0, offset);
        } catch (Exception e) {
        }
    }

    /**
     * Codes up to 127 use the narrow metrics and anything above uses the wide ones;
     * measureCharRange repeats the same test inline.
     */
    private static boolean isWide(char src) {
        return src > 127;
    }

    /**
     * Draws one line with no wrapping; '{' switches to the fixed colour 16267311 and '}' back to
     * color, and neither brace is drawn or moves x.
     */
    public final void drawMarkedText(Graphics g, char[] chars, int start, int length, int x, int y, int color, int reserved) {
        int cx = x;
        g.setColor(color);
        int currentColor = color;
        // Turns length into an exclusive end index, so start 2 and length 3 draw indices 2, 3 and
        // 4.
        length += start;

        for(int i = start; i < length; ++i) {
            char ch;
            if ((ch = chars[i]) == '{') {
                currentColor = 16267311;
            } else if (ch == '}') {
                currentColor = color;
            } else {
                // The colour is set before each glyph because drawGlyph builds its pixels from
                // g.getColor().
                g.setColor(currentColor);
                this.drawGlyph(g, ch, cx, y);
                cx += this.getCharAdvance(ch);
            }
        }

    }

    /**
     * Draws one unwrapped line with no markup handling; digits advance a fixed 8 pixels so numbers
     * of equal length take equal width, and other characters advance their width plus 2, without
     * the '+' and '\\' case of getCharAdvance.
     */
    public final void drawSpacedText(Graphics g, char[] chars, int start, int length, int x, int y) {
        int cx = x;

        for(int i = 0; i < length; ++i) {
            char ch = chars[i + start];
            this.drawGlyph(g, ch, cx, y);
            if (ch >= '0' && ch <= '9') {
                cx += 8;
            } else if (isWide(ch)) {
                cx += this.wideCharWidth + 2;
            } else {
                cx += this.narrowCharWidth + 2;
            }
        }

    }

    public final void drawText(Graphics g, char[] chars, int x, int y) {
        this.drawSpacedText(g, chars, 0, chars.length, x, y);
    }

    /**
     * Centres the first length characters on x = 120 by subtracting half the measureCharRange
     * width; five narrow characters of width 6 measure 40, so drawing starts at 100.
     */
    public final void drawCenteredText(Graphics g, char[] chars, int start, int length, int x, int y) {
        this.drawSpacedText(g, chars, 0, length, 120 - (this.measureCharRange(chars, 0, length) >> 1), y);
    }

    /**
     * Same centring on x = 120, for the whole array.
     */
    public final void drawCenteredLine(Graphics g, char[] chars, int x, int y) {
        int width = this.measureChars(chars);
        this.drawSpacedText(g, chars, 0, chars.length, 120 - (width >> 1), y);
    }

    /**
     * Predicts the height drawWrappedText uses for a width, with the same greedy per-character
     * breaks and 16-pixel lines, but here '{' and '}' take no width. With advance 8, width 40 and
     * twelve plain characters, lines hold 5, 5 and 2, giving 48; an empty array gives 16.
     */
    public final int measureWrappedHeight(char[] chars, int maxWidth) {
        int lineWidth = 0;

        int height = 0;

        for(int i = 0; i < chars.length; ++i) {
            char ch;
            if ((ch = chars[i]) != '&' && ch != '|') {
                if (ch != '{' && ch != '}') {
                    int advance;
                    // The test runs before adding the advance, so a character that would overflow
                    // starts the next line.
                    if (lineWidth + (advance = this.getCharAdvance(ch)) > maxWidth) {
                        lineWidth = 0;
                        height += 16;
                    }

                    lineWidth += advance;
                }
            } else {
                lineWidth = 0;
                height += 16;
            }
        }

        // Counts the last line, which no break has added yet.
        height += 16;
        return height;
    }

    public final void resetScroll() {
        this.scrollOffset = 0;
    }

    /**
     * Draws wrapped text inside the band from y to y + height and, when the text is taller, moves
     * it up one pixel per call; returns the text height if it fits, otherwise the band height.
     */
    public final int drawScrollableText(Graphics g, char[] chars, int x, int y, int maxWidth, int height, int reserved) {
        // The clip spans the full 240-pixel width; afterwards it is set to 240 by 320 rather than
        // back to the caller's previous clip.
        g.setClip(0, y, 240, height);
        int textHeight = this.drawWrappedText(g, chars, x, y + this.scrollOffset, maxWidth);
        g.setClip(0, 0, 240, 320);
        if (textHeight <= height) {
            return textHeight;
        } else {
            --this.scrollOffset;
            // With text 48 high and a band of 32, the offset runs 0, -1, … -48 and then jumps to
            // 32, so the text re-enters from the band's bottom edge.
            if (this.scrollOffset <= -textHeight) { this.scrollOffset = height; }

            return height;
        }
    }

    /**
     * Wraps greedily per character at maxWidth with getCharAdvance, with no word boundaries, and
     * starts a new 16-pixel line at '&' or '|'; braces are drawn as ordinary glyphs. Returns the
     * height including the last line, so one line gives 16.
     */
    public final int drawWrappedText(Graphics g, char[] chars, int x, int y, int maxWidth) {
        int lineWidth = 0;
        int cx = x;
        int cy = y;

        for(int i = 0; i < chars.length; ++i) {
            char ch;
            if ((ch = chars[i]) != '&' && ch != '|') {
                int advance;
                if (lineWidth + (advance = this.getCharAdvance(ch)) > maxWidth) {
                    lineWidth = 0;
                    cy += 16;
                    cx = x;
                }

                this.drawGlyph(g, ch, cx, cy);
                lineWidth += advance;
                cx += advance;
            } else {
                lineWidth = 0;
                cx = x;
                cy += 16;
            }
        }

        cy += 16;
        return cy - y;
    }

    /**
     * Counterpart of drawWrappedText that needs no loaded glyphs: metrics come from the system
     * font field and characters go through Graphics.drawChar at anchor 0, which MIDP treats as TOP
     * | LEFT, in the current colour.
     */
    public static int drawWrappedTextStatic(Graphics g, char[] chars, int startX, int startY, int maxWidth) {
        int lineWidth = 0;
        int cx = startX;
        int cy = startY;

        for (int i = 0; i < chars.length; ++i) {
            char ch = chars[i];
            if (ch == '&' || ch == '|') {
                lineWidth = 0;
                cx = startX;
                cy += font.getHeight();
            } else {
                int charW = font.charWidth(ch);
                if (lineWidth + charW > maxWidth) {
                    lineWidth = 0;
                    cx = startX;
                    cy += font.getHeight();
                }
                g.drawChar(ch, cx, cy, 0);
                lineWidth += charW;
                cx += charW;
            }
        }

        cy += font.getHeight();
        return cy - startY;
    }

    /**
     * Draws wrapped text with a four-way outline in outerColor under innerColor, clipped to whole
     * rows, and returns the full text height. When the text overflows it records pageCount and
     * shows the position either as a scroll bar (continuation) or as left and right arrows.
     */
    public final int drawPagedText(Graphics g, char[] chars, int clipX, int clipY, int clipH, int textStartY, int shadowColor, int innerColor, int outerColor, boolean isContinuation) {
        if (!isContinuation) {
            // Only the non-continuation form indents the text by 5 pixels.
            clipX += 5;
        }

        int rowHeight = font.getHeight();
        // Rounds the visible height down to whole rows so no row is cut at the bottom; rows of 13
        // with clipH 100 give 91.
        clipH = clipH / rowHeight * rowHeight;
        g.setClip(0, clipY, 240, clipH);
        int lineWidth = 0;
        int cx = clipX;
        int cy = textStartY;

        for (int i = 0; i < chars.length; ++i) {
            char ch = chars[i];
            if (ch == '&' || ch == '|') {
                lineWidth = 0;
                cx = clipX;
                cy += rowHeight;
            } else {
                int charW = font.charWidth(ch);
                // The wrap width here is fixed at 200 pixels, independent of the clip.
                if (lineWidth + charW > 200) {
                    lineWidth = 0;
                    cx = clipX;
                    cy += rowHeight;
                }

                // shadow copies first, then the character on top
                int shadowCount = this.shadowOffsetX.length;
                g.setColor(outerColor);
                for (int si = 0; si < shadowCount; ++si) {
                    g.drawChar(ch, cx + this.shadowOffsetX[si], cy + this.shadowOffsetY[si], 0);
                }
                g.setColor(innerColor);
                g.drawChar(ch, cx, cy, 0);

                lineWidth += charW;
                cx += charW;
            }
        }

        g.setClip(0, 0, 240, 320);
        // cy still holds the top of the last row, so one more row height gives the total.
        int totalHeight = cy + rowHeight - textStartY;

        if (totalHeight > clipH) {
            int extraHeight = totalHeight - clipH;
            // Each overflowing row is one scroll step, so the count is the extra rows plus one: 39
            // extra pixels at 13 per row give 4.
            this.pageCount = extraHeight / rowHeight + 1;
            if (this.pageCount * rowHeight < extraHeight) {
                ++this.pageCount;
            }

            // Callers scroll by moving textStartY above clipY, so this is the number of whole rows
            // already scrolled.
            int scrollPos = clipY - textStartY;
            int pageIdx = scrollPos / rowHeight;
            int arrowX;

            if (isContinuation) {
                // The scroll bar sits at x 220, inset 10 pixels at the top and bottom of the clip.
                this.drawScrollBar(g, 220, clipY + 10, clipH - 20, pageIdx, this.pageCount);
            } else if (this.pageCount != 1) {
                // Arrows sit 10 pixels left of the text start and 10 pixels past the 200-pixel
                // wrap width, centred vertically in the clip.
                arrowX = clipX - 10;
                int rightX = clipX + 200 + 10;
                if (this.arrowToggle) {
                    rightX += 2;
                    arrowX -= 2;
                    this.arrowToggle = false;
                } else {
                    this.arrowToggle = true;
                }

                g.setColor(0);
                // The left triangle only appears once scrolled past the first position, the right
                // one only before the last.
                if (pageIdx > 0) {
                    g.drawLine(arrowX, clipY + (clipH >> 1), arrowX + 9, clipY + (clipH >> 1) - 9);
                    g.drawLine(arrowX, clipY + (clipH >> 1), arrowX + 9, clipY + (clipH >> 1) + 9);
                    g.drawLine(arrowX + 9, clipY + (clipH >> 1) - 9, arrowX + 9, clipY + (clipH >> 1) + 9);
                }

                if (pageIdx < this.pageCount - 1) {
                    g.drawLine(rightX, clipY + (clipH >> 1) - 9, rightX + 9, clipY + (clipH >> 1));
                    g.drawLine(rightX, clipY + (clipH >> 1) + 9, rightX + 9, clipY + (clipH >> 1));
                    g.drawLine(rightX, clipY + (clipH >> 1) - 9, rightX, clipY + (clipH >> 1) + 9);
                }
            }
        }

        return totalHeight;
    }

    /**
     * Draws nothing for one page or fewer, which also keeps totalPages - 1 in the thumb division
     * above zero.
     */
    public final void drawScrollBar(Graphics g, int x, int y, int height, int currentPage, int totalPages) {
        int trackColor = 9096386;
        int thumbColor = 5196101;
        int tickSize = 4;
        if (totalPages > 1) {
            int trackTop = y + 4 + 2;
            int trackH   = height - 8 - 4;
            // Moves the 8-pixel thumb from 1 below the track top on page 0 to trackH - 8 lower on
            // the last page; height 100, 5 pages and page 2 put it 1 + 80 * 2 / 4 = 41 pixels
            // below the track top.
            int thumbY   = trackTop + 1 + (trackH - 8) * currentPage / (totalPages - 1);
            g.setColor(thumbColor);
            // Track first, then the 4 by 4 caps above and below it, then the thumb so it covers
            // the track, striped by three 1-pixel lines in colour 0.
            g.fillRect(x, trackTop, tickSize, trackH);
            g.setColor(trackColor);
            g.fillRect(x, trackTop - 2 - 4, 4, 4);
            g.fillRect(x, trackTop + trackH + 2, 4, 4);
            g.setColor(trackColor);
            g.fillRect(x, thumbY, tickSize, 8);
            g.setColor(0);
            g.fillRect(x, thumbY + 1, tickSize, 1);
            g.fillRect(x, thumbY + 4, tickSize, 1);
            g.fillRect(x, thumbY + 7, tickSize, 1);
        }
    }

    /**
     * Wraps from a fixed left edge of 20 at a fixed 240-pixel line limit, drawing each bitmap
     * glyph outlined in colour 0 beneath the fill colour 16580360; returns the height including
     * the last line.
     */
    public final int drawWrappedTextLimited(Graphics g, char[] chars, int x, int startY, int maxWidth, int maxHeight, int color) {
        int lineWidth = 0;
        int startX = 20;
        int currentY = startY;

        for (int i = 0; i < chars.length; ++i) {
            char ch = chars[i];
            if (ch == '&' || ch == '|') {
                lineWidth = 0;
                startX = 20;
                currentY += 16;
            } else {
                int charW = this.getCharAdvance(ch);
                if (lineWidth + charW > 240) {
                    lineWidth = 0;
                    currentY += 16;
                    startX = 20;
                }

                // shadow copies first, then the glyph on top
                int innerColor = 16580360;
                int outerColor = 0;
                int shadowCount = this.shadowOffsetX.length;
                g.setColor(outerColor);
                for (int si = 0; si < shadowCount; ++si) {
                    this.drawGlyph(g, ch, startX + this.shadowOffsetX[si], currentY + this.shadowOffsetY[si]);
                }
                g.setColor(innerColor);
                this.drawGlyph(g, ch, startX, currentY);

                lineWidth += charW;
                startX += charW;
            }
        }

        currentY += 16;
        return currentY - startY;
    }

    /**
     * Outlines a whole string by drawing it four times at the diagonal offsets in shadowColor and
     * once in color on top, all with drawSpacedText's layout.
     */
    final void drawShadowedText(Graphics g, char[] chars, int x, int y, int color, int shadowColor) {
        int shadowCount = this.shadowOffsetX.length;
        g.setColor(shadowColor);

        int i;
        for(i = 0; i < shadowCount; ++i) {
            this.drawSpacedText(g, chars, 0, chars.length, x + this.shadowOffsetX[i], y + this.shadowOffsetY[i]);
        }

        g.setColor(color);
        this.drawSpacedText(g, chars, 0, chars.length, x, y);
    }

    /**
     * Single-glyph form of drawShadowedText, used by the markup routines when an outline colour is
     * given.
     */
    private void drawGlyphWithShadow(Graphics g, char ch, int x, int y, int color, int shadowColor) {
        int shadowCount = this.shadowOffsetX.length;
        g.setColor(shadowColor);

        for(int i = 0; i < shadowCount; ++i) {
            this.drawGlyph(g, ch, x + this.shadowOffsetX[i], y + this.shadowOffsetY[i]);
        }

        g.setColor(color);
        this.drawGlyph(g, ch, x, y);
    }

    /**
     * Spaces draw nothing and leave advancing to the caller. Other characters are looked up in the
     * glyph table; a miss falls back to Graphics.drawChar, and a hit is unpacked into pixelBuffer
     * and drawn as a 12 by 12 block.
     */
    public final void drawGlyph(Graphics g, char ch, int x, int y) {
        if (ch != ' ') {
            int low = 0;
            int high = this.charCount - 1;

            // search the sorted glyph table, checking both ends and the middle each step
            int glyphOffset;
            while(true) {
                if (low > high) {
                    glyphOffset = -1;
                    break;
                }

                // Checking both ends and the midpoint lets each step shrink the range by one more
                // at each end than a plain binary search; the table must be in ascending code
                // order.
                if (this.glyphChars[low] == ch) {
                    glyphOffset = this.glyphOffsets[low];
                    break;
                }

                if (this.glyphChars[high] == ch) {
                    glyphOffset = this.glyphOffsets[high];
                    break;
                }

                // Addition binds tighter than the shift, so this is (low + high) / 2.
                int mid = low + high >> 1;
                if (this.glyphChars[mid] == ch) {
                    glyphOffset = this.glyphOffsets[mid];
                    break;
                }

                if (this.glyphChars[mid] > ch) {
                    ++low;
                    high = mid - 1;
                } else {
                    low = mid + 1;
                    --high;
                }
            }

            if (glyphOffset < 0) {
                // Placed at the top left, as bitmap glyphs are.
                g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                // The glyph size is chosen from the character code, matching how loadFont stored
                // it.
                int width = this.narrowCharWidth;
                int rows = this.narrowGlyphBytes;
                if (isWide(ch)) {
                    width = this.wideCharWidth;
                    rows = this.wideGlyphBytes;
                }

                // MIDP getColor returns 0x00RRGGBB, so OR-ing in the shifted alpha gives an ARGB
                // pixel.
                int color = g.getColor() | this.alpha << 24;
                int column = 0;
                int rowEnd = 0;
                int pos = 0;

                for(int row = 0; row < rows; ++row) {
                    // Bits form one continuous stream, most significant first, so a glyph row may
                    // span byte boundaries: width 6 with 9 bytes gives 72 bits, or 12 rows of 6.
                    int bits = this.glyphData[glyphOffset + row] & 255;

                    for(int bit = 7; bit >= 0; --bit) {
                        if ((bits >> bit & 1) != 0) {
                            this.pixelBuffer[pos] = color;
                        } else {
                            this.pixelBuffer[pos] = 16777215;
                        }

                        ++pos;
                        // When width pixels of a row are written, the rest of its 12 entries get
                        // the background value and writing jumps to the next row start.
                        if (++column >= width) {
                            column = 0;
                            rowEnd += 12;

                            for(int fill = pos; fill < rowEnd; ++fill) {
                                this.pixelBuffer[fill] = 16777215;
                            }

                            pos = rowEnd;
                        }
                    }
                }

                // A scan length of 12 matches the row stride above; the full 12 by 12 block is
                // drawn whatever the glyph width.
                GraphicsUtil.drawPixels(g, this.pixelBuffer, 0, 12, x, y, 12, 12, true);
            }
        }
    }

    /**
     * Advance used by the wrapping and markup routines: glyph width plus a 2-pixel gap, except '+'
     * and '\\', which take 6.
     */
    public final int getCharAdvance(char ch) {
        if (isWide(ch)) {
            return this.wideCharWidth + 2;
        } else {
            switch (ch) {
                case '+':
                case '\\':
                    return 6;
                default:
                    return this.narrowCharWidth + 2;
            }
        }
    }

    /**
     * Only these five exact anchor values move the text; any other, such as LEFT | TOP, draws from
     * (x, y) as given. Bottom anchors lift by one 16-pixel line, so RIGHT | BOTTOM at (200, 100)
     * with width 40 draws from (160, 84).
     */
    public final void drawAlignedChars(Graphics g, char[] chars, int x, int y, int anchor) {
        int width = this.measureCharRange(chars, 0, chars.length);
        switch (anchor) {
            case Graphics.HCENTER | Graphics.TOP:
                x -= width >> 1;
                break;
            case Graphics.RIGHT | Graphics.TOP:
                x -= width;
                break;
            case Graphics.HCENTER | Graphics.BOTTOM:
                x -= width >> 1;
                y -= 16;
                break;
            case Graphics.LEFT | Graphics.BOTTOM:
                y -= 16;
                break;
            case Graphics.RIGHT | Graphics.BOTTOM:
                x -= width;
                y -= 16;
        }

        this.drawSpacedText(g, chars, 0, chars.length, x, y);
    }

    /**
     * Same anchoring as drawAlignedChars, then drawn with an outline in colour 0 under color
     * through drawShadowedText.
     */
    public final void drawAlignedColoredString(Graphics g, String text, int x, int y, int anchor, int color, int reserved) {
        char[] chars = text.toCharArray();
        int width = this.measureCharRange(text.toCharArray(), 0, chars.length);
        switch (anchor) {
            case Graphics.HCENTER | Graphics.TOP:
                x -= width >> 1;
                break;
            case Graphics.RIGHT | Graphics.TOP:
                x -= width;
                break;
            case Graphics.HCENTER | Graphics.BOTTOM:
                x -= width >> 1;
                y -= 16;
                break;
            case Graphics.LEFT | Graphics.BOTTOM:
                y -= 16;
                break;
            case Graphics.RIGHT | Graphics.BOTTOM:
                x -= width;
                y -= 16;
        }

        this.drawShadowedText(g, chars, x, y, color, 0);
    }

    /**
     * Same anchoring as drawAlignedChars, for a String drawn without outline in the current
     * colour.
     */
    public final void drawAlignedString(Graphics g, String text, int x, int y, int anchor) {
        char[] chars = text.toCharArray();
        int width = this.measureCharRange(text.toCharArray(), 0, chars.length);
        switch (anchor) {
            case Graphics.HCENTER | Graphics.TOP:
                x -= width >> 1;
                break;
            case Graphics.RIGHT | Graphics.TOP:
                x -= width;
                break;
            case Graphics.HCENTER | Graphics.BOTTOM:
                x -= width >> 1;
                y -= 16;
                break;
            case Graphics.LEFT | Graphics.BOTTOM:
                y -= 16;
                break;
            case Graphics.RIGHT | Graphics.BOTTOM:
                x -= width;
                y -= 16;
        }

        this.drawSpacedText(g, chars, 0, chars.length, x, y);
    }

    public final int measureString(String text) {
        char[] chars = text.toCharArray();
        return this.measureCharRange(chars, 0, chars.length);
    }

    public final int measureChars(char[] chars) {
        return this.measureCharRange(chars, 0, chars.length);
    }

    /**
     * Adds glyph width plus 2 for each character and skips '{' and '}'; unlike getCharAdvance it
     * special-cases no character.
     */
    public final int measureCharRange(char[] chars, int start, int length) {
        int total = 0;

        int advance;
        for(int i = 0; i < length; ++i) {
            char ch;
            if ((ch = chars[i + start]) != '{' && ch != '}') {
                if (ch > 127) {
                    advance = 2 + this.wideCharWidth;
                } else {
                    advance = 2 + this.narrowCharWidth;
                }

                total += advance;
            }
        }

        return total;
    }

    /**
     * Moves x right by GraphicsUtil.digitCount(value) steps of 6 pixels, because drawNumber lays
     * digits out leftward from its x.
     */
    public final void drawNumberAtRow(Graphics g, int value, int x, int y) {
        int step = 6;
        this.drawNumber(g, value, x + GraphicsUtil.digitCount(value) * step, y);
    }

    /**
     * Uses a fixed spot, y 190 and x 49 plus 3 pixels per digit count, half the digit step, which
     * keeps the digits roughly centred around x 49.
     */
    public final void drawNumberAtBottom(Graphics g, int value, int x, int y) {
        this.drawNumber(g, value, 49 + GraphicsUtil.digitCount(value) * 3, 190);
    }

    /**
     * Right-aligns the value: the last digit's left edge is x minus narrowCharWidth and each
     * earlier digit sits 6 pixels further left, so 305 with narrow width 6 and x 100 puts '5' at
     * 94, '0' at 88 and '3' at 82.
     */
    public final void drawNumber(Graphics g, int value, int x, int y) {
        x -= this.narrowCharWidth;
        // Zero needs its own case because the digit loop would not run.
        if (value == 0) {
            this.drawGlyph(g, '0', x, y);
        } else {
            while(value != 0) {
                this.drawGlyph(g, (char)(value % 10 + 48), x, y);
                value /= 10;
                x -= 6;
            }
        }

    }

    /**
     * Wraps like drawWrappedText but reads colour tags: '{' and the eight characters after it set
     * an RGB value parsed from hex, and '}' restores color. The returned height leaves out the
     * last line, so single-line text returns 0.
     */
    public final int drawHexColorText(Graphics g, char[] chars, int x, int y, int maxWidth, int color) {
        int cx = x;
        int cy = y;
        int currentColor = color;
        int lineWidth = 0;
        g.setColor(color);
        int length = chars.length;

        for(int i = 0; i < length; ++i) {
            char ch;
            if ((ch = chars[i]) != '&' && ch != '|') {
                if (ch == '{') {
                    // six hex digits of the color start three characters after '{'
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(chars, i + 3, 6);
                    currentColor = Integer.parseInt(buffer.toString(), 16);
                    // With the loop increment this skips the '{' and all eight following
                    // characters; a tag cut short by the array end or holding non-hex digits
                    // throws.
                    i += 8;
                } else if (ch == '}') {
                    currentColor = color;
                } else {
                    g.setColor(currentColor);
                    // The wrap test comes before drawing, so the overflowing glyph opens the new
                    // line.
                    if (lineWidth + this.getCharAdvance(ch) > maxWidth) {
                        cy += 16;
                        cx = x;
                        lineWidth = 0;
                    }

                    this.drawGlyph(g, ch, cx, cy);
                    cx += this.getCharAdvance(ch);
                    lineWidth += this.getCharAdvance(ch);
                }
            } else {
                cy += 16;
                cx = x;
                lineWidth = 0;
            }
        }

        return cy - y;
    }

    /**
     * Draws the whole array with '&' as the only line break, so '|' is drawn as a glyph, and '{'
     * and '}' switch between altColor and defaultColor. An outline is added unless outlineColor is
     * negative, and the height returned leaves out the last line.
     */
    public final int drawMarkupTextLoop(Graphics g, char[] chars, int maxWidth, int startX, int startY, int defaultColor, int altColor, int outlineColor) {
        int cx = startX;
        int cy = startY;
        int lineWidth = 0;
        g.setColor(defaultColor);
        int currentColor = defaultColor;

        for (char ch : chars) {
            if (ch == '&') {
                cx = startX;
                cy += 16;
                lineWidth = 0;
            } else if (ch == '{') {
                currentColor = altColor;
            } else if (ch == '}') {
                currentColor = defaultColor;
            } else {
                g.setColor(currentColor);
                if (lineWidth + this.getCharAdvance(ch) > maxWidth) {
                    cx = startX;
                    cy += 16;
                    lineWidth = 0;
                }

                if (outlineColor < 0) {
                    this.drawGlyph(g, ch, cx, cy);
                } else {
                    this.drawGlyphWithShadow(g, ch, cx, cy, currentColor, outlineColor);
                }

                cx += this.getCharAdvance(ch);
                lineWidth += this.getCharAdvance(ch);
            }
        }

        return cy - startY;
    }

    /**
     * Draws one page from index start. Returns an index when it stops at the array end, at '$' or
     * at the maxHeight limit, and cy - y once index start + length has been processed.
     */
    public final int drawMarkupText(Graphics g, char[] chars, int start, int length, int maxWidth, int maxHeight, int x, int y, int defaultColor, int altColor, int outlineColor, int spacing) {
        int currentColor = defaultColor;

        // find the color in effect at the start position
        int scan;
        // Walks back from start, including it, to the nearest brace, so a page opening inside a
        // '{' … '}' span keeps altColor; with no brace before it the default stays.
        for(scan = start; 0 <= scan; --scan) {
            char marker;
            if ((marker = chars[scan]) == '{') {
                currentColor = altColor;
                break;
            }

            if (marker == '}') {
                currentColor = defaultColor;
                break;
            }
        }

        int cx = x;
        int cy = y;
        int lineWidth = 0;
        g.setColor(defaultColor);
        length += start;

        // The bound is inclusive, so up to length + 1 characters are processed.
        for(int i = start; i <= length; ++i) {
            if (i >= chars.length) {
                return i;
            }

            char ch;
            if ((ch = chars[i]) == '&') {
                cy += 16;
                cx = x;
                lineWidth = 0;
            } else if (ch == '{') {
                currentColor = altColor;
            } else if (ch == '}') {
                currentColor = defaultColor;
            } else {
                // '$' ends the page early; its index is returned so the next page can start there.
                if (ch == '$') {
                    return i;
                }

                g.setColor(currentColor);
                if (lineWidth + this.getCharAdvance(ch) + spacing > maxWidth) {
                    cy += 16;
                    cx = x;
                    lineWidth = 0;
                }

                // Checked after wrapping and before drawing, so the first glyph whose line starts
                // below maxHeight is not drawn and its index is returned; with y 0 and maxHeight
                // 32, lines at 0, 16 and 32 draw and a glyph at 48 stops the page.
                if (cy - y > maxHeight) {
                    return i;
                }

                if (outlineColor < 0) {
                    this.drawGlyph(g, ch, cx, cy);
                } else {
                    this.drawGlyphWithShadow(g, ch, cx, cy, currentColor, outlineColor);
                }

                // spacing is added to every advance and to the wrap test, acting as extra letter
                // spacing.
                cx += this.getCharAdvance(ch) + spacing;
                lineWidth += this.getCharAdvance(ch) + spacing;
            }
        }

        return cy - y;
    }
}
