package com.fs.arpg;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game dialog window: message box, timed message box, yes/no confirmation
// box and selectable menu.
public final class Dialog {
    // Non-static state
    private MusicPlayer music;               // source of the volume shown by drawVolume
    private BitmapFont bigFont;
    private int state;                       // current dialog state
    private int contentWidth;                // width of text content
    private int maxLineWidth;
    private int contentHeight;               // total height in pixels
    private int selectedIndex;               // currently highlighted menu item (state 4)
    private boolean firstOptionSelected;     // (state 3) which button is highlighted
    private char[] text;                     // flat concatenated text
    private char[] titleText;
    private int[] segmentLengths;            // per-segment char lengths
    private int[] segmentColors;             // per-segment colors
    private int frameCount;                  // render frame counter
    private long startTime;                  // dialog open time (for auto-close)
    private long pendingKey;                 // digit key that closes the dialog, -1 if none
    private boolean animating;               // open animation still playing
    private int openHeight;                  // current height of the opening box

    int reserved;                            // the open prompt's tag; its owner branches on it
    int scrollOffset;                        // vertical scroll within text box

    InputListener listener;                  // callback for menu/confirm results
    private static Image cornerImage;
    private int boxX;
    private int boxY;

    private char[] volumeLabel;              // label drawn beside the volume bars

    private static Dialog instance;          // the message box shared by the menu and the scene

    public static Dialog getInstance() {
        if (instance == null) {
            instance = new Dialog();
        }
        return instance;
    }

    public Dialog() {
        state = 0;
        // pendingKey of -1 means no digit key is bound, so close() can run.
        pendingKey = -1L;
        reserved = 0;
        firstOptionSelected = true;
        animating = false;
        openHeight = 0;
        scrollOffset = 0;
        // Both singletons are fetched once here; paint and drawVolume use them on every frame.
        bigFont = BitmapFont.getInstance();
        music = MusicPlayer.getInstance();

        StringTable strings = StringTable.getInstance();
        volumeLabel = strings.getText((short) 71);
        // loaded but not kept
        strings.getText((short) 66);
        strings.getText((short) 143);

        // cornerImage is static, so each new Dialog reloads it. drawFrame needs it before it
        // can draw a corner.
        cornerImage = ImageCache.getInstance().getImage((short) 160);
    }
    /**
     * Only the first pressed key in this chain is handled per frame. Clearing keys.pending stops
     * that press from being read again.
     */
    public final void update() {
        KeyState keys = Game.scene.keys;
        if (keys.isPressed(14)) {
            handleKey(-5);
            keys.pending = 0;
        } else if (keys.isPressed(17)) {
            handleKey(-6);
            keys.pending = 0;
        } else if (keys.isPressed(18)) {
            handleKey(-7);
            keys.pending = 0;
        } else if (keys.isPressed(11)) {
            handleKey(-1);
            keys.pending = 0;
        } else if (keys.isPressed(2)) {
            handleKey('2');
            keys.pending = 0;
        } else if (keys.isPressed(5)) {
            handleKey('5');
            keys.pending = 0;
        } else if (keys.isPressed(13)) {
            handleKey(-2);
            keys.pending = 0;
        } else if (keys.isPressed(8)) {
            handleKey('8');
            keys.pending = 0;
        } else if (keys.isPressed(9)) {
            handleKey('9');
            keys.pending = 0;
        } else if (keys.isPressed(7)) {
            handleKey('7');
            keys.pending = 0;
        } else if (keys.isPressed(3)) {
            handleKey('3');
            keys.pending = 0;
        }

        // timed dialog closes after 2 seconds
        if (this.state != 2) {
            return;
        }
        // With startTime at 1000, the dialog closes on the first update at 3000 or later.
        if (GameCanvas.currentTime - this.startTime >= 2000L) {
            close();
        }
        return;
    }
    /** A key a screen hands on as it is pressed: handled now, and swallowed so update does not read it again. */
    public final void onPress(int key) {
        handleKey(key);
        KeyState.getInstance().clear();
    }

    public final boolean isActive() {
        return this.state != 0;
    }
    public final void handleKey(int key) {
        // No key is handled while the opening animation plays, so a press can't skip the box
        // before it is fully drawn.
        if (this.animating) {
            return;
        }
        switch (this.state) {
            case 1:  // message dialog
                // block closing during first 5 frames
                if (!this.animating && this.frameCount > 5
                        && (key == -5 || key == Canvas.KEY_NUM5)) {
                    close();
                }

                // a digit key matching pendingKey closes the dialog
                if (this.pendingKey >= 0L && key - Canvas.KEY_NUM0 == this.pendingKey) {
                    this.pendingKey = -1L;
                    this.state = 0;
                    this.text = null;
                    this.segmentLengths = null;
                    this.segmentColors = null;
                    if (this.listener != null) {
                        ScriptRunner runner = this.listener.getRunner();
                        if (runner != null) {
                            runner.onCallback(0, 0, null);
                        }
                    }
                }
                break;

            case 3: {  // confirmation dialog (yes/no)
                switch (key) {
                    case Canvas.KEY_NUM5:  // or center
                    case -5:
                        // close() makes no runner callback in state 3; the result goes to
                        // onConfirm or onCancel instead.
                        close();
                        if (this.listener != null) {
                            if (this.firstOptionSelected) {
                                this.listener.onConfirm();
                            } else {
                                this.listener.onCancel();
                            }
                        }
                        break;
                    case -1:
                    case -2:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM8:
                        // There are only two options, so up and down both toggle the highlight.
                        this.firstOptionSelected = !this.firstOptionSelected;
                        break;
                }
                break;
            }

            case 4: {  // menu dialog (selectable list)
                switch (key) {
                    case -2:
                    case Canvas.KEY_NUM8:
                        // Each segment is one menu row, and the index stays within 0..rows-1.
                        if (this.selectedIndex < this.segmentLengths.length - 1) {
                            this.selectedIndex++;
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (this.selectedIndex > 0) {
                            this.selectedIndex--;
                        }
                        break;
                    case Canvas.KEY_NUM5:  // or center = confirm
                    case -5: {
                        // The chosen row index goes to the runner as the callback's first
                        // argument.
                        this.state = 0;
                        this.text = null;
                        this.segmentLengths = null;
                        this.segmentColors = null;
                        if (this.listener != null) {
                            ScriptRunner runner = this.listener.getRunner();
                            if (runner != null) {
                                runner.onCallback(this.selectedIndex, 0, null);
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }

    }
    public final void paint(Graphics g) {
        if (this.state == 0) {
            return;
        }
        switch (this.state) {
            case 2:  // timed dialog
            case 1: {  // message dialog
                this.frameCount++;
                // center text on screen
                int textX = (240 - this.contentWidth) >> 1;
                int textY = (320 - this.contentHeight) >> 1;
                int boxX = textX - 11;
                int boxY = textY - 7;
                int boxW = 22 + this.contentWidth;
                int boxH = 14 + this.contentHeight;
                if (this.animating) {
                    // open animation: box grows from its vertical center
                    drawFrame(g, boxX, boxY - this.scrollOffset + ((boxH - this.openHeight) >> 1), boxW, this.openHeight);
                    this.openHeight += 20;
                    if (this.openHeight >= boxH) {
                        this.animating = false;
                        // openHeight goes back to 5 so the next open starts from the same small
                        // height.
                        this.openHeight = 5;
                    }
                } else {
                    // paint box + scrolling text
                    drawFrame(g, boxX, boxY - this.scrollOffset, boxW, boxH);
                    this.bigFont.drawMarkupTextLoop(g, this.text, this.contentWidth,
                            textX, (textY + 2) - this.scrollOffset,
                            0xFFFFFF, 0x62E5FF, -1);
                }
                return;
            }

            case 3: {  // confirmation dialog
                int textX = (240 - this.contentWidth) >> 1;
                // 32 px is kept for the two 16 px option rows below the text.
                int textY = (320 - this.contentHeight - 32) >> 1;
                int boxX = textX - 11;
                int boxY = textY - 7;
                int boxW = 22 + this.contentWidth;
                int boxH = 14 + this.contentHeight + 32 + 2;
                if (this.animating) {
                    // open animation: box grows from its vertical center
                    this.paintSlideIn(g, boxX, boxY, boxW, boxH);
                } else {
                    // draw panel with border
                    drawPanel(g, boxX, boxY, boxW, boxH);
                    this.bigFont.drawMarkupTextLoop(g, this.text, this.contentWidth,
                            textX, (textY + 2) - this.scrollOffset,
                            0xF8DC33, 0xD1010E, 0x3C2A1E);

                    // two option buttons below text
                    g.setColor(0xF8DD36);
                    int btnY = textY + this.contentHeight;
                    int btnW = this.contentWidth + 16;

                    // highlight for first option (Yes)
                    if (this.firstOptionSelected) {
                        g.setColor(0x261F31);
                        g.fillRect(boxX + 5, btnY, btnW - 4, 16);
                        g.setColor(0xED5C0B);
                    }

                    // Each option label is one glyph, centred horizontally on the screen.
                    int charW = this.bigFont.getCharAdvance('\u662f');
                    this.bigFont.drawGlyph(g, '\u662f', (240 - charW) >> 1, btnY + 1);
                    g.setColor(0xF8DD36);

                    // second option (No)
                    btnY += 16;
                    if (!this.firstOptionSelected) {
                        g.setColor(0x261F31);
                        g.fillRect(boxX + 5, btnY, btnW - 4, 16);
                        g.setColor(0xED5C0B);
                    }

                    charW = this.bigFont.getCharAdvance('\u5426');
                    this.bigFont.drawGlyph(g, '\u5426', (240 - charW) >> 1, btnY + 1);
                }
                return;
            }

            case 4: {  // menu dialog with title and option rows
                int itemX = (240 - this.maxLineWidth) >> 1;
                // The title y comes from the boxY field set in showMenu. itemX centres the items
                // by maxLineWidth.
                int rowY = this.boxY + 7;  // relative y
                int boxW = 22 + this.contentWidth;
                int boxH = 14 + this.contentHeight;
                if (this.animating) {
                    this.paintSlideIn(g, this.boxX, this.boxY, boxW, boxH);
                } else {
                    drawPanel(g, this.boxX, this.boxY, boxW, boxH);
                    int textPos = 0;  // text char position (cumulative)
                    g.setColor(0xF8DB35);

                    // draw title
                    int titleX = 120 - (this.contentWidth >> 1);
                    // The title may wrap, so later rows are shifted by the height it returns.
                    int dy = this.bigFont.drawMarkupTextLoop(g, this.titleText, this.contentWidth,
                            titleX, rowY, 0xF8DB35, 0xF8382F, 0x3C2A20);
                    rowY += dy;
                    rowY += 16;  // spacing after title

                    // draw each menu item
                    int itemCount = this.segmentLengths.length;
                    for (int i = 0; i < itemCount; i++) {
                        int segLen = this.segmentLengths[i];
                        // & 0xFFFF extracts low 16 bits (char count)
                        int charCount = segLen & 0xFFFF;
                        int textColor;
                        if (i == this.selectedIndex) {
                            // highlighted row
                            g.setColor(0x261F31);
                            g.fillRect(titleX - 3, rowY - 2, this.contentWidth + 6, 16);
                            textColor = 0xEB5F0A;
                        } else {
                            textColor = 0xFBDC36;
                        }
                        // note: itemX uses maxLineWidth, not contentWidth
                        this.bigFont.drawMarkedText(g, this.text, textPos, charCount, itemX, rowY, textColor, 0xF8382F);
                        // textPos is the offset of the next row in the flat text array.
                        textPos += charCount;
                        rowY += 16;  // next row
                    }
                }
                return;
            }
        }

    }
    public final void showText(char[] text) {
        this.frameCount = 0;
        this.state = 1;
        // The color argument is not read; setText always stores white.
        this.setText(text, 0xFFFFFF);
        this.pendingKey = -1L;
    }
    public final void showString(String text) {
        this.showText(text.toCharArray());
    }
    public final void showTextWithKey(char[] text, long key) {
        this.showText(text);
        this.pendingKey = key;
    }
    private void setText(char[] text, int color) {
        // Every new text restarts the grow-in animation from 5 px.
        this.openHeight = 5;
        this.animating = true;
        this.text = text;
        this.segmentLengths = new int[1];
        // Plain text is one segment covering the whole array.
        this.segmentLengths[0] = text.length;
        this.segmentColors = new int[1];
        this.segmentColors[0] = 0xFFFFFF;
        this.layoutText();
        this.startTime = GameCanvas.currentTime;
    }
    /**
     * '&' is a line break. A line also wraps when it would pass 213 px, and each line adds 16 px.
     * Empty text gives a size of 0x0.
     */
    private void layoutText() {
        this.contentHeight = 0;
        this.contentWidth = 0;
        this.scrollOffset = 0;
        int lineWidth = 0;
        int textLen = this.text.length;
        for (int i = 0; i < textLen; i++) {
            char c = this.text[i];
            if (c == '&') {
                this.contentHeight += 16;
                if (this.contentWidth < lineWidth) {
                    this.contentWidth = lineWidth;
                }
                lineWidth = 0;
            } else {
                int charWidth;
                charWidth = this.bigFont.getCharAdvance(c);
                // After a wrap, contentWidth is pinned at 213 because the line was full.
                if (lineWidth + charWidth > 213) {
                    this.contentWidth = 213;
                    this.contentHeight += 16;
                    lineWidth = charWidth;
                } else {
                    lineWidth += charWidth;
                }
            }
        }

        // Counts the last line when the text does not end with '&'.
        if (lineWidth > 0) {
            this.contentHeight += 16;
        }
        if (this.contentWidth < lineWidth) {
            this.contentWidth = lineWidth;
        }
    }
    public final void showTimedText(char[] text) {
        this.state = 2;
        this.setText(text, 0xFFFFFF);
        // The timer restarts here, though setText already set it.
        this.startTime = GameCanvas.currentTime;
    }
    /**
     * Types 1 to 5 are equipment and get an effect description. Other items get four colored
     * segments.
     */
    public final void showItemInfo(boolean equipped, Item item, int quality, int count) {
        this.startTime = GameCanvas.currentTime;
        this.state = 1;
        Equipment equip;
        switch (item.type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                // This branch never sets segmentLengths or segmentColors, so they keep the values
                // from the previous dialog.
                equip = new Equipment(item);
                StringBuffer buf = new StringBuffer();
                int labelId = equipped ? 24 : 25;
                char[] label = StringTable.getInstance().getText((short) labelId);
                buf.append(label);
                buf.append(" {");
                buf.append(item.name);
                buf.append("}\uff0c");  // closing brace and fullwidth comma
                buf.append(equip.getDescription());
                this.text = buf.toString().toCharArray();
                this.layoutText();
                break;
            }
            default: {
                this.segmentLengths = new int[4];
                this.segmentColors = new int[4];
                StringBuffer buf = new StringBuffer();
                int labelId = equipped ? 24 : 25;
                char[] label = StringTable.getInstance().getText((short) labelId);
                buf.append(label);
                this.segmentLengths[0] = buf.length();
                this.segmentColors[0] = 0x73E2F5;  // label color

                buf.append(' ');
                buf.append(count);
                buf.append(' ');
                // Segment 1 is the space, the count and the space after the label.
                this.segmentLengths[1] = buf.length() - this.segmentLengths[0];
                this.segmentColors[1] = 0xFF0000;  // red for count

                buf.append("{");
                buf.append(item.name);
                buf.append("}");
                // Segment 2 counts the name only, not the braces around it.
                this.segmentLengths[2] = item.name.length;
                this.segmentColors[2] = Equipment.getQualityColor(quality);

                if (Equipment.isWeaponType(item.id)) {
                    buf.append("&");
                    buf.append(item.description);
                    buf.append("&\u7269\u54c1\u5df2\u81ea\u52a8\u4f7f\u7528");
                    // segmentLengths[3] starts at 0 from new int[4], so it becomes 9.
                    this.segmentLengths[3] += 9;  // notice text and separators
                } else if (equipped) {
                    buf.append('&');
                    this.segmentLengths[3] = 0;
                    char[] extra = item.description;
                    buf.append(extra);
                    int eLen = extra.length;
                    // The extra text plus its '&' separator.
                    this.segmentLengths[3] += eLen + 1;
                }

                this.segmentColors[3] = 0xFFFFFF;
                String result = buf.toString();
                this.text = result.toCharArray();
                break;
            }
        }

        this.layoutText();
        this.animating = true;
        this.openHeight = 5;
    }
    public final void showConfirm(char[] text) {
        this.state = 3;
        this.firstOptionSelected = true;
        this.setText(text, 0xFFFFFF);
    }
    public final void showMenu(char[] text, char[] title, int[] segLens) {
        this.selectedIndex = 0;
        this.titleText = title;
        this.state = 4;
        this.text = text;
        this.segmentLengths = segLens;

        // measure title
        this.contentWidth = this.bigFont.measureCharRange(this.titleText, 0, this.titleText.length);
        if (this.contentWidth > 210) {
            this.contentWidth = 210;
            this.contentHeight = this.bigFont.measureWrappedHeight(this.titleText, this.contentWidth);
        } else {
            this.contentHeight = 16;
        }

        // measure each option row and pack width into upper 16 bits
        this.maxLineWidth = 0;
        int textPos = 0;
        int count = segLens.length;
        for (int i = 0; i < count; i++) {
            int segLen = segLens[i];
            int measuredWidth;
            measuredWidth = this.bigFont.measureCharRange(text, textPos, segLen);
            if (measuredWidth > this.contentWidth) {
                this.contentWidth = measuredWidth;
            }
            if (measuredWidth > this.maxLineWidth) {
                this.maxLineWidth = measuredWidth;
            }
            this.contentHeight += 16;
            textPos += segLen;
            // This changes the caller's array. Each entry then holds its width in the upper 16
            // bits, and paint masks it back to the char count.
            segLens[i] = segLens[i] | (measuredWidth << 16);
        }

        this.animating = true;
        this.openHeight = 5;

        // box position: centered
        int outerW = 22 + this.contentWidth;
        int outerH = 14 + this.contentHeight;
        this.boxX = (240 - outerW) >> 1;
        this.boxY = (320 - outerH) >> 1;
    }
    private final void paintSlideIn(Graphics g, int x, int y, int w, int h) {
        if (this.animating) {
            int growH = this.openHeight;
            drawPanel(g, x, y + ((h - growH) >> 1), w, growH);
            this.openHeight += 20;
            // The box is drawn at the animated height until it reaches h, then the full panel
            // takes over.
            if (this.openHeight >= h) {
                this.animating = false;
                this.openHeight = 5;
            }
        }
        return;
    }
    /**
     * Draws a framed box with nested borders and an image on each corner.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x7F7568);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x, y, w - 1, h - 1); // outer border
        g.setColor(0xA5C2CA);
        g.drawRect(x + 1, y + 1, w - 3, h - 3); // 1px inset
        g.setColor(0);
        g.drawRect(x + 2, y + 2, w - 5, h - 5); // 2px inset
        g.setColor(0xB5DAE2);
        g.drawRect(x + 3, y + 3, w - 7, h - 7); // 3px inset
        g.setColor(0);
        g.drawRect(x + 4, y + 4, w - 9, h - 9); // 4px inset
        // The corner image's width and height are used as the source region for every drawRegion
        // call.
        int cornerW = cornerImage.getWidth();
        int cornerH = cornerImage.getHeight();

        // 4 corner pieces
        g.drawImage(cornerImage, x - 1, y - 1, 0); // TL
        // The other corners reuse the top-left image with transforms 2, 1 and 3. The anchors place
        // each one on the matching outer corner.
        GraphicsUtil.drawRegion(g, cornerImage, 0, 0, cornerW, cornerH, 2, x + w + 1, y - 1, 0x18); // TR
        GraphicsUtil.drawRegion(g, cornerImage, 0, 0, cornerW, cornerH, 1, x - 1, y + h + 1, 0x24); // BL
        GraphicsUtil.drawRegion(g, cornerImage, 0, 0, cornerW, cornerH, 3, x + w + 1, y + h + 1, 0x28); // BR
    }
    /**
     * Draws the same box as drawFrame.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        drawFrame(g, x, y, w, h);
    }

    public final void close() {
        if (this.pendingKey >= 0L) {
            return;  // stays open until the matching digit key is pressed
        }

        this.text = null;
        this.segmentLengths = null;
        this.segmentColors = null;
        int prevState = this.state;
        this.state = 0;

        if (prevState != 3) {
            if (this.listener == null) {
                return;
            }
            ScriptRunner runner = this.listener.getRunner();
            if (runner != null) {
                runner.onCallback(0, 0, null);
            }
        }
    }
    /**
     * Draws the volume label and five bars of growing height; bars up to
     * the current volume (MusicPlayer.volume) are filled.
     */
    public final void drawVolume(Graphics g, int labelColor, int unselectedBarColor, int selectedBarColor) {
        // Draw label
        g.setColor(labelColor);
        this.bigFont.drawText(g, this.volumeLabel, 72, 149);

        // 5 volume bars (tier 1-5)
        int barX = 102;
        int volume = this.music.volume;
        // Bars are 10, 13, 16, 19 and 22 px tall, sit on y=160 and start 13 px apart. Tiers up to
        // the volume are filled.
        for (int tier = 1, barH = 10; tier <= 5; tier++) {
            // Draw the bar's outline (empty)
            g.setColor(unselectedBarColor);
            g.drawRect(barX, 160 - barH, 10, barH);

            // If this tier is within the volume, fill the bar
            if (tier <= volume) {
                g.setColor(selectedBarColor);
                // The fill sits 1 px inside the outline on every side.
                g.fillRect(barX + 1, (160 - barH) + 1, 8, barH - 2);
            }

            // Move to the next bar
            barH += 3;  // Increase bar height for the next one
            barX += 13;  // Move to the next bar horizontally
        }
    }
}
