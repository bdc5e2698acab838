/*
 * Draws the skill-tree page and the awakening page of an in-game menu onto a 240x320 Graphics, and
 * builds the data those pages show. paintSkillPage reads the player's satiety and skill levels and
 * takes description text from getSkillDescription. paintSkillList draws the awakenItems array that
 * buildSlots fills, and shows selectedItem through drawItemInfo. buildDescription turns
 * selectedItem into colour-tagged text in descriptionBuffer, and it reads the awakenLevels table
 * that buildSlots creates, so buildSlots must run first. Shared flags (needsRedraw, confirmMode,
 * topPanelFocused, slotFocused, busy) and indices (selectedTree, choiceIndex, listOffset,
 * selectedAwaken, clickedSlot) decide which highlight, cursor and text each paint call draws.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {
    private GameCanvas canvasHandler;
    private int state;
    boolean needsRedraw = false;
    private int subState;
    private char[] titleText;
    private int pageIndex;
    private MenuEntry[] menuEntries;
    private char[] captionText;
    private char[] messageText;
    char[] promptText;
    private char[] hintText;
    private char[] backLabel;
    private char[] confirmLabel;
    private char[] extraLabel;
    private Equipment[] awakenItems;
    private Equipment selectedItem;
    private Image badgeImage;
    private Image iconSlot;
    private Image frameCorner;
    private Image gemImage;
    private Image iconStar;
    private Image iconGem;
    private Image iconMap;
    private Image arrowImage;
    private Sprite2 barSprite;
    private Image coinImage;
    private Image banner2Image;
    private Image banner3Image;
    private Image[] cornerImages;
    private Image[] icons;
    private Sprite2 infoPanel;
    private Image arrowLeft;
    private Image arrowRight;
    private Image dotImage;
    private Image headerImage;
    private Image cursorHighlight;
    private BitmapFont textRenderer;
    private EventManager eventManager;
    private Equipment shownItem;
    private int scrollOffset;
    private StringBuffer descriptionBuffer = new StringBuffer();
    private int animFrame;
    boolean busy;
    private char[] detailText;
    private int cursorX;
    private int cursorY;
    private int scrollY;
    private char[][] treeDescriptions;
    private String[] skillNames;
    private String[] skillDescriptions;
    final String[] skillKeys;
    private int[] skillLevels;
    private boolean confirmMode;
    private boolean autoScroll;
    int selectedTree;
    private int choiceIndex;
    private boolean topPanelFocused;
    private int listOffset;
    private int selectedAwaken;
    private boolean slotFocused;
    private int clickedSlot;
    private int[] awakenLevels;

    // Descriptions are stored one per level, skill after skill, tree after tree.
    private char[] getSkillDescription(int part) {
        // The offset first adds up skillLevels for all three skills of every earlier tree, then
        // for the earlier skills of the selected tree. For example, with selectedTree 1, part 1
        // and skillLevels starting {3,3,5,2,...}, the offset is 3+3+5+2 = 13.
        int offset = 0;
        for (int tree = 0; tree < this.selectedTree; tree++) {
            for (int skill = 0; skill < 3; skill++) {
                offset += this.skillLevels[tree * 3 + skill];
            }
        }
        for (int skill = 0; skill < part; skill++) {
            offset += this.skillLevels[this.selectedTree * 3 + skill];
        }
        // For the third skill the entry at the start of its block is returned as is, without
        // adding the player's current level.
        if (part == 2) {
            return this.skillDescriptions[offset].toCharArray();
        }
        // The player's zero-based level for this skill picks an entry inside the skill's block, so
        // level 0 gives the block's first description.
        int index = offset + Player.getSkillLevel(this.skillKeys[this.selectedTree * 3 + part]);
        return this.skillDescriptions[index].toCharArray();
    }

    private void paintSkillPage(Graphics graphics) {
        this.drawPanel(graphics, 13, 75, 214, 60);
        // In confirm mode the tree description is wrapped inside the 204x50 box. Otherwise it is
        // drawn as one width-limited run, clipped to rows 80..129 so that overflow is cut off.
        if (this.needsRedraw && this.confirmMode) {
            graphics.setColor(10996480);
            this.textRenderer.drawWrapped(graphics, this.treeDescriptions[this.selectedTree], 18, 80, 204, 50, 1);
        } else if (this.needsRedraw) {
            graphics.setColor(10996480);
            graphics.setClip(0, 80, 240, 50);
            this.textRenderer.drawInWidth(graphics, this.treeDescriptions[this.selectedTree], 18, 80, 204);
            // Later drawing assumes the full-screen clip, so it is restored here.
            graphics.setClip(0, 0, 240, 320);
        }

        // One tab per cornerImages entry, starting at x 68 and stepping 69 px (68, 137, 206). Each
        // unselected tab reads icons[j], so icons needs at least as many entries as cornerImages.
        int x = 68;
        int szCornerImages = this.cornerImages.length;
        for (int j = 0; j < szCornerImages; ++j) {
            if (this.needsRedraw && this.selectedTree == j) {
                // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, so the two arrow draws meet at
                // about x-16.
                graphics.drawImage(this.arrowRight, x - 15, 75, 40);
                lager.drawRegion(graphics, this.arrowRight, 0, 0, this.arrowRight.getWidth() - 1, this.arrowRight.getHeight(), 2, x - 16, 75, 36);
                graphics.drawImage(this.cornerImages[j], x, 75, 40);
            } else {
                graphics.drawImage(this.arrowLeft, x - 18, 75, 40);
                lager.drawRegion(graphics, this.arrowLeft, 0, 0, this.arrowLeft.getWidth() - 2, this.arrowLeft.getHeight(), 2, x - 16, 75, 36);
                graphics.drawImage(this.icons[j], x - 3, 73, 40);
            }

            x += 69;
        }

        graphics.drawImage(this.banner2Image, 45, 139, 24);
        lager.drawRegion(graphics, this.banner2Image, 0, 0, this.banner2Image.getWidth(), this.banner2Image.getHeight(), 2, 45, 139, 0);
        this.infoPanel.render(graphics, -45, -189);
        // The info panel animation loops: it advances one frame per paint and restarts once
        // isAtEnd reports the last frame.
        if (this.infoPanel.isAtEnd()) {
            this.infoPanel.resetFrames();
        } else {
            this.infoPanel.nextFrame();
        }

        StringBuffer buffer;
        (buffer = new StringBuffer("\u9971\u98df\u5ea6\uff1a")).append(Player.instance.satiety).append("/").append(100);
        this.textRenderer.drawOutlined(graphics, buffer.toString(), 88, 156, 0, 16580360, 0);
        graphics.setColor(0);
        graphics.fillRect(88, 171, 129, 18);
        graphics.setColor(3512975);
        graphics.drawRect(89, 172, 126, 15);
        graphics.setColor(0);
        graphics.drawRect(90, 173, 124, 13);
        graphics.setColor(10863306);
        graphics.drawRect(91, 174, 122, 11);
        graphics.setColor(16766094);
        // The fill is 121 px scaled by satiety out of 100, multiplied before dividing, so satiety
        // 50 gives 121*50/100 = 60 px.
        graphics.fillRect(92, 175, 121 * Player.instance.satiety / 100, 10);
        int y = 216;

        // Three skill rows at y 216, 241 and 266. The highlight row 216 + choiceIndex*25 lines up
        // with the row at the same index.
        for (int i = 0; i < 3; ++i) {
            this.drawIconAt(graphics, 30, y);
            if (this.needsRedraw) {
                if (this.autoScroll && i == this.choiceIndex) {
                    int highlightY = 216 + this.choiceIndex * 25;
                    graphics.drawImage(this.dotImage, 30, highlightY, 0);
                    lager.drawRegion(graphics, this.dotImage, 0, 0, this.dotImage.getWidth(), this.dotImage.getHeight(), 2, 30 + this.dotImage.getWidth(), highlightY, 0);
                }

                if (this.selectedTree >= Player.instance.unlockedTreeCount) {
                    graphics.drawImage(this.coinImage, 38, y + 4, 0);
                }

                // The shift binds looser than the addition, so the tile column is (selectedTree*3
                // + i) * 16. Tree 1, skill 2 gives 5 << 4 = 80, and trees 0..2 use tiles 0..8.
                lager.drawTile(graphics, this.iconSlot, 38, y + 4, this.selectedTree * 3 + i << 4, 0, 16, 16);
            }

            y += 25;
        }

        this.drawPanel(graphics, 88, 220, 138, 72);
        this.textRenderer.drawOutlined(graphics, "\u6280\u80fd\u89e3\u91ca", 88, 204, 0, 16580360, 0);
        // In confirm mode only the three labels are drawn, and the skill title and description are
        // skipped.
        if (this.confirmMode) {
            this.drawLabelTriple(graphics, this.confirmLabel, this.backLabel, this.extraLabel);
            return;
        }
        if (!this.needsRedraw) {
            this.drawTitles(graphics, true, true);
            return;
        }
        graphics.setColor(13976319);
        StringBuffer title;
        (title = new StringBuffer(this.skillNames[this.selectedTree * 3 + this.choiceIndex])).append("  \u7b49\u7ea7:");
        // The level is shown one-based over the maximum taken from skillLevels, e.g. stored level
        // 2 with a maximum of 5 shows 3/5.
        title.append(Player.getSkillLevel(this.skillKeys[this.selectedTree * 3 + this.choiceIndex]) + 1);
        title.append("/");
        title.append(this.skillLevels[this.selectedTree * 3 + this.choiceIndex]);
        this.textRenderer.drawAnchored(graphics, title.toString().toCharArray(), 94, 225, 0);
        graphics.setColor(16766094);
        this.textRenderer.drawWrapped(graphics, this.getSkillDescription(this.choiceIndex), 94, 241, 123, 46, 1);
        this.drawLabels(graphics, (char[]) null, this.backLabel);
    }

    private void switchBattleMode() {
        // Maps the selected tree to a battle mode: tree 0 to mode 1, tree 1 to mode 0, tree 2 to
        // mode 2.
        int[] modes = {1, 0, 2};
        // When the player is already in that mode, nothing changes and no save happens.
        if (Player.instance.battleMode == modes[this.selectedTree]) {
            return;
        }
        GameEvent event;
        // The mode, the event variant (mode + 1), the stats and the appearance change only when
        // the named event is found. The save below runs either way.
        if ((event = this.eventManager.findEvent("\u590f\u7476\u6218\u6597")) != null) {
            Player.instance.modeChanged = true;
            Player.instance.battleMode = modes[this.selectedTree];
            event.setVariant(modes[this.selectedTree] + 1);
            Player.instance.updateStats();
            Player.instance.updateAppearance();
            // The mode is applied to the player directly unless the player's state is 6.
            if (Player.instance.state != 6) {
                Player.instance.applyBattleMode(modes[this.selectedTree]);
            }
        }
        GameState.save();
    }

    /**
     * Builds the list of awakening items, and the bonus table that buildDescription reads, from
     * item ids 50..58.
     */
    private void buildSlots() {
        int count = 0;
        short baseId = 0;
        // Running totals of the level bonus granted by the awakening items 50..58.
        this.awakenLevels = new int[9];

        for (int slot = 0; slot < 9; ++slot) {
            short itemId = (short) (slot + 50);
            Equipment item = new Equipment(itemId);
            // After the loop, awakenLevels[k] holds the sum of getGemLimit for ids 50..50+k. For
            // example, limits 5, 5, 10 give 5, 10, 20.
            this.awakenLevels[slot] = item.getGemLimit();
            if (slot > 0) {
                this.awakenLevels[slot] += this.awakenLevels[slot - 1];
            }

            // Only the first owned id in 50..58 counts. If 52 is owned first, baseId is 52 and
            // count is 9 - 2 = 7, covering ids 52..58.
            if (count == 0 && Player.instance.hasItem(itemId, 1)) {
                baseId = (short) (slot + 50);
                count = 9 - (baseId - 50);
            }
        }

        // When none of the ids is owned, both fields become null, and paintSkillList checks
        // awakenItems before reading it.
        if (count == 0) {
            this.awakenItems = null;
            this.selectedItem = null;
            return;
        }
        this.awakenItems = new Equipment[count];
        // Slot 0 holds the player's currently equipped item rather than a new Equipment built from
        // baseId.
        this.awakenItems[0] = Player.instance.equipped[0];

        short start;
        // The loop fills slots 1..count-1 with ids baseId+1 up to baseId+count-1. With baseId 52
        // and count 7 that is ids 53..58 in slots 1..6.
        for (short i = start = (short) (baseId + 1); i < start + count - 1; ++i) {
            this.awakenItems[i - start + 1] = new Equipment(i);
        }
    }

    /**
     * Needs selectedItem set and buildSlots already run. It records the shown item, sets animFrame
     * to 48 and resets scrollOffset to 0.
     */
    private void buildDescription() {
        this.animFrame = 48;
        this.shownItem = this.selectedItem;
        String[] attributes = lager.split(this.selectedItem.getAttributeText(), ' ');
        this.descriptionBuffer = new StringBuffer();
        // Text segments are written as "{" plus a colour, then the text, then "}". The item name
        // opens with its quality colour.
        this.descriptionBuffer.append("{").append(Equipment.getQualityColor(this.selectedItem.getQualityCode()[0]));
        this.descriptionBuffer.append(this.selectedItem.base.name).append("}");
        int bonus = 0;
        // Items above id 50 add the total limits of all lower ids. For example, id 53 adds
        // awakenLevels[2], the sum of the limits of 50, 51 and 52.
        if (this.selectedItem.base.id > 50) {
            bonus = this.awakenLevels[this.selectedItem.base.id - 50 - 1];
        }

        if (this.selectedAwaken == 0) {
            this.descriptionBuffer.append("|{0xffa940\u5f53\u524d\u7b49\u7ea7:}|");
        } else {
            this.descriptionBuffer.append("|{0xf70e4f\u89c9\u9192\u7b49\u7ea7:}|");
        }

        // The level number uses a different colour when the player's level is below the item's
        // level plus bonus.
        if (Player.instance.getLevel() < this.selectedItem.level + bonus) {
            this.descriptionBuffer.append("{0xf70e4f");
        } else {
            this.descriptionBuffer.append("{0xffffff");
        }

        this.descriptionBuffer.append(this.selectedItem.level + bonus).append("}{0xffffff/").append(this.selectedItem.getGemLimit() + bonus).append("}");
        this.descriptionBuffer.append("|");
        // Attribute pairs and the extra heading are only written for base types 1 to 5. Other
        // items show just their description.
        if (attributes != null && this.selectedItem.base.type > 0 && this.selectedItem.base.type <= 5) {
            int length = attributes.length;

            for (int j = 0; j < length; ++j) {
                // Attribute names and values alternate
                if ((j & 1) == 0) {
                    this.descriptionBuffer.append("{0x51b3d6");
                } else {
                    this.descriptionBuffer.append("{0xf70e4f");
                }

                this.descriptionBuffer.append(attributes[j]);
                // A value ends with "|" and a name ends with a space, so each name and value pair
                // shares one line segment.
                this.descriptionBuffer.append((j & 1) == 1 ? "|" : " ");
                this.descriptionBuffer.append("}{0x51b3d6");
            }

            this.descriptionBuffer.append("{0xffa940\u7269\u54c1\u4ecb\u7ecd:}|{0x51b3d6").append(this.selectedItem.base.description).append("|");
        } else {
            this.descriptionBuffer.append(this.selectedItem.base.description);
        }

        // Closes the span that is still open after the last segment.
        this.descriptionBuffer.append("}");
        this.scrollOffset = 0;
    }

    /**
     * Draws a fixed 232x120 block at x 4 and the given y as three nested fills, inset by 1 and 3
     * px.
     */
    private static void drawPlainPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(5461784);
        graphics.fillRect(4, y, 232, 120);
        graphics.setColor(3220751);
        graphics.fillRect(5, y + 1, 230, 118);
        graphics.setColor(5196101);
        graphics.fillRect(7, y + 3, 226, 114);
    }

    /**
     * Draws the same fixed 232x120 block with four nested fills and an outline, then tiles
     * arrowImage under a clip set to the interior.
     */
    private void drawFramedPanel(Graphics graphics, int x, int y, int width, int height) {
        int panelX = 4;
        int w = 232;
        int h = 120;

        graphics.setColor(594435);
        graphics.fillRect(panelX, y, w, h);
        graphics.setColor(4539660);
        graphics.fillRect(panelX + 1, y + 1, w - 2, h - 2);
        graphics.setColor(6381329);
        graphics.fillRect(panelX + 3, y + 3, w - 6, h - 6);
        graphics.setColor(10589455);
        graphics.fillRect(panelX + 5, y + 5, w - 10, h - 10);
        graphics.setColor(9096386);
        graphics.drawRect(panelX + 5, y + 5, w - 10, h - 10);

        graphics.setClip(panelX + 6, y + 6, w - 12, h - 12);
        int arrowWidth = this.arrowImage.getWidth();
        int arrowX = panelX + 6;
        int arrowY = y + 5 + h;

        // The loop runs w/arrowWidth + 1 times, so at least one copy extends past the right edge.
        // For example, a 20 px arrow gives 12 copies covering 240 px.
        for (int col = 0; col <= w / arrowWidth; ++col) {
            graphics.drawImage(this.arrowImage, arrowX + col * arrowWidth, arrowY, 36);
        }

        // The clip returns to the full 240x320 screen for later drawing.
        graphics.setClip(0, 0, 240, 320);
    }

    private void paintSkillList(Graphics graphics) {
        // The top panel is framed while it has focus. The bottom panel is framed only when
        // needsRedraw is set and focus is not on the top.
        if (this.topPanelFocused) {
            this.drawFramedPanel(graphics, 4, 40, 232, 120);
        } else {
            drawPlainPanel(graphics, 4, 40, 232, 120);
        }

        if (this.needsRedraw && !this.topPanelFocused) {
            this.drawFramedPanel(graphics, 4, 172, 232, 120);
        } else {
            drawPlainPanel(graphics, 4, 172, 232, 120);
            // The four corner copies use anchor 0 (TOP|LEFT) at 7,175, 24 (TOP|RIGHT) at 233,175,
            // 36 (BOTTOM|LEFT) at 7,289 and 40 (BOTTOM|RIGHT) at 233,289, with transforms 2, 1 and
            // 3.
            graphics.drawImage(this.frameCorner, 7, 175, 0);
            lager.drawRegion(graphics, this.frameCorner, 0, 0, this.frameCorner.getWidth(), this.frameCorner.getHeight(), 2, 233, 175, 24);
            lager.drawRegion(graphics, this.frameCorner, 0, 0, this.frameCorner.getWidth(), this.frameCorner.getHeight(), 1, 7, 289, 36);
            lager.drawRegion(graphics, this.frameCorner, 0, 0, this.frameCorner.getWidth(), this.frameCorner.getHeight(), 3, 233, 289, 40);
        }

        int x = 25;
        int textX = 0;
        int markX = 0;
        int markY = 0;

        // Three slots starting at listOffset are drawn 34 px apart, at x 25, 59 and 93. The
        // selected one stores the text x and the cursor point used later.
        for (int index = this.listOffset; index < this.listOffset + 3; ++index) {
            graphics.drawImage(this.iconMap, x, 90, 0);
            lager.drawRegion(graphics, this.iconMap, 0, 0, this.iconMap.getWidth(), this.iconMap.getHeight(), 2, x + this.iconMap.getWidth(), 90, 0);
            if (this.needsRedraw && index == this.selectedAwaken) {
                textX = x;
                markX = x + 16;
                markY = 102;
            }

            if (this.awakenItems != null && index < this.awakenItems.length) {
                this.awakenItems[index].base.drawIcon(graphics, x + 8, 94);
                // The badge marks the slot whose item id matches the equipped item.
                if (Player.instance.equipped[0] != null && Player.instance.equipped[0].base.id == this.awakenItems[index].base.id) {
                    graphics.drawImage(this.badgeImage, x + (this.iconMap.getWidth() << 1) - 10, 90 + this.iconMap.getHeight() - 2, 40);
                }

                if (index + this.listOffset != 0) {
                    graphics.drawImage(this.coinImage, x + 8, 94, 0);
                }
            }

            x += 34;
        }

        // The left marker appears once the list is scrolled, and the transformed copy at x 127
        // appears while items remain past the three shown.
        if (this.listOffset > 0) {
            graphics.drawImage(this.cursorHighlight, 17, 97, 0);
        }

        if (this.awakenItems != null && this.listOffset + 3 < this.awakenItems.length) {
            lager.drawRegion(graphics, this.cursorHighlight, 0, 0, this.cursorHighlight.getWidth(), this.cursorHighlight.getHeight(), 2, 127, 97, 0);
        }

        graphics.drawImage(this.headerImage, 35, 55, 0);
        graphics.setColor(10996480);
        // One tenth of the digit strip width is passed to drawNumber as the width of a single
        // digit.
        int digitWidth = Player.hud.digitImage.getWidth() / 10;
        this.drawNumber(graphics, Player.instance.soulCount, Player.hud.digitImage, digitWidth, 0, 84, 60);
        lager.drawTile(graphics, this.banner3Image, 75, 120, this.banner3Image.getWidth() - 48, 1, 48, 19);
        lager.drawRegion(graphics, this.banner3Image, this.banner3Image.getWidth() - 48, 1, 48, 19, 2, 75, 120, 24);
        // A non-zero selection shows that item's cost from awakenItems, so awakenItems must be
        // non-null here. Slot 0 shows a fixed label instead.
        if (this.selectedAwaken != 0) {
            this.textRenderer.drawAnchored(graphics, (new StringBuffer()).append("\u6d88\u8017\u5343\u9b42").append(this.awakenItems[this.selectedAwaken].base.getCost()).toString().toCharArray(), 75, 124, 17);
        } else {
            this.textRenderer.drawAnchored(graphics, "\u5df2\u89c9\u9192".toCharArray(), 75, 124, 17);
        }

        this.drawPanel(graphics, 134, 48, 100, 100);
        this.drawPanel(graphics, 134, 48, 100, 100);
        int width = this.gemImage.getWidth();
        int height = this.gemImage.getHeight();
        // The four copies use anchors 40, 36, 24 and 20, so they meet at the point 71,220. The gem
        // and star icons sit 2 px and 4 px outside that square to the left, right and below.
        graphics.drawImage(this.gemImage, 71, 220, 40);
        lager.drawRegion(graphics, this.gemImage, 0, 0, width, height, 2, 71, 220, 36);
        lager.drawRegion(graphics, this.gemImage, 0, 0, width, height, 1, 71, 220, 24);
        lager.drawRegion(graphics, this.gemImage, 0, 0, width, height, 3, 71, 220, 20);
        int gemWidth = this.iconGem.getWidth();
        int gemHeight = this.iconGem.getHeight();
        graphics.drawImage(this.iconGem, 71 - width - 2, 220 - (gemHeight >> 1), 24);
        graphics.drawImage(this.iconGem, width + 71 + 2, 220 - (gemHeight >> 1), 20);
        graphics.drawImage(this.iconGem, 71 - (gemWidth >> 1), height + 220 + 2, 20);
        int starWidth = this.iconStar.getWidth();
        int starHeight = this.iconStar.getHeight();
        graphics.drawImage(this.iconStar, 71 - width - 4, 220 - (starHeight >> 1), 20);
        lager.drawRegion(graphics, this.iconStar, 0, 0, starWidth, starHeight, 2, width + 71 + 4, 220 - (starHeight >> 1), 24);
        lager.drawRegion(graphics, this.iconStar, 0, 0, starWidth, starHeight, 6, 71 - (starHeight >> 1), height + 220 + 4, 36);
        if (this.needsRedraw && this.selectedItem != null) {
            this.drawItemInfo(graphics, this.selectedItem, 134, 48, 100, 100);
            // The preview action is the item id minus 50, so 0..8 for ids 50..58. It is reset only
            // when the action changes, so the animation does not restart on every paint.
            if (Player.hud.previewSprite.action != this.selectedItem.base.id - 50) {
                Player.hud.previewSprite.action = (short) (this.selectedItem.base.id - 50);
                Player.hud.previewSprite.reset();
            }

            Player.hud.previewSprite.render(graphics, -71, -210);
            Player.hud.previewSprite.update();
        }

        // Pairs of x,y for three slots: (14,212), (63,261) and (112,212). Tile columns (k+9)*16
        // give 144, 160 and 176, right after the nine skill tiles.
        int[] slotPositions = new int[]{14, 212, 63, 261, 112, 212};

        for (int i = 0; i < slotPositions.length; i += 2) {
            lager.drawTile(graphics, this.iconSlot, slotPositions[i], slotPositions[i + 1], (i >> 1) + 9 << 4, 0, 16, 16);
            // When a slot has focus, the cursor point moves to that slot's centre, 8 px in from
            // its corner.
            if (this.slotFocused && this.clickedSlot == i >> 1) {
                markX = slotPositions[i] + 8;
                markY = slotPositions[i + 1] + 8;
            }

            // A locked slot is covered with coinImage.
            if (!Player.instance.slotUnlocked[i >> 1]) {
                graphics.drawImage(this.coinImage, slotPositions[i], slotPositions[i + 1], 0);
            }
        }

        if (this.needsRedraw) {
            // If nothing set the cursor point, the bar sprite is drawn at the origin. Unlike
            // infoPanel, it advances before checking isAtEnd.
            this.barSprite.render(graphics, -markX, -markY);
            this.barSprite.nextFrame();
            if (this.barSprite.isAtEnd()) {
                this.barSprite.resetFrames();
            }
        }

        // The focused slot's name and text are shown, then the method returns, so the detail box
        // below is not drawn.
        if (this.awakenItems != null && this.needsRedraw && this.slotFocused) {
            graphics.setColor(13976319);
            // Entries are written as "name:description"
            String name = slotDescriptions[this.clickedSlot].substring(0, slotDescriptions[this.clickedSlot].indexOf(":"));
            String text = slotDescriptions[this.clickedSlot].substring(slotDescriptions[this.clickedSlot].indexOf(":") + 1);
            this.textRenderer.draw(graphics, name.toCharArray(), 139, 185);
            graphics.setColor(16766094);
            this.textRenderer.drawInWidth(graphics, text.toCharArray(), 139, 201, 92);
            this.drawTitles(graphics, false, true);
            return;
        }

        // While busy, the detail text box opens 10 px right of the selected slot's x.
        if (this.needsRedraw && this.busy) {
            this.drawTextBox(graphics, this.detailText, textX + 10, 100);
        }

        this.drawTitles(graphics, true, true);
    }

}
