/*
 * Handles the confirm and cancel callbacks of the shop and forge dialog, keeps the minimap scroll
 * position up to date, draws the quick-slot bar, and loads the screen's strings, images and
 * minimap data. onMenuAction branches on the code in messageBox.reserved to enhance, synthesize,
 * sell or buy. Each action changes GameScene.player and then refreshes the lists through
 * loadCategory, loadRecipe or advanceItem. loadAssets reads the /minimap stream, whose largest map
 * sizes later bound the clamping in updateCamera. loadImages builds the tiled strips and the
 * translucent mask that drawItemSlots uses. Both loaders must run before any drawing, because the
 * draw methods dereference fields only they fill, such as minimapIcon, iconSlot and coinImage.
 */
package com.fs.arpg;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 商店界面 - 处理强化/合成/购买/售卖的确认操作以及界面资源加载
 */
public final class Painter {

    private ScreenOwner owner;
    private int pageIndex;
    public String[] menuLabels;
    boolean exitRequested = false;
    /**
     * Starts at 3; updateCamera only scrolls while mode is 5.
     */
    int mode = 3;
    private int listTop;
    private char[] commonText;
    private int cursorRow;
    private int cursorColumn;
    private int rowCount;
    private int columnCount;
    private Panel[] panels;
    private Panel[] subPanels;
    private Panel activePanel;
    private char[] descChars;
    private char[] synthLabel;
    private char[] errorChars;
    private char[] noteChars;
    private char[] costText;
    private char[] helpText;
    private char[] cancelLabel;
    private char[] levelLabel;
    private char[] confirmLabel;
    private char[] defenseLabel;
    private char[] attackLabel;
    private char[] warnLabel;
    private char[] enhanceTitle;
    private char[] tipText;
    private char[] expLabel;
    private char[] mpLabel;
    private char[] energyLabel;
    private char[] moneyLabel;
    char[] descriptionText;
    private char[] bagTitle;
    private char[] closeLabel;
    private char[] headerText;
    private char[] descText;
    private char[] infoText;
    private char[] statusLabel;
    private char[] emptyLabel;
    private char[] noticeLabel;
    private Equipment[] enhanceItems;
    private Equipment selectedEquip;
    boolean active = false;
    private Sprite2 framePanel;
    private Image bgImage;
    private Image background;
    private Image iconCoin;
    private Image ribbonImage;
    private Image cornerImage;
    private Image titleBarImage;
    private Image iconStar;
    private Image badgeImage;
    private Image iconSlot;
    private Image playerDot;
    private Image arrowImage;
    private Image savePointIcon;
    private Image minimapArrow;
    private Image mpIcon;
    private Image highlightImage;
    private Sprite2 barSprite;
    private Image coinImage;
    private Image gemImage;
    private Image iconBlade;
    private Image scrollImage;
    private Image backImage;
    private Image crossImage;
    private Image frameTop;
    private Image banner1Image;
    private Image banner2Image;
    private Image banner3Image;
    private Image[] cornerImages;
    private Image[] icons;
    private Sprite2 infoPanel;
    private Image arrowLeft;
    private Image arrowRight;
    Image minimapIcon;
    private Image iconGem;
    private Image iconMap;
    private Image iconExp;
    private Image hpBarFrame;
    private Image hpBarFill;
    private Image itemSlotImage;
    private Image iconChest;
    private StringTable stringTable;
    private Dialog messageBox;
    private SmsShopScreen gameState;
    private KeyState fader;
    private ImageCache imageLib;
    private AnimationCache settings;
    private char[] skillDescChars2;
    private char[] hintText;
    private char[] errorText;
    private char[] noteText;
    private char[] skillKeyChars;
    private char[] doneText;
    private int categoryIndex2;
    private int selectedIndex2;
    private StringBuffer textBuffer = new StringBuffer();
    private int[] costs;
    /**
     * Enhancement cost table indexed by item level minus one and clamped to its last entry, so the
     * costs run from 500 up to a cap of 2000.
     */
    private int[] levelThresholdsArr = {500, 700, 900, 1200, 1600, 1800, 2000};
    private int enhanceCost;
    /**
     * minimapX, minimapW, minimapH and charTable are parallel arrays with one entry per map
     * record, sized by the count read in loadAssets.
     */
    short[] minimapX;
    char[][] charTable;
    private short[] minimapW;
    private short[] minimapH;
    private int minimapOffsetX;
    private int minimapOffsetY;
    private int scrollX;
    private int scrollY;
    /**
     * Widest and tallest map sizes seen in /minimap, each plus a 20 pixel margin; updateCamera
     * clamps its scroll against them.
     */
    private int mapWidth;
    private int mapHeight;
    private int needSpirit;
    private int needCoin;
    private Equipment resultItem;
    private Equipment recipeItem;
    private int ingredientCount;
    private Equipment[] ingredients;
    private int[] ingredientNeed;
    private int[] ingredientHave;
    /**
     * Batch size for synthesis: ingredient, spirit and result amounts are all scaled by it.
     */
    private int costMultiplier = 1;
    /**
     * blockX, blockY and blockKind are parallel, one entry per block record in /minimap.
     */
    private short[] blockX;
    private short[] blockY;
    private byte[] blockKind;
    /**
     * Sale quantity, used only when the selected stack holds more than one item.
     */
    private int saleMultiplier;
    /**
     * offsetX and itemIndex2 act as page and slot; the sell branch wraps slot 0 back to slot 8 of
     * the previous page.
     */
    private int offsetX;
    private int itemIndex2;
    private Equipment currentItem;
    private short buyItemId;
    private int frameCounter;
    private int tickCount;

    /** 消息对话框确认时的回调 */
    public final void onMenuAction() {
        // The dialog stores this code when it is opened. Codes without a case do nothing, and
        // codes 8 and 11 fall through to break only when gameState is null.
        switch (messageBox.reserved) {
            case 1: {
                // 强化
                PlayerRole player = GameScene.player;
                // The balance is checked before anything is deducted, so a shortfall leaves the
                // material and the target item untouched.
                if (player.getMp() < enhanceCost) {
                    promptGoldShortage("无法强化");
                    return;
                }

                // 扣除宝石
                player.removeItem(selectedEquip.template.id);

                // 扣除金币
                player.spendMp(enhanceCost);

                // success records whether hasItemCount matched the target's template and level.
                // When it did, the item is unequipped before its level changes and re-equipped
                // afterwards, so recalcStats works from the new level.
                Equipment newItem = enhanceItems[selectedIndex2];
                boolean success = false;
                if (player.hasItemCount(newItem.template, newItem.level)) {
                    success = true;
                    newItem.unequip();
                }

                // 等级+1
                if (newItem.canUpgrade()) {
                    // canUpgrade is checked again after the increment, so the max-level hint
                    // appears on exactly the enhancement that reaches the cap. An item already at
                    // the cap keeps its level but is still charged and still gets applyTo.
                    newItem.level++;
                    if (!newItem.canUpgrade()) {
                        GameScene.showHint("防具满级", 1);
                    }
                }

                selectedEquip.applyTo(newItem);

                if (success) {
                    // 重新装备
                    newItem.equip();
                    // Slot numbers start at 1, so slot 1 maps to descriptionBuffer index 0.
                    player.descriptionBuffer[newItem.template.slot - 1] = newItem;
                }
                player.recalcStats();

                loadCategory(categoryIndex2);

                // 强化成功
                StringBuffer msgSb = new StringBuffer();
                msgSb.append(newItem.template.name).append("强化成功!!!");
                messageBox.showString(msgSb.toString());

                // 下一次强化的费用
                int levelIdx = enhanceItems[selectedIndex2].level - 1;
                if (levelIdx >= levelThresholdsArr.length - 1) {
                    levelIdx = levelThresholdsArr.length - 1;
                }
                enhanceCost = levelThresholdsArr[levelIdx];
                return;
            }
            case 2: {
                // Each pass applies the recipe once and charges needCoin once. With costMultiplier
                // 3 and needCoin 50, the total charge is 150.
                for (int i = 0; i < costMultiplier; i++) {
                    recipeItem.applyEffects();
                    GameScene.player.spendMp(needCoin);
                }

                loadCategory(categoryIndex2);

                StringBuffer msgSb = new StringBuffer("合成");
                msgSb.append(costMultiplier).append("个").append(resultItem.template.name);
                messageBox.showString(msgSb.toString());

                // The hint only appears for batches of ten or more.
                if (costMultiplier >= 10) {
                    GameScene.showHint("合成", 1);
                }

                // The same recipe is loaded again, so the need and have counts reflect what
                // remains after crafting.
                loadRecipe(recipeItem);
                return;
            }
            case 4:
                GameControl.resetGame();
                return;
            case 5: {
                // 物品出售
                if (currentItem != null) {
                    PlayerRole player = GameScene.player;
                    // A single item always sells as one unit, whatever saleMultiplier holds.
                    int qty = 1;
                    if (currentItem.count > 1) {
                        qty = saleMultiplier;
                    }
                    // The payout is getType shifted right by 2, a quarter of the value rounded
                    // down, times the quantity. Example: type 100 with a quantity of 5 pays 25 × 5
                    // = 125.
                    int price = (currentItem.template.getType() >> 2) * qty;
                    player.addMp(price);
                    StringBuffer sb = new StringBuffer();
                    sb.append("物品卖出成功, 获得");
                    sb.append(price);
                    sb.append("金");
                    messageBox.showText(sb.toString().toCharArray());

                    // The items are removed after the price has been paid and shown. The calls
                    // that follow refresh the quick slots, the scene actors and quest progress
                    // against the smaller inventory.
                    player.removeItem(currentItem.getTemplateId(), qty);
                    player.refreshQuickSlots();
                    GameScene.scene.refreshActors();
                    QuestRegistry.getInstance().update();

                    // 当前位置已无物品时向前移动选择
                    if (!advanceItem() && (offsetX != 0 || itemIndex2 != 0)) {
                        itemIndex2--;
                        if (itemIndex2 < 0) {
                            itemIndex2 = 8;
                            offsetX--;
                            advanceItem();
                        }
                    }
                }
                return;
            }
            case 8:
                // The current screen is sent onPointer(0, 0, null) before the screen type changes.
                // Code 11 switches to type 3 instead of 1.
                if (GameScene.scene.currentScreen != null) {
                    GameScene.scene.currentScreen.onPointer(0, 0, null);
                }
                if (gameState != null) {
                    gameState.setScreenType(1);
                    return;
                }
                break;
            case 9:
                return;
            case 11:
                if (gameState != null) {
                    gameState.setScreenType(3);
                    return;
                }
                break;
            case 111:
                return;
            case 113: {
                // 购买物品
                Item shopItem = GameScene.getItem(buyItemId);
                // The static defaultInstance is reused and its template replaced on every
                // purchase, so applyEffects runs for the bought item without building a new
                // Equipment.
                Equipment itemInstance = Equipment.defaultInstance;
                itemInstance.template = shopItem;
                // A purchase costs the full getType value, while a sale pays a quarter of it. An
                // item of type 200 therefore costs 200 and sells back for 50.
                int price = shopItem.getType();
                PlayerRole player = GameScene.player;
                if (!player.hasMp(price)) {
                    promptGoldShortage("");
                } else {
                    // 部分道具购买后立即使用
                    switch (shopItem.id) {
                        case 13:
                            // 龙纹果
                            player.spendMp(price);
                            itemInstance.applyEffects();
                            Equipment.pendingHp++;
                            // recalcStats runs before the refill, so currentHp is set to the
                            // raised maximum.
                            player.recalcStats();
                            player.currentHp = player.maxHp;
                            messageBox.showText("龙纹果购买并已使用, 生命上限增加100点".toCharArray());
                            break;
                        case 14:
                            // 聚灵丹
                            player.spendMp(price);
                            itemInstance.applyEffects();
                            player.recalcStats();
                            player.currentSp = player.maxSp;
                            Equipment.pendingMp++;
                            messageBox.showText("聚灵丹购买并已使用, 灵气上限增加100点".toCharArray());
                            break;
                        case 15:
                            // 阮玲玉
                            player.spendMp(price);
                            itemInstance.applyEffects();
                            Equipment.pendingAttack++;
                            messageBox.showText("阮玲玉购买并已使用,攻击力增加10点".toCharArray());
                            break;
                        case 16:
                            // 御伤散
                            player.spendMp(price);
                            itemInstance.applyEffects();
                            Equipment.pendingDefense++;
                            messageBox.showText("御伤散购买并已使用, 防御增加5点".toCharArray());
                            break;
                        default: {
                            // The bought id is flagged before it is added. The selection index
                            // then steps back one before filterFlaggedItems runs.
                            setItemFlag(buyItemId);
                            player.spendMp(price);
                            player.addItem(buyItemId);
                            StringBuffer shopSb = new StringBuffer();
                            shopSb.append("{");
                            shopSb.append(GameScene.getItem(buyItemId).name);
                            shopSb.append("}购买成功, 可在背包中{使用}。");
                            messageBox.showText(shopSb.toString().toCharArray());

                            itemIndex2--;
                            filterFlaggedItems();
                            break;
                        }
                    }
                }
                return;
            }
            case 117:
                // Code 117 is the only purchase path handed to buyItems; it then breaks out of the
                // switch.
                buyItems();
                break;
            case 119:
                return;
            case 130:
                return;
            case 132: {
                // 合成
                PlayerRole player = GameScene.player;
                // needCoin is checked and charged once per confirmation, even though ingredient
                // and spirit amounts scale with costMultiplier.
                if (player.getMp() < needCoin) {
                    promptGoldShortage("无法合成");
                    return;
                }
                // 扣除材料, 不足时扣除全部现有数量
                for (int i = 0; i < ingredientCount; i++) {
                    // When the scaled need exceeds the amount held, everything held is removed
                    // instead. Example: need 2 × 3 = 6 against 5 held removes 5; against 8 held it
                    // removes 6.
                    if (ingredientNeed[i] * costMultiplier > ingredientHave[i]) {
                        player.removeItem(ingredients[i].template.id, ingredientHave[i]);
                    } else {
                        player.removeItem(ingredients[i].template.id, ingredientNeed[i] * costMultiplier);
                    }
                }
                player.spendSpirit(needSpirit * costMultiplier);
                player.spendMp(needCoin);
                player.addItem(resultItem.template.id, costMultiplier);

                loadCategory(categoryIndex2);

                StringBuffer msgSb = new StringBuffer("合成");
                msgSb.append(costMultiplier).append("个").append(resultItem.template.name);
                messageBox.showString(msgSb.toString());

                if (costMultiplier >= 10) {
                    GameScene.showHint("合成", 1);
                }

                loadRecipe(recipeItem);
                return;
            }
            default:
                break;
        }
    }

    /** 消息对话框取消时的回调 */
    public final void resetSynthCost() {
        // Only a cancelled code 132 changes state, clearing needCoin; every other code cancels
        // with no side effect.
        switch (messageBox.reserved) {
            case 132:
                needCoin = 0;
                break;
            default:
                break;
        }
    }

    /** 每帧更新 */
    public final void updateCamera() {
        // 更新全屏效果动画
        if (GameScene.overlay != null) {
            // Runs in every mode. The overlay is dropped once it reports finished, so later frames
            // skip it.
            GameScene.overlay.update();
            if (GameScene.overlay.isFinished()) {
                GameScene.overlay = null;
            }
        }

        switch (mode) {
            case 5: {
                // 小地图滚动
                if (fader.isPressed(10) || fader.isPressed(4)) {
                    scrollX -= 10;
                    if (scrollX < 0) {
                        scrollX = 0;
                    }
                }
                // Horizontal scrolling only happens when the map is wider than 240. The limit is
                // mapWidth − 240 + 20, so mapWidth 400 stops at 180.
                if ((fader.isPressed(12) || fader.isPressed(6)) && mapWidth > 240) {
                    scrollX += 10;
                    if (scrollX > mapWidth - 240 + 20) {
                        scrollX = mapWidth - 240 + 20;
                    }
                }
                if (fader.isPressed(11) || fader.isPressed(2)) {
                    scrollY -= 10;
                    if (scrollY < 0) {
                        scrollY = 0;
                    }
                }
                // Downward scrolling needs one of its two keys and a map taller than 320. The
                // limit is mapHeight − 320 + 80, so mapHeight 500 stops at 260. Upward scrolling
                // has no size gate.
                if (!fader.isPressed(13) && !fader.isPressed(8) || mapHeight <= 320) {
                    break;
                }
                scrollY += 10;
                if (scrollY > mapHeight - 320 + 80) {
                    scrollY = mapHeight - 320 + 80;
                }
                break;
            }
            default:
                break;
        }
    }

    /** 加载文本资源和小地图数据 */
    public final void loadAssets() {
        // Texts are fetched by numeric id. Several lookups below discard their result.
        descText = stringTable.getText((short) 28);
        stringTable.getText((short) 195);
        skillDescChars2 = stringTable.getText((short) 61);
        hintText = stringTable.getText((short) 62);
        errorText = stringTable.getText((short) 63);
        noteText = stringTable.getText((short) 64);
        skillKeyChars = stringTable.getText((short) 65);
        doneText = stringTable.getText((short) 225);
        stringTable.getText((short) 226);
        emptyLabel = stringTable.getText((short) 68);
        // Taken from GameScene rather than the string table, so this text is shared with it.
        commonText = GameScene.commonText;
        attackLabel = stringTable.getText((short) 136);
        defenseLabel = stringTable.getText((short) 137);
        levelLabel = stringTable.getText((short) 133);
        confirmLabel = stringTable.getText((short) 134);
        cancelLabel = stringTable.getText((short) 138);
        warnLabel = stringTable.getText((short) 139);
        statusLabel = stringTable.getText((short) 142);
        headerText = stringTable.getText((short) 27);
        stringTable.getText((short) 231);
        infoText = stringTable.getText((short) 106);
        stringTable.getText((short) 52);
        stringTable.getText((short) 50);
        descChars = stringTable.getText((short) 56);
        stringTable.getText((short) 96);
        synthLabel = stringTable.getText((short) 57);
        stringTable.getText((short) 52);
        errorChars = stringTable.getText((short) 157);
        noteChars = stringTable.getText((short) 83);
        costText = stringTable.getText((short) 232);
        helpText = stringTable.getText((short) 135);
        expLabel = stringTable.getText((short) 21);
        mpLabel = stringTable.getText((short) 22);
        energyLabel = stringTable.getText((short) 98);
        descriptionText = stringTable.getText((short) 192);
        moneyLabel = stringTable.getText((short) 97);
        noticeLabel = stringTable.getText((short) 146);
        bagTitle = stringTable.getText((short) 223);
        closeLabel = stringTable.getText((short) 224);

        itemSlotImage = imageLib.getImage((short) 116);
        bgImage = imageLib.getImage((short) 117);
        iconChest = imageLib.getImage((short) 192);
        enhanceTitle = stringTable.getText((short) 74);
        tipText = stringTable.getText((short) 158);

        // 从 /minimap 读取小地图数据
        try {
            // Stream layout: two signed bytes of offset, a short map count, then x, w and h shorts
            // plus a modified-UTF string per map, then a short block count and x and y shorts plus
            // a kind byte per block.
            DataInputStream minimapStream = GraphicsUtil.openStream("/minimap");
            minimapOffsetX = minimapStream.readByte();
            minimapOffsetY = minimapStream.readByte();

            short mapCount = minimapStream.readShort();
            minimapX = new short[mapCount];
            minimapW = new short[mapCount];
            minimapH = new short[mapCount];
            charTable = new char[mapCount][];

            for (int mi = 0; mi < mapCount; mi++) {
                minimapX[mi] = minimapStream.readShort();
                short w = minimapStream.readShort();
                short h = minimapStream.readShort();
                charTable[mi] = minimapStream.readUTF().toCharArray();

                minimapW[mi] = w;
                minimapH[mi] = h;

                // The running maxima start from the current field values, which are 0 on the first
                // load.
                if (mapWidth < w) mapWidth = w;
                if (mapHeight < h) mapHeight = h;
            }

            // The margin is added once, after the maxima are found. A widest map of 300 gives
            // mapWidth 320.
            mapWidth += 20;
            mapHeight += 20;

            short blockCount = minimapStream.readShort();
            blockX = new short[blockCount];
            blockY = new short[blockCount];
            blockKind = new byte[blockCount];
            for (int bi = 0; bi < blockCount; bi++) {
                blockX[bi] = minimapStream.readShort();
                blockY[bi] = minimapStream.readShort();
                blockKind[bi] = minimapStream.readByte();
            }

            // A failure to close is ignored. Any earlier exception, including a stream that ends
            // early, also returns silently, leaving the arrays filled up to the point of failure.
            try {
                minimapStream.close();
                return;
            } catch (Exception e) {
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /** 绘制快捷栏格子 */
    public final void drawItemSlots(Graphics g) {
        // Maps slots 0, 1 and 2 to the digits 1, 3 and 7, drawn beside each enabled slot.
        int[] slotIconIds = {1, 3, 7};
        // The HUD image is split into ten equal columns, one per digit glyph.
        int digitCols = GameScene.scene.hudImage.getWidth() / 10;

        for (int i = 0; i < GameScene.player.slotEnabled.length; i++) {
            // Slots sit 33 pixels apart from x = 77, so slot 2 starts at 143.
            drawIconAt(g, 77 + i * 33, 297);

            if (GameScene.player.slotEnabled[i]) {
                // The icon sheet is cut into 16-pixel cells starting at cell 9: slot 0 reads from
                // x 144 and slot 1 from x 160.
                GraphicsUtil.drawImagePart(g, iconSlot, 77 + i * 33 + 8, 301, (i + 9) << 4, 0, 16, 16);
                // 格子对应的按键数字
                int iconId = slotIconIds[i];
                GraphicsUtil.drawDigitIcons(g, iconId, GameScene.scene.hudImage, digitCols, 0,
                        77 + i * 33 + 19 + GraphicsUtil.getDigitWidth(iconId) * digitCols, 310);
            }

            // 半透明遮罩按比例覆盖格子
            if (GameScene.player.slotFill[i] != 0) {
                // The mask height is the icon height times slotFill divided by getDefense, and it
                // covers the bottom of the icon. Example: height 16, fill 4 and defense 8 give an
                // 8 pixel mask drawn from y = 301 + 8.
                int fill = iconSlot.getHeight();
                int slotdefense = fill * GameScene.player.slotFill[i] / GameScene.player.getDefense(i);
                GraphicsUtil.drawImagePart(g, coinImage, 77 + i * 33 + 8, 301 + (fill - slotdefense),
                        0, fill - slotdefense, iconSlot.getWidth(), slotdefense);
            }
        }
    }

    /** 获取槽位宽度 */
    public final int getSlotWidth() {
        // Twice the icon width, because drawIconAt draws the icon and a second copy side by side.
        return minimapIcon.getWidth() << 1;
    }

    /** 绘制方框（静态方法） */
    public static void drawSquareFrame(Graphics g, int x, int y, int size) {
        // The outline is inset by one pixel but still spans size pixels, so it ends one pixel
        // beyond the filled square on the right and bottom.
        g.setColor(0);
        g.fillRect(x, y, size, size);
        g.setColor(9096386);
        g.drawRect(x + 1, y + 1, size - 1, size - 1);
    }

    /** 绘制格子: 左半边原图, 右半边镜像 */
    private void drawIconAt(Graphics g, int x, int y) {
        // The second copy starts at x plus the icon width, so the pair is exactly as wide as
        // getSlotWidth reports.
        g.drawImage(minimapIcon, x, y, 0);
        GraphicsUtil.drawImageRegion(g, minimapIcon, 0, 0, minimapIcon.getWidth(), minimapIcon.getHeight(),
                2, x + minimapIcon.getWidth(), y, 0);
    }

    /** 加载各种公用图片资源 */
    public final void loadImages() {
        iconMap = imageLib.getImage((short) 77);
        iconExp = imageLib.getImage((short) 186);
        minimapIcon = imageLib.getImage((short) 78);
        iconGem = imageLib.getImage((short) 94);

        // 横向平铺成 120 像素宽
        scrollImage = imageLib.getImage((short) 108);
        {
            // The whole source is drawn at each x from 0 to 119, and each later draw covers the
            // earlier ones. With opaque pixels, every column ends up as the source's first column.
            Image encoded = Image.createImage(120, scrollImage.getHeight());
            Graphics g = encoded.getGraphics();
            for (int col = 0; col < 120; col++) {
                g.drawImage(scrollImage, col, 0, 0);
            }
            scrollImage = encoded;
        }
        iconBlade = imageLib.getImage((short) 79);
        backImage = imageLib.getImage((short) 106);
        crossImage = imageLib.getImage((short) 107);

        // 交替正/镜像平铺成 240 像素宽
        ribbonImage = imageLib.getImage((short) 105);
        {
            int rowWidth = ribbonImage.getWidth();
            Image strip = Image.createImage(240, ribbonImage.getHeight());
            Graphics g = strip.getGraphics();
            // One extra copy covers the remainder: a source 50 wide gives 5 copies spanning 250
            // pixels, clipped to 240. Odd copies are drawn through transform 2.
            int copies = 240 / rowWidth + 1;
            for (int row = 0; row < copies; row++) {
                if ((row & 1) == 1) {
                    GraphicsUtil.drawImageRegion(g, ribbonImage, 0, 0, strip.getWidth(), strip.getHeight(), 2, row * rowWidth, 0, 0);
                } else {
                    g.drawImage(ribbonImage, row * rowWidth, 0, 0);
                }
            }
            ribbonImage = strip;
        }

        // 纵向平铺成 18 像素高
        Image tabBg = imageLib.getImage((short) 146);
        background = Image.createImage(tabBg.getWidth(), 18);
        Graphics g = background.getGraphics();
        // Drawn row by row like the 120-wide strip, so with opaque pixels every row ends up as the
        // source's top row.
        for (int row = 0; row < 18; row++) {
            g.drawImage(tabBg, 0, row, 0);
        }
        iconCoin = imageLib.getImage((short) 147);
        frameTop = imageLib.getImage((short) 86);
        imageLib.getImage((short) 87);
        banner1Image = imageLib.getImage((short) 88);
        banner2Image = imageLib.getImage((short) 97);
        banner3Image = imageLib.getImage((short) 89);

        cornerImages = new Image[3];
        // Loads ids 81, 82 and 83 in turn.
        short id = 81;
        for (int i = 0; i < cornerImages.length; i++) {
            cornerImages[i] = imageLib.getImage(id);
            id++;
        }

        icons = new Image[3];
        icons[0] = imageLib.getImage((short) 98);
        icons[1] = imageLib.getImage((short) 100);
        icons[2] = imageLib.getImage((short) 101);

        infoPanel = new Sprite2();
        // Each Sprite2 is bound to its animation data before restart(); infoPanel also has animId
        // assigned first.
        settings.bindSprite((short) 76, infoPanel);
        infoPanel.animId = 12;
        infoPanel.restart();

        arrowLeft = imageLib.getImage((short) 99);
        arrowRight = imageLib.getImage((short) 102);
        // This result is discarded and the same id is fetched again on the next line.
        imageLib.getImage((short) 118);
        cornerImage = imageLib.getImage((short) 118);
        badgeImage = imageLib.getImage((short) 120);
        titleBarImage = imageLib.getImage((short) 95);
        iconStar = imageLib.getImage((short) 104);
        gemImage = imageLib.getImage((short) 109);
        hpBarFrame = imageLib.getImage((short) 111);
        hpBarFill = imageLib.getImage((short) 112);
        iconSlot = imageLib.getImage((short) 181);

        // 半透明黑色遮罩, 边长与格子图标高度相同
        int[] pixels = new int[iconSlot.getHeight() * iconSlot.getHeight()];
        int length = pixels.length;
        for (int i = 0; i < length; i++) {
            pixels[i] = 0x64000000;
        }
        coinImage = Image.createRGBImage(pixels, iconSlot.getHeight(), iconSlot.getHeight(), true);

        arrowImage = imageLib.getImage((short) 187);
        minimapArrow = imageLib.getImage((short) 188);
        playerDot = imageLib.getImage((short) 211);
        savePointIcon = imageLib.getImage((short) 190);
        // Uses the same id as minimapIcon.
        mpIcon = imageLib.getImage((short) 78);
        highlightImage = imageLib.getImage((short) 189);
        barSprite = new Sprite2();
        settings.bindSprite((short) 114, barSprite);
        barSprite.restart();

        // Six zeroed entries; nothing else in this class writes them.
        costs = new int[6];

        framePanel = new Sprite2();
        settings.bindSprite((short) 92, framePanel);
        framePanel.restart();
    }

}
