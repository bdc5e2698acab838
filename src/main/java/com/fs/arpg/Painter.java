/*
 * Holds the state, artwork and text tables for the game's menu screens, and draws their shared
 * pieces. The constructor fills the spirit skill tables and looks up shared singletons for the
 * font, text table, dialog, animation cache and key state. It also keeps the canvas, shop screen
 * and image cache it is given. resetPage puts the menu back to its starting page and then prepares
 * data for the current mode, such as the world map or the achievement cursors. Drawing goes
 * through small helpers: drawPanel fills an optional background and hands the border to drawFrame,
 * and the soft-key helpers draw each label over a backdrop image and its mirror at the bottom of
 * the screen. Several tables are parallel and indexed by the same positions, so they must change
 * together.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the in-game menu pages and their soft-key labels.
 */
public final class Painter {
    private GameCanvas canvas;
    private int selectedIndex;
    public String[] menuLabels;
    private String[] optionLabels;
    /**
     * Cleared by resetPage; the mode branches there set it back to true.
     */
    boolean pageOpen = false;
    private boolean needsRedraw;
    /**
     * Starts at 3, and resetPage sets it to 0 before it dispatches on it.
     */
    int mode = 3;
    private int animFrame;
    private char[] descriptionText;
    private int categoryIndex;
    private int selectedIndex2;
    private boolean confirmVisible;
    private boolean detailOpen;
    private int rowGap;
    private int colCount;
    private int cellIndex;
    private int selectedGridIndex;
    private int actionButtonCount;
    private Quest[] gridItems;
    private Quest[] actionButtons;
    private boolean canEquip;
    private boolean canSell;
    private Quest selectedItem;
    private boolean itemConfirmed;
    private char[] descText;
    private char[] doneText;
    private char[] noteText;
    private char[] warnLabel;
    private char[] noticeLabel;
    private char[] hintChars;
    private char[] hintText;
    private char[] hintText2;
    private char[] skillDescChars;
    private char[] skillKeyChars;
    private char[] infoText;
    private char[] costText;
    private char[] labelText;
    private char[] costChars;
    private char[] detailText;
    private char[] skillBookText;
    private char[] errorText;
    private char[] emptyLabel;
    char[] titleText;
    private char[] sellLabel;
    private char[] buyLabel;
    private char[] confirmLabel;
    private char[] backLabel;
    private char[] hpLabel;
    private char[] mpLabel;
    private char[] levelLabel;
    private char[] attackLabel;
    private Equipment[] enhanceItems;
    private Equipment selectedEquip;
    private boolean showDetail;
    private boolean showCompare;
    private boolean showConfirm;
    private int bagCategory;
    private String[] bagCategoryNames = {"\u88c5\u5907", "\u7269\u54c1", "\u6750\u6599", "\u79d8\u7c4d", "\u85cf\u5b9d\u56fe",
            "\u5408\u6210"};
    /**
     * Field initializers run in declaration order, so bagCategoryNames already exists here and
     * this is 6. It follows automatically if an entry is added to the name table.
     */
    private int bagCategoryCount = bagCategoryNames.length;
    private int bagCursor;
    boolean exitRequested = false;
    private Sprite2 framePanel;
    private Image panelImage;
    private Image headerImage;
    private Image barImage;
    private Image dotImage;
    private Image combineIcon;
    private Image cursorHighlight;
    private Image iconBlade;
    private Image highlightImage;
    private Image footerImage;
    private Image barBackImage;
    private Image iconStar;
    private Image borderImage;
    private Image bgImage;
    private Image badgeImage;
    private Image scrollImage;
    private Sprite2 infoPanel;
    private Image cornerImage;
    private Image backImage;
    private Image softKeyImage;
    private Image frameTop;
    private Image ribbonImage;
    private Image iconCoin;
    private Image banner1Image;
    private Image iconExp;
    private Image banner2Image;
    private Image banner3Image;
    private Image[] icons;
    private Image[] cornerImages;
    private Sprite2 barSprite;
    private Image arrowLeft;
    private Image arrowRight;
    Image minimapIcon;
    private Image iconMap;
    private Image iconSlot;
    private Image crossImage;
    private Image gemImage;
    private Image iconGem;
    private Image coinIcon;
    private Image coinImage;
    private TextResources stringTable;
    private BitmapFont textRenderer;
    private SmsShopScreen gameState;
    private SceneObjectManager config;
    private Dialog messageBox;
    private ImageCache imageLib;
    private AnimationCache settings;
    private KeyState fader;
    /**
     * Holds 0 to 6, one value for each entry of the seven-entry subTabNames table, so the two
     * tables must keep the same length.
     */
    private int[] tabOrder = {0, 1, 2, 3, 4, 5, 6};
    private int menuCursor = 0;
    private int firstVisible;
    private char[] buttonTextA;
    private char[] buttonTextB;
    private char[] buttonTextC;
    private char[] buttonTextD;
    private char[] moneyLabel;
    private char[] energyLabel;
    private int maxScroll;
    private int choiceIndex;
    private Equipment currentItem;
    private int itemIndex;
    private StringBuffer descriptionBuffer = new StringBuffer();
    private int itemCount;
    private char[] synthLabel;
    private char[] enhanceTitle;
    boolean upgradeDone;
    private int colIndex;
    private int columns;
    private char[] bagTitle;
    private char[] closeLabel;
    private int rowWidth;
    private int offsetX;
    private int[] costs;
    /**
     * Seven ascending values from 500 to 2000. Any index into this table must stay below 7.
     */
    private int[] levelThresholds = {500, 700, 900, 1200, 1600, 1800, 2000};
    private int titleLength;
    short[] itemIds;
    char[][] charTable;
    private short[] itemIdsCopy;
    private short[] itemCounts;
    private int choiceGroup;
    private int selectedIndex3;
    private int lastEquipCategory;
    private int enhanceCost;
    private int maxUpgradeLevel;
    private int infoTextLimit;
    private int activeIndex;
    private String[] subTabNames = {"\u5c5e\u6027", "\u4ed9\u7075", "\u5251\u9b42", "\u80cc\u5305", "\u4efb\u52a1",
            "\u5730\u56fe", "\u7cfb\u7edf"};
    private int listOffset;
    private int listStartIndex;
    /**
     * Always five slots, allocated at construction time whether or not they are filled.
     */
    private Equipment[] enhanceList = new Equipment[5];
    private int needSpirit;
    private int needCoin;
    private Equipment resultItem;
    private Equipment recipeItem;
    private int ingredientCount;
    private Equipment[] ingredients;
    private int[] bonusValues;
    private int[] ingredientHave;
    private int costMultiplier = 1;
    private short[] blockX;
    private short[] blockY;
    private byte[] blockKind;
    private char[] titleChars = "\u4e2a\u4eba\u6210\u5c31".toCharArray();
    private String[] tabLabels = {"\u7efc\u5408", "\u5173\u5361", "\u7269\u54c1", "\u8f89\u714c"};
    private int achievementTab;
    private int achievementCursor;
    private int achievementScroll;
    /**
     * Built during field initialization, before the constructor body runs. achievementTab is
     * declared above and still holds its default 0, so this always starts as tab 0's list.
     * Assigning achievementTab later does not replace this array by itself.
     */
    private int[] achievementEntries = AchievementBook.getInstance().getEntries(achievementTab);
    private int frameCounter;
    boolean confirmPending;
    private short[] minimapCx;
    private short[] minimapCy;
    private boolean mapLoaded;
    private char[] statusLabel;
    private char[] descChars;
    private char[] cancelText;
    private char[] defenseLabel;
    private int spinFrame;
    private int listSelectionStart;
    private int listSelectionEnd;
    private boolean sellMode;
    private boolean buyMode;
    private int barAnimValue;
    private int shopCursor;
    private Equipment shopItem;
    private short buyItemId;
    private char[] shopTitle;
    boolean shopOpen;
    private int shopScroll;
    private DataReader dataReader;
    boolean messageShown;
    private int frameTick;
    int resultCode;
    private int cellWidth;
    private int cellHeight;
    private int highlightY;
    private int counter;
    private int gapX;
    private boolean blinkOn;
    private int blinkPhase;
    private char[] scrollText;
    private int scrollSpeed;
    private int scrollX;
    private int scrollY;
    private char[][] spiritPersonalities;
    private String[] spiritSkillNames;
    private String[] spiritSkillDescriptions;
    /**
     * Because it is final, every constructor must assign it exactly once; the constructor below
     * does so.
     */
    final String[] spiritSkillLevelLabels;
    /**
     * Nine maximum levels, one for each entry of spiritSkillNames and spiritSkillLevelLabels. They
     * sum to 3+3+1+3+4+1+5+3+1 = 24, which is the number of entries in spiritSkillDescriptions.
     */
    private int[] spiritSkillMaxLevels;
    private boolean spiritActive;
    private boolean spiritSelected;
    int spiritIndex;
    private int spiritCursor;
    private boolean swordSoulOpen;
    private int swordCursor;
    private int swordScroll;
    private boolean moodVisible;
    private int rank;
    /**
     * Static, so all Painter instances share these three texts.
     */
    static final String[] SWORD_SKILL_TEXTS = {"\u655b\u65a9:\u4eba\u5251\u5408\u4e00\uff0c\u53d1\u52a8\u591a\u6b21\u8fc5\u6377\u7684\u81f4\u547d\u65a9\u51fb\u3002",
            "\u4e7e\u5764\u5927\u632a\u79fb:\u8fd0\u529b\u4f7f\u6c14\u96c6\u4e8e\u8eab\u524d\uff0c\u5f62\u6210\u56de\u8f6c\u6c14\u6d41\uff0c\u5c06\u5468\u56f4\u654c\u4eba\u62c9\u81f3\u8eab\u524d\u3002",
            "\u51b0\u5486\u54ee:\u53ec\u5524\u5251\u5185\u5bd2\u51b0\u7cbe\u7075\uff0c\u91ca\u653e\u653b\u51fb\u6027\u51b0\u523a\u5c06\u654c\u4eba\u51b0\u5728\u539f\u5730\u3002"};
    private int[] unlockValues;

    /**
     * Fills the spirit skill tables and looks up the shared singletons once, so drawing code does
     * not fetch them every frame. canvas, gameState and imageLib are stored as given with no null
     * check, so a null argument only fails once a method dereferences it.
     */
    public Painter(GameCanvas canvas, SmsShopScreen gameState, ImageCache imageLib) {
        short[] ids = {21, 30, 127, 30, 115, 125, 34, 35, 36, 38};
        shopTitle = "\u5546\u5e97".toCharArray();
        scrollText = null;
        spiritPersonalities = new char[][]{"\u5999\u624b\u4ec1\u5fc3\uff08\u9632\u5fa1\u578b\uff09\uff1a|\u575a\u97e7\u4e0d\u5c48\uff0c\u5584\u4e8e\u9632\u5fa1\u3002|\u4ed9\u7075\u6280\u80fd\uff1a\u201c\u6108\u4f24\u201d\u201c\u7ed3\u754c\u201d\uff0c\u5e76\u53ef\u4f7f\u7528\u7ec8\u7ed3\u6280\u201c\u5e7b\u7075\u201d\u3002|\u6fc0\u6d3b\u540e\u6218\u6597\u83b7\u5f97\u5343\u9b42\u6570\u91cf100%\u3002"
                .toCharArray(),
                "\u6d3b\u6cfc\u597d\u52a8\uff08\u8f85\u52a9\u578b\uff09\uff1a|\u6027\u60c5\u4e0d\u62d8\uff0c\u653b\u5b88\u517c\u5907\u3002|\u4ed9\u7075\u6280\u80fd\uff1a\u201c\u56de\u6c14\u201d\u201c\u708e\u7131\u706b\u201d\uff0c\u5e76\u53ef\u4f7f\u7528\u7ec8\u7ed3\u6280\u201c\u5e7b\u50cf\u201d\u3002|\u6fc0\u6d3b\u540e\u6218\u6597\u83b7\u5f97\u5343\u9b42\u6570\u91cf150%\u3002"
                .toCharArray(),
                "\u597d\u5f3a\u4efb\u4fa0\uff08\u6218\u6597\u578b\uff09\uff1a|\u521a\u731b\u597d\u6597\uff0c\u5584\u4e8e\u653b\u51fb\u3002|\u4ed9\u7075\u6280\u80fd\uff1a\u201c\u9738\u5143\u201d\u201c\u5251\u96e8\u201d\uff0c\u5e76\u53ef\u4f7f\u7528\u7ec8\u7ed3\u6280\u201c\u5e7b\u79bb\u201d\u3002|\u6fc0\u6d3b\u540e\u6218\u6597\u83b7\u5f97\u5343\u9b42\u6570\u91cf200%\u3002"
                .toCharArray()};
        // Nine names in the same positions as spiritSkillMaxLevels and spiritSkillLevelLabels.
        spiritSkillNames = new String[]{"\u6108\u4f24", "\u7ed3\u754c", "\u5e7b\u7075", "\u56de\u6c14", "\u708e\u7131\u706b",
                "\u5e7b\u50cf", "\u9738\u5143", "\u5251\u96e8", "\u5e7b\u79bb"};
        // One entry per skill per level, laid out skill after skill. Skill s's block starts at the
        // sum of the maximum levels of the skills before it. For example, skill 4 starts at
        // 3+3+1+3 = 10 and covers entries 10 to 13 for its four levels, and skill 5 starts at 14.
        spiritSkillDescriptions = new String[]{"30%\u51e0\u7387\u4e3a\u4e3b\u89d2\u6062\u590d100\u70b9\u751f\u547d",
                "45%\u51e0\u7387\u4e3a\u4e3b\u89d2\u6062\u590d100\u70b9\u751f\u547d",
                "60%\u51e0\u7387\u4e3a\u4e3b\u89d2\u6062\u590d100\u70b9\u751f\u547d",
                "\u5e7b\u5316\u5929\u5730\u7075\u6c14\u79ef\u805a\u5728\u5929\u4f51\u8eab\u8fb9\uff0c\u5f62\u6210\u589e\u52a0\u9632\u5fa1\u503c\u7684\u7ed3\u754c\uff0c\u6301\u7eed30\u79d2",
                "\u5e7b\u5316\u5929\u5730\u7075\u6c14\u79ef\u805a\u5728\u5929\u4f51\u8eab\u8fb9\uff0c\u5f62\u6210\u589e\u52a0\u9632\u5fa1\u503c\u7684\u7ed3\u754c\uff0c\u6301\u7eed50\u79d2",
                "\u5e7b\u5316\u5929\u5730\u7075\u6c14\u79ef\u805a\u5728\u5929\u4f51\u8eab\u8fb9\uff0c\u5f62\u6210\u589e\u52a0\u9632\u5fa1\u503c\u7684\u7ed3\u754c\uff0c\u6301\u7eed80\u79d2",
                "\u5e7b\u7075\uff1a\u53ec\u5524\u5b88\u7075\u7ed9\u4e88\u654c\u4eba\u81f4\u547d\u4e00\u51fb",
                "30%\u51e0\u7387\u6062\u590d\u4e3b\u89d2100\u70b9\u7075\u6c14",
                "60%\u51e0\u7387\u6062\u590d\u4e3b\u89d2100\u70b9\u7075\u6c14",
                "90%\u51e0\u7387\u6062\u590d\u4e3b\u89d2100\u70b9\u7075\u6c14",
                "25%\u51e0\u7387\u5524\u9192\u706b\u7130\u9668\u77f3\uff0c\u5927\u8303\u56f4\u653b\u51fb\u654c\u4eba\uff0c\u9020\u6210\u5927\u91cf\u4f24\u5bb3",
                "40%\u51e0\u7387\u5524\u9192\u706b\u7130\u9668\u77f3\uff0c\u5927\u8303\u56f4\u653b\u51fb\u654c\u4eba\uff0c\u9020\u6210\u5927\u91cf\u4f24\u5bb3",
                "80%\u51e0\u7387\u5524\u9192\u706b\u7130\u9668\u77f3\uff0c\u5927\u8303\u56f4\u653b\u51fb\u654c\u4eba\uff0c\u9020\u6210\u5927\u91cf\u4f24\u5bb3",
                "100%\u51e0\u7387\u5524\u9192\u706b\u7130\u9668\u77f3\uff0c\u5927\u8303\u56f4\u653b\u51fb\u654c\u4eba\uff0c\u9020\u6210\u5927\u91cf\u4f24\u5bb3",
                "\u5e7b\u50cf\uff1a\u6301\u5251\u524d\u51b2\uff0c\u7ed9\u4e8e\u654c\u4eba\u5f31\u70b9\u81f4\u547d\u6253\u51fb",
                "\u4e3a\u4e3b\u89d2\u589e\u52a0\u653b\u51fb\u529b20%",
                "\u4e3a\u4e3b\u89d2\u589e\u52a0\u653b\u51fb\u529b35%",
                "\u4e3a\u4e3b\u89d2\u589e\u52a0\u653b\u51fb\u529b50%",
                "\u4e3a\u4e3b\u89d2\u589e\u52a0\u653b\u51fb\u529b75%",
                "\u4e3a\u4e3b\u89d2\u589e\u52a0\u653b\u51fb\u529b100%",
                "30%\u53ec\u5524\u5251\u96e8\u653b\u51fb\u524d\u65b9\u654c\u4eba",
                "50%\u53ec\u5524\u5251\u96e8\u653b\u51fb\u524d\u65b9\u654c\u4eba",
                "100%\u53ec\u5524\u5251\u96e8\u653b\u51fb\u524d\u65b9\u654c\u4eba",
                "\u5e7b\u79bb\uff1a\u731b\u529b\u6325\u52a8\u5251\u8eab\uff0c\u5c04\u51fa\u5927\u91cf\u5251\u6c14"};
        // Nine entries aligned by position with spiritSkillNames.
        spiritSkillLevelLabels = new String[]{"\u7600\u4f24\u7b49\u7ea7", "\u7ed3\u754c\u7b49\u7ea7", "", "\u56de\u6c14\u7b49\u7ea7",
                "\u706b\u7130\u7b49\u7ea7", "", "\u9738\u5143\u7b49\u7ea7", "\u5251\u96e8\u7b49\u7ea7", ""};
        spiritSkillMaxLevels = new int[]{3, 3, 1, 3, 4, 1, 5, 3, 1};
        textRenderer = BitmapFont.getInstance();
        stringTable = TextResources.getInstance();
        // Read from Globals.sceneObjects only once, here. The global must be set before a Painter
        // is built, and reassigning it later is not seen through this field.
        config = Globals.sceneObjects;
        messageBox = Dialog.getInstance();
        settings = AnimationCache.getInstance();
        fader = KeyState.getInstance();
        this.canvas = canvas;
        this.imageLib = imageLib;
        this.gameState = gameState;
    }

    /**
     * Returns the menu to its first page: pageOpen becomes false and the list view starts again at
     * row 0, then the switch prepares data for the current mode.
     */
    public final void resetPage() {
        pageOpen = false;
        mode = 0;
        firstVisible = 0;
        Painter painter = this;
        switch (mode) {
            case 0:
                {
                    Painter target = painter;
                    Player player;
                    (player = Globals.player).name.toCharArray();
                    StringBuffer buffer = new StringBuffer();
                    target.stringTable.appendText((short) 35, buffer);
                    buffer.append(':');
                    buffer.append(player.getLevel());
                    buffer.toString().toCharArray();
                    return;
                }
            case 3:
                painter.pageOpen = true;
                return;
            case 4:
                painter.pageOpen = true;
                return;
            case 5:
                painter.pageOpen = true;
                // Loads the map for the world's current mapId, so Globals.world must already be
                // set up when this branch runs.
                painter.loadMap(Globals.world.mapId);
                return;
            case 6:
                painter.menuCursor = 0;
                painter.pageOpen = true;
                return;
            // Tab, scroll and cursor all go back to 0, so the achievement list opens at the top of
            // the first tab.
            case 8:
                painter.achievementTab = 0;
                painter.achievementScroll = 0;
                painter.achievementCursor = 0;
                painter.pageOpen = true;
                break;
            default:
                break;
        }
    }

    /**
     * Fills only when fillColor is positive. A colour of 0 or below draws just the border over
     * whatever is already on screen, so pure black 0x000000 cannot be used as a fill here.
     */
    private void drawPanel(Graphics graphics, int x, int y, int width, int height, int fillColor) {
        if (fillColor > 0) {
            graphics.setColor(fillColor);
            graphics.fillRect(x, y, width, height);
        }
        // The border is always drawn, whether or not the fill step ran.
        drawPanelBorder(graphics, x, y, width, height);
    }

    /**
     * Delegates entirely to drawFrame, which draws the outline for the given rectangle.
     */
    private final void drawPanelBorder(Graphics graphics, int x, int y, int width, int height) {
        drawFrame(graphics, x, y, width, height);
    }

    /**
     * The left key gets confirmLabel only when showLeft is true, and the right key always gets
     * backLabel. A null label is skipped by drawSoftKeyLabels, so a key with no text draws no
     * backdrop either.
     */
    private void drawSoftKeys(Graphics graphics, boolean showLeft, boolean showRight) {
        char[] leftText = null;
        if (showLeft) {
            leftText = confirmLabel;
        }
        Object spare = null;
        drawSoftKeyLabels(graphics, leftText, backLabel);
    }

    // Each label sits on the soft-key backdrop plus its mirrored copy.
    private void drawSoftKeyLabels(Graphics graphics, char[] leftText, char[] rightText) {
        // Anchor 36 is Graphics.BOTTOM|LEFT, so the backdrop's bottom edge sits at y=318 and it
        // starts at x=2. Its mirrored copy starts right after it at x=2+width. With a
        // 20-pixel-wide image the pair spans x=2 to 42, and the text is drawn at (15, 300).
        if (leftText != null) {
            graphics.drawImage(softKeyImage, 2, 318, 36);
            DrawUtil.drawRegion(graphics, softKeyImage, 0, 0, softKeyImage.getWidth(), softKeyImage.getHeight(), 2, 2 + softKeyImage.getWidth(), 318, 36);
            textRenderer.drawChars(graphics, leftText, 15, 300, 14942035, 0);
        }
        if (rightText != null) {
            // Anchor 40 is Graphics.BOTTOM|RIGHT. The original ends at x=238-width and its
            // mirrored copy ends at x=238. With a 20-pixel image the pair spans x=198 to 238,
            // which mirrors the left pair about x=120.
            graphics.drawImage(softKeyImage, 238 - softKeyImage.getWidth(), 318, 40);
            DrawUtil.drawRegion(graphics, softKeyImage, 0, 0, softKeyImage.getWidth(), softKeyImage.getHeight(), 2, 238, 318, 40);
            textRenderer.drawChars(graphics, rightText, 202, 300, 14942035, 0);
        }
    }

    /**
     * Same as the two-label version for the left and right keys, plus an optional third label
     * centred at the bottom. Any null label is skipped along with its backdrop.
     */
    private final void drawSoftKeyLabels(Graphics graphics, char[] leftText, char[] rightText, char[] middleText) {
        if (leftText != null) {
            graphics.drawImage(softKeyImage, 2, 318, 36);
            DrawUtil.drawRegion(graphics, softKeyImage, 0, 0, softKeyImage.getWidth(), softKeyImage.getHeight(), 2, 2 + softKeyImage.getWidth(), 318, 36);
            textRenderer.drawChars(graphics, leftText, 15, 300, 14942035, 0);
        }
        if (rightText != null) {
            graphics.drawImage(softKeyImage, 238 - softKeyImage.getWidth(), 318, 40);
            DrawUtil.drawRegion(graphics, softKeyImage, 0, 0, softKeyImage.getWidth(), softKeyImage.getHeight(), 2, 238, 318, 40);
            textRenderer.drawChars(graphics, rightText, 202, 300, 14942035, 0);
        }
        if (middleText != null) {
            // The original is right-anchored at x=120, so it spans 120-width to 120. The mirrored
            // copy uses anchor 36 (BOTTOM|LEFT) and starts at x=120, so the pair is centred on
            // x=120. With a 20-pixel image it covers x=100 to 140, and the text starts at x=108.
            graphics.drawImage(softKeyImage, 120, 318, 40);
            DrawUtil.drawRegion(graphics, softKeyImage, 0, 0, softKeyImage.getWidth(), softKeyImage.getHeight(), 2, 120, 318, 36);
            textRenderer.drawChars(graphics, middleText, 108, 300, 14942035, 0);
        }
    }
}
