/*
 * Runs a game menu layer whose screen is chosen by the integer mode: open() prepares and shows the
 * chosen screen, and reloadMode() refreshes its data without changing visibility. Inventory tabs,
 * the enhance flow and the awakening list all fill the shared items array, which itemCursor or
 * awakenCursor index and from which selectedItem is taken. When the action popup is open, keys go
 * to popupKey, which runs the chosen row's action on selectedItem and then reloads the lists that
 * action changed. Item details are built as brace-tagged colour markup and scrolled upward frame
 * by frame, and sword awakening swaps the equipped sword for the template whose id is one higher.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {
   private GameCanvas canvas;
   private int cursor;
   public String[] lines;
   boolean visible = false;
   private boolean panelOpen;
   /**
    * Picks the screen that open() and reloadMode() prepare. In the shown code, 1 needs a fairy, 2
    * is the awakening list, 3 the inventory tabs, 4 the quest lists, 5 the map, 6 a paged view and
    * 8 the record book. Mode 0 and any other value do nothing.
    */
   int mode = 3;
   private int itemTop;
   private char[] infoText;
   private int tick;
   private boolean questDetail;
   private int questPage;
   private int doneCursor;
   private int doneTop;
   private int questCursor;
   private int questTop;
   private Quest[] doneQuests;
   private Quest[] quests;
   private boolean doneFocus;
   private char[] titleText;
   private char[] nameText;
   private char[] descText;
   private char[] costText;
   private char[] hintText;
   char[] messageText;
   private char[] leftLabel;
   private char[] rightLabel;
   /**
    * List for the current tab or the awakening screen. loadCategory and loadAwakenItems replace it
    * as a whole, so any cursor into it must be clamped after each reload.
    */
   private Item[] items;
   private Item selectedItem;
   private boolean tabFocus;
   private boolean enhancing;
   private boolean subMenuOpen;
   private int stoneIndex;
   /**
    * The number of entries fixes categoryCount. The last index is the tab that refreshRecipe and
    * openSynthesis treat as synthesis, and it matches case 5 of loadCategory.
    */
   private String[] categoryNames = {"\u88c5\u5907", "\u7269\u54c1", "\u6750\u6599", "\u79d8\u7c4d", "\u85cf\u5b9d\u56fe",
         "\u5408\u6210"};
   private int categoryCount = categoryNames.length;
   private int questCount;
   private AnimSprite cursorSprite;
   private Image coinIcon;
   private AnimSprite iconSprite;
   private TextRenderer text;
   private MessageBox messageBox;
   private DialogPanel dialog;
   private MapPanel mapPanel;
   private int pageIndex = 0;
   private int pageCursor;
   private int category;
   private int itemCursor;
   private Item detailItem;
   private int scrollDelay;
   private StringBuffer detailText = new StringBuffer();
   /**
    * Y origin of the detail text. It starts at the box top and is decremented to scroll the text
    * up.
    */
   private int detailY;
   private char[] cachedName;
   private char[] cachedDesc;
   boolean popupOpen;
   private int popupRows;
   private int popupCursor;
   private char[] popupText;
   private int popupWidth;
   /**
    * Action code for each popup row, read at popupCursor: 0 starts enhancing, 2 equips, 3 awakens,
    * 5 uses, 6 opens the sub menu and 7 moves to awakening confirmation.
    */
   private int[] popupActions;
   /**
    * Enhance cost by item level, starting at level 1. Levels past the table reuse the last entry:
    * level 9 gives index 8, which is clamped to 6, so the cost is 2000.
    */
   private int[] enhanceCosts = {500, 700, 900, 1200, 1600, 1800, 2000};
   private int enhanceCost;
   /**
    * Parallel to markerX and markerY. Index i of each array describes the same map marker.
    */
   short[] markerIds;
   private short[] markerX;
   private short[] markerY;
   private int mapScrollX;
   private int mapScrollY;
   private int markerTarget;
   private int panelTimer;
   /**
    * Always five entries once loadStones has run, one per stone id from 17 to 21.
    */
   private Item[] enhanceStones = new Item[5];
   private int recordPage;
   /**
    * Loaded at construction for page 0. open() reloads it for mode 8.
    */
   private int[] recordEntries = RecordBook.getInstance().page(recordPage);
   boolean scrollPaused;
   private int hintTimer;
   private boolean fairyMenuOpen;
   private boolean awakenOpen;
   private int awakenTop;
   private int awakenCursor;
   private boolean awakenConfirm;
   private int awakenStep;
   /**
    * Minimum player level for each awakening, indexed by the sword template id minus 51. The
    * player's level must be strictly above the entry.
    */
   private int[] awakenLevels;

   // Builds the item description once per item, then scrolls it when it is taller than the box.
   private void drawItemDetail(Graphics graphics, Item item, int x, int top, int width, int height) {
      // The rebuild happens only when a different item reference arrives, so the same item keeps
      // its scroll position from frame to frame.
      if (item != this.detailItem) {
         this.detailY = top;
         this.detailItem = item;
         String[] statNames = {"\u653b\u51fb\u529b", "\u9632\u5fa1\u529b", "\u751f\u547d\u503c", "\u7075\u6c14\u503c",
               "\u547d\u4e2d\u7387", "\u66b4\u51fb\u7387", "\u56de\u907f\u7387"};
         int[] stats = item.stats((int) item.level);
         detailText = new StringBuffer();
         // Items with a single level take their name colour from the template quality. Levelled
         // items take it from the first entry of qualityLevels().
         if (item.maxLevel() == 1) {
            detailText.append("{").append(Item.colorTag(item.template.quality));
         } else {
            detailText.append("{").append(Item.colorTag(item.qualityLevels()[0]));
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
         if (item.maxLevel() != 1) {
            detailText.append("|{0xffa940\u5f53\u524d\u7b49\u7ea7:}{0xf70e4f").append(item.level).append("}{0xffffff/")
                  .append(item.maxLevel()).append("}");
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
      drawBox(graphics, x, top, width, height, 526370);
      graphics.setClip(x + 3, top + 3, width - 6, height - 6);
      graphics.setColor(16777215);
      // drawWrapped returns the height of the wrapped text, which decides below whether scrolling
      // is needed.
      int textHeight = text.drawWrapped(graphics, detailText.toString().toCharArray(), x + 6, detailY + 6, width - 15, 16777215);
      graphics.setClip(0, 0, 240, 320);
      // Text at least as tall as the box waits 15 frames and then moves up one pixel per call.
      // Once it has fully passed the top, it restarts. With top 100 and a height of 200, detailY
      // falls to -101, where 100 - (-101) = 201 > 200, so it resets to 100.
      if (textHeight >= height && !scrollPaused) {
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
      quests = QuestBook.getInstance().activeQuests();
      questCursor = 0;
      questTop = 0;
      int length = quests.length;
      for (int i = 0; i < length; i++) {
         if (quests[i].tracked) {
            questTop = i;
            questCursor = i;
            break;
         }
      }
      // keep a full page of four rows visible
      if (questTop >= quests.length - 4 + 1) {
         questTop = quests.length - 4;
      }
      doneQuests = QuestBook.getInstance().finishedQuests();
      doneTop = 0;
      doneCursor = 0;
      doneFocus = false;
      questDetail = false;
   }

   private final void drawMoney(Graphics graphics, int x, int y) {
      new StringBuffer().append(Game.player.getMoney());
      // The box width is the width of the money digits plus the coin icon plus 8 pixels of
      // padding.
      int boxWidth = text.stringWidth(new StringBuffer().append(Game.player.getMoney()).toString()) + coinIcon.getWidth() + 8;
      // Centred on x 120: a 60-pixel box starts at x 90. The x and y arguments are not used for
      // placement.
      int boxX = 120 - (boxWidth >> 1);
      drawSmallBox(graphics, boxX, 300, boxWidth, 17);
      graphics.setColor(16580360);
      text.drawRightAligned(graphics, Game.player.getMoney(), boxX + boxWidth - 5, 303);
      graphics.drawImage(coinIcon, boxX + 4, 305, 0);
   }

   // Replaces the equipped sword with its next stage.
   private void awakenSword(Item sword) {
      // The next stage is always the template with an id one higher.
      short id = sword.template.id;
      short nextId = (short) (id + 1);
      // The old sword is unequipped and removed before the new one is added, so its stats no
      // longer count when updateStats runs.
      sword.unequip();
      Game.player.equipment[0] = null;
      Game.player.removeItem(id);
      Game.player.addItem(nextId);
      Item awakened = Game.player.findItem(nextId);
      // The new sword's level is the player's level above swordLevelUsed, capped at its max level.
      // Player level 30, swordLevelUsed 20 and max 15 give level 10.
      if (Game.player.getLevel() > Game.player.swordLevelUsed) {
         awakened.level = (short) (Game.player.getLevel() - Game.player.swordLevelUsed);
         if (awakened.level > awakened.maxLevel()) {
            awakened.level = (short) awakened.maxLevel();
         }
      }
      awakened.equip();
      Game.player.equipment[0] = awakened;
      // Adding the max level moves the baseline, so the next awakening counts only the player
      // levels gained after this one.
      Game.player.swordLevelUsed += awakened.maxLevel();
      Game.player.updateStats();
      Game.showGain("\u661f\u8fb0\u5251", 1);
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
         messageBox.show(buffer.toString());
      }
   }

   public final void awakenEquippedSword() {
      Item sword = Game.player.equipment[0];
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
      if (items != null && items.length != 0) {
         Game.hud.menuShown = true;
         tabFocus = false;
         selectedItem = items[0];
         return;
      }
      messageBox.show("\u6ca1\u6709\u53ef\u5f3a\u5316\u7684\u88c5\u5907\uff0c\u65e0\u6cd5\u5f3a\u5316");
      visible = false;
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
         int wordWidth = text.charsWidth(options, start, wordLength);
         // Centres the word within popupWidth, offset 5 pixels from the box edge.
         text.drawChars(graphics, options, start, wordLength, x + 4 + 1 + (this.popupWidth - wordWidth >> 1), textY);
         textY += 18;
         row++;
      }
   }

   /**
    * -7 closes the popup and drops its text. -6, -5 and 53 confirm the highlighted action. -2 and
    * 56 move down, and -1 and 50 move up, clamped to the range 0 to popupRows - 1. Confirming
    * while selectedItem is null leaves the popup open.
    */
   private void popupKey(int key) {
      switch (key) {
         case -7:
            popupOpen = false;
            popupText = null;
            return;
         case -6:
         case -5:
         case 53:
            if (selectedItem != null) {
               Player player = Game.player;
               Item[] equipment = player.equipment;
               int slot = selectedItem.slot();
               short id = selectedItem.id();
               switch (popupActions[popupCursor]) {
                  case 0:
                     {
                        enhancing = true;
                        // The cost comes from the level of the entry under itemCursor, not from
                        // selectedItem, and is clamped to the last cost.
                        int costIndex = items[itemCursor].level - 1;
                        if (costIndex >= enhanceCosts.length - 1) {
                           costIndex = enhanceCosts.length - 1;
                        }
                        enhanceCost = enhanceCosts[costIndex];
                        stoneIndex = 0;
                        // From here selectedItem points at a stone, so the enhance flow works on
                        // stones rather than the equipment.
                        selectedItem = enhanceStones[stoneIndex];
                        break;
                     }
                  case 2:
                     {
                        // slot() is 1-based here: slot 1 maps to equipment[0].
                        Item worn = equipment[slot - 1];
                        // Choosing the piece already worn changes nothing.
                        if (worn != selectedItem) {
                           if (selectedItem.template.requiredLevel > Game.player.getLevel()) {
                              StringBuffer buffer = new StringBuffer();
                              buffer.append(selectedItem.template.name)
                                    .append("\u9700\u8981\u7b49\u7ea7").append(selectedItem.template.requiredLevel)
                                    .append("\u60a8\u5f53\u524d\u7b49\u7ea7").append(Game.player.getLevel());
                              buffer.append("\uff0c\u7b49\u7ea7\u4e0d\u591f\u65e0\u6cd5\u88c5\u5907\u3002");
                              messageBox.show(buffer.toString().toCharArray());
                              break;
                           }
                           if (worn != null) {
                              worn.unequip();
                           }
                           selectedItem.equip();
                           equipment[slot - 1] = selectedItem;
                           player.updateStats();
                        }
                        break;
                     }
                  case 3:
                     {
                        if (!Game.player.skillUnlocked[0]) {
                           messageBox.show("\u89c9\u9192\u529f\u80fd\u8fd8\u672a\u5f00\u542f\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002");
                           break;
                        }
                        // Awakening needs the previous stage, the template whose id is one lower,
                        // to be in the inventory.
                        ItemTemplate previous = Game.template((short) (selectedItem.template.id - 1));
                        if (Game.player.findItem(previous.id) == null) {
                           StringBuffer buffer = new StringBuffer("\u60a8\u6ca1\u6709");
                           buffer.append(Game.template((short) (selectedItem.template.id - 1)).name);
                           buffer.append(",\u65e0\u6cd5\u89c9\u9192");
                           messageBox.show(buffer.toString());
                           break;
                        }
                        if (Game.player.getLevel() <= awakenLevels[selectedItem.template.id - 50 - 1]) {
                           StringBuffer buffer = new StringBuffer();
                           buffer.append("\u5929\u4f51\u7b49\u7ea7\u672a\u8fbe\u5230");
                           buffer.append(Game.template(selectedItem.template.id).name);
                           buffer.append("\u7684\u89c9\u9192\u7b49\u7ea7\uff0c\u4e0d\u80fd\u89c9\u9192\u3002");
                           messageBox.show(buffer.toString());
                           break;
                        }
                        // The soul cost is read from the entry under awakenCursor. Failing this
                        // check closes the popup and returns directly.
                        if (Game.player.soul < items[awakenCursor].template.awakenCost()) {
                           popupOpen = false;
                           showNotice("\u65e0\u6cd5\u89c9\u9192");
                           return;
                        }
                        Game.player.spendSoul(items[awakenCursor].template.awakenCost());
                        // The equipped sword is what gets awakened, not selectedItem. The list is
                        // then rebuilt because the old sword is gone.
                        awakenSword(Game.player.equipment[0]);
                        awakenCursor = 0;
                        loadAwakenItems();
                        if (items != null && items.length != 0) {
                           selectedItem = items[awakenCursor];
                        }
                        updateAwakenInfo();
                        break;
                     }
                  case 5:
                     {
                        short usedId = selectedItem.id();
                        // Tabs 3 and 4 do not remove the item before use() runs. Every other tab
                        // spends one.
                        if (category != 4 && category != 3) {
                           player.removeItem(usedId);
                        }
                        selectedItem.use();
                        if (Item.isQuestItem(id)) {
                           player.updateTracking();
                        }
                        // After a reload the cursor is clamped: cursor 4 of 5 items becomes 3 when
                        // 4 remain. An empty tab sends focus back to the tab row.
                        loadCategory(category);
                        if (items != null && items.length != 0) {
                           selectedItem = null;
                           if (itemCursor >= items.length) {
                              itemCursor = items.length - 1;
                           }
                           if (itemCursor != -1) {
                              selectedItem = items[itemCursor];
                              refreshRecipe();
                              text.reset();
                           }
                        } else {
                           text.reset();
                           selectedItem = null;
                           itemCursor = 0;
                           itemTop = 0;
                           tabFocus = true;
                        }
                        Game.hud.refresh();
                        QuestBook.getInstance().refresh();
                        break;
                     }
                  case 6:
                     subMenuOpen = true;
                     break;
                  case 7:
                     awakenOpen = false;
                     awakenConfirm = true;
                     awakenStep = 0;
                     break;
                  default:
                     break;
               }
               // Every action path that reaches here closes the popup.
               popupOpen = false;
            }
            return;
         case -2:
         case 56:
            if (popupCursor < popupRows - 1) {
               popupCursor++;
            }
            return;
         case -1:
         case 50:
            if (popupCursor > 0) {
               popupCursor--;
            }
            return;
         default:
            return;
      }
   }

   public final void openPanel() {
      panelOpen = true;
      panelTimer = 0;
   }

   public final void closePanel() {
      panelOpen = false;
      panelTimer = 0;
   }

   // Only the synthesis tab shows a recipe.
   private void refreshRecipe() {
      if (category != categoryNames.length - 1) {
         return;
      }
      showRecipe(new Item(selectedItem.template.id));
   }

   private void loadStones() {
      // A stone the player lacks gets a zero-count placeholder, so callers can index all five
      // without null checks.
      short[] stoneIds = {17, 18, 19, 20, 21};
      enhanceStones = new Item[5];
      for (int i = 0; i < 5; i++) {
         enhanceStones[i] = Game.player.findItem(stoneIds[i]);
         if (enhanceStones[i] == null) {
            enhanceStones[i] = new Item(stoneIds[i]);
            enhanceStones[i].count = 0;
         }
      }
   }

   private void loadCategory(int tab) {
      loadStones();
      switch (tab) {
         case 0:
            // Tab 0 holds every type 2 item.
            items = Game.player.itemsOfType(2);
            return;
         case 1:
            {
               short[] ids = {7, 8, 9, 10, 11, 12, 26};
               items = Game.player.itemsOf(ids);
               return;
            }
         case 2:
            {
               // A temporary array sized to the inventory is filled with types 9, 8 and 7 in that
               // order, then trimmed. Counts of 3, 2 and 1 give 6 entries. This relies on the
               // three counts together not exceeding the inventory size.
               items = new Item[Game.inventory.size()];
               Item[] first = Game.player.itemsOfType(9);
               System.arraycopy(first, 0, items, 0, first.length);
               int length = first.length;
               Item[] second = Game.player.itemsOfType(8);
               System.arraycopy(second, 0, items, length, second.length);
               int offset = length + second.length;
               Item[] third = Game.player.itemsOfType(7);
               System.arraycopy(third, 0, items, offset, third.length);
               int total = offset + third.length;
               Item[] trimmed = new Item[total];
               System.arraycopy(items, 0, trimmed, 0, total);
               items = trimmed;
               return;
            }
         case 3:
            {
               // Two passes: the first counts the ids from 116 to 136 that have templates, and the
               // second fills an array of exactly that size.
               int count = 0;
               for (int id = 116; id <= 136; id++) {
                  if (Game.template((short) id) != null) {
                     count++;
                  }
               }
               short[] ids = new short[count];
               int index = 0;
               for (int id = 116; id <= 136; id++) {
                  if (Game.template((short) id) != null) {
                     ids[index] = (short) id;
                     index++;
                  }
               }
               items = Game.player.itemsOf(ids);
               return;
            }
         case 4:
            {
               short[] ids = {27, 28, 29, 30, 31};
               items = Game.player.itemsOf(ids);
               return;
            }
         case 5:
            {
               short[] ids = {32, 33, 34, 35, 36, 37, 38};
               items = new Item[ids.length];
               for (int i = 0; i < ids.length; i++) {
                  // The synthesis tab lists all seven recipes from their templates, whether the
                  // player owns them or not.
                  items[i] = new Item(Game.template(ids[i]));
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
      category = categoryCount - 1;
      loadCategory(category);
      tabFocus = false;
      itemCursor = items.length - 1;
      selectedItem = items[itemCursor];
      refreshRecipe();
      text.reset();
      Game.hud.menuShown = true;
   }

   /**
    * Reloads data for the current mode without touching visibility. Mode 5 centres the map on the
    * current map and caches the quest count.
    */
   private void reloadMode() {
      switch (mode) {
         case 2:
            awakenCursor = 0;
            loadAwakenItems();
            return;
         case 3:
            selectedItem = null;
            cachedName = null;
            cachedDesc = null;
            category = 0;
            loadCategory(0);
            return;
         case 4:
            questPage = 0;
            text.reset();
            loadQuests();
            return;
         case 5:
            focusMarker(Game.currentMap.id);
            questCount = QuestBook.getInstance().count();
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
            if (!Game.player.hasFairy) {
               messageBox.show("\u6ca1\u6709\u4ed9\u7075\u8ddf\u968f\uff0c\u65e0\u6cd5\u8fdb\u884c\u64cd\u4f5c");
               return;
            }
            fairyMenuOpen = true;
            visible = true;
            return;
         case 2:
            // Mode 2 uses the items already loaded and requires at least one entry, since it
            // selects items[0].
            if (items == null) {
               return;
            }
            awakenCursor = 0;
            awakenTop = 0;
            selectedItem = items[awakenCursor];
            updateAwakenInfo();
            awakenOpen = true;
            visible = true;
            return;
         case 3:
            tabFocus = true;
            enhancing = false;
            subMenuOpen = false;
            selectedItem = null;
            cachedName = null;
            cachedDesc = null;
            category = 0;
            itemCursor = 0;
            text.reset();
            visible = true;
            loadCategory(0);
            return;
         case 4:
            questPage = 0;
            text.reset();
            loadQuests();
            visible = true;
            return;
         case 5:
            mapPanel.selection = 0;
            visible = true;
            return;
         case 6:
            pageCursor = 0;
            pageIndex = 0;
            visible = true;
            return;
         case 8:
            recordPage = 0;
            recordEntries = RecordBook.getInstance().page(recordPage);
            visible = true;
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
      int length = markerIds.length;
      for (int i = 0; i < length; i++) {
         if (markerIds[i] == markerId) {
            mapScrollX = markerX[i] - 120;
            if (mapScrollX < 0) {
               mapScrollX = 0;
            }
            mapScrollY = markerY[i] - 160;
            if (mapScrollY < 0) {
               mapScrollY = 0;
            }
            return;
         }
      }
   }
}
