/*
 * Draws three game screens on a 240x320 Graphics: the item grid with category tabs, enhancement
 * materials and a recipe cost panel; a minimap of linked nodes; and an achievement list. Each
 * screen reads state held in the class's fields (selection and scroll indexes, images, the
 * BitmapFont textRenderer) and player data from Game, then ends with drawTitles. loadRecipe must
 * run before the last category of the item screen is drawn, because it fills the result,
 * ingredient and cost fields that the recipe panel reads.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {

    private Tickable canvasHandler;
    private int selectedIndex;
    /**
     * In the item screen, true draws the chosen category tab raised and allows the grid cursor; in
     * the minimap it switches drawTitles' first argument to false.
     */
    boolean needsRedraw = false;
    int selectedActionIndex = 3;
    /**
     * Row offset of the 9-column item grid; the first visible slot is scrollOffset * 9.
     */
    private int scrollOffset;
    private char[] textBuffer;
    private int columns;
    private int colIndex;
    private Entry[] entries;
    private Entry currentEntry;
    private char[] captionText;
    private char[] enhanceTitle;
    private char[] hintText2;
    private char[] extraText;
    char[] descriptionText;
    private Equipment[] enhanceItems;
    private Equipment selectedEquip;
    private boolean dragging2;
    private boolean enhanceOpen;
    private boolean awakenPending;
    private int batchIndex;
    /**
     * The last entry is the crafting tab and shows the recipe panel; index 0 shows the five
     * enhancement material slots; index 2 picks a different drawTitles call.
     */
    private String[] categoryNames = {"装备", "物品", "材料", "秘籍", "藏宝图", "合成"};
    private int itemPage;
    /**
     * When true, the minimap marks the node whose id equals costG with iconChest.
     */
    boolean exitRequested = false;
    private Image bgImage;
    private Image iconCoin;
    private Image cornerImage;
    private Image iconExp;
    private Image badgeImage;
    private Image backImage;
    private Image crossImage;
    private Image combineIcon;
    private Image borderImage;
    private Image iconChest;
    private BitmapFont textRenderer;
    private int categoryIndex2;
    private int selectedIndex2;
    private StringBuffer descriptionBuffer = new StringBuffer();
    boolean busy;
    private char[] detailText;
    /**
     * Node ids, parallel to minimapW and minimapH (node centre x and y in map space) and charTable
     * (node labels).
     */
    short[] minimapX;
    char[][] charTable;
    private short[] minimapW;
    private short[] minimapH;
    /**
     * costA and costB are the node box width and height, costC and costD the map scroll offset
     * subtracted from every coordinate, and costG the node id that gets the chest marker.
     */
    private int costA;
    private int costB;
    private int costC;
    private int costD;
    private int costG;
    /**
     * All five entries are read without a null check, so each must be set before the item screen
     * draws category 0.
     */
    private Equipment[] enhanceList = new Equipment[5];
    private int needSpirit;
    private int needCoin;
    private Equipment resultItem;
    private Equipment recipeItem;
    /**
     * ingredients, bonusValues and ingredientHave are parallel arrays of this length, all built
     * together in loadRecipe.
     */
    private int ingredientCount;
    private Equipment[] ingredients;
    private int[] bonusValues;
    private int[] ingredientHave;
    /**
     * Scales every cost in the recipe panel; it is the amount shown between the arrows while
     * awakenPending is set.
     */
    private int costMultiplier = 1;
    /**
     * Minimap edges: blockX and blockY hold start and end node indexes, blockKind the shape of
     * each link.
     */
    private short[] blockX;
    private short[] blockY;
    private byte[] blockKind;
    private char[] titleChars = "个人成就".toCharArray();
    private String[] tabLabels = {"综合", "关卡", "物品", "辉煌"};
    private int achievementTab;
    private int achievementScroll;
    private int selectedAchievement;
    /**
     * Built when the object is created, while achievementTab still holds its default 0; its
     * entries index Achievements' titles and descriptions.
     */
    private int[] expTable = Achievements.getInstance().forTab(achievementTab);
    private int counter;

    /**
     * Draws a horizontal rule at the top and bottom of a strip as tall as iconExp, with iconExp at
     * the left end and a copy through Util.drawRegion with transform 2 anchored at its top right
     * corner (anchor 24) at x + w.
     */
    private void drawTitleBar(Graphics g, int x, int y, int w) {
        int h = iconExp.getHeight();
        g.setColor(3276775);
        g.drawLine(x, y, x + w - 1, y);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        g.drawImage(iconExp, x, y, 0);
        Util.drawRegion(g, iconExp, 0, 0, iconExp.getWidth(), h, 2, x + w, y,
                24);
    }

    /**
     * Only y and the last two colours change the result: a black 129x20 band from x = 7, an
     * outline in color2 inset by two pixels and an inner fill in color3.
     */
    private static void drawTabBox(Graphics g, int x, int y, int w, int h,
            int color1, int color2, int color3) {
        g.setColor(0);
        g.fillRect(7, y, 12 + 117, 20);
        g.setColor(color2);
        g.drawRect(9, y + 2, 11 + 113, 15);
        g.setColor(color3);
        g.fillRect(10, y + 3, 10 + 112, 13);
    }

    /**
     * Fills a dark area one pixel larger than w by h and outlines it one pixel in; for w = 21 the
     * fill is 22 wide and the outline spans x + 1 to x + 20.
     */
    private static void drawBox2(Graphics g, int x, int y, int w, int h) {
        g.setColor(1446916);
        g.fillRect(x, y, w + 1, h + 1);
        g.setColor(9096386);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * Tabs are laid out right to left from x = 190, 36 pixels apart, so with six categories the
     * last sits at 190 and index 0 at 10. The chosen tab is skipped and its x kept in n, then
     * drawn after the loop as a larger 40x18 box so it overlaps its neighbours.
     */
    private final void drawCraftScreen(Graphics g) {
        int x = 120 + 70;
        int n = 0;
        int len = this.categoryNames.length;
        for (int i = 0; i < len; i++) {
            if (!needsRedraw || len - i - 1 != this.categoryIndex2) {
                drawBox2(g, x, 41, 38, 15);
                textRenderer.drawAlignedString(g,
                        this.categoryNames[len - i - 1], x + 19 + 1, 44, 17);
            } else {
                n = x;
            }
            x -= 36;

        }
        if (needsRedraw) {
            x = n;
            drawBox2(g, x, 38, 40, 18);
            g.setColor(16580360);
            textRenderer.drawAlignedString(g,
                    this.categoryNames[this.categoryIndex2],
                    x + 20 + 1, 41, 17);
        }
        drawFilledRect(g, 10, 55, 221, 82, 0);
        int n2 = 0;
        int n3 = 0;
        // Three rows of nine 21-pixel slots on a 23-pixel pitch from (15, 63); with scrollOffset 2
        // the first visible slot is 18.
        int slot = this.scrollOffset * 9 + 0;
        // Treats cornerImage as ten equal-width digit cells; w2 is one cell's width, passed to
        // Util.drawNumber.
        int w2 = this.cornerImage.getWidth() / 10;
        for (int k = 0; k < 3; k++) {
            for (int j = 0; j < 9; j++) {
                int n4 = 15 + j * 23;
                int n5 = 63 + k * 23;
                drawBox2(g, n4, n5, 21, 21);
                if (this.enhanceItems != null
                        && slot < this.enhanceItems.length) {
                    Equipment equip;
                    (equip = this.enhanceItems[slot]).template.draw(g, n4 + 3, n5 + 3);
                    // mark the item that is currently worn in its slot
                    if (equip.template.isEquippable()
                            && Game.player.equipped[equip.template.slot - 1] != null
                            && Game.player.equipped[equip.template.slot - 1].template.id == equip.template.id) {
                        g.drawImage(this.badgeImage, n4 + 21 - 2, n5 + 21 - 2,
                                40);
                    }
                    // Stack counts are shown only for items where isGem() is true, in the first
                    // three categories. The black backing is one glyph width plus one pixel per
                    // digit, right aligned at n4 + 19; with 5-pixel glyphs a count of 123 gets an
                    // 18-pixel backing.
                    if (equip.isGem() && this.categoryIndex2 < 3) {
                        int digits = Util.digitCount(equip.count);
                        int length = (this.cornerImage.getWidth() / 10 + 1) * digits;
                        g.setColor(0);
                        g.fillRect(n4 + 19 - length, n5 + 12, length,
                                this.cornerImage.getHeight() + 2);
                        Util.drawNumber(g, equip.count,
                                this.cornerImage, w2, 0, n4 + 19, n5 + 13);
                    }
                }
                // The cursor needs focus, no drag, a matching slot and no pending quantity prompt;
                // its position goes to n2 and n3 for the detail popup.
                if (this.needsRedraw && !this.dragging2
                        && slot == this.selectedIndex2 && !this.awakenPending) {
                    n2 = n4;
                    n3 = n5;
                    g.drawImage(this.iconExp, n4, n5, 0);
                    Util.drawRegion(g, this.iconExp, 0, 0,
                            this.iconExp.getWidth(), this.iconExp.getHeight(), 2, n4
                                    + this.iconExp.getWidth(), n5, 0);
                }
                slot++;
            }
        }
        drawCoinBar(g, 120, 300);
        if (this.enhanceItems != null) {
            textRenderer.drawScrollBar(g, 223, 62, 70, this.selectedIndex2, this.enhanceItems.length);
        }
        // Detail panel placement: y 190 and height 102 under the material row for category 0, y
        // 220 and height 73 under the recipe panel for the last category, and y 145 and height 148
        // right under the grid otherwise.
        int n12 = 190;
        int n13 = 102;
        if (this.categoryIndex2 == len - 1) {
            n12 = 190 + 30;
            n13 = 102 - 29;
        } else if (this.categoryIndex2 != 0) {
            n12 = 190 - 45;
            n13 = 102 + 46;
        }
        if (this.categoryIndex2 == 0) {
            int n14 = 56;
            for (int m = 0; m < 5; m++) {
                drawBox2(g, n14, 147, 21, 21);
                int n15 = 0;
                if (this.enhanceList[m].count > 0) {
                    this.enhanceList[m].template.draw(g, n14 + 2, 149);
                    // Backing width is for one or two digits; counts of 100 or more still get a
                    // two-digit backing.
                    n15 = this.enhanceList[m].count / 10 > 0 ? 2 : 1;
                    int n17 = (this.cornerImage.getWidth() / 10 + 1) * n15;
                    g.setColor(0);
                    g.fillRect(n14 + 20 - n17, 160, n17,
                            this.cornerImage.getHeight() + 2);
                    Util.drawNumber(g, this.enhanceList[m].count, this.cornerImage, w2, 0,
                            n14 + 20, 161);
                }
                // While the material row is open, batchIndex picks the slot that gets the iconExp
                // cursor.
                if (this.enhanceOpen && m == this.batchIndex) {
                    g.drawImage(this.iconExp, n14, 147, 0);
                    Util.drawRegion(g, this.iconExp, 0, 0, this.iconExp.getWidth(), this.iconExp.getHeight(), 2, n14
                                    + this.iconExp.getWidth(), 147, 0);
                }
                n14 += 27;
            }
            textRenderer.drawAlignedColoredString(g, "可选强化的材料", 120, 173, 17, 16777215, 0);
        }
        // Each recipe line reads name, amount held, "/", amount needed, where needed is
        // bonusValues times costMultiplier. With bonusValues 3 and multiplier 2 the need is 6, and
        // holding 5 draws the held amount in red.
        if (this.categoryIndex2 == len - 1) {
            drawPanel(g, 105, 138, 125, 80);
            int y = 145;
            int x2 = 112;
            Graphics g2 = g;
            Painter this2 = this;
            for (int i2 = 0; i2 < this2.ingredientCount; i2++) {
                int n24 = this2.bonusValues[i2] * this2.costMultiplier;
                {
                    g2.setColor(16777215);
                    this2.textRenderer.drawAlignedChars(g2,
                            this2.ingredients[i2].template.name, x2, y, 0);
                }
                int n22 = x2
                        + (this2.textRenderer.measureChars(this2.ingredients[i2].template.name) + 5);
                if (n24 > this2.ingredientHave[i2]) {
                    g2.setColor(16711680);
                } else {
                    g2.setColor(16777215);
                }
                this2.textRenderer.drawNumberAtRow(g2, this2.ingredientHave[i2],
                        n22, y);
                n22 += this2.textRenderer.measureString(new StringBuffer().append(
                        this2.ingredientHave[i2]).append("").toString()) - 2;
                g2.setColor(16777215);
                this2.textRenderer.drawAlignedString(g2, "/", n22, y, 0);
                n22 += this2.textRenderer.getCharAdvance('/');
                this2.textRenderer.drawNumberAtRow(g2, n24, n22, y);
                y += 14;

            }
            g2.setColor(16777215);
            // The spirit line shows only when the recipe has a spirit cost. The test is strict, so
            // holding exactly the cost draws the held amount in red.
            if (this2.needSpirit > 0) {
                this2.textRenderer.drawAlignedChars(g2, "千魂".toCharArray(), x2, y, 0);
                int n26 = x2
                        + (this2.textRenderer.measureChars("千魂".toCharArray()) + 5);
                int spiritCost = this2.needSpirit * this2.costMultiplier;
                if (Game.player.spirit > spiritCost) {
                    g2.setColor(16777215);
                } else {
                    g2.setColor(16711680);
                }
                this2.textRenderer.drawNumberAtRow(g2, Game.player.spirit, n26, y);
                n26 += (this2.textRenderer.measureString(new StringBuffer().append(
                        Game.player.spirit).append("").toString()) - 2);
                g2.setColor(16777215);
                this2.textRenderer.drawAlignedString(g2, "/", n26, y, 0);
                n26 += this2.textRenderer.getCharAdvance('/');
                this2.textRenderer.drawNumberAtRow(g2, spiritCost, n26, y);
                y += 14;
            }
            // The coin line needs a result with template id 26 and a non-zero needCoin, which
            // loadRecipe sets only for recipe item id 38.
            if (this2.resultItem != null
                    && this2.resultItem.template.id == 26
                    && this2.needCoin > 0) {
                this2.textRenderer.drawAlignedChars(g2, "金钱".toCharArray(), x2, y, 0);
                int offsetX = 112 + (this2.textRenderer.measureChars("金钱".toCharArray()) + 5);
                int needCoin = this2.needCoin * this2.costMultiplier;
                if (Game.player.getMoney() > needCoin) {
                    g2.setColor(16777215);
                } else {
                    g2.setColor(16711680);
                }
                this2.textRenderer.drawNumberAtRow(g2, Game.player.getMoney(), offsetX, y);
                offsetX += (this2.textRenderer.measureString(new StringBuffer().append(Game.player.getMoney()).append("").toString()) - 7);
                g2.setColor(16777215);
                this2.textRenderer.drawAlignedString(g2, "/", offsetX, y, 0);
                offsetX += this2.textRenderer.getCharAdvance('/');
                this2.textRenderer.drawNumberAtRow(g2, needCoin, offsetX, y);
            }
            // Frame for the result item, whose icon is drawn inside it at (41, 161), with the "合成"
            // label above it.
            drawSquareFrame(g, 120 - 82, 148 + 10, 22);
            if (this.resultItem != null) {
                this.resultItem.template.draw(g, 41, 161);
            }
            g.setColor(16777215);
            textRenderer.drawAlignedColoredString(g, "合成", 49,
                    148 + 10, 33, 16777215, 0);
            // Quantity prompt: costMultiplier is shown between combineIcon, anchored by its top
            // right at x 31 (anchor 24), and a copy drawn with transform 2 at x 67.
            if (this.awakenPending) {
                drawPanel(g, 33, 188, 32, 15);
                g.setColor(16777215);
                textRenderer.drawNumberAtBottom(g, this.costMultiplier,
                        49, 190);
                final Image combineIcon = this.combineIcon;
                g.drawImage(combineIcon, 31, 192, 24);
                Util.drawRegion(g, combineIcon, 0, 0,
                        combineIcon.getWidth(), combineIcon.getHeight(), 2, 67, 192,
                        0);
            }
        }
        // With nothing selected only an empty panel is drawn; otherwise the item's details fill
        // the same area.
        if (this.selectedEquip == null) {
            drawPanel(g, 10, n12, 219, n13);
            drawTitles(g, true, true);
        } else {
            drawItemDetail(g, this.selectedEquip, 10, n12, 219,
                    n13);
            if (this.needsRedraw) {
                if (busy) {
                    // n2 and n3 keep 0 unless the cursor was drawn this frame, so the popup then
                    // sits near the top left corner.
                    drawTextBox(g, detailText, n2
                            + 15, n3 + 8);
                }
            }
            if (this.categoryIndex2 == 2) {
                this.drawTitles(g, false, true);
            } else {
                this.drawTitles(g, true, true);
            }
        }
    }

    // Recipe data: result id, an unused value, spirit cost, ingredient count,
    // then an (id, amount) pair for each ingredient.
    private void loadRecipe(Equipment item) {
        int i = 0;
        this.recipeItem = item;
        // Tokens are parsed in order. For "50 0 10 2 7 3 9 1" the result id is 50, the spirit cost
        // 10, and the two ingredients are id 7 with amount 3 and id 9 with amount 1. Too few
        // tokens throw ArrayIndexOutOfBoundsException; a token that is not a number throws
        // NumberFormatException.
        String as[] = Util.split(item.describeEffects(), ' ');
        this.resultItem = new Equipment((short) Integer
                .parseInt(as[i++]));
        // Parsed only to move past the second value; the result is dropped.
        Integer.parseInt(as[i++]);
        this.needSpirit = Integer.parseInt(as[i++]);
        this.ingredientCount = Integer.parseInt(as[i++]);
        // The coin cost depends on the recipe item's id, not on the recipe text.
        this.needCoin = (item.template.id == 38) ? 5000 : 0;
        this.ingredients = new Equipment[this.ingredientCount];
        this.bonusValues = new int[this.ingredientCount];
        this.ingredientHave = new int[this.ingredientCount];
        for (int k = 0; k < this.ingredientCount; k++) {
            short l;
            this.ingredients[k] = new Equipment(l = (short) Integer
                    .parseInt(as[i++]));
            // The short cast wraps amounts outside the short range before they are stored.
            this.bonusValues[k] = (short) Integer.parseInt(as[i++]);
            // Held amounts are read once here and not again when drawing, so this must run again
            // after the inventory changes for the red and white colours to match.
            this.ingredientHave[k] = (short) Game.player.countItem(l);
        }
    }

    private final void drawMapGraph(Graphics g) {
        // Clips to the 240x240 map area starting at y 45; every map y is moved down 45 to match.
        g.setClip(0, 45, 240, 240);
        g.setColor(10060647);
        int n = this.blockX.length;
        for (int edge = 0; edge < n; edge++) {
            final short start = this.blockX[edge];
            final short end = this.blockY[edge];
            final int x0 = this.minimapW[start] - this.costC;
            final int y0 = this.minimapH[start] - this.costD + 45;
            final int x1 = this.minimapW[end] - this.costC;
            final int y1 = this.minimapH[end] - this.costD + 45;
            // 0: straight link, 1 and 2: right-angled links bending at either end
            switch (this.blockKind[edge]) {
                case 0:
                    g.drawLine(x0, y0, x1, y1);
                    continue;
                case 1:
                    if (y0 >= y1) {
                        g.drawLine(x0, y0, x0, y1);
                        g.drawLine(x0, y1, x1, y1);
                        continue;
                    }
                    break;
                case 2:
                    if (y0 < y1) {
                        g.drawLine(x0, y0, x0, y1);
                        g.drawLine(x0, y1, x1, y1);
                        continue;
                    }
                    break;
                default:
                    continue;
            }
            g.drawLine(x0, y0, x1, y0);
            g.drawLine(x1, y0, x1, y1);
        }
        final int costA = this.costA;
        final int costB = this.costB;
        // Half the box size turns each centre point into a top left corner.
        final int n2 = costA >> 1;
        final int n3 = costB >> 1;
        final int currentNode = Game.worldMap.currentNode;
        int n5;
        int n6;
        for (int length = this.minimapX.length, node = 0; node < length; ++node) {
            Image image = null;
            final short n4 = this.minimapX[node];
            n5 = this.minimapW[node] - n2;
            n6 = this.minimapH[node] - n3;
            final int n7 = n5 - this.costC;
            final int n8 = n6 - this.costD;
            // Skips boxes that end left of or above the screen or start beyond 240 or 320; the
            // test uses map y before the 45 offset.
            if (n7 + costA >= 0 && n8 + costB >= 0 && n7 <= 240 && n8 <= 320) {
                // The current node gets a brighter fill, darker label text and borderImage as its
                // marker.
                if (n4 == currentNode) {
                    image = this.borderImage;
                    g.setColor(16773487);
                } else {
                    g.setColor(10060647);
                }
                final int n9 = n8 + 45;
                g.fillRect(n7, n9, costA, costB);
                g.setColor(6842697);
                g.drawRect(n7, n9, costA, costB);
                if (n4 == currentNode) {
                    g.setColor(6892544);
                } else {
                    g.setColor(13422851);
                }
                final char[] array2 = this.charTable[node];
                final int length3 = array2.length;
                int c;
                // Labels under three chars are drawn centred on one line at y + 14; longer ones
                // put the first three chars on a line at y + 2 and the rest on a second line at y
                // + 16, so a five-char label splits 3 and 2.
                if (length3 < 3) {
                    c = textRenderer.measureChars(array2);
                    this.textRenderer.drawText(g, this.charTable[node],
                            n7 + (costA - c >> 1), n9 + 14);
                } else {
                    c = textRenderer.measureCharRange(array2,
                            0, 3);
                    this.textRenderer.drawSpacedText(g, array2, 0, 3,
                            n7 + (costA - c >> 1), n9 + 2);
                    c = textRenderer.measureCharRange(array2,
                            3, length3 - 3);
                    this.textRenderer.drawSpacedText(g, array2, 3, length3 - 3,
                            n7 + (costA - c >> 1), n9 + 16);
                }
                if (this.exitRequested && n4 == this.costG) {
                    g.drawImage(this.iconChest, n7 + 4, n9 + costB - 10,
                            3);
                }
                // When the current node is also itemPage, borderImage and bgImage are drawn side
                // by side; otherwise a single marker, borderImage or bgImage, is drawn at costA -
                // 7.
                if (image != null && n4 == this.itemPage) {
                    g.drawImage(image, n7 + costA - 15, n9 + costB - 10,
                            3);
                    g.drawImage(this.bgImage, n7 + costA - 4, n9 + costB - 10,
                            3);
                } else {
                    if (image == null && n4 == this.itemPage) {
                        image = this.bgImage;
                    }
                    if (image != null) {
                        g.drawImage(image, n7 + costA - 7, n9 + costB - 10,
                                3);
                    }
                }
            }
        }
        // Full-screen clip is restored before the legend row at y 293, which pairs borderImage
        // with enhanceTitle and bgImage with hintText2.
        g.setClip(0, 0, 240, 320);
        g.setColor(13488384);
        g.drawImage(this.borderImage, 52, 293, 0);
        this.textRenderer.drawText(g, this.enhanceTitle, 70,
                293 + 3);
        g.drawImage(this.bgImage, 125, 293 + 1, 0);
        this.textRenderer.drawText(g, this.hintText2, 136,
                293 + 3);
        if (!this.needsRedraw) {
            drawTitles(g, true, true);
        } else {
            drawTitles(g, false, true);
            return;
        }
    }

    /**
     * Lays out the title, a list area on the left and an info panel on the right, then four tabs
     * 30 pixels apart from x 8.
     */
    private void drawQuestList(Graphics graphics) {
        textRenderer.drawMarkupText(graphics, this.titleChars, 0,
                this.titleChars.length, 240, 320, 72, 15, 13619534, 0, 0, 20);
        drawFilledRect(graphics, 3, 32, 144, 268, -1);
        drawBox(graphics, 147, 32, 88, 268);
        drawBox(graphics, 147, 32, 88, 21);

        int i = 8;
        for (int j = 0; j < 4; j++) {
            if (this.achievementTab == j) {
                // The chosen tab uses crossImage one pixel left and two pixels higher than the
                // backImage used for the rest.
                graphics.drawImage(this.crossImage, i - 1, 36, 0);
                graphics.setColor(16580360);
            } else {
                graphics.drawImage(this.backImage, i,
                        41 - 3, 0);
                graphics.setColor(9537148);
            }
            this.textRenderer.drawAlignedString(graphics,
                    this.tabLabels[j], i + 3, 38 + 3, 0);
            i += 22 + 8;
        }
        int k = 44 + 31;
        int l = 0;
        // Shows at most 11 rows from achievementScroll, 20 pixels apart from y 75, and stops early
        // at the end of expTable.
        for (; l < 11 && this.achievementScroll + l < this.expTable.length; l++) {
            if (this.achievementScroll + l != this.selectedAchievement) {
                drawTabBox(graphics, 7, k, 128, 19, 0,
                        8096357, 921356);
                graphics.setColor(8096357);
                graphics.drawRect(37, k + 4, 1, 11);
            } else {
                // The chosen row is iconCoin with a copy drawn through Util.drawRegion with
                // transform 1 right below it, in place of the plain row box.
                graphics.drawImage(this.iconCoin, 7, k, 0);
                Util.drawRegion(graphics, this.iconCoin, 0, 0, this.iconCoin.getWidth(), this.iconCoin.getHeight(), 1, 7, k
                        + this.iconCoin.getHeight(), 0);
            }
            graphics.setColor(3369135);
            // Row numbers are 1-based positions in expTable, right aligned at x 33 (anchor 24).
            this.textRenderer.drawAlignedString(graphics, new StringBuffer()
                    .append("").append(this.achievementScroll + l + 1).toString(),
                    7 + 6 + 20, k + 4, 24);
            String tit = Achievements.getInstance().titles[expTable[this.achievementScroll + l]];
            this.textRenderer.drawAlignedString(graphics, tit,
                    7 + 49 + 32, k + 4, 17);
            k += 20;
        }

        // The scroll bar appears only when the list is longer than the 11 visible rows.
        if (this.expTable != null && this.expTable.length > 11) {
            this.textRenderer.drawScrollBar(graphics, 137, 53 + 32,
                    200, this.selectedAchievement, this.expTable.length);
        }
        // selectedAchievement must index into expTable; an empty list throws here.
        char[] info = Achievements.getInstance().describe(
                this.expTable[this.selectedAchievement]);
        graphics.setColor(13875844);
        this.textRenderer.drawHexColorText(graphics,
                info, 114 + 37, 57, 80, 13875844);
        drawTabBox(graphics, 7, 23 + 32, 128, 19, 0,
                12767915, 3557437);
        graphics.setColor(15252057);
        this.textRenderer.drawAlignedString(graphics, "序号", 7 + 4, 27 + 32,
                0);
        this.textRenderer.drawAlignedString(graphics, "目标名称", 81 + 7, 27 + 32,
                17);
        graphics.setColor(15252057);
        this.textRenderer.drawAlignedString(graphics, "具体信息", 125 + 66, 5 + 32,
                17);

        Graphics g5 = graphics;
        Painter this3 = this;
        // The points box is centred inside x 5 to 145: a 100-pixel text gives width 116 and left
        // edge 5 + 12 = 17, and the text is anchored by its bottom left (36) at y 320.
        char[] pts_str = new StringBuffer().append("成就积分：")
                .append(Achievements.getInstance().achievementPoints)
                .toString().toCharArray();
        int width = this3.textRenderer.measureChars(pts_str) + 16;
        int left_x = 5 + ((140 - width) >> 1);
        this3.drawPanel(g5, left_x, 300, width, 20);
        g5.setColor(16776960);
        this3.textRenderer.drawAlignedChars(g5, pts_str, left_x + 8, 320, 36);

        drawTitles(graphics, false, true);
    }
}
