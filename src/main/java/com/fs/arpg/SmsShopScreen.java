package com.fs.arpg;

import cost.Cost;
import cost.CostListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Short-message shop screen.
 *
 * <p>Presents the premium catalogue (full drama unlock, triple gold/EXP,
 * double soul, etc.) and handles the SMS billing flow: confirmation,
 * the cost dialog, payment progress and result reporting.  Purchase flags
 * and per-item SMS progress are kept in record stores.
 *
 * Key fields:
 *  - menuItems/menuCount : main menu list.
 *  - menuActions         : purchase type for each main menu row.
 *  - currentSmsIndex     : SMS-table row for the active purchase.
 */
public final class SmsShopScreen implements CostListener {
    /**
     * Visibility flags for the main menu, confirm and result panels. paint can draw several of
     * these panels in one frame, but onKeyPressed serves only the first match in the order flash,
     * result, confirm, cost, shop, options.
     */
    boolean shopVisible;
    boolean confirmVisible;
    private boolean resultVisible;
    // Text area height and the number of font lines that fit in it
    private int textAreaHeight = 110;
    /**
     * Computed once at construction, so BitmapFont.font must already exist; with a 12-pixel font,
     * (110 - 10) / 12 gives 8 lines.
     */
    private int visibleLines = (textAreaHeight - 10) / BitmapFont.font.getHeight();
    /**
     * Page index into the paged text of the confirm, result and flash panels; paint shifts the
     * text up by scrollOffset font heights, and every path that opens a panel resets it to 0.
     */
    private int scrollOffset;
    /**
     * Script resumed with onCallback(0, 0, null) when a purchase is dismissed or cancelled; the
     * result and Back paths clear it afterwards so it is resumed once on those paths.
     */
    public ScriptRunner purchaseScript;

    // ----- main menu ----------------------------------------------------
    private char[][] menuItems;
    /**
     * Row index into menuItems; Up and Down wrap it between 0 and menuCount - 1.
     */
    private int menuCursor;
    /**
     * Screen type for each main-menu row: row 1 gives type 3, row 2 gives 1, and rows 3 to 7 give
     * 4 to 8. Row 0 never reaches this table, because selecting it opens the options sub-menu
     * first.
     */
    private int[] menuActions = new int[]{0, 3, 1, 4, 5, 6, 7, 8};
    /**
     * Must equal the length of menuActions, because loadResources sizes menuItems from it and the
     * cursor indexes both arrays.
     */
    private int menuCount = 8;

    /**
     * Soft-key labels from the string table, drawn on the main menu and the result panel.
     */
    private char[] leftLabel;
    private char[] rightLabel;
    /**
     * Label pairs decoded as UTF-8 from CostListener byte arrays; if decoding throws they stay
     * null and drawButton skips them.
     */
    private char[] sendLeftLabel;
    private char[] sendRightLabel;
    private char[] confirmLeftLabel;
    private char[] confirmRightLabel;
    /**
     * Confirm-panel text, copied from serviceName after flashSmsData has run.
     */
    private char[] prompt;
    /**
     * Result-panel text, set only through setInfoText.
     */
    private char[] infoText;
    private BitmapFont textRenderer;

    // ----- SMS table ----------------------------------------------------
    private int recordCount;
    /**
     * One title per table record, appended to the text buffer sent to flashSmsData.
     */
    private char[][] titles;
    /**
     * Low 16 bits hold the index of the record's first row in smsUrls, smsDescriptions, limits and
     * unitPrices; bit 16 marks that a second row follows it. For example, a paired record 0 stores
     * 0x10000 and the next record then starts at row 2.
     */
    private int[] packedIndex;          // high word = paired row present
    /**
     * Passed as the last int argument of Cost.cost on every send.
     */
    private int serviceCode;            // second header value of the table
    /**
     * Per-row arrays trimmed to the real row count, addressed through the low word of packedIndex.
     */
    private char[][] smsUrls;
    private char[][] smsDescriptions;
    private int[] limits;
    private int[] unitPrices;

    /**
     * Indexed by record, not by row; holds the amount paid so far and wraps to 0 when it reaches
     * limit times unit price.
     */
    private int[] progress;             // per-row amount accumulated
    /**
     * Running sum over all records that never wraps; passed to cost() and stored as a short.
     */
    private int totalProgress;
    /**
     * Record index of the purchase in progress; setScreenType uses the screen type itself as this
     * index.
     */
    private int currentSmsIndex;

    // ----- purchase flags, persisted in the "tianyousms" record store ---
    static boolean tripleExpBought;
    static boolean tripleGoldBought;
    static boolean doubleSoulBought;
    static boolean fullDramaBought;
    // Extra values stored with the purchase flags
    private static int reservedValue;
    private static int reservedAmount;
    private static int reservedCount;
    private static int reservedTotal;
    /**
     * Stays -1 until loadPurchaseData finds a record or saveData adds one; it decides between
     * addRecord and setRecord.
     */
    private int recordId = -1;

    /**
     * While true, onKeyPressed ignores every key and paint draws the animated banner;
     * remindProcess and remindResult clear it.
     */
    boolean sending;
    private char[] sendingText;
    /** Frame of the 3-step sending animation. */
    private int animFrame = 0;
    /**
     * Progress panel shown by remindProcess between messages.
     */
    boolean flashVisible;

    private char[] flashText;
    private char[] sendQuestion;
    private char[] yesLabel;
    private char[] noLabel;

    // ----- cost message panel -------------------------------------------
    boolean costVisible;
    private char[] costMessage;

    /**
     * Cleared by setScreenType and by Back on the confirm panel.
     */
    private boolean dialogPending;
    private char[][] pendingOptions;
    /**
     * Advanced only while the main menu is painted.
     */
    private int blinkCounter;      // Ticks, wrapping at 6
    private int pendingCount;
    /**
     * Second stage of confirmation: the yes/no overlay drawn over the confirm panel.
     */
    private boolean confirmingPurchase;

    /** Purchase type currently being processed. */
    int screenType;

    /**
     * Cursor icon drawn on both sides of the selected menu row.
     */
    private Image iconImage;
    private boolean optionsVisible = false;
    /**
     * These three are set through changeSmsData. A nonzero costOverride replaces the table unit
     * price in sendSms and remindProcess.
     */
    private int costBase;
    private String serviceName;
    private int costOverride;

    /**
     * The four options of the sub-menu; their order matches shopCursor cases 0 to 3 in
     * onKeyPressed.
     */
    private String[] shopItems = new String[]{"\u4ea4\u6613", "\u5c0f\u6e38\u620f", "\u5343\u672f", "\u53d6\u6d88"};
    private char[] shopTitle;
    private int shopItemCount;
    private int[] shopItemIds;
    private char[] shopItemsText;
    /**
     * Sub-menu size: the width is at least 100 and at least the widest title or item plus 16; the
     * height is 16 pixels per item plus one line.
     */
    private int menuWidth;
    private int menuHeight;
    private int shopCursor;

    /**
     * Starts the purchase of the given type.
     */
    public final void setScreenType(int screenType) {
        // Starts a purchase by resetting dialogPending and asking smsCost to initialise its data.
        // Type 0, when the drama is already bought, sets the game variable named by string 113 and
        // resumes a paused purchaseScript without billing. Types 0 to 8 otherwise use the type as
        // the SMS record index, and any other value stops after the reset.
        this.screenType = screenType;
        dialogPending = false;
        Game.smsCost.initSmsData();
        // Variable name from string 113; remindResult sets the same name on a successful type 0
        // purchase.
        String message = new String(StringTable.getInstance().getText((short) 113));
        switch(screenType) {
            case 0:
                if(fullDramaBought) {
                    Game.setVar(message, 1);
                    // Only a paused script is resumed, so a script that is still running is not
                    // called back twice.
                    if(purchaseScript != null && purchaseScript.paused) {
                        purchaseScript.onCallback(0, 0, (Object)null);
                    }
                } else {
                    this.currentSmsIndex = 0;
                    this.startSms(this.currentSmsIndex);
                }
                break;
            case 1:
                this.currentSmsIndex = 1;
                this.startSms(this.currentSmsIndex);
                break;
            case 2:
                this.currentSmsIndex = 2;
                this.startSms(this.currentSmsIndex);
                break;
            case 3:
                this.currentSmsIndex = 3;
                this.startSms(this.currentSmsIndex);
                break;
            case 4:
                this.currentSmsIndex = 4;
                this.startSms(this.currentSmsIndex);
                break;
            case 5:
                this.currentSmsIndex = 5;
                this.startSms(this.currentSmsIndex);
                break;
            case 6:
                this.currentSmsIndex = 6;
                this.startSms(this.currentSmsIndex);
                break;
            case 7:
                this.currentSmsIndex = 7;
                this.startSms(this.currentSmsIndex);
                break;
            case 8:
                this.currentSmsIndex = 8;
                this.startSms(this.currentSmsIndex);
        }

    }

    /**
     * Sets the game variable only when fullDramaBought is already true and never clears it.
     */
    public static void showFullDramaToast() {
        if(fullDramaBought) {
            Game.setVar("\u5168\u90e8\u5267\u60c5", 1);
        }
    }

    private void loadPurchaseData() {
        // Opens the store, creating it if absent, and returns with nothing loaded when it has no
        // records.
        try {
            RecordStore store;
            if((store = RecordStore.openRecordStore("tianyousms", true)).getNumRecords() == 0) {
                return;
            }
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while(records.hasNextElement()) {
                // The id is remembered even for a null record that is skipped, so a later readable
                // record replaces it.
                int id = records.nextRecordId();
                this.recordId = id;
                byte[] data;
                if((data = store.getRecord(id)) == null) {
                    continue;
                }
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                // The read order must match saveData: four booleans, then four ints. A short
                // record throws partway through, keeping whatever was read before the exception.
                tripleExpBought = in.readBoolean();
                fullDramaBought = in.readBoolean();
                doubleSoulBought = in.readBoolean();
                tripleGoldBought = in.readBoolean();
                reservedValue = in.readInt();
                reservedAmount = in.readInt();
                reservedCount = in.readInt();
                reservedTotal = in.readInt();
                in.close();
                bytes.close();
                // Only the first readable record is loaded.
                break;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            ;
        }
    }

    public final void saveData() {
        try {
            // Writes a 20-byte record (4 booleans and 4 ints) in the order loadPurchaseData reads
            // it. Errors are swallowed, so a failed save leaves the stored flags as they were.
            RecordStore store = RecordStore.openRecordStore("tianyousms", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(tripleExpBought);
            out.writeBoolean(fullDramaBought);
            out.writeBoolean(doubleSoulBought);
            out.writeBoolean(tripleGoldBought);
            out.writeInt(reservedValue);
            out.writeInt(reservedAmount);
            out.writeInt(reservedCount);
            out.writeInt(reservedTotal);
            byte[] data = bytes.toByteArray();
            if(this.recordId < 0) {
                // The first save keeps the returned id so later saves overwrite this same record.
                this.recordId = store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(this.recordId, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Layout is a short count, one short per record, then a short total. writeShort keeps only the
     * low 16 bits and readShort sign-extends, so 40000 would read back as -25536.
     */
    private void saveSmsCounts() {
        try {
            RecordStore store;
            if((store = RecordStore.openRecordStore("smsCount", true)).getNumRecords() == 0) {
                // In a fresh MIDP record store the first added record gets id 1, so this
                // placeholder lets setRecord(1, ...) below work on first use.
                byte[] placeholder = new byte[2];
                store.addRecord(placeholder, 0, placeholder.length);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(this.progress.length);
            int length = this.progress.length;
            for(int i = 0; i < length; ++i) {
                out.writeShort(this.progress[i]);
            }
            out.writeShort(this.totalProgress);
            byte[] data = bytes.toByteArray();
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Replaces progress with an array of the stored length, overriding the one sized in
     * loadSmsTable; an empty store keeps the fresh zeroed array.
     */
    private void loadSmsCounts() {
        try {
            RecordStore store;
            if((store = RecordStore.openRecordStore("smsCount", true)).getNumRecords() == 0) {
                return;
            }
            byte[] data = store.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            this.progress = new int[in.readShort()];
            int length = this.progress.length;
            for(int i = 0; i < length; ++i) {
                this.progress[i] = in.readShort();
            }
            this.totalProgress = in.readShort();
            store.closeRecordStore();
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Must run before paint or onKeyPressed, since they use the arrays and labels built here.
     * loadSmsTable has to come before loadSmsCounts, because the latter replaces progress.
     */
    public final void loadResources() {
        StringTable strings = StringTable.getInstance();
        this.menuItems = new char[this.menuCount][];

        // With menuCount 8, rows 1 to 6 take string ids 85 to 90; row 0 and the last row take 94
        // and 236.
        for(int i = 1; i < this.menuCount - 1; ++i) {
            this.menuItems[i] = strings.getText((short)(84 + i));
        }

        this.menuItems[0] = strings.getText((short)94);
        this.menuItems[this.menuCount - 1] = strings.getText((short)236);
        this.leftLabel = strings.getText((short)27);
        this.rightLabel = strings.getText((short)28);
        this.textRenderer = BitmapFont.getInstance();
        strings.getText((short)100);
        this.sendingText = strings.getText((short)107);
        strings.getText((short)1);
        strings.getText((short)2);
        this.sendQuestion = "\u662f\u5426\u53d1\u9001".toCharArray();
        this.yesLabel = strings.getText((short)108);
        this.noLabel = strings.getText((short)109);

        try {
            // If decoding throws, the remaining labels stay null and their buttons are not drawn.
            this.sendLeftLabel = new String(CostListener.sendLeftSoftKey, "UTF-8").toCharArray();
            this.sendRightLabel = new String(CostListener.sendRightSoftKey, "UTF-8").toCharArray();
            this.confirmLeftLabel = new String(CostListener.confirmLeftSoftKey, "UTF-8").toCharArray();
            this.confirmRightLabel = new String(CostListener.confirmRightSoftKey, "UTF-8").toCharArray();
        } catch (Exception e) {
            ;
        }

        ImageCache images = ImageCache.getInstance();
        images.getImage((short)160);
        this.iconImage = images.getImage((short)112);
        this.loadSmsTable();
        this.loadPurchaseData();
        this.loadSmsCounts();
    }

    private final void loadSmsTable() {
        // Format: short record count and short service code, then for each record a UTF title, UTF
        // url, UTF description, short limit and short price, and a boolean followed by an optional
        // second url, description, limit and price. An exception leaves the arrays null or partly
        // filled.
        try {
            byte[] packed = GraphicsUtil.readBytes("/sms.fs");
            byte[] data = GraphicsUtil.decompress(packed);
            ByteArrayInputStream bytes;
            DataInputStream in = new DataInputStream(bytes = new ByteArrayInputStream(data));
            this.recordCount = in.readShort();
            this.serviceCode = in.readShort();
            // At most two rows per record, so the temporary arrays are sized at twice the record
            // count and trimmed below.
            int capacity = this.recordCount << 1;
            this.titles = new char[this.recordCount][];
            this.packedIndex = new int[this.recordCount];
            char[][] urls = new char[capacity][];
            char[][] descriptions = new char[capacity][];
            int[] limitValues = new int[capacity];
            int[] priceValues = new int[capacity];
            int rowCount = 0;

            for(int row = 0; row < this.recordCount; ++row) {
                this.titles[row] = in.readUTF().toCharArray();
                urls[rowCount] = in.readUTF().toCharArray();
                descriptions[rowCount] = in.readUTF().toCharArray();
                limitValues[rowCount] = in.readShort();
                priceValues[rowCount] = in.readShort();
                // Records where the first row starts: for 3 records with only the second paired,
                // packedIndex becomes {0, 1 | 0x10000, 3} and rowCount ends at 4.
                this.packedIndex[row] = rowCount++;
                boolean hasPair = in.readBoolean();
                if(hasPair) {
                    urls[rowCount] = in.readUTF().toCharArray();
                    descriptions[rowCount] = in.readUTF().toCharArray();
                    limitValues[rowCount] = in.readShort();
                    priceValues[rowCount] = in.readShort();
                    this.packedIndex[row] |= 1 << 16;
                    ++rowCount;
                }
            }

            // Sized per record, matching how remindProcess and sendSms index it with
            // currentSmsIndex.
            this.progress = new int[this.recordCount];
            this.smsUrls = new char[rowCount][];
            System.arraycopy(urls, 0, this.smsUrls, 0, rowCount);
            this.smsDescriptions = new char[rowCount][];
            System.arraycopy(descriptions, 0, this.smsDescriptions, 0, rowCount);
            this.limits = new int[rowCount];
            System.arraycopy(limitValues, 0, this.limits, 0, rowCount);
            this.unitPrices = new int[rowCount];
            System.arraycopy(priceValues, 0, this.unitPrices, 0, rowCount);
        } catch (Exception e) {
            ;
        }

    }

    public final void show() {
        // Opens the main menu with the cursor on row 0 and the sub-menu closed.
        this.shopVisible = true;
        this.optionsVisible = false;
        this.menuCursor = 0;
    }

    public final void paint(Graphics g) {
        // Main shop menu panel
        if(this.shopVisible) {
            Dialog.drawFrame(g, 33, 40, 176, 240);
            this.drawButtonBar(g, 33, 40, 176, 240, leftLabel, rightLabel);

            // Draw menu items
            int itemY = 60;
            // Rows are 25 pixels apart from y = 60, so with 8 rows the last is drawn at y = 235.
            for(int i = 0; i < menuCount; ++i) {
                if(i == menuCursor) {
                    // Selected item - highlight
                    g.setColor(0x261F31);
                    g.fillRect(37, itemY - 3, 167, 16);

                    // Draw cursor icons
                    g.drawImage(iconImage, 53, itemY + 1, 0);
                    GraphicsUtil.drawRegion(g, iconImage, 0, 0, iconImage.getWidth(), iconImage.getHeight(),
                            2, 189, itemY + 1, 24);

                    g.setColor(0xEC5E0C);
                } else {
                    g.setColor(0xF8DB35);
                }

                textRenderer.drawCenteredLine(g, menuItems[i], 120, itemY);
                itemY = itemY + 25;
            }

            ++blinkCounter;
            if(blinkCounter >= 6) {
                blinkCounter = 0;
            }
        }

        // Shop options sub-menu
        if(optionsVisible) {
            // Centred horizontally, and vertically then raised 40 pixels: a 100x80 menu gets
            // panelX 70 and panelY 80.
            int panelX = (240 - menuWidth) >> 1;
            int panelY = ((320 - menuHeight) >> 1) - 40;

            Dialog.drawPanel(g, panelX - 3, panelY - 3, menuWidth + 6, menuHeight + 10);

            int cursorY = panelY + 4;
            g.setColor(0xF8DB35);
            int titleMeasureW = textRenderer.measureChars(shopTitle);
            // Returns the height used by the title, so the items start 16 pixels below it.
            int usedH = textRenderer.drawMarkupTextLoop(g, shopTitle, menuWidth, (240 - titleMeasureW) >> 1, cursorY, 0xF8DB35, 0xF8382F, 0x3C2A20);
            cursorY = cursorY + usedH + 16;

            // Items are separated by '|'
            int itemIndex = 0;
            int textLength = shopItemsText.length;
            int lineLen;
            // shopItemsText ends every item with '|', and lineStart skips each separator. For
            // example, "ab|c|" yields items at 0 (length 2) and 3 (length 1), then stops at 5.
            for(int lineStart = 0; lineStart < textLength; lineStart += lineLen + 1) {
                lineLen = 0;
                for(int i = lineStart; i < shopItemsText.length && shopItemsText[i] != '|'; ++i) {
                    ++lineLen;
                }
                if(itemIndex == shopCursor) {
                    g.setColor(0x261F31);
                    g.fillRect(panelX + 3, cursorY - 2, menuWidth - 6, 16);
                    g.setColor(0xEB5F0A);
                } else {
                    g.setColor(0xFBDC36);
                }
                int itemW = textRenderer.measureCharRange(shopItemsText, lineStart, lineLen);
                textRenderer.drawSpacedText(g, shopItemsText, lineStart, lineLen, (240 - itemW) >> 1, cursorY);
                cursorY = cursorY + 16;
                itemIndex = itemIndex + 1;
            }
        }

        // Cost message panel
        if(this.costVisible) {
            // Three nested rectangle borders around a filled body; the wrapped message is drawn 2
            // pixels inside it.
            g.setColor(0);
            g.drawRect(0, 37, 240, 247);
            g.setColor(0x3E9302);
            g.drawRect(1, 38, 238, 245);
            g.drawRect(2, 39, 236, 243);
            g.setColor(0x242A2A);
            g.fillRect(3, 40, 234, 241);
            g.setColor(0x91CB90);
            BitmapFont.drawWrappedTextStatic(g, costMessage, 5, 42, 230);
            this.drawButtonBar(g, 0, 37, 240, 247, confirmLeftLabel, confirmRightLabel);
        }

        // Confirmation/Result panel
        if(this.confirmVisible || this.resultVisible) {
            drawDivider(g, 37, 247);

            // The result panel takes precedence over the confirm prompt when both flags are set.
            if(this.resultVisible) {
                g.setColor(0x6A5D57);
                this.textRenderer.drawPagedText(g, this.infoText, 10, 57, 192, 57 - this.scrollOffset * BitmapFont.font.getHeight(), 220, 0xFFCF31, 0x402301, true);
                this.drawButton(g, leftLabel, 102, 254);
            } else {
                this.textRenderer.drawPagedText(g, this.prompt, 15, 57, 192, 57 - this.scrollOffset * BitmapFont.font.getHeight(), 220, 0xFFCF31, 0x402301, true);

                // Draw different buttons based on mode
                if(Game.mode == 2 && textRenderer.pageCount != 0 &&
                        (textRenderer.pageCount == 0 || scrollOffset < textRenderer.pageCount - 1)) {
                    // Show only right label when there are more pages (Game.mode == 2)
                    this.drawButtonBar(g, 0, 37, 240, 247, null, this.rightLabel);
                } else {
                    // Show both labels otherwise
                    this.drawButtonBar(g, 0, 37, 240, 247, this.sendLeftLabel, this.sendRightLabel);
                }

                // Confirmation prompt
                if(this.confirmingPurchase) {
                    // Yes/no overlay drawn in a 50-pixel divider band at y = 135.
                    int questionWidth = this.textRenderer.measureChars(this.sendQuestion);
                    drawDivider(g, 135, 50);
                    g.setColor(0xFFFFFF);
                    this.textRenderer.drawText(g, this.sendQuestion, (240 - questionWidth) >> 1, 148);
                    this.textRenderer.drawText(g, this.yesLabel, 3, 160);
                    this.textRenderer.drawText(g, this.noLabel, 213, 160);
                }
            }
        }

        // SMS progress panel
        if(this.flashVisible) {
            drawDivider(g, 37, 247);
            textRenderer.drawPagedText(g, this.flashText, 10, 57, 192,
                57 - this.scrollOffset * BitmapFont.font.getHeight(), 220,
                0xFFCF31, 0x402301, true);
            this.drawButtonBar(g, 0, 37, 240, 247, sendLeftLabel, sendRightLabel);
        }

        // Animated "sending" banner
        if(this.sending) {
            g.setColor(0xFFFFFF);
            g.fillRect(68, 158, 104, 15);
            g.setColor(0x3C2E27);
            g.fillRect(70, 160, 100, 11);
            g.setColor(0xFFFFFF);
            // Reveals the last three characters one frame at a time
            textRenderer.drawCenteredText(g, sendingText,
                0, sendingText.length - 3 + animFrame, 120, 160);
            ++animFrame;
            if(animFrame >= 3) {
                animFrame = 0;
            }
        }
    }

    private final void drawButtonBar(Graphics g, int x, int y, int w, int h,
                                     char[] leftLabel, char[] rightLabel) {
        g.setColor(0xFFFFFF);
        int buttonY = y + h - 30;
        this.drawButton(g, leftLabel, x + 6, buttonY);
        this.drawButton(g, rightLabel, x + w - 6 - 37, buttonY);
    }

    private final void drawButton(Graphics g, char[] text, int x, int y) {
        // A null label means no button is drawn at that side.
        if (text == null) {
            return;
        }
        g.setColor(0X412301);
        g.drawRect(x, y, 37, 19);
        g.setColor(0);
        g.drawRect(x + 1, y + 1, 35, 17);
        g.setColor(0XE69C21);
        g.fillRect(x + 2, y + 2, 34, 16);
        int textWidth = textRenderer.measureChars(text);
        // Shift binds looser than minus, so this is (37 - textWidth) >> 1, centring the text in
        // the button.
        textRenderer.drawShadowedText(g, text, x + (37 - textWidth >> 1), y + 5, 0XF9EDAE, 0);
    }

    private static void drawDivider(Graphics g, int y, int h) {
        // Draws a 10-pixel top border at y, a grey body from y + 10, and a bottom border over the
        // body's last rows that ends at y + h. With (37, 247) the body starts at 47 and the bottom
        // border covers 275 to 284.
        int i = y;
        g.setColor(0X1A2344);
        g.fillRect(0, i, 240, 2);
        g.setColor(0XF87851);
        g.drawLine(0, i += 2, 240, i);
        g.setColor(0X914E3D);
        g.fillRect(0, ++i, 240, 5);
        g.setColor(0);
        g.drawLine(0, i += 5, 240, i);
        g.setColor(0X353E3D);
        g.drawLine(0, ++i, 240, i);
        g.setColor(0X596362);
        g.fillRect(0, ++i, 240, h - 10);
        int j = y + h - 9;
        g.setColor(0X353E3D);
        g.drawLine(0, j, 240, j);
        g.setColor(0);
        g.drawLine(0, ++j, 240, j);
        g.setColor(0X914E3D);
        g.fillRect(0, ++j, 240, 5);
        g.setColor(0XF87851);
        g.drawLine(0, j += 5, 240, j);
        g.setColor(0X1A2344);
        g.fillRect(0, ++j, 240, 2);
    }

    public final void onKeyPressed(int keyCode) {
        // While a message is being sent every key is ignored; this holds until remindProcess or
        // remindResult clears sending.
        if(this.sending) {
            return;
        }

        if(this.flashVisible) {// SMS progress panel
            switch(keyCode) {
            case -7:
                // continueCost(false) leaves sending clear, while the true branch below sets it so
                // no key is handled until the next callback.
                Game.smsCost.continueCost(false);
                return;
            case -6:
                Game.smsCost.continueCost(true);
                this.sending = true;
                return;
            case -2: // Down
            case Canvas.KEY_NUM8:
                if(textRenderer.pageCount != 0 && scrollOffset < textRenderer.pageCount - 1) {
                    ++scrollOffset;
                }
                break;
            case -1: // Up
            case Canvas.KEY_NUM2:
                if(textRenderer.pageCount != 0 && scrollOffset > 0) {
                    --scrollOffset;
                }
                return;
            default:
                break;
            }
            // The progress panel consumes every key, including the ones it does not handle.
            return;
        }

        if(this.resultVisible) {// Result panel
            switch(keyCode) {
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // A confirm key closes the result and resumes the waiting script once.
                this.resultVisible = false;
                if(this.purchaseScript != null) {
                    this.purchaseScript.onCallback(0, 0, (Object)null);
                    this.purchaseScript = null;
                }
                break;
            default:
                break;
            }
            return;
        }

        if(this.confirmVisible) {// Purchase confirmation panel
            if(!sending) {
                // The first confirm key only opens this overlay; here -7 closes the overlay alone
                // and -6 sends.
                if(this.confirmingPurchase) {
                    switch(keyCode) {
                    case -7:
                        this.confirmingPurchase = false;
                        return;
                    case -6:
                        // Types 0 to 8 send; any other type only closes the overlay.
                        switch(this.screenType) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            this.sendSms();
                            break;
                        default:
                            break;
                        }
                        this.confirmingPurchase = false;
                        return;
                    default:
                        return;
                    }
                }

                switch(keyCode) {
                case -7: // Back
                    // Back cancels the purchase: pending dialog state is dropped and the script
                    // resumed. Type 2 also returns to the main menu with Player.motto.
                    this.confirmVisible = false;
                    this.dialogPending = false;
                    this.pendingOptions = null;
                    this.pendingCount = 0;
                    if(this.purchaseScript != null) {
                        this.purchaseScript.onCallback(0, 0, (Object)null);
                        this.purchaseScript = null;
                    }

                    if(this.screenType == 2) {
                        Game.scene.startMainMenu(Player.motto);
                    }
                    break;
                case -6:
                    // In Game.mode 2 the prompt has to be read to its last page first
                    if(Game.mode == 2 && textRenderer.pageCount != 0 &&
                            scrollOffset < textRenderer.pageCount - 1) {
                        break;
                    }
                    this.confirmingPurchase = true;
                    // Resets paging so the overlay starts from the prompt's first page.
                    textRenderer.pageCount = 0;
                    scrollOffset = 0;
                    return;
                case -2:
                case Canvas.KEY_NUM8:
                    if(textRenderer.pageCount != 0 && scrollOffset < textRenderer.pageCount - 1) {
                        ++scrollOffset;
                    }
                    return;
                case -1:
                case Canvas.KEY_NUM2:
                    if(textRenderer.pageCount != 0 && scrollOffset > 0) {
                        --scrollOffset;
                    }
                    return;
                default:
                    break;
                }
            }
            return;
        }

        if (this.costVisible) {// Cost message panel
            switch(keyCode) {
            case -7: // Continue
                // The panel stays visible after either key until a later callback changes the
                // flags.
                Game.smsCost.continueCost(true);
                this.sending = true;
                return;
            case -6: // Give up
                Game.smsCost.giveUpCost();
                break;
            default:
                break;
            }
            return;
        }

        if (this.shopVisible) {// Main shop menu
            // An open dialog takes the key first
            if(Game.scene.dialogController.isActive()) {
                Game.scene.dialogController.handleKey(keyCode);
                return;
            }
            switch(keyCode) {
            case -7: // Back
                this.shopVisible = false;
                break;
            case -6: // OK
            case -5:
            case Canvas.KEY_NUM5:
                switch(this.menuCursor) {
                // Row 0 opens the options sub-menu instead of a purchase. The width grows to fit
                // the title and each item plus 16, and the height is (4 + 1) << 4 = 80 for four
                // items.
                case 0:  // Open the shop options sub-menu
                    optionsVisible = true;
                    shopVisible = false;
                    shopCursor = 0;

                    menuWidth = 100;
                    shopTitle = "\u968f\u8eab\u5546\u5e97\u9009\u9879".toCharArray();

                    if(menuWidth < textRenderer.measureChars(shopTitle) + 16) {
                        menuWidth = textRenderer.measureChars(shopTitle) + 16;
                    }

                    shopItemCount = shopItems.length;
                    shopItemIds = new int[shopItemCount];
                    StringBuffer buf = new StringBuffer();

                    for(int i = 0; i < shopItemCount; ++i) {
                        shopItemIds[i] = i;
                        buf.append(shopItems[i]).append("|");
                        int itemWidth = textRenderer.measureString(shopItems[i]);
                        if(menuWidth < itemWidth + 16) {
                            menuWidth = itemWidth + 16;
                        }
                    }

                    shopItemsText = buf.toString().toCharArray();
                    menuHeight = (shopItemCount + 1) << 4;
                    return;
                // Rows 3, 4 and 5 show a message instead of selling again once types 4, 5 and 6
                // (their menuActions) have set doubleSoul, tripleGold and tripleExp.
                case 3:
                    if(doubleSoulBought) {
                        Game.scene.dialogController.showString("\u5df2\u7ecf\u8d2d\u4e70\u4e86");
                        return;
                    }
                    break;
                case 4:
                    if(tripleGoldBought) {
                        Game.scene.dialogController.showString("\u5df2\u7ecf\u8d2d\u4e70\u4e86");
                        return;
                    }
                    break;
                case 5:
                    if(tripleExpBought) {
                        Game.scene.dialogController.showString("\u5df2\u7ecf\u8d2d\u4e70\u4e86");
                        return;
                    }
                    break;
                default:
                    break;
                }
                // Every remaining row, including an already-bought check that passed, goes through
                // menuActions.
                setScreenType(menuActions[menuCursor]);
                return;
            case -2: // Down
            case Canvas.KEY_NUM8:
                if(menuCursor < menuCount - 1) {
                    menuCursor++;
                } else {
                    menuCursor = 0;
                }
                break;
            case -1: // Up
            case Canvas.KEY_NUM2:
                if(menuCursor > 0) {
                    menuCursor--;
                } else {
                    menuCursor = menuCount - 1;
                }
                break;
            default:
                break;
            }
            return;
        }

        if(this.optionsVisible) {// Shop options sub-menu
            // Any confirm key closes the sub-menu after acting; option 3 returns to the main menu.
            switch(keyCode) {
            case -7: // Back
                this.optionsVisible = false;
                break;
            case -6: // OK
            case -5:
            case Canvas.KEY_NUM5:
                switch(this.shopCursor) {
                case 0:
                    openItemShop();
                    Game.shop.shopVisible = false;
                    break;
                case 1:
                    // Sets reserved to 200 before showConfirm shows the question.
                    Game.scene.dialogController.reserved = 200;
                    char[] question = "\u8fdb\u884c\u6e38\u620f\uff0c\u4e00\u6b21\u9700\u82b1\u8d393000\u91d1\uff0c\u662f\u5426\u7acb\u523b\u8fdb\u884c\uff1f"
                            .toCharArray();
                    Game.scene.dialogController.showConfirm(question);
                    break;
                case 2:
                    Game.scene.hud.openShop();
                    Game.shop.shopVisible = false;
                    break;
                case 3:
                    this.shopVisible = true;
                    break;
                default:
                    break;
                }
                this.optionsVisible = false;
                return;
            case -2: // Down
            case Canvas.KEY_NUM8:
                if(shopCursor < shopItemCount - 1) {
                    shopCursor++;
                } else {
                    shopCursor = 0;
                }
                break;
            case -1: // Up
            case Canvas.KEY_NUM2:
                if(shopCursor > 0) {
                    shopCursor--;
                } else {
                    shopCursor = shopItemCount - 1;
                }
                break;
            default:
                break;
            }
        }

    }

    public static void openItemShop() {
        // Scans ids 7 to 20, 22 to 25 and 116 to 136, which is 39 candidates at most, so the
        // 50-slot buffer cannot overflow.
        short[] ids = new short[50];
        int count = 0;

        int id;
        for(id = 7; id <= 20; ++id) {
            short itemId = (short)id;
            if(Game.getItem(itemId) != null) {
                ids[count] = itemId;
                ++count;
            }
        }

        for(id = 22; id <= 25; ++id) {
            short itemId = (short)id;
            if(Game.getItem(itemId) != null) {
                ids[count] = itemId;
                ++count;
            }
        }

        for(id = 116; id <= 136; ++id) {
            short itemId = (short)id;
            if(Game.getItem(itemId) != null) {
                ids[count] = itemId;
                ++count;
            }
        }

        short[] found = new short[count];
        System.arraycopy(ids, 0, found, 0, count);
        // Only the ids that Game.getItem finds are passed on, in id order.
        Game.scene.hud.initItemList(found);
    }

    private final void setInfoText(char[] text) {
        // Shows the result panel and resets paging to its first page.
        this.infoText = text;
        this.resultVisible = true;
        this.textRenderer.pageCount = 0;
        this.scrollOffset = 0;
    }

    private final void sendSms() {
        // Needs a nonzero price, since it divides by it. With unit price 2, limit 3, progress 2,
        // costBase 0 and no override: total 6, remaining 4, count 2.
        this.sending = true;
        this.animFrame = 0;
        int price = this.getUnitPrice(this.currentSmsIndex);
        if(this.costOverride != 0) {
            price = this.costOverride;
        }

        int total = this.getUnitPrice(this.currentSmsIndex) * this.getLimit(this.currentSmsIndex);
        int remaining = total - this.progress[this.currentSmsIndex];
        int count = this.costBase + remaining / price;
        Cost cost = Game.smsCost;
        int index = this.currentSmsIndex;
        int sentTotal = this.totalProgress;
        int code = this.serviceCode;
        cost.cost(price, count, index, sentTotal, code,
                            new String(this.smsDescriptions[this.packedIndex[index] & 0xFFFF]),
                            new String(new StringBuffer("sms://").append(this.smsUrls[this.packedIndex[index] & 0xFFFF]).toString()));
    }

    private void startSms(int index) {
        // The text buffer holds the record title; flashSmsData must call changeSmsData before
        // returning, because serviceName is read right after. Mode 21 skips the confirm panel and
        // sends immediately.
        this.currentSmsIndex = index;
        StringBuffer buffer = new StringBuffer().append(titles[index]);
        Game.smsCost.flashSmsData(buffer, index,
            getUnitPrice(index) * getLimit(index), progress[index], unitPrices[index]);
        // flashSmsData reports the text back through changeSmsData
        prompt = serviceName.toCharArray();
        if(Game.mode == 21) {
            sendSms();
        } else {
            confirmVisible = true;
            textRenderer.pageCount = 0;
            scrollOffset = 0;
        }
    }

    private int getUnitPrice(int index) {
        // Uses the first row of the record, found through the low word of packedIndex.
        return unitPrices[packedIndex[index] & 0xFFFF];
    }

    private int getLimit(int index) {
        return limits[packedIndex[index] & 0xFFFF];
    }

    /**
     * True while any panel is visible; sending alone does not count.
     */
    public final boolean isActive() {
        return this.shopVisible || this.confirmVisible || this.resultVisible || this.flashVisible || this.costVisible || optionsVisible;
    }

    public final void remindProcess(int sent, int total, int status) {
        // Called after each message. It adds one message's amount to the record and wraps to 0 at
        // the full amount: with unit price 2 and limit 3, progress goes 0, 2, 4, then 6 becomes 0.
        // totalProgress keeps growing.
        int index = this.currentSmsIndex;
        this.progress[index] += this.costOverride == 0?this.getUnitPrice(index):this.costOverride;
        if(this.progress[index] >= this.getLimit(index) * this.getUnitPrice(index)) {
            this.progress[index] = 0;
        }

        this.totalProgress += this.costOverride == 0?this.getUnitPrice(index):this.costOverride;
        // The count is saved before the text is refreshed, so a later failure still keeps the
        // amount paid.
        this.saveSmsCounts();
        StringBuffer buffer = (new StringBuffer()).append(this.titles[this.currentSmsIndex]);
        Game.smsCost.flashSmsData(buffer, this.currentSmsIndex, this.getUnitPrice(this.currentSmsIndex) * this.getLimit(this.currentSmsIndex), this.progress[this.currentSmsIndex], this.unitPrices[this.currentSmsIndex]);
        // Refreshes the progress text through flashSmsData and changeSmsData, then swaps the
        // confirm and cost panels for the progress panel.
        this.flashText = serviceName.toCharArray();
        this.sending = false;
        this.confirmVisible = false;
        this.costVisible = false;
        this.flashVisible = true;
        this.textRenderer.pageCount = 0;
        this.scrollOffset = 0;
    }

    public final void remindResult(int result, String message)
    {
        // Code 0 applies the reward for screenType, code 3 shows the cost panel with the given
        // message, and codes 1, 2 and 4 end the purchase; any other code changes nothing.
        switch(result) {
        case 0: // SUCCESS
            sending = false;
            flashVisible = false;
            confirmVisible = false;
            costVisible = false;

            Player player = Game.player;
            GameScene scene = Game.scene;
            String dramaMessage = new String(StringTable.getInstance().getText((short)113));
            switch(screenType) {
            case 0:
                // Type 0 sets both the variable named by string 113 and the one showFullDramaToast
                // sets, besides granting money and souls.
                Game.setVar(dramaMessage, 1);
                fullDramaBought = true;
                player.addMoney(10000);
                player.addSouls(500);
                StringBuffer dramaText = new StringBuffer();
                dramaText.append("\u5f00\u542f\u5168\u90e8\u5267\u60c5\uff0c\u8d60\u900110000\u91d1\uff0c500\u5343\u9b42\u3002");
                Game.setVar("\u5168\u90e8\u5267\u60c5", 1);
                scene.dialogController.showText(dramaText.toString().toCharArray());
                break;
            case 1:
                player.addMoney(30000);
                scene.dialogController.showText("\u83b7\u5f9730000\u91d1".toCharArray());
                // After a type 1 purchase, a script waiting on the scene is resumed with code 200.
                if(Game.scene.waitingScript != null) {
                    Game.scene.waitingScript.onCallback(200, 0, (Object)null);
                }
                break;
            case 2:
                // Sets invulnerability to 80, gains three levels, recalculates stats, then refills
                // hp to the new maximum.
                Game.player.setInvulnerable(80);
                StringBuffer levelText = new StringBuffer();
                player.gainLevels(3);
                player.recalcStats();
                levelText.append("\u8fde\u53473\u7ea7\uff01");
                player.hp = player.maxHp;
                scene.dialogController.showText(levelText.toString().toCharArray());
                break;
            case 3:
                player.addSouls(5000);
                scene.dialogController.showText("\u83b7\u5f975000\u5343\u9b42".toCharArray());
                break;
            case 4:
                doubleSoulBought = true;
                scene.dialogController.showText("\u5f00\u542f\u53cc\u500d\u5343\u9b42".toCharArray());
                break;
            case 5:
                tripleGoldBought = true;
                scene.dialogController.showText("\u5f00\u542f\u4e09\u500d\u91d1\u94b1".toCharArray());
                break;
            case 6:
                tripleExpBought = true;
                scene.dialogController.showText("\u5f00\u542f\u4e09\u500d\u7ecf\u9a8c".toCharArray());
                break;
            case 7:
                player.addItem((short)21, 10);
                scene.dialogController.showText("\u83b7\u5f9710\u4e2a\u4e94\u884c\u7075\u73e0".toCharArray());
                break;
            case 8:
                player.gainLevels(5);
                scene.dialogController.showText("\u8fde\u53475\u7ea7\uff01".toCharArray());
                break;
            default:
                break;
            }

            // Flags and counts are saved before the success text from string 102's neighbour id
            // 101 is shown.
            this.saveData();
            this.saveSmsCounts();
            this.setInfoText(StringTable.getInstance().getText((short)101));
            break;

        case 3: // BUSY
            sending = false;
            flashVisible = false;
            confirmVisible = false;
            costVisible = true;
            costMessage = message.toCharArray();
            textRenderer.pageCount = 0;
            scrollOffset = 0;
            break;

        case 1:
        case 2:
        case 4:
            // FAIL (1/2/4)
            if(screenType == 2) {
                shopVisible = false;
                confirmVisible = false;
                resultVisible = false;
                flashVisible = false;
                costVisible = false;
                StringBuffer failText = new StringBuffer();
                failText.append("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684\u624b\u673a\u662f\u5426\u7981\u6b62\u4e86Java\u7a0b\u5e8f\u53d1\u9001\u77ed\u4fe1\u529f\u80fd\uff1b\u60a8\u7684\u624b\u673a\u5361\u662f\u5426\u6709\u8db3\u591f\u7684\u4f59\u989d\u3002||");
                failText.append(Player.motto);
                Game.scene.startMainMenu(failText.toString());
            } else if(screenType == 0) {
                sending = false;
                flashVisible = false;
                confirmVisible = false;
                costVisible = false;
                // Type 0 resumes the script without showing any text; purchaseScript is not
                // cleared on this path.
                if(purchaseScript != null) {
                    purchaseScript.onCallback(0, 0, (Object)null);
                }
            } else {// show error
                sending = false;
                flashVisible = false;
                confirmVisible = false;
                costVisible = false;
                setInfoText(StringTable.getInstance().getText((short)102));
            }
            break;
        }
    }

    public final void changeSmsData(int costBase, String serviceName, int costOverride) {
        // Called by Cost during flashSmsData; the values are used by the next startSms, sendSms or
        // remindProcess step.
        this.costBase = costBase;
        this.serviceName = serviceName;
        this.costOverride = costOverride;
    }
}
