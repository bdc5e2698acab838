/*
 * Draws the character sheet and the item shop, and turns key codes into shop navigation, quantity
 * choice and buying or selling. paint draws the tab strip and then the page picked by mode.
 * paintShop draws a 9-column, 5-row item grid for modes 9, 10 and 12. handleKeyAction changes the
 * shared selection state (needsRedraw, itemIndex2, offsetX, isField, buyCount), and paintShop
 * reads it on the next frame. While needsRedraw is false, keys switch between buy and sell lists;
 * while it is true, they move the cursor or work the quantity picker.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 画家
public final class Painter
{
	private GameCanvas canvasHandler;
	private int step;
	public String[] menuLabels;
	/**
	 * True while the shop grid has focus: the cursor frame and item details are drawn, and arrow
	 * keys move itemIndex2 instead of switching lists.
	 */
	boolean needsRedraw = false;
	private boolean exitRequested;
	/**
	 * Picks the page drawn and how keys act: 9 buys, 10 sells, 12 buys at one and a half times the
	 * price, and 0 to 8 are non-shop pages.
	 */
	int mode = 3;
	private int firstVisible;
	private char[] promptText;
	private int frame;
	private boolean active;
	private int cursorColumn;
	private int cursorRow;
	private int scrollRow;
	private MenuEntry[] menuEntries;
	private char[] titleLabel;
	private char[] levelLabel;
	private char[] attackLabel;
	private char[] defenseLabel;
	private char[] expLabel;
	private char[] energyLabel;
	private char[] confirmLabel;
	private char[] moneyLabel;
	private char[] hintLabel;
	char[] statusText;
	private char[] tipText;
	private Equipment selectedEquipment;
	boolean busy = false;
	private Sprite2 framePanel;
	private Image background;
	private Image cornerImage;
	private Image iconExp;
	private Image iconSlot;
	private Image crossImage;
	private Image frameTop;
	private Image banner1Image;
	private Image banner2Image;
	private Image banner3Image;
	private Image[] cornerImages;
	private Sprite2 infoPanel;
	private BitmapFont textRenderer;
	private Dialog messageBox;
	private SmsShopScreen gameState;
	private StringBuffer descriptionBuffer = new StringBuffer();
	private int[] levelThresholds = { 500, 700, 900, 1200, 1600, 1800, 2000 };
	private char[] titleChars = "个人成就".toCharArray();
	boolean isField2;
	/**
	 * Item ids shown in the grid in row-major order; itemIdsCopy keeps the buy list so that
	 * switching back to mode 9 can restore it.
	 */
	private short[] itemIds;
	private short[] itemIdsCopy;
	/**
	 * True while the quantity picker is open; it takes every key before the grid does.
	 */
	private boolean isField;
	private char[] buttonTextA, buttonTextC, buttonTextB, buttonTextD;
	/**
	 * cellIndex is the pixel width of buyCount's digits, used to place the '>' arrow after the
	 * number.
	 */
	private int buyCount, maxCount, cellIndex;
	/**
	 * isField3 marks that the count has just changed and isField4 that the change was a decrement;
	 * paintShop uses the pair for one frame to nudge an arrow by 3 pixels.
	 */
	private boolean isField3, isField4;
	/**
	 * itemIndex2 is the selected cell's index in itemIds; offsetX counts how many 9-cell rows are
	 * scrolled past.
	 */
	private int offsetX, itemIndex2;
	private Equipment currentItem;
	private short buyItemId;
	private char[] shopChars;
	int counter;
	private int selectedIndex, scrollOffset;

	/**
	 * Mode 0 draws the character sheet here; other listed modes delegate, and any other value
	 * draws only the tabs.
	 */
	public final void paint(Graphics graphics)
	{
		Equipment templ;
		int barWidth, energyWidth;
		Graphics g = graphics;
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
			GraphicsUtil.drawImagePart(g, this.frameTop, 11, 40, 0, 0, this.frameTop.getWidth(),
					this.frameTop.getHeight() - 6);
			StringBuffer text = new StringBuffer();
			// First line shows current and maximum health, second line energy, each above its bar.
			text.append(this.attackLabel).append(":").append(Game.player.health).append("/")
					.append(Game.player.maxHealth);
			this.textRenderer.drawAlignedColoredString(g, text.toString(), 95, 45, 0, 0xfcff08, 0);
			text = new StringBuffer();
			text.append(this.defenseLabel).append(":").append(Game.player.energy).append("/")
					.append(Game.player.maxEnergy);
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
			barWidth = 125 * Game.player.health / Game.player.maxHealth;
			energyWidth = 125 * Game.player.energy / Game.player.maxEnergy;
			drawHealthBar(g, 100, 65, barWidth);
			drawEnergyBar(g, 100, 98, energyWidth);
			this.drawPanel(g, 92, 140, 143, 68);
			// Multiplying in long keeps large exp values from overflowing int before the division;
			// e.g. 450 of 900 gives 65 pixels.
			barWidth = (int) (Game.player.exp * 130L / Game.player.expToNext); // 经验条
			g.setColor(0x555555);
			g.fillRect(98, 162, 130, 2);
			g.setColor(0xfcff08);
			g.fillRect(98, 162, barWidth, 1);
			g.setColor(0x6f8818);
			g.fillRect(98, 163, barWidth, 1);
			g.setColor(0xffffff);
			this.textRenderer.drawAlignedString(g, "经验", 99, 162, 36);
			textRenderer.drawAlignedChars(g, this.levelLabel, 99, 170, 0);
			textRenderer.drawAlignedChars(g, this.expLabel, 169, 170, 0);
			textRenderer.drawAlignedChars(g, this.energyLabel, 99, 191, 0);
			textRenderer.drawAlignedChars(g, this.confirmLabel, 169, 191, 0);
			textRenderer.drawAlignedString(g, "Lv.", 99, 125, 0);
			g.setColor(0x09d221);
			textRenderer.drawAlignedString(g, "" + Game.player.attack, 129, 170, 0);
			textRenderer.drawAlignedString(g, "" + Game.player.defense, 199, 170, 0);
			textRenderer.drawAlignedString(g, "" + Game.player.hit, 129, 191, 0);
			textRenderer.drawAlignedString(g, "" + Game.player.dodge, 199, 191, 0);
			textRenderer.drawAlignedString(g, "" + Game.player.getLevel(), 129, 125, 0);
			int rowY = 230;

			// Three buff slots 27 pixels apart; an active buff takes a 16-pixel cell at column
			// slot + 9 of iconSlot, e.g. slot 1 starts at x 160.
			for (int slot = 0; slot < 3; slot++)
			{
				drawIconAt(g, 30, 219 + slot * 27);
				if (Game.player.buffActive[slot])
				{
					GraphicsUtil.drawImagePart(g, iconSlot, 38, 223 + slot * 27, 16
							* (slot + 9), 0, 16, 16);
				}
			}
			g.setColor(0xffffff);
			// Two equipment rows 28 pixels apart from y 230; an empty slot shows only its frame.
			for (int slot = 0; slot < 2; slot++)
			{
				g.drawImage(this.banner3Image, 99, rowY + 1, 0);
				if ((templ = Game.player.equipped[slot]) != null)
				{
					templ.template.drawIcon(g, 107, rowY + 4);
					textRenderer.drawAlignedChars(g, templ.template.name, 171,
							rowY + 5, 17);
				}
				rowY += 28;
			}
			drawCoinBar(g, 120, 300);
			drawTitles(g, false, true);
			break;
		}
		case 1:
			this.drawCurrentPage(g);
			break;
		case 2:
			this.drawMapGraph(g);
			break;
		case 3:
			this.drawCraftScreen(g);
			break;
		case 4:
			this.drawListPage(g);
			break;
		case 5:
			this.paintSkillPage(g);
			break;
		case 6:
			this.paintSkillList(g);
			break;
		case 8:
			this.drawQuestList(g);
			break;
		}
	}

	public final void paintShop(Graphics graphics)
	{
		Graphics g = graphics;
		// Active buy or sell tab is drawn 3 pixels taller and higher and in yellow; mode 12 draws
		// neither tab.
		this.drawTabs(g, 9);
		textRenderer.drawMarkupText(g, this.shopChars, 0, this.titleChars.length, 240, 320, 100,
				15, 0xcfd14e, 0, 0, 20);
		if (this.mode == 9)
		{
			this.drawBox2(g, 48, 41, 38, 15);
			this.drawBox2(g, 10, 38, 40, 18);
			textRenderer.drawAlignedString(g, "卖出", 68, 44, 17);
			g.setColor(0xfcff08);
			textRenderer.drawAlignedString(g, "买入", 31, 41, 17);
		}
		else if (this.mode == 10)
		{
			this.drawBox2(g, 10, 41, 38, 15);
			this.drawBox2(g, 46, 38, 40, 18);
			textRenderer.drawAlignedString(g, "买入", 30, 44, 17);
			g.setColor(0xfcff08);
			textRenderer.drawAlignedString(g, "卖出", 67, 41, 17);
		}
		this.drawFilledRect(g, 10, 55, 221, 130, 0x000000);
		// index rises once per cell, so cells fill in row-major order; cells past the end of
		// itemIds stay empty.
		int index = this.firstVisible * 5;
		int col, row, x, y, w, count;
		// cornerImage holds ten digit glyphs side by side, so one glyph is a tenth of its width.
		int num, digitWidth = this.cornerImage.getWidth() / 10;
		for (row = 0; row < 5; row++)
		{
			for (col = 0; col < 9; col++)
			{
				x = 15 + col * 23;
				y = 63 + row * 23;
				this.drawBox2(g, x, y, 21, 21);
				if (this.itemIds.length != 0)
				{
					if (index < this.itemIds.length)
					{
						Item a = Game.lookupItem(this.itemIds[index]);
						a.drawIcon(g, x + 3, y + 3);
						if (this.mode == 10)
						{
							// In sell mode, stacks above one get a black backing sized for one or
							// two digits, right-aligned at x + 18.
							count = Game.player.getItemCount(this.itemIds[index]);
							if (count > 1)
							{
								num = count / 10 > 0 ? 2 : 1;
								w = (cornerImage.getWidth() / 10 + 1) * num;
								g.setColor(0x000000);
								g.fillRect(x + 18 - w, y + 11, w,
										this.cornerImage.getHeight() + 2);
								GraphicsUtil.drawNumber(g, count, this.cornerImage, digitWidth, 0, x + 18, y + 12);
							}
						}
					}
				}
				// Selection frame: iconExp drawn and then a transformed copy placed to its right
				// around the cell matching itemIndex2.
				if (this.needsRedraw && this.itemIndex2 == index)
				{
					g.drawImage(this.iconExp, x, y, 0);
					GraphicsUtil.drawRegion(g, this.iconExp, 0, 0, this.iconExp.getWidth(),
							this.iconExp.getHeight(), 2, x + this.iconExp.getWidth(), y, 0);
				}
				index++;
			}
		}
		this.drawCoinBar(g, 120, 300);
		// Buying builds a new Equipment from buyItemId on every frame, so the detail panel is
		// skipped only when selling with no currentItem.
		Equipment equipment = this.mode == 10 ? this.currentItem : new Equipment(
				this.buyItemId);
		if (this.needsRedraw && equipment != null) // 绘制物品详细信息
		{
			drawItemDetail(g, equipment, 10, 190, 219, 102);
			g.setColor(0xffa940);
			if (this.mode != 10)
			{
				// Buy price is the item price, times 1.5 truncated in mode 12 (25 gives 37); sell
				// price is a quarter rounded down by >> 2 (25 gives 6).
				col = Game.lookupItem(this.buyItemId).getPrice();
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
			// Picker line: '<', the count, then '>' shifted by cellIndex; clearing isField3 here
			// makes each arrow nudge last one frame.
			if (this.isField)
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
				if (this.isField3 && this.isField4)
				{
					col -= 3;
					this.isField3 = false;
				}
				textRenderer.drawGlyph(g, '<', col, 162);
				textRenderer.drawNumberAtRow(g, this.buyCount, 122, 162);
				col = 122 + this.cellIndex + 2;
				if (this.isField3 && !this.isField4)
				{
					col += 3;
					this.isField3 = false;
				}
				textRenderer.drawGlyph(g, '>', col, 162);
			}
			this.drawTitles(g, true, true);
		}
		else
		{
			this.drawPanel(g, 10, 190, 219, 102);
			this.drawTitles(g, true, true);
		}
	}

	/**
	 * Negative codes are softkeys and arrows, 50 to 56 number keys. With grid focus, an active
	 * gameState, then the picker, then messageBox take keys before grid navigation.
	 */
	public final void handleKeyAction(int keyCode)
	{
		Item item;
		int cost;
		StringBuffer msg;
		if (!this.needsRedraw)
		{
			switch (keyCode)
			{
			// Back leaves the shop by sending event 100 to the scene listener.
			case -7: // 返回
				this.isField2 = false;
				if (Game.scene.listener != null)
				{
					Game.scene.listener.onEvent(100, 0, null);
				}
				break;
			case -4: // 方向右/6
			case -3: // 方向左/4
			case 52:
			case 54:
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
				this.itemIndex2 = 0;
				this.offsetX = 0;
				this.advanceItem();
				break;
			case -6: // 左软
			case -5: // 确认
			case -2: // 方向下/8
			case 53: // 确认键 5
			case 56:
				// Only gives the grid focus; choosing an item needs a second confirm.
				this.needsRedraw = true;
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
			if (this.isField)
			{
				switch (keyCode)
				{
				case -6: // 左软
				case -5: // 确认
				case 53: // 确认键 5
				{
					// Closing the picker first means a zero count just cancels. Buying checks
					// count times price against getMp, which spendMp then lowers, e.g. 3 at 40
					// costs 120.
					this.isField = false;
					if (this.buyCount == 0)
					{
						return;
					}
					if (this.mode == 9)
					{
						item = Game.lookupItem(this.buyItemId);
						cost = this.buyCount * item.getPrice();
						PlayerRole player = Game.player;
						if (cost > player.getMp())
						{
							this.promptGoldShortage("");
							return;
						}
						setItemFlag(this.buyItemId);
						player.spendMp(cost);
						player.addItemCount(this.buyItemId, this.buyCount);
						msg = new StringBuffer();
						msg.append("物品购买成功, 共花费");
						msg.append(cost);
						msg.append("金");
						this.messageBox.showText(msg.toString().toCharArray());
						this.advanceItem();
						// Scene and quests refresh because the player's holdings changed.
						Game.scene.refresh();
						QuestRegistry.getInstance().update();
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
				case 52:
				{
					// isField4 records the direction even when the count is already zero and does
					// not change.
					isField4 = true;
					if (this.buyCount > 0)
					{
						this.buyCount--;
						this.updateCellIndex();
						this.isField3 = true;
					}
					return;
				}
				case -4: // 方向右/6
				case 54:
				{
					isField4 = false;
					// Upper bound is the owned stack when selling and maxCount when buying.
					if (this.mode == 10)
					{
						if (this.buyCount < this.currentItem.count)
						{
							this.buyCount++;
							this.updateCellIndex();
							this.isField3 = true;
						}
						return;
					}
					else
					{
						if (this.buyCount < this.maxCount)
						{
							this.buyCount++;
							this.updateCellIndex();
							this.isField3 = true;
						}
						return;
					}
				}
				case -7: // 返回
					isField = false;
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
				this.needsRedraw = false;
				if (this.mode == 12)
				{
					this.isField2 = false;
					if (Game.scene.listener != null)
					{
						Game.scene.listener.onEvent(100, 0, null);
						return;
					}
				}
				break;
			case -6: // 左软
			case -5: // 确认
			case 53: // 确认键 5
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
							this.isField = true;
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
					item = Game.lookupItem(this.buyItemId);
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
					equip.template.category > 0 && equip.template.category <= 5)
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
					item = Game.lookupItem(buyItemId);
					msg.append("购买{");
					msg.append(item.name);
					msg.append("}，需花费");
					msg.append(item.getPrice());
					msg.append(", 确认购买吗");
					messageBox.reserved = 113;
					messageBox.showConfirm(msg.toString().toCharArray());
					return;
				}

				item = Game.lookupItem(this.buyItemId);
				if ((item).category > 0 && (item).category <= 5)
				{
					this.maxCount = 1;
				}
				else
				{
					this.maxCount = 1000;
				}
				this.isField = true;
				this.buyCount = 1;
				this.updateCellIndex();
				return;
			case -2: // 方向下/8
			case 56:
				if (this.itemIds.length != 0)
				{
					// Down moves one row of 9 or clamps to the last item, and scrolls once the row
					// minus offsetX reaches 5; e.g. from 40 to 49 is row 5, so offsetX goes from 0
					// to 1.
					if (this.itemIds.length - this.itemIndex2 > 9)
					{
						this.itemIndex2 += 9;
					}
					else
					{
						this.itemIndex2 = this.itemIds.length - 1;
					}
					if (this.itemIndex2 / 9 - this.offsetX >= 5)
					{
						this.offsetX++;
					}
					this.advanceItem();
					return;
				}
				return;
			case -1: // 方向上/2
			case 50:
				// Up from cell 0 gives focus back to the tabs, except in mode 12; from the first
				// row it jumps to cell 0.
				if (this.itemIndex2 == 0 && this.mode != 12)
				{
					this.needsRedraw = false;
					return;
				}
				if (this.itemIndex2 < 9)
				{
					this.itemIndex2 = 0;
					this.advanceItem();
					return;
				}
				this.itemIndex2 -= 9;
				if (this.itemIndex2 < this.offsetX * 9)
				{
					this.offsetX--;
				}
				this.advanceItem();
				return;
			case -3: // 方向左/4
			case 52:
				// Left is ignored only at the very first cell; otherwise it steps back one and
				// scrolls up on leaving the top visible row.
				if (this.offsetX == 0 && this.itemIndex2 == 0)
				{
					return;
				}
				this.itemIndex2--;
				if (this.itemIndex2 < this.offsetX * 9)
				{
					this.offsetX--;
				}
				this.advanceItem();
				return;
			case -4: // 方向右/6
			case 54:
				if (this.itemIds.length != 0)
				{
					// Right stops at the last item, so the cursor never passes the list end.
					if (this.itemIndex2 >= this.itemIds.length - 1)
					{
						return;
					}
					this.itemIndex2++;
					if (this.itemIndex2 / 9 - this.offsetX >= 5)
					{
						this.offsetX++;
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
		this.cellIndex = GraphicsUtil.digitCount(this.buyCount)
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
	
}
