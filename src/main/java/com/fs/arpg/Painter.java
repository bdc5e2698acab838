/*
 * Holds the state, artwork and text tables for the game's menu screens, and draws their shared
 * pieces. The constructor fills the spirit skill tables and looks up shared singletons for the
 * font, text table, dialog, animation cache and key state. It also keeps the canvas, shop screen
 * and image cache it is given. resetPage puts the menu back to its starting page and then prepares
 * data for the current mode, such as the world map or the achievement cursors. Drawing goes
 * through small helpers: drawPanel fills an optional background and hands the border to the boxed
 * drawPanel, and the soft-key helpers draw each label over a backdrop image and its mirror at the
 * bottom of the screen. Several tables are parallel and indexed by the same positions, so they
 * must change together.
 */
package com.fs.arpg;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the in-game menu pages and their soft-key labels.
 */
public final class Painter {
    private GameCanvas canvas;
    private int bannerIndex;
    public String[] bannerTexts;
    private String[] bannerEvents;
    /**
     * False while the page bar is active and true once a page has been entered; every page's close
     * key and resetPage set it back to false. In the shop it is true while the grid has focus: the
     * cursor frame and item details are drawn, and arrow keys move shopCursor instead of switching
     * lists.
     */
    boolean pageOpen = false;
    private boolean waitShown;
    /**
     * The page drawn and how keys act. The bar cycles it through 0..6 and starts on page 3: 0 is
     * the character sheet, 1 needs a fairy, 2 is the awakening list, 3 the inventory tabs, 4 the
     * quest lists, 5 the map and 6 the system options. Page 8, the record book, is reached only
     * from option 2 of page 6 and returns to page 6. In the shop, 9 buys, 10 sells from the
     * inventory list rebuilt by loadItemList, and 12 buys at one and a half times the price.
     * resetPage sets it to 0 before it dispatches on it, and updateCamera only scrolls while it
     * is 5.
     */
    int mode = 3;
    /**
     * Row offset of the 9-column item grid; the first visible slot is scrollOffset * 9.
     */
    private int scrollOffset;
    private char[] helpText;
    private int helpScroll;
    private int helpHeight;
    private boolean inMainList;
    private boolean inSideList;
    private int listChoice;
    private int sideCursor;
    private int sideTop;
    private int mainCursor;
    private int mainTop;
    private Quest[] sideQuests;
    private Quest[] mainQuests;
    private boolean questDetailOpen;
    private boolean rewardInfoOpen;
    private Quest selectedQuest;
    private boolean hasItemReward;
    private char[] mainQuestLabel;
    private char[] sideQuestLabel;
    private char[] rewardsLabel;
    private char[] moneyLabel;
    private char[] soulLabel;
    private char[] expLabel;
    private char[] attackLabel;
    private char[] hpLabel;
    private char[] spiritLabel;
    private char[] defenseLabel;
    private char[] criticalLabel;
    private char[] evasionLabel;
    private char[] currentMapLabel;
    private char[] questTargetLabel;
    private char[] completeLabel;
    private char[] pendingLabel;
    private char[] notTakenLabel;
    private char[] hiddenNameLabel;
    char[] endedLabel;
    private char[] mainQuestsTitle;
    private char[] sideQuestsTitle;
    private char[] confirmLabel;
    private char[] backLabel;
    private char[] selectLabel;
    private char[] waitLabel;
    private char[] descriptionLabel;
    private char[] detailsLabel;
    private Equipment[] listItems;
    private Equipment selectedEquip;
    private boolean choosingCategory;
    private boolean enhanceOpen;
    private boolean craftPromptOpen;
    private int stoneCursor;
    /**
     * The number of entries fixes categoryCount. The last index is the tab that refreshRecipe and
     * openSynthesis treat as synthesis, and it matches case 5 of loadCategory.
     */
    private String[] categoryNames = {"\u88c5\u5907", "\u7269\u54c1", "\u6750\u6599", "\u79d8\u7c4d", "\u85cf\u5b9d\u56fe",
            "\u5408\u6210"};
    /**
     * Field initializers run in declaration order, so categoryNames already exists here and this
     * is 6. It is the upper bound (exclusive) for bagCategory when the page 3 category chooser
     * steps forward.
     */
    private int categoryCount = categoryNames.length;
    private int questTarget;
    boolean exitRequested = false;
    private AnimSprite framePanel;
    private Image targetMarker;
    private Image background;
    private Image rowHighlight;
    private Image ribbonImage;
    private Image smallDigits;
    private Image cursorFrame;
    private Image coinIcon;
    private Image badgeImage;
    private Image iconSlot;
    private Image frameCorner;
    private Image gemImage;
    private Image iconStar;
    private Image iconGem;
    private Image iconMap;
    private Image arrowImage;
    private AnimSprite barSprite;
    private Image shadeImage;
    private Image barImage;
    Image softKeyImage;
    private Image scrollImage;
    private Image backImage;
    private Image crossImage;
    private Image frameTop;
    private Image banner1Image;
    private Image banner2Image;
    private Image banner3Image;
    private Image[] cornerImages;
    private Image[] icons;
    private AnimSprite infoPanel;
    private Image arrowLeft;
    private Image arrowRight;
    Image slotFrame;
    private Image panelImage;
    private Image image77;
    private Image dotImage;
    private Image headerImage;
    private Image cursorHighlight;
    private Image currentMarker;
    private Image iconChest;
    private StringTable stringTable;
    private BitmapFont textRenderer;
    private SmsShopScreen gameState;
    private SceneObjectManager sceneObjects;
    private Dialog messageBox;
    private ImageCache imageLib;
    private AnimationCache animations;
    private KeyState keys;
    /**
     * Maps each row of the page 6 option list to its option: the label drawSystemPage shows and
     * the action the confirm key runs. With the identity order shown, row n is option n. Only the
     * first length-1 entries are drawn, so rows 0..5 are shown.
     */
    private int[] optionOrder = {0, 1, 2, 3, 4, 5, 6};
    private int menuCursor = 0;
    private int systemSubPage;
    private char[] saveOptionText;
    private char[] loadOptionText;
    private char[] settingsOptionText;
    private char[] helpOptionText;
    private char[] titleOptionText;
    private char[] achievementsOptionText;
    private int bagCategory;
    private int bagCursor;
    private Equipment detailItem;
    private int scrollDelay;
    private StringBuffer detailText = new StringBuffer();
    /**
     * Y origin of the detail text. It starts at the box top and is decremented to scroll the text
     * up.
     */
    private int detailY;
    private char[] rewardName;
    private char[] rewardInfo;
    boolean popupOpen;
    private int popupRows;
    private int popupCursor;
    private char[] popupText;
    private char[] popupOptions;
    private int popupHeight;
    private int popupWidth;
    private int[] popupActions;
    /**
     * Enhance cost by item level, starting at level 1: seven ascending values from 500 to 2000.
     * Levels past the table reuse the last entry: level 9 gives index 8, which is clamped to 6, so
     * the cost is 2000.
     */
    private int[] enhanceCosts = {500, 700, 900, 1200, 1600, 1800, 2000};
    private int enhanceCost;
    /**
     * Node ids, one per map record of /minimap, sized by the count read in loadAssets. Parallel to
     * nodeX and nodeY (node centre x and y in map space) and nodeLabels (node labels).
     */
    short[] nodeIds;
    char[][] nodeLabels;
    private short[] nodeX;
    private short[] nodeY;
    private int nodeWidth;
    private int nodeHeight;
    private int scrollX;
    private int scrollY;
    /**
     * Widest and tallest map sizes seen in /minimap, each plus a 20 pixel margin; updateCamera
     * clamps its scroll against them.
     */
    private int mapWidth;
    private int mapHeight;
    private int markerTarget;
    /**
     * Labels for the seven tabs, indexed by tab number in drawTabs.
     */
    private String[] subTabNames = {"\u5c5e\u6027", "\u4ed9\u7075", "\u5251\u9b42", "\u80cc\u5305", "\u4efb\u52a1",
            "\u5730\u56fe", "\u7cfb\u7edf"};
    private int waitFrame;
    /**
     * HP value that the white trail in drawStatusBars currently reaches; it falls towards the real
     * HP by 15 per frame.
     */
    private int barAnimValue;
    /**
     * Always five entries, one per stone id from 17 to 21, filled by loadStones. They are read
     * without a null check, so loadStones must run before the item screen draws category 0.
     * stoneCursor steps through them with the enhance dialog open, so it stays in 0..4.
     */
    private Equipment[] stones = new Equipment[5];
    private int needSpirit;
    private int needCoin;
    private Equipment resultItem;
    private Equipment recipeItem;
    /**
     * ingredients, ingredientNeed and ingredientHave are parallel arrays of this length, all built
     * together in loadRecipe.
     */
    private int ingredientCount;
    private Equipment[] ingredients;
    private int[] ingredientNeed;
    private int[] ingredientHave;
    /**
     * Batch size for synthesis: ingredient, spirit and result amounts are all scaled by it, and it
     * is the amount shown between the arrows while craftPromptOpen is set. It starts at 1, wraps
     * within 1..10 or 1..50 depending on the result item's type, and is reset to 1 when the craft
     * dialog closes.
     */
    private int costMultiplier = 1;
    /**
     * Minimap edges, one per block record in /minimap: linkStart and linkEnd hold start and end
     * node indexes, linkKind the shape of each link.
     */
    private short[] linkStart;
    private short[] linkEnd;
    private byte[] linkKind;
    private char[] titleChars = "\u4e2a\u4eba\u6210\u5c31".toCharArray();
    private String[] tabLabels = {"\u7efc\u5408", "\u5173\u5361", "\u7269\u54c1", "\u8f89\u714c"};
    private int achievementTab;
    private int achievementTop;
    private int achievementRow;
    /**
     * Built during field initialization, before the constructor body runs. achievementTab is
     * declared above and still holds its default 0, so this always starts as tab 0's list.
     * Assigning achievementTab later does not replace this array by itself: open() reloads it for
     * mode 8, and page 8's keys reload it whenever the tab changes.
     */
    private int[] achievementIds = AchievementManager.getInstance().getSortedIds(achievementTab);
    private int bannerFrame;
    boolean shopOpen;
    /**
     * Item ids shown in the grid in row-major order; itemIdsCopy keeps the buy list so that
     * switching back to mode 9 can restore it.
     */
    private short[] itemIds;
    private short[] itemIdsCopy;
    /**
     * True while the quantity picker is open; it takes every key before the grid does.
     */
    private boolean pickerOpen;
    private char[] buttonTextA;
    private char[] buttonTextC;
    private char[] buttonTextB;
    private char[] buttonTextD;
    /**
     * The count in the quantity picker: how many to buy, or how many to sell when the selected
     * stack holds more than one item.
     */
    private int buyCount;
    private int maxCount;
    /**
     * Pixel width of buyCount's digits, used to place the '>' arrow after the number.
     */
    private int countWidth;
    /**
     * countChanged marks that the count has just changed and countDecreased that the change was a
     * decrement; paintShop uses the pair for one frame to nudge an arrow by 3 pixels.
     */
    private boolean countChanged;
    private boolean countDecreased;
    /**
     * shopCursor is the selected cell's index in itemIds; shopTopRow counts how many 9-cell rows
     * are scrolled past. After a sale the cursor steps back one, and from cell 0 it wraps to cell 8
     * with shopTopRow one row lower.
     */
    private int shopTopRow;
    private int shopCursor;
    private Equipment currentItem;
    private short buyItemId;
    private char[] shopTitle;
    boolean scriptRunning;
    private int choiceGroup;
    private DataReader scriptReader;
    boolean scriptWaiting;
    private int commandCount;
    /**
     * Index of the script command now running; it only moves forward in runScript or in handleKey,
     * and reaching commandCount ends the script.
     */
    int scriptPos;
    /**
     * Opcode of the script command last read by runScript; handleKey switches on it to decide
     * which key ends the current wait.
     */
    private int opcode;
    /**
     * Rectangle of the script-driven highlight box, set by opcode 201 and cleared by opcode 202.
     */
    private int highlightX;
    private int highlightY;
    private int highlightWidth;
    private int highlightHeight;
    private boolean highlightVisible;
    private int blinkPhase;
    private char[] scrollText;
    private int scrollSpeed;
    private int captionY;
    private int scrollWidth;
    private char[][] spiritPersonalities;
    private String[] spiritSkillNames;
    private String[] spiritSkillDescriptions;
    /**
     * Because it is final, every constructor must assign it exactly once; the constructor below
     * does so.
     */
    final String[] spiritSkillLevelVars;
    /**
     * Nine maximum levels, one for each entry of spiritSkillNames and spiritSkillLevelVars. They
     * sum to 3+3+1+3+4+1+5+3+1 = 24, which is the number of entries in spiritSkillDescriptions.
     */
    private int[] spiritSkillMaxLevels;
    private boolean choosingNature;
    private boolean skillFocus;
    int nature;
    private int skillCursor;
    private boolean compactLayout;
    private int awakenTop;
    private int awakenCursor;
    private boolean detailOpen;
    private int skillSlot;
    /**
     * Static, so all Painter instances share these three texts.
     */
    static final String[] SWORD_SKILL_TEXTS = {"\u655b\u65a9:\u4eba\u5251\u5408\u4e00\uff0c\u53d1\u52a8\u591a\u6b21\u8fc5\u6377\u7684\u81f4\u547d\u65a9\u51fb\u3002",
            "\u4e7e\u5764\u5927\u632a\u79fb:\u8fd0\u529b\u4f7f\u6c14\u96c6\u4e8e\u8eab\u524d\uff0c\u5f62\u6210\u56de\u8f6c\u6c14\u6d41\uff0c\u5c06\u5468\u56f4\u654c\u4eba\u62c9\u81f3\u8eab\u524d\u3002",
            "\u51b0\u5486\u54ee:\u53ec\u5524\u5251\u5185\u5bd2\u51b0\u7cbe\u7075\uff0c\u91ca\u653e\u653b\u51fb\u6027\u51b0\u523a\u5c06\u654c\u4eba\u51b0\u5728\u539f\u5730\u3002"};
    /**
     * Minimum player level for each awakening, indexed by the sword template id minus 51. The
     * player's level must be strictly above the entry.
     */
    private int[] awakenLevels;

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
        // Nine names in the same positions as spiritSkillMaxLevels and spiritSkillLevelVars.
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
        spiritSkillLevelVars = new String[]{"\u7600\u4f24\u7b49\u7ea7", "\u7ed3\u754c\u7b49\u7ea7", "", "\u56de\u6c14\u7b49\u7ea7",
                "\u706b\u7130\u7b49\u7ea7", "", "\u9738\u5143\u7b49\u7ea7", "\u5251\u96e8\u7b49\u7ea7", ""};
        spiritSkillMaxLevels = new int[]{3, 3, 1, 3, 4, 1, 5, 3, 1};
        textRenderer = BitmapFont.getInstance();
        stringTable = StringTable.getInstance();
        // Read from Game.sceneObjects only once, here. The global must be set before a Painter
        // is built, and reassigning it later is not seen through this field.
        sceneObjects = Game.sceneObjects;
        messageBox = Dialog.getInstance();
        animations = AnimationCache.getInstance();
        keys = KeyState.getInstance();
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
        systemSubPage = 0;
        switch (mode) {
            case 0:
                {
                    Player player;
                    (player = Game.player).name.toCharArray();
                    StringBuffer buffer = new StringBuffer();
                    this.stringTable.appendText((short) 35, buffer);
                    buffer.append(':');
                    buffer.append(player.getLevel());
                    buffer.toString().toCharArray();
                    return;
                }
            case 3:
                this.pageOpen = true;
                return;
            case 4:
                this.pageOpen = true;
                return;
            case 5:
                this.pageOpen = true;
                // Loads the map for the world's current mapId, so Game.map must already be
                // set up when this branch runs.
                this.focusMarker(Game.map.mapId);
                return;
            case 6:
                this.menuCursor = 0;
                this.pageOpen = true;
                return;
            // Tab, scroll and cursor all go back to 0, so the achievement list opens at the top of
            // the first tab.
            case 8:
                this.achievementTab = 0;
                this.achievementRow = 0;
                this.achievementTop = 0;
                this.pageOpen = true;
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
     * Delegates entirely to the five-argument drawPanel, which draws the boxed outline for the given
     * rectangle.
     */
    private final void drawPanelBorder(Graphics graphics, int x, int y, int width, int height) {
        drawPanel(graphics, x, y, width, height);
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
        drawSoftKeyLabels(graphics, leftText, backLabel);
    }

    // Each label sits on the soft-key backdrop plus its mirrored copy.
    private void drawSoftKeyLabels(Graphics graphics, char[] leftText, char[] rightText) {
        // Anchor 36 is Graphics.BOTTOM|LEFT, so the backdrop's bottom edge sits at y=318 and it
        // starts at x=2. Its mirrored copy starts right after it at x=2+width. With a
        // 20-pixel-wide image the pair spans x=2 to 42, and the text is drawn at (15, 300).
        if (leftText != null) {
            graphics.drawImage(softKeyImage, 2, 318, 36);
            GraphicsUtil.drawRegion(graphics, softKeyImage, 0, 0, softKeyImage.getWidth(), softKeyImage.getHeight(), 2, 2 + softKeyImage.getWidth(), 318, 36);
            textRenderer.drawShadowedText(graphics, leftText, 15, 300, 14942035, 0);
        }
        if (rightText != null) {
            // Anchor 40 is Graphics.BOTTOM|RIGHT. The original ends at x=238-width and its
            // mirrored copy ends at x=238. With a 20-pixel image the pair spans x=198 to 238,
            // which mirrors the left pair about x=120.
            graphics.drawImage(softKeyImage, 238 - softKeyImage.getWidth(), 318, 40);
            GraphicsUtil.drawRegion(graphics, softKeyImage, 0, 0, softKeyImage.getWidth(), softKeyImage.getHeight(), 2, 238, 318, 40);
            textRenderer.drawShadowedText(graphics, rightText, 202, 300, 14942035, 0);
        }
    }

    /**
     * Same as the two-label version for the left and right keys, plus an optional third label
     * centred at the bottom. Any null label is skipped along with its backdrop.
     */
    private final void drawSoftKeyLabels(Graphics graphics, char[] leftText, char[] rightText, char[] middleText) {
        if (leftText != null) {
            graphics.drawImage(softKeyImage, 2, 318, 36);
            GraphicsUtil.drawRegion(graphics, softKeyImage, 0, 0, softKeyImage.getWidth(), softKeyImage.getHeight(), 2, 2 + softKeyImage.getWidth(), 318, 36);
            textRenderer.drawShadowedText(graphics, leftText, 15, 300, 14942035, 0);
        }
        if (rightText != null) {
            graphics.drawImage(softKeyImage, 238 - softKeyImage.getWidth(), 318, 40);
            GraphicsUtil.drawRegion(graphics, softKeyImage, 0, 0, softKeyImage.getWidth(), softKeyImage.getHeight(), 2, 238, 318, 40);
            textRenderer.drawShadowedText(graphics, rightText, 202, 300, 14942035, 0);
        }
        if (middleText != null) {
            // The original is right-anchored at x=120, so it spans 120-width to 120. The mirrored
            // copy uses anchor 36 (BOTTOM|LEFT) and starts at x=120, so the pair is centred on
            // x=120. With a 20-pixel image it covers x=100 to 140, and the text starts at x=108.
            graphics.drawImage(softKeyImage, 120, 318, 40);
            GraphicsUtil.drawRegion(graphics, softKeyImage, 0, 0, softKeyImage.getWidth(), softKeyImage.getHeight(), 2, 120, 318, 36);
            textRenderer.drawShadowedText(graphics, middleText, 108, 300, 14942035, 0);
        }
    }


   // Builds the item description once per item, then scrolls it when it is taller than the box.
   private void drawItemDetail(Graphics graphics, Equipment item, int x, int top, int width, int height) {
      // The rebuild happens only when a different item reference arrives, so the same item keeps
      // its scroll position from frame to frame.
      if (item != this.detailItem) {
         this.detailY = top;
         this.detailItem = item;
         String[] statNames = {"\u653b\u51fb\u529b", "\u9632\u5fa1\u529b", "\u751f\u547d\u503c", "\u7075\u6c14\u503c",
               "\u547d\u4e2d\u7387", "\u66b4\u51fb\u7387", "\u56de\u907f\u7387"};
         int[] stats = item.computeStats(item.level);
         detailText = new StringBuffer();
         // Items with a single level take their name colour from the template quality. Levelled
         // items take it from the first entry of getQualityCode().
         if (item.getMaxLevel() == 1) {
            detailText.append("{").append(Equipment.colorTag(item.template.quality));
         } else {
            detailText.append("{").append(Equipment.colorTag(item.getQualityCode()[0]));
         }
         detailText.append(item.template.name).append("}");
         // Type 2 items show the required level, in one colour while the player is below it and in
         // another once the player reaches it.
         if (item.template.type == 2) {
            detailText.append("  {0xffa940\u4f7f\u7528\u7b49\u7ea7:}");
            if (Game.player.getLevel() < item.template.requiredLevel) {
               detailText.append("{0xf70e4f");
            } else {
               detailText.append("{0xffa940");
            }
            detailText.append(item.template.requiredLevel).append("}");
         }
         if (item.getMaxLevel() != 1) {
            detailText.append("|{0xffa940\u5f53\u524d\u7b49\u7ea7:}{0xf70e4f").append(item.level).append("}{0xffffff/")
                  .append(item.getMaxLevel()).append("}");
         }
         detailText.append("|");
         // For types 1 to 5, each positive stat is listed under the name at the same index. stats
         // must therefore have no more entries than the seven names.
         if (stats != null && item.template.type > 0 && item.template.type <= 5) {
            int length = stats.length;
            for (int i = 0; i < length; i++) {
               if (stats[i] > 0) {
                  detailText.append("{0x51b3d6");
                  detailText.append(statNames[i]);
                  detailText.append("} {0xf70e4f");
                  detailText.append(stats[i]);
                  detailText.append("}|");
               }
            }
            detailText.append("{0xffa940\u7269\u54c1\u4ecb\u7ecd:}|{0x51b3d6").append(item.template.description).append("|");
         } else {
            detailText.append(item.template.description);
         }
         detailText.append("}");
         // A new item restarts the pause before scrolling begins.
         scrollDelay = 0;
      }
      drawPanel(graphics, x, top, width, height, 526370);
      graphics.setClip(x + 3, top + 3, width - 6, height - 6);
      graphics.setColor(16777215);
      // drawHexColorText returns the height of the wrapped text, which decides below whether
      // scrolling is needed.
      int textHeight = textRenderer.drawHexColorText(graphics, detailText.toString().toCharArray(), x + 6, detailY + 6, width - 15, 16777215);
      graphics.setClip(0, 0, 240, 320);
      // Text at least as tall as the box waits 15 frames and then moves up one pixel per call.
      // Once it has fully passed the top, it restarts. With top 100 and a height of 200, detailY
      // falls to -101, where 100 - (-101) = 201 > 200, so it resets to 100.
      if (textHeight >= height && !scriptRunning) {
         scrollDelay++;
         if (scrollDelay > 15) {
            detailY--;
            if (top - detailY > textHeight) {
               detailY = top;
               scrollDelay = 0;
            }
         }
      }
   }

   /**
    * The cursor and the first visible row go to the first tracked quest, or to 0 if no quest is
    * tracked. The finished list and the focus flags are then reset.
    */
   private final void loadQuests() {
      mainQuests = QuestRegistry.getInstance().mainQuests();
      mainCursor = 0;
      mainTop = 0;
      int length = mainQuests.length;
      for (int i = 0; i < length; i++) {
         if (mainQuests[i].pending) {
            mainTop = i;
            mainCursor = i;
            break;
         }
      }
      // keep a full page of four rows visible
      if (mainTop >= mainQuests.length - 4 + 1) {
         mainTop = mainQuests.length - 4;
      }
      sideQuests = QuestRegistry.getInstance().sideQuests();
      sideTop = 0;
      sideCursor = 0;
      questDetailOpen = false;
      inMainList = false;
   }

   private final void drawMoney(Graphics graphics, int x, int y) {
      new StringBuffer().append(Game.player.getMoney());
      // The box width is the width of the money digits plus the coin icon plus 8 pixels of
      // padding.
      int boxWidth = textRenderer.measureString(new StringBuffer().append(Game.player.getMoney()).toString()) + coinIcon.getWidth() + 8;
      // Centred on x 120: a 60-pixel box starts at x 90. The x and y arguments are not used for
      // placement.
      int boxX = 120 - (boxWidth >> 1);
      drawPanel(graphics, boxX, 300, boxWidth, 17);
      graphics.setColor(16580360);
      textRenderer.drawNumber(graphics, Game.player.getMoney(), boxX + boxWidth - 5, 303);
      graphics.drawImage(coinIcon, boxX + 4, 305, 0);
   }

   // Replaces the equipped sword with its next stage.
   private void awakenSword(Equipment sword) {
      // The next stage is always the template with an id one higher.
      short id = sword.template.id;
      short nextId = (short) (id + 1);
      // The old sword is unequipped and removed before the new one is added, so its stats no
      // longer count when recalcStats runs.
      sword.removeStats();
      Game.player.equipment[0] = null;
      Game.player.removeItem(id);
      Game.player.addItem(nextId);
      Equipment awakened = Game.player.getItem(nextId);
      // The new sword's level is the player's level above weaponLevelCap, capped at its max level.
      // Player level 30, weaponLevelCap 20 and max 15 give level 10.
      if (Game.player.getLevel() > Game.player.weaponLevelCap) {
         awakened.level = (short) (Game.player.getLevel() - Game.player.weaponLevelCap);
         if (awakened.level > awakened.getMaxLevel()) {
            awakened.level = (short) awakened.getMaxLevel();
         }
      }
      awakened.applyStats();
      Game.player.equipment[0] = awakened;
      // Adding the max level moves the baseline, so the next awakening counts only the player
      // levels gained after this one.
      Game.player.weaponLevelCap += awakened.getMaxLevel();
      Game.player.recalcStats();
      Game.addVar("\u661f\u8fb0\u5251", 1);
      // Only ids above 50 show the result message. Reaching id 52 unlocks skill 1, and reaching 53
      // unlocks skill 2.
      if (id > 50) {
         StringBuffer buffer = new StringBuffer();
         buffer.append("\u5251\u9b42\u89c9\u9192\u6210\u529f\uff01\u661f\u8fb0\u5251\u5347\u7ea7\u4e3a{");
         buffer.append(awakened.template.name);
         buffer.append("}");
         if (nextId == 52) {
            buffer.append("\uff0c\u5f00\u542f\u6280\u80fd{\u4e7e\u5764\u5927\u632a\u79fb}");
            Game.player.skillUnlocked[1] = true;
         } else if (nextId == 53) {
            buffer.append("\uff0c\u5f00\u542f\u6280\u80fd{\u51b0\u5486\u54ee}");
            Game.player.skillUnlocked[2] = true;
         }
         messageBox.showString(buffer.toString());
      }
   }

   public final void awakenEquippedSword() {
      Equipment sword = Game.player.equipment[0];
      // Requires a sword in equipment slot 0. Ids from 58 up are not advanced.
      if (sword.template.id >= 58) {
         return;
      }
      awakenSword(sword);
   }

   /**
    * Forces the inventory mode and opens it on tab 0. If that tab is empty, a message is shown and
    * the menu is hidden again.
    */
   final void openEnhance() {
      mode = 3;
      open();
      if (listItems != null && listItems.length != 0) {
         Game.scene.menuOpen = true;
         choosingCategory = false;
         selectedEquip = listItems[0];
         return;
      }
      messageBox.showString("\u6ca1\u6709\u53ef\u5f3a\u5316\u7684\u88c5\u5907\uff0c\u65e0\u6cd5\u5f3a\u5316");
      pageOpen = false;
   }

   // Draws the action popup; options are separated by spaces in the text.
   private final void drawPopup(Graphics graphics, char[] options, int x, int y) {
      if (options == null) {
         return;
      }
      // The box is 8 pixels wider than the widest option.
      int boxWidth = this.popupWidth + 8;
      // A box that would pass x 240 flips to the left. x 200 with popupWidth 60 gives boxWidth 68,
      // and 268 > 240, so x becomes 127.
      if (x + boxWidth > 240) {
         x -= boxWidth + 5;
      }
      int rowY = y;
      for (int i = 0; i < popupRows; i++) {
         graphics.setColor(1380358);
         graphics.fillRect(x, rowY, boxWidth, 18);
         graphics.setColor(5153253);
         graphics.drawRect(x + 1, rowY + 1, boxWidth - 2, 16);
         rowY += 18;
      }
      int textY = y + 3;
      int row = 0;
      int length = options.length;
      int wordLength;
      // Each pass measures one option up to the next space, and start then skips that space. Two
      // spaces in a row would give an empty row.
      for (int start = 0; start < length; start += wordLength + 1) {
         wordLength = 0;
         for (int i = start; i < options.length && options[i] != ' '; i++) {
            wordLength++;
         }
         // Only the row at popupCursor gets the highlight colour.
         if (row == popupCursor) {
            graphics.setColor(16580360);
         } else {
            graphics.setColor(11391008);
         }
         int wordWidth = textRenderer.measureCharRange(options, start, wordLength);
         // Centres the word within popupWidth, offset 5 pixels from the box edge.
         textRenderer.drawSpacedText(graphics, options, start, wordLength, x + 4 + 1 + (this.popupWidth - wordWidth >> 1), textY);
         textY += 18;
         row++;
      }
   }

   /**
    * -7 closes the popup and drops its text. -6, -5 and 53 confirm the highlighted action. -2 and
    * 56 move down, and -1 and 50 move up, clamped to the range 0 to popupRows - 1. Confirming
    * while selectedEquip is null leaves the popup open.
    */
   private void popupKey(int key) {
      switch (key) {
         case -7:
            popupOpen = false;
            popupText = null;
            return;
         case -6:
         case -5:
         case Canvas.KEY_NUM5:
            if (selectedEquip != null) {
               Player player = Game.player;
               Equipment[] equipment = player.equipment;
               int slot = selectedEquip.getType();
               short id = selectedEquip.getTemplateId();
               switch (popupActions[popupCursor]) {
                  case 0:
                     {
                        enhanceOpen = true;
                        // The cost comes from the level of the entry under bagCursor, not from
                        // selectedEquip, and is clamped to the last cost.
                        int costIndex = listItems[bagCursor].level - 1;
                        if (costIndex >= enhanceCosts.length - 1) {
                           costIndex = enhanceCosts.length - 1;
                        }
                        enhanceCost = enhanceCosts[costIndex];
                        stoneCursor = 0;
                        // From here selectedEquip points at a stone, so the enhance flow works on
                        // stones rather than the equipment.
                        selectedEquip = stones[stoneCursor];
                        break;
                     }
                  case 2:
                     {
                        // getType() is 1-based here: slot 1 maps to equipment[0].
                        Equipment worn = equipment[slot - 1];
                        // Choosing the piece already worn changes nothing.
                        if (worn != selectedEquip) {
                           if (selectedEquip.template.requiredLevel > Game.player.getLevel()) {
                              StringBuffer buffer = new StringBuffer();
                              buffer.append(selectedEquip.template.name)
                                    .append("\u9700\u8981\u7b49\u7ea7").append(selectedEquip.template.requiredLevel)
                                    .append("\u60a8\u5f53\u524d\u7b49\u7ea7").append(Game.player.getLevel());
                              buffer.append("\uff0c\u7b49\u7ea7\u4e0d\u591f\u65e0\u6cd5\u88c5\u5907\u3002");
                              messageBox.showText(buffer.toString().toCharArray());
                              break;
                           }
                           if (worn != null) {
                              worn.removeStats();
                           }
                           selectedEquip.applyStats();
                           equipment[slot - 1] = selectedEquip;
                           player.recalcStats();
                        }
                        break;
                     }
                  case 3:
                     {
                        if (!Game.player.skillUnlocked[0]) {
                           messageBox.showString("\u89c9\u9192\u529f\u80fd\u8fd8\u672a\u5f00\u542f\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002");
                           break;
                        }
                        // Awakening needs the previous stage, the template whose id is one lower,
                        // to be in the inventory.
                        Item previous = Game.getItem((short) (selectedEquip.template.id - 1));
                        if (Game.player.getItem(previous.id) == null) {
                           StringBuffer buffer = new StringBuffer("\u60a8\u6ca1\u6709");
                           buffer.append(Game.getItem((short) (selectedEquip.template.id - 1)).name);
                           buffer.append(",\u65e0\u6cd5\u89c9\u9192");
                           messageBox.showString(buffer.toString());
                           break;
                        }
                        if (Game.player.getLevel() <= awakenLevels[selectedEquip.template.id - 50 - 1]) {
                           StringBuffer buffer = new StringBuffer();
                           buffer.append("\u5929\u4f51\u7b49\u7ea7\u672a\u8fbe\u5230");
                           buffer.append(Game.getItem(selectedEquip.template.id).name);
                           buffer.append("\u7684\u89c9\u9192\u7b49\u7ea7\uff0c\u4e0d\u80fd\u89c9\u9192\u3002");
                           messageBox.showString(buffer.toString());
                           break;
                        }
                        // The soul cost is read from the entry under awakenCursor. Failing this
                        // check closes the popup and returns directly.
                        if (Game.player.souls < listItems[awakenCursor].template.awakenCost()) {
                           popupOpen = false;
                           promptSpiritShortage("\u65e0\u6cd5\u89c9\u9192");
                           return;
                        }
                        Game.player.removeSouls(listItems[awakenCursor].template.awakenCost());
                        // The equipped sword is what gets awakened, not selectedEquip. The list is
                        // then rebuilt because the old sword is gone.
                        awakenSword(Game.player.equipment[0]);
                        awakenCursor = 0;
                        buildSlots();
                        if (listItems != null && listItems.length != 0) {
                           selectedEquip = listItems[awakenCursor];
                        }
                        buildDescription();
                        break;
                     }
                  case 5:
                     {
                        short usedId = selectedEquip.getTemplateId();
                        // Tabs 3 and 4 do not remove the item before applyEffects() runs. Every
                        // other tab spends one.
                        if (bagCategory != 4 && bagCategory != 3) {
                           player.removeItem(usedId);
                        }
                        selectedEquip.applyEffects();
                        if (Equipment.isArmorType(id)) {
                           player.findConsumables();
                        }
                        // After a reload the cursor is clamped: cursor 4 of 5 items becomes 3 when
                        // 4 remain. An empty tab sends focus back to the tab row.
                        loadCategory(bagCategory);
                        if (listItems != null && listItems.length != 0) {
                           selectedEquip = null;
                           if (bagCursor >= listItems.length) {
                              bagCursor = listItems.length - 1;
                           }
                           if (bagCursor != -1) {
                              selectedEquip = listItems[bagCursor];
                              refreshRecipe();
                              textRenderer.resetScroll();
                           }
                        } else {
                           textRenderer.resetScroll();
                           selectedEquip = null;
                           bagCursor = 0;
                           scrollOffset = 0;
                           choosingCategory = true;
                        }
                        Game.scene.refreshStatus();
                        QuestRegistry.getInstance().refresh();
                        break;
                     }
                  case 6:
                     craftPromptOpen = true;
                     break;
                  case 7:
                     compactLayout = false;
                     detailOpen = true;
                     skillSlot = 0;
                     break;
                  default:
                     break;
               }
               // Every action path that reaches here closes the popup.
               popupOpen = false;
            }
            return;
         case -2:
         case Canvas.KEY_NUM8:
            if (popupCursor < popupRows - 1) {
               popupCursor++;
            }
            return;
         case -1:
         case Canvas.KEY_NUM2:
            if (popupCursor > 0) {
               popupCursor--;
            }
            return;
         default:
            return;
      }
   }

   public final void showWait() {
      waitShown = true;
      waitFrame = 0;
   }

   public final void hideWait() {
      waitShown = false;
      waitFrame = 0;
   }

   // Only the synthesis tab shows a recipe.
   private void refreshRecipe() {
      if (bagCategory != categoryNames.length - 1) {
         return;
      }
      loadRecipe(new Equipment(selectedEquip.template.id));
   }

   private void loadStones() {
      // A stone the player lacks gets a zero-count placeholder, so callers can index all five
      // without null checks.
      short[] stoneIds = {17, 18, 19, 20, 21};
      stones = new Equipment[5];
      for (int i = 0; i < 5; i++) {
         stones[i] = Game.player.getItem(stoneIds[i]);
         if (stones[i] == null) {
            stones[i] = new Equipment(stoneIds[i]);
            stones[i].count = 0;
         }
      }
   }

   private void loadCategory(int tab) {
      loadStones();
      switch (tab) {
         case 0:
            // Tab 0 holds every type 2 item.
            listItems = Game.player.getItemsOfType(2);
            return;
         case 1:
            {
               short[] ids = {7, 8, 9, 10, 11, 12, 26};
               listItems = Game.player.getItems(ids);
               return;
            }
         case 2:
            {
               // A temporary array sized to the inventory is filled with types 9, 8 and 7 in that
               // order, then trimmed. Counts of 3, 2 and 1 give 6 entries. This relies on the
               // three counts together not exceeding the inventory size.
               listItems = new Equipment[Game.player.getInventorySize()];
               Equipment[] first = Game.player.getItemsOfType(9);
               System.arraycopy(first, 0, listItems, 0, first.length);
               int length = first.length;
               Equipment[] second = Game.player.getItemsOfType(8);
               System.arraycopy(second, 0, listItems, length, second.length);
               int offset = length + second.length;
               Equipment[] third = Game.player.getItemsOfType(7);
               System.arraycopy(third, 0, listItems, offset, third.length);
               int total = offset + third.length;
               Equipment[] trimmed = new Equipment[total];
               System.arraycopy(listItems, 0, trimmed, 0, total);
               listItems = trimmed;
               return;
            }
         case 3:
            {
               // Two passes: the first counts the ids from 116 to 136 that have templates, and the
               // second fills an array of exactly that size.
               int count = 0;
               for (int id = 116; id <= 136; id++) {
                  if (Game.getItem((short) id) != null) {
                     count++;
                  }
               }
               short[] ids = new short[count];
               int index = 0;
               for (int id = 116; id <= 136; id++) {
                  if (Game.getItem((short) id) != null) {
                     ids[index] = (short) id;
                     index++;
                  }
               }
               listItems = Game.player.getItems(ids);
               return;
            }
         case 4:
            {
               short[] ids = {27, 28, 29, 30, 31};
               listItems = Game.player.getItems(ids);
               return;
            }
         case 5:
            {
               short[] ids = {32, 33, 34, 35, 36, 37, 38};
               listItems = new Equipment[ids.length];
               for (int i = 0; i < ids.length; i++) {
                  // The synthesis tab lists all seven recipes from their templates, whether the
                  // player owns them or not.
                  listItems[i] = new Equipment(Game.getItem(ids[i]));
               }
               break;
            }
         default:
            break;
      }
   }

   public final void openSynthesis() {
      mode = 3;
      open();
      // Jumps to the last tab and selects its last entry. The synthesis tab always has seven
      // entries, so the cursor is 6.
      bagCategory = categoryCount - 1;
      loadCategory(bagCategory);
      choosingCategory = false;
      bagCursor = listItems.length - 1;
      selectedEquip = listItems[bagCursor];
      refreshRecipe();
      textRenderer.resetScroll();
      Game.scene.menuOpen = true;
   }

   /**
    * Reloads data for the current mode without touching visibility. Mode 5 centres the map on the
    * current map and caches the quest count.
    */
   void reloadMode() {
      switch (mode) {
         case 2:
            awakenCursor = 0;
            buildSlots();
            return;
         case 3:
            selectedEquip = null;
            rewardName = null;
            rewardInfo = null;
            bagCategory = 0;
            loadCategory(0);
            return;
         case 4:
            listChoice = 0;
            textRenderer.resetScroll();
            loadQuests();
            return;
         case 5:
            focusMarker(Game.map.mapId);
            questTarget = QuestRegistry.getInstance().trackedProgress();
            break;
         default:
            break;
      }
   }

   /**
    * Each mode resets its cursors and, except for mode 0 or a failed precondition, sets visible.
    */
   public final void open() {
      switch (mode) {
         case 0:
            return;
         case 1:
            if (!Game.player.spiritFollow) {
               messageBox.showString("\u6ca1\u6709\u4ed9\u7075\u8ddf\u968f\uff0c\u65e0\u6cd5\u8fdb\u884c\u64cd\u4f5c");
               return;
            }
            skillFocus = true;
            pageOpen = true;
            return;
         case 2:
            // Mode 2 uses the items already loaded and requires at least one entry, since it
            // selects items[0].
            if (listItems == null) {
               return;
            }
            awakenCursor = 0;
            awakenTop = 0;
            selectedEquip = listItems[awakenCursor];
            buildDescription();
            compactLayout = true;
            pageOpen = true;
            return;
         case 3:
            choosingCategory = true;
            enhanceOpen = false;
            craftPromptOpen = false;
            selectedEquip = null;
            rewardName = null;
            rewardInfo = null;
            bagCategory = 0;
            bagCursor = 0;
            textRenderer.resetScroll();
            pageOpen = true;
            loadCategory(0);
            return;
         case 4:
            listChoice = 0;
            textRenderer.resetScroll();
            loadQuests();
            pageOpen = true;
            return;
         case 5:
            keys.pending = 0;
            pageOpen = true;
            return;
         case 6:
            systemSubPage = 0;
            menuCursor = 0;
            pageOpen = true;
            return;
         case 8:
            achievementTab = 0;
            achievementIds = AchievementManager.getInstance().getSortedIds(achievementTab);
            pageOpen = true;
            return;
         default:
            return;
      }
   }

   // Centres the map view on the marker with the given id.
   public final void focusMarker(int markerId) {
      // markerTarget is set even when no marker matches, and in that case the scroll is left
      // unchanged. The view is scrolled so the marker sits 120 by 160 pixels from the top left,
      // clamped at 0 only. A marker at (100, 400) gives a scroll of (0, 240).
      markerTarget = markerId;
      int length = nodeIds.length;
      for (int i = 0; i < length; i++) {
         if (nodeIds[i] == markerId) {
            scrollX = nodeX[i] - 120;
            if (scrollX < 0) {
               scrollX = 0;
            }
            scrollY = nodeY[i] - 160;
            if (scrollY < 0) {
               scrollY = 0;
            }
            return;
         }
      }
   }


    /**
     * Routes one key press. The bar is handled first. After that, a running Game.overlay blocks
     * the keys, and then the key goes to the current page's sub-view. Each digit key is paired
     * with a negative device code that does the same thing.
     */
    public final void handleMenuKey(int keyCode) {
        // Page bar. Keys here are handled even while a transition runs, because the transition
        // check comes only after this block.
        if (!pageOpen) {
            // menu bar: pick a page or leave the menu
            switch (keyCode) {
                // Closes the whole menu by clearing the scene flag instead of entering a page.
                // pageOpen stays false.
                case -7:
                    Game.scene.menuOpen = false;
                    break;
                // Three negative codes and keypad 5 all enter the highlighted page through
                // open().
                case -6:
                case -5:
                case -2:
                case Canvas.KEY_NUM5:
                    open();
                    return;
                case -4:
                case Canvas.KEY_NUM6:
                    // Steps forward with wraparound. Example: from mode 6 the next press gives 0.
                    // Mode 8 is never reached this way.
                    if (mode < 6)
                        mode++;
                    else
                        mode = 0;
                    // Called after every bar step so the newly highlighted page can update. Both
                    // directions call it.
                    reloadMode();
                    return;
                case -3:
                case Canvas.KEY_NUM4:
                    if (mode > 0)
                        mode--;
                    else
                        mode = 6;
                    reloadMode();
                    return;
                default:
                    break;
            }
            return;
        }

        // Page keys are dropped while a transition exists and has not finished. Key presses are
        // not queued for later.
        if (Game.overlay != null && !Game.overlay.isFinished())
            return;

        switch (mode) {
            case 0:
                // Page 0 has no navigation. Only the close key does anything, and it returns to
                // the bar.
                if (keyCode == -7)
                    pageOpen = false;
                return;
            case 1:
                // Page 1 has two sub-views. While choosingNature is true, nature is being picked;
                // otherwise skillCursor is moved.
                if (choosingNature) {
                    switch (keyCode) {
                        case -7:
                            pageOpen = false;
                            choosingNature = false;
                            break;
                        // Applies the chosen tab and shows a fixed message. It stays in the
                        // choosingNature view.
                        case -6:
                            switchBattleMode();
                            messageBox.showString("更换成功");
                            break;
                        // Leaves the nature picker without applying. skillCursor goes back to 0 and
                        // skillFocus is turned back on.
                        case -5:
                        case Canvas.KEY_NUM5:
                            skillCursor = 0;
                            skillFocus = true;
                            choosingNature = false;
                            textRenderer.resetScroll();
                            break;
                        case -4:
                        case Canvas.KEY_NUM6:
                            // nature is capped at 2 and also at Game.player.traitCount - 1.
                            // Example: with traitCount 2, nature can reach 1, and a further
                            // forward press shows a message instead of moving.
                            if (nature < 2) {
                                if (nature < Game.player.traitCount - 1) {
                                    nature++;
                                    // resetScroll is called after every visible change on this page
                                    // so the text renderer rebuilds its output.
                                    textRenderer.resetScroll();
                                } else {
                                    messageBox.showString("剧情还未开启该秉性，请耐心等待。");
                                }
                            }
                            break;
                        case -3:
                        case Canvas.KEY_NUM4:
                            if (nature > 0) {
                                nature--;
                                textRenderer.resetScroll();
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (keyCode) {
                        // The close key does not return to the bar here. It opens the nature picker
                        // and stops skillFocus. Only the picker's own close key clears
                        // pageOpen.
                        case -7:
                            skillFocus = false;
                            choosingNature = true;
                            break;
                        case -2:
                        case Canvas.KEY_NUM8:
                            // skillCursor is clamped to 0..2. resetScroll runs even when the clamp
                            // left the value unchanged.
                            if (skillCursor < 2)
                                skillCursor++;
                            textRenderer.resetScroll();
                            break;
                        case -1:
                        case Canvas.KEY_NUM2:
                            if (skillCursor > 0)
                                skillCursor--;
                            textRenderer.resetScroll();
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 2:
                // While the popup is open, pages 2 and 3 hand every key to popupKey and skip their
                // own logic.
                if (popupOpen) {
                    popupKey(keyCode);
                    return;
                }
                // Page 2 switches between a compact equipment list and a detail view. detailOpen
                // is set and cleared together with compactLayout.
                if (compactLayout) {
                    switch (keyCode) {
                        case -7:
                            // Closing resets awakenCursor but not awakenTop.
                            compactLayout = false;
                            pageOpen = false;
                            awakenCursor = 0;
                            break;
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            openPopup(selectedEquip);
                            break;
                        case -4:
                        case Canvas.KEY_NUM6:
                            // Moving the cursor also changes selectedEquip and rebuilds its
                            // description, so both always follow awakenCursor.
                            if (awakenCursor < listItems.length - 1) {
                                awakenCursor++;
                                selectedEquip = listItems[awakenCursor];
                                buildDescription();
                            }
                            // Keeps a window of three rows with awakenTop at the top. Example:
                            // awakenTop 0 and awakenCursor 3 gives 3 - 0 > 2, so awakenTop
                            // becomes 1.
                            if ((awakenCursor - awakenTop) > 2)
                                awakenTop++;
                            break;
                        case -3:
                        case Canvas.KEY_NUM4:
                            if (awakenCursor > 0) {
                                awakenCursor--;
                                selectedEquip = listItems[awakenCursor];
                                buildDescription();
                            }
                            // Scrolls up by one when the cursor rises above the top row of the
                            // window.
                            if (awakenCursor < awakenTop)
                                awakenTop--;
                            break;
                        case -2:
                        case Canvas.KEY_NUM8:
                            // Opens the detail view on its first entry.
                            compactLayout = false;
                            detailOpen = true;
                            skillSlot = 0;
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (keyCode) {
                        case -7:
                            // Returns from the detail view to the compact list. The list's cursor
                            // and window are kept.
                            compactLayout = true;
                            detailOpen = false;
                            break;
                        case -4:
                        case Canvas.KEY_NUM6:
                            // Moves forward through the detail entries and wraps to 0 after the
                            // last one.
                            skillSlot++;
                            if (skillSlot > (SWORD_SKILL_TEXTS.length - 1))
                                skillSlot = 0;
                            break;
                        case -3:
                        case Canvas.KEY_NUM4:
                            skillSlot--;
                            // Stepping back from 0 wraps to a fixed 2.
                            if (skillSlot < 0)
                                skillSlot = 2;
                            break;
                        case -2:
                        case Canvas.KEY_NUM8:
                            skillSlot = 1;
                            break;
                        case -1:
                        case Canvas.KEY_NUM2:
                            if (skillSlot == 1) {
                                skillSlot = 0;
                            } else {
                                compactLayout = true;
                                detailOpen = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;

            case 3: // crafting and enhancement
                // Page 3's sub-views are checked in priority order: the craft dialog, then the
                // enhance dialog, then the category chooser, then the item grid. A flag higher in
                // the chain hides everything below it.
                if (popupOpen) {
                    popupKey(keyCode);
                    return;
                }
                if (craftPromptOpen) {
                    switch (keyCode) {
                        case -7:
                            craftPromptOpen = false;
                            costMultiplier = 1;
                            break;
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            // Each press starts from the recipe's own cost and held amounts, so
                            // the shortfall added below is not added again on the next press.
                            loadRecipe(recipeItem);
                            // Spirit and gold are checked against the full batch before
                            // ingredients. Each shortage shows its own prompt and stops.
                            if (needSpirit * costMultiplier > Game.player.souls) {
                                promptSpiritShortage("无法合成");
                                break;
                            }
                            if (needCoin * costMultiplier > Game.player.getMoney()) {
                                promptGoldShortage("无法合成");
                                break;
                            }
                            boolean ok = true;
                            // For each missing ingredient, the shortfall priced at one and a half
                            // times the item price is added into needCoin itself. Example: 2
                            // needed per craft, a batch of 3, 4 owned, price 10 gives (6 - 4) * 10
                            // * 3 / 2 = 30 added.
                            for (int i = 0; i < ingredientCount; i++) {
                                if (ingredientNeed[i] * costMultiplier > ingredientHave[i]) {
                                    ok = false;
                                    needCoin += (ingredientNeed[i] * costMultiplier - ingredientHave[i])
                                            * ingredients[i].template.getPrice() * 3 / 2;
                                }
                            }

                            // When anything is short, a confirm offers to buy the shortfall with
                            // the increased needCoin. It does not go on to the plain craft
                            // confirm.
                            if (!ok) {
                                StringBuffer sb = new StringBuffer();
                                sb.append("没有足够的材料！&");
                                sb.append("是否立刻花费")
                                        .append(needCoin)
                                        .append("金，补齐材料，并合成物品?");
                                messageBox.reserved = 132;
                                messageBox.showConfirm(sb.toString()
                                        .toCharArray());
                                break;
                            }
                            // Ingredients are sufficient, so a confirm names the batch size and
                            // the item.
                            StringBuffer sb = new StringBuffer();
                            sb.append("是否合成")
                                    .append(costMultiplier)
                                    .append("个")
                                    .append(selectedEquip.template.name)
                                    .append("?");
                            messageBox.reserved = 2;
                            messageBox.showConfirm(sb.toString()
                                    .toCharArray());
                            break;
                        case -4:
                        case Canvas.KEY_NUM6:
                            // items of type 26 are crafted at most 10 at a time, others 50
                            costMultiplier++;
                            if (resultItem.template.type == 26 && costMultiplier > 10) {
                                costMultiplier = 1;
                                break;
                            }
                            if (resultItem.template.type != 26 && costMultiplier > 50) {
                                costMultiplier = 1;
                            }
                            break;
                        case -3:
                        case Canvas.KEY_NUM4:
                            // Stepping back below 1 wraps to the type's maximum, either 10 or 50.
                            costMultiplier--;
                            if (resultItem.template.type == 26 && costMultiplier <= 0) {
                                costMultiplier = 10;
                                break;
                            }
                            if (resultItem.template.type != 26 && costMultiplier <= 0) {
                                costMultiplier = 50;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (enhanceOpen) {
                    switch (keyCode) {
                        case -7:
                            // Closing the enhance dialog puts selectedEquip back to the grid item,
                            // since stepping through stones may have changed it.
                            enhanceOpen = false;
                            selectedEquip = listItems[bagCursor];
                            break;
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            StringBuffer sb = new StringBuffer();
                            // A selection with a count of zero gets an explanatory message and no
                            // confirm.
                            if (selectedEquip.count == 0) {
                                sb.append("您没有").append(selectedEquip.template.name)
                                        .append("无法强化。");
                                messageBox.showString(sb.toString());
                                break;
                            }
                            sb.append("强化需要").append(enhanceCost).append("金。&");
                            // The wording depends on whether the grid item can still be upgraded.
                            // The confirm always states enhanceCost.
                            if (listItems[bagCursor].isUpgradable()) {
                                sb.append("是否确认强化")
                                        .append(listItems[bagCursor].template.name)
                                        .append("?");
                            } else {
                                sb.append(listItems[bagCursor].template.name)
                                        .append("已经升到满级，是否确认增强其属性？");
                            }
                            messageBox.reserved = 1;
                            messageBox.showConfirm(sb.toString().toCharArray());
                            break;
                        case -4:
                        case Canvas.KEY_NUM6:
                            // stoneCursor is clamped to stones's range, and selectedEquip is
                            // reassigned even when the index did not move.
                            if (stoneCursor < stones.length - 1)
                                stoneCursor++;
                            selectedEquip = stones[stoneCursor];
                            break;
                        case -3:
                        case Canvas.KEY_NUM4:
                            if (stoneCursor > 0)
                                stoneCursor--;
                            selectedEquip = stones[stoneCursor];
                            break;
                        default:
                            break;
                    }
                } else if (choosingCategory) {
                    // Every key in the category chooser resets the grid cursor, so entering a grid
                    // always starts at its first item.
                    bagCursor = 0;
                    switch (keyCode) {
                        case -7:
                            pageOpen = false;
                            // When leaving from the chooser, a pending scene event is triggered
                            // once and then cleared so it cannot fire again.
                            if (Game.scene.waitingScript != null) {
                                Game.scene.waitingScript.onCallback(0, 0, null);
                                Game.scene.waitingScript = null;
                            }
                            break;
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            // An empty category cannot be entered. The chooser stays open.
                            if (listItems.length != 0) {
                                choosingCategory = false;
                                selectedEquip = listItems[bagCursor];
                                refreshRecipe();
                                textRenderer.resetScroll();
                            }
                            break;
                        case -4:
                        case Canvas.KEY_NUM6:
                            // bagCategory is clamped to 0..categoryCount-1. loadCategory runs
                            // even at the ends, reloading the same category.
                            if (bagCategory < categoryCount - 1)
                                bagCategory++;
                            loadCategory(bagCategory);
                            break;
                        case -3:
                        case Canvas.KEY_NUM4:
                            if (bagCategory > 0)
                                bagCategory--;
                            loadCategory(bagCategory);
                            break;
                        default:
                            break;
                    }
                } else {
                    // From the grid, the close key goes back to the category chooser and resets
                    // the selection and scroll instead of closing the page.
                    if (keyCode == -7) {
                        textRenderer.resetScroll();
                        selectedEquip = null;
                        bagCursor = 0;
                        scrollOffset = 0;
                        choosingCategory = true;
                        return;
                    }
                    // With an empty grid every key except close is ignored. This avoids indexing
                    // listItems at 0.
                    if (listItems.length != 0) {
                        // grid of 9 columns, 3 rows visible
                        switch (keyCode) {
                            case -6:
                            case -5:
                            case Canvas.KEY_NUM5:
                                openPopup(selectedEquip);
                                break;
                            case -4:
                            case Canvas.KEY_NUM6:
                                if (bagCursor < listItems.length - 1) {
                                    bagCursor++;
                                    // scrollOffset counts rows of 9. The cursor is visible while
                                    // bagCursor - scrollOffset * 9 stays in 0..26. Example:
                                    // with offset 0, moving from 26 to 27 scrolls to offset 1.
                                    if (bagCursor - scrollOffset * 9 >= 27)
                                        scrollOffset++;
                                }
                                break;
                            case -3:
                            case Canvas.KEY_NUM4:
                                if (bagCursor > 0) {
                                    bagCursor--;
                                    if (bagCursor < scrollOffset * 9)
                                        scrollOffset--;
                                }
                                break;
                            case -2:
                            case Canvas.KEY_NUM8:
                                // A row jump is allowed only when a full row of items lies ahead.
                                // Example: with 30 items, index 20 can jump to 29 but index 21
                                // cannot.
                                if (bagCursor < listItems.length - 9) {
                                    bagCursor += 9;
                                    if (bagCursor - scrollOffset * 9 >= 27)
                                        scrollOffset++;
                                }
                                break;
                            case -1:
                            case Canvas.KEY_NUM2:
                                // Jumping up a row needs at least one row above. The window
                                // scrolls up once the cursor falls before the top visible row.
                                if (bagCursor >= 9) {
                                    bagCursor -= 9;
                                    if (bagCursor < scrollOffset * 9)
                                        scrollOffset--;
                                }
                                break;
                            default:
                                break;
                        }
                        // After any key the selection, preview and text are refreshed from
                        // bagCursor, even when the key did nothing.
                        selectedEquip = listItems[bagCursor];
                        refreshRecipe();
                        textRenderer.resetScroll();
                    }
                }
                return;
            case 4:
                // Page 4 quest detail. A first close dismisses the pending detail. The confirm key
                // shows the second layer only when hasItemReward is true.
                if (questDetailOpen && !rewardInfoOpen) {
                    if (keyCode == -7)
                        questDetailOpen = false;
                    if (keyCode == -6 && hasItemReward)
                        rewardInfoOpen = true;
                    return;
                }
                // With both layers showing, only the close key does anything, and it removes the
                // top layer.
                if (questDetailOpen && rewardInfoOpen) {
                    if (keyCode == -7)
                        rewardInfoOpen = false;
                    return;
                }

                switch (keyCode) {
                    case -7:
                        // The close key exits to the bar only from the top level. Inside either
                        // list it returns to the top level and resets that list's cursor and
                        // scroll.
                        if (!inSideList && !inMainList) {
                            pageOpen = false;
                            return;
                        }
                        if (!inSideList && !inMainList)
                            return;
                        inSideList = false;
                        inMainList = false;
                        sideCursor = 0;
                        sideTop = 0;
                        return;
                    case -2:
                    case Canvas.KEY_NUM8:
                        // At the top level, moving down picks list 1. listChoice is clamped to
                        // 0..1.
                        if (!inMainList && !inSideList) {
                            listChoice++;
                            if (listChoice > 1)
                                listChoice = 1;
                            return;
                        }
                        if (inMainList) {
                            // Main list with a four-row window. Example: mainTop 0 and
                            // mainCursor 4 gives 0 + 3 < 4, so mainTop becomes 1.
                            if (mainCursor < mainQuests.length - 1) {
                                mainCursor++;
                                if (mainTop + 4 - 1 < mainCursor)
                                    mainTop++;
                            }
                            return;
                        }
                        // Side list with the same four-row window, kept in sideTop as its top row.
                        if (inSideList && sideQuests != null) {
                            if (sideCursor < sideQuests.length - 1) {
                                sideCursor++;
                                if (sideTop + 4 - 1 < sideCursor)
                                    sideTop++;
                            }
                            return;
                        }
                        // otherwise handled like the confirm keys
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        textRenderer.resetScroll();
                        // At the top level, the confirm key opens the list chosen by listChoice.
                        // List 1 opens only when sideQuests is not null.
                        if (!inMainList && !inSideList) {
                            if (listChoice == 0)
                                inMainList = true;
                            if (listChoice == 1 && sideQuests != null)
                                inSideList = true;
                            return;
                        }
                        // Picking a quest that is pending or running opens the detail confirm.
                        // Other quests are only stored in selectedQuest.
                        if (inMainList) {
                            selectedQuest = mainQuests[mainCursor];
                            if (selectedQuest.pending || selectedQuest.running) {
                                questDetailOpen = true;
                                return;
                            }
                        } else if (inSideList) {
                            selectedQuest = sideQuests[sideCursor];
                            if (selectedQuest.pending || selectedQuest.running) {
                                selectedQuest = sideQuests[sideCursor];
                                questDetailOpen = true;
                                return;
                            }
                        } else if (selectedQuest != null) {
                            return;
                        }
                        return;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (!inMainList && !inSideList) {
                            listChoice--;
                            if (listChoice < 0)
                                listChoice = 0;
                            return;
                        }
                        // Moving up clamps the window top down to the cursor so the cursor stays
                        // visible.
                        if (inMainList && mainCursor > 0) {
                            mainCursor--;
                            if (mainCursor < mainTop)
                                mainTop = mainCursor;
                            return;
                        }
                        if (inSideList && sideQuests != null && sideCursor > 0) {
                            sideCursor--;
                            if (sideCursor < sideTop)
                                sideTop = sideCursor;
                        }
                        return;
                    default:
                        return;
                }
            case 5:
                // Page 5's close key returns to page 3 instead of the bar when exitRequested is
                // set, and clears that flag.
                if (keyCode == -7) {
                    if (exitRequested) {
                        mode = 3;
                        exitRequested = false;
                        return;
                    }
                    pageOpen = false;
                }
                return;
            case 6:
                // systemSubPage picks the sub-page of page 6. Sub-page 0 is the option list, and
                // options 3 and 4 switch to their own sub-pages.
                switch (systemSubPage) { // sub page of the system menu
                    case 0: {
                        // Index of the last entry in optionOrder. Cursor movement is bounded
                        // against it.
                        int lastOption = optionOrder.length - 1;
                        switch (keyCode) {
                            case -7:
                                pageOpen = false;
                                return;
                            case -6:
                            case -5:
                            case Canvas.KEY_NUM5:
                                // Options act only while waitShown is false.
                                if (!waitShown) {
                                    switch (optionOrder[menuCursor]) {
                                        case 0: {
                                            char[] text = stringTable.getText((short) 185);
                                            // Option 0 depends on the scene flag. When the flag is
                                            // off it shows table entry 185 and drops any pending
                                            // scene event. When it is on it shows a confirm from
                                            // entry 182.
                                            if (!Game.scene.saveEnabled) {
                                                messageBox.showText(text);
                                                Game.scene.waitingScript = null;
                                                return;
                                            }
                                            messageBox.reserved = 10;
                                            char[] prompt = stringTable.getText((short) 182);
                                            messageBox.showConfirm(prompt);
                                            return;
                                        }
                                        case 1: {
                                            // Option 1 needs an existing save. Its confirm is sent
                                            // to Game.scene as the listener.
                                            if (!Game.hasSaveData()) {
                                                messageBox.showText("您没有存档".toCharArray());
                                                return;
                                            }
                                            messageBox.listener = Game.scene;
                                            messageBox.reserved = 6;
                                            char[] prompt = stringTable.getText((short) 104);
                                            messageBox.showConfirm(prompt);
                                            return;
                                        }
                                        case 2:
                                            // Option 2 switches to page 8 without leaving the
                                            // page, and page 8's close key brings it back here.
                                            mode = 8;
                                            return;
                                        case 3:
                                            systemSubPage = 3;
                                            return;
                                        case 4:
                                            systemSubPage = 4;
                                            return;
                                        // Options 5 and 6 show the same confirm from table entry
                                        // 70.
                                        case 5: {
                                            char[] prompt = stringTable.getText((short) 70);
                                            messageBox.reserved = 4;
                                            messageBox.showConfirm(prompt);
                                            return;
                                        }
                                        case 6: {
                                            char[] prompt = stringTable.getText((short) 70);
                                            messageBox.reserved = 4;
                                            messageBox.showConfirm(prompt);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case -2:
                            case Canvas.KEY_NUM8:
                                // Stepping down stays below lastOption - 1, and stepping up stops
                                // at 0.
                                if (menuCursor < lastOption - 1)
                                    menuCursor++;
                                break;
                            case -1:
                            case Canvas.KEY_NUM2:
                                if (menuCursor > 0)
                                    menuCursor--;
                                break;
                            default:
                                return;
                        }
                        return;
                    }
                    case 1:
                    case 2:
                        return;
                    case 3:
                        // Sub-page 3 changes the MusicPlayer volume. Its close key returns to the
                        // option list.
                        switch (keyCode) {
                            case -7:
                                systemSubPage = 0;
                                break;
                            case -4:
                            case Canvas.KEY_NUM6:
                                MusicPlayer.getInstance().increaseVolume();
                                break;
                            case -3:
                            case Canvas.KEY_NUM4:
                                MusicPlayer.getInstance().decreaseVolume();
                                break;
                            default:
                                break;
                        }
                        return;
                    case 4:
                        switch (keyCode) {
                            case -7:
                                systemSubPage = 0;
                                break;
                            case -2:
                            case Canvas.KEY_NUM8:
                                // Sub-page 4 scrolls only when helpHeight is above 170. helpScroll
                                // moves in steps of 16 within 0..helpHeight - 32. Example: with
                                // helpHeight 250 the maximum is 218.
                                if (helpHeight > 170) {
                                    helpScroll += 16;
                                    if (helpScroll >= helpHeight - 32)
                                        helpScroll = helpHeight - 32;
                                }
                                break;
                            case -1:
                            case Canvas.KEY_NUM2:
                                if (helpHeight > 170) {
                                    helpScroll -= 16;
                                    if (helpScroll < 0)
                                        helpScroll = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    default:
                        return;
                }
            case 8:
                switch (keyCode) {
                    case -7:
                        // Leaving page 8 resets it to category 0 and reloads the ids, so the next
                        // visit starts from a clean state.
                        achievementTab = 0;
                        achievementIds = AchievementManager
                                .getInstance()
                                .getSortedIds(achievementTab);
                        achievementTop = 0;
                        achievementRow = 0;
                        mode = 6;
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // achievementTab is a category in 0..3. Every change reloads the sorted ids
                        // and resets both cursors.
                        if (achievementTab < 3)
                            achievementTab++;
                        achievementIds = AchievementManager
                                .getInstance()
                                .getSortedIds(achievementTab);
                        achievementTop = 0;
                        achievementRow = 0;
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        if (achievementTab > 0)
                            achievementTab--;
                        achievementIds = AchievementManager
                                .getInstance()
                                .getSortedIds(achievementTab);
                        achievementTop = 0;
                        achievementRow = 0;
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        // achievementRow is the selected row and achievementTop is the top of the
                        // window, which stays within 10 rows of the selection. Example: with
                        // achievementTop 0 and achievementRow 10, the next press gives 1 and 11.
                        if (achievementIds != null && achievementRow < achievementIds.length - 1) {
                            if (achievementRow - achievementTop >= 10)
                                achievementTop++;
                            achievementRow++;
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (achievementIds != null && achievementRow > 0) {
                            // The window scrolls up only when the selection is already on its top
                            // row.
                            if (achievementTop == achievementRow)
                                achievementTop--;
                            achievementRow--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }



    private final void openPopup(Equipment equip) {
        // Categories 7, 8 and 9 and template id 26 get no option list, so the earlier detailText
        // and popupActions stay as they were.
        if(equip == null) return;
        if(equip.template.type == 7 || equip.template.type == 8 ||
                equip.template.type == 9 || equip.template.id == 26) return;
        popupText = null;
        int equipType = equip.getType();
        popupOpen = true;
        popupCursor = 0;
        StringBuffer buf = new StringBuffer();
        int count = 0;
        // Each entry appends a string-table text and a space, and stores its action code at the
        // same index in popupActions.
        switch(equipType) {
        case 0:
            stringTable.appendText((short)54, buf);
            buf.append(' ');
            popupActions[count++] = 5;
            break;
        case 1:
            // Checks the template of selectedEquip, not equip, so the optional first entry follows
            // whatever selectedEquip holds at this point.
            if(!Game.player.hasItem(selectedEquip.template.id, 1)) {
                stringTable.appendText((short)233, buf);
                buf.append(' ');
                popupActions[count++] = 3;
            }
            stringTable.appendText((short)142, buf);
            buf.append(' ');
            popupActions[count++] = 7;
            break;
        case 2:
        case 3:
        case 4:
        case 5:
            stringTable.appendText((short)52, buf);
            buf.append(' ');
            popupActions[count++] = 2;
            stringTable.appendText((short)50, buf);
            buf.append(' ');
            popupActions[count++] = 0;
            break;
        case 10:
            stringTable.appendText((short)231, buf);
            buf.append(' ');
            popupActions[count++] = 6;
            break;
        default:
            break;
        }
        // This entry is always last and always present, so there is at least one entry; it gets no
        // trailing space.
        stringTable.appendText((short)53, buf);
        popupActions[count++] = 4;
        // Type 2, for example, gives entries 52, 50 and 53 with codes 2, 0 and 4, so popupRows is
        // 3 and popupHeight is 3 << 4 = 48.
        popupRows = count;
        popupOptions = buf.toString().toCharArray();
        popupHeight = popupRows << 4;
        popupWidth = textRenderer.getWideCharWidth() << 1;
    }

    public final void drawTabs(Graphics g, int activeTab) {
        // All tab pages share this backdrop; activeTab values of 8 or more stop after it and draw
        // no tab strip.
        GraphicsUtil.fillScreen(g, 0);
        g.drawImage(scrollImage, 120, 32, 24);
        GraphicsUtil.drawRegion(g, scrollImage, 0, 0, scrollImage.getWidth(), scrollImage.getHeight(),
            2, 120, 32, 0);
        g.drawImage(ribbonImage, 0, 0, 0);
        GraphicsUtil.drawRegion(g, ribbonImage, 0, 0, ribbonImage.getWidth(), ribbonImage.getHeight(),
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

    private final void drawSystemPage(Graphics g) {
        // Pages 0 and any unlisted index break out of the switch and can show the waiting box
        // below; pages 3 and 4 return early and never show it.
        switch(systemSubPage) {
        case 0:
            int rowY = 60;
            // Rows are 36 px apart from y=60, and each label is centered on the 240 px width: a 60
            // px label lands at (240-60)>>1 = 90.
            for(int i = 0; i < optionOrder.length - 1; i++) {
                drawPanel(g, 47, rowY, 146, 28, 0);
                // The highlight appears only while pageOpen is set, so the cursor can be hidden
                // without changing menuCursor.
                if(i == menuCursor && pageOpen) {
                    GraphicsUtil.fillHighlightRect(g, 53, rowY + 8 - 4, 132, 19, 3276775);
                }
                g.setColor(14540766);
                char[] label;
                switch(optionOrder[i]) {
                case 0:
                    label = saveOptionText;
                    break;
                case 1:
                    label = loadOptionText;
                    break;
                case 2:
                    label = achievementsOptionText;
                    break;
                case 3:
                    label = settingsOptionText;
                    break;
                case 4:
                    label = helpOptionText;
                    break;
                case 5:
                    label = titleOptionText;
                    break;
                case 6:
                    label = titleOptionText;
                    break;
                default:
                    label = null;
                    break;
                }
                int labelWidth = textRenderer.measureChars(label);
                textRenderer.drawText(g, label, (240 - labelWidth) >> 1, rowY + 8 + 1);
                rowY += 36;
            }
            drawSoftKeys(g, true, true);
            break;
        case 3:
            messageBox.drawVolume(g, 16777215, 359906, 654687);
            drawSoftKeys(g, false, true);
            return;
        case 4:
            // scrollable text page
            g.setClip(20, 60, 196, 210);
            g.setColor(16777215);
            // Text is drawn shifted up by helpScroll inside the clip. The value returned is kept in
            // helpHeight and, less 32, passed as the scroll range.
            helpHeight = textRenderer.drawWrappedText(g, helpText, 20, 60 - helpScroll, 196);
            // The clip is reset to the full 240x320 screen; without this, later drawing would be
            // cut to the text area.
            g.setClip(0, 0, 240, 320);
            textRenderer.drawScrollBar(g, 226, 60, 210, helpScroll, helpHeight - 32);
            drawSoftKeys(g, false, true);
            return;
        default:
            break;
        }
        if(waitShown) {
            // animated waiting box
            Dialog.drawPanel(g, 70, 160, 100, 24);
            g.setColor(4208452);
            // Draws all but the last three characters, plus waitFrame of them, so the last three
            // appear one more per frame and then reset after four frames.
            textRenderer.drawCenteredText(g, waitLabel, 0, (waitLabel.length - 3) + waitFrame, 120, 164);
            if(++waitFrame >= 4) waitFrame = 0;
        }
    }

    private static void drawDigitIcons(Graphics g, int number, Image icons, int spacing, int dummy,
            int x, int y) {
        // Shifts x right by about half the digits' width: with 3 digits and spacing 8, the shift
        // is (1*8)+(1*4) = 12.
        int count = GraphicsUtil.digitCount(number);
        GraphicsUtil.drawNumber(g, number, icons, spacing, 0,
                (x + (((count >> 1) * spacing) + ((count % 2) * (spacing >> 1)))), y);
    }

    private static void drawHpBarFill(Graphics g, int x, int y, int w) {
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

    private static void drawSpiritBarFill(Graphics g, int x, int y, int w) {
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
        // smallDigits holds ten equal digit glyphs side by side, so one tenth of its width is the
        // step for each digit.
        int digitW = smallDigits.getWidth() / 10;
        Equipment[] equip = { Game.player.hpPotion, Game.player.spiritPotion, Game.player.foodItem };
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
                equip[i].template.drawIcon(g, ix + 4, iy + 4);
                drawDigitIcons(g, equip[i].count, smallDigits, digitW, 0,
                        ix + 19, 23);
            }
        }
        int maxHp = Game.player.maxHp;
        int maxMp = Game.player.maxSpirit;
        // Bar widths scale HP to 69 px and MP to 54 px: 50 of 100 HP gives 69*50/100 = 34 px.
        int hpWidth = 69 * Game.player.hp / maxHp;
        int mpWidth = 54 * Game.player.spirit / maxMp;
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
        if(barAnimValue > Game.player.maxHp) barAnimValue = Game.player.hp;
        if(barAnimValue > Game.player.hp) {
            g.setColor(16777215);
            // The white part runs from the current HP width to the trail's width: with max 100, HP
            // 40 and trail 70 it is 48-27 = 21 px, and the next frame's trail is 55.
            g.fillRect(49 + hpWidth, 19, (69 * barAnimValue / Game.player.maxHp) - hpWidth, 5);
            barAnimValue -= 15;
            if(barAnimValue < Game.player.hp) barAnimValue = Game.player.hp;
        } else barAnimValue = Game.player.hp;
        drawHpBarFill(g, 49, 19, hpWidth);
        drawSpiritBarFill(g, 49, 19 + 7, mpWidth);

        // The shown experience rises by one per call until it matches the real value, so a gain
        // counts up over several frames.
        if(Game.scene.displayedExp < Game.player.exp) Game.scene.displayedExp++;
        digitW = Game.scene.digitImage.getWidth() / 10;
        drawDigitIcons(g, Game.player.getLevel(), Game.scene.digitImage, digitW, 0, 66, 5);
        drawDigitIcons(g, Game.scene.displayedExp, Game.scene.digitImage, digitW, 0, 56, 41);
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
        GraphicsUtil.drawRegion(g, barImage, 0, 0, imgW, imgH, 2, x + w - 2, y + 2, 24);
        GraphicsUtil.drawRegion(g, barImage, 0, 0, imgW, imgH, 3, x + w - 2, y + h - 2, 40);
        GraphicsUtil.drawRegion(g, barImage, 0, 0, imgW, imgH, 6, x + 2, y + h - 2, 36);
    }

    /**
     * Draws the two quest lists, or the details and rewards of the selected quest.
     */
    private final void drawQuestPage(Graphics g) {
        // questDetailOpen shows the detail view of selectedQuest in place of the two lists, and
        // returns before the lists are drawn.
        if(questDetailOpen) {
            g.setColor(10063436);
            drawPanel(g, 14, 45, 213, 168, 0);
            char[] title = sideQuestLabel;
            if(selectedQuest.silent) title = mainQuestLabel;

            g.setColor(16736546);
            textRenderer.drawText(g, title, 28, 48);
            g.setColor(911787);
            textRenderer.drawText(g, selectedQuest.name, 60, 49);
            g.setColor(16121788);
            textRenderer.drawText(g, descriptionLabel, 28, 67);
            // The description gets 127 px less the height taken by selectedQuest.choose(190); the
            // height it returns, added to 82, places the next block.
            int descHeight = 127 - selectedQuest.choose(190);
            g.setColor(16121788);
            int afterDesc = 82 + textRenderer.drawScrollableText(g, selectedQuest.description, 28, 82, 190, descHeight, 1);
            g.setColor(977321);
            selectedQuest.draw(g, 28, afterDesc, 190);
            int ry = 232;
            drawPanel(g, 14, ry, 213, 67, 0);
            g.setColor(16736801);
            textRenderer.drawText(g, rewardsLabel, 28, 220);
            int[] rewards = selectedQuest.rewards;
            // Reset for each frame and set again only if a reward of kind 2 is shown, which then
            // chooses the footer below.
            hasItemReward = false;
            ry += 6;
            int len = rewards.length;
            for(int i = 0; i < len; i++) {
                StringBuffer sb = new StringBuffer();
                // reward kind in the top byte
                switch(rewards[i] >>> Quest.SHIFT_TYPE) {
                case Quest.TYPE_GOLD:
                    g.setColor(16304407);
                    // Kinds 0, 1 and 3 print a label, a colon and the low 16 bits of the reward
                    // value.
                    sb.append(moneyLabel).append(':').append(rewards[i] & 0xffff);
                    textRenderer.drawText(g, sb.toString().toCharArray(), 28, ry);
                    break;
                case Quest.TYPE_EXP:
                    g.setColor(1478399);
                    sb.append(expLabel).append(':').append(rewards[i] & 0xffff);
                    textRenderer.drawText(g, sb.toString().toCharArray(), 28, ry);
                    break;
                case Quest.TYPE_ITEM:
                    g.setColor(977321);
                    hasItemReward = true;
                    // Kind 2 packs the item id in bits 8..23 and the count in the low byte:
                    // 0x02001A03 gives id 0x1A = 26 and count 3.
                    short itemId = (short)(rewards[i] >> 8);
                    int qty = rewards[i] & 0xff;
                    Item item = Game.getItem(itemId);
                    // rewardName and rewardInfo are overwritten for each item reward, so the popup
                    // shows the last item in the list.
                    rewardName = item.name;
                    if(item.type == 1 || item.type == 2) {
                        StringBuffer statSb = new StringBuffer();
                        // Category 1 shows entry 0 of the stats that computeStats(1) returns,
                        // after attackLabel; category 2 shows entry 1, after defenseLabel.
                        if(item.type == 1) {
                            statSb.append(attackLabel);
                            statSb.append(new Equipment(item).computeStats(1)[0]);
                        } else {
                            statSb.append(defenseLabel);
                            statSb.append(new Equipment(item).computeStats(1)[1]);
                        }
                        rewardInfo = statSb.toString().toCharArray();
                    } else rewardInfo = item.description;
                    drawSquareFrame(g, 28, ry - 2, 18);
                    StringBuffer nameSb;
                    (nameSb = new StringBuffer()).append(item.name).append(" ").append("X ").append(qty);
                    item.drawIcon(g, 30, ry);
                    textRenderer.drawText(g, nameSb.toString().toCharArray(), 30 + getSlotWidth(), ry + 3);
                    // Item rows take 4 px more than text rows (20 instead of 16) to fit the framed
                    // icon.
                    ry += 4;
                    break;
                case Quest.TYPE_SOULS:
                    g.setColor(16304407);
                    sb.append(soulLabel).append(':').append(rewards[i] & 0xffff);
                    textRenderer.drawText(g, sb.toString().toCharArray(), 28, ry);
                    break;
                default:
                    break;
                }
                ry += 16;
            }
            // When an item reward is listed and the popup is closed, a three-label footer is
            // drawn; otherwise the standard titles are drawn.
            if(hasItemReward && !rewardInfoOpen) drawSoftKeyLabels(g, selectLabel, backLabel, null);
            else drawSoftKeys(g, false, true);
            if(rewardInfoOpen) {
                // The popup is the wrapped height of rewardInfo at width 140 plus 28 px for the
                // name line and margins.
                drawPanel(g, 45, 155, 150, textRenderer.measureWrappedHeight(rewardInfo, 140) + 16 + 2 + 10, 0);
                StringBuffer nameSb;
                (nameSb = new StringBuffer()).append(rewardName);
                g.setColor(16313003);
                textRenderer.drawAlignedString(g, nameSb.toString(), 120, 160, Graphics.HCENTER | Graphics.TOP);

                textRenderer.drawWrappedText(g, rewardInfo, 50, 178, 140);
            }
            return;
        }
        drawPanel(g, 10, 60, 220, 95, 0);
        int qy = 64;
        // Shows four rows from mainTop, so mainTop+4 must not pass mainQuests.length, or
        // indexing fails.
        for(int i = mainTop; i < mainTop + 4; i++) {
            Quest entry = mainQuests[i];
            if(pageOpen && inMainList && i == mainCursor) {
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
            if(!entry.pending && !entry.isComplete()) stateLabel = notTakenLabel;
            if(entry.pending && !entry.isComplete()) stateLabel = pendingLabel;
            if(entry.finished) stateLabel = endedLabel;
            int labelWidth = textRenderer.measureChars(stateLabel);
            // Labels end at x=206 here and at x=203 in the second list.
            textRenderer.drawText(g, stateLabel, 218 - labelWidth - 12, qy + 5);
            qy += 22;
        }
        textRenderer.drawScrollBar(g, 220, 68, 81, mainCursor, mainQuests.length);
        drawPanel(g, 10, 192, 220, 95, 0);
        // The second list is drawn only when sideQuests is set, with the same four-row rule based
        // on sideTop.
        if(sideQuests != null) {
            int iy = 192 + 4;
            for(int i = sideTop; i < sideTop + 4; i++) {
                Quest entry = sideQuests[i];
                // The second list's highlight depends on inSideList and sideCursor, the first
                // list's on inMainList and mainCursor.
                if(pageOpen && inSideList && i == sideCursor) {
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
                if(!entry.pending && !entry.isComplete()) stateLabel = notTakenLabel;
                if(entry.finished) stateLabel = endedLabel;
                int labelWidth = textRenderer.measureChars(stateLabel);
                textRenderer.drawText(g, stateLabel, 218 - labelWidth - 15, iy + 5);
                iy += 22;
            }
            textRenderer.drawScrollBar(g, 220, 200, 81, sideCursor, sideQuests.length);
        }
        g.setColor(16580360);
        textRenderer.drawWrappedTextLimited(g, mainQuestsTitle, 20, 43, 240, 16580360, 0);
        g.setColor(16580360);
        textRenderer.drawWrappedTextLimited(g, sideQuestsTitle, 20, 175, 240, 16580360, 0);
        // With no row selected in either list, listChoice 0 or 1 highlights the header of the
        // first or second list.
        if(!inMainList && !inSideList && pageOpen) {
            g.setColor(16765299);
            if(listChoice == 0) drawTitleBar(g, 10, 38, 44);
            if(listChoice == 1) drawTitleBar(g, 10, 170, 44);
        }
        drawSoftKeyLabels(g, selectLabel, backLabel);
    }


    /**
     * Draws a horizontal rule at the top and bottom of a strip as tall as cursorFrame, with
     * cursorFrame at the left end and a copy through GraphicsUtil.drawRegion with transform 2
     * anchored at its top right corner (anchor 24) at x + w.
     */
    private void drawTitleBar(Graphics g, int x, int y, int w) {
        int h = cursorFrame.getHeight();
        g.setColor(3276775);
        g.drawLine(x, y, x + w - 1, y);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        g.drawImage(cursorFrame, x, y, 0);
        GraphicsUtil.drawRegion(g, cursorFrame, 0, 0, cursorFrame.getWidth(), h, 2, x + w, y,
                24);
    }

    /**
     * Only y and the last two colours change the result: a black 129x20 band from x = 7, an
     * outline in borderColor inset by two pixels and an inner fill in fillColor.
     */
    private static void drawTabBox(Graphics g, int x, int y, int w, int h,
            int backColor, int borderColor, int fillColor) {
        g.setColor(0);
        g.fillRect(7, y, 12 + 117, 20);
        g.setColor(borderColor);
        g.drawRect(9, y + 2, 11 + 113, 15);
        g.setColor(fillColor);
        g.fillRect(10, y + 3, 10 + 112, 13);
    }

    /**
     * Fills a dark area one pixel larger than w by h and outlines it one pixel in; for w = 21 the
     * fill is 22 wide and the outline spans x + 1 to x + 20.
     */
    private static void drawSlotBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(1446916);
        g.fillRect(x, y, w + 1, h + 1);
        g.setColor(9096386);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * Tabs are laid out right to left from x = 190, 36 pixels apart, so with six categories the
     * last sits at 190 and index 0 at 10. The chosen tab is skipped and its x kept in chosenX, then
     * drawn after the loop as a larger 40x18 box so it overlaps its neighbours.
     */
    private final void drawCraftScreen(Graphics g) {
        int x = 120 + 70;
        int chosenX = 0;
        int len = this.categoryNames.length;
        for (int i = 0; i < len; i++) {
            if (!pageOpen || len - i - 1 != this.bagCategory) {
                drawSlotBox(g, x, 41, 38, 15);
                textRenderer.drawAlignedString(g,
                        this.categoryNames[len - i - 1], x + 19 + 1, 44, 17);
            } else {
                chosenX = x;
            }
            x -= 36;

        }
        if (pageOpen) {
            x = chosenX;
            drawSlotBox(g, x, 38, 40, 18);
            g.setColor(16580360);
            textRenderer.drawAlignedString(g,
                    this.categoryNames[this.bagCategory],
                    x + 20 + 1, 41, 17);
        }
        drawPanel(g, 10, 55, 221, 82, 0);
        int cursorCellX = 0;
        int cursorCellY = 0;
        // Three rows of nine 21-pixel slots on a 23-pixel pitch from (15, 63); with scrollOffset 2
        // the first visible slot is 18.
        int slot = this.scrollOffset * 9 + 0;
        // Treats smallDigits as ten equal-width digit cells; digitWidth is one cell's width, passed
        // to GraphicsUtil.drawNumber.
        int digitWidth = this.smallDigits.getWidth() / 10;
        for (int k = 0; k < 3; k++) {
            for (int j = 0; j < 9; j++) {
                int cellX = 15 + j * 23;
                int cellY = 63 + k * 23;
                drawSlotBox(g, cellX, cellY, 21, 21);
                if (this.listItems != null
                        && slot < this.listItems.length) {
                    Equipment equip;
                    (equip = this.listItems[slot]).template.drawIcon(g, cellX + 3, cellY + 3);
                    // mark the item that is currently worn in its slot
                    if (equip.template.isEquipment()
                            && Game.player.equipment[equip.template.type - 1] != null
                            && Game.player.equipment[equip.template.type - 1].template.id == equip.template.id) {
                        g.drawImage(this.badgeImage, cellX + 21 - 2, cellY + 21 - 2,
                                40);
                    }
                    // Stack counts are shown only for items where isGem() is true, in the first
                    // three categories. The black backing is one glyph width plus one pixel per
                    // digit, right aligned at cellX + 19; with 5-pixel glyphs a count of 123 gets
                    // an 18-pixel backing.
                    if (equip.isGem() && this.bagCategory < 3) {
                        int digits = GraphicsUtil.digitCount(equip.count);
                        int length = (this.smallDigits.getWidth() / 10 + 1) * digits;
                        g.setColor(0);
                        g.fillRect(cellX + 19 - length, cellY + 12, length,
                                this.smallDigits.getHeight() + 2);
                        GraphicsUtil.drawNumber(g, equip.count,
                                this.smallDigits, digitWidth, 0, cellX + 19, cellY + 13);
                    }
                }
                // The cursor needs focus, no drag, a matching slot and no pending quantity prompt;
                // its position goes to cursorCellX and cursorCellY for the detail popup.
                if (this.pageOpen && !this.choosingCategory
                        && slot == this.bagCursor && !this.craftPromptOpen) {
                    cursorCellX = cellX;
                    cursorCellY = cellY;
                    g.drawImage(this.cursorFrame, cellX, cellY, 0);
                    GraphicsUtil.drawRegion(g, this.cursorFrame, 0, 0,
                            this.cursorFrame.getWidth(), this.cursorFrame.getHeight(), 2, cellX
                                    + this.cursorFrame.getWidth(), cellY, 0);
                }
                slot++;
            }
        }
        drawMoney(g, 120, 300);
        if (this.listItems != null) {
            textRenderer.drawScrollBar(g, 223, 62, 70, this.bagCursor, this.listItems.length);
        }
        // Detail panel placement: y 190 and height 102 under the material row for category 0, y
        // 220 and height 73 under the recipe panel for the last category, and y 145 and height 148
        // right under the grid otherwise.
        int detailTop = 190;
        int detailHeight = 102;
        if (this.bagCategory == len - 1) {
            detailTop = 190 + 30;
            detailHeight = 102 - 29;
        } else if (this.bagCategory != 0) {
            detailTop = 190 - 45;
            detailHeight = 102 + 46;
        }
        if (this.bagCategory == 0) {
            int stoneX = 56;
            for (int m = 0; m < 5; m++) {
                drawSlotBox(g, stoneX, 147, 21, 21);
                int digits = 0;
                if (this.stones[m].count > 0) {
                    this.stones[m].template.drawIcon(g, stoneX + 2, 149);
                    // Backing width is for one or two digits; counts of 100 or more still get a
                    // two-digit backing.
                    digits = this.stones[m].count / 10 > 0 ? 2 : 1;
                    int backingWidth = (this.smallDigits.getWidth() / 10 + 1) * digits;
                    g.setColor(0);
                    g.fillRect(stoneX + 20 - backingWidth, 160, backingWidth,
                            this.smallDigits.getHeight() + 2);
                    GraphicsUtil.drawNumber(g, this.stones[m].count, this.smallDigits, digitWidth, 0,
                            stoneX + 20, 161);
                }
                // While the material row is open, stoneCursor picks the slot that gets the
                // cursorFrame.
                if (this.enhanceOpen && m == this.stoneCursor) {
                    g.drawImage(this.cursorFrame, stoneX, 147, 0);
                    GraphicsUtil.drawRegion(g, this.cursorFrame, 0, 0, this.cursorFrame.getWidth(), this.cursorFrame.getHeight(), 2, stoneX
                                    + this.cursorFrame.getWidth(), 147, 0);
                }
                stoneX += 27;
            }
            textRenderer.drawAlignedColoredString(g, "可选强化的材料", 120, 173, 17, 16777215, 0);
        }
        // Each recipe line reads name, amount held, "/", amount needed, where needed is
        // ingredientNeed times costMultiplier. With ingredientNeed 3 and multiplier 2 the need is
        // 6, and holding 5 draws the held amount in red.
        if (this.bagCategory == len - 1) {
            drawPanel(g, 105, 138, 125, 80);
            int y = 145;
            int recipeX = 112;
            for (int i = 0; i < this.ingredientCount; i++) {
                int needed = this.ingredientNeed[i] * this.costMultiplier;
                {
                    g.setColor(16777215);
                    this.textRenderer.drawAlignedChars(g,
                            this.ingredients[i].template.name, recipeX, y, 0);
                }
                int textX = recipeX
                        + (this.textRenderer.measureChars(this.ingredients[i].template.name) + 5);
                if (needed > this.ingredientHave[i]) {
                    g.setColor(16711680);
                } else {
                    g.setColor(16777215);
                }
                this.textRenderer.drawNumberAtRow(g, this.ingredientHave[i],
                        textX, y);
                textX += this.textRenderer.measureString(new StringBuffer().append(
                        this.ingredientHave[i]).append("").toString()) - 2;
                g.setColor(16777215);
                this.textRenderer.drawAlignedString(g, "/", textX, y, 0);
                textX += this.textRenderer.getCharAdvance('/');
                this.textRenderer.drawNumberAtRow(g, needed, textX, y);
                y += 14;

            }
            g.setColor(16777215);
            // The spirit line shows only when the recipe has a spirit cost. Holding exactly the
            // cost is enough and draws the held amount in white, as for the ingredients.
            if (this.needSpirit > 0) {
                this.textRenderer.drawAlignedChars(g, "千魂".toCharArray(), recipeX, y, 0);
                int textX = recipeX
                        + (this.textRenderer.measureChars("千魂".toCharArray()) + 5);
                int spiritCost = this.needSpirit * this.costMultiplier;
                if (Game.player.souls >= spiritCost) {
                    g.setColor(16777215);
                } else {
                    g.setColor(16711680);
                }
                this.textRenderer.drawNumberAtRow(g, Game.player.souls, textX, y);
                textX += (this.textRenderer.measureString(new StringBuffer().append(
                        Game.player.souls).append("").toString()) - 2);
                g.setColor(16777215);
                this.textRenderer.drawAlignedString(g, "/", textX, y, 0);
                textX += this.textRenderer.getCharAdvance('/');
                this.textRenderer.drawNumberAtRow(g, spiritCost, textX, y);
                y += 14;
            }
            // The coin line needs a result with template id 26 and a non-zero needCoin, which
            // loadRecipe sets only for recipe item id 38.
            if (this.resultItem != null
                    && this.resultItem.template.id == 26
                    && this.needCoin > 0) {
                this.textRenderer.drawAlignedChars(g, "金钱".toCharArray(), recipeX, y, 0);
                int textX = 112 + (this.textRenderer.measureChars("金钱".toCharArray()) + 5);
                int coinCost = this.needCoin * this.costMultiplier;
                if (Game.player.getMoney() >= coinCost) {
                    g.setColor(16777215);
                } else {
                    g.setColor(16711680);
                }
                this.textRenderer.drawNumberAtRow(g, Game.player.getMoney(), textX, y);
                textX += (this.textRenderer.measureString(new StringBuffer().append(Game.player.getMoney()).append("").toString()) - 7);
                g.setColor(16777215);
                this.textRenderer.drawAlignedString(g, "/", textX, y, 0);
                textX += this.textRenderer.getCharAdvance('/');
                this.textRenderer.drawNumberAtRow(g, coinCost, textX, y);
            }
            // Frame for the result item, whose icon is drawn inside it at (41, 161), with the "合成"
            // label above it.
            drawSquareFrame(g, 120 - 82, 148 + 10, 22);
            if (this.resultItem != null) {
                this.resultItem.template.drawIcon(g, 41, 161);
            }
            g.setColor(16777215);
            textRenderer.drawAlignedColoredString(g, "合成", 49,
                    148 + 10, 33, 16777215, 0);
            // Quantity prompt: costMultiplier is shown between combineIcon, anchored by its top
            // right at x 31 (anchor 24), and a copy drawn with transform 2 at x 67.
            if (this.craftPromptOpen) {
                drawPanel(g, 33, 188, 32, 15);
                g.setColor(16777215);
                textRenderer.drawNumberAtBottom(g, this.costMultiplier,
                        49, 190);
                final Image combineIcon = this.cursorHighlight;
                g.drawImage(combineIcon, 31, 192, 24);
                GraphicsUtil.drawRegion(g, combineIcon, 0, 0,
                        combineIcon.getWidth(), combineIcon.getHeight(), 2, 67, 192,
                        0);
            }
        }
        // With nothing selected only an empty panel is drawn; otherwise the item's details fill
        // the same area.
        if (this.selectedEquip == null) {
            drawPanel(g, 10, detailTop, 219, detailHeight);
            drawSoftKeys(g, true, true);
        } else {
            drawItemDetail(g, this.selectedEquip, 10, detailTop, 219,
                    detailHeight);
            if (this.pageOpen) {
                if (popupOpen) {
                    // cursorCellX and cursorCellY keep 0 unless the cursor was drawn this frame, so
                    // the popup then sits near the top left corner.
                    drawPopup(g, popupOptions, cursorCellX
                            + 15, cursorCellY + 8);
                }
            }
            if (this.bagCategory == 2) {
                this.drawSoftKeys(g, false, true);
            } else {
                this.drawSoftKeys(g, true, true);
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
        String tokens[] = GraphicsUtil.split(item.getDescription(), ' ');
        this.resultItem = new Equipment((short) Integer
                .parseInt(tokens[i++]));
        // Parsed only to move past the second value; the result is dropped.
        Integer.parseInt(tokens[i++]);
        this.needSpirit = Integer.parseInt(tokens[i++]);
        this.ingredientCount = Integer.parseInt(tokens[i++]);
        // The coin cost depends on the recipe item's id, not on the recipe text.
        this.needCoin = (item.template.id == 38) ? 5000 : 0;
        this.ingredients = new Equipment[this.ingredientCount];
        this.ingredientNeed = new int[this.ingredientCount];
        this.ingredientHave = new int[this.ingredientCount];
        for (int k = 0; k < this.ingredientCount; k++) {
            short ingredientId;
            this.ingredients[k] = new Equipment(ingredientId = (short) Integer
                    .parseInt(tokens[i++]));
            // The short cast wraps amounts outside the short range before they are stored.
            this.ingredientNeed[k] = (short) Integer.parseInt(tokens[i++]);
            // Held amounts are read once here and not again when drawing, so this must run again
            // after the inventory changes for the red and white colours to match.
            this.ingredientHave[k] = (short) Game.player.getItemAmount(ingredientId);
        }
    }

    private final void drawMapGraph(Graphics g) {
        // Clips to the 240x240 map area starting at y 45; every map y is moved down 45 to match.
        g.setClip(0, 45, 240, 240);
        g.setColor(10060647);
        int n = this.linkStart.length;
        for (int edge = 0; edge < n; edge++) {
            final short start = this.linkStart[edge];
            final short end = this.linkEnd[edge];
            final int x0 = this.nodeX[start] - this.scrollX;
            final int y0 = this.nodeY[start] - this.scrollY + 45;
            final int x1 = this.nodeX[end] - this.scrollX;
            final int y1 = this.nodeY[end] - this.scrollY + 45;
            // 0: straight link, 1 and 2: right-angled links bending at either end
            switch (this.linkKind[edge]) {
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
        final int boxWidth = this.nodeWidth;
        final int boxHeight = this.nodeHeight;
        // Half the box size turns each centre point into a top left corner.
        final int halfWidth = boxWidth >> 1;
        final int halfHeight = boxHeight >> 1;
        final int currentNode = Game.map.mapId;
        int boxX;
        int boxY;
        for (int length = this.nodeIds.length, node = 0; node < length; ++node) {
            Image image = null;
            final short nodeId = this.nodeIds[node];
            boxX = this.nodeX[node] - halfWidth;
            boxY = this.nodeY[node] - halfHeight;
            final int screenX = boxX - this.scrollX;
            final int screenY = boxY - this.scrollY;
            // Skips boxes that end left of or above the screen or start beyond 240 or 320; the
            // test uses map y before the 45 offset.
            if (screenX + boxWidth >= 0 && screenY + boxHeight >= 0 && screenX <= 240 && screenY <= 320) {
                // The current node gets a brighter fill, darker label text and currentMarker as its
                // marker.
                if (nodeId == currentNode) {
                    image = this.currentMarker;
                    g.setColor(16773487);
                } else {
                    g.setColor(10060647);
                }
                final int drawY = screenY + 45;
                g.fillRect(screenX, drawY, boxWidth, boxHeight);
                g.setColor(6842697);
                g.drawRect(screenX, drawY, boxWidth, boxHeight);
                if (nodeId == currentNode) {
                    g.setColor(6892544);
                } else {
                    g.setColor(13422851);
                }
                final char[] label = this.nodeLabels[node];
                final int labelLength = label.length;
                int labelWidth;
                // Labels under three chars are drawn centred on one line at y + 14; longer ones
                // put the first three chars on a line at y + 2 and the rest on a second line at y
                // + 16, so a five-char label splits 3 and 2.
                if (labelLength < 3) {
                    labelWidth = textRenderer.measureChars(label);
                    this.textRenderer.drawText(g, this.nodeLabels[node],
                            screenX + (boxWidth - labelWidth >> 1), drawY + 14);
                } else {
                    labelWidth = textRenderer.measureCharRange(label,
                            0, 3);
                    this.textRenderer.drawSpacedText(g, label, 0, 3,
                            screenX + (boxWidth - labelWidth >> 1), drawY + 2);
                    labelWidth = textRenderer.measureCharRange(label,
                            3, labelLength - 3);
                    this.textRenderer.drawSpacedText(g, label, 3, labelLength - 3,
                            screenX + (boxWidth - labelWidth >> 1), drawY + 16);
                }
                if (this.exitRequested && nodeId == this.markerTarget) {
                    g.drawImage(this.iconChest, screenX + 4, drawY + boxHeight - 10,
                            3);
                }
                // When the current node is also questTarget, currentMarker and targetMarker are
                // drawn side by side; otherwise a single marker, currentMarker or targetMarker, is
                // drawn at boxWidth - 7.
                if (image != null && nodeId == this.questTarget) {
                    g.drawImage(image, screenX + boxWidth - 15, drawY + boxHeight - 10,
                            3);
                    g.drawImage(this.targetMarker, screenX + boxWidth - 4, drawY + boxHeight - 10,
                            3);
                } else {
                    if (image == null && nodeId == this.questTarget) {
                        image = this.targetMarker;
                    }
                    if (image != null) {
                        g.drawImage(image, screenX + boxWidth - 7, drawY + boxHeight - 10,
                                3);
                    }
                }
            }
        }
        // Full-screen clip is restored before the legend row at y 293, which pairs currentMarker
        // with currentMapLabel and targetMarker with questTargetLabel.
        g.setClip(0, 0, 240, 320);
        g.setColor(13488384);
        g.drawImage(this.currentMarker, 52, 293, 0);
        this.textRenderer.drawText(g, this.currentMapLabel, 70,
                293 + 3);
        g.drawImage(this.targetMarker, 125, 293 + 1, 0);
        this.textRenderer.drawText(g, this.questTargetLabel, 136,
                293 + 3);
        if (!this.pageOpen) {
            drawSoftKeys(g, true, true);
        } else {
            drawSoftKeys(g, false, true);
            return;
        }
    }

    /**
     * Lays out the title, a list area on the left and an info panel on the right, then four tabs
     * 30 pixels apart from x 8.
     */
    private void drawAchievementPage(Graphics graphics) {
        textRenderer.drawMarkupText(graphics, this.titleChars, 0,
                this.titleChars.length, 240, 320, 72, 15, 13619534, 0, 0, 20);
        drawPanel(graphics, 3, 32, 144, 268, -1);
        drawPanelBorder(graphics, 147, 32, 88, 268);
        drawPanelBorder(graphics, 147, 32, 88, 21);

        int tabX = 8;
        for (int j = 0; j < 4; j++) {
            if (this.achievementTab == j) {
                // The chosen tab uses crossImage one pixel left and two pixels higher than the
                // backImage used for the rest.
                graphics.drawImage(this.crossImage, tabX - 1, 36, 0);
                graphics.setColor(16580360);
            } else {
                graphics.drawImage(this.backImage, tabX,
                        41 - 3, 0);
                graphics.setColor(9537148);
            }
            this.textRenderer.drawAlignedString(graphics,
                    this.tabLabels[j], tabX + 3, 38 + 3, 0);
            tabX += 22 + 8;
        }
        int rowY = 44 + 31;
        int row = 0;
        // Shows at most 11 rows from achievementTop, 20 pixels apart from y 75, and stops early
        // at the end of achievementIds.
        for (; row < 11 && this.achievementTop + row < this.achievementIds.length; row++) {
            if (this.achievementTop + row != this.achievementRow) {
                drawTabBox(graphics, 7, rowY, 128, 19, 0,
                        8096357, 921356);
                graphics.setColor(8096357);
                graphics.drawRect(37, rowY + 4, 1, 11);
            } else {
                // The chosen row is rowHighlight with a copy drawn through GraphicsUtil.drawRegion
                // with transform 1 right below it, in place of the plain row box.
                graphics.drawImage(this.rowHighlight, 7, rowY, 0);
                GraphicsUtil.drawRegion(graphics, this.rowHighlight, 0, 0, this.rowHighlight.getWidth(), this.rowHighlight.getHeight(), 1, 7, rowY
                        + this.rowHighlight.getHeight(), 0);
            }
            graphics.setColor(3369135);
            // Row numbers are 1-based positions in achievementIds, right aligned at x 33
            // (anchor 24).
            this.textRenderer.drawAlignedString(graphics, new StringBuffer()
                    .append("").append(this.achievementTop + row + 1).toString(),
                    7 + 6 + 20, rowY + 4, 24);
            String title = AchievementManager.getInstance().achievementTitles[achievementIds[this.achievementTop + row]];
            this.textRenderer.drawAlignedString(graphics, title,
                    7 + 49 + 32, rowY + 4, 17);
            rowY += 20;
        }

        // The scroll bar appears only when the list is longer than the 11 visible rows.
        if (this.achievementIds != null && this.achievementIds.length > 11) {
            this.textRenderer.drawScrollBar(graphics, 137, 53 + 32,
                    200, this.achievementRow, this.achievementIds.length);
        }
        // achievementRow must index into achievementIds; an empty list throws here.
        char[] info = AchievementManager.getInstance().describe(
                this.achievementIds[this.achievementRow]);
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

        // The points box is centred inside x 5 to 145: a 100-pixel text gives width 116 and left
        // edge 5 + 12 = 17, and the text is anchored by its bottom left (36) at y 320.
        char[] pointsText = new StringBuffer().append("成就积分：")
                .append(AchievementManager.getInstance().achievementPoints)
                .toString().toCharArray();
        int width = this.textRenderer.measureChars(pointsText) + 16;
        int boxX = 5 + ((140 - width) >> 1);
        this.drawPanel(graphics, boxX, 300, width, 20);
        graphics.setColor(16776960);
        this.textRenderer.drawAlignedChars(graphics, pointsText, boxX + 8, 320, 36);

        drawSoftKeys(graphics, false, true);
    }


	/**
	 * Mode 0 draws the character sheet here; other listed modes delegate, and any other value
	 * draws only the tabs.
	 */
	public final void paint(Graphics g)
	{
		Equipment templ;
		int barWidth, energyWidth;
		this.drawTabs(g, this.mode);

		switch (this.mode)
		{
		case 0:
		{
			// One image is drawn at four positions with different transform values, so a single
			// asset forms every corner of the frame.
			g.drawImage(this.banner2Image, 45, 135, 24);
			GraphicsUtil.drawRegion(g, this.banner2Image, 0, 0, this.banner2Image.getWidth(),
					this.banner2Image.getHeight(), 2, 45, 135, 20);
			GraphicsUtil.drawRegion(g, this.banner2Image, 0, 0, this.banner2Image.getWidth(),
					this.banner2Image.getHeight(), 3, 45, 207, 36);
			GraphicsUtil.drawRegion(g, this.banner2Image, 0, 0, this.banner2Image.getWidth(),
					this.banner2Image.getHeight(), 1, 45, 207, 40);
			g.drawImage(this.banner1Image, 31, 145, 0);
			GraphicsUtil.drawRegion(g, this.frameTop, 11, 40, 0, 0, this.frameTop.getWidth(),
					this.frameTop.getHeight() - 6);
			StringBuffer text = new StringBuffer();
			// First line shows current and maximum health, second line energy, each above its bar.
			text.append(this.hpLabel).append(":").append(Game.player.hp).append("/")
					.append(Game.player.maxHp);
			this.textRenderer.drawAlignedColoredString(g, text.toString(), 95, 45, 0, 0xfcff08, 0);
			text = new StringBuffer();
			text.append(this.spiritLabel).append(":").append(Game.player.spirit).append("/")
					.append(Game.player.maxSpirit);
			this.textRenderer.drawAlignedColoredString(g, text.toString(), 95, 78, 0, 0xfcff08, 0);
			g.setColor(0x000000);
			// Three nested rectangles, each inset by 2 pixels, give a black border, a light frame
			// and a dark trough.
			g.fillRect(94, 60, 136, 14);
			g.fillRect(94, 93, 136, 14);
			g.setColor(0xb5dae2);
			g.fillRect(96, 62, 132, 10);
			g.fillRect(96, 95, 132, 10);
			g.setColor(0x262505);
			g.fillRect(98, 64, 128, 6);
			g.fillRect(98, 97, 128, 6);
			// Scales to at most 125 pixels by dividing by the maximum, which must be nonzero; e.g.
			// health 37 of 120 gives 4625 / 120 = 38.
			barWidth = 125 * Game.player.hp / Game.player.maxHp;
			energyWidth = 125 * Game.player.spirit / Game.player.maxSpirit;
			drawHpBarFill(g, 100, 65, barWidth);
			drawSpiritBarFill(g, 100, 98, energyWidth);
			this.drawPanel(g, 92, 140, 143, 68);
			// Multiplying in long keeps large exp values from overflowing int before the division;
			// e.g. 450 of 900 gives 65 pixels.
			barWidth = (int) (Game.player.exp * 130L / Game.player.expToLevel); // 经验条
			g.setColor(0x555555);
			g.fillRect(98, 162, 130, 2);
			g.setColor(0xfcff08);
			g.fillRect(98, 162, barWidth, 1);
			g.setColor(0x6f8818);
			g.fillRect(98, 163, barWidth, 1);
			g.setColor(0xffffff);
			this.textRenderer.drawAlignedString(g, "经验", 99, 162, 36);
			textRenderer.drawAlignedChars(g, this.attackLabel, 99, 170, 0);
			textRenderer.drawAlignedChars(g, this.defenseLabel, 169, 170, 0);
			textRenderer.drawAlignedChars(g, this.criticalLabel, 99, 191, 0);
			textRenderer.drawAlignedChars(g, this.evasionLabel, 169, 191, 0);
			textRenderer.drawAlignedString(g, "Lv.", 99, 125, 0);
			g.setColor(0x09d221);
			textRenderer.drawAlignedString(g, "" + Game.player.attack, 129, 170, 0);
			textRenderer.drawAlignedString(g, "" + Game.player.defense, 199, 170, 0);
			textRenderer.drawAlignedString(g, "" + Game.player.critical, 129, 191, 0);
			textRenderer.drawAlignedString(g, "" + Game.player.evasion, 199, 191, 0);
			textRenderer.drawAlignedString(g, "" + Game.player.getLevel(), 129, 125, 0);
			int rowY = 230;

			// Three buff slots 27 pixels apart; an active buff takes a 16-pixel cell at column
			// slot + 9 of iconSlot, e.g. slot 1 starts at x 160.
			for (int slot = 0; slot < 3; slot++)
			{
				drawIconAt(g, 30, 219 + slot * 27);
				if (Game.player.skillUnlocked[slot])
				{
					GraphicsUtil.drawRegion(g, iconSlot, 38, 223 + slot * 27, 16
							* (slot + 9), 0, 16, 16);
				}
			}
			g.setColor(0xffffff);
			// Two equipment rows 28 pixels apart from y 230; an empty slot shows only its frame.
			for (int slot = 0; slot < 2; slot++)
			{
				g.drawImage(this.banner3Image, 99, rowY + 1, 0);
				if ((templ = Game.player.equipment[slot]) != null)
				{
					templ.template.drawIcon(g, 107, rowY + 4);
					textRenderer.drawAlignedChars(g, templ.template.name, 171,
							rowY + 5, 17);
				}
				rowY += 28;
			}
			drawMoney(g, 120, 300);
			drawSoftKeys(g, false, true);
			break;
		}
		case 1:
			this.paintSkillPage(g);
			break;
		case 2:
			this.paintSkillList(g);
			break;
		case 3:
			this.drawCraftScreen(g);
			break;
		case 4:
			this.drawQuestPage(g);
			break;
		case 5:
			this.drawMapGraph(g);
			break;
		case 6:
			this.drawSystemPage(g);
			break;
		case 8:
			this.drawAchievementPage(g);
			break;
		}
	}

	public final void paintShop(Graphics g)
	{
		// Active buy or sell tab is drawn 3 pixels taller and higher and in yellow; mode 12 draws
		// neither tab.
		this.drawTabs(g, 9);
		textRenderer.drawMarkupText(g, this.shopTitle, 0, this.titleChars.length, 240, 320, 100,
				15, 0xcfd14e, 0, 0, 20);
		if (this.mode == 9)
		{
			this.drawSlotBox(g, 48, 41, 38, 15);
			this.drawSlotBox(g, 10, 38, 40, 18);
			textRenderer.drawAlignedString(g, "卖出", 68, 44, 17);
			g.setColor(0xfcff08);
			textRenderer.drawAlignedString(g, "买入", 31, 41, 17);
		}
		else if (this.mode == 10)
		{
			this.drawSlotBox(g, 10, 41, 38, 15);
			this.drawSlotBox(g, 46, 38, 40, 18);
			textRenderer.drawAlignedString(g, "买入", 30, 44, 17);
			g.setColor(0xfcff08);
			textRenderer.drawAlignedString(g, "卖出", 67, 41, 17);
		}
		this.drawPanel(g, 10, 55, 221, 130, 0x000000);
		// index rises once per cell, so cells fill in row-major order; cells past the end of
		// itemIds stay empty.
		int index = this.scrollOffset * 5;
		int col, row, x, y, w, count;
		// smallDigits holds ten digit glyphs side by side, so one glyph is a tenth of its width.
		int num, digitWidth = this.smallDigits.getWidth() / 10;
		for (row = 0; row < 5; row++)
		{
			for (col = 0; col < 9; col++)
			{
				x = 15 + col * 23;
				y = 63 + row * 23;
				this.drawSlotBox(g, x, y, 21, 21);
				if (this.itemIds.length != 0)
				{
					if (index < this.itemIds.length)
					{
						Item a = Game.getItem(this.itemIds[index]);
						a.drawIcon(g, x + 3, y + 3);
						if (this.mode == 10)
						{
							// In sell mode, stacks above one get a black backing sized for one or
							// two digits, right-aligned at x + 18.
							count = Game.player.getItemAmount(this.itemIds[index]);
							if (count > 1)
							{
								num = count / 10 > 0 ? 2 : 1;
								w = (smallDigits.getWidth() / 10 + 1) * num;
								g.setColor(0x000000);
								g.fillRect(x + 18 - w, y + 11, w,
										this.smallDigits.getHeight() + 2);
								GraphicsUtil.drawNumber(g, count, this.smallDigits, digitWidth, 0, x + 18, y + 12);
							}
						}
					}
				}
				// Selection frame: cursorFrame drawn and then a transformed copy placed to its right
				// around the cell matching shopCursor.
				if (this.pageOpen && this.shopCursor == index)
				{
					g.drawImage(this.cursorFrame, x, y, 0);
					GraphicsUtil.drawRegion(g, this.cursorFrame, 0, 0, this.cursorFrame.getWidth(),
							this.cursorFrame.getHeight(), 2, x + this.cursorFrame.getWidth(), y, 0);
				}
				index++;
			}
		}
		this.drawMoney(g, 120, 300);
		// Buying builds a new Equipment from buyItemId on every frame, so the detail panel is
		// skipped only when selling with no currentItem.
		Equipment equipment = this.mode == 10 ? this.currentItem : new Equipment(
				this.buyItemId);
		if (this.pageOpen && equipment != null) // 绘制物品详细信息
		{
			drawItemDetail(g, equipment, 10, 190, 219, 102);
			g.setColor(0xffa940);
			if (this.mode != 10)
			{
				// Buy price is the item price, times 1.5 truncated in mode 12 (25 gives 37); sell
				// price is a quarter rounded down by >> 2 (25 gives 6).
				col = Game.getItem(this.buyItemId).getPrice();
				if (this.mode == 12)
				{
					col = col * 3 / 2;
				}
				textRenderer.drawAlignedString(g, "买入价格：" + col, 217, 196, 24);
			}
			else
			{
				textRenderer.drawAlignedString(g, "卖出价格：" + (this.currentItem.template.getPrice() >> 2),
						217, 196, 24);
			}
			// Picker line: '<', the count, then '>' shifted by countWidth; clearing countChanged here
			// makes each arrow nudge last one frame.
			if (this.pickerOpen)
			{
				Dialog.drawPanel(g, 17, 144, 200, 40);
				g.setColor(0xffffff);
				char[] optionText = this.buttonTextA;
				if (this.mode == 10)
				{
					optionText = this.buttonTextC;
				}
				textRenderer.drawCenteredLine(g, optionText, 120, 150);
				optionText = this.buttonTextB;
				if (this.mode == 10)
				{
					optionText = this.buttonTextD;
				}
				textRenderer.drawText(g, optionText, 42, 162);
				col = 112;
				if (this.countChanged && this.countDecreased)
				{
					col -= 3;
					this.countChanged = false;
				}
				textRenderer.drawGlyph(g, '<', col, 162);
				textRenderer.drawNumberAtRow(g, this.buyCount, 122, 162);
				col = 122 + this.countWidth + 2;
				if (this.countChanged && !this.countDecreased)
				{
					col += 3;
					this.countChanged = false;
				}
				textRenderer.drawGlyph(g, '>', col, 162);
			}
			this.drawSoftKeys(g, true, true);
		}
		else
		{
			this.drawPanel(g, 10, 190, 219, 102);
			this.drawSoftKeys(g, true, true);
		}
	}

	/**
	 * Negative codes are softkeys and arrows. With grid focus, an active
	 * gameState, then the picker, then messageBox take keys before grid navigation.
	 */
	public final void handleKeyAction(int keyCode)
	{
		Item item;
		int cost;
		StringBuffer msg;
		if (!this.pageOpen)
		{
			switch (keyCode)
			{
			// Back leaves the shop by sending event 100 to the scene listener.
			case -7: // 返回
				this.shopOpen = false;
				if (Game.scene.waitingScript != null)
				{
					Game.scene.waitingScript.onCallback(100, 0, null);
				}
				break;
			case -4: // 方向右/6
			case -3: // 方向左/4
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM6:
				// Any mode other than 9, including 12, switches to the buy list; the selection
				// then resets to the first cell.
				if (this.mode == 9)
				{
					this.mode = 10;
					this.loadItemList();
				}
				else
				{
					this.mode = 9;
					this.initItemList(this.itemIdsCopy);
				}
				this.shopCursor = 0;
				this.shopTopRow = 0;
				this.advanceItem();
				break;
			case -6: // 左软
			case -5: // 确认
			case -2: // 方向下/8
			case Canvas.KEY_NUM5: // 确认键
			case Canvas.KEY_NUM8:
				// Only gives the grid focus; choosing an item needs a second confirm.
				this.pageOpen = true;
				this.advanceItem();
				return;
			}
		}
		else
		{
			if (gameState.isActive())
			{
				gameState.onKeyPressed(keyCode);
				return;
			}
			if (this.pickerOpen)
			{
				switch (keyCode)
				{
				case -6: // 左软
				case -5: // 确认
				case Canvas.KEY_NUM5: // 确认键
				{
					// Closing the picker first means a zero count just cancels. Buying checks
					// count times price against getMoney, which removeMoney then lowers, e.g. 3 at 40
					// costs 120.
					this.pickerOpen = false;
					if (this.buyCount == 0)
					{
						return;
					}
					if (this.mode == 9)
					{
						item = Game.getItem(this.buyItemId);
						cost = this.buyCount * item.getPrice();
						Player player = Game.player;
						if (cost > player.getMoney())
						{
							this.promptGoldShortage("");
							return;
						}
						setItemFlag(this.buyItemId);
						player.removeMoney(cost);
						player.addItem(this.buyItemId, this.buyCount);
						msg = new StringBuffer();
						msg.append("物品购买成功, 共花费");
						msg.append(cost);
						msg.append("金");
						this.messageBox.showText(msg.toString().toCharArray());
						this.advanceItem();
						// Scene and quests refresh because the player's holdings changed.
						Game.scene.refreshStatus();
						QuestRegistry.getInstance().refresh();
						return;
					}
					else
					{
						this.messageBox.reserved = 5;
						this.messageBox.showConfirm("确认卖出吗?".toCharArray());
					}
					return;
				}
				case -3: // 方向左/4
				case Canvas.KEY_NUM4:
				{
					// countDecreased records the direction even when the count is already zero and does
					// not change.
					countDecreased = true;
					if (this.buyCount > 0)
					{
						this.buyCount--;
						this.updateCellIndex();
						this.countChanged = true;
					}
					return;
				}
				case -4: // 方向右/6
				case Canvas.KEY_NUM6:
				{
					countDecreased = false;
					// Upper bound is the owned stack when selling and maxCount when buying.
					if (this.mode == 10)
					{
						if (this.buyCount < this.currentItem.count)
						{
							this.buyCount++;
							this.updateCellIndex();
							this.countChanged = true;
						}
						return;
					}
					else
					{
						if (this.buyCount < this.maxCount)
						{
							this.buyCount++;
							this.updateCellIndex();
							this.countChanged = true;
						}
						return;
					}
				}
				case -7: // 返回
					pickerOpen = false;
					break;
				}
				return;
			}
			if (this.messageBox.isActive())
			{
				messageBox.handleKey(keyCode);
				return;
			}
			switch (keyCode)
			{
			case -7: // 返回
				// Back drops grid focus; in mode 12 it also leaves the shop as back does without
				// focus.
				this.pageOpen = false;
				if (this.mode == 12)
				{
					this.shopOpen = false;
					if (Game.scene.waitingScript != null)
					{
						Game.scene.waitingScript.onCallback(100, 0, null);
						return;
					}
				}
				break;
			case -6: // 左软
			case -5: // 确认
			case Canvas.KEY_NUM5: // 确认键
				if (this.mode == 10) // 售卖
				{
					if (this.currentItem != null)
					{
						// Quality 3 or above cannot be sold. A stack over one opens the picker at
						// the full count; a single item goes straight to confirmation.
						if (this.currentItem.template.quality >= 3)
						{
							this.messageBox.showString("此物品不能卖出。");
							return;
						}
						if (this.currentItem.count > 1)
						{
							this.pickerOpen = true;
							this.buyCount = this.currentItem.count;
							this.updateCellIndex();
							return;
						}
						this.messageBox.reserved = 5;
						this.messageBox.showConfirm("确认卖出吗?".toCharArray());
						return;
					}
					return;
				}
				// Mode 12 skips the picker and confirms one purchase at the 1.5 price, tagged 117
				// on the dialog.
				if (this.mode == 12)
				{
					msg = new StringBuffer();
					item = Game.getItem(this.buyItemId);
					msg.append("购买{");
					msg.append(item.name);
					msg.append("}，需花费");
					msg.append(item.getPrice() * 3 / 2);
					msg.append("，有几率获得数量翻番，确认购买吗");
					this.messageBox.reserved = 117;
					this.messageBox.showConfirm(msg.toString().toCharArray());
					return;
				}
				// 其余物品
				Equipment equip;
				if ((equip = Game.player.getItem(buyItemId)) != null &&
					equip.template.type > 0 && equip.template.type <= 5)
				{
					msg = new StringBuffer();
					msg.append("您已经购买了").append(equip.template.name);
					this.messageBox.showString(msg.toString());
					return;
				}
				// Ids 13 to 16 and 116 to 136 confirm a single purchase, tagged 113, instead of
				// opening the picker.
				if (isSpecialItem())
				{
					msg = new StringBuffer();
					item = Game.getItem(buyItemId);
					msg.append("购买{");
					msg.append(item.name);
					msg.append("}，需花费");
					msg.append(item.getPrice());
					msg.append(", 确认购买吗");
					messageBox.reserved = 113;
					messageBox.showConfirm(msg.toString().toCharArray());
					return;
				}

				item = Game.getItem(this.buyItemId);
				if (item.type > 0 && item.type <= 5)
				{
					this.maxCount = 1;
				}
				else
				{
					this.maxCount = 1000;
				}
				this.pickerOpen = true;
				this.buyCount = 1;
				this.updateCellIndex();
				return;
			case -2: // 方向下/8
			case Canvas.KEY_NUM8:
				if (this.itemIds.length != 0)
				{
					// Down moves one row of 9 or clamps to the last item, and scrolls once the row
					// minus shopTopRow reaches 5; e.g. from 40 to 49 is row 5, so shopTopRow goes from 0
					// to 1.
					if (this.itemIds.length - this.shopCursor > 9)
					{
						this.shopCursor += 9;
					}
					else
					{
						this.shopCursor = this.itemIds.length - 1;
					}
					if (this.shopCursor / 9 - this.shopTopRow >= 5)
					{
						this.shopTopRow++;
					}
					this.advanceItem();
					return;
				}
				return;
			case -1: // 方向上/2
			case Canvas.KEY_NUM2:
				// Up from cell 0 gives focus back to the tabs, except in mode 12; from the first
				// row it jumps to cell 0.
				if (this.shopCursor == 0 && this.mode != 12)
				{
					this.pageOpen = false;
					return;
				}
				if (this.shopCursor < 9)
				{
					this.shopCursor = 0;
					this.advanceItem();
					return;
				}
				this.shopCursor -= 9;
				if (this.shopCursor < this.shopTopRow * 9)
				{
					this.shopTopRow--;
				}
				this.advanceItem();
				return;
			case -3: // 方向左/4
			case Canvas.KEY_NUM4:
				// Left is ignored only at the very first cell; otherwise it steps back one and
				// scrolls up on leaving the top visible row.
				if (this.shopTopRow == 0 && this.shopCursor == 0)
				{
					return;
				}
				this.shopCursor--;
				if (this.shopCursor < this.shopTopRow * 9)
				{
					this.shopTopRow--;
				}
				this.advanceItem();
				return;
			case -4: // 方向右/6
			case Canvas.KEY_NUM6:
				if (this.itemIds.length != 0)
				{
					// Right stops at the last item, so the cursor never passes the list end.
					if (this.shopCursor >= this.itemIds.length - 1)
					{
						return;
					}
					this.shopCursor++;
					if (this.shopCursor / 9 - this.shopTopRow >= 5)
					{
						this.shopTopRow++;
					}
					this.advanceItem();
					return;
				}
				return;
			}
			return;
		}
	}
	
	private void updateCellIndex()
	{
		// e.g. count 12 with narrowCharWidth 5 gives 2 * 7 = 14 pixels.
		this.countWidth = GraphicsUtil.digitCount(this.buyCount)
				* (textRenderer.narrowCharWidth + 2);
	}
	
	private boolean isSpecialItem()
	{
		if (this.buyItemId == 13 || this.buyItemId == 14 || this.buyItemId == 15 || this.buyItemId == 16 ||
				(this.buyItemId >= 116 && this.buyItemId <= 136))
		{
			return true;
		}
		return false;
	}
	

    /*
     * Runs several overlay screens on top of the game scene: a command-script interpreter, a queue of
     * timed banners, a scrolling caption strip, and item lists for buying or using items. runScript
     * reads commands from a DataReader and stops at dialog, message and key-wait commands. handleKey
     * then resumes it by clearing scriptWaiting and advancing scriptPos, so the two share opcode,
     * scriptWaiting and scriptPos. For items, initItemList or openShop stores the ids,
     * filterFlaggedItems drops ids whose bit is set in Equipment.valueF, advanceItem picks the
     * current entry, and buyItems charges gold and grants the purchase. Each paint method advances its
     * own counters, so every call is one animation frame.
     */

    /**
     * Sells buyItemId at one and a half times its price, using integer arithmetic: a price of 50
     * costs 75 and a price of 7 costs 10. Equipment.defaultInstance is reused as the holder, so
     * its template is overwritten on every purchase.
     */
    private void buyItems() {
        Item item = Game.getItem(buyItemId);
        Equipment equip;
        (equip = Equipment.defaultInstance).template = item;
        int price = item.getPrice() * 3 / 2;
        Player role;
        if (!(role = Game.player).hasMoney(price)) {
            promptGoldShortage("");
            return;
        }
        role.removeMoney(price);
        // A roll below 100 gives three items; otherwise two are given when Equipment.enabled is
        // set or the roll is below 500, and one in every other case.
        int count = 1;
        int roll;
        if ((roll = Game.random(0, 1000)) < 100) {
            count = 3;
        } else if (Equipment.enabled || roll < 500) {
            count = 2;
        }
        // Special items are consumed at once through equip.applyEffects() and never reach the
        // inventory; otherwise they are added as a stack of count.
        if (!isSpecialItem()) {
            role.addItem(buyItemId, count);
        } else {
            for (int i = 0; i < count; i++) {
                equip.applyEffects();
            }
        }
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("购买成功, 获得").append(count).append("个").append(item.name).append("&");
        // Ids 13 to 16 map to entries 0 to 3 of the three tables below; for example id 15 bought
        // twice reports 攻击力 increased by 10 times 2, which is 20.
        if (isSpecialItem() && item.id >= 13 && item.id <= 16) {
            String[] effectNames = {"龙纹果", "聚灵丹", "阮玲玉", "御伤散"};
            String[] attrNames = {"生命上限", "灵气上限", "攻击力", "防御力"};
            int[] bonusValues = {100, 100, 10, 5};
            int index = item.id - 13;
            buffer.append(effectNames[index]).append("已自动使用，").append(attrNames[index]).append("增加").append(bonusValues[index] * count).append("点");
        }
        messageBox.showText(buffer.toString().toCharArray());
    }

    // Items 116..136 are tracked as single bits in Equipment.valueF.
    private static void setItemFlag(int itemId) {
        if (itemId >= 116 && itemId <= 136) {
            Equipment.valueF |= 1 << (itemId - 116);
            return;
        }
    }

    /**
     * Rebuilds itemIds without the ids whose valueF bit is set, then picks the current entry
     * through advanceItem and returns its result. The first pass only counts the kept ids, so the
     * second pass can fill an array of exactly that size.
     */
    private boolean filterFlaggedItems() {
        short[] kept = new short[itemIds.length];
        int n = 0;
        for (short id : itemIds) {
            if (id >= 116 && id <= 136) {
                int bit = id - 116;
                if ((Equipment.valueF >> bit & 1) != 1) {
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
                if ((Equipment.valueF >> bit & 1) != 1) {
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
     * Starts the text with a gold-shortage notice and adds a separator only when reason is
     * non-empty; reason must not be null because equals is called on it. When Game.mode is 2 and
     * the full pack has not been bought, a plain notice is shown; otherwise a purchase question is
     * shown with reserved code 8, which the message box uses to pick what follows.
     */
    public final void promptGoldShortage(String reason) {
        StringBuffer buffer = new StringBuffer("金钱不足");
        if (!reason.equals("")) {
            buffer.append("，");
        }
        buffer.append(reason);
        if (Game.mode == 2 && !SmsShopScreen.fullDramaBought) {
            messageBox.showString(buffer.toString());
            return;
        }
        messageBox.reserved = 8;
        buffer.append("，是否购买金币？");
        messageBox.showConfirm(buffer.toString().toCharArray());
    }

    /**
     * Same pattern as promptGoldShortage for the spirit currency, with reserved code 11 on the
     * purchase question.
     */
    private void promptSpiritShortage(String reason) {
        StringBuffer buffer = new StringBuffer("千魂不足");
        if (!reason.equals("")) {
            buffer.append("，");
        }
        buffer.append(reason);
        messageBox.showString(buffer.toString());
        if (Game.mode == 2 && !SmsShopScreen.fullDramaBought) {
            messageBox.showString(buffer.toString());
            return;
        }
        messageBox.reserved = 11;
        buffer.append("，是否购买千魂？");
        messageBox.showConfirm(buffer.toString().toCharArray());
    }

    /**
     * Switches to mode 10 and fills itemIds from the player's inventory, keeping entries whose
     * template type is 9, 0 or 8. Two passes over the inventory give an array exactly as long as
     * the number of matches.
     */
    private void loadItemList() {
        mode = 10;
        int count = 0;
        int total = Game.player.getInventorySize();
        for (int i = 0; i < total; i++) {
            byte kind;
            if ((kind = ((Equipment) Game.player.inventory.valueAt(i)).template.type) == 9 || kind == 0 || kind == 8) {
                count++;
            }
        }
        itemIds = new short[count];
        int j = 0;
        for (int k = 0; k < total; k++) {
            byte kind;
            if ((kind = ((Equipment) Game.player.inventory.valueAt(k)).template.type) == 9 || kind == 0 || kind == 8) {
                itemIds[j] = ((Equipment) Game.player.inventory.valueAt(k)).template.id;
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
        pageOpen = true;
    }

    /**
     * itemIdsCopy keeps the full list given by the caller, while itemIds becomes the filtered
     * list. The cursor and page are reset before filtering so that advanceItem checks index 0.
     */
    public final void initItemList(short[] ids) {
        mode = 9;
        shopOpen = true;
        itemIds = ids;
        this.itemIdsCopy = ids;
        shopCursor = 0;
        shopTopRow = 0;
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
            int index;
            if ((index = shopCursor) >= this.itemIds.length) {
                return false;
            }
            this.buyItemId = Game.getItem(this.itemIds[index]).id;
            return true;
        }
        loadItemList();
        if (this.itemIds.length == 0) {
            this.currentItem = null;
            return true;
        }
        // The cursor can point past the end after the last entry was used up, so it steps back one
        // entry. Pages hold 9 entries, so with shopTopRow 1 and the cursor moving back from 9 to 8,
        // the page goes back to 0.
        if (this.shopCursor >= this.itemIds.length) {
            this.shopCursor--;
            if (this.shopCursor < this.shopTopRow * 9) {
                this.shopTopRow--;
            }
        }
        this.currentItem = Game.player.getItem(this.itemIds[this.shopCursor]);
        return true;
    }

    /**
     * Shows the queued banners one at a time and does nothing while the message box is open. Once
     * every label has been shown, it clears the queue, resumes the scene and refreshes quests.
     */
    public final void paintMessages(Graphics g) {
        if (messageBox.isActive()) {
            return;
        }
        if (bannerTexts == null) {
            return;
        }
        if (bannerIndex >= bannerTexts.length) {
            bannerEvents = null;
            bannerTexts = null;
            if (enhanceOpen) {
                loadStones();
            }
            Game.scene.resumeGame();
            QuestRegistry.getInstance().refresh();
            return;
        }
        boolean done;
        AnimSprite panel = framePanel;
        String text = bannerTexts[bannerIndex];
        g.setColor(14970120);
        panel.render(g, -80, -190);
        // The frame panel animates first; the banner text is drawn only after the panel reports it
        // is finished.
        if (!panel.isAtEnd()) {
            panel.update();
            done = false;
        } else {
            // Centres the banner on a 240-pixel-wide screen and slides it down 24 pixels per frame
            // from bannerFrame 10, stopping at 128; frame 15 gives 120 and frame 16 would give
            // 144, which is cut to 128. bannerFrame also counts the panel frames, and the banner
            // is finished at frame 28.
            int width = this.textRenderer.measureString(text) + 32;
            int x = 240 - width >> 1;
            int y;
            if ((y = (this.bannerFrame - 10) * 24) >= 128) {
                y = 128;
            }
            Dialog.drawFrame(g, x, y, width, 26);
            this.textRenderer.drawMarkupTextLoop(g, text.toCharArray(), width, x + 16, y + 6, 16743266, 6481407, -1);
            done = this.bannerFrame < 28 ? false : true;
        }
        bannerFrame++;
        if (!done) {
            return;
        }
        // Resets the keys, the counter and the panel so that the next banner starts from the
        // beginning, then runs the event attached to this banner, if there is one.
        keys.pending = 0;
        bannerFrame = 0;
        framePanel.restart();
        if (bannerEvents[bannerIndex] != null) {
            Game.scene.startScript(bannerEvents[bannerIndex]);
        }
        bannerIndex++;
    }

    /**
     * Reads the script from the resource root. The first short is skipped, and the second gives
     * the number of commands, which becomes the loop limit commandCount.
     */
    public final void loadScript(String fileName) {
        scriptRunning = true;
        byte[] bytes = GraphicsUtil.readBytes("/" + fileName);
        scriptReader = new DataReader(bytes);
        scriptReader.readShort();
        commandCount = scriptReader.readShort();
        scriptPos = 0;
    }

    /**
     * Draws a double red rectangle inset by blinkPhase, which cycles from 0 to 3 on successive
     * frames; for a box at (10,20) of size 100 by 40, phase 2 draws at (12,22) with size 96 by 36.
     */
    public final void paintSelectionBox(Graphics g) {
        if (highlightVisible) {
            int x = highlightX;
            int y = highlightY;
            int w = highlightWidth;
            int h = highlightHeight;
            int x1 = x + blinkPhase;
            int y1 = y + blinkPhase;
            int w1 = w - (blinkPhase << 1);
            int h1 = h - (blinkPhase << 1);
            g.setColor(0xff0000);
            g.drawRect(x1, y1, w1, h1);
            g.drawRect(x1 + 1, y1 + 1, w1 - 2, h1 - 2);
            blinkPhase++;
            if (this.blinkPhase > 3) {
                this.blinkPhase = 0;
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
        // kept in the opcode field for handleKey.
        while (scriptPos < commandCount) {
            scriptReader.readShort();
            switch (opcode = scriptReader.readByte() & 0xFF) {
                // Loads name, text, portrait, type and flags into the scene dialog and clears its
                // input state so that a key held down does not close the dialog at once.
                case 8: {
                    scriptWaiting = true;
                    GameScene scene;
                    (scene = Game.scene).titleChars = this.scriptReader.readString().toCharArray();
                    scene.dialogChars = this.scriptReader.readString().toCharArray();
                    scene.dialogSpeed = this.scriptReader.readShort();
                    scene.dialogFace = (short) this.scriptReader.readByte();
                    scene.dialogFlags = this.scriptReader.readInt();
                    scene.openTalk();
                    scene.keys.pending = 0;
                    break;
                }
                case 200: {
                    // Codes 0 to 3 suspend the canvas and switch the screen mode; the other codes
                    // change enhancement, scroll or exit state without touching the canvas.
                    switch (this.scriptReader.readShort()) {
                        case 0:
                            this.canvas.suspend();
                            this.mode = 1;
                            this.open();
                            this.pageOpen = true;
                            break;
                        case 1:
                            this.canvas.suspend();
                            this.mode = 3;
                            this.open();
                            this.pageOpen = true;
                            break;
                        case 2:
                            this.canvas.suspend();
                            this.mode = 2;
                            this.buildSlots();
                            this.open();
                            this.pageOpen = true;
                            break;
                        case 3:
                            this.canvas.suspend();
                            this.mode = 3;
                            this.open();
                            this.pageOpen = true;
                            this.bagCategory = 4;
                            this.loadCategory(this.bagCategory);
                            this.choosingCategory = false;
                            this.selectedEquip = this.listItems[this.bagCursor];
                            this.textRenderer.resetScroll();
                            break;
                        case 11:
                            this.skillCursor = 0;
                            this.skillFocus = true;
                            this.choosingNature = false;
                            this.textRenderer.resetScroll();
                            break;
                        case 12:
                            this.skillFocus = false;
                            this.choosingNature = true;
                            this.textRenderer.resetScroll();
                            break;
                        case 13:
                            this.switchBattleMode();
                            break;
                        case 21:
                            this.bagCategory = 5;
                            this.loadCategory(this.bagCategory);
                            this.choosingCategory = false;
                            this.selectedEquip = this.listItems[this.bagCursor];
                            this.refreshRecipe();
                            this.textRenderer.resetScroll();
                            break;
                        case 22:
                        case 41:
                            this.openPopup(this.selectedEquip);
                            break;
                        case 23:
                            this.popupOpen = false;
                            this.craftPromptOpen = true;
                            break;
                        case 31:
                            this.awakenCursor = 1;
                            this.selectedEquip = this.listItems[this.awakenCursor];
                            this.openPopup(this.selectedEquip);
                            break;
                        case 32:
                            this.popupOpen = false;
                            break;
                        // Ends the sequence: it drops the enhancement list, marks an exit request,
                        // and writes two records to storage.
                        case 42:
                            this.mode = 5;
                            this.open();
                            this.listItems = null;
                            this.selectedEquip = null;
                            this.exitRequested = true;
                            this.focusMarker(107);
                            Game.setVar("map1use", 1);
                            Game.setVar("jjc1", 1);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 201: {
                    // Reads x, y, width and height in that order for paintSelectionBox.
                    highlightX = this.scriptReader.readShort();
                    this.highlightY = this.scriptReader.readShort();
                    this.highlightWidth = this.scriptReader.readShort();
                    this.highlightHeight = this.scriptReader.readShort();
                    this.highlightVisible = true;
                    break;
                }
                case 202:
                    highlightVisible = false;
                    highlightX = 0;
                    highlightY = 0;
                    highlightWidth = 0;
                    highlightHeight = 0;
                    break;
                // Shows the text with its box raised by the given offset (Dialog.scrollOffset) and
                // waits; handleKey moves past this command on key code -5 or Canvas.KEY_NUM5.
                case 203: {
                    String text = scriptReader.readString();
                    short scrollPos = this.scriptReader.readShort();
                    this.messageBox.showString(text);
                    this.messageBox.scrollOffset = scrollPos;
                    this.scriptWaiting = true;
                    break;
                }
                // Stores the expected-key group and skips four more shorts of operands.
                case 204: {
                    scriptWaiting = true;
                    this.choiceGroup = this.scriptReader.readShort();
                    this.scriptReader.readShort();
                    this.scriptReader.readShort();
                    this.scriptReader.readShort();
                    this.scriptReader.readShort();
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
        scriptRunning = false;
        this.popupOpen = false;
        this.exitRequested = false;
        this.canvas.resume();
        this.pageOpen = false;
        if (Game.scene.waitingScript != null) {
            Game.scene.waitingScript.onCallback(0, 0, null);
            Game.scene.waitingScript = null;
        }
    }

    /**
     * Returns false only when a key-wait command consumes the key, which tells the caller not to
     * handle it further. Key code -7 returns true before any check, except while a key-wait
     * command waits, whose group 12 expects it.
     */
    public final boolean handleKey(int keyCode) {
        if (keyCode == -7 && opcode != 204) {
            return true;
        }
        // Switches on the last script opcode to know what is being waited for.
        switch (opcode) {
            case 8:
                return false;
            case 203:
                if (keyCode != -5 && keyCode != Canvas.KEY_NUM5) {
                    break;
                }
                messageBox.close();
                scriptWaiting = false;
                scriptPos++;
                break;
            case 204:
                // The script continues only when the key expected by the choice group is pressed.
                if (choiceGroup == 0 && (keyCode == -1 || keyCode == Canvas.KEY_NUM2)) {
                    Game.scene.keyStates = new int[100];
                    scriptWaiting = false;
                    scriptPos++;
                    return false;
                }
                if (choiceGroup == 1 && (keyCode == -2 || keyCode == Canvas.KEY_NUM8)) {
                    Game.scene.keyStates = new int[100];
                    scriptWaiting = false;
                    scriptPos++;
                    return false;
                }
                if (choiceGroup == 2 && (keyCode == -3 || keyCode == Canvas.KEY_NUM4)) {
                    Game.scene.keyStates = new int[100];
                    scriptWaiting = false;
                    scriptPos++;
                    return false;
                }
                if (choiceGroup == 3 && (keyCode == -4 || keyCode == Canvas.KEY_NUM6)) {
                    Game.scene.keyStates = new int[100];
                    scriptWaiting = false;
                    scriptPos++;
                    return false;
                }
                if (choiceGroup == 10 && (keyCode == -5 || keyCode == Canvas.KEY_NUM5)) {
                    Game.scene.keyStates = new int[100];
                    scriptWaiting = false;
                    scriptPos++;
                    return false;
                }
                if (choiceGroup == 11 && (keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyCode == -6)) {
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
            captionY = 320 - offset;
            scrollText = text.toCharArray();
            scrollWidth = textRenderer.measureString(text);
            scrollSpeed = 240;
            return;
        }
        scrollText = null;
    }

    /**
     * count must not exceed either array's length, or arraycopy throws. The cursor and frame
     * counter are reset so that paintMessages starts at the first banner.
     */
    public final void setMessages(int count, String[] labels, String[] descs) {
        bannerIndex = 0;
        bannerFrame = 0;
        bannerTexts = new String[count];
        bannerEvents = new String[count];
        System.arraycopy(labels, 0, bannerTexts, 0, count);
        System.arraycopy(descs, 0, bannerEvents, 0, count);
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
        graphics.fillRect(0, captionY, 240, 16);
        textRenderer.drawMarkedText(graphics, scrollText, 0, scrollText.length, scrollSpeed, captionY + 2, 4849460, 16267311);
        scrollSpeed -= 3;
        if (scrollSpeed < -scrollWidth) {
            scrollSpeed = 240;
        }
    }

    /*
     * Handles the confirm and cancel callbacks of the shop and forge dialog, keeps the minimap scroll
     * position up to date, draws the quick-slot bar, and loads the screen's strings, images and
     * minimap data. onMenuAction branches on the code in messageBox.reserved to enhance, synthesize,
     * sell or buy. Each action changes Game.player and then refreshes the lists through
     * loadCategory, loadRecipe or advanceItem. loadAssets reads the /minimap stream, whose largest map
     * sizes later bound the clamping in updateCamera. loadImages builds the tiled strips and the
     * translucent mask that drawItemSlots uses. Both loaders must run before any drawing, because the
     * draw methods dereference fields only they fill, such as slotFrame, iconSlot and shadeImage.
     */

    /** 消息对话框确认时的回调 */
    public final void onMenuAction() {
        // The dialog stores this code when it is opened. Codes without a case do nothing, and
        // codes 8 and 11 fall through to break only when gameState is null.
        switch (messageBox.reserved) {
            case 1: {
                // 强化
                Player player = Game.player;
                // The balance is checked before anything is deducted, so a shortfall leaves the
                // material and the target item untouched.
                if (player.getMoney() < enhanceCost) {
                    promptGoldShortage("无法强化");
                    return;
                }

                // 扣除宝石
                player.removeItem(selectedEquip.template.id);

                // 扣除金币
                player.removeMoney(enhanceCost);

                // success records whether hasEquipped matched the target's template and level.
                // When it did, the item is unequipped before its level changes and re-equipped
                // afterwards, so recalcStats works from the new level.
                Equipment newItem = listItems[bagCursor];
                boolean success = false;
                if (player.hasEquipped(newItem.template, newItem.level)) {
                    success = true;
                    newItem.removeStats();
                }

                // 等级+1
                if (newItem.isUpgradable()) {
                    // isUpgradable is checked again after the increment, so the max-level hint
                    // appears on exactly the enhancement that reaches the cap. An item already at
                    // the cap keeps its level but is still charged and still gets applyTo.
                    newItem.level++;
                    if (!newItem.isUpgradable()) {
                        Game.addVar("防具满级", 1);
                    }
                }

                selectedEquip.applyTo(newItem);

                if (success) {
                    // 重新装备
                    newItem.applyStats();
                    // Slot numbers start at 1, so slot 1 maps to equipment index 0.
                    player.equipment[newItem.template.type - 1] = newItem;
                }
                player.recalcStats();

                loadCategory(bagCategory);

                // 强化成功
                StringBuffer msgSb = new StringBuffer();
                msgSb.append(newItem.template.name).append("强化成功!!!");
                messageBox.showString(msgSb.toString());

                // 下一次强化的费用
                int levelIdx = listItems[bagCursor].level - 1;
                if (levelIdx >= enhanceCosts.length - 1) {
                    levelIdx = enhanceCosts.length - 1;
                }
                enhanceCost = enhanceCosts[levelIdx];
                return;
            }
            case 2: {
                // Each pass applies the recipe once and charges needCoin once. With costMultiplier
                // 3 and needCoin 50, the total charge is 150.
                for (int i = 0; i < costMultiplier; i++) {
                    recipeItem.applyEffects();
                    Game.player.removeMoney(needCoin);
                }

                loadCategory(bagCategory);

                StringBuffer msgSb = new StringBuffer("合成");
                msgSb.append(costMultiplier).append("个").append(resultItem.template.name);
                messageBox.showString(msgSb.toString());

                // The hint only appears for batches of ten or more.
                if (costMultiplier >= 10) {
                    Game.addVar("合成", 1);
                }

                // The same recipe is loaded again, so the need and have counts reflect what
                // remains after crafting.
                loadRecipe(recipeItem);
                return;
            }
            case 4:
                Game.resetGame();
                return;
            case 5: {
                // 物品出售
                if (currentItem != null) {
                    Player player = Game.player;
                    // A single item always sells as one unit, whatever buyCount holds.
                    int qty = 1;
                    if (currentItem.count > 1) {
                        qty = buyCount;
                    }
                    // The payout is getPrice shifted right by 2, a quarter of the value rounded
                    // down, times the quantity. Example: type 100 with a quantity of 5 pays 25 × 5
                    // = 125.
                    int price = (currentItem.template.getPrice() >> 2) * qty;
                    player.addMoney(price);
                    StringBuffer sb = new StringBuffer();
                    sb.append("物品卖出成功, 获得");
                    sb.append(price);
                    sb.append("金");
                    messageBox.showText(sb.toString().toCharArray());

                    // The items are removed after the price has been paid and shown. The calls
                    // that follow refresh the quick slots, the scene actors and quest progress
                    // against the smaller inventory.
                    player.removeItem(currentItem.getTemplateId(), qty);
                    player.findConsumables();
                    Game.scene.refreshStatus();
                    QuestRegistry.getInstance().refresh();

                    // 当前位置已无物品时向前移动选择
                    if (!advanceItem() && (shopTopRow != 0 || shopCursor != 0)) {
                        shopCursor--;
                        if (shopCursor < 0) {
                            shopCursor = 8;
                            shopTopRow--;
                            advanceItem();
                        }
                    }
                }
                return;
            }
            case 8:
                // The current screen is sent onCallback(0, 0, null) before the screen type changes.
                // Code 11 switches to type 3 instead of 1.
                if (Game.scene.waitingScript != null) {
                    Game.scene.waitingScript.onCallback(0, 0, null);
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
                Item shopItem = Game.getItem(buyItemId);
                // The static defaultInstance is reused and its template replaced on every
                // purchase, so applyEffects runs for the bought item without building a new
                // Equipment.
                Equipment itemInstance = Equipment.defaultInstance;
                itemInstance.template = shopItem;
                // A purchase costs the full getPrice value, while a sale pays a quarter of it. An
                // item of type 200 therefore costs 200 and sells back for 50.
                int price = shopItem.getPrice();
                Player player = Game.player;
                if (!player.hasMoney(price)) {
                    promptGoldShortage("");
                } else {
                    // 部分道具购买后立即使用
                    switch (shopItem.id) {
                        case 13:
                            // 龙纹果
                            player.removeMoney(price);
                            itemInstance.applyEffects();
                            Equipment.valueB++;
                            // recalcStats runs before the refill, so hp is set to the
                            // raised maximum.
                            player.recalcStats();
                            player.hp = player.maxHp;
                            messageBox.showText("龙纹果购买并已使用, 生命上限增加100点".toCharArray());
                            break;
                        case 14:
                            // 聚灵丹
                            player.removeMoney(price);
                            itemInstance.applyEffects();
                            player.recalcStats();
                            player.spirit = player.maxSpirit;
                            Equipment.valueC++;
                            messageBox.showText("聚灵丹购买并已使用, 灵气上限增加100点".toCharArray());
                            break;
                        case 15:
                            // 阮玲玉
                            player.removeMoney(price);
                            itemInstance.applyEffects();
                            Equipment.valueD++;
                            messageBox.showText("阮玲玉购买并已使用,攻击力增加10点".toCharArray());
                            break;
                        case 16:
                            // 御伤散
                            player.removeMoney(price);
                            itemInstance.applyEffects();
                            Equipment.valueE++;
                            messageBox.showText("御伤散购买并已使用, 防御增加5点".toCharArray());
                            break;
                        default: {
                            // The bought id is flagged before it is added. The selection index
                            // then steps back one before filterFlaggedItems runs.
                            setItemFlag(buyItemId);
                            player.removeMoney(price);
                            player.addItem(buyItemId);
                            StringBuffer shopSb = new StringBuffer();
                            shopSb.append("{");
                            shopSb.append(Game.getItem(buyItemId).name);
                            shopSb.append("}购买成功, 可在背包中{使用}。");
                            messageBox.showText(shopSb.toString().toCharArray());

                            shopCursor--;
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
                Player player = Game.player;
                // needCoin is checked and charged once per confirmation, even though ingredient
                // and spirit amounts scale with costMultiplier.
                if (player.getMoney() < needCoin) {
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
                player.removeSouls(needSpirit * costMultiplier);
                player.removeMoney(needCoin);
                player.addItem(resultItem.template.id, costMultiplier);

                loadCategory(bagCategory);

                StringBuffer msgSb = new StringBuffer("合成");
                msgSb.append(costMultiplier).append("个").append(resultItem.template.name);
                messageBox.showString(msgSb.toString());

                if (costMultiplier >= 10) {
                    Game.addVar("合成", 1);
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
        if (Game.overlay != null) {
            // Runs in every mode. The overlay is dropped once it reports finished, so later frames
            // skip it.
            Game.overlay.update();
            if (Game.overlay.isFinished()) {
                Game.overlay = null;
            }
        }

        switch (mode) {
            case 5: {
                // 小地图滚动
                if (keys.isPressed(10) || keys.isPressed(4)) {
                    scrollX -= 10;
                    if (scrollX < 0) {
                        scrollX = 0;
                    }
                }
                // Horizontal scrolling only happens when the map is wider than 240. The limit is
                // mapWidth − 240 + 20, so mapWidth 400 stops at 180.
                if ((keys.isPressed(12) || keys.isPressed(6)) && mapWidth > 240) {
                    scrollX += 10;
                    if (scrollX > mapWidth - 240 + 20) {
                        scrollX = mapWidth - 240 + 20;
                    }
                }
                if (keys.isPressed(11) || keys.isPressed(2)) {
                    scrollY -= 10;
                    if (scrollY < 0) {
                        scrollY = 0;
                    }
                }
                // Downward scrolling needs one of its two keys and a map taller than 320. The
                // limit is mapHeight − 320 + 80, so mapHeight 500 stops at 260. Upward scrolling
                // has no size gate.
                if (!keys.isPressed(13) && !keys.isPressed(8) || mapHeight <= 320) {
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
        backLabel = stringTable.getText((short) 28);
        stringTable.getText((short) 195);
        saveOptionText = stringTable.getText((short) 61);
        loadOptionText = stringTable.getText((short) 62);
        settingsOptionText = stringTable.getText((short) 63);
        helpOptionText = stringTable.getText((short) 64);
        titleOptionText = stringTable.getText((short) 65);
        achievementsOptionText = stringTable.getText((short) 225);
        stringTable.getText((short) 226);
        descriptionLabel = stringTable.getText((short) 68);
        // Taken from GameScene rather than the string table, so this text is shared with it.
        helpText = Game.helpText;
        criticalLabel = stringTable.getText((short) 136);
        defenseLabel = stringTable.getText((short) 137);
        hpLabel = stringTable.getText((short) 133);
        spiritLabel = stringTable.getText((short) 134);
        attackLabel = stringTable.getText((short) 138);
        evasionLabel = stringTable.getText((short) 139);
        waitLabel = stringTable.getText((short) 142);
        confirmLabel = stringTable.getText((short) 27);
        stringTable.getText((short) 231);
        selectLabel = stringTable.getText((short) 106);
        stringTable.getText((short) 52);
        stringTable.getText((short) 50);
        mainQuestLabel = stringTable.getText((short) 56);
        stringTable.getText((short) 96);
        sideQuestLabel = stringTable.getText((short) 57);
        stringTable.getText((short) 52);
        rewardsLabel = stringTable.getText((short) 157);
        moneyLabel = stringTable.getText((short) 83);
        soulLabel = stringTable.getText((short) 232);
        expLabel = stringTable.getText((short) 135);
        completeLabel = stringTable.getText((short) 21);
        pendingLabel = stringTable.getText((short) 22);
        notTakenLabel = stringTable.getText((short) 98);
        endedLabel = stringTable.getText((short) 192);
        hiddenNameLabel = stringTable.getText((short) 97);
        detailsLabel = stringTable.getText((short) 146);
        mainQuestsTitle = stringTable.getText((short) 223);
        sideQuestsTitle = stringTable.getText((short) 224);

        currentMarker = imageLib.getImage((short) 116);
        targetMarker = imageLib.getImage((short) 117);
        iconChest = imageLib.getImage((short) 192);
        currentMapLabel = stringTable.getText((short) 74);
        questTargetLabel = stringTable.getText((short) 158);

        // 从 /minimap 读取小地图数据
        try {
            // Stream layout: two signed bytes of offset, a short map count, then x, w and h shorts
            // plus a modified-UTF string per map, then a short block count and x and y shorts plus
            // a kind byte per block.
            DataInputStream minimapStream = GraphicsUtil.openStream("/minimap");
            nodeWidth = minimapStream.readByte();
            nodeHeight = minimapStream.readByte();

            short mapCount = minimapStream.readShort();
            nodeIds = new short[mapCount];
            nodeX = new short[mapCount];
            nodeY = new short[mapCount];
            nodeLabels = new char[mapCount][];

            for (int mi = 0; mi < mapCount; mi++) {
                nodeIds[mi] = minimapStream.readShort();
                short w = minimapStream.readShort();
                short h = minimapStream.readShort();
                nodeLabels[mi] = minimapStream.readUTF().toCharArray();

                nodeX[mi] = w;
                nodeY[mi] = h;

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
            linkStart = new short[blockCount];
            linkEnd = new short[blockCount];
            linkKind = new byte[blockCount];
            for (int bi = 0; bi < blockCount; bi++) {
                linkStart[bi] = minimapStream.readShort();
                linkEnd[bi] = minimapStream.readShort();
                linkKind[bi] = minimapStream.readByte();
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
        int digitCols = Game.scene.digitImage.getWidth() / 10;

        for (int i = 0; i < Game.player.skillUnlocked.length; i++) {
            // Slots sit 33 pixels apart from x = 77, so slot 2 starts at 143.
            drawIconAt(g, 77 + i * 33, 297);

            if (Game.player.skillUnlocked[i]) {
                // The icon sheet is cut into 16-pixel cells starting at cell 9: slot 0 reads from
                // x 144 and slot 1 from x 160.
                GraphicsUtil.drawRegion(g, iconSlot, 77 + i * 33 + 8, 301, (i + 9) << 4, 0, 16, 16);
                // 格子对应的按键数字
                int iconId = slotIconIds[i];
                GraphicsUtil.drawNumber(g, iconId, Game.scene.digitImage, digitCols, 0,
                        77 + i * 33 + 19 + GraphicsUtil.digitCount(iconId) * digitCols, 310);
            }

            // 半透明遮罩按比例覆盖格子
            if (Game.player.cooldowns[i] != 0) {
                // The mask height is the icon height times cooldowns divided by getCooldown, and it
                // covers the bottom of the icon. Example: height 16, cooldown 4 and length 8 give
                // an 8 pixel mask drawn from y = 301 + 8.
                int iconHeight = iconSlot.getHeight();
                int maskHeight = iconHeight * Game.player.cooldowns[i] / Game.player.getCooldown(i);
                GraphicsUtil.drawRegion(g, shadeImage, 77 + i * 33 + 8, 301 + (iconHeight - maskHeight),
                        0, iconHeight - maskHeight, iconSlot.getWidth(), maskHeight);
            }
        }
    }

    /** 获取槽位宽度 */
    public final int getSlotWidth() {
        // Twice the icon width, because drawIconAt draws the icon and a second copy side by side.
        return slotFrame.getWidth() << 1;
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
        g.drawImage(slotFrame, x, y, 0);
        GraphicsUtil.drawRegion(g, slotFrame, 0, 0, slotFrame.getWidth(), slotFrame.getHeight(),
                2, x + slotFrame.getWidth(), y, 0);
    }

    /** 加载各种公用图片资源 */
    public final void loadImages() {
        image77 = imageLib.getImage((short) 77);
        dotImage = imageLib.getImage((short) 186);
        slotFrame = imageLib.getImage((short) 78);
        panelImage = imageLib.getImage((short) 94);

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
        softKeyImage = imageLib.getImage((short) 79);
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
                    GraphicsUtil.drawRegion(g, ribbonImage, 0, 0, rowWidth, ribbonImage.getHeight(), 2, row * rowWidth, 0, 0);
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
        rowHighlight = imageLib.getImage((short) 147);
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

        infoPanel = new AnimSprite();
        // Each AnimSprite is bound to its animation data before restart(); infoPanel also has
        // animId assigned first.
        animations.register((short) 76, infoPanel);
        infoPanel.animId = 12;
        infoPanel.restart();

        arrowLeft = imageLib.getImage((short) 99);
        arrowRight = imageLib.getImage((short) 102);
        // This result is discarded and the same id is fetched again on the next line.
        imageLib.getImage((short) 118);
        smallDigits = imageLib.getImage((short) 118);
        badgeImage = imageLib.getImage((short) 120);
        cursorFrame = imageLib.getImage((short) 95);
        coinIcon = imageLib.getImage((short) 104);
        barImage = imageLib.getImage((short) 109);
        headerImage = imageLib.getImage((short) 111);
        cursorHighlight = imageLib.getImage((short) 112);
        iconSlot = imageLib.getImage((short) 181);

        // 半透明黑色遮罩, 边长与格子图标高度相同
        int[] pixels = new int[iconSlot.getHeight() * iconSlot.getHeight()];
        int length = pixels.length;
        for (int i = 0; i < length; i++) {
            pixels[i] = 0x64000000;
        }
        shadeImage = Image.createRGBImage(pixels, iconSlot.getHeight(), iconSlot.getHeight(), true);

        gemImage = imageLib.getImage((short) 187);
        iconGem = imageLib.getImage((short) 188);
        frameCorner = imageLib.getImage((short) 211);
        iconStar = imageLib.getImage((short) 190);
        // Uses the same id as slotFrame.
        iconMap = imageLib.getImage((short) 78);
        arrowImage = imageLib.getImage((short) 189);
        barSprite = new AnimSprite();
        animations.register((short) 114, barSprite);
        barSprite.restart();

        // Six action codes, one per popup entry, filled by openPopup.
        popupActions = new int[6];

        framePanel = new AnimSprite();
        animations.register((short) 92, framePanel);
        framePanel.restart();
    }



    // Descriptions are stored one per level, skill after skill, tree after tree.
    private char[] getSkillDescription(int part) {
        // The offset first adds up spiritSkillMaxLevels for all three skills of every earlier tree,
        // then for the earlier skills of the selected tree. For example, with nature 1, part 1 and
        // spiritSkillMaxLevels starting {3,3,5,2,...}, the offset is 3+3+5+2 = 13.
        int offset = 0;
        for (int tree = 0; tree < this.nature; tree++) {
            for (int skill = 0; skill < 3; skill++) {
                offset += this.spiritSkillMaxLevels[tree * 3 + skill];
            }
        }
        for (int skill = 0; skill < part; skill++) {
            offset += this.spiritSkillMaxLevels[this.nature * 3 + skill];
        }
        // For the third skill the entry at the start of its block is returned as is, without
        // adding the player's current level.
        if (part == 2) {
            return this.spiritSkillDescriptions[offset].toCharArray();
        }
        // The player's zero-based level for this skill picks an entry inside the skill's block, so
        // level 0 gives the block's first description.
        int index = offset + Game.getVar(this.spiritSkillLevelVars[this.nature * 3 + part]);
        return this.spiritSkillDescriptions[index].toCharArray();
    }

    private void paintSkillPage(Graphics graphics) {
        this.drawPanel(graphics, 13, 75, 214, 60);
        // In confirm mode the tree description is wrapped inside the 204x50 box. Otherwise it is
        // drawn as one width-limited run, clipped to rows 80..129 so that overflow is cut off.
        if (this.pageOpen && this.choosingNature) {
            graphics.setColor(10996480);
            this.textRenderer.drawScrollableText(graphics, this.spiritPersonalities[this.nature], 18, 80, 204, 50, 1);
        } else if (this.pageOpen) {
            graphics.setColor(10996480);
            graphics.setClip(0, 80, 240, 50);
            this.textRenderer.drawWrappedText(graphics, this.spiritPersonalities[this.nature], 18, 80, 204);
            // Later drawing assumes the full-screen clip, so it is restored here.
            graphics.setClip(0, 0, 240, 320);
        }

        // One tab per cornerImages entry, starting at x 68 and stepping 69 px (68, 137, 206). Each
        // unselected tab reads icons[j], so icons needs at least as many entries as cornerImages.
        int x = 68;
        int szCornerImages = this.cornerImages.length;
        for (int j = 0; j < szCornerImages; ++j) {
            if (this.pageOpen && this.nature == j) {
                // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, so the two arrow draws meet at
                // about x-16.
                graphics.drawImage(this.arrowRight, x - 15, 75, 40);
                GraphicsUtil.drawRegion(graphics, this.arrowRight, 0, 0, this.arrowRight.getWidth() - 1, this.arrowRight.getHeight(), 2, x - 16, 75, 36);
                graphics.drawImage(this.cornerImages[j], x, 75, 40);
            } else {
                graphics.drawImage(this.arrowLeft, x - 18, 75, 40);
                GraphicsUtil.drawRegion(graphics, this.arrowLeft, 0, 0, this.arrowLeft.getWidth() - 2, this.arrowLeft.getHeight(), 2, x - 16, 75, 36);
                graphics.drawImage(this.icons[j], x - 3, 73, 40);
            }

            x += 69;
        }

        graphics.drawImage(this.banner2Image, 45, 139, 24);
        GraphicsUtil.drawRegion(graphics, this.banner2Image, 0, 0, this.banner2Image.getWidth(), this.banner2Image.getHeight(), 2, 45, 139, 0);
        this.infoPanel.render(graphics, -45, -189);
        // The info panel animation loops: it advances one frame per paint and restarts once
        // isAtEnd reports the last frame.
        if (this.infoPanel.isAtEnd()) {
            this.infoPanel.resetFrames();
        } else {
            this.infoPanel.nextFrame();
        }

        StringBuffer buffer;
        (buffer = new StringBuffer("\u9971\u98df\u5ea6\uff1a")).append(Game.player.satiety).append("/").append(100);
        this.textRenderer.drawAlignedColoredString(graphics, buffer.toString(), 88, 156, 0, 16580360, 0);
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
        graphics.fillRect(92, 175, 121 * Game.player.satiety / 100, 10);
        int y = 216;

        // Three skill rows at y 216, 241 and 266. The highlight row 216 + skillCursor*25 lines up
        // with the row at the same index.
        for (int i = 0; i < 3; ++i) {
            this.drawIconAt(graphics, 30, y);
            if (this.pageOpen) {
                if (this.skillFocus && i == this.skillCursor) {
                    int highlightY = 216 + this.skillCursor * 25;
                    graphics.drawImage(this.dotImage, 30, highlightY, 0);
                    GraphicsUtil.drawRegion(graphics, this.dotImage, 0, 0, this.dotImage.getWidth(), this.dotImage.getHeight(), 2, 30 + this.dotImage.getWidth(), highlightY, 0);
                }

                if (this.nature >= Game.player.traitCount) {
                    graphics.drawImage(this.shadeImage, 38, y + 4, 0);
                }

                // The shift binds looser than the addition, so the tile column is (nature*3
                // + i) * 16. Tree 1, skill 2 gives 5 << 4 = 80, and trees 0..2 use tiles 0..8.
                GraphicsUtil.drawRegion(graphics, this.iconSlot, 38, y + 4, this.nature * 3 + i << 4, 0, 16, 16);
            }

            y += 25;
        }

        this.drawPanel(graphics, 88, 220, 138, 72);
        this.textRenderer.drawAlignedColoredString(graphics, "\u6280\u80fd\u89e3\u91ca", 88, 204, 0, 16580360, 0);
        // In confirm mode only the three labels are drawn, and the skill title and description are
        // skipped.
        if (this.choosingNature) {
            this.drawSoftKeyLabels(graphics, this.selectLabel, this.backLabel, this.detailsLabel);
            return;
        }
        if (!this.pageOpen) {
            this.drawSoftKeys(graphics, true, true);
            return;
        }
        graphics.setColor(13976319);
        StringBuffer title;
        (title = new StringBuffer(this.spiritSkillNames[this.nature * 3 + this.skillCursor])).append("  \u7b49\u7ea7:");
        // The level is shown one-based over the maximum taken from spiritSkillMaxLevels, e.g.
        // stored level 2 with a maximum of 5 shows 3/5.
        title.append(Game.getVar(this.spiritSkillLevelVars[this.nature * 3 + this.skillCursor]) + 1);
        title.append("/");
        title.append(this.spiritSkillMaxLevels[this.nature * 3 + this.skillCursor]);
        this.textRenderer.drawAlignedChars(graphics, title.toString().toCharArray(), 94, 225, 0);
        graphics.setColor(16766094);
        this.textRenderer.drawScrollableText(graphics, this.getSkillDescription(this.skillCursor), 94, 241, 123, 46, 1);
        this.drawSoftKeyLabels(graphics, null, this.backLabel);
    }

    private void switchBattleMode() {
        // Maps the selected tree to a battle mode: tree 0 to mode 1, tree 1 to mode 0, tree 2 to
        // mode 2.
        int[] modes = {1, 0, 2};
        // When the player is already in that mode, nothing changes and no save happens.
        if (Game.player.spiritMode == modes[this.nature]) {
            return;
        }
        Unit event;
        // The mode, the event variant (mode + 1), the stats and the appearance change only when
        // the named event is found. The save below runs either way.
        if ((event = this.sceneObjects.findObject("\u590f\u7476\u6218\u6597")) != null) {
            Game.player.roleDataDirty = true;
            Game.player.spiritMode = modes[this.nature];
            event.setState(modes[this.nature] + 1);
            Game.player.recalcStats();
            Game.player.loadRoleData();
            // The mode is applied to the player directly unless the player's state is 6.
            if (Game.player.actionState != 6) {
                Game.player.applyBattleMode(modes[this.nature]);
            }
        }
        Game.save();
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
            // After the loop, awakenLevels[k] holds the sum of getMaxLevel for ids 50..50+k. For
            // example, limits 5, 5, 10 give 5, 10, 20.
            this.awakenLevels[slot] = item.getMaxLevel();
            if (slot > 0) {
                this.awakenLevels[slot] += this.awakenLevels[slot - 1];
            }

            // Only the first owned id in 50..58 counts. If 52 is owned first, baseId is 52 and
            // count is 9 - 2 = 7, covering ids 52..58.
            if (count == 0 && Game.player.hasItem(itemId, 1)) {
                baseId = (short) (slot + 50);
                count = 9 - (baseId - 50);
            }
        }

        // When none of the ids is owned, both fields become null, and paintSkillList checks
        // listItems before reading it.
        if (count == 0) {
            this.listItems = null;
            this.selectedEquip = null;
            return;
        }
        this.listItems = new Equipment[count];
        // Slot 0 holds the player's currently equipped item rather than a new Equipment built from
        // baseId.
        this.listItems[0] = Game.player.equipment[0];

        short start;
        // The loop fills slots 1..count-1 with ids baseId+1 up to baseId+count-1. With baseId 52
        // and count 7 that is ids 53..58 in slots 1..6.
        for (short i = start = (short) (baseId + 1); i < start + count - 1; ++i) {
            this.listItems[i - start + 1] = new Equipment(i);
        }
    }

    /**
     * Needs selectedEquip set and buildSlots already run. It records the shown item, sets detailY
     * to 48 and resets scrollDelay to 0.
     */
    private void buildDescription() {
        this.detailY = 48;
        this.detailItem = this.selectedEquip;
        String[] attributes = GraphicsUtil.split(this.selectedEquip.getDescription(), ' ');
        this.detailText = new StringBuffer();
        // Text segments are written as "{" plus a colour, then the text, then "}". The item name
        // opens with its quality colour.
        this.detailText.append("{").append(Equipment.colorTag(this.selectedEquip.getQualityCode()[0]));
        this.detailText.append(this.selectedEquip.template.name).append("}");
        int bonus = 0;
        // Items above id 50 add the total limits of all lower ids. For example, id 53 adds
        // awakenLevels[2], the sum of the limits of 50, 51 and 52.
        if (this.selectedEquip.template.id > 50) {
            bonus = this.awakenLevels[this.selectedEquip.template.id - 50 - 1];
        }

        if (this.awakenCursor == 0) {
            this.detailText.append("|{0xffa940\u5f53\u524d\u7b49\u7ea7:}|");
        } else {
            this.detailText.append("|{0xf70e4f\u89c9\u9192\u7b49\u7ea7:}|");
        }

        // The level number uses a different colour when the player's level is below the item's
        // level plus bonus.
        if (Game.player.getLevel() < this.selectedEquip.level + bonus) {
            this.detailText.append("{0xf70e4f");
        } else {
            this.detailText.append("{0xffffff");
        }

        this.detailText.append(this.selectedEquip.level + bonus).append("}{0xffffff/").append(this.selectedEquip.getMaxLevel() + bonus).append("}");
        this.detailText.append("|");
        // Attribute pairs and the extra heading are only written for base types 1 to 5. Other
        // items show just their description.
        if (attributes != null && this.selectedEquip.template.type > 0 && this.selectedEquip.template.type <= 5) {
            int length = attributes.length;

            for (int j = 0; j < length; ++j) {
                // Attribute names and values alternate
                if ((j & 1) == 0) {
                    this.detailText.append("{0x51b3d6");
                } else {
                    this.detailText.append("{0xf70e4f");
                }

                this.detailText.append(attributes[j]);
                // A value ends with "|" and a name ends with a space, so each name and value pair
                // shares one line segment.
                this.detailText.append((j & 1) == 1 ? "|" : " ");
                this.detailText.append("}{0x51b3d6");
            }

            this.detailText.append("{0xffa940\u7269\u54c1\u4ecb\u7ecd:}|{0x51b3d6").append(this.selectedEquip.template.description).append("|");
        } else {
            this.detailText.append(this.selectedEquip.template.description);
        }

        // Closes the span that is still open after the last segment.
        this.detailText.append("}");
        this.scrollDelay = 0;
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
        // pageOpen is set and focus is not on the top.
        if (this.compactLayout) {
            this.drawFramedPanel(graphics, 4, 40, 232, 120);
        } else {
            drawPlainPanel(graphics, 4, 40, 232, 120);
        }

        if (this.pageOpen && !this.compactLayout) {
            this.drawFramedPanel(graphics, 4, 172, 232, 120);
        } else {
            drawPlainPanel(graphics, 4, 172, 232, 120);
            // The four corner copies use anchor 0 (TOP|LEFT) at 7,175, 24 (TOP|RIGHT) at 233,175,
            // 36 (BOTTOM|LEFT) at 7,289 and 40 (BOTTOM|RIGHT) at 233,289, with transforms 2, 1 and
            // 3.
            graphics.drawImage(this.frameCorner, 7, 175, 0);
            GraphicsUtil.drawRegion(graphics, this.frameCorner, 0, 0, this.frameCorner.getWidth(), this.frameCorner.getHeight(), 2, 233, 175, 24);
            GraphicsUtil.drawRegion(graphics, this.frameCorner, 0, 0, this.frameCorner.getWidth(), this.frameCorner.getHeight(), 1, 7, 289, 36);
            GraphicsUtil.drawRegion(graphics, this.frameCorner, 0, 0, this.frameCorner.getWidth(), this.frameCorner.getHeight(), 3, 233, 289, 40);
        }

        int x = 25;
        int textX = 0;
        int markX = 0;
        int markY = 0;

        // Three slots starting at skillSlot are drawn 34 px apart, at x 25, 59 and 93. The
        // selected one stores the text x and the cursor point used later.
        for (int index = this.awakenTop; index < this.awakenTop + 3; ++index) {
            graphics.drawImage(this.iconMap, x, 90, 0);
            GraphicsUtil.drawRegion(graphics, this.iconMap, 0, 0, this.iconMap.getWidth(), this.iconMap.getHeight(), 2, x + this.iconMap.getWidth(), 90, 0);
            if (this.pageOpen && index == this.awakenCursor) {
                textX = x;
                markX = x + 16;
                markY = 102;
            }

            if (this.listItems != null && index < this.listItems.length) {
                this.listItems[index].template.drawIcon(graphics, x + 8, 94);
                // The badge marks the slot whose item id matches the equipped item.
                if (Game.player.equipment[0] != null && Game.player.equipment[0].template.id == this.listItems[index].template.id) {
                    graphics.drawImage(this.badgeImage, x + (this.iconMap.getWidth() << 1) - 10, 90 + this.iconMap.getHeight() - 2, 40);
                }

                if (index + this.awakenTop != 0) {
                    graphics.drawImage(this.shadeImage, x + 8, 94, 0);
                }
            }

            x += 34;
        }

        // The left marker appears once the list is scrolled, and the transformed copy at x 127
        // appears while items remain past the three shown.
        if (this.awakenTop > 0) {
            graphics.drawImage(this.cursorHighlight, 17, 97, 0);
        }

        if (this.listItems != null && this.awakenTop + 3 < this.listItems.length) {
            GraphicsUtil.drawRegion(graphics, this.cursorHighlight, 0, 0, this.cursorHighlight.getWidth(), this.cursorHighlight.getHeight(), 2, 127, 97, 0);
        }

        graphics.drawImage(this.headerImage, 35, 55, 0);
        graphics.setColor(10996480);
        // One tenth of the digit strip width is passed to drawNumber as the width of a single
        // digit.
        int digitWidth = Game.scene.digitImage.getWidth() / 10;
        this.drawDigitIcons(graphics, Game.player.souls, Game.scene.digitImage, digitWidth, 0, 84, 60);
        GraphicsUtil.drawRegion(graphics, this.banner3Image, 75, 120, this.banner3Image.getWidth() - 48, 1, 48, 19);
        GraphicsUtil.drawRegion(graphics, this.banner3Image, this.banner3Image.getWidth() - 48, 1, 48, 19, 2, 75, 120, 24);
        // A non-zero selection shows that item's cost from listItems, so listItems must be
        // non-null here. Slot 0 shows a fixed label instead.
        if (this.awakenCursor != 0) {
            this.textRenderer.drawAlignedChars(graphics, (new StringBuffer()).append("\u6d88\u8017\u5343\u9b42").append(this.listItems[this.awakenCursor].template.awakenCost()).toString().toCharArray(), 75, 124, 17);
        } else {
            this.textRenderer.drawAlignedChars(graphics, "\u5df2\u89c9\u9192".toCharArray(), 75, 124, 17);
        }

        this.drawPanel(graphics, 134, 48, 100, 100);
        this.drawPanel(graphics, 134, 48, 100, 100);
        int width = this.gemImage.getWidth();
        int height = this.gemImage.getHeight();
        // The four copies use anchors 40, 36, 24 and 20, so they meet at the point 71,220. The gem
        // and star icons sit 2 px and 4 px outside that square to the left, right and below.
        graphics.drawImage(this.gemImage, 71, 220, 40);
        GraphicsUtil.drawRegion(graphics, this.gemImage, 0, 0, width, height, 2, 71, 220, 36);
        GraphicsUtil.drawRegion(graphics, this.gemImage, 0, 0, width, height, 1, 71, 220, 24);
        GraphicsUtil.drawRegion(graphics, this.gemImage, 0, 0, width, height, 3, 71, 220, 20);
        int gemWidth = this.iconGem.getWidth();
        int gemHeight = this.iconGem.getHeight();
        graphics.drawImage(this.iconGem, 71 - width - 2, 220 - (gemHeight >> 1), 24);
        graphics.drawImage(this.iconGem, width + 71 + 2, 220 - (gemHeight >> 1), 20);
        graphics.drawImage(this.iconGem, 71 - (gemWidth >> 1), height + 220 + 2, 20);
        int starWidth = this.iconStar.getWidth();
        int starHeight = this.iconStar.getHeight();
        graphics.drawImage(this.iconStar, 71 - width - 4, 220 - (starHeight >> 1), 20);
        GraphicsUtil.drawRegion(graphics, this.iconStar, 0, 0, starWidth, starHeight, 2, width + 71 + 4, 220 - (starHeight >> 1), 24);
        GraphicsUtil.drawRegion(graphics, this.iconStar, 0, 0, starWidth, starHeight, 6, 71 - (starHeight >> 1), height + 220 + 4, 36);
        if (this.pageOpen && this.selectedEquip != null) {
            this.drawItemDetail(graphics, this.selectedEquip, 134, 48, 100, 100);
            // The preview action is the item id minus 50, so 0..8 for ids 50..58. It is reset only
            // when the action changes, so the animation does not restart on every paint.
            if (Game.scene.previewSprite.animId != this.selectedEquip.template.id - 50) {
                Game.scene.previewSprite.animId = (short) (this.selectedEquip.template.id - 50);
                Game.scene.previewSprite.restart();
            }

            Game.scene.previewSprite.render(graphics, -71, -210);
            Game.scene.previewSprite.update();
        }

        // Pairs of x,y for three slots: (14,212), (63,261) and (112,212). Tile columns (k+9)*16
        // give 144, 160 and 176, right after the nine skill tiles.
        int[] slotPositions = new int[]{14, 212, 63, 261, 112, 212};

        for (int i = 0; i < slotPositions.length; i += 2) {
            GraphicsUtil.drawRegion(graphics, this.iconSlot, slotPositions[i], slotPositions[i + 1], (i >> 1) + 9 << 4, 0, 16, 16);
            // When a slot has focus, the cursor point moves to that slot's centre, 8 px in from
            // its corner.
            if (this.detailOpen && this.skillSlot == i >> 1) {
                markX = slotPositions[i] + 8;
                markY = slotPositions[i + 1] + 8;
            }

            // A locked slot is covered with shadeImage.
            if (!Game.player.skillUnlocked[i >> 1]) {
                graphics.drawImage(this.shadeImage, slotPositions[i], slotPositions[i + 1], 0);
            }
        }

        if (this.pageOpen) {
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
        if (this.listItems != null && this.pageOpen && this.detailOpen) {
            graphics.setColor(13976319);
            // Entries are written as "name:description"
            String name = SWORD_SKILL_TEXTS[this.skillSlot].substring(0, SWORD_SKILL_TEXTS[this.skillSlot].indexOf(":"));
            String text = SWORD_SKILL_TEXTS[this.skillSlot].substring(SWORD_SKILL_TEXTS[this.skillSlot].indexOf(":") + 1);
            this.textRenderer.drawText(graphics, name.toCharArray(), 139, 185);
            graphics.setColor(16766094);
            this.textRenderer.drawWrappedText(graphics, text.toCharArray(), 139, 201, 92);
            this.drawSoftKeys(graphics, false, true);
            return;
        }

        // While the popup is open, it opens 10 px right of the selected slot's x.
        if (this.pageOpen && this.popupOpen) {
            this.drawPopup(graphics, this.popupOptions, textX + 10, 100);
        }

        this.drawSoftKeys(graphics, true, true);
    }

}
