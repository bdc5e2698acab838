/*
 * Key handling for a paged in-game menu, all done in handleKey2 as a layered state machine. The
 * first layer, needsRedraw, decides between the page bar, where mode is chosen, and the open page.
 * The second layer, mode, picks the page. Inside a page, boolean fields such as changing,
 * compactLayout, awakenPending, enhanceOpen, dragging2, hasSelection and dragging pick the
 * sub-view. Cursor and scroll fields keep their values between key presses. Dialogs go through
 * messageBox: confirms get a reserved value set just before showConfirm, and each confirm here
 * uses its own value.
 */
package com.fs.arpg;
import javax.microedition.lcdui.Image;

public final class Painter {
    private GameCanvas canvasHandler;
    private int selectedIndex;
    public String[] textLines;
    /**
     * False while the page bar is active and true once a page has been entered. Every page's close
     * key sets it back to false.
     */
    boolean needsRedraw = false;
    private boolean active;
    /**
     * Index of the current page. The bar cycles it through 0..6 and starts on page 3. Page 8 is
     * reached only from option 2 of page 6 and returns to page 6.
     */
    int mode = 3;
    private int scrollOffset;
    private char[] titleText;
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
    private boolean confirmVisible;
    private Quest selectedItem;
    private boolean canEquip;
    private char[] descText;
    private char[] closeLabel;
    private char[] labelText;
    private char[] hintText2;
    char[] descriptionText;
    private char[] costText;
    private char[] descChars;
    private Equipment[] enhanceItems;
    private Equipment selectedEquip;
    private boolean dragging2;
    private boolean enhanceOpen;
    private boolean awakenPending;
    private int batchIndex;
    /**
     * Copied once at construction. It is the upper bound (exclusive) for categoryIndex2 when the
     * page 3 category chooser steps forward.
     */
    private int categoryCount = categoryNames.length;
    boolean exitRequested = false;
    private Image background;
    private Image backImage;
    private Image[] cornerImages;
    private TextResources stringTable;
    private BitmapFont textRenderer;
    private Dialog messageBox;
    private SmsShopScreen gameState;
    /**
     * Maps a page 6 menu cursor position to the action that runs. With the identity order shown,
     * cursor position n runs action n.
     */
    private int[] tabOrder = {0, 1, 2, 3, 4, 5, 6};
    private int menuCursor = 0;
    private int lastIndex;
    private int categoryIndex2;
    private int selectedIndex2;
    boolean busy;
    private int enhanceCost;
    /**
     * Fixed at five entries. batchIndex steps through it with the enhance dialog open, so
     * batchIndex stays in 0..4.
     */
    private Equipment[] enhanceList = new Equipment[5];
    private int needSpirit;
    private int needCoin;
    private Equipment resultItem;
    private int ingredientCount;
    private Equipment[] ingredients;
    private int[] bonusValues;
    private int[] ingredientHave;
    /**
     * Batch size for crafting. It starts at 1, wraps within 1..10 or 1..50 depending on the result
     * item's type, and is reset to 1 when the craft dialog closes.
     */
    private int costMultiplier = 1;
    private int itemCount;
    private int itemIndex;
    private int itemPage;
    /**
     * Field initializers run in declaration order and itemCount has no initializer, so this first
     * fetch uses category 0. That matches the reset that page 8's close key performs.
     */
    private int[] expTable = AchievementManager.getInstance().getSortedIds(itemCount);
    private int frameTick;
    private int counter;
    private boolean changing;
    private boolean autoScroll;
    int rank;
    private int choiceIndex;
    private boolean compactLayout;
    private int firstVisible;
    private int activeIndex;
    private boolean detailOpen;
    private int listOffset;

    /**
     * Routes one key press. The bar is handled first. After that, a running Game.transition blocks
     * the keys, and then the key goes to the current page's sub-view. Digit codes 50, 52, 53, 54
     * and 56 are MIDP's KEY_NUM2, 4, 5, 6 and 8, and each is paired with a negative device code
     * that does the same thing.
     */
    public final void handleKey2(int keyCode) {
        // Page bar. Keys here are handled even while a transition runs, because the transition
        // check comes only after this block.
        if (!needsRedraw) {
            // menu bar: pick a page or leave the menu
            switch (keyCode) {
                // Closes the whole menu by clearing the scene flag instead of entering a page.
                // needsRedraw stays false.
                case -7:
                    Game.scene.menuOpen = false;
                    break;
                // Three negative codes and keypad 5 all enter the highlighted page through
                // enterMode.
                case -6:
                case -5:
                case -2:
                case 53:
                    enterMode();
                    return;
                case -4:
                case 54:
                    // Steps forward with wraparound. Example: from mode 6 the next press gives 0.
                    // Mode 8 is never reached this way.
                    if (mode < 6)
                        mode++;
                    else
                        mode = 0;
                    // Called after every bar step so the newly highlighted page can update. Both
                    // directions call it.
                    onModeChanged();
                    return;
                case -3:
                case 52:
                    if (mode > 0)
                        mode--;
                    else
                        mode = 6;
                    onModeChanged();
                    return;
                default:
                    break;
            }
            return;
        }

        // Page keys are dropped while a transition exists and has not finished. Key presses are
        // not queued for later.
        if (Game.transition != null && !Game.transition.isDone())
            return;

        switch (mode) {
            case 0:
                // Page 0 has no navigation. Only the close key does anything, and it returns to
                // the bar.
                if (keyCode == -7)
                    needsRedraw = false;
                return;
            case 1:
                // Page 1 has two sub-views. While changing is true, rank is being picked;
                // otherwise choiceIndex is moved.
                if (changing) {
                    switch (keyCode) {
                        case -7:
                            needsRedraw = false;
                            changing = false;
                            break;
                        // Applies the chosen tab and shows a fixed message. It stays in the
                        // changing view.
                        case -6:
                            applySelectedTab();
                            messageBox.showMessage("更换成功");
                            break;
                        // Leaves the rank picker without applying. choiceIndex goes back to 0 and
                        // autoScroll is turned back on.
                        case -5:
                        case 53:
                            choiceIndex = 0;
                            autoScroll = true;
                            changing = false;
                            textRenderer.invalidate();
                            break;
                        case -4:
                        case 54:
                            // rank is capped at 2 and also at traitCount - 1. Example: with
                            // traitCount 2, rank can reach 1, and a further forward press shows a
                            // message instead of moving.
                            if (rank < 2) {
                                if (rank < Game.player.traitCount - 1) {
                                    rank++;
                                    // invalidate is called after every visible change on this page
                                    // so the text renderer rebuilds its output.
                                    textRenderer.invalidate();
                                } else {
                                    messageBox.showMessage("剧情还未开启该秉性，请耐心等待。");
                                }
                            }
                            break;
                        case -3:
                        case 52:
                            if (rank > 0) {
                                rank--;
                                textRenderer.invalidate();
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (keyCode) {
                        // The close key does not return to the bar here. It opens the rank picker
                        // and stops autoScroll. Only the picker's own close key clears
                        // needsRedraw.
                        case -7:
                            autoScroll = false;
                            changing = true;
                            break;
                        case -2:
                        case 56:
                            // choiceIndex is clamped to 0..2. invalidate runs even when the clamp
                            // left the value unchanged.
                            if (choiceIndex < 2)
                                choiceIndex++;
                            textRenderer.invalidate();
                            break;
                        case -1:
                        case 50:
                            if (choiceIndex > 0)
                                choiceIndex--;
                            textRenderer.invalidate();
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 2:
                // While busy, pages 2 and 3 hand every key to handleKey3 and skip their own logic.
                if (busy) {
                    handleKey3(keyCode);
                    return;
                }
                // Page 2 switches between a compact equipment list and a detail view. detailOpen
                // is set and cleared together with compactLayout.
                if (compactLayout) {
                    switch (keyCode) {
                        case -7:
                            // Closing resets activeIndex but not firstVisible.
                            compactLayout = false;
                            needsRedraw = false;
                            activeIndex = 0;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            selectItem(selectedEquip);
                            break;
                        case -4:
                        case 54:
                            // Moving the cursor also changes selectedEquip and rebuilds its
                            // description, so both always follow activeIndex.
                            if (activeIndex < enhanceItems.length - 1) {
                                activeIndex++;
                                selectedEquip = enhanceItems[activeIndex];
                                buildDescription();
                            }
                            // Keeps a window of three rows with firstVisible at the top. Example:
                            // firstVisible 0 and activeIndex 3 gives 3 - 0 > 2, so firstVisible
                            // becomes 1.
                            if ((activeIndex - firstVisible) > 2)
                                firstVisible++;
                            break;
                        case -3:
                        case 52:
                            if (activeIndex > 0) {
                                activeIndex--;
                                selectedEquip = enhanceItems[activeIndex];
                                buildDescription();
                            }
                            // Scrolls up by one when the cursor rises above the top row of the
                            // window.
                            if (activeIndex < firstVisible)
                                firstVisible--;
                            break;
                        case -2:
                        case 56:
                            // Opens the detail view on its first entry.
                            compactLayout = false;
                            detailOpen = true;
                            listOffset = 0;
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
                        case 54:
                            // Moves forward through the detail entries and wraps to 0 after the
                            // last one.
                            listOffset++;
                            if (listOffset > (skillDescriptions.length - 1))
                                listOffset = 0;
                            break;
                        case -3:
                        case 52:
                            listOffset--;
                            // Stepping back from 0 wraps to a fixed 2.
                            if (listOffset < 0)
                                listOffset = 2;
                            break;
                        case -2:
                        case 56:
                            listOffset = 1;
                            break;
                        case -1:
                        case 50:
                            if (listOffset == 1) {
                                listOffset = 0;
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
                if (busy) {
                    handleKey3(keyCode);
                    return;
                }
                if (awakenPending) {
                    switch (keyCode) {
                        case -7:
                            awakenPending = false;
                            costMultiplier = 1;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // Spirit and gold are checked against the full batch before
                            // ingredients. Each shortage shows its own prompt and stops.
                            if (needSpirit * costMultiplier > Game.player.spirit) {
                                promptSpiritShortage("无法合成");
                                break;
                            }
                            if (needCoin * costMultiplier > Game.player.getGold()) {
                                promptGoldShortage("无法合成");
                                break;
                            }
                            boolean ok = true;
                            // For each missing ingredient, the shortfall priced at one and a half
                            // times the item price is added into needCoin itself. Example: 2
                            // needed per craft, a batch of 3, 4 owned, price 10 gives (6 - 4) * 10
                            // * 3 / 2 = 30 added.
                            for (int i = 0; i < ingredientCount; i++) {
                                if (bonusValues[i] * costMultiplier > ingredientHave[i]) {
                                    ok = false;
                                    needCoin += (bonusValues[i] * costMultiplier - ingredientHave[i])
                                            * ingredients[i].item.getPrice() * 3 / 2;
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
                                    .append(selectedEquip.item.name)
                                    .append("?");
                            messageBox.reserved = 2;
                            messageBox.showConfirm(sb.toString()
                                    .toCharArray());
                            break;
                        case -4:
                        case 54:
                            // items of type 26 are crafted at most 10 at a time, others 50
                            costMultiplier++;
                            if (resultItem.item.type == 26 && costMultiplier > 10) {
                                costMultiplier = 1;
                                break;
                            }
                            if (resultItem.item.type != 26 && costMultiplier > 50) {
                                costMultiplier = 1;
                            }
                            break;
                        case -3:
                        case 52:
                            // Stepping back below 1 wraps to the type's maximum, either 10 or 50.
                            costMultiplier--;
                            if (resultItem.item.type == 26 && costMultiplier <= 0) {
                                costMultiplier = 10;
                                break;
                            }
                            if (resultItem.item.type != 26 && costMultiplier <= 0) {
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
                            // since stepping through enhanceList may have changed it.
                            enhanceOpen = false;
                            selectedEquip = enhanceItems[selectedIndex2];
                            break;
                        case -6:
                        case -5:
                        case 53:
                            StringBuffer sb = new StringBuffer();
                            // A selection with a count of zero gets an explanatory message and no
                            // confirm.
                            if (selectedEquip.count == 0) {
                                sb.append("您没有").append(selectedEquip.item.name)
                                        .append("无法强化。");
                                messageBox.showMessage(sb.toString());
                                break;
                            }
                            sb.append("强化需要").append(enhanceCost).append("金。&");
                            // The wording depends on whether the grid item can still be upgraded.
                            // The confirm always states enhanceCost.
                            if (enhanceItems[selectedIndex2].isUpgradable()) {
                                sb.append("是否确认强化")
                                        .append(enhanceItems[selectedIndex2].item.name)
                                        .append("?");
                            } else {
                                sb.append(enhanceItems[selectedIndex2].item.name)
                                        .append("已经升到满级，是否确认增强其属性？");
                            }
                            messageBox.reserved = 1;
                            messageBox.showConfirm(sb.toString().toCharArray());
                            break;
                        case -4:
                        case 54:
                            // batchIndex is clamped to enhanceList's range, and selectedEquip is
                            // reassigned even when the index did not move.
                            if (batchIndex < enhanceList.length - 1)
                                batchIndex++;
                            selectedEquip = enhanceList[batchIndex];
                            break;
                        case -3:
                        case 52:
                            if (batchIndex > 0)
                                batchIndex--;
                            selectedEquip = enhanceList[batchIndex];
                            break;
                        default:
                            break;
                    }
                } else if (dragging2) {
                    // Every key in the category chooser resets the grid cursor, so entering a grid
                    // always starts at its first item.
                    selectedIndex2 = 0;
                    switch (keyCode) {
                        case -7:
                            needsRedraw = false;
                            // When leaving from the chooser, a pending scene event is triggered
                            // once and then cleared so it cannot fire again.
                            if (Game.scene.pendingEvent != null) {
                                Game.scene.pendingEvent.trigger(0, 0, null);
                                Game.scene.pendingEvent = null;
                            }
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // An empty category cannot be entered. The chooser stays open.
                            if (enhanceItems.length != 0) {
                                dragging2 = false;
                                selectedEquip = enhanceItems[selectedIndex2];
                                refreshEquipPreview();
                                textRenderer.invalidate();
                            }
                            break;
                        case -4:
                        case 54:
                            // categoryIndex2 is clamped to 0..categoryCount-1. loadCategory runs
                            // even at the ends, reloading the same category.
                            if (categoryIndex2 < categoryCount - 1)
                                categoryIndex2++;
                            loadCategory(categoryIndex2);
                            break;
                        case -3:
                        case 52:
                            if (categoryIndex2 > 0)
                                categoryIndex2--;
                            loadCategory(categoryIndex2);
                            break;
                        default:
                            break;
                    }
                } else {
                    // From the grid, the close key goes back to the category chooser and resets
                    // the selection and scroll instead of closing the page.
                    if (keyCode == -7) {
                        textRenderer.invalidate();
                        selectedEquip = null;
                        selectedIndex2 = 0;
                        scrollOffset = 0;
                        dragging2 = true;
                        return;
                    }
                    // With an empty grid every key except close is ignored. This avoids indexing
                    // enhanceItems at 0.
                    if (enhanceItems.length != 0) {
                        // grid of 9 columns, 3 rows visible
                        switch (keyCode) {
                            case -6:
                            case -5:
                            case 53:
                                selectItem(selectedEquip);
                                break;
                            case -4:
                            case 54:
                                if (selectedIndex2 < enhanceItems.length - 1) {
                                    selectedIndex2++;
                                    // scrollOffset counts rows of 9. The cursor is visible while
                                    // selectedIndex2 - scrollOffset * 9 stays in 0..26. Example:
                                    // with offset 0, moving from 26 to 27 scrolls to offset 1.
                                    if (selectedIndex2 - scrollOffset * 9 >= 27)
                                        scrollOffset++;
                                }
                                break;
                            case -3:
                            case 52:
                                if (selectedIndex2 > 0) {
                                    selectedIndex2--;
                                    if (selectedIndex2 < scrollOffset * 9)
                                        scrollOffset--;
                                }
                                break;
                            case -2:
                            case 56:
                                // A row jump is allowed only when a full row of items lies ahead.
                                // Example: with 30 items, index 20 can jump to 29 but index 21
                                // cannot.
                                if (selectedIndex2 < enhanceItems.length - 9) {
                                    selectedIndex2 += 9;
                                    if (selectedIndex2 - scrollOffset * 9 >= 27)
                                        scrollOffset++;
                                }
                                break;
                            case -1:
                            case 50:
                                // Jumping up a row needs at least one row above. The window
                                // scrolls up once the cursor falls before the top visible row.
                                if (selectedIndex2 >= 9) {
                                    selectedIndex2 -= 9;
                                    if (selectedIndex2 < scrollOffset * 9)
                                        scrollOffset--;
                                }
                                break;
                            default:
                                break;
                        }
                        // After any key the selection, preview and text are refreshed from
                        // selectedIndex2, even when the key did nothing.
                        selectedEquip = enhanceItems[selectedIndex2];
                        refreshEquipPreview();
                        textRenderer.invalidate();
                    }
                }
                return;
            case 4:
                // Page 4 quest detail. A first close dismisses the pending detail. The confirm key
                // shows the second layer only when canEquip is true.
                if (confirmPending && !confirmVisible) {
                    if (keyCode == -7)
                        confirmPending = false;
                    if (keyCode == -6 && canEquip)
                        confirmVisible = true;
                    return;
                }
                // With both layers showing, only the close key does anything, and it removes the
                // top layer.
                if (confirmPending && confirmVisible) {
                    if (keyCode == -7)
                        confirmVisible = false;
                    return;
                }

                switch (keyCode) {
                    case -7:
                        // The close key exits to the bar only from the top level. Inside either
                        // list it returns to the top level and resets that list's cursor and
                        // scroll.
                        if (!dragging && !hasSelection) {
                            needsRedraw = false;
                            return;
                        }
                        if (!dragging && !hasSelection)
                            return;
                        dragging = false;
                        hasSelection = false;
                        listCursor = 0;
                        columns = 0;
                        return;
                    case -2:
                    case 56:
                        // At the top level, moving down picks column 1. columnIndex is clamped to
                        // 0..1.
                        if (!hasSelection && !dragging) {
                            columnIndex++;
                            if (columnIndex > 1)
                                columnIndex = 1;
                            return;
                        }
                        if (hasSelection) {
                            // Action list with a four-row window. Example: colScroll 0 and
                            // colIndex 4 gives 0 + 3 < 4, so colScroll becomes 1.
                            if (colIndex < actionButtons.length - 1) {
                                colIndex++;
                                if (colScroll + 4 - 1 < colIndex)
                                    colScroll++;
                            }
                            return;
                        }
                        // Grid list with the same four-row window, kept in columns as its top row.
                        if (dragging && gridItems != null) {
                            if (listCursor < gridItems.length - 1) {
                                listCursor++;
                                if (columns + 4 - 1 < listCursor)
                                    columns++;
                            }
                            return;
                        }
                        // otherwise handled like the confirm keys
                    case -6:
                    case -5:
                    case 53:
                        textRenderer.invalidate();
                        // At the top level, the confirm key opens the list chosen by columnIndex.
                        // Column 1 opens only when gridItems is not null.
                        if (!hasSelection && !dragging) {
                            if (columnIndex == 0)
                                hasSelection = true;
                            if (columnIndex == 1 && gridItems != null)
                                dragging = true;
                            return;
                        }
                        // Picking a quest that is pending or running opens the detail confirm.
                        // Other quests are only stored in selectedItem.
                        if (hasSelection) {
                            selectedItem = actionButtons[colIndex];
                            if (selectedItem.pending || selectedItem.running) {
                                confirmPending = true;
                                return;
                            }
                        } else if (dragging) {
                            selectedItem = gridItems[listCursor];
                            if (selectedItem.pending || selectedItem.running) {
                                selectedItem = gridItems[listCursor];
                                confirmPending = true;
                                return;
                            }
                        } else if (selectedItem != null) {
                            return;
                        }
                        return;
                    case -1:
                    case 50:
                        if (!hasSelection && !dragging) {
                            columnIndex--;
                            if (columnIndex < 0)
                                columnIndex = 0;
                            return;
                        }
                        // Moving up clamps the window top down to the cursor so the cursor stays
                        // visible.
                        if (hasSelection && colIndex > 0) {
                            colIndex--;
                            if (colIndex < colScroll)
                                colScroll = colIndex;
                            return;
                        }
                        if (dragging && gridItems != null && listCursor > 0) {
                            listCursor--;
                            if (listCursor < columns)
                                columns = listCursor;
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
                    needsRedraw = false;
                }
                return;
            case 6:
                // lastIndex picks the sub-page of page 6. Sub-page 0 is the option list, and
                // options 3 and 4 switch to their own sub-pages.
                switch (lastIndex) { // sub page of the system menu
                    case 0: {
                        // Index of the last entry in tabOrder. Cursor movement is bounded against
                        // it.
                        int lastOption = tabOrder.length - 1;
                        switch (keyCode) {
                            case -7:
                                needsRedraw = false;
                                return;
                            case -6:
                            case -5:
                            case 53:
                                // Options act only while active is false.
                                if (!active) {
                                    switch (tabOrder[menuCursor]) {
                                        case 0: {
                                            char[] text = stringTable.get((short) 185);
                                            // Option 0 depends on the scene flag. When the flag is
                                            // off it shows table entry 185 and drops any pending
                                            // scene event. When it is on it shows a confirm from
                                            // entry 182.
                                            if (!Game.scene.saveEnabled) {
                                                messageBox.showMessage(text);
                                                Game.scene.pendingEvent = null;
                                                return;
                                            }
                                            messageBox.reserved = 10;
                                            char[] prompt = stringTable.get((short) 182);
                                            messageBox.showConfirm(prompt);
                                            return;
                                        }
                                        case 1: {
                                            // Option 1 needs an existing save. Its confirm is sent
                                            // to Game.scene as the listener.
                                            if (!Game.hasSave()) {
                                                messageBox.showMessage("您没有存档".toCharArray());
                                                return;
                                            }
                                            messageBox.listener = Game.scene;
                                            messageBox.reserved = 6;
                                            char[] prompt = stringTable.get((short) 104);
                                            messageBox.showConfirm(prompt);
                                            return;
                                        }
                                        case 2:
                                            // Option 2 switches to page 8 without leaving the
                                            // page, and page 8's close key brings it back here.
                                            mode = 8;
                                            return;
                                        case 3:
                                            lastIndex = 3;
                                            return;
                                        case 4:
                                            lastIndex = 4;
                                            return;
                                        // Options 5 and 6 show the same confirm from table entry
                                        // 70.
                                        case 5: {
                                            char[] prompt = stringTable.get((short) 70);
                                            messageBox.reserved = 4;
                                            messageBox.showConfirm(prompt);
                                            return;
                                        }
                                        case 6: {
                                            char[] prompt = stringTable.get((short) 70);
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
                            case 56:
                                // Stepping down stays below lastOption - 1, and stepping up stops
                                // at 0.
                                if (menuCursor < lastOption - 1)
                                    menuCursor++;
                                break;
                            case -1:
                            case 50:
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
                        // Sub-page 3 changes the SoundManager volume. Its close key returns to the
                        // option list.
                        switch (keyCode) {
                            case -7:
                                lastIndex = 0;
                                break;
                            case -4:
                            case 54:
                                SoundManager.getInstance().volumeUp();
                                break;
                            case -3:
                            case 52:
                                SoundManager.getInstance().volumeDown();
                                break;
                            default:
                                break;
                        }
                        return;
                    case 4:
                        switch (keyCode) {
                            case -7:
                                lastIndex = 0;
                                break;
                            case -2:
                            case 56:
                                // Sub-page 4 scrolls only when cursorX is above 170. anchorY moves
                                // in steps of 16 within 0..cursorX - 32. Example: with cursorX 250
                                // the maximum is 218.
                                if (cursorX > 170) {
                                    anchorY += 16;
                                    if (anchorY >= cursorX - 32)
                                        anchorY = cursorX - 32;
                                }
                                break;
                            case -1:
                            case 50:
                                if (cursorX > 170) {
                                    anchorY -= 16;
                                    if (anchorY < 0)
                                        anchorY = 0;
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
                        itemCount = 0;
                        expTable = AchievementManager
                                .getInstance()
                                .getSortedIds(itemCount);
                        itemIndex = 0;
                        itemPage = 0;
                        mode = 6;
                        break;
                    case -4:
                    case 54:
                        // itemCount is a category in 0..3. Every change reloads the sorted ids and
                        // resets both cursors.
                        if (itemCount < 3)
                            itemCount++;
                        expTable = AchievementManager
                                .getInstance()
                                .getSortedIds(itemCount);
                        itemIndex = 0;
                        itemPage = 0;
                        break;
                    case -3:
                    case 52:
                        if (itemCount > 0)
                            itemCount--;
                        expTable = AchievementManager
                                .getInstance()
                                .getSortedIds(itemCount);
                        itemIndex = 0;
                        itemPage = 0;
                        break;
                    case -2:
                    case 56:
                        // itemPage is the selected row and itemIndex is the top of the window,
                        // which stays within 10 rows of the selection. Example: with itemIndex 0
                        // and itemPage 10, the next press gives 1 and 11.
                        if (expTable != null && itemPage < expTable.length - 1) {
                            if (itemPage - itemIndex >= 10)
                                itemIndex++;
                            itemPage++;
                        }
                        break;
                    case -1:
                    case 50:
                        if (expTable != null && itemPage > 0) {
                            // The window scrolls up only when the selection is already on its top
                            // row.
                            if (itemIndex == itemPage)
                                itemIndex--;
                            itemPage--;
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

}
