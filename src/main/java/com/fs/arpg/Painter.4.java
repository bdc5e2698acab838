/*
 * Draws the game's menu screens onto a 240x320 MIDP Graphics: the tab strip, the status header
 * with equipment slots, HP/MP bars and level/experience digits, the main option page, a scrolling
 * text page and the quest lists with their detail view. Cursor and selection fields decide which
 * rows are highlighted and which page or view is drawn. Several draw calls also advance animations
 * held in fields (spinFrame, barAnimValue, the displayed experience), so each call counts as one
 * frame. buildDescription fills detailText and the costs array for an equipment's options; none of
 * the drawing methods here read them.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {
    private GameCanvas canvasHandler;
    private int counter;
    public String[] menuLabels;
    private String[] descLines;
    boolean needsRedraw = false;
    private boolean active;
    int mode = 3;
    private char[] textBuffer;
    private int anchorY;
    private int cursorX;
    private boolean hasSelection;
    private boolean dragging;
    private int columnIndex;
    private int listCursor;
    private int columns;
    private int colIndex;
    private int colScroll;
    private Quest[] gridItems;
    private Quest[] actionButtons;
    private boolean confirmPending;
    private boolean canEquip;
    private Quest selectedItem;
    private boolean confirmVisible;
    private char[] descText;
    private char[] synthLabel;
    private char[] sellLabel;
    private char[] moneyLabel;
    private char[] hpLabel;
    private char[] mpLabel;
    private char[] levelLabel;
    private char[] expLabel;
    private char[] completeLabel;
    private char[] pendingLabel;
    private char[] idleLabel;
    private char[] hiddenNameLabel;
    char[] descriptionText;
    private char[] bagTitle;
    private char[] closeLabel;
    private char[] descChars;
    private char[] warnLabel;
    private char[] statusChars;
    private char[] emptyLabel;
    private Equipment selectedEquip;
    boolean exitRequested = false;
    private Image background;
    private Image ribbonImage;
    private Image cornerImage;
    private Image barImage;
    private Image scrollImage;
    private Image backImage;
    private Image crossImage;
    private Image panelImage;
    private Image headerImage;
    private StringTable stringTable;
    private BitmapFont textRenderer;
    private Dialog messageBox;
    /**
     * Maps each main-menu row to the label it shows; drawCurrentPage reads only the first length-1
     * entries, so with this order rows 0..5 are drawn.
     */
    private int[] tabOrder = {
        0, 1, 2, 3, 4, 5, 6
    };
    private int menuCursor = 0;
    private int lastIndex;
    private char[] firstOptionText;
    private char[] secondOptionText;
    private char[] fourthOptionText;
    private char[] fifthOptionText;
    private char[] lastOptionText;
    private char[] thirdOptionText;
    private char[] infoChars;
    private char[] hintChars;
    boolean busy;
    private int maxScroll;
    private int optionCursor;
    private char[] messageChars;
    private char[] detailText;
    private int totalCount;
    private int rowWidth;
    /**
     * Action codes kept parallel to the space-separated entries in detailText, one per entry,
     * filled by buildDescription; it must have room for three codes.
     */
    private int[] costs;
    /**
     * Labels for the seven tabs, indexed by tab number in drawTabs.
     */
    private String[] subTabNames = {
        "\u5c5e\u6027", "\u4ed9\u7075", "\u5251\u9b42", "\u80cc\u5305", "\u4efb\u52a1", "\u5730\u56fe", "\u7cfb\u7edf" };
    /**
     * Counts 0..3 and picks how many trailing characters of statusChars the waiting box shows.
     */
    private int spinFrame;
    /**
     * HP value that the white trail in drawStatusBars currently reaches; it falls towards the real
     * HP by 15 per frame.
     */
    private int barAnimValue;
    private int firstVisible;
    private int tickCount;

    private final void buildDescription(Equipment equip) {
        // Categories 7, 8 and 9 and template id 26 get no option list, so the earlier detailText
        // and costs stay as they were.
        if(equip == null) return;
        if(equip.template.category == 7 || equip.template.category == 8 ||
                equip.template.category == 9 || equip.template.id == 26) return;
        messageChars = null;
        int equipType = equip.getType();
        busy = true;
        optionCursor = 0;
        StringBuffer buf = new StringBuffer();
        int count = 0;
        // Each entry appends a string-table text and a space, and stores its action code at the
        // same index in costs.
        switch(equipType) {
        case 0:
            stringTable.append((short)54, buf);
            buf.append(' ');
            costs[count++] = 5;
            break;
        case 1:
            // Checks the template of selectedEquip, not equip, so the optional first entry follows
            // whatever selectedEquip holds at this point.
            if(!Game.player.hasItem(selectedEquip.template.id, 1)) {
                stringTable.append((short)233, buf);
                buf.append(' ');
                costs[count++] = 3;
            }
            stringTable.append((short)142, buf);
            buf.append(' ');
            costs[count++] = 7;
            break;
        case 2:
        case 3:
        case 4:
        case 5:
            stringTable.append((short)52, buf);
            buf.append(' ');
            costs[count++] = 2;
            stringTable.append((short)50, buf);
            buf.append(' ');
            costs[count++] = 0;
            break;
        case 10:
            stringTable.append((short)231, buf);
            buf.append(' ');
            costs[count++] = 6;
            break;
        default:
            break;
        }
        // This entry is always last and always present, so there is at least one entry; it gets no
        // trailing space.
        stringTable.append((short)53, buf);
        costs[count++] = 4;
        // Type 2, for example, gives entries 52, 50 and 53 with codes 2, 0 and 4, so maxScroll is
        // 3 and totalCount is 3 << 4 = 48.
        maxScroll = count;
        detailText = buf.toString().toCharArray();
        totalCount = maxScroll << 4;
        rowWidth = textRenderer.getWideCharWidth() << 1;
    }

    public final void drawTabs(Graphics g, int activeTab) {
        // All tab pages share this backdrop; activeTab values of 8 or more stop after it and draw
        // no tab strip.
        GraphicsUtil.fillBackground(g, 0);
        g.drawImage(scrollImage, 120, 32, 24);
        GraphicsUtil.drawImageRegion(g, scrollImage, 0, 0, scrollImage.getWidth(), scrollImage.getHeight(),
            2, 120, 32, 0);
        g.drawImage(ribbonImage, 0, 0, 0);
        GraphicsUtil.drawImageRegion(g, ribbonImage, 0, 0, ribbonImage.getWidth(), ribbonImage.getHeight(),
            1, 0, 320, 36);
        g.drawImage(background, 3, ribbonImage.getHeight() + 1, 0);
        if(activeTab >= 8) return;
        g.setColor(0);
        int tabLeft = 11;
        // A black strip 210 px wide sits behind the seven tabs, which start at x=11 and are spaced
        // 31 px apart.
        g.fillRect(tabLeft, 13, 210, backImage.getHeight());
        for(int i = 0; i < 7; i++) {
            // The active tab uses crossImage and one text color; the other tabs use backImage and
            // a second color.
            if(i == activeTab) {
                g.drawImage(crossImage, tabLeft, 13, 0);
                g.setColor(16580360);
            } else {
                g.drawImage(backImage, tabLeft, 13, 0);
                g.setColor(5201709);
            }
            textRenderer.drawAlignedString(g, subTabNames[i], tabLeft + 2, 17, 32);
            tabLeft += 31;
        }
    }

    private final void drawCurrentPage(Graphics g) {
        // Pages 0 and any unlisted index break out of the switch and can show the waiting box
        // below; pages 3 and 4 return early and never show it.
        switch(lastIndex) {
        case 0:
            int rowY = 60;
            // Rows are 36 px apart from y=60, and each label is centered on the 240 px width: a 60
            // px label lands at (240-60)>>1 = 90.
            for(int i = 0; i < tabOrder.length - 1; i++) {
                drawFilledRect(g, 47, rowY, 146, 28, 0);
                // The highlight appears only while needsRedraw is set, so the cursor can be hidden
                // without changing menuCursor.
                if(i == menuCursor && needsRedraw) {
                    GraphicsUtil.fillHighlightRect(g, 53, rowY + 8 - 4, 132, 19, 3276775);
                }
                g.setColor(14540766);
                char[] label;
                switch(tabOrder[i]) {
                case 0:
                    label = firstOptionText;
                    break;
                case 1:
                    label = secondOptionText;
                    break;
                case 2:
                    label = thirdOptionText;
                    break;
                case 3:
                    label = fourthOptionText;
                    break;
                case 4:
                    label = fifthOptionText;
                    break;
                case 5:
                    label = lastOptionText;
                    break;
                case 6:
                    label = lastOptionText;
                    break;
                default:
                    label = null;
                    break;
                }
                int labelWidth = textRenderer.measureChars(label);
                textRenderer.drawText(g, label, (240 - labelWidth) >> 1, rowY + 8 + 1);
                rowY += 36;
            }
            drawTitles(g, true, true);
            break;
        case 3:
            messageBox.drawRating(g, 16777215, 359906, 654687);
            drawTitles(g, false, true);
            return;
        case 4:
            // scrollable text page
            g.setClip(20, 60, 196, 210);
            g.setColor(16777215);
            // Text is drawn shifted up by anchorY inside the clip. The value returned is kept in
            // cursorX and, less 32, passed as the scroll range.
            cursorX = textRenderer.drawSpacedText(g, textBuffer, 20, 60 - anchorY, 196);
            // The clip is reset to the full 240x320 screen; without this, later drawing would be
            // cut to the text area.
            g.setClip(0, 0, 240, 320);
            textRenderer.drawScrollBar(g, 226, 60, 210, anchorY, cursorX - 32);
            drawTitles(g, false, true);
            return;
        default:
            break;
        }
        if(active) {
            // animated waiting box
            Dialog.drawPanel(g, 70, 160, 100, 24);
            g.setColor(4208452);
            // Draws all but the last three characters, plus spinFrame of them, so the last three
            // appear one more per frame and then reset after four frames.
            textRenderer.drawCenteredText(g, statusChars, 0, (statusChars.length - 3) + spinFrame, 120, 164);
            if(++spinFrame >= 4) spinFrame = 0;
        }
    }

    private static void drawDigitIcons(Graphics g, int number, Image icons, int spacing, int dummy,
            int x, int y) {
        // Shifts x right by about half the digits' width: with 3 digits and spacing 8, the shift
        // is (1*8)+(1*4) = 12.
        int count = GraphicsUtil.digitCount(number);
        GraphicsUtil.drawDigits(g, number, icons, spacing, 0,
                (x + (((count >> 1) * spacing) + ((count % 2) * (spacing >> 1)))), y);
    }

    private static void drawBeveledFrame(Graphics g, int x, int y, int w) {
        // Fills five rows in three tones across width w (top line, two middle rows, two bottom
        // rows) over the HP bar's filled part.
        g.setColor(15021625);
        g.fillRect(x, y + 1, w, 2);
        g.setColor(16762828);
        g.fillRect(x, y, w - 1, 1);
        g.setColor(12586240);
        g.fillRect(x, y + 3, w - 1, 2);
        g.fillRect(x + w - 1, y + 3, 1, 1);
    }

    private static void drawBeveledFrameShadow(Graphics g, int x, int y, int w) {
        // The same five-row bar in a second set of tones, drawn over the MP bar's filled part.
        g.setColor(14085630);
        g.fillRect(x, y, w - 1, 1);
        g.setColor(5153253);
        g.fillRect(x, y + 1, w, 2);
        g.setColor(2257092);
        g.fillRect(x, y + 3, w - 1, 2);
        g.fillRect(x, y + 3, w, 1);
    }

    public final void drawStatusBars(Graphics g, int mode, int flags) {
        g.drawImage(headerImage, 5, 0 + panelImage.getHeight() - 5, 0);
        g.drawImage(panelImage, 0, 0, 0);
        // cornerImage holds ten equal digit glyphs side by side, so one tenth of its width is the
        // step for each digit.
        int digitW = cornerImage.getWidth() / 10;
        Equipment[] equip = { Game.player.weapon, Game.player.armor, Game.player.accessory };
        for(int i = 0; i < equip.length; i++) {
            // The three slots for weapon, armor and accessory are 26 px apart from x=160; an empty
            // slot shows only its frame.
            int ix = 160 + (i * 26);
            int iy = 0 + 8;
            g.setColor(0);
            g.fillRect(ix + 2, iy, 24, 24);
            g.setColor(2560513);
            g.fillRect(ix + 2 + 3, iy + 3, 18, 18);
            g.setColor(9096386);
            g.drawRect(ix + 2 + 1, iy + 1, 21, 21);
            if(equip[i] != null) {
                equip[i].template.draw(g, ix + 4, iy + 4);
                drawDigitIcons(g, equip[i].count, cornerImage, digitW, 0,
                        ix + 19, 23);
            }
        }
        int maxHp = Game.player.maxHp;
        int maxMp = Game.player.maxMp;
        // Bar widths scale HP to 69 px and MP to 54 px: 50 of 100 HP gives 69*50/100 = 34 px.
        int hpWidth = 69 * Game.player.hp / maxHp;
        int mpWidth = 54 * Game.player.mp / maxMp;
        if(hpWidth < 0) hpWidth = 0;
        if(hpWidth > 69) hpWidth = 69;
        if(mpWidth > 54) mpWidth = 54;
        g.setColor(2106887);
        // Dark fill covers the empty part to the right of each bar's current width, so the art
        // behind shows only where the bar is full.
        g.fillRect(49 + hpWidth, 19, 69 - hpWidth, 5);
        g.fillRect(49 + mpWidth, 19 + 7, 54 - mpWidth, 5);
        // white trail that shrinks towards the current HP
        if(barAnimValue == 0) barAnimValue = Game.player.hp;
        if(barAnimValue >= Game.player.maxHp) barAnimValue = Game.player.hp;
        if(barAnimValue > Game.player.hp) {
            g.setColor(16777215);
            // The white part runs from the current HP width to the trail's width: with max 100, HP
            // 40 and trail 70 it is 48-27 = 21 px, and the next frame's trail is 55.
            g.fillRect(49 + hpWidth, 19, (69 * barAnimValue / Game.player.maxHp) - hpWidth, 5);
            barAnimValue -= 15;
            if(barAnimValue < Game.player.hp) barAnimValue = Game.player.hp;
        } else barAnimValue = Game.player.hp;
        drawBeveledFrame(g, 49, 19, hpWidth);
        drawBeveledFrameShadow(g, 49, 19 + 7, mpWidth);

        // The shown experience rises by one per call until it matches the real value, so a gain
        // counts up over several frames.
        if(Game.gameState.displayedExp < Game.player.exp) Game.gameState.displayedExp++;
        digitW = Game.gameState.digitImage.getWidth() / 10;
        drawDigitIcons(g, Game.player.getLevel(), Game.gameState.digitImage, digitW, 0, 66, 5);
        drawDigitIcons(g, Game.gameState.displayedExp, Game.gameState.digitImage, digitW, 0, 56, 41);
    }

    private void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        // Black box with an outline inset 2 px; the single black pixels cut notches near each
        // corner of the outline.
        g.fillRect(x, y, w, h);
        g.setColor(11918050);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
        g.setColor(0);
        g.fillRect(x + 6, y + 2, 1, 1);
        g.fillRect(x + 2, y + 6, 1, 1);
        g.fillRect(x + 2, y + h - 6, 1, 1);
        g.fillRect(x + 6, y + h - 2, 1, 1);
        g.fillRect(x + w - 6, y + 2, 1, 1);
        g.fillRect(x + w - 2, y + 6, 1, 1);
        g.fillRect(x + w - 2, y + h - 6, 1, 1);
        g.fillRect(x + w - 6, y + h - 2, 1, 1);
        g.setColor(1446916);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
        // barImage is placed in all four corners; the last argument, read as a Graphics anchor, is
        // 24 (RIGHT|TOP), 40 (RIGHT|BOTTOM) and 36 (LEFT|BOTTOM) for the other three.
        g.drawImage(barImage, x + 2, y + 2, 0);
        int imgW = barImage.getWidth();
        int imgH = barImage.getHeight();
        GraphicsUtil.drawImageRegion(g, barImage, 0, 0, imgW, imgH, 2, x + w - 2, y + 2, 24);
        GraphicsUtil.drawImageRegion(g, barImage, 0, 0, imgW, imgH, 3, x + w - 2, y + h - 2, 40);
        GraphicsUtil.drawImageRegion(g, barImage, 0, 0, imgW, imgH, 6, x + 2, y + h - 2, 36);
    }

    /**
     * Draws the two quest lists, or the details and rewards of the selected quest.
     */
    private final void drawListPage(Graphics g) {
        // confirmPending shows the detail view of selectedItem in place of the two lists, and
        // returns before the lists are drawn.
        if(confirmPending) {
            g.setColor(10063436);
            drawFilledRect(g, 14, 45, 213, 168, 0);
            char[] title = synthLabel;
            if(selectedItem.silent) title = descText;

            g.setColor(16736546);
            textRenderer.drawText(g, title, 28, 48);
            g.setColor(911787);
            textRenderer.drawText(g, selectedItem.name, 60, 49);
            g.setColor(16121788);
            textRenderer.drawText(g, emptyLabel, 28, 67);
            // The description gets 127 px less the height taken by selectedItem.choose(190); the
            // height it returns, added to 82, places the next block.
            int descLines = 127 - selectedItem.choose(190);
            g.setColor(16121788);
            int afterDesc = 82 + textRenderer.drawScrollableText(g, selectedItem.description, 28, 82, 190, descLines, 1);
            g.setColor(977321);
            selectedItem.draw(g, 28, afterDesc, 190);
            int ry = 232;
            drawFilledRect(g, 14, ry, 213, 67, 0);
            g.setColor(16736801);
            textRenderer.drawText(g, sellLabel, 28, 220);
            int[] rewards = selectedItem.rewards;
            // Reset for each frame and set again only if a reward of kind 2 is shown, which then
            // chooses the footer below.
            confirmVisible = false;
            ry += 6;
            int len = rewards.length;
            for(int i = 0; i < len; i++) {
                StringBuffer sb = new StringBuffer();
                // reward kind in the top byte
                switch(rewards[i] >>> 24) {
                case 0:
                    g.setColor(16304407);
                    // Kinds 0, 1 and 3 print a label, a colon and the low 16 bits of the reward
                    // value.
                    sb.append(moneyLabel).append(':').append(rewards[i] & 0xffff);
                    textRenderer.drawText(g, sb.toString().toCharArray(), 28, ry);
                    break;
                case 1:
                    g.setColor(1478399);
                    sb.append(mpLabel).append(':').append(rewards[i] & 0xffff);
                    textRenderer.drawText(g, sb.toString().toCharArray(), 28, ry);
                    break;
                case 2:
                    g.setColor(977321);
                    confirmVisible = true;
                    // Kind 2 packs the item id in bits 8..23 and the count in the low byte:
                    // 0x02001A03 gives id 0x1A = 26 and count 3.
                    short itemId = (short)(rewards[i] >> 8);
                    int qty = rewards[i] & 0xff;
                    Item item = Game.getItem(itemId);
                    // infoChars and hintChars are overwritten for each item reward, so the popup
                    // shows the last item in the list.
                    infoChars = item.name;
                    if(item.category == 1 || item.category == 2) {
                        StringBuffer statSb = new StringBuffer();
                        // Category 1 shows entry 0 of the stats that computeStats(1) returns,
                        // after levelLabel; category 2 shows entry 1, after expLabel.
                        if(item.category == 1) {
                            statSb.append(levelLabel);
                            statSb.append(new Equipment(item).computeStats(1)[0]);
                        } else {
                            statSb.append(expLabel);
                            statSb.append(new Equipment(item).computeStats(1)[1]);
                        }
                        hintChars = statSb.toString().toCharArray();
                    } else hintChars = item.description;
                    drawSquareFrame(g, 28, ry - 2, 18);
                    StringBuffer nameSb;
                    (nameSb = new StringBuffer()).append(item.name).append(" ").append("X ").append(qty);
                    item.draw(g, 30, ry);
                    textRenderer.drawText(g, nameSb.toString().toCharArray(), 30 + getSlotWidth(), ry + 3);
                    // Item rows take 4 px more than text rows (20 instead of 16) to fit the framed
                    // icon.
                    ry += 4;
                    break;
                case 3:
                    g.setColor(16304407);
                    sb.append(hpLabel).append(':').append(rewards[i] & 0xffff);
                    textRenderer.drawText(g, sb.toString().toCharArray(), 28, ry);
                    break;
                default:
                    break;
                }
                ry += 16;
            }
            // When an item reward is listed and the popup is closed, a three-label footer is
            // drawn; otherwise the standard titles are drawn.
            if(confirmVisible && !canEquip) drawLabelTriple(g, warnLabel, descChars, null);
            else drawTitles(g, false, true);
            if(canEquip) {
                // The popup is the wrapped height of hintChars at width 140 plus 28 px for the
                // name line and margins.
                drawFilledRect(g, 45, 155, 150, textRenderer.measureWrappedHeight(hintChars, 140) + 16 + 2 + 10, 0);
                StringBuffer nameSb;
                (nameSb = new StringBuffer()).append(infoChars);
                g.setColor(16313003);
                textRenderer.drawAlignedString(g, nameSb.toString(), 120, 160, Graphics.HCENTER | Graphics.TOP);

                textRenderer.drawSpacedText(g, hintChars, 50, 178, 140);
            }
            return;
        }
        drawFilledRect(g, 10, 60, 220, 95, 0);
        int qy = 64;
        // Shows four rows from colScroll, so colScroll+4 must not pass actionButtons.length, or
        // indexing fails.
        for(int i = colScroll; i < colScroll + 4; i++) {
            Quest entry = actionButtons[i];
            if(needsRedraw && hasSelection && i == colIndex) {
                drawTitleBar(g, 13, qy + 4 - 4, 203);
            }
            g.setColor(15919300);
            // Names of entries that are pending, complete or finished are shown; any other entry
            // shows hiddenNameLabel instead.
            if(entry.pending || entry.isComplete() || entry.finished) {
                if(!entry.pending && entry.isComplete()) g.setColor(16768808);
                if(entry.pending) g.setColor(6928667);
                textRenderer.drawText(g, entry.name, 23, qy + 5);
            } else {
                g.setColor(15546624);
                textRenderer.drawText(g, hiddenNameLabel, 23, qy + 5);
            }
            // State label: finished overrides all; otherwise complete, pending if pending and not
            // complete, idle if neither.
            char[] stateLabel = completeLabel;
            if(!entry.pending && !entry.isComplete()) stateLabel = idleLabel;
            if(entry.pending && !entry.isComplete()) stateLabel = pendingLabel;
            if(entry.finished) stateLabel = descriptionText;
            int labelWidth = textRenderer.measureChars(stateLabel);
            // Labels end at x=206 here and at x=203 in the second list.
            textRenderer.drawText(g, stateLabel, 218 - labelWidth - 12, qy + 5);
            qy += 22;
        }
        textRenderer.drawScrollBar(g, 220, 68, 81, colIndex, actionButtons.length);
        drawFilledRect(g, 10, 192, 220, 95, 0);
        // The second list is drawn only when gridItems is set, with the same four-row rule based
        // on columns.
        if(gridItems != null) {
            int iy = 192 + 4;
            for(int i = columns; i < columns + 4; i++) {
                Quest entry = gridItems[i];
                // The second list's highlight depends on dragging and listCursor, the first list's
                // on hasSelection and colIndex.
                if(needsRedraw && dragging && i == listCursor) {
                    drawTitleBar(g, 13, iy + 4 - 4, 203);
                }
                g.setColor(15919300);
                if(entry.pending || entry.isComplete() || entry.finished) {
                    if(!entry.pending && entry.isComplete()) g.setColor(16768808);
                    if(entry.pending) g.setColor(6928667);
                    textRenderer.drawText(g, entry.name, 23, iy + 5);
                } else {
                    g.setColor(15546624);
                    textRenderer.drawText(g, hiddenNameLabel, 23, iy + 5);
                }
                char[] stateLabel = completeLabel;
                if(!entry.isComplete()) stateLabel = pendingLabel;
                if(!entry.pending && !entry.isComplete()) stateLabel = idleLabel;
                if(entry.finished) stateLabel = descriptionText;
                int labelWidth = textRenderer.measureChars(stateLabel);
                textRenderer.drawText(g, stateLabel, 218 - labelWidth - 15, iy + 5);
                iy += 22;
            }
            textRenderer.drawScrollBar(g, 220, 200, 81, listCursor, gridItems.length);
        }
        g.setColor(16580360);
        textRenderer.drawWrappedTextLimited(g, bagTitle, 20, 43, 240, 16580360, 0);
        g.setColor(16580360);
        textRenderer.drawWrappedTextLimited(g, closeLabel, 20, 175, 240, 16580360, 0);
        // With no row selected in either list, columnIndex 0 or 1 highlights the header of the
        // first or second list.
        if(!hasSelection && !dragging && needsRedraw) {
            g.setColor(16765299);
            if(columnIndex == 0) drawTitleBar(g, 10, 38, 44);
            if(columnIndex == 1) drawTitleBar(g, 10, 170, 44);
        }
        drawLabels(g, warnLabel, descChars);
    }
}
