/*
 * Runs several overlay screens on top of the game scene: a command-script interpreter, a queue of
 * timed banners, a scrolling caption strip, and item lists for buying or using items. runScript
 * reads commands from a DataReader and stops at dialog, message and key-wait commands. handleKey
 * then resumes it by clearing scriptWaiting and advancing scriptPos, so the two share cellWidth,
 * scriptWaiting and scriptPos. For items, initItemList or openShop stores the ids,
 * filterFlaggedItems drops ids whose bit is set in Equipment.pendingCrit, advanceItem picks the
 * current entry, and buyItems charges gold and grants the purchase. Each paint method advances its
 * own counters, so every call is one animation frame.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {
    private CanvasHandler canvasHandler;
    private int selectedIndex;
    public String[] menuLabels;
    private String[] descLines;
    boolean needsRedraw = false;
    private boolean loaded;
    /**
     * Screen mode; item lists use 9 for buying, 10 for the inventory list rebuilt by loadItemList,
     * and 12 for the shop, while script commands set 1, 2, 3 and 5.
     */
    int mode = 3;
    private int cursor;
    private char[] titleText;
    private int pageIndex;
    private int pageCount;
    private boolean paused;
    private int tick;
    /**
     * Opcode of the script command last read by runScript; handleKey switches on it to decide
     * which key ends the current wait.
     */
    private Cell[] cells;
    private Cell[] altCells;
    private Cell activeCell;
    private char[] hintText;
    private char[] promptText;
    private char[] labelText;
    private char[] tipText;
    char[] infoText;
    private char[] confirmText;
    private char[] cancelText;
    private Equipment[] enhanceItems;
    private Equipment selectedEquip;
    private boolean dragging2;
    private boolean enhanceOpen;
    private boolean awakenPending;
    boolean exitRequested = false;
    private Panel framePanel;
    private Image background;
    private Panel secondPanel;
    private Image[] icons;
    private Image[] frames;
    private StringTable stringTable;
    private TextRenderer textRenderer;
    private MessageBox messageBox;
    private SmsShopScreen smsShop;
    private KeyState fader;
    private Overlay overlay;
    private int categoryIndex2;
    private int selectedIndex2;
    boolean busy;
    private int frameCounter;
    boolean itemListOpen;
    private short[] itemIds;
    private short[] itemIdsCopy;
    private char[] buttonTextA;
    private char[] buttonTextC;
    private char[] buttonTextB;
    private char[] buttonTextD;
    private int offsetX;
    private int itemIndex2;
    private Equipment currentItem;
    private short buyItemId;
    boolean scriptRunning;
    private int choiceGroup;
    private DataReader dialog;
    boolean scriptWaiting;
    private int frameTick;
    /**
     * Index of the script command now running; it only moves forward in runScript or in handleKey,
     * and reaching frameTick ends the script.
     */
    int scriptPos;
    /**
     * Rectangle of the script-driven highlight box: cellHeight is x, highlightY is y, counter is
     * width and gapX is height, all set by opcode 201 and cleared by opcode 202.
     */
    private int cellWidth;
    private int cellHeight;
    private int highlightY;
    private int counter;
    private int gapX;
    private boolean highlightVisible;
    private int blinkPhase;
    private char[] scrollText;
    private int scrollX;
    private int scrollY;
    private int scrollWidth;
    private boolean changing;
    private boolean autoScroll;
    private int choiceIndex;
    private int scrollOffset;
    private int activeIndex;

    /**
     * Sells buyItemId at one and a half times its price, using integer arithmetic: a price of 50
     * costs 75 and a price of 7 costs 10. Equipment.defaultInstance is reused as the holder, so
     * its template is overwritten on every purchase.
     */
    private void buyItems() {
        Item item = Game.findItem(buyItemId);
        Equipment equip;
        (equip = Equipment.defaultInstance).template = item;
        int price = item.getPrice() * 3 / 2;
        PlayerRole role;
        if (!(role = Game.player).canAfford(price)) {
            promptGoldShortage("");
            return;
        }
        role.spendGold(price);
        // A roll below 100 gives three items; otherwise two are given when Equipment.enabled is
        // set or the roll is below 500, and one in every other case.
        int count = 1;
        int roll;
        if ((roll = Game.random(0, 1000)) < 100) {
            count = 3;
        } else if (Equipment.enabled || roll < 500) {
            count = 2;
        }
        // In enhance mode the items are consumed at once through equip.use() and never reach the
        // inventory; otherwise they are added as a stack of count.
        if (!isEnhanceMode()) {
            role.addItem(buyItemId, count);
        } else {
            for (int i = 0; i < count; i++) {
                equip.use();
            }
        }
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("购买成功, 获得").append(count).append("个").append(item.name).append("&");
        // Ids 13 to 16 map to entries 0 to 3 of the three tables below; for example id 15 bought
        // twice reports 攻击力 increased by 10 times 2, which is 20.
        if (isEnhanceMode() && item.id >= 13 && item.id <= 16) {
            String[] effectNames = {"龙纹果", "聚灵丹", "阮玲玉", "御伤散"};
            String[] attrNames = {"生命上限", "灵气上限", "攻击力", "防御力"};
            int[] bonusValues = {100, 100, 10, 5};
            int index = item.id - 13;
            buffer.append(effectNames[index]).append("已自动使用，").append(attrNames[index]).append("增加").append(bonusValues[index] * count).append("点");
        }
        messageBox.showText(buffer.toString().toCharArray());
    }

    // Items 116..136 are tracked as single bits in Equipment.pendingCrit.
    private static void setItemFlag(int itemId) {
        if (itemId >= 116 && itemId <= 136) {
            Equipment.pendingCrit |= 1 << (itemId - 116);
            return;
        }
    }

    /**
     * Rebuilds itemIds without the ids whose pendingCrit bit is set, then picks the current entry
     * through advanceItem and returns its result. The first pass only counts the kept ids, so the
     * second pass can fill an array of exactly that size.
     */
    private boolean filterFlaggedItems() {
        short[] kept = new short[itemIds.length];
        int n = 0;
        for (short id : itemIds) {
            if (id >= 116 && id <= 136) {
                int bit = id - 116;
                if ((Equipment.pendingCrit >> bit & 1) != 1) {
                    kept[n++] = id;
                }
            } else {
                kept[n++] = id;
            }
        }
        short[] compacted = new short[n];
        int j = 0;
        for (short id : itemIds) {
            if (id >= 116 && id <= 136) {
                int bit = id - 116;
                if ((Equipment.pendingCrit >> bit & 1) != 1) {
                    compacted[j++] = id;
                }
            } else {
                compacted[j++] = id;
            }
        }
        itemIds = compacted;
        return advanceItem();
    }

    /**
     * Starts the text with a gold-shortage notice and adds a separator only when s1 is non-empty;
     * s1 must not be null because equals is called on it. When chargeMode is 2 and the full pack
     * has not been bought, a plain notice is shown; otherwise a purchase question is shown with
     * confirmAction 8, which the message box uses to pick what follows.
     */
    public final void promptGoldShortage(String s1) {
        StringBuffer buffer = new StringBuffer("金钱不足");
        if (!s1.equals("")) {
            buffer.append("，");
        }
        buffer.append(s1);
        if (Game.chargeMode == 2 && !SmsShopScreen.fullDramaBought) {
            messageBox.show(buffer.toString());
            return;
        }
        messageBox.confirmAction = 8;
        buffer.append("，是否购买金币？");
        messageBox.confirm(buffer.toString().toCharArray());
    }

    /**
     * Same pattern as promptGoldShortage for the spirit currency, with confirmAction 11 on the
     * purchase question.
     */
    private void promptSpiritShortage(String s1) {
        StringBuffer buffer = new StringBuffer("千魂不足");
        if (!s1.equals("")) {
            buffer.append("，");
        }
        buffer.append(s1);
        messageBox.show(buffer.toString());
        if (Game.chargeMode == 2 && !SmsShopScreen.fullDramaBought) {
            messageBox.show(buffer.toString());
            return;
        }
        messageBox.confirmAction = 11;
        buffer.append("，是否购买千魂？");
        messageBox.confirm(buffer.toString().toCharArray());
    }

    /**
     * Switches to mode 10 and fills itemIds from the player's inventory, keeping entries whose
     * template type is 9, 0 or 8. Two passes over the inventory give an array exactly as long as
     * the number of matches.
     */
    private void loadItemList() {
        mode = 10;
        int count = 0;
        int total = Game.player.getItemCount();
        for (int i = 0; i < total; i++) {
            byte kind;
            if ((kind = ((Equipment) Game.player.items.get(i)).template.type) == 9 || kind == 0 || kind == 8) {
                count++;
            }
        }
        itemIds = new short[count];
        int j = 0;
        int total1 = Game.player.getItemCount();
        for (int k = 0; k < total1; k++) {
            byte kind1;
            if ((kind1 = ((Equipment) Game.player.items.get(k)).template.type) == 9 || kind1 == 0 || kind1 == 8) {
                itemIds[j] = ((Equipment) Game.player.items.get(k)).template.id;
                j++;
            }
        }
    }

    /**
     * initItemList sets mode 9 and runs the filter first, so advanceItem takes its buy branch;
     * mode 12 is set only afterwards.
     */
    public final void openShop() {
        initItemList(new short[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 22, 23, 24, 25});
        mode = 12;
        needsRedraw = true;
    }

    /**
     * itemIdsCopy keeps the full list given by the caller, while itemIds becomes the filtered
     * list. The cursor and page are reset before filtering so that advanceItem checks index 0.
     */
    public final void initItemList(short[] ids) {
        mode = 9;
        itemListOpen = true;
        itemIds = ids;
        this.itemIdsCopy = ids;
        itemIndex2 = 0;
        offsetX = 0;
        filterFlaggedItems();
        // The four button texts are looked up only on the first call; later calls reuse them.
        if (buttonTextA == null) {
            buttonTextA = stringTable.getText((short) 77);
            buttonTextB = stringTable.getText((short) 78);
            buttonTextC = stringTable.getText((short) 79);
            buttonTextD = stringTable.getText((short) 80);
            stringTable.getText((short) 32);
        }
    }

    /**
     * Outside mode 10 it returns false when the cursor is past the list, and otherwise stores the
     * cursor's id in buyItemId. In mode 10 it rebuilds the list from the inventory and always
     * returns true.
     */
    private final boolean advanceItem() {
        if (mode != 10) {
            Painter painter = this;
            int index;
            if ((index = itemIndex2) >= painter.itemIds.length) {
                return false;
            }
            painter.buyItemId = Game.findItem(painter.itemIds[index]).id;
            return true;
        }
        Painter painter = this;
        loadItemList();
        if (painter.itemIds.length == 0) {
            painter.currentItem = null;
            return true;
        }
        // The cursor can point past the end after the last entry was used up, so it steps back one
        // entry. Pages hold 9 entries, so with offsetX 1 and the cursor moving back from 9 to 8,
        // the page goes back to 0.
        if (painter.itemIndex2 >= painter.itemIds.length) {
            painter.itemIndex2--;
            if (painter.itemIndex2 < painter.offsetX * 9) {
                painter.offsetX--;
            }
        }
        painter.currentItem = Game.player.findEntry(painter.itemIds[painter.itemIndex2]);
        return true;
    }

    /**
     * Shows the queued banners one at a time and does nothing while the message box is open. Once
     * every label has been shown, it clears the queue, resumes the scene and refreshes quests.
     */
    public final void paintMessages(Graphics graphics) {
        if (messageBox.isShowing()) {
            return;
        }
        if (menuLabels == null) {
            return;
        }
        if (selectedIndex >= menuLabels.length) {
            descLines = null;
            menuLabels = null;
            if (enhanceOpen) {
                loadFiveSlots();
            }
            Game.scene.resumeGame();
            QuestRegistry.getInstance().refresh();
            return;
        }
        boolean done;
        Panel panel = framePanel;
        String text = menuLabels[selectedIndex];
        int panelX = 128;
        int panelY = 190;
        String label = text;
        Panel panel1 = panel;
        Graphics g = graphics;
        Painter painter = this;
        g.setColor(14970120);
        panel1.paint(g, -80, -190);
        // The frame panel animates first; the banner text is drawn only after the panel reports it
        // is finished.
        if (!panel1.isFinished()) {
            panel1.update();
            done = false;
        } else {
            // Centres the banner on a 240-pixel-wide screen and slides it down 24 pixels per frame
            // from frameCounter 10, stopping at 128; frame 15 gives 120 and frame 16 would give
            // 144, which is cut to 128. frameCounter also counts the panel frames, and the banner
            // is finished at frame 28.
            int width = painter.textRenderer.stringWidth(label) + 32;
            int x = 240 - width >> 1;
            int y;
            if ((y = (painter.frameCounter - 10) * 24) >= 128) {
                y = 128;
            }
            MessageBox.drawFrame(g, x, y, width, 26);
            painter.textRenderer.drawFramedText(g, label.toCharArray(), width, x + 16, y + 6, 16743266, 6481407, -1);
            done = painter.frameCounter < 28 ? false : true;
        }
        frameCounter++;
        if (!done) {
            return;
        }
        // Resets the fader, the counter and the panel so that the next banner starts from the
        // beginning, then runs the event attached to this banner, if there is one.
        KeyState keys;
        (keys = fader).state = 0;
        frameCounter = 0;
        framePanel.reset();
        if (descLines[selectedIndex] != null) {
            Game.scene.eventHandler.handle(descLines[selectedIndex]);
        }
        selectedIndex++;
    }

    /**
     * Reads the script from the resource root. The first short is skipped, and the second gives
     * the number of commands, which becomes the loop limit frameTick.
     */
    public final void loadScript(String fileName) {
        scriptRunning = true;
        byte[] bytes = ResourceUtil.readBytes("/" + fileName);
        dialog = new DataReader(bytes);
        dialog.readShort();
        frameTick = dialog.readShort();
        scriptPos = 0;
    }

    /**
     * Draws a double red rectangle inset by blinkPhase, which cycles from 0 to 3 on successive
     * frames; for a box at (10,20) of size 100 by 40, phase 2 draws at (12,22) with size 96 by 36.
     */
    public final void paintSelectionBox(Graphics graphics) {
        if (highlightVisible) {
            int x0 = cellHeight;
            int y0 = highlightY;
            int w0 = counter;
            int h0 = gapX;
            int w = w0;
            int y = y0;
            int x = x0;
            Graphics g = graphics;
            Painter painter = this;
            int x1 = x + blinkPhase;
            int y1 = y + blinkPhase;
            int w1 = w - (blinkPhase << 1);
            int h1 = h0 - (blinkPhase << 1);
            g.setColor(0xff0000);
            g.drawRect(x1, y1, w1, h1);
            g.drawRect(x1 + 1, y1 + 1, w1 - 2, h1 - 2);
            Painter painter3 = this;
            blinkPhase++;
            if (painter3.blinkPhase > 3) {
                painter3.blinkPhase = 0;
            }
        }
    }

    // Opcodes: 8 dialog, 200 command, 201/202 show/hide highlight, 203 message, 204 wait for a key.
    public final void runScript() {
        if (!scriptRunning) {
            return;
        }
        if (scriptWaiting) {
            return;
        }
        // Each command starts with a short that is skipped and then an opcode byte; the opcode is
        // kept in cellWidth for handleKey.
        while (scriptPos < frameTick) {
            dialog.readShort();
            switch (cellWidth = dialog.readByte() & 0xFF) {
                // Loads name, text, portrait, type and flags into the scene dialog and clears its
                // input state so that a key held down does not close the dialog at once.
                case 8: {
                    Painter painter = this;
                    scriptWaiting = true;
                    GameScene scene;
                    (scene = Game.scene).nameChars = painter.dialog.readString().toCharArray();
                    scene.dialogChars = painter.dialog.readString().toCharArray();
                    scene.portraitId = painter.dialog.readShort();
                    scene.dialogType = (short) painter.dialog.readByte();
                    scene.dialogFlags = painter.dialog.readInt();
                    scene.openDialog();
                    KeyState inputController;
                    (inputController = scene.inputController).state = 0;
                    break;
                }
                case 200: {
                    Painter painter = this;
                    // Codes 0 to 3 suspend the canvas and switch the screen mode; the other codes
                    // change enhancement, scroll or exit state without touching the canvas.
                    switch (painter.dialog.readShort()) {
                        case 0:
                            painter.canvasHandler.suspend();
                            painter.mode = 1;
                            painter.refreshMenu();
                            painter.needsRedraw = true;
                            break;
                        case 1:
                            painter.canvasHandler.suspend();
                            painter.mode = 3;
                            painter.refreshMenu();
                            painter.needsRedraw = true;
                            break;
                        case 2:
                            painter.canvasHandler.suspend();
                            painter.mode = 2;
                            painter.prepareSecondMode();
                            painter.refreshMenu();
                            painter.needsRedraw = true;
                            break;
                        case 3:
                            painter.canvasHandler.suspend();
                            painter.mode = 3;
                            painter.refreshMenu();
                            painter.needsRedraw = true;
                            painter.categoryIndex2 = 4;
                            painter.loadCategory(painter.categoryIndex2);
                            painter.dragging2 = false;
                            painter.selectedEquip = painter.enhanceItems[painter.selectedIndex2];
                            painter.textRenderer.reset();
                            break;
                        case 11:
                            painter.choiceIndex = 0;
                            painter.autoScroll = true;
                            painter.changing = false;
                            painter.textRenderer.reset();
                            break;
                        case 12:
                            painter.autoScroll = false;
                            painter.changing = true;
                            painter.textRenderer.reset();
                            break;
                        case 13:
                            painter.runScriptAction();
                            break;
                        case 21:
                            painter.categoryIndex2 = 5;
                            painter.loadCategory(painter.categoryIndex2);
                            painter.dragging2 = false;
                            painter.selectedEquip = painter.enhanceItems[painter.selectedIndex2];
                            painter.refreshEquipPreview();
                            painter.textRenderer.reset();
                            break;
                        case 22:
                        case 41:
                            painter.buildDescription(painter.selectedEquip);
                            break;
                        case 23:
                            painter.busy = false;
                            painter.awakenPending = true;
                            break;
                        case 31:
                            painter.activeIndex = 1;
                            painter.selectedEquip = painter.enhanceItems[painter.activeIndex];
                            painter.buildDescription(painter.selectedEquip);
                            break;
                        case 32:
                            painter.busy = false;
                            break;
                        // Ends the sequence: it drops the enhancement list, marks an exit request,
                        // and writes two records to storage.
                        case 42:
                            painter.mode = 5;
                            painter.refreshMenu();
                            painter.enhanceItems = null;
                            painter.selectedEquip = null;
                            painter.exitRequested = true;
                            painter.locateSlot(107);
                            Game.setRecord("map1use", 1);
                            Game.setRecord("jjc1", 1);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 201: {
                    Painter painter = this;
                    // Reads x, y, width and height in that order for paintSelectionBox.
                    cellHeight = painter.dialog.readShort();
                    painter.highlightY = painter.dialog.readShort();
                    painter.counter = painter.dialog.readShort();
                    painter.gapX = painter.dialog.readShort();
                    painter.highlightVisible = true;
                    break;
                }
                case 202:
                    highlightVisible = false;
                    cellHeight = 0;
                    highlightY = 0;
                    counter = 0;
                    gapX = 0;
                    break;
                // Shows the text with a timeout and waits; handleKey moves past this command on
                // key code -5 or Canvas.KEY_NUM5.
                case 203: {
                    Painter painter = this;
                    String text = dialog.readString();
                    short scrollPos = painter.dialog.readShort();
                    painter.messageBox.show(text);
                    painter.messageBox.timeout = scrollPos;
                    painter.scriptWaiting = true;
                    break;
                }
                // Stores the expected-key group and skips four more shorts of operands.
                case 204: {
                    Painter painter = this;
                    scriptWaiting = true;
                    painter.choiceGroup = painter.dialog.readShort();
                    painter.dialog.readShort();
                    painter.dialog.readShort();
                    painter.dialog.readShort();
                    painter.dialog.readShort();
                    break;
                }
            }
            // Waiting opcodes return before scriptPos is advanced, so the same command is not
            // re-read; handleKey does the advance once the wait ends.
            if (scriptWaiting) {
                return;
            }
            scriptPos++;
        }
        // Reached only after every command has run: it clears the script flags, resumes the
        // canvas, and runs any pending scene callback once before clearing it.
        Painter painter = this;
        scriptRunning = false;
        painter.busy = false;
        painter.exitRequested = false;
        painter.canvasHandler.resume();
        painter.needsRedraw = false;
        if (Game.scene.pendingCallback != null) {
            Game.scene.pendingCallback.run(0, 0, null);
            Game.scene.pendingCallback = null;
        }
    }

    /**
     * Returns false only when a key-wait command consumes the key, which tells the caller not to
     * handle it further. Key code -7 returns true before any check.
     */
    public final boolean handleKey(int keyCode) {
        if (keyCode == -7) {
            return true;
        }
        // Switches on the last script opcode to know what is being waited for.
        switch (cellWidth) {
            case 8:
                return false;
            case 203:
                if (keyCode != -5 && keyCode != 53) {
                    break;
                }
                messageBox.close();
                scriptWaiting = false;
                scriptPos++;
                break;
            case 204:
                // The script continues only when the key expected by the choice group is pressed.
                if (choiceGroup == 0 && (keyCode == -1 || keyCode == 50)) {
                    Game.scene.keyStates = new int[100];
                    scriptWaiting = false;
                    scriptPos++;
                    return false;
                }
                if (choiceGroup == 1 && (keyCode == -2 || keyCode == 56)) {
                    Game.scene.keyStates = new int[100];
                    scriptWaiting = false;
                    scriptPos++;
                    return false;
                }
                if (choiceGroup == 2 && (keyCode == -3 || keyCode == 52)) {
                    Game.scene.keyStates = new int[100];
                    scriptWaiting = false;
                    scriptPos++;
                    return false;
                }
                if (choiceGroup == 3 && (keyCode == -4 || keyCode == 54)) {
                    Game.scene.keyStates = new int[100];
                    scriptWaiting = false;
                    scriptPos++;
                    return false;
                }
                if (choiceGroup == 10 && (keyCode == -5 || keyCode == 53)) {
                    Game.scene.keyStates = new int[100];
                    scriptWaiting = false;
                    scriptPos++;
                    return false;
                }
                if (choiceGroup == 11 && (keyCode == -5 || keyCode == 53 || keyCode == -6)) {
                    Game.scene.keyStates = new int[100];
                    scriptWaiting = false;
                    scriptPos++;
                    return false;
                }
                if (choiceGroup == 12 && keyCode == -7) {
                    Game.scene.keyStates = new int[100];
                    scriptWaiting = false;
                    scriptPos++;
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * A null or empty text removes the strip. Otherwise the strip is placed offset pixels above
     * the 320-pixel bottom edge (an offset of 16 gives y = 304) and starts just off the right edge
     * at x = 240.
     */
    public final void setCaption(String text, int offset) {
        if (text != null && text.length() != 0) {
            scrollY = 320 - offset;
            scrollText = text.toCharArray();
            scrollWidth = textRenderer.stringWidth(text);
            scrollX = 240;
            return;
        }
        scrollText = null;
    }

    /**
     * count must not exceed either array's length, or arraycopy throws. The cursor and frame
     * counter are reset so that paintMessages starts at the first banner.
     */
    public final void setMessages(int count, String[] labels, String[] descs) {
        selectedIndex = 0;
        frameCounter = 0;
        menuLabels = new String[count];
        descLines = new String[count];
        System.arraycopy(labels, 0, menuLabels, 0, count);
        System.arraycopy(descs, 0, descLines, 0, count);
    }

    /**
     * Moves the caption left by 3 pixels per frame and restarts it at x = 240 once it has fully
     * left the screen. For a 60-pixel text, frame 100 gives -60, which is kept, and frame 101
     * gives -63, which wraps.
     */
    public final void paintScrollText(Graphics graphics) {
        if (scrollText == null) {
            return;
        }
        graphics.setColor(3086097);
        graphics.fillRect(0, scrollY, 240, 16);
        textRenderer.drawChars(graphics, scrollText, 0, scrollText.length, scrollX, scrollY + 2, 4849460, 16267311);
        scrollX -= 3;
        if (scrollX < -scrollWidth) {
            scrollX = 240;
        }
    }
}
