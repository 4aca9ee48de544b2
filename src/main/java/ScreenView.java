/*
 * Drives a set of full-screen panels for the owning GameScreen: a tab menu, a stats summary, an
 * equipment slot editor, an inventory list, a task list with its detail and reward box, buy and
 * sell shops, a slot picker, an options menu, a help browser and a four-item shop list. The owner
 * calls handleKey with key codes and paint with the frame's Graphics, and both switch on
 * currentState. currentState only changes in switchToRequestedState, which first runs the panel's
 * open routine to fill the shared GameCanvas.recordList, GameCanvas.formatter and this object's
 * lines and lineWidths, so every panel is built before it is drawn. Within a panel, subState picks
 * the list or a popup, and the handlers mostly change subState rather than the panel. Game data
 * sits in static GameState and UnitData fields that the panels read and edit directly, and control
 * goes back to the game by setting owner.nextState.
 */
import javax.microedition.lcdui.Graphics;

public class ScreenView {
	/**
	 * Fixed from GameText.statusTabs when the object is built; drawMainMenu stacks this many tabs
	 * and handleMainKey wraps selectedTab modulo it.
	 */
	private final int menuItemCount = GameText.statusTabs.length;
	/**
	 * The GameScreen that created this view. Handlers hand control back by setting
	 * owner.nextState, and paint draws the world and the message overlay through it.
	 */
	private GameScreen owner;
	/**
	 * Key handlers that test it ignore keys while it is non-zero. tick counts a positive value
	 * down and switches to requestedState when it reaches 1, and counts a negative value up to 0;
	 * switchToRequestedState sets it back to 0.
	 */
	private int delayTimer;
	/**
	 * Panel size. The constructor sets the full 176 by 208 screen, so the margins below come out
	 * as 0 and paint draws the world only behind the main menu.
	 */
	public int screenWidth;
	public int screenHeight;
	/**
	 * Offsets that centre the panel on the 176 by 208 screen: half of the unused width and height.
	 */
	public int marginX;
	public int marginY;
	/**
	 * Inner spacing, half of the width beyond 168, which is 4 with the default width. Most insets
	 * are multiples of it: padding << 1 = 8 is the list left edge and padding << 2 = 16 is the
	 * width lost to both sides.
	 */
	public int padding;
	/**
	 * Geometry of the popup being drawn. Popup draw branches set these before drawing, and
	 * switchToRequestedState resets them to the whole panel; in the message box's reward picker,
	 * boxWidth and boxX come from the key handler instead.
	 */
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	/**
	 * The panel that paint and handleKey dispatch on. It is -1 between reset and its switch call,
	 * and only switchToRequestedState gives it a panel number.
	 */
	public int currentState;
	/**
	 * Set by handlers just before calling switchToRequestedState. tick also checks it for 41 when
	 * the countdown ends.
	 */
	public int requestedState;
	/**
	 * Highlighted row in the six-row slot views: 0 to 5 in the equip panel and 2 to 5 in the slot
	 * picker.
	 */
	public int selectedRow;
	/**
	 * Main menu tab, kept between 0 and menuItemCount - 1 by the wraparound in handleMainKey and
	 * reset to 0 only when the menu opens from state -1.
	 */
	private int selectedTab;
	public int labelWidth; //用于确定栏位标题的宽度
	/**
	 * Set by layoutEffectsPage to the value column width, widened when needed to fit "888/888"
	 * plus 8 px.
	 */
	public int valueWidth;
	public int valueColumnWidth; //用于确定栏位内容的宽度
	public int contentWidth; //最终的剩余宽度
	/**
	 * Amount in the buy or sell quantity box: starts at 1, never goes below 1, and never above
	 * maxQuantity when buying or the held count when selling.
	 */
	private int quantity;
	/**
	 * Mode within the current panel: list, description popup, option menu or notice. Each panel
	 * gives the numbers its own meaning, and its open routine sets the starting value.
	 */
	public byte subState;
	/**
	 * Equip panel only: 1 overlays the description popup and sends keys 2 and 8 to its scroll; key
	 * 11 sets -1, which hides the popup because drawEquipSlots checks for exactly 1.
	 */
	public byte dialogState;
	/**
	 * The subState that key 11 returns to from the bag description popup: 0 when the popup came
	 * straight from the list, 10 or 11 when it came from an action menu.
	 */
	private byte previousSubState;
	/**
	 * Scratch texts. Open routines fill it as the column texts passed to recordList.addRow, the
	 * bag and message-box menus keep their option labels in it, and layoutAlignmentPage keeps the
	 * alignment line in it.
	 */
	private String[] lines;
	/**
	 * Per-column text widths passed to addRow and RecordList.drawText, one entry per text column
	 * of a row.
	 */
	private int[] lineWidths;
	/**
	 * The bag entry chosen with key 5 and its position in GameState.entries. The position is what
	 * slotLinks and checkedMarks store, and the slot picker links that position to the chosen
	 * slot.
	 */
	private SlotEntry selectedItem;
	private int selectedItemIndex;
	/**
	 * Price shown in the quantity box: quantity times unitPrice when buying, quantity times half
	 * the entry's cost value when selling.
	 */
	private int totalCost;
	/**
	 * Read by openMessageBox: 0 opens the box in subState 0, where key 5 accepts or claims the
	 * task, and any other value in subState 1, where key 5 offers the abandon menu.
	 * handleTaskListKey sets it to 1.
	 */
	public byte openedFromTaskList;
	/**
	 * Reward items of the selected task while the reward picker (message box subState 2) is open;
	 * GameCanvas.itemCursor indexes it.
	 */
	private SlotEntry[] offers;
	/**
	 * Indices gathered by a filter: status-effect numbers with a running timer on the summary
	 * page, or entry indices of equip candidates for the selected slot. null means nothing
	 * matched.
	 */
	private int[] visibleIndices;
	/**
	 * List position kept while another state or a rebuild replaces the rows. openBagList restores
	 * it after the slot picker, openTaskList after the message box, and item use in the bag after
	 * its rebuild.
	 */
	private int savedCursor;
	private int savedFirstRow;
	/**
	 * Exit-menu row to reselect the next time showExitMenu rebuilds the rows; -1 keeps the cursor
	 * recordList already has. Set by key 5 there, used once, and cleared by clearLists.
	 */
	private int pendingSelect;
	private int spare;
	private int hintValue;
	/**
	 * Per-row scratch flag: true for the row under the cursor, passed to drawSplitBox and
	 * drawText.
	 */
	private boolean highlighted;
	/**
	 * min(rowCount, pageSize), recomputed by each list draw so a short list draws only the rows it
	 * has.
	 */
	private int visibleRows;
	/**
	 * Check marks for entries linked to any slot. openBagList indexes it by entry index,
	 * filterItemsByRow by position among the candidates.
	 */
	private boolean[] checkedMarks;
	/**
	 * Labels and cursor of the equip panel's three-option popup, shown in subState 3.
	 */
	private String[] popupOptions;
	private byte popupCursor;
	/**
	 * Purchase values fixed when key 5 opens the quantity box: the item's cost and the largest
	 * amount allowed, which is 99 minus the count already held, then capped by how many whole
	 * units the money pays for.
	 */
	private int unitPrice;
	private int maxQuantity;

	public ScreenView(GameScreen owner) {
		this.owner = owner;
		this.screenWidth = 176;
		this.screenHeight = 208;
		// With the default 176 by 208 size both margins are (176 - 176) >> 1 = 0; a smaller panel
		// would be centred by these.
		this.marginX = 176 - this.screenWidth >> 1;
		this.marginY = 208 - this.screenHeight >> 1;
		this.padding = this.screenWidth - 168 >> 1;
		// -1: no exit-menu row is waiting to be reselected.
		this.pendingSelect = -1;
	}

	/**
	 * Drops the per-panel arrays and the pending reselect. Draw code that indexes lines, lineWidths,
	 * offers or visibleIndices needs an open routine to rebuild them first.
	 */
	public void clearLists() {
		this.offers = null;
		this.visibleIndices = null;
		this.lines = null;
		this.lineWidths = null;
		this.pendingSelect = -1;
	}

	/**
	 * Resets the countdown and the popup box to the full panel, runs the open routine for
	 * requestedState, and only then sets currentState. The order matters: the state 0 branch,
	 * openBagList and openTaskList read currentState to learn which panel is being left. States
	 * with no open routine, such as 41, still become currentState.
	 */
	public void switchToRequestedState() {
		// Zeroing the countdown re-enables the key handlers that wait on it.
		this.delayTimer = 0;
		// Restores the popup box to the whole panel; draw branches that show a popup overwrite it.
		this.boxWidth = this.screenWidth;
		this.boxHeight = this.screenHeight;
		this.boxX = this.marginX;
		this.boxY = this.marginY;
		switch (this.requestedState) {
			case 0: {
				// Only the first opening after reset, while currentState is still -1, starts on
				// tab 0; returning from a panel keeps the tab that opened it.
				if (this.currentState == -1) {
					this.selectedTab = 0;
				}
				break;
			}
			case 1: {
				this.openSummaryScreen();
				break;
			}
			case 14: {
				this.openHelpScreen();
				break;
			}
			case 3: {
				this.showExitMenu();
				break;
			}
			case 2: {
				this.openBagList();
				break;
			}
			case 5: {
				this.openPurchaseList();
				break;
			}
			case 6: {
				this.openTaskList();
				break;
			}
			case 7: {
				this.openMessageBox();
				break;
			}
			case 12: {
				this.openSellList();
				break;
			}
			case 60: {
				this.openSoldList();
				break;
			}
			case 10: {
				this.openSlotPicker();
				break;
			}
			case 9: {
				this.openEquipSlots();
				break;
			}
			default: {
				break;
			}
		}
		this.currentState = this.requestedState;
	}

	/**
	 * Draws the vertical stack of status tabs, 120 px wide and 26 px high at a 30 px pitch, over
	 * whatever paint drew underneath.
	 */
	private void drawMainMenu(Graphics graphics) {
		graphics.setFont(GameCanvas.mainFont);
		graphics.setClip(0, 0, 176, 208);
		this.boxX = 28;
		// Centres the stack: 208 minus the tabs' height and the 4 px gaps, halved. With six tabs
		// that is (208 - 156 - 20) >> 1 = 16, so the stack runs from y 16 to 192.
		this.boxY = 208 - this.menuItemCount * 26 - (this.menuItemCount - 1 << 2) >> 1;
		for (int i = this.menuItemCount - 1; i >= 0; --i) {
			int offset;
			if (this.selectedTab == i) {
				// the selected tab bobs up and down
				offset = Math.abs((GameCanvas.tickCount >> 1 & 3) - 2) - 1;
				// The offset runs 1, 0, -1, 0 as (tickCount >> 1) & 3 goes from 0 to 3, each value
				// held for two ticks; the label below adds the same offset so the text moves with
				// its tab.
				UiDraw.drawTab(graphics, this.boxX, this.boxY + 30 * i + offset, 120, 26, true);
			} else {
				offset = 0;
				UiDraw.drawTab(graphics, this.boxX, this.boxY + 30 * i, 120, 26, false);
			}
			graphics.setColor(15919576);
			// x 88 is the centre of a 120 px tab starting at 28; anchor 17 is Graphics.TOP |
			// HCENTER, and the y term centres the font in the 26 px tab.
			graphics.drawString(GameText.statusTabs[i], 88, this.boxY + 30 * i + offset + (26 - GameCanvas.fontHeight >> 1), 17);
		}
	}

	/**
	 * Moves the tab cursor with keys 2 and 8, opens the selected tab's panel with key 5, and hands
	 * back to the owner's state 41 with key 10.
	 */
	private void handleMainKey(int keyCode) {
		if (this.delayTimer != 0) {
			return;
		}
		switch (keyCode) {
			case 2: {
				// Adding menuItemCount before the modulo keeps the result non-negative, so key 2
				// on tab 0 wraps to the last tab (5 with six tabs).
				this.selectedTab = (this.selectedTab + this.menuItemCount - 1) % this.menuItemCount;
				break;
			}
			case 5: {
				// Tab to state: 0 to openSummaryScreen (1), 1 to openEquipSlots (9), 2 to
				// openTaskList (6), 3 to openBagList (2), 4 to openHelpScreen (14), 5 to
				// showExitMenu (3).
				switch (this.selectedTab) {
					case 0: {
						this.requestedState = 1;
						break;
					}
					case 1: {
						this.requestedState = 9;
						break;
					}
					case 2: {
						this.requestedState = 6;
						break;
					}
					case 3: {
						this.requestedState = 2;
						break;
					}
					case 5: {
						this.requestedState = 3;
						break;
					}
					case 4: {
						this.requestedState = 14;
						break;
					}
				}
				this.switchToRequestedState();
				break;
			}
			case 8: {
				this.selectedTab = (this.selectedTab + 1) % this.menuItemCount;
				break;
			}
			case 10: {
				// Leaves through the owner; this view's currentState stays as it is.
				this.owner.nextState = 41;
				break;
			}
		}
	}

	/**
	 * Opens the summary on its first page with the effect cursor on the first running effect.
	 */
	private void openSummaryScreen() {
		GameCanvas.itemCursor = 0;
		this.layoutEffectsPage();
	}

	/**
	 * Lays out page 0 of the summary: label width from the widest of statNames 0 to 10, the list
	 * of running status effects, and the column widths that drawSummaryScreen reads.
	 */
	private void layoutEffectsPage() {
		this.subState = 0;
		this.labelWidth = 0;
		for (int i = 10; i >= 0; --i) {
			this.labelWidth = Math.max(this.labelWidth, GameCanvas.mainFont.stringWidth(GameText.statNames[i]));
		}
		// 8 px of margin around the widest label.
		this.labelWidth += 8;
		this.visibleIndices = null;
		// Collects each of status effects 0 to 13 whose timer is positive. When none is,
		// visibleIndices stays null and drawSummaryScreen shows its two placeholder lines.
		for (int i = 13; i >= 0; --i) {
			if (GameState.player.statusTimers[i] > 0) {
				this.visibleIndices = UiDraw.appendInt(this.visibleIndices, i);
			}
		}
		// Half of the 160 px content width minus the label: with a 40 px label, 80 - 40 = 40 px
		// remain for the value.
		this.valueColumnWidth = (this.screenWidth - (this.padding << 2) >> 1) - this.labelWidth;
		this.valueWidth = Math.max(this.valueColumnWidth, GameCanvas.mainFont.stringWidth("888/888") + 8);
		this.contentWidth = this.screenWidth - (this.padding << 2);
	}

	/**
	 * Lays out page 1 of the summary: the same label width, the value column width, and one line
	 * naming the alignment level.
	 */
	private void layoutAlignmentPage() {
		this.subState = 1;
		this.labelWidth = 0;
		for (int i = 10; i >= 0; --i) {
			this.labelWidth = Math.max(this.labelWidth, GameCanvas.mainFont.stringWidth(GameText.statNames[i]));
		}
		this.labelWidth += 8;
		this.valueColumnWidth = (this.screenWidth - (this.padding << 2) >> 1) - this.labelWidth;
		this.lines = new String[1];
		// Integer division truncates toward zero, so alignment -39 to 39 gives level 0 and
		// uiLabels[24]; -85 gives -2, shown as uiLabels[22] + statNames[0] + 2, and 120 gives 3
		// with uiLabels[23].
		int level = GameState.alignment[0] / 40;
		if (level < 0) {
			// The level is printed as a magnitude; the choice between uiLabels[22] and [23]
			// carries its sign.
			this.lines[0] = new StringBuffer().append(GameText.uiLabels[22]).append(GameText.statNames[0]).append(-level).toString();
		} else if (level > 0) {
			this.lines[0] = new StringBuffer().append(GameText.uiLabels[23]).append(GameText.statNames[0]).append(level).toString();
		} else {
			this.lines[0] = GameText.uiLabels[24];
		}
	}

	/**
	 * Draws the summary panel: title, a page label with arrows, then either level, experience, hit
	 * points and the running effects (page 0) or the alignment bar and eight attribute values
	 * (page 1).
	 */
	private void drawSummaryScreen(Graphics graphics) {
		UiDraw.drawTitledPanel(graphics, this.marginX, this.marginY, this.screenWidth, this.screenHeight);
		graphics.setFont(GameCanvas.mainFont);
		graphics.setColor(16777215);
		graphics.drawString(GameText.statusTabs[0], this.marginX + (this.screenWidth >> 1), this.marginY + (20 - GameCanvas.fontHeight >> 1) - 2, 17);
		// The right page arrow sits padding + 10 px inside the right edge; the page text is
		// right-aligned 4 px to its left, and the left arrow is placed past the text's measured
		// width.
		int x = this.marginX + this.screenWidth - this.padding - 10 - GameCanvas.halfLine;
		int y = this.marginY + 20;
		UiDraw.drawArrow(graphics, x, y + (20 - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16777215, 16777215);
		x -= 4;
		// Anchor 24 is Graphics.TOP | RIGHT, so the page label ends at x.
		graphics.drawString(new StringBuffer().append("页码").append(this.subState + 1).toString(), x, y + (20 - GameCanvas.fontHeight >> 1) + 2, 24);
		UiDraw.drawArrow(graphics, x - (GameCanvas.mainFont.stringWidth(new StringBuffer().append("页码").append(this.subState + 1).toString()) + 4 + GameCanvas.halfLine), y + (20 - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16777215, 16777215);
		int left = this.marginX + (this.padding << 1);
		int top = y + (20 + this.padding);
		if (this.subState == 0) {
			// Three label/value rows whose label part is labelWidth wide; the thin rules drawn
			// next split the label column between the rows.
			for (int row = 0; row < 3; ++row) {
				UiDraw.drawSplitBox(graphics, left, top + GameCanvas.lineHeight * row, this.screenWidth - (this.padding << 2), GameCanvas.lineHeight, this.labelWidth, 1, false);
			}
			graphics.setColor(16514043);
			graphics.fillRect(left, top + GameCanvas.lineHeight - 1, this.labelWidth, 1);
			graphics.fillRect(left, top + (GameCanvas.lineHeight << 1) - 1, this.labelWidth, 1);
			int labelX = left + (this.labelWidth >> 1);
			graphics.setColor(1904640);
			graphics.drawString(GameText.statNames[0], labelX, top + GameCanvas.textYOffset, 17);
			// Values are centred half the content width (80 px) to the right of their label's
			// centre.
			graphics.drawString(String.valueOf(GameState.level[0]), labelX + (this.screenWidth - (this.padding << 2) >> 1), top + GameCanvas.textYOffset, 17);
			int rowY = top + GameCanvas.lineHeight;
			graphics.drawString(GameText.statNames[1], labelX, rowY + GameCanvas.textYOffset, 17);
			graphics.drawString(String.valueOf(GameState.expToNextLevel[0]), labelX + (this.screenWidth - (this.padding << 2) >> 1), rowY + GameCanvas.textYOffset, 17);
			rowY += GameCanvas.lineHeight;
			graphics.drawString(GameText.statNames[2], labelX, rowY + GameCanvas.textYOffset, 17);
			// Hit points as current/max, such as 35/120.
			graphics.drawString(new StringBuffer().append(GameState.hp[0]).append("/").append(GameState.maxHp[0]).toString(), labelX + (this.screenWidth - (this.padding << 2) >> 1), rowY + GameCanvas.textYOffset, 17);
			int textX = this.marginX + (this.padding << 1);
			// The effect area starts one row and one padding below the hit-point row.
			int effectY = rowY + (GameCanvas.lineHeight + this.padding);
			graphics.setColor(1904640);
			if (this.visibleIndices == null) {
				graphics.drawString(GameText.uiLabels[32], this.marginX + (this.contentWidth >> 1), effectY + (GameCanvas.lineHeight >> 1) + GameCanvas.textYOffset, 17);
				graphics.drawString(GameText.uiLabels[33], this.marginX + (this.contentWidth >> 1), effectY + (GameCanvas.lineHeight >> 1) + GameCanvas.lineHeight + GameCanvas.textYOffset, 17);
			} else {
				graphics.setClip(0, 0, 176, 208);
				// itemCursor must stay below visibleIndices.length; openSummaryScreen starts it at 0 and
				// this panel's keys 2 and 8 keep it in that range.
				graphics.drawString(GameText.statusEffectNames[this.visibleIndices[GameCanvas.itemCursor]], textX, effectY + (GameCanvas.lineHeight >> 1) + GameCanvas.textYOffset, 20);
				// The timer is shown in tenths: a value of 125 prints as 12.5.
				graphics.drawString(new StringBuffer().append("剩余时间：").append(GameState.player.statusTimers[this.visibleIndices[GameCanvas.itemCursor]] / 10).append(".").append(GameState.player.statusTimers[this.visibleIndices[GameCanvas.itemCursor]] % 10).toString(), textX, effectY + (GameCanvas.lineHeight >> 1) + GameCanvas.lineHeight + GameCanvas.textYOffset, 20);
				if (GameCanvas.itemCursor < this.visibleIndices.length - 1) {
					// The down arrow shows while effects follow the cursor, the up arrow while
					// some precede it.
					UiDraw.drawArrow(graphics, textX + (this.contentWidth >> 1) - (GameCanvas.halfLine >> 1), effectY + (GameCanvas.lineHeight * 5 >> 1) + ((GameCanvas.lineHeight >> 1) - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 4, 16776960, 0);
				}
				if (GameCanvas.itemCursor > 0) {
					UiDraw.drawArrow(graphics, textX + (this.contentWidth >> 1) - (GameCanvas.halfLine >> 1), effectY + ((GameCanvas.lineHeight >> 1) - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 1, 16776960, 0);
				}
			}
		} else if (this.subState == 1) {
			// Page 1 header row: the alignment label in a valueColumnWidth cell and the level text
			// in the rest; the rectangle below frames it together with the bar row.
			UiDraw.drawSplitBox(graphics, left, top, this.screenWidth - (this.padding << 2), GameCanvas.lineHeight, this.valueColumnWidth, 1, false);
			graphics.setColor(11189147);
			graphics.fillRect(left + this.valueColumnWidth, top + GameCanvas.lineHeight, this.screenWidth - (this.padding << 2) - this.valueColumnWidth, 1);
			graphics.fillRect(left + this.valueColumnWidth, top + (GameCanvas.lineHeight << 1), this.screenWidth - (this.padding << 2) - this.valueColumnWidth, 1);
			graphics.setColor(4796180);
			graphics.drawRect(left, top, this.screenWidth - (this.padding << 2) - 1, GameCanvas.lineHeight << 1);
			// The 120 px bar starts at marginX + ((176 - 120) >> 1) = 28, which centres it, and
			// sits vertically centred in the second row.
			this.drawAlignmentBar(graphics, this.marginX + (this.screenWidth - 120 >> 1), top + GameCanvas.lineHeight + (GameCanvas.lineHeight - 5 >> 1));
			graphics.setColor(16514043);
			graphics.drawString(GameText.statNames[11], left + (this.valueColumnWidth >> 1), top + GameCanvas.textYOffset, 17);
			graphics.setColor(1904640);
			graphics.drawString(this.lines[0], left + this.valueColumnWidth + (this.screenWidth - (this.padding << 2) - this.valueColumnWidth >> 1), top + GameCanvas.textYOffset, 17);
			int gridY = top + ((GameCanvas.lineHeight << 1) + this.padding);
			// A 4 by 2 grid: each row has two split boxes labelWidth + valueColumnWidth wide (80
			// px with the default width), the second starting one box-width to the right.
			for (int row = 3; row >= 0; --row) {
				UiDraw.drawSplitBox(graphics, left, gridY + GameCanvas.lineHeight * row, this.screenWidth - (this.padding << 2) >> 1, GameCanvas.lineHeight, this.labelWidth, 1, false);
				UiDraw.drawSplitBox(graphics, left + this.labelWidth + this.valueColumnWidth, gridY + GameCanvas.lineHeight * row, this.labelWidth + this.valueColumnWidth, GameCanvas.lineHeight, this.labelWidth, 1, false);
			}
			graphics.setColor(16514043);
			int labelX = left + (this.labelWidth >> 1);
			// Attributes statNames[3] to [10] alternate columns: even i on the left, odd i on the
			// right, in row i >> 1. For example i = 5 draws statNames[8] in the right column of
			// row 2.
			for (int i = 7; i >= 0; --i) {
				if ((i & 1) == 0) {
					graphics.drawString(GameText.statNames[3 + i], labelX, gridY + GameCanvas.lineHeight * (i >> 1) + GameCanvas.textYOffset, 17);
				} else {
					graphics.drawString(GameText.statNames[3 + i], labelX + this.labelWidth + this.valueColumnWidth, gridY + GameCanvas.lineHeight * (i >> 1) + GameCanvas.textYOffset, 17);
				}
			}
			graphics.setColor(1904640);
			// The value x is the label centre plus half of labelWidth + valueColumnWidth; the right
			// column adds labelWidth + valueColumnWidth again.
			int valueX = labelX + (this.labelWidth + this.valueColumnWidth >> 1);
			graphics.drawString(String.valueOf(GameState.strength), valueX, gridY + GameCanvas.textYOffset, 17);
			// Right-column values add the unequipped part and the equipped part of one stat; the
			// left column shows the base attributes from GameState.
			graphics.drawString(String.valueOf(UnitData.computeUnequippedAttack() + UnitData.computeWeaponAttack((byte)0)), valueX + this.labelWidth + this.valueColumnWidth, gridY + GameCanvas.textYOffset, 17);
			int rowY = gridY + GameCanvas.lineHeight;
			graphics.drawString(String.valueOf(GameState.stamina), valueX, rowY + GameCanvas.textYOffset, 17);
			graphics.drawString(String.valueOf(UnitData.computeUnequippedDefense() + UnitData.computeArmorDefense((byte)0)), valueX + this.labelWidth + this.valueColumnWidth, rowY + GameCanvas.textYOffset, 17);
			rowY += GameCanvas.lineHeight;
			graphics.drawString(String.valueOf(GameState.agility), valueX, rowY + GameCanvas.textYOffset, 17);
			graphics.drawString(String.valueOf(UnitData.computeUnequippedCritical() + UnitData.getWeaponCritical((byte)0)), valueX + this.labelWidth + this.valueColumnWidth, rowY + GameCanvas.textYOffset, 17);
			rowY += GameCanvas.lineHeight;
			graphics.drawString(String.valueOf(GameState.speed), valueX, rowY + GameCanvas.textYOffset, 17);
			graphics.drawString(String.valueOf(UnitData.computeUnequippedDodge() + UnitData.getArmorDodge((byte)0)), valueX + this.labelWidth + this.valueColumnWidth, rowY + GameCanvas.textYOffset, 17);
		}
		GameCanvas.paintCorners(graphics, (byte)6);
		GameCanvas.paintCorners(graphics, (byte)2);
	}

	/**
	 * Keys 2 and 8 step through the running effects on page 0, keys 4 and 6 both flip between the
	 * two pages, and key 11 goes back to the main menu.
	 */
	private void handleSummaryScreenKey(int keyCode) {
		if (this.delayTimer != 0) {
			return;
		}
		switch (keyCode) {
			case 2:{
				if (this.subState == 0 && this.visibleIndices != null && GameCanvas.itemCursor > 0) {
					--GameCanvas.itemCursor;
				}
				break;
			}
			case 4:{
				// Each flip reruns the target page's layout routine, which sets subState itself
				// and rebuilds the data that page draws from.
				if (this.subState == 1) {
					this.subState = 0;
					this.layoutEffectsPage();
					break;
				}
				if (this.subState != 0) break;
				this.subState = 1;
				this.layoutAlignmentPage();
				break;
			}
			case 6:{
				if (this.subState == 0) {
					this.subState = 1;
					this.layoutAlignmentPage();
					break;
				}
				if (this.subState != 1) break;
				this.subState = 0;
				this.layoutEffectsPage();
				break;
			}
			case 8:{
				if (this.subState == 0 && this.visibleIndices != null && GameCanvas.itemCursor < this.visibleIndices.length - 1) {
					++GameCanvas.itemCursor;
				}
				break;
			}
			case 11:{
				// Going through switchToRequestedState with state 0 keeps selectedTab, because
				// currentState is 1 rather than -1.
				this.requestedState = 0;
				this.switchToRequestedState();
				break;
			}
		}
	}

	/**
	 * Opens the equip panel on slot 0 and prepares the text view used by its description and
	 * notice popups before listing the six slots.
	 */
	private void openEquipSlots() {
		this.subState = 0;
		GameCanvas.itemCursor = 0;
		this.selectedRow = 0;
		GameCanvas.formatter.setFont(GameCanvas.mainFont);
		// Text area 114 - 8 = 106 px wide; the height is the panel minus 80 px of chrome, 8 px of
		// padding and one line.
		GameCanvas.formatter.setBounds(114 - (this.padding << 1), this.screenHeight - 40 - 20 - 20 - (this.padding << 1) - GameCanvas.lineHeight);
		GameCanvas.formatter.setAlign(0);
		GameCanvas.resetScroll();
		this.refreshSlotRows();
	}

	/**
	 * One record per slot 0 to 5: the linked entry's name, or uiLabels[34] when the slot holds -1.
	 * lineWidths[0] is the scroll width: 176 - 32 - 16 = 128 px.
	 */
	private void refreshSlotRows() {
		// A page of exactly six one-line rows, 160 px wide; rows are keyed by slot number, which
		// the draw code uses to look up slotLinks.
		GameCanvas.recordList.setBounds(this.screenWidth - (this.padding << 2), GameCanvas.lineHeight * 6, GameCanvas.mainFont, this.screenWidth - (this.padding << 2), GameCanvas.lineHeight, 0, 1);
		this.lines = new String[1];
		this.lineWidths = new int[1];
		this.lineWidths[0] = this.screenWidth - (this.padding << 3) - 16;
		for (int i = 0; i < 6; ++i) {
			if (GameState.slotLinks[i] != -1) {
				// slotLinks holds an index into GameState.entries, or -1 for an empty slot.
				this.lines[0] = UnitData.buildItemName(GameState.entries[GameState.slotLinks[i]]);
			} else {
				this.lines[0] = GameText.uiLabels[34];
			}
			// The same one-element lines array is refilled for each row.
			GameCanvas.recordList.addRow(i, this.lines, this.lineWidths);
		}
	}

	/**
	 * Fills visibleIndices with the entry indices that may go into selectedRow and, when any
	 * match, rebuilds recordList with one row per candidate keyed by its position in
	 * visibleIndices.
	 */
	private void filterItemsByRow() {
		int i;
		this.visibleIndices = null;
		// Slot 0 takes kind 0, slot 1 kind 1, and any other slot kinds 3 and 7; in every case only
		// entries that UnitData.isAvailable accepts. With no entries, visibleIndices stays null.
		switch (this.selectedRow) {
		default: {
			if (GameState.entries == null) break;
			for (i = 0; i < GameState.entries.length; ++i) {
				if (GameState.entries[i].kind != 7 && GameState.entries[i].kind != 3 || !UnitData.isAvailable(GameState.entries[i])) continue;
				this.visibleIndices = UiDraw.appendInt(this.visibleIndices, i);
			}
			break;
		}
		case 0: {
			if (GameState.entries != null) {
				for (i = 0; i < GameState.entries.length; ++i) {
					if (GameState.entries[i].kind != 0 || !UnitData.isAvailable(GameState.entries[i])) continue;
					this.visibleIndices = UiDraw.appendInt(this.visibleIndices, i);
				}
			}
			break;
		}
		case 1: {
			if (GameState.entries != null) {
				for (i = 0; i < GameState.entries.length; ++i) {
					if (GameState.entries[i].kind != 1 || !UnitData.isAvailable(GameState.entries[i])) continue;
					this.visibleIndices = UiDraw.appendInt(this.visibleIndices, i);
				}
			}
			break;
		}
		}
		if (this.visibleIndices != null) {
			// Page height is the panel minus 40 px of title rows, the header line and 16 px of
			// padding.
			GameCanvas.recordList.setBounds(this.screenWidth - (this.padding << 2), this.screenHeight - 20 - 20 - GameCanvas.lineHeight - (this.padding << 2), GameCanvas.mainFont, this.screenWidth - (this.padding << 2), GameCanvas.lineHeight, 0, 1);
			this.lines = new String[1];
			// Marks candidates already linked to any of the six slots. This array is indexed by
			// position in visibleIndices, not by entry index as in openBagList.
			this.checkedMarks = new boolean[this.visibleIndices.length];
			this.lineWidths = new int[1];
			this.lineWidths[0] = this.screenWidth - (this.padding << 3) - 16;
			i = 0;
			while (i < this.visibleIndices.length) {
				for (int j = 0; j < 6; ++j) {
					// The inner loop stops at the first slot holding the candidate.
					if (GameState.slotLinks[j] != this.visibleIndices[i]) continue;
					this.checkedMarks[i] = true;
					break;
				}
				this.lines[0] = UnitData.buildItemName(GameState.entries[this.visibleIndices[i]]);
				GameCanvas.recordList.addRow(i, this.lines, this.lineWidths);
				++i;
			}
		}
	}

	/**
	 * Draws the equip panel: the money line, then either the six slot rows (subState 0) or the
	 * candidate list for the selected slot (subState 1), with the action popup (3), the notice (4)
	 * or the description (dialogState 1) on top.
	 */
	private void drawEquipSlots(Graphics graphics) {
		UiDraw.drawTitledPanel(graphics, this.marginX, this.marginY, this.screenWidth, this.screenHeight);
		graphics.setFont(GameCanvas.mainFont);
		graphics.setColor(16514043);
		graphics.drawString(GameText.statusTabs[1], this.marginX + (this.screenWidth >> 1), this.marginY + (20 - GameCanvas.fontHeight >> 1), 17);
		graphics.setColor(16777215);
		int textY = this.marginY + 20 + (20 - GameCanvas.fontHeight >> 1);
		// The figure after the money label is GameState.maxSlots, the balance that buying
		// subtracts from and selling adds to.
		graphics.drawString(new StringBuffer().append("金钱    ").append(GameState.maxSlots).toString(), this.marginX + (this.padding << 1), textY, 20);
		if (this.subState == 1) {
			if (GameCanvas.recordList.rowCount > 0) {
				// Position counter such as 3/12, right-aligned at the panel's inner edge.
				graphics.drawString(new StringBuffer().append(GameCanvas.recordList.cursor + 1).append("/").append(GameCanvas.recordList.rowCount).toString(), this.marginX + this.screenWidth - (this.padding << 1), textY, 24);
			}
			int headerY = this.marginY + 20 + 20 + this.padding;
			this.drawListHeader(graphics, headerY, GameText.uiLabels[2], null);
			int listY = headerY + GameCanvas.lineHeight;
			graphics.setColor(13881784);
			// Rule lines between rows; row 0 needs none because the frame drawn next supplies its
			// top edge.
			for (int row = GameCanvas.recordList.pageSize - 1; row > 0; --row) {
				graphics.fillRect(this.marginX + (this.padding << 1), listY + GameCanvas.lineHeight * row, this.screenWidth - (this.padding << 2), 1);
			}
			graphics.setColor(4796180);
			graphics.drawRect(this.marginX + (this.padding << 1), listY, this.screenWidth - (this.padding << 2) - 1, GameCanvas.recordList.pageSize * GameCanvas.lineHeight - 1);
			this.visibleRows = Math.min(GameCanvas.recordList.rowCount, GameCanvas.recordList.pageSize);
			for (int row = this.visibleRows - 1; row >= 0; --row) {
				int index = row + GameCanvas.recordList.firstRow;
				if (index == GameCanvas.recordList.cursor) {
					this.highlighted = true;
				} else {
					this.highlighted = false;
				}
				UiDraw.drawSplitBox(graphics, this.marginX + (this.padding << 1), listY + GameCanvas.lineHeight * row, this.screenWidth - (this.padding << 2), GameCanvas.lineHeight, 16 + (this.padding << 1), 1, this.highlighted);
				// The row key is a position in visibleIndices, which maps to the entry in
				// GameState.entries.
				UiDraw.drawItemIcon(graphics, GameState.entries[this.visibleIndices[GameCanvas.recordList.rows[index].index]], this.marginX + this.padding * 3, listY + GameCanvas.lineHeight * row + (GameCanvas.lineHeight - 16 >> 1));
				if (this.checkedMarks[GameCanvas.recordList.rows[index].index]) {
					// The 5 by 7 mark covers the icon's lower right corner, at offsets 16 - 5 and
					// 16 - 7.
					this.drawCheckMark(graphics, this.marginX + this.padding * 3 + 16 - 5, listY + GameCanvas.lineHeight * row + (GameCanvas.lineHeight - 16 >> 1) + 16 - 7);
				} else {
					graphics.setColor(0);
				}
				RecordList.drawText(graphics, GameCanvas.recordList.rows[index].texts[0], this.marginX + this.padding * 5 + 16, listY + GameCanvas.lineHeight * row + GameCanvas.textYOffset, this.lineWidths[0], GameCanvas.lineHeight, 20, this.highlighted);
				graphics.setClip(0, 0, 176, 208);
			}
			// Scroll hints at the list's left and right edges, shown only while rows lie before
			// firstRow or past the page.
			if (GameCanvas.recordList.firstRow > 0) {
				UiDraw.drawArrow(graphics, this.marginX, listY + (GameCanvas.recordList.rowHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16776960, 0);
			}
			if (GameCanvas.recordList.firstRow + GameCanvas.recordList.pageSize < GameCanvas.recordList.rowCount) {
				UiDraw.drawArrow(graphics, this.marginX + this.screenWidth - GameCanvas.halfLine, listY + (GameCanvas.recordList.rowHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16776960, 0);
			}
		} else {
			int left = this.marginX + (this.padding << 1);
			// The six slot rows are centred below the title rows: (208 - 40 - 12 - 6 * lineHeight)
			// >> 1 is added to the top. With lineHeight 20 that is (156 - 120) >> 1 = 18.
			int top = this.marginY + 20 + 20 + this.padding + (this.screenHeight - 20 - 20 - this.padding * 3 - GameCanvas.lineHeight * 6 >> 1);
			for (int row = 5; row >= 0; --row) {
				if (row == this.selectedRow) {
					this.highlighted = true;
				} else {
					this.highlighted = false;
				}
				UiDraw.drawSplitBox(graphics, left, top + GameCanvas.lineHeight * row, this.screenWidth - (this.padding << 2), GameCanvas.lineHeight, 16 + (this.padding << 1), 1, this.highlighted);
				// recordList.rows[row].index is the slot number that refreshSlotRows used as the
				// key.
				if (GameState.slotLinks[GameCanvas.recordList.rows[row].index] > -1) {
					UiDraw.drawItemIcon(graphics, GameState.entries[GameState.slotLinks[GameCanvas.recordList.rows[row].index]], left + this.padding, top + GameCanvas.lineHeight * row + (GameCanvas.lineHeight - 16 >> 1));
					graphics.setColor(0);
				} else {
					graphics.setColor(0);
					// An empty slot gets a filled 16 by 16 square in place of the icon; the clip
					// limits it to that square.
					graphics.setClip(left + this.padding, top + GameCanvas.lineHeight * row + (GameCanvas.lineHeight - 16 >> 1), 16, 16);
					graphics.fillRect(left + this.padding, top + GameCanvas.lineHeight * row + (GameCanvas.lineHeight - 16 >> 1), 16, 16);
				}
				if (GameState.slotLinks[GameCanvas.recordList.rows[row].index] > -1) {
					RecordList.drawText(graphics, GameCanvas.recordList.rows[row].texts[0], left + this.padding * 3 + 16, top + GameCanvas.lineHeight * row + GameCanvas.textYOffset, this.lineWidths[0], GameCanvas.lineHeight, 20, this.highlighted);
				} else {
					// Empty slots pass anchor 17 (TOP | HCENTER) instead of 20 (TOP | LEFT) for
					// their placeholder text.
					RecordList.drawText(graphics, GameCanvas.recordList.rows[row].texts[0], left + this.padding * 3 + 16, top + GameCanvas.lineHeight * row + GameCanvas.textYOffset, this.lineWidths[0], GameCanvas.lineHeight, 17, this.highlighted);
				}
				graphics.setClip(0, 0, 176, 208);
			}
		}
		if (this.dialogState == 1) {
			this.drawTextPopup(graphics);
		}
		if (this.subState == 3) {
			this.boxWidth = 114;
			// Popup height: 20 px header plus one line per option.
			this.boxHeight = 20 + GameCanvas.lineHeight * this.popupOptions.length;
			this.boxX = this.marginX + (this.screenWidth - this.boxWidth >> 1);
			this.boxY = this.marginY + (this.screenHeight - this.boxHeight >> 1);
			UiDraw.drawSideHeader(graphics, this.boxX, this.boxY, this.boxHeight);
			for (int i = 0; i < this.popupOptions.length; ++i) {
				if (i == this.popupCursor) {
					graphics.setColor(8308732);
					graphics.fillRect(this.boxX + 1, this.boxY + 20 + GameCanvas.lineHeight * i + 1, this.boxWidth - 2, GameCanvas.lineHeight - 2);
				}
				graphics.setColor(0);
				graphics.drawString(this.popupOptions[i], this.marginX + (this.screenWidth >> 1), this.boxY + 20 + GameCanvas.textYOffset + GameCanvas.lineHeight * i, 17);
			}
		} else if (this.subState == 4) {
			this.boxWidth = 114;
			this.boxHeight = 20 + (GameCanvas.lineHeight << 1);
			this.boxX = this.marginX + (this.screenWidth - this.boxWidth >> 1);
			this.boxY = this.marginY + (this.screenHeight - this.boxHeight >> 1);
			UiDraw.drawSideHeader(graphics, this.boxX, this.boxY, this.boxHeight);
			// Advances the notice's scroll before drawing; the clip shows two lines of it.
			GameCanvas.updateScroll();
			graphics.setClip(this.boxX + this.padding, this.boxY + 20 + this.padding, this.boxWidth - (this.padding << 1), GameCanvas.lineHeight << 1);
			GameCanvas.formatter.draw(graphics, this.boxX + this.padding, this.boxY + 20 + this.padding - GameCanvas.scrollOffset);
		}
		// paintCorners gets 5 while the selected slot is filled or the candidate list is open, and
		// 6 otherwise; 2 is painted in every case.
		if (this.subState == 0 && GameState.slotLinks[this.selectedRow] > -1 || this.subState == 1) {
			GameCanvas.paintCorners(graphics, (byte)5);
		} else {
			GameCanvas.paintCorners(graphics, (byte)6);
		}
		GameCanvas.paintCorners(graphics, (byte)2);
	}

	/**
	 * Routes keys by subState: 0 moves over and opens slots, 1 scrolls and picks a candidate, 3
	 * moves through and runs the popup options, and 4 waits for key 11. While dialogState is 1 the
	 * description popup takes keys 2, 8 and 11.
	 */
	private void handleEquipSlotsKey(int keyCode) {
		if (this.delayTimer != 0) {
			return;
		}
		switch (keyCode) {
			case 2: {
				if (this.dialogState == 1) {
					// Changes the popup text's scroll, not the list.
					GameCanvas.changeScrollSpeed(true);
					return;
				}
				if (this.subState == 0) {
					if (this.selectedRow > 0) {
						--this.selectedRow;
					}
					break;
				}
				if (this.subState == 1) {
					GameCanvas.recordList.scroll(2);
					break;
				}
				if (this.subState == 3 && this.popupCursor > 0) {
					--this.popupCursor;
				}
				break;
			}
			case 4: {
				if (this.dialogState > 0) {
					return;
				}
				if (this.subState == 1) {
					// Page jump back: cursor and first row both move one page up and stop at 0.
					GameCanvas.recordList.cursor = Math.max(0, GameCanvas.recordList.cursor - GameCanvas.recordList.pageSize);
					GameCanvas.recordList.firstRow = Math.max(0, GameCanvas.recordList.firstRow - GameCanvas.recordList.pageSize);
				}
				break;
			}
			case 5: {
				if (this.dialogState > 0) {
					return;
				}
				if (this.subState == 0) {
					if (GameState.slotLinks[this.selectedRow] == -1) {
						// An empty slot skips the popup and goes straight to the candidates; with
						// none, the notice uiLabels[6] is shown in subState 4.
						this.filterItemsByRow();
						if (this.visibleIndices != null) {
							this.subState = 1;
							break;
						}
						GameCanvas.resetScroll();
						GameCanvas.formatter.setText(GameText.uiLabels[6]);
						this.subState = 4;
						break;
					}
					// The chosen action is recognised below by comparing its text with
					// GameText.itemActions, so these three labels must differ.
					this.popupOptions = new String[3];
					this.popupOptions[0] = GameText.itemActions[1];
					this.popupOptions[1] = GameText.itemActions[3];
					this.popupOptions[2] = GameText.itemActions[2];
					this.popupCursor = 0;
					this.subState = 3;
					break;
				}
				if (this.subState == 1) {
					// Stores the entry index behind the cursor row into the slot, then syncs the
					// game state and rebuilds the six slot rows. As in the slot picker, a slot
					// already holding the entry is cleared first.
					for (int i = GameState.slotLinks.length - 1; i >= 0; --i) {
						// The loop does not stop at a match, so every slot holding the entry is
						// cleared.
						if (GameState.slotLinks[i] == this.visibleIndices[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index]) {
							GameState.slotLinks[i] = -1;
						}
					}
					GameState.slotLinks[this.selectedRow] = (short)this.visibleIndices[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index];
					// In this handler, sync follows each change to slotLinks.
					GameState.sync();
					this.subState = 0;
					this.refreshSlotRows();
					break;
				}
				if (this.subState == 3) {
					// The chosen label is matched by text: itemActions[1] lists candidates to
					// replace the linked entry, itemActions[3] empties the slot, and the remaining
					// option, itemActions[2], closes the popup.
					if (this.popupOptions[this.popupCursor].equals(GameText.itemActions[1])) {
						this.filterItemsByRow();
						if (this.visibleIndices != null) {
							this.subState = 1;
							break;
						}
						GameCanvas.resetScroll();
						GameCanvas.formatter.setText(GameText.uiLabels[6]);
						this.subState = 4;
						break;
					}
					if (this.popupOptions[this.popupCursor].equals(GameText.itemActions[3])) {
						GameState.slotLinks[this.selectedRow] = -1;
						GameState.sync();
						this.subState = 0;
						this.refreshSlotRows();
						break;
					}
					this.subState = 0;
					this.refreshSlotRows();
				}
				break;
			}
			case 6: {
				if (this.dialogState > 0) {
					return;
				}
				if (this.subState == 1) {
					// Page jump forward, clamped so the cursor stays on the last row and the page
					// never starts past rowCount - pageSize. With 12 rows, a 5-row page, cursor 3
					// and firstRow 0, key 6 gives cursor 8 and firstRow 5.
					GameCanvas.recordList.cursor = Math.min(GameCanvas.recordList.rowCount - 1, GameCanvas.recordList.cursor + GameCanvas.recordList.pageSize);
					GameCanvas.recordList.firstRow = Math.min(Math.max(0, GameCanvas.recordList.rowCount - GameCanvas.recordList.pageSize), GameCanvas.recordList.firstRow + GameCanvas.recordList.pageSize);
				}
				break;
			}
			case 8: {
				if (this.dialogState == 1) {
					GameCanvas.changeScrollSpeed(false);
					return;
				}
				if (this.subState == 0) {
					// Bounded by slotLinks.length, while refreshSlotRows and the draw code
					// cover six slots, so slotLinks is expected to hold six entries.
					if (this.selectedRow < GameState.slotLinks.length - 1) {
						++this.selectedRow;
					}
					break;
				}
				if (this.subState == 1) {
					GameCanvas.recordList.scroll(8);
					break;
				}
				if (this.subState == 3 && this.popupCursor < this.popupOptions.length - 1) {
					++this.popupCursor;
				}
				break;
			}
			case 10: {
				if (this.dialogState > 0) {
					return;
				}
				if (this.subState == 0 && GameState.slotLinks[this.selectedRow] > -1) {
					GameCanvas.resetScroll();
					// Key 10 shows the linked entry's description in the dialogState overlay, from
					// the slot rows or from the candidate list.
					GameCanvas.formatter.setText(UnitData.describeEffect(GameState.entries[GameState.slotLinks[this.selectedRow]]));
					this.dialogState = 1;
					break;
				}
				if (this.subState == 1) {
					GameCanvas.resetScroll();
					GameCanvas.formatter.setText(UnitData.describeEffect(GameState.entries[this.visibleIndices[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index]]));
					this.dialogState = 1;
				}
				break;
			}
			case 11: {
				if (this.dialogState > 0) {
					// -1 hides the overlay; the other key branches treat only positive values as
					// open.
					this.dialogState = -1;
					return;
				}
				if (this.subState == 0) {
					this.requestedState = 0;
					this.switchToRequestedState();
					break;
				}
				// From the candidate list, the popup or the notice, key 11 returns to the slot
				// rows, which are rebuilt because recordList held other rows.
				this.subState = 0;
				this.refreshSlotRows();
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Equip list of all entries, with a check mark on those linked to a slot. lineWidths[0] leaves room
	 * for a two-digit count at the right: 176 - 36 - 16 - width("88").
	 */
	private void openBagList() {
		this.subState = 0;
		// previousSubState also starts at 0, so key 11 from a description popup lands on the list.
		this.previousSubState = this.subState;
		this.selectedRow = 0;
		// Rows 160 px wide on a page that fills the panel below the title rows, header line and
		// padding.
		GameCanvas.recordList.setBounds(this.screenWidth - (this.padding << 2), this.screenHeight - 20 - 20 - GameCanvas.lineHeight - (this.padding << 2), GameCanvas.mainFont, this.screenWidth - (this.padding << 2), GameCanvas.lineHeight, 0, 1);
		GameCanvas.recordList.cursor = 0;
		GameCanvas.formatter.reset();
		GameCanvas.formatter.setFont(GameCanvas.mainFont);
		GameCanvas.formatter.setAlign(0);
		GameCanvas.formatter.setBounds(114 - (this.padding << 1), this.screenHeight - 40 - 20 - 20 - GameCanvas.lineHeight - (this.padding << 1));
		GameCanvas.pageIndex = 0;
		this.lines = new String[1];
		this.lineWidths = new int[1];
		// With no entries, checkedMarks stays null and no rows are added; drawBagList then draws
		// no rows, so it never reads the marks.
		this.checkedMarks = null;
		if (GameState.entries != null) {
			this.lineWidths[0] = this.screenWidth - this.padding * 9 - 16 - GameCanvas.mainFont.stringWidth("88");
			// Marks are indexed by entry index, which is also each row's key.
			this.checkedMarks = new boolean[GameState.entries.length];
			for (int i = 0; i < GameState.entries.length; ++i) {
				// Marked when any of slots 0 to 5 links this entry.
				for (int slot = 0; slot < 6; ++slot) {
					if (GameState.slotLinks[slot] == i) {
						this.checkedMarks[i] = true;
						break;
					}
				}
				this.lines[0] = UnitData.buildItemName(GameState.entries[i]);
				GameCanvas.recordList.addRow(i, this.lines, this.lineWidths);
			}
		}
		// coming back from the slot picker restores the list position
		if (this.currentState == 10) {
			GameCanvas.recordList.cursor = this.savedCursor;
			GameCanvas.recordList.firstRow = this.savedFirstRow;
		}
	}

	/**
	 * SubState 0 is the list, 1 the description popup and 4 the notice; 10 and 11 are the action
	 * menus built by handleBagListKey.
	 */
	private void drawBagList(Graphics graphics) {
		UiDraw.drawTitledPanel(graphics, this.marginX, this.marginY, this.screenWidth, this.screenHeight);
		graphics.setFont(GameCanvas.mainFont);
		graphics.setColor(16514043);
		graphics.drawString(GameText.statusTabs[3], this.marginX + (this.screenWidth >> 1), this.marginY + (20 - GameCanvas.fontHeight >> 1), 17);
		this.drawListHeader(graphics, this.marginY + 20 + 20 + this.padding, GameText.uiLabels[2], GameText.uiLabels[3]);
		graphics.setColor(16777215);
		int textY = this.marginY + 20 + (20 - GameCanvas.fontHeight >> 1);
		graphics.drawString(new StringBuffer().append("金钱    ").append(GameState.maxSlots).toString(), this.marginX + (this.padding << 1), textY, 20);
		if (GameCanvas.recordList.rowCount > 0) {
			graphics.drawString(new StringBuffer().append(GameCanvas.recordList.cursor + 1).append("/").append(GameCanvas.recordList.rowCount).toString(), this.marginX + this.screenWidth - (this.padding << 1), textY, 24);
		}
		int listY = this.marginY + 20 + 20 + GameCanvas.lineHeight + this.padding;
		graphics.setColor(13881784);
		for (int row = GameCanvas.recordList.pageSize - 1; row > 0; --row) {
			graphics.fillRect(this.marginX + (this.padding << 1), listY + GameCanvas.lineHeight * row, this.screenWidth - (this.padding << 2), 1);
		}
		graphics.setColor(4796180);
		graphics.drawRect(this.marginX + (this.padding << 1), listY, this.screenWidth - (this.padding << 2) - 1, GameCanvas.recordList.pageSize * GameCanvas.lineHeight - 1);
		this.visibleRows = Math.min(GameCanvas.recordList.rowCount, GameCanvas.recordList.pageSize);
		for (int row = this.visibleRows - 1; row >= 0; --row) {
			int index = row + GameCanvas.recordList.firstRow;
			// The cursor row is highlighted only while the list itself has focus, not under a
			// popup or menu.
			if (index == GameCanvas.recordList.cursor && this.subState == 0) {
				this.highlighted = true;
			} else {
				this.highlighted = false;
			}
			UiDraw.drawSplitBox(graphics, this.marginX + (this.padding << 1), listY + GameCanvas.lineHeight * row, this.screenWidth - (this.padding << 2), GameCanvas.lineHeight, 16 + (this.padding << 1), 1, this.highlighted);
			UiDraw.drawItemIcon(graphics, GameState.entries[GameCanvas.recordList.rows[index].index], this.marginX + this.padding * 3, listY + GameCanvas.lineHeight * row + (GameCanvas.lineHeight - 16 >> 1));
			graphics.setClip(0, 0, 176, 208);
			// rows[index].index is the entry index, so it indexes checkedMarks and
			// GameState.entries directly.
			if (this.checkedMarks[GameCanvas.recordList.rows[index].index]) {
				this.drawCheckMark(graphics, this.marginX + this.padding * 3 + 16 - 5, listY + GameCanvas.lineHeight * row + (GameCanvas.lineHeight - 16 >> 1) + 16 - 7);
			} else {
				graphics.setColor(0);
			}
			RecordList.drawText(graphics, GameCanvas.recordList.rows[index].texts[0], this.marginX + this.padding * 5 + 16, listY + GameCanvas.lineHeight * row + GameCanvas.textYOffset, this.lineWidths[0], GameCanvas.lineHeight, 20, this.highlighted);
			graphics.setClip(0, 0, 176, 208);
			// The count is drawn right-aligned in the space lineWidths[0] left free.
			graphics.drawString(String.valueOf(GameState.entries[GameCanvas.recordList.rows[index].index].count), this.marginX + this.screenWidth - this.padding * 3, listY + GameCanvas.lineHeight * row + GameCanvas.textYOffset, 24);
		}
		if (GameCanvas.recordList.firstRow > 0) {
			UiDraw.drawArrow(graphics, this.marginX, listY + (GameCanvas.recordList.rowHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16776960, 0);
		}
		if (GameCanvas.recordList.firstRow + GameCanvas.recordList.pageSize < GameCanvas.recordList.rowCount) {
			UiDraw.drawArrow(graphics, this.marginX + this.screenWidth - GameCanvas.halfLine, listY + (GameCanvas.recordList.rowHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16776960, 0);
		}
		if (this.subState == 1) {
			this.drawTextPopup(graphics);
		} else if (this.subState == 4) {
			this.boxWidth = 114;
			// The notice box is 114 by 148 px and centred: x 31, y 30 with the full-size panel.
			this.boxHeight = this.screenHeight - 40 - 20;
			this.boxX = this.marginX + (this.screenWidth - this.boxWidth >> 1);
			this.boxY = this.marginY + (this.screenHeight - this.boxHeight >> 1);
			UiDraw.drawSideHeader(graphics, this.boxX, this.boxY, this.boxHeight);
			GameCanvas.updateScroll();
			graphics.setClip(this.boxX + this.padding, this.boxY + 20 + this.padding, this.boxWidth, this.boxHeight - 20 - (this.padding << 1));
			GameCanvas.formatter.draw(graphics, this.boxX + this.padding, this.boxY + 20 + this.padding - GameCanvas.scrollOffset);
		} else if (this.subState >= 10) {
			// the second option is greyed out while status effect 2 is active
			boolean disabled;
			if (this.subState == 10) {
				if (GameState.player.statusTimers[2] > 0) {
					disabled = true;
				} else {
					disabled = false;
				}
			} else {
				disabled = false;
			}
			// Menu box: 20 px header plus one line per option in lines, centred on the panel, with
			// GameCanvas.itemCursor as the highlighted option.
			this.boxWidth = 114;
			this.boxHeight = 20 + GameCanvas.lineHeight * this.lines.length;
			this.boxX = this.marginX + (this.screenWidth - this.boxWidth >> 1);
			this.boxY = this.marginY + (this.screenHeight - this.boxHeight >> 1);
			UiDraw.drawSideHeader(graphics, this.boxX, this.boxY, this.boxHeight);
			for (int i = 0; i < this.lines.length; ++i) {
				if (i == GameCanvas.itemCursor) {
					graphics.setColor(8308732);
					graphics.fillRect(this.boxX + 1, this.boxY + 20 + GameCanvas.lineHeight * i + 1, this.boxWidth - 3, GameCanvas.lineHeight - 2);
				}
				if (disabled && i == 1) {
					graphics.setColor(8355711);
				} else {
					graphics.setColor(0);
				}
				graphics.drawString(this.lines[i], this.marginX + (this.screenWidth >> 1), this.boxY + 20 + GameCanvas.textYOffset + GameCanvas.lineHeight * i, 17);
			}
		}
		GameCanvas.paintCorners(graphics, (byte)6);
		GameCanvas.paintCorners(graphics, (byte)2);
	}

	/**
	 * Key 5 leads from the list to an action menu and on to use, equip or description; keys 2 and
	 * 8 scroll the list, the popup text or the menu cursor depending on subState; key 11 backs out
	 * one level.
	 */
	private void handleBagListKey(int keyCode) {
		if (this.delayTimer != 0) {
			return;
		}
		switch (keyCode) {
		default: {
			break;
		}
		case 2: {
			if (this.subState == 0) {
				GameCanvas.recordList.scroll(2);
				break;
			}
			if (this.subState == 1) {
				GameCanvas.changeScrollSpeed(true);
				break;
			}
			if (this.subState == 10) {
				if (GameCanvas.itemCursor > 0) {
					--GameCanvas.itemCursor;
				}
				// Skips the greyed second option while status effect 2 runs: from option 2, key 2
				// lands on 1 and is moved on to 0.
				if (!(GameCanvas.itemCursor != 1 || GameState.player.statusTimers[2] <= 0)) {
					--GameCanvas.itemCursor;
				}
				break;
			}
			// The two-option menu (subState 11) moves without wrap or skipping.
			if (this.subState <= 10 || GameCanvas.itemCursor <= 0) break;
			--GameCanvas.itemCursor;
			break;
		}
		case 4: {
			if (this.subState != 0) break;
			// Same page jump as the other lists: back one page, both values stopping at 0.
			GameCanvas.recordList.cursor = Math.max(0, GameCanvas.recordList.cursor - GameCanvas.recordList.pageSize);
			GameCanvas.recordList.firstRow = Math.max(0, GameCanvas.recordList.firstRow - GameCanvas.recordList.pageSize);
			break;
		}
		case 5: {
			if (this.subState == 0) {
				if (GameState.entries != null) {
					// The row key is the entry index, kept so later branches can link it to a slot
					// and update its mark.
					this.selectedItemIndex = GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index;
					this.selectedItem = GameState.entries[this.selectedItemIndex];
					// Kinds 0, 1 and 7 get a two-option menu (itemActions[4] and [1]); kind 3 gets
					// three options (itemActions[4], [0] and [1]); any other kind shows its
					// description at once.
					switch (this.selectedItem.kind) {
					case 0:
					case 1:
					case 7: {
						this.lines = new String[2];
						this.lines[0] = GameText.itemActions[4];
						this.lines[1] = GameText.itemActions[1];
						this.subState = 11;
						break;
					}
					case 3: {
						this.lines = new String[3];
						this.lines[0] = GameText.itemActions[4];
						this.lines[1] = GameText.itemActions[0];
						this.lines[2] = GameText.itemActions[1];
						this.subState = 10;
						break;
					}
					default: {
						GameCanvas.formatter.setText(UnitData.describeEffect(this.selectedItem));
						GameCanvas.resetScroll();
						this.previousSubState = this.subState;
						this.subState = 1;
						break;
					}
					}
					// Every menu opens with its first option selected.
					GameCanvas.itemCursor = 0;
				}
				break;
			}
			if (this.subState == 10) {
				this.previousSubState = this.subState;
				// Options of the three-option menu: 0 description, 1 use, 2 equip.
				switch (GameCanvas.itemCursor) {
				case 0: {
					if (this.selectedItem != null) {
						GameCanvas.formatter.setText(UnitData.describeEffect(this.selectedItem));
						GameCanvas.resetScroll();
					}
					this.subState = 1;
					break;
				}
				case 1: {
					if (UnitData.isAvailable(this.selectedItem)) {
						this.savedCursor = GameCanvas.recordList.cursor;
						this.savedFirstRow = GameCanvas.recordList.firstRow;
						// The position is saved before any rebuild so the cursor can be restored
						// below. A refused use posts a message and leaves the menu open.
						if (!this.owner.canUseItem(this.selectedItem)) {
							if (this.selectedItem.id == 13) {
								GameScreen.addMessage(GameText.statusMessages[3]);
							} else {
								GameScreen.addMessage(GameText.statusMessages[6]);
							}
							return;
						}
						if (this.owner.applyItem(this.owner.world.activeIndex, this.selectedItem)) {
							this.owner.addEffect(this.selectedItem);
							// The rebuild runs only when binarySearchEntry finds no entry equal to
							// this fixed SlotEntry and removeEntry(selectedItem, 1) then returns
							// true, which the sell panel also treats as the entry leaving the
							// list; the && skips removeEntry entirely when a match is found.
							if (UiDraw.binarySearchEntry(GameState.entries, new SlotEntry((short) 24, (byte) -10, (byte) -20, (byte) -10, 1)) < 0 && GameState.removeEntry(this.selectedItem, 1)) {
								// Every row is re-added because the entry indices after the
								// removed one have shifted.
								GameCanvas.recordList.clearRows();
								this.lines = new String[1];
								if (GameState.entries != null) {
									for (int i = 0; i < GameState.entries.length; ++i) {
										// The marks follow the entries, whose links removeEntry moved.
										this.checkedMarks[i] = false;
										for (int slot = 0; slot < 6; ++slot) {
											this.checkedMarks[i] |= GameState.slotLinks[slot] == i;
										}
										this.lines[0] = UnitData.buildItemName(GameState.entries[i]);
										GameCanvas.recordList.addRow(i, this.lines, this.lineWidths);
									}
								}
							}
						}
						// If the list shrank past the saved cursor, step back one row. With five
						// rows and the cursor on the last (4), using up that entry leaves four
						// rows and the cursor on 3. firstRow steps back by one too, but not below 0.
						if (this.savedCursor < GameCanvas.recordList.rowCount) {
							GameCanvas.recordList.cursor = this.savedCursor;
							GameCanvas.recordList.firstRow = this.savedFirstRow;
						} else {
							GameCanvas.recordList.cursor = this.savedCursor - 1;
							GameCanvas.recordList.firstRow = Math.max(0, this.savedFirstRow - 1);
						}
						// Reached whether or not applyItem succeeded; the owner's quest markers
						// are refreshed after each such use.
						this.owner.refreshQuestMarkers();
						this.subState = 0;
						break;
					}
					// The entry is not available, so the notice popup shows uiLabels[25] followed
					// by UnitData.buildRequirementText of its computed stats.
					GameCanvas.resetScroll();
					GameCanvas.formatter.setText(new StringBuffer().append(GameText.uiLabels[25]).append("%n%").append(UnitData.buildRequirementText(UnitData.computeStats(this.selectedItem), false)).toString());
					this.subState = 4;
					break;
				}
				case 2: {
					// Equip: an entry that fails isAvailable shows the requirement notice in
					// subState 4 instead.
					if (!UnitData.isAvailable(this.selectedItem)) {
						GameCanvas.resetScroll();
						GameCanvas.formatter.setText(new StringBuffer().append(GameText.uiLabels[25]).append("%n%").append(UnitData.buildRequirementText(UnitData.computeStats(this.selectedItem), false)).toString());
						this.subState = 4;
						return;
					}
					if (this.selectedItem.kind == 0) {
						if (GameState.slotLinks[0] > -1) {
							// The replaced entry's mark is cleared and the new entry's set before
							// the link changes; slot 1 below works the same way.
							this.checkedMarks[GameState.slotLinks[0]] = false;
						}
						this.checkedMarks[this.selectedItemIndex] = true;
						GameState.slotLinks[0] = (short)this.selectedItemIndex;
						GameState.sync();
						this.subState = 0;
						break;
					}
					if (this.selectedItem.kind == 1) {
						if (GameState.slotLinks[1] > -1) {
							this.checkedMarks[GameState.slotLinks[1]] = false;
						}
						this.checkedMarks[this.selectedItemIndex] = true;
						GameState.slotLinks[1] = (short)this.selectedItemIndex;
						GameState.sync();
						this.subState = 0;
						break;
					}
					// Other kinds choose among slots 2 to 5 in the slot picker. The list position
					// is saved so openBagList can restore it when state 10 hands back.
					this.requestedState = 10;
					this.savedCursor = GameCanvas.recordList.cursor;
					this.savedFirstRow = GameCanvas.recordList.firstRow;
					this.switchToRequestedState();
					break;
				}
				default: {
					break;
				}
				}
				break;
			}
			if (this.subState == 11) {
				// Options of the two-option menu: 0 description, 1 equip. Kinds 0 and 1 go
				// straight to their slot, kind 7 to the slot picker.
				this.previousSubState = this.subState;
				switch (GameCanvas.itemCursor) {
				case 0: {
					if (this.selectedItem != null) {
						GameCanvas.formatter.setText(UnitData.describeEffect(this.selectedItem));
						GameCanvas.resetScroll();
					}
					this.subState = 1;
					break;
				}
				case 1: {
					if (!UnitData.isAvailable(this.selectedItem)) {
						GameCanvas.resetScroll();
						GameCanvas.formatter.setText(new StringBuffer().append(GameText.uiLabels[25]).append("%n%").append(UnitData.buildRequirementText(UnitData.computeStats(this.selectedItem), false)).toString());
						this.subState = 4;
						return;
					}
					if (this.selectedItem.kind == 0) {
						if (GameState.slotLinks[0] > -1) {
							this.checkedMarks[GameState.slotLinks[0]] = false;
						}
						this.checkedMarks[this.selectedItemIndex] = true;
						GameState.slotLinks[0] = (short)this.selectedItemIndex;
						GameState.sync();
						this.subState = 0;
						break;
					}
					if (this.selectedItem.kind == 1) {
						if (GameState.slotLinks[1] > -1) {
							this.checkedMarks[GameState.slotLinks[1]] = false;
						}
						this.checkedMarks[this.selectedItemIndex] = true;
						GameState.slotLinks[1] = (short)this.selectedItemIndex;
						GameState.sync();
						this.subState = 0;
						break;
					}
					this.savedCursor = GameCanvas.recordList.cursor;
					this.savedFirstRow = GameCanvas.recordList.firstRow;
					this.requestedState = 10;
					this.switchToRequestedState();
					break;
				}
				default: {
					break;
				}
				}
			}
			break;
		}
		case 6: {
			if (this.subState != 0) break;
			GameCanvas.recordList.cursor = Math.min(GameCanvas.recordList.rowCount - 1, GameCanvas.recordList.cursor + GameCanvas.recordList.pageSize);
			GameCanvas.recordList.firstRow = Math.min(Math.max(0, GameCanvas.recordList.rowCount - GameCanvas.recordList.pageSize), GameCanvas.recordList.firstRow + GameCanvas.recordList.pageSize);
			break;
		}
		case 8: {
			if (this.subState == 0) {
				GameCanvas.recordList.scroll(8);
				break;
			}
			if (this.subState == 1) {
				GameCanvas.changeScrollSpeed(false);
				break;
			}
			if (this.subState == 10) {
				if (GameCanvas.itemCursor < this.lines.length - 1) {
					++GameCanvas.itemCursor;
				}
				// Mirrors key 2: from option 0, key 8 lands on 1 and is moved on to 2 while status
				// effect 2 runs.
				if (!(GameCanvas.itemCursor != 1 || GameState.player.statusTimers[2] <= 0)) {
					++GameCanvas.itemCursor;
				}
				break;
			}
			if (this.subState <= 10 || GameCanvas.itemCursor >= this.lines.length - 1) break;
			++GameCanvas.itemCursor;
			break;
		}
		case 11: {
			if (this.subState == 0) {
				// Leaving to the main menu forgets the bag position; openBagList restores
				// savedCursor only when the previous state was the slot picker.
				this.savedCursor = 0;
				this.requestedState = 0;
				this.switchToRequestedState();
				break;
			}
			if (this.subState == 1) {
				// Returns to the list or to the menu that opened the popup.
				this.subState = this.previousSubState;
				break;
			}
			if (this.subState == 4) {
				this.subState = 0;
				break;
			}
			if (this.subState >= 10) {
				this.subState = 0;
			}
			break;
		}
		}
	}

	/**
	 * Lists only tasks with id 50 and above, named by questNames[id - 50]. Skipped ids leave no
	 * gaps in the list; each row's key is the task's position in acceptedUnits.
	 */
	private void openTaskList() {
		GameCanvas.recordList.setBounds(this.screenWidth - (this.padding << 2), this.screenHeight - 20 - 20 - GameCanvas.lineHeight - (this.padding << 2), GameCanvas.mainFont, this.screenWidth - (this.padding << 2), GameCanvas.lineHeight, 0, 1);
		String[] texts = new String[1];
		this.lineWidths = new int[1];
		// Walks the first acceptedUnitCount entries; the row key i lets handleTaskListKey read the
		// task id back from acceptedUnits.
		for (int i = 0; i < GameState.acceptedUnitCount; ++i) {
			if (GameState.acceptedUnits[i] >= 50) {
				texts[0] = GameText.questNames[GameState.acceptedUnits[i] - 50];
				// Text width 176 - 32 - 16 = 128 px with the default size.
				this.lineWidths[0] = this.screenWidth - this.padding * 8 - 16;
				// The finished marker "『完成』" is appended only for status 2 or 3 tasks that
				// UnitTable.meetsRequirements accepts.
				if ((UnitTable.units[GameState.acceptedUnits[i]].status == UnitTable.STATE_OWNED || UnitTable.units[GameState.acceptedUnits[i]].status == UnitTable.STATE_UPGRADING) && UnitTable.meetsRequirements(GameState.acceptedUnits[i])) {
					texts[0] = new StringBuffer().append(texts[0]).append("『完成』").toString();
				}
				GameCanvas.recordList.addRow(i, texts, this.lineWidths);
			}
		}
		// Back from the message box, the saved position is restored, stepping back a row when the
		// list has shrunk. With cursor 4 and firstRow 0 saved and the list back with four rows,
		// the cursor becomes 3 and firstRow stays 0 because 0 + 4 is not above 4.
		if (this.currentState == 7) {
			GameCanvas.recordList.cursor = this.savedCursor;
			GameCanvas.recordList.firstRow = this.savedFirstRow;
			if (this.savedCursor + 1 > GameCanvas.recordList.rowCount) {
				--GameCanvas.recordList.cursor;
			}
			if (this.savedFirstRow + this.savedCursor > GameCanvas.recordList.rowCount) {
				--GameCanvas.recordList.firstRow;
			}
		}
		this.subState = 0;
		// An empty list shows the notice uiLabels[15] in subState 1, where the handler ignores
		// every key but 11.
		if (GameCanvas.recordList.rowCount == 0) {
			this.subState = 1;
			GameCanvas.formatter.reset();
			GameCanvas.formatter.setAlign(0);
			GameCanvas.formatter.setBounds(this.screenWidth - (this.padding << 2), this.screenHeight - 20 - 20 - (this.padding << 2));
			GameCanvas.formatter.setText(GameText.uiLabels[15]);
		}
	}

	/**
	 * Draws the task list with its counter and page arrows (subState 0) or the empty-list notice
	 * (subState 1).
	 */
	private void drawTaskList(Graphics graphics) {
		UiDraw.drawTitledPanel(graphics, this.marginX, this.marginY, this.screenWidth, this.screenHeight);
		graphics.setFont(GameCanvas.mainFont);
		graphics.setColor(16514043);
		graphics.drawString(GameText.statusTabs[2], this.marginX + (this.screenWidth >> 1), this.marginY + (20 - GameCanvas.fontHeight >> 1), 17);
		int headerY = this.marginY + 20;
		if (GameCanvas.recordList.rowCount > 0) {
			graphics.drawString(new StringBuffer().append(GameCanvas.recordList.cursor + 1).append("/").append(GameCanvas.recordList.rowCount).toString(), this.marginX + this.screenWidth - (this.padding << 1), headerY + (20 - GameCanvas.fontHeight >> 1), 24);
		}
		int top = headerY + (20 + this.padding);
		if (this.subState == 0) {
			this.drawListHeader(graphics, top, GameText.uiLabels[2], null);
			this.drawPageArrows(graphics, top);
			this.drawIconRows(graphics, top + GameCanvas.lineHeight, false);
		} else if (this.subState == 1) {
			graphics.setColor(0);
			GameCanvas.formatter.drawPageAligned(graphics, this.marginX + (this.padding << 1), this.marginY + 20 + 20 + this.padding, 3, 0, true);
		}
		if (this.subState == 0) {
			GameCanvas.paintCorners(graphics, (byte)5);
		} else {
			GameCanvas.paintCorners(graphics, (byte)6);
		}
		GameCanvas.paintCorners(graphics, (byte)2);
	}

	/**
	 * Unlike most handlers here, this one does not wait on delayTimer.
	 */
	private void handleTaskListKey(int keyCode) {
		switch (keyCode) {
			case 2: {
				if (this.subState == 0) {
					GameCanvas.recordList.scroll(keyCode);
				}
				break;
			}
			case 5:
			case 10: {
				if (this.subState == 0) {
					this.savedCursor = GameCanvas.recordList.cursor;
					this.savedFirstRow = GameCanvas.recordList.firstRow;
					// openedFromTaskList 1 makes the message box open in subState 1.
					this.openedFromTaskList = 1;
					// The row key is a position in acceptedUnits; the message box reads the task
					// id from GameState.selectedUnit.
					GameState.selectedUnit = (short)GameState.acceptedUnits[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index];
					this.requestedState = 7;
					this.switchToRequestedState();
				}
				break;
			}
			case 8: {
				if (this.subState == 0) {
					GameCanvas.recordList.scroll(keyCode);
				}
				break;
			}
			case 11: {
				this.requestedState = 0;
				this.switchToRequestedState();
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * The text view holds the task description; openedFromTaskList decides between subState 0 and 1.
	 */
	private void openMessageBox() {
		GameCanvas.formatter.setFont(GameCanvas.mainFont);
		GameCanvas.formatter.setAlign(0);
		// Text area 168 - 8 = 160 px wide and 208 - 40 - 16 = 152 px tall.
		GameCanvas.formatter.setBounds(168 - (this.padding << 1), this.screenHeight - 20 - 20 - (this.padding << 2));
		GameCanvas.formatter.setText(UnitData.buildDetailText(GameState.selectedUnit));
		GameCanvas.resetScroll();
		// One-line rows for the reward picker, which fills them later.
		GameCanvas.recordList.setBounds(this.screenWidth, this.screenHeight - (GameCanvas.lineHeight << 1), GameCanvas.mainFont, this.screenWidth - 10, GameCanvas.lineHeight, 0, 1);
		if (this.openedFromTaskList == 0) {
			this.subState = 0;
		} else {
			this.subState = 1;
		}
	}

	/**
	 * Draws the task text, scroll arrows in the second title row when the text is taller than the
	 * view, and either the reward picker row (subState 2) or the abandon menu (subState 3).
	 */
	private void drawMessageBox(Graphics graphics) {
		UiDraw.drawTitledPanel(graphics, this.marginX, this.marginY, this.screenWidth, this.screenHeight);
		graphics.setFont(GameCanvas.mainFont);
		graphics.setColor(16514043);
		graphics.drawString(GameText.statusTabs[2], this.marginX + (this.screenWidth >> 1), this.marginY + (20 - GameCanvas.fontHeight >> 1), 17);
		this.boxY = this.marginY + 20 + 20;
		// Each arrow is drawn in both cases; only its colour argument changes, showing whether
		// that direction can still scroll.
		if (GameCanvas.formatter.totalHeight() > GameCanvas.formatter.viewHeight) {
			if (GameCanvas.scrollOffset > 0) {
				UiDraw.drawArrow(graphics, this.marginX + (this.screenWidth >> 1) - GameCanvas.halfLine, this.marginY + 20 + (20 - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 1, 16776960, 0);
			} else {
				UiDraw.drawArrow(graphics, this.marginX + (this.screenWidth >> 1) - GameCanvas.halfLine, this.marginY + 20 + (20 - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 1, 1, 0);
			}
			if (GameCanvas.scrollOffset + GameCanvas.formatter.viewHeight < GameCanvas.formatter.totalHeight()) {
				UiDraw.drawArrow(graphics, this.marginX + (this.screenWidth >> 1), this.marginY + 20 + (20 - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 4, 16776960, 0);
			} else {
				UiDraw.drawArrow(graphics, this.marginX + (this.screenWidth >> 1), this.marginY + 20 + (20 - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 4, 1, 0);
			}
		}
		GameCanvas.updateScroll();
		if (this.subState != 2) {
			graphics.setClip(this.marginX + this.padding, this.boxY + this.padding, this.screenWidth - (this.padding << 1), this.screenHeight - 20 - 20 - (this.padding << 2));
			GameCanvas.formatter.draw(graphics, this.marginX + this.padding, this.boxY + this.padding - GameCanvas.scrollOffset);
		} else {
			// In the reward picker the text starts two lines lower, leaving a row for the
			// uiLabels[7] caption and a row for the offer.
			graphics.setClip(this.marginX + this.padding, this.boxY + this.padding + (GameCanvas.lineHeight << 1), this.screenWidth - (this.padding << 1), this.screenHeight - 20 - 20 - (this.padding << 2) - (GameCanvas.lineHeight << 1));
			GameCanvas.formatter.draw(graphics, this.marginX + this.padding, this.boxY + (GameCanvas.lineHeight << 1) + this.padding - GameCanvas.scrollOffset);
		}
		if (this.subState == 2) {
			// reward picker: icon with left/right arrows above the description
			if (this.boxWidth < this.lineWidths[0] - GameCanvas.halfLine - this.padding) {
				UiDraw.drawItemIcon(graphics, this.offers[GameCanvas.itemCursor], this.boxX + this.padding + GameCanvas.halfLine, this.boxY + GameCanvas.lineHeight + (GameCanvas.lineHeight - 16 >> 1));
				graphics.setClip(this.marginX, this.marginY, this.screenWidth, this.screenHeight);
				if (GameCanvas.itemCursor > 0) {
					UiDraw.drawArrow(graphics, this.boxX, this.boxY + GameCanvas.lineHeight + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16776960, 0);
				}
				if (GameCanvas.itemCursor < this.offers.length - 1) {
					UiDraw.drawArrow(graphics, this.boxX + this.padding * 3 + this.boxWidth + GameCanvas.halfLine + 16, this.boxY + GameCanvas.lineHeight + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16776960, 0);
				}
				graphics.setColor(0);
				RecordList.drawText(graphics, GameCanvas.recordList.rows[0].texts[0], this.boxX + (this.padding << 1) + GameCanvas.halfLine + 16, this.boxY + GameCanvas.lineHeight + GameCanvas.textYOffset, this.lineWidths[0], GameCanvas.lineHeight, 20, true);
			} else {
				UiDraw.drawItemIcon(graphics, this.offers[GameCanvas.itemCursor], this.marginX + (this.padding << 1) + GameCanvas.halfLine, this.boxY + GameCanvas.lineHeight + (GameCanvas.lineHeight - 16 >> 1));
				graphics.setClip(this.marginX, this.marginY, this.screenWidth, this.screenHeight);
				if (GameCanvas.itemCursor > 0) {
					UiDraw.drawArrow(graphics, this.marginX + this.padding, this.boxY + GameCanvas.lineHeight + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16776960, 0);
				}
				if (GameCanvas.itemCursor < this.offers.length - 1) {
					UiDraw.drawArrow(graphics, this.marginX + this.screenWidth - this.padding - GameCanvas.halfLine, this.boxY + GameCanvas.lineHeight + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16776960, 0);
				}
				graphics.setColor(0);
				RecordList.drawText(graphics, GameCanvas.recordList.rows[0].texts[0], this.marginX + this.padding * 3 + GameCanvas.halfLine + 16, this.boxY + GameCanvas.lineHeight + GameCanvas.textYOffset, this.lineWidths[0], GameCanvas.lineHeight, 20, true);
			}
			graphics.setClip(this.marginX, this.marginY, this.screenWidth, this.screenHeight);
			graphics.drawString(GameText.uiLabels[7], this.marginX + (this.screenWidth >> 1), this.boxY + GameCanvas.textYOffset, 17);
		} else if (this.subState == 3) {
			// The abandon menu is four lines tall, with the options starting one line below the
			// box top.
			this.boxHeight = GameCanvas.lineHeight << 2;
			this.boxWidth = 114;
			this.boxX = this.marginX + (this.screenWidth - this.boxWidth >> 1);
			this.boxY = this.marginY + (this.screenHeight - this.boxHeight >> 1);
			UiDraw.drawSideHeader(graphics, this.boxX, this.boxY, this.boxHeight);
			for (int i = 0; i < this.lines.length; ++i) {
				if (GameCanvas.itemCursor == i) {
					graphics.setColor(3695746);
					graphics.fillRect(this.boxX + 2, this.boxY + GameCanvas.lineHeight * (i + 1) + 1, this.boxWidth - 4, GameCanvas.lineHeight - 2);
				}
				graphics.setColor(0);
				graphics.drawString(this.lines[i], this.boxX + (this.boxWidth >> 1), this.boxY + GameCanvas.lineHeight * (i + 1) + GameCanvas.textYOffset, 17);
			}
		}
		if (this.subState == 0) {
			GameCanvas.paintCorners(graphics, (byte)1);
		} else if (this.subState == 1) {
			GameCanvas.paintCorners(graphics, (byte)1);
		} else {
			GameCanvas.paintCorners(graphics, (byte)6);
		}
		if (this.subState != 2) {
			GameCanvas.paintCorners(graphics, (byte)2);
		} else {
			GameCanvas.paintCorners(graphics, (byte)7);
		}
	}

	/**
	 * Key 5 acts by subState: 0 accepts or claims the task, 1 opens the abandon menu, 2 claims the
	 * chosen reward, 3 confirms or cancels abandoning. Keys 2 and 8 scroll text in subStates 0 to
	 * 2 and move the menu cursor in 3; keys 4 and 6 change the offer.
	 */
	private void handleMessageBoxKey(int keyCode) {
		switch (keyCode) {
			case 2: {
				if (this.subState <= 2) {
					GameCanvas.changeScrollSpeed(true);
					break;
				}
				if (this.subState == 3) {
					// Wraps: with two options, key 2 from 0 goes to 1.
					--GameCanvas.itemCursor;
					if (GameCanvas.itemCursor < 0) {
						GameCanvas.itemCursor = this.lines.length - 1;
					}
				}
				break;
			}
			case 4: {
				if (this.subState == 2 && this.offers != null && GameCanvas.itemCursor > 0) {
					--GameCanvas.itemCursor;
					this.showOffer();
				}
				break;
			}
			case 5: {
				if (this.subState == 1) {
					this.lines = new String[2];
					this.lines[0] = GameText.uiLabels[31];
					this.lines[1] = GameText.itemActions[2];
					// The menu opens on its second option, itemActions[2], which returns to
					// subState 1 without calling failQuest.
					GameCanvas.itemCursor = 1;
					this.subState = 3;
					break;
				}
				if (this.subState == 2) {
					// The offer index under the cursor is passed as the reward choice.
					this.owner.completeQuest(GameState.selectedUnit, GameCanvas.itemCursor);
					this.owner.nextState = 41;
					break;
				}
				if (this.subState == 3) {
					if (GameCanvas.itemCursor == 0) {
						// After failQuest the task list reopens; openTaskList sees currentState 7
						// and restores the saved position, stepping back if the list shrank.
						this.owner.failQuest(GameState.selectedUnit);
						this.requestedState = 6;
						this.switchToRequestedState();
						break;
					}
					this.subState = 1;
					break;
				}
				if (this.subState == 0) {
					// isAvailable is tried before meetsRequirements. Only rewardMode 2 tasks open the reward
					// picker; other completed tasks claim at once with the current itemCursor.
					if (UnitTable.isAvailable(GameState.selectedUnit)) {
						this.owner.acceptQuest(GameState.selectedUnit);
						this.owner.nextState = 41;
						break;
					}
					if (UnitTable.meetsRequirements(GameState.selectedUnit)) {
						// rewardMode 2 takes the task's rewardItems as offers and opens the picker
						// on the first, building the single reward row and its text width for
						// drawMessageBox.
						if (UnitTable.units[GameState.selectedUnit].rewardMode == 2) {
							GameCanvas.itemCursor = 0;
							this.offers = UnitTable.units[GameState.selectedUnit].rewardItems;
							GameCanvas.scrollOffset = 0;
							GameCanvas.formatter.reset();
							GameCanvas.formatter.setBounds(168 - (this.padding << 1), this.screenHeight - 20 - 20 - (GameCanvas.lineHeight << 1) - (this.padding << 2));
							GameCanvas.formatter.setText(UnitData.describeEffect(this.offers[GameCanvas.itemCursor]));
							this.subState = 2;
							GameCanvas.recordList.clearRows();
							this.lines = new String[1];
							this.lines[0] = UnitData.buildItemName(this.offers[GameCanvas.itemCursor]);
							this.lineWidths = new int[1];
							// Text width for the offer name: 176 - (20 + 2 * halfLine + 16), which
							// is 128 px when halfLine is 6.
							this.lineWidths[0] = this.screenWidth - (this.padding * 5 + (GameCanvas.halfLine << 1) + 16);
							GameCanvas.recordList.addRow(0, this.lines, this.lineWidths);
							// boxWidth holds the name's measured width and boxX the left edge that
							// centres icon, name and arrows. With a 60 px name and halfLine 6 the
							// group is 60 + 12 + 16 + 12 = 100 px, so boxX = (176 - 100) >> 1 =
							// 38.
							this.boxWidth = GameCanvas.mainFont.stringWidth(UnitData.buildItemName(this.offers[GameCanvas.itemCursor]));
							this.boxX = this.marginX + (this.screenWidth - (this.boxWidth + this.padding * 3 + 16 + (GameCanvas.halfLine << 1)) >> 1);
							break;
						}
						// Tasks with any other rewardMode are claimed at once; a task that is
						// neither available nor complete ignores key 5.
						this.owner.completeQuest(GameState.selectedUnit, GameCanvas.itemCursor);
						this.owner.nextState = 41;
					}
				}
				break;
			}
			case 6: {
				if (this.subState == 2 && this.offers != null && GameCanvas.itemCursor < this.offers.length - 1) {
					++GameCanvas.itemCursor;
					this.showOffer();
				}
				break;
			}
			case 8: {
				if (this.subState <= 2) {
					GameCanvas.changeScrollSpeed(false);
					break;
				}
				if (this.subState == 3) {
					++GameCanvas.itemCursor;
					if (GameCanvas.itemCursor > this.lines.length - 1) {
						GameCanvas.itemCursor = 0;
					}
				}
				break;
			}
			case 10: {
				if (this.subState != 0 && this.subState != 1) {
					break;
				}
				// Key 10 acts as key 5, but only in subStates 0 and 1.
				this.handleMessageBoxKey(5);
				break;
			}
			case 11: {
				if (this.subState == 0) {
					this.owner.nextState = 41;
					break;
				}
				if (this.subState == 1) {
					// Back to the task list; going through requestedState lets openTaskList
					// restore the position saved when this box opened.
					this.requestedState = 6;
					this.switchToRequestedState();
					break;
				}
				if (this.subState == 3) {
					this.subState = 1;
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	// refreshes the reward row and description after the reward cursor moved
	private void showOffer() {
		// Rebuilds the single offer row for the new cursor; lines and lineWidths still hold the
		// arrays made when the picker opened.
		GameCanvas.recordList.clearRows();
		this.lines[0] = UnitData.buildItemName(this.offers[GameCanvas.itemCursor]);
		GameCanvas.recordList.addRow(0, this.lines, this.lineWidths);
		GameCanvas.scrollOffset = 0;
		GameCanvas.formatter.reset();
		GameCanvas.formatter.setBounds(168 - (this.padding << 1), this.screenHeight - 20 - 20 - (GameCanvas.lineHeight << 1) - (this.padding << 2));
		GameCanvas.formatter.setText(UnitData.describeEffect(this.offers[GameCanvas.itemCursor]));
		// Recomputes the centred layout for the new name's width, as when the picker opened.
		this.boxWidth = GameCanvas.mainFont.stringWidth(UnitData.buildItemName(this.offers[GameCanvas.itemCursor]));
		this.boxX = this.marginX + (this.screenWidth - (this.boxWidth + this.padding * 3 + 16 + (GameCanvas.halfLine << 1)) >> 1);
	}

	/**
	 * Shop list for GameScreen.shopIndex; rows are keyed by the item's position in
	 * UnitData.stockTables, and lineWidths[0] leaves room for a five-digit price.
	 */
	private void openPurchaseList() {
		// Page height: the panel minus 40 px of title rows, two lines and 8 px.
		GameCanvas.recordList.setBounds(this.screenWidth - (this.padding << 2), this.screenHeight - 20 - 20 - (GameCanvas.lineHeight << 1) - (this.padding << 1), GameCanvas.mainFont, this.screenWidth - (this.padding << 2), GameCanvas.lineHeight, 0, 1);
		GameCanvas.recordList.cursor = 0;
		GameCanvas.formatter.setFont(GameCanvas.mainFont);
		GameCanvas.formatter.setAlign(0);
		GameCanvas.pageIndex = 0;
		this.lineWidths = new int[1];
		this.lines = new String[1];
		this.lineWidths[0] = this.screenWidth - this.padding * 9 - 16 - GameCanvas.mainFont.stringWidth("88888");
		if (UnitData.stockTables[GameScreen.shopIndex] != null) {
			// Rows are added from the last stock item to the first; each keeps its stock position
			// as the key.
			for (int i = UnitData.stockTables[GameScreen.shopIndex].length - 1; i >= 0; --i) {
				this.lines[0] = UnitData.buildItemName(UnitData.stockTables[GameScreen.shopIndex][i]);
				GameCanvas.recordList.addRow(i, this.lines, this.lineWidths);
			}
		}
		// Width of the shaded "金额" cell in the quantity box: the label plus 8 px.
		this.labelWidth = GameCanvas.mainFont.stringWidth("金额") + (this.padding << 1);
		this.subState = 0;
		this.quantity = 1;
	}

	/**
	 * Draws the shop list with icon, name and price per row, plus the quantity box (subState 1),
	 * the description (2) or the notice (3).
	 */
	private void drawPurchaseList(Graphics graphics) {
		UiDraw.drawTitledPanel(graphics, this.marginX, this.marginY, this.screenWidth, this.screenHeight);
		graphics.setFont(GameCanvas.mainFont);
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(16514043);
		graphics.drawString(GameText.uiLabels[19], this.marginX + (this.screenWidth >> 1), this.marginY + (20 - GameCanvas.fontHeight >> 1), 17);
		this.drawListHeader(graphics, this.marginY + 20 + 20 + this.padding, GameText.uiLabels[2], GameText.uiLabels[4]);
		graphics.setColor(16777215);
		int textY = this.marginY + 20 + (20 - GameCanvas.fontHeight >> 1);
		graphics.drawString(new StringBuffer().append("金钱    ").append(GameState.maxSlots).toString(), this.marginX + (this.padding << 1), textY, 20);
		if (GameCanvas.recordList.rowCount > 0) {
			graphics.drawString(new StringBuffer().append(GameCanvas.recordList.cursor + 1).append("/").append(GameCanvas.recordList.rowCount).toString(), this.marginX + this.screenWidth - (this.padding << 1), textY, 24);
		}
		int listY = this.marginY + 20 + 20 + GameCanvas.lineHeight + this.padding;
		graphics.setColor(13881784);
		for (int row = GameCanvas.recordList.pageSize - 1; row > 0; --row) {
			graphics.fillRect(this.marginX + (this.padding << 1), listY + GameCanvas.lineHeight * row, this.screenWidth - (this.padding << 2), 1);
		}
		graphics.setColor(4796180);
		graphics.drawRect(this.marginX + (this.padding << 1), listY, this.screenWidth - (this.padding << 2) - 1, GameCanvas.recordList.pageSize * GameCanvas.lineHeight - 1);
		this.visibleRows = Math.min(GameCanvas.recordList.rowCount, GameCanvas.recordList.pageSize);
		for (int row = this.visibleRows - 1; row >= 0; --row) {
			int index = row + GameCanvas.recordList.firstRow;
			if (index == GameCanvas.recordList.cursor && this.subState == 0) {
				this.highlighted = true;
			} else {
				this.highlighted = false;
			}
			UiDraw.drawSplitBox(graphics, this.marginX + (this.padding << 1), listY + GameCanvas.lineHeight * row, this.screenWidth - (this.padding << 2), GameCanvas.lineHeight, 16 + (this.padding << 1), 1, this.highlighted);
			UiDraw.drawItemIcon(graphics, UnitData.stockTables[GameScreen.shopIndex][GameCanvas.recordList.rows[index].index], this.marginX + this.padding * 3, listY + GameCanvas.lineHeight * row + (GameCanvas.lineHeight - 16 >> 1));
			graphics.setColor(0);
			int rowY = listY + GameCanvas.lineHeight * row;
			graphics.setClip(0, 0, 176, 208);
			RecordList.drawText(graphics, GameCanvas.recordList.rows[index].texts[0], this.marginX + this.padding * 5 + 16, rowY + GameCanvas.textYOffset, this.lineWidths[0], GameCanvas.lineHeight, 20, this.highlighted);
			graphics.setClip(0, 0, 176, 208);
			// The price column shows computeCostValue, the same value key 5 compares with the
			// money.
			graphics.drawString(String.valueOf(UnitData.computeCostValue(UnitData.stockTables[GameScreen.shopIndex][GameCanvas.recordList.rows[index].index])), this.marginX + this.screenWidth - this.padding * 3, rowY + GameCanvas.textYOffset, 24);
		}
		if (GameCanvas.recordList.firstRow > 0) {
			UiDraw.drawArrow(graphics, this.marginX, listY + (GameCanvas.recordList.rowHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16776960, 0);
		}
		if (GameCanvas.recordList.firstRow + GameCanvas.recordList.pageSize < GameCanvas.recordList.rowCount) {
			UiDraw.drawArrow(graphics, this.marginX + this.screenWidth - GameCanvas.halfLine, listY + (GameCanvas.recordList.rowHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16776960, 0);
		}
		if (this.subState == 1) {
			this.boxWidth = 114;
			this.boxHeight = GameCanvas.lineHeight * 3 + 20;
			this.boxX = this.marginX + (this.screenWidth - this.boxWidth >> 1);
			this.boxY = this.marginY + (this.screenHeight - this.boxHeight >> 1);
			UiDraw.drawSideHeader(graphics, this.boxX, this.boxY, this.boxHeight);
			graphics.setColor(16777215);
			graphics.drawString(GameText.uiLabels[3], this.boxX + this.padding, this.boxY + GameCanvas.textYOffset, 20);
			// Each arrow is drawn either way; the colour argument shows whether the quantity can
			// still move that way.
			if (this.quantity > 1) {
				UiDraw.drawArrow(graphics, this.boxX + (this.padding << 1), this.boxY + 20 + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16776960, 0);
			} else {
				UiDraw.drawArrow(graphics, this.boxX + (this.padding << 1), this.boxY + 20 + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 1, 0);
			}
			if (this.quantity < this.maxQuantity) {
				UiDraw.drawArrow(graphics, this.boxX + this.boxWidth - (this.padding << 1) - GameCanvas.halfLine, this.boxY + 20 + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16776960, 0);
			} else {
				UiDraw.drawArrow(graphics, this.boxX + this.boxWidth - (this.padding << 1) - GameCanvas.halfLine, this.boxY + 20 + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 1, 0);
			}
			graphics.setColor(13881784);
			// A shaded label cell and two 112 px rules mark the total row under the quantity.
			graphics.fillRect(this.boxX, this.boxY + GameCanvas.lineHeight + 20, this.labelWidth - 1, GameCanvas.lineHeight);
			graphics.setColor(11189147);
			graphics.fillRect(this.boxX, this.boxY + GameCanvas.lineHeight + 20, 112, 1);
			graphics.fillRect(this.boxX, this.boxY + (GameCanvas.lineHeight << 1) + 20, 112, 1);
			graphics.setColor(0);
			graphics.drawString(String.valueOf(this.quantity), this.boxX + (this.boxWidth >> 1), this.boxY + 20 + GameCanvas.textYOffset, 17);
			graphics.drawString("金额", this.boxX + this.padding, this.boxY + 20 + GameCanvas.lineHeight + GameCanvas.textYOffset, 20);
			graphics.drawString(String.valueOf(this.totalCost), this.boxX + this.boxWidth - (this.padding << 1), this.boxY + 20 + GameCanvas.lineHeight + GameCanvas.textYOffset, 24);
		} else if (this.subState == 2) {
			this.drawTextPopup(graphics);
		} else if (this.subState == 3) {
			this.boxWidth = 114;
			this.boxHeight = GameCanvas.lineHeight * 3 + 20;
			this.boxX = this.marginX + (this.screenWidth - this.boxWidth >> 1);
			this.boxY = this.marginY + (this.screenHeight - this.boxHeight >> 1);
			UiDraw.drawSideHeader(graphics, this.boxX, this.boxY, this.boxHeight);
			graphics.setColor(0);
			GameCanvas.formatter.drawPageAligned(graphics, this.boxX + this.padding, this.boxY + 20, 20, 0, true);
		}
		if (this.subState == 0) {
			GameCanvas.paintCorners(graphics, (byte)5);
		} else if (this.subState == 1) {
			GameCanvas.paintCorners(graphics, (byte)1);
		} else {
			GameCanvas.paintCorners(graphics, (byte)6);
		}
		GameCanvas.paintCorners(graphics, (byte)2);
	}

	/**
	 * In the list, keys 2 and 8 scroll and 4 and 6 page; in the quantity box, 4 and 6 change the
	 * amount by 1 and 2 and 8 by 10; key 5 opens the box and then buys.
	 */
	private void handlePurchaseKey(int keyCode) {
		switch (keyCode) {
			case 2: {
				if (this.subState == 0) {
					GameCanvas.recordList.scroll(keyCode);
					break;
				}
				if (this.subState == 1) {
					if (this.quantity < this.maxQuantity) {
						// Steps of ten stop at the limit: with maxQuantity 4, key 2 from 1 gives
						// 4, not 11.
						this.quantity = Math.min(this.quantity + 10, this.maxQuantity);
						this.totalCost = this.unitPrice * this.quantity;
					}
					break;
				}
				if (this.subState == 2) {
					GameCanvas.changeScrollSpeed(true);
				}
				break;
			}
			case 4: {
				if (this.subState == 0) {
					GameCanvas.recordList.cursor = Math.max(0, GameCanvas.recordList.cursor - GameCanvas.recordList.pageSize);
					GameCanvas.recordList.firstRow = Math.max(0, GameCanvas.recordList.firstRow - GameCanvas.recordList.pageSize);
					break;
				}
				if (this.subState == 1 && this.quantity > 1) {
					--this.quantity;
					this.totalCost = this.unitPrice * this.quantity;
				}
				break;
			}
			case 5: {
				if (this.subState == 0) {
					this.unitPrice = UnitData.computeCostValue(UnitData.stockTables[GameScreen.shopIndex][GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index]);
					// Only an item the money covers at least once opens the quantity box.
					if (this.unitPrice <= GameState.maxSlots) {
						// at most 99 of one item can be carried
						this.maxQuantity = 99;
						if (GameState.entries != null) {
							for (int i = GameState.entries.length - 1; i >= 0; --i) {
								// An entry equal under SlotEntry.compare is the stack the purchase
								// adds to, so its count lowers the limit.
								if (SlotEntry.compare(GameState.entries[i], UnitData.stockTables[GameScreen.shopIndex][GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index]) == 0) {
									this.maxQuantity = 99 - GameState.entries[i].count;
									break;
								}
							}
						}
						// A full stack of 99 shows the notice uiLabels[28] in subState 3 instead.
						if (this.maxQuantity == 0) {
							GameCanvas.formatter.reset();
							GameCanvas.formatter.setBounds(114 - (this.padding << 1), GameCanvas.lineHeight << 1);
							GameCanvas.formatter.setText(GameText.uiLabels[28]);
							this.subState = 3;
							break;
						}
						this.subState = 1;
						this.quantity = 1;
						this.totalCost = this.unitPrice;
						// Caps by affordable units. With 500 money, price 30 and 95 held, the
						// limit is min(99 - 95, 500 / 30) = min(4, 16) = 4.
						this.maxQuantity = Math.min(this.maxQuantity, GameState.maxSlots / this.unitPrice);
						break;
					}
					// Too little money hands over to the owner's state 47 with selectedIndex 82
					// and a message built from shopItemDescriptions[1] and dialog.getPrice(1).
					this.owner.selectedIndex = 82;
					this.owner.message = new StringBuffer().append("没有足够的金钱%n%").append(GameText.shopItemDescriptions[1]).append(GameCanvas.dialog.getPrice(1)).append("%n%客服电话 010-55500000").toString();
					this.owner.nextState = 47;
					break;
				}
				if (this.subState == 1) {
					// Money is taken first, then the entry is added; totalCost already holds
					// quantity times unitPrice.
					GameState.maxSlots -= this.totalCost;
					this.selectedItem = UnitData.stockTables[GameScreen.shopIndex][GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index];
					// The inventory gets its own SlotEntry built from the shop entry's id, level,
					// rank and priority, with the chosen quantity.
					GameState.addEntry(new SlotEntry(UnitData.stockTables[GameScreen.shopIndex][GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index].id, UnitData.stockTables[GameScreen.shopIndex][GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index].level, UnitData.stockTables[GameScreen.shopIndex][GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index].rank, UnitData.stockTables[GameScreen.shopIndex][GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index].priority, this.quantity));
					this.owner.refreshQuestMarkers();
					this.subState = 0;
				}
				break;
			}
			case 6: {
				if (this.subState == 0) {
					GameCanvas.recordList.cursor = Math.min(GameCanvas.recordList.rowCount - 1, GameCanvas.recordList.cursor + GameCanvas.recordList.pageSize);
					GameCanvas.recordList.firstRow = Math.min(Math.max(0, GameCanvas.recordList.rowCount - GameCanvas.recordList.pageSize), GameCanvas.recordList.firstRow + GameCanvas.recordList.pageSize);
					break;
				}
				if (this.subState == 1 && this.quantity < this.maxQuantity) {
					++this.quantity;
					this.totalCost = this.unitPrice * this.quantity;
				}
				break;
			}
			case 8: {
				if (this.subState == 0) {
					GameCanvas.recordList.scroll(keyCode);
					break;
				}
				if (this.subState == 1) {
					if (this.quantity > 1) {
						this.quantity = Math.max(1, this.quantity - 10);
						this.totalCost = this.unitPrice * this.quantity;
					}
					break;
				}
				if (this.subState == 2) {
					GameCanvas.changeScrollSpeed(false);
				}
				break;
			}
			case 10: {
				if (this.subState == 0) {
					// Key 10 on the list shows the item's description popup in subState 2; in the
					// quantity box it confirms like key 5.
					GameCanvas.formatter.reset();
					GameCanvas.formatter.setBounds(114 - (this.padding << 1), this.screenHeight - 40 - 20 - 20 - (this.padding << 1) - GameCanvas.lineHeight);
					GameCanvas.formatter.setText(UnitData.describeEffect(UnitData.stockTables[GameScreen.shopIndex][GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index]));
					GameCanvas.resetScroll();
					this.subState = 2;
					break;
				}
				if (this.subState == 1) {
					this.handlePurchaseKey(5);
				}
				break;
			}
			case 11: {
				if (this.subState == 0) {
					// Key 11 on the list leaves the shop through the owner's state 48; from any
					// popup it returns to the list.
					this.owner.nextState = 48;
					break;
				}
				this.subState = 0;
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Opens the sell list: only entries with a positive cost value are listed, keyed by entry
	 * index. With no entries, or none sellable, the panel opens on the notice uiLabels[6] in
	 * subState 3.
	 */
	private void openSellList() {
		GameCanvas.recordList.setBounds(this.screenWidth - (this.padding << 2), this.screenHeight - 20 - 20 - (GameCanvas.lineHeight << 1) - (this.padding << 1), GameCanvas.mainFont, this.screenWidth - (this.padding << 2), GameCanvas.lineHeight, 0, 1);
		GameCanvas.recordList.cursor = 0;
		GameCanvas.formatter.reset();
		GameCanvas.formatter.setFont(GameCanvas.mainFont);
		GameCanvas.formatter.setAlign(0);
		GameCanvas.formatter.setBounds(114 - (this.padding << 1), this.screenHeight - 40 - 20 - 20 - (this.padding << 1) - GameCanvas.lineHeight);
		GameCanvas.pageIndex = 0;
		this.lineWidths = new int[1];
		this.lines = new String[1];
		this.lineWidths[0] = this.screenWidth - this.padding * 9 - 16 - GameCanvas.mainFont.stringWidth("88888");
		if (GameState.entries != null) {
			for (int i = 0; i < GameState.entries.length; ++i) {
				if (UnitData.computeCostValue(GameState.entries[i]) > 0) {
					this.lines[0] = UnitData.buildItemName(GameState.entries[i]);
					GameCanvas.recordList.addRow(i, this.lines, this.lineWidths);
				}
			}
			if (GameCanvas.recordList.rowCount == 0) {
				this.subState = 3;
				GameCanvas.formatter.reset();
				GameCanvas.formatter.setBounds(114 - (this.padding << 1), GameCanvas.lineHeight << 1);
				GameCanvas.formatter.setText(GameText.uiLabels[6]);
				return;
			}
			this.labelWidth = GameCanvas.mainFont.stringWidth("金额") + (this.padding << 1);
			this.subState = 0;
			this.quantity = 1;
			return;
		}
		this.subState = 3;
		GameCanvas.formatter.reset();
		GameCanvas.formatter.setBounds(114 - (this.padding << 1), GameCanvas.lineHeight << 1);
		GameCanvas.formatter.setText(GameText.uiLabels[6]);
	}

	/**
	 * Draws the sell list like the shop list, adding each entry's count in the icon corner and a
	 * price column at half the cost value.
	 */
	private void drawSellList(Graphics graphics) {
		UiDraw.drawTitledPanel(graphics, this.marginX, this.marginY, this.screenWidth, this.screenHeight);
		graphics.setFont(GameCanvas.mainFont);
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(16514043);
		graphics.drawString(GameText.uiLabels[20], this.marginX + (this.screenWidth >> 1), this.marginY + (20 - GameCanvas.fontHeight >> 1), 17);
		this.drawListHeader(graphics, this.marginY + 20 + 20 + this.padding, GameText.uiLabels[2], GameText.uiLabels[4]);
		graphics.setColor(16777215);
		int textY = this.marginY + 20 + (20 - GameCanvas.fontHeight >> 1);
		graphics.drawString(new StringBuffer().append("金钱    ").append(GameState.maxSlots).toString(), this.marginX + (this.padding << 1), textY, 20);
		if (GameCanvas.recordList.rowCount > 0) {
			graphics.drawString(new StringBuffer().append(GameCanvas.recordList.cursor + 1).append("/").append(GameCanvas.recordList.rowCount).toString(), this.marginX + this.screenWidth - (this.padding << 1), textY, 24);
		}
		int listY = this.marginY + 20 + 20 + GameCanvas.lineHeight + this.padding;
		graphics.setColor(13881784);
		for (int row = GameCanvas.recordList.pageSize - 1; row > 0; --row) {
			graphics.fillRect(this.marginX + (this.padding << 1), listY + GameCanvas.lineHeight * row, this.screenWidth - (this.padding << 2), 1);
		}
		graphics.setColor(4796180);
		graphics.drawRect(this.marginX + (this.padding << 1), listY, this.screenWidth - (this.padding << 2) - 1, GameCanvas.recordList.pageSize * GameCanvas.lineHeight - 1);
		this.visibleRows = Math.min(GameCanvas.recordList.rowCount, GameCanvas.recordList.pageSize);
		for (int row = this.visibleRows - 1; row >= 0; --row) {
			int index = row + GameCanvas.recordList.firstRow;
			if (index == GameCanvas.recordList.cursor && this.subState == 0) {
				this.highlighted = true;
			} else {
				this.highlighted = false;
			}
			UiDraw.drawSplitBox(graphics, this.marginX + (this.padding << 1), listY + GameCanvas.lineHeight * row, this.screenWidth - (this.padding << 2), GameCanvas.lineHeight, 16 + (this.padding << 1), 1, this.highlighted);
			UiDraw.drawItemIcon(graphics, GameState.entries[GameCanvas.recordList.rows[index].index], this.marginX + this.padding * 3, listY + GameCanvas.lineHeight * row + (GameCanvas.lineHeight - 16 >> 1));
			// item count drawn with the digit strip in the icon's corner
			int digitX = this.marginX + this.padding * 3 + 16 - 5;
			int digitY = listY + GameCanvas.lineHeight * row + (GameCanvas.lineHeight - 16 >> 1) + 16 - 7;
			// Digits come from the n2ImageId image, 5 px per glyph: the clip shows one 5 by 7 cell
			// and the image is shifted left by digit * 5. Count 37 draws 7 with a 35 px shift,
			// then 3 one cell to the left with a 15 px shift.
			graphics.setClip(digitX, digitY, 5, 7);
			graphics.drawImage(ImageCache.images[GameCanvas.n2ImageId], digitX - GameState.entries[GameCanvas.recordList.rows[index].index].count % 10 * 5, digitY, 20);
			if (GameState.entries[GameCanvas.recordList.rows[index].index].count >= 10) {
				digitX -= 5;
				graphics.setClip(digitX, digitY, 5, 7);
				graphics.drawImage(ImageCache.images[GameCanvas.n2ImageId], digitX - GameState.entries[GameCanvas.recordList.rows[index].index].count / 10 * 5, digitY, 20);
			}
			graphics.setColor(0);
			int rowY = listY + GameCanvas.lineHeight * row;
			graphics.setClip(0, 0, 176, 208);
			RecordList.drawText(graphics, GameCanvas.recordList.rows[index].texts[0], this.marginX + this.padding * 5 + 16, rowY + GameCanvas.textYOffset, this.lineWidths[0], GameCanvas.lineHeight, 20, this.highlighted);
			graphics.setClip(0, 0, 176, 208);
			// Sell price is half the cost value, rounded down by the shift: a cost of 25 sells for
			// 12.
			graphics.drawString(String.valueOf(UnitData.computeCostValue(GameState.entries[GameCanvas.recordList.rows[index].index]) >> 1), this.marginX + this.screenWidth - this.padding * 3, rowY + GameCanvas.textYOffset, 24);
		}
		if (GameCanvas.recordList.firstRow > 0) {
			UiDraw.drawArrow(graphics, this.marginX, listY + (GameCanvas.recordList.rowHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16776960, 0);
		}
		if (GameCanvas.recordList.firstRow + GameCanvas.recordList.pageSize < GameCanvas.recordList.rowCount) {
			UiDraw.drawArrow(graphics, this.marginX + this.screenWidth - GameCanvas.halfLine, listY + (GameCanvas.recordList.rowHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16776960, 0);
		}
		if (this.subState == 1) {
			this.boxWidth = 114;
			this.boxHeight = GameCanvas.lineHeight * 3 + 20;
			this.boxX = this.marginX + (this.screenWidth - this.boxWidth >> 1);
			this.boxY = this.marginY + (this.screenHeight - this.boxHeight >> 1);
			UiDraw.drawSideHeader(graphics, this.boxX, this.boxY, this.boxHeight);
			graphics.setColor(16777215);
			graphics.drawString(GameText.uiLabels[3], this.boxX + this.padding, this.boxY + GameCanvas.textYOffset, 20);
			if (this.quantity > 1) {
				UiDraw.drawArrow(graphics, this.boxX + (this.padding << 1), this.boxY + 20 + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16776960, 0);
			} else {
				UiDraw.drawArrow(graphics, this.boxX + (this.padding << 1), this.boxY + 20 + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 1, 0);
			}
			// When selling, the upper limit is the count held.
			if (this.quantity < GameState.entries[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index].count) {
				UiDraw.drawArrow(graphics, this.boxX + this.boxWidth - (this.padding << 1) - GameCanvas.halfLine, this.boxY + 20 + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16776960, 0);
			} else {
				UiDraw.drawArrow(graphics, this.boxX + this.boxWidth - (this.padding << 1) - GameCanvas.halfLine, this.boxY + 20 + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 1, 0);
			}
			graphics.setColor(13881784);
			graphics.fillRect(this.boxX, this.boxY + GameCanvas.lineHeight + 20, this.labelWidth - 1, GameCanvas.lineHeight);
			graphics.setColor(11189147);
			graphics.fillRect(this.boxX, this.boxY + GameCanvas.lineHeight + 20, 112, 1);
			graphics.fillRect(this.boxX, this.boxY + (GameCanvas.lineHeight << 1) + 20, 112, 1);
			graphics.setColor(0);
			graphics.drawString(String.valueOf(this.quantity), this.boxX + (this.boxWidth >> 1), this.boxY + 20 + GameCanvas.textYOffset, 17);
			graphics.drawString("金额", this.boxX + this.padding, this.boxY + 20 + GameCanvas.lineHeight + GameCanvas.textYOffset, 20);
			graphics.drawString(String.valueOf(this.totalCost), this.boxX + this.boxWidth - (this.padding << 1), this.boxY + 20 + GameCanvas.lineHeight + GameCanvas.textYOffset, 24);
		} else if (this.subState == 2) {
			this.drawTextPopup(graphics);
		} else if (this.subState == 3) {
			this.boxWidth = 114;
			this.boxHeight = GameCanvas.lineHeight * 3 + 20;
			this.boxX = this.marginX + (this.screenWidth - this.boxWidth >> 1);
			this.boxY = this.marginY + (this.screenHeight - this.boxHeight >> 1);
			UiDraw.drawSideHeader(graphics, this.boxX, this.boxY, this.boxHeight);
			graphics.setColor(0);
			GameCanvas.formatter.drawPageAligned(graphics, this.boxX + this.padding, this.boxY + 20, 20, 0, true);
		}
		if (this.subState == 0) {
			GameCanvas.paintCorners(graphics, (byte)5);
		} else if (this.subState == 1) {
			GameCanvas.paintCorners(graphics, (byte)1);
		} else {
			GameCanvas.paintCorners(graphics, (byte)6);
		}
		GameCanvas.paintCorners(graphics, (byte)2);
	}

	/**
	 * Mirrors the purchase keys with the held count as the limit and half the cost value as the
	 * unit price; key 5 sells, adding the money and removing that amount from the inventory.
	 */
	private void handleSellListKey(int keyCode) {
		switch (keyCode) {
			case 2: {
				if (this.subState == 0) {
					GameCanvas.recordList.scroll(keyCode);
					break;
				}
				if (this.subState == 1) {
					if (this.quantity < GameState.entries[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index].count) {
						this.quantity = Math.min(this.quantity + 10, GameState.entries[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index].count);
						this.totalCost = (UnitData.computeCostValue(GameState.entries[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index]) >> 1) * this.quantity;
					}
					break;
				}
				if (this.subState == 2) {
					GameCanvas.changeScrollSpeed(true);
				}
				break;
			}
			case 4: {
				if (this.subState == 0) {
					GameCanvas.recordList.cursor = Math.max(0, GameCanvas.recordList.cursor - GameCanvas.recordList.pageSize);
					GameCanvas.recordList.firstRow = Math.max(0, GameCanvas.recordList.firstRow - GameCanvas.recordList.pageSize);
					break;
				}
				if (this.subState == 1 && this.quantity > 1) {
					--this.quantity;
					this.totalCost = (UnitData.computeCostValue(GameState.entries[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index]) >> 1) * this.quantity;
				}
				break;
			}
			case 5: {
				if (this.subState == 0) {
					this.subState = 1;
					this.quantity = 1;
					this.totalCost = (UnitData.computeCostValue(GameState.entries[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index]) >> 1) * this.quantity;
					break;
				}
				if (this.subState == 1) {
					// Money is credited before the stock is reduced; the branch below treats a
					// true result as the entry having left GameState.entries, so later entries
					// moved down one index.
					GameState.maxSlots += this.totalCost;
					if (GameState.removeEntry(GameState.entries[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index], this.quantity)) {
						// the entry is gone: shift the indices of the rows after it
						for (int i = GameCanvas.recordList.rowCount - 1; i >= 0; --i) {
							// Rows keyed above the removed entry's index step down by one so they
							// still point at the same entries. With row keys 0, 2 and 5 and entry
							// 2 removed, key 5 becomes 4; the removed row itself is compared but
							// not changed.
							if (GameCanvas.recordList.rows[i].index > GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index) {
								--GameCanvas.recordList.rows[i].index;
							}
						}
						GameCanvas.recordList.removeRow(GameCanvas.recordList.cursor);
						if (GameCanvas.recordList.rowCount > 0) {
							// With rows left, the description text is refreshed for the row now
							// under the cursor; with none, the notice uiLabels[6] replaces the
							// list.
							GameCanvas.formatter.setText(UnitData.describeEffect(GameState.entries[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index]));
							this.subState = 0;
						} else {
							GameCanvas.formatter.reset();
							GameCanvas.formatter.setBounds(114 - (this.padding << 1), GameCanvas.lineHeight << 1);
							GameCanvas.formatter.setText(GameText.uiLabels[6]);
							this.subState = 3;
						}
					} else {
						this.subState = 0;
					}
					this.owner.refreshQuestMarkers();
				}
				break;
			}
			case 6: {
				if (this.subState == 0) {
					GameCanvas.recordList.cursor = Math.min(GameCanvas.recordList.rowCount - 1, GameCanvas.recordList.cursor + GameCanvas.recordList.pageSize);
					GameCanvas.recordList.firstRow = Math.min(Math.max(0, GameCanvas.recordList.rowCount - GameCanvas.recordList.pageSize), GameCanvas.recordList.firstRow + GameCanvas.recordList.pageSize);
					break;
				}
				if (this.subState == 1 && this.quantity < GameState.entries[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index].count) {
					++this.quantity;
					this.totalCost = (UnitData.computeCostValue(GameState.entries[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index]) >> 1) * this.quantity;
				}
				break;
			}
			case 8: {
				if (this.subState == 0) {
					GameCanvas.recordList.scroll(keyCode);
					break;
				}
				if (this.subState == 1) {
					if (this.quantity > 1) {
						this.quantity = Math.max(1, this.quantity - 10);
						this.totalCost = (UnitData.computeCostValue(GameState.entries[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index]) >> 1) * this.quantity;
					}
					break;
				}
				if (this.subState == 2) {
					GameCanvas.changeScrollSpeed(false);
				}
				break;
			}
			case 10: {
				if (this.subState == 0) {
					GameCanvas.formatter.reset();
					GameCanvas.formatter.setBounds(114 - (this.padding << 1), this.screenHeight - 40 - 20 - 20 - (this.padding << 1) - GameCanvas.lineHeight);
					GameCanvas.formatter.setText(UnitData.describeEffect(GameState.entries[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index]));
					GameCanvas.resetScroll();
					this.subState = 2;
					break;
				}
				if (this.subState == 1) {
					this.handleSellListKey(5);
				}
				break;
			}
			case 11: {
				if (this.subState == 0) {
					// Key 11 from the list or the notice returns to the owner's earlierState.
					this.owner.nextState = this.owner.earlierState;
					break;
				}
				if (this.subState == 1) {
					this.subState = 0;
					break;
				}
				if (this.subState == 2) {
					this.subState = 0;
					break;
				}
				if (this.subState == 3) {
					this.owner.nextState = this.owner.earlierState;
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Reuses the slot rows and starts on slot 2, the first slot the picker allows; the entry to
	 * place is selectedItemIndex from the bag.
	 */
	private void openSlotPicker() {
		GameCanvas.itemCursor = 0;
		this.selectedRow = 2;
		this.refreshSlotRows();
	}

	/**
	 * Draws the six slots like the equip panel's slot rows, with selectedRow highlighted and no
	 * popups.
	 */
	private void drawSlotPicker(Graphics graphics) {
		UiDraw.drawTitledPanel(graphics, this.marginX, this.marginY, this.screenWidth, this.screenHeight);
		graphics.setFont(GameCanvas.mainFont);
		graphics.setColor(16514043);
		graphics.drawString(GameText.statusTabs[1], this.marginX + (this.screenWidth >> 1), this.marginY + (20 - GameCanvas.fontHeight >> 1), 17);
		graphics.setColor(16777215);
		int textY = this.marginY + 20 + (20 - GameCanvas.fontHeight >> 1);
		graphics.drawString(new StringBuffer().append("金钱    ").append(GameState.maxSlots).toString(), this.marginX + (this.padding << 1), textY, 20);
		int left = this.marginX + (this.padding << 1);
		int top = this.marginY + 20 + 20 + this.padding + (this.screenHeight - 20 - 20 - this.padding * 3 - GameCanvas.lineHeight * 6 >> 1);
		for (int row = 5; row >= 0; --row) {
			if (row == this.selectedRow) {
				this.highlighted = true;
			} else {
				this.highlighted = false;
			}
			UiDraw.drawSplitBox(graphics, left, top + GameCanvas.lineHeight * row, this.screenWidth - (this.padding << 2), GameCanvas.lineHeight, 16 + (this.padding << 1), 1, this.highlighted);
			if (GameState.slotLinks[GameCanvas.recordList.rows[row].index] > -1) {
				UiDraw.drawItemIcon(graphics, GameState.entries[GameState.slotLinks[GameCanvas.recordList.rows[row].index]], left + this.padding, top + GameCanvas.lineHeight * row + (GameCanvas.lineHeight - 16 >> 1));
				graphics.setColor(0);
			} else {
				graphics.setColor(0);
				graphics.setClip(left + this.padding, top + GameCanvas.lineHeight * row + (GameCanvas.lineHeight - 16 >> 1), 16, 16);
				graphics.fillRect(left + this.padding, top + GameCanvas.lineHeight * row + (GameCanvas.lineHeight - 16 >> 1), 16, 16);
			}
			if (GameState.slotLinks[GameCanvas.recordList.rows[row].index] > -1) {
				RecordList.drawText(graphics, GameCanvas.recordList.rows[row].texts[0], left + this.padding * 3 + 16, top + GameCanvas.lineHeight * row + GameCanvas.textYOffset, this.lineWidths[0], GameCanvas.lineHeight, 20, this.highlighted);
			} else {
				RecordList.drawText(graphics, GameCanvas.recordList.rows[row].texts[0], left + this.padding * 3 + 16, top + GameCanvas.lineHeight * row + GameCanvas.textYOffset, this.lineWidths[0], GameCanvas.lineHeight, 17, this.highlighted);
			}
			graphics.setClip(0, 0, 176, 208);
		}
		GameCanvas.paintCorners(graphics, (byte)6);
		GameCanvas.paintCorners(graphics, (byte)2);
	}

	private void handleSlotPickerKey(int keyCode) {
		switch (keyCode) {
			case 2: {
				// Slots 0 and 1 cannot be chosen here; kinds 0 and 1 go to them straight from the
				// bag.
				if (this.selectedRow > 2) {
					--this.selectedRow;
				}
				break;
			}
			case 5: {
				// Only the highest-numbered slot already holding the entry is cleared, because the
				// loop stops at its first match from the top.
				for (int i = GameState.slotLinks.length - 1; i >= 0; --i) {
					if (GameState.slotLinks[i] == this.selectedItemIndex) {
						GameState.slotLinks[i] = -1;
						break;
					}
				}
				GameState.slotLinks[this.selectedRow] = (short)this.selectedItemIndex;
				// Returning to the bag while currentState is still 10 makes openBagList restore
				// the saved list position.
				this.requestedState = 2;
				this.switchToRequestedState();
				break;
			}
			case 8: {
				if (this.selectedRow < GameState.slotLinks.length - 1) {
					++this.selectedRow;
				}
				break;
			}
			case 11: {
				this.requestedState = 2;
				this.switchToRequestedState();
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Builds the three two-line rows (uiLabels[0] with the volume, uiLabels[26] and [27],
	 * uiLabels[1] with "退出游戏") and the confirm text, then restores the row held in pendingSelect.
	 */
	public void showExitMenu() {
		this.subState = 0;
		// A 152 px page of two-line rows, 168 px per text area, padding between cards and two text
		// columns per row.
		GameCanvas.recordList.setBounds(this.screenWidth - (this.padding << 2), this.screenHeight - 20 - 20 - (this.padding << 2), GameCanvas.mainFont, this.screenWidth - (this.padding << 1), GameCanvas.lineHeight << 1, this.padding, 2);
		this.lines = new String[2];
		this.lineWidths = new int[2];
		// Text starts after a lineHeight-wide icon square: 176 - 24 - lineHeight px.
		this.lineWidths[0] = this.screenWidth - this.padding * 6 - GameCanvas.lineHeight;
		this.lineWidths[1] = this.lineWidths[0];
		this.lines[0] = GameText.uiLabels[0];
		// The volume line is built here, so a changed volume shows only after the rebuild that
		// follows saving.
		this.lines[1] = new StringBuffer().append("当前音量: ").append(GameCanvas.volume).toString();
		// All three rows carry key 0; handleExitMenuKey acts on the cursor position instead.
		GameCanvas.recordList.addRow(0, this.lines, this.lineWidths);
		this.lines[0] = GameText.uiLabels[26];
		this.lines[1] = GameText.uiLabels[27];
		GameCanvas.recordList.addRow(0, this.lines, this.lineWidths);
		this.lines[0] = GameText.uiLabels[1];
		this.lines[1] = "退出游戏";
		GameCanvas.recordList.addRow(0, this.lines, this.lineWidths);
		if (this.pendingSelect != -1) {
			GameCanvas.recordList.cursor = this.pendingSelect;
			this.pendingSelect = -1;
		}
		GameCanvas.formatter.reset();
		GameCanvas.formatter.setBounds(114 - (this.padding << 1), GameCanvas.lineHeight << 1);
		GameCanvas.formatter.setAlign(0);
		GameCanvas.formatter.setText("退出游戏？");
	}

	/**
	 * Draws the rows as two-band cards, then the volume dialog (subState 1) or the exit confirm
	 * (subState 2) centred on the screen.
	 */
	private void drawExitMenu(Graphics graphics) {
		graphics.setFont(GameCanvas.mainFont);
		UiDraw.drawTitledPanel(graphics, this.marginX, this.marginY, this.screenWidth, this.screenHeight);
		graphics.setColor(16514043);
		graphics.drawString(GameText.statusTabs[5], this.marginX + (this.screenWidth >> 1), this.marginY + (20 - GameCanvas.fontHeight >> 1), 17);
		int headerY = this.marginY + 20;
		graphics.drawString(new StringBuffer().append(GameCanvas.recordList.cursor + 1).append("/").append(GameCanvas.recordList.rowCount).toString(), this.marginX + this.screenWidth - (this.padding << 1), headerY + (20 - GameCanvas.fontHeight >> 1), 24);
		int top = headerY + (20 + this.padding);
		this.visibleRows = Math.min(GameCanvas.recordList.rowCount, GameCanvas.recordList.pageSize);
		for (int row = this.visibleRows - 1; row >= 0; --row) {
			int index = row + GameCanvas.recordList.firstRow;
			if (index == GameCanvas.recordList.cursor) {
				this.highlighted = true;
			} else {
				this.highlighted = false;
			}
			graphics.setClip(0, 0, 176, 208);
			// Cards are 2 * lineHeight tall with padding between them.
			this.drawRecordCard(graphics, this.marginX + (this.padding << 1), top + row * ((GameCanvas.lineHeight << 1) + this.padding), this.highlighted);
			graphics.setColor(16777215);
			RecordList.drawText(graphics, GameCanvas.recordList.rows[index].texts[0], this.marginX + this.padding * 3 + GameCanvas.lineHeight, top + row * ((GameCanvas.lineHeight << 1) + this.padding) + GameCanvas.textYOffset, this.lineWidths[0], GameCanvas.lineHeight, 20, this.highlighted);
			graphics.setColor(0);
			RecordList.drawText(graphics, GameCanvas.recordList.rows[index].texts[1], this.marginX + this.padding * 3 + GameCanvas.lineHeight, top + row * ((GameCanvas.lineHeight << 1) + this.padding) + GameCanvas.lineHeight + GameCanvas.textYOffset, this.lineWidths[1], GameCanvas.lineHeight, 20, this.highlighted);
		}
		if (this.subState == 1) {
			this.boxWidth = 114;
			this.boxHeight = 20 + (GameCanvas.lineHeight << 1);
			// Centred on the fixed 176 by 208 screen: (176 - 114) >> 1 = 31.
			this.boxX = 176 - this.boxWidth >> 1;
			this.boxY = 208 - this.boxHeight >> 1;
			graphics.setClip(0, 0, 176, 208);
			UiDraw.drawSideHeader(graphics, this.boxX, this.boxY, this.boxHeight);
			graphics.setColor(16777215);
			graphics.drawString(GameText.mainMenuItems[3], this.boxX + this.padding, this.boxY + GameCanvas.textYOffset, 20);
			graphics.setColor(3098456);
			// eleven volume bars, filled up to the current volume
			int barWidth = (this.boxWidth - 32) / 11;
			// Bar i is filled when i < volume, so volume 4 fills bars 0 to 3. Each slot is (114 -
			// 32) / 11 = 7 px, starting 16 px inside the box, with the bar drawn 5 px wide inside
			// it.
			for (int i = 10; i >= 0; --i) {
				if (i < GameCanvas.volume) {
					graphics.fillRect(this.boxX + 16 + barWidth * i + 1, this.boxY + 20 + ((GameCanvas.lineHeight << 1) - 16 >> 1), barWidth - 2, 16);
				} else {
					graphics.drawRect(this.boxX + 16 + barWidth * i + 1, this.boxY + 20 + ((GameCanvas.lineHeight << 1) - 16 >> 1), barWidth - 2, 16);
				}
			}
		} else if (this.subState == 2) {
			this.boxWidth = 114;
			this.boxHeight = 20 + (GameCanvas.lineHeight << 1);
			this.boxX = 176 - this.boxWidth >> 1;
			this.boxY = 208 - this.boxHeight >> 1;
			graphics.setClip(0, 0, 176, 208);
			UiDraw.drawSideHeader(graphics, this.boxX, this.boxY, this.boxHeight);
			graphics.setColor(0);
			GameCanvas.formatter.drawPageAligned(graphics, this.boxX + this.padding, this.boxY + 20, 20, 0, true);
		}
		if (this.subState == 2) {
			GameCanvas.paintCorners(graphics, (byte)1);
		} else {
			GameCanvas.paintCorners(graphics, (byte)6);
		}
		GameCanvas.paintCorners(graphics, (byte)2);
	}

	/**
	 * Row 0 opens the volume dialog (subState 1), row 1 sets game.saveLoadMode, and row 2 opens
	 * the exit confirm (subState 2). In the volume dialog, keys 4 and 6 change the volume between
	 * 0 and 11 and apply it at once.
	 */
	private void handleExitMenuKey(int keyCode) {
		switch (keyCode) {
			case 2: {
				if (this.subState == 0) {
					GameCanvas.recordList.scroll(keyCode);
				}
				break;
			}
			case 4: {
				if (this.subState == 1 && GameCanvas.volume > 0) {
					--GameCanvas.volume;
					// Each step is applied to the sound at once; the saved copy changes only when
					// key 5 or 11 closes the dialog.
					GameCanvas.sound.setVolume(GameCanvas.volume);
				}
				break;
			}
			case 5: {
				if (this.subState == 0) {
					// The row is kept so showExitMenu can reselect it after the dialog closes.
					this.pendingSelect = GameCanvas.recordList.cursor;
					switch (GameCanvas.recordList.cursor) {
						case 0: {
							this.subState = 1;
							return;
						}
						case 1: {
							this.owner.game.saveLoadMode = 1;
							// Row 1 sets the owner's game.saveLoadMode and GameCanvas's static
							// nextState to -11, leaving this view's state unchanged.
							GameCanvas.nextState = -11;
							return;
						}
						case 2: {
							this.subState = 2;
							return;
						}
						default: {
							return;
						}
					}
				}
				if (this.subState == 1) {
					// Volume 0 turns sound off. The level is stored as volumeSave[0] through
					// saveFile.saveRecord(3, ...), and the menu is rebuilt.
					if (GameCanvas.volume == 0) {
						GameCanvas.soundOn = false;
					} else {
						GameCanvas.soundOn = true;
					}
					GameCanvas.soundState = 2;
					GameCanvas.sound.setVolume(GameCanvas.volume);
					GameCanvas.volumeSave[0] = GameCanvas.volume;
					GameCanvas.saveFile.saveRecord(3, GameCanvas.volumeSave);
					// Rebuilding sets subState back to 0 and refreshes the volume text in row 0.
					this.showExitMenu();
					break;
				}
				if (this.subState == 2) {
					this.owner.nextState = 44;
				}
				break;
			}
			case 6: {
				if (this.subState == 1 && GameCanvas.volume < 11) {
					++GameCanvas.volume;
					GameCanvas.sound.setVolume(GameCanvas.volume);
				}
				break;
			}
			case 8: {
				if (this.subState == 0) {
					GameCanvas.recordList.scroll(keyCode);
				}
				break;
			}
			case 10: {
				if (this.subState == 2) {
					this.handleExitMenuKey(5);
				}
				break;
			}
			case 11: {
				if (this.subState == 0) {
					this.requestedState = 0;
					this.switchToRequestedState();
					break;
				}
				if (this.subState == 1) {
					// Key 11 in the volume dialog also saves, as key 5 does.
					this.handleExitMenuKey(5);
					break;
				}
				// From the exit confirm, key 11 rebuilds the menu, which returns to subState 0.
				this.showExitMenu();
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Lists GameText.guideTabs, one row per tab keyed by its position, and prepares a 160 by 152
	 * px text view for the chosen page.
	 */
	private void openHelpScreen() {
		GameCanvas.recordList.setBounds(this.screenWidth - (this.padding << 2), this.screenHeight - 20 - 20 - GameCanvas.lineHeight - (this.padding << 2), GameCanvas.mainFont, this.screenWidth - (this.padding << 2), GameCanvas.lineHeight, 0, 1);
		String[] texts = new String[1];
		this.lineWidths = new int[1];
		this.lineWidths[0] = this.screenWidth - (this.padding << 2);
		for (int i = 0; i < GameText.guideTabs.length; ++i) {
			texts[0] = GameText.guideTabs[i];
			GameCanvas.recordList.addRow(i, texts, this.lineWidths);
		}
		GameCanvas.formatter.reset();
		GameCanvas.formatter.setFont(GameCanvas.mainFont);
		GameCanvas.formatter.setAlign(0);
		GameCanvas.formatter.setBounds(168 - (this.padding << 1), this.screenHeight - 20 - 20 - (this.padding << 2));
		GameCanvas.pageIndex = 0;
		this.subState = 0;
	}

	/**
	 * Draws either the tab list or the chosen page's scrolling text with the tab name as its
	 * title.
	 */
	private void drawHelpScreen(Graphics graphics) {
		UiDraw.drawTitledPanel(graphics, this.marginX, this.marginY, this.screenWidth, this.screenHeight);
		graphics.setFont(GameCanvas.mainFont);
		if (this.subState == 0) {
			graphics.setColor(16514043);
			graphics.drawString(GameText.statusTabs[4], this.marginX + (this.screenWidth >> 1), this.marginY + (20 - GameCanvas.fontHeight >> 1), 17);
			int headerY = this.marginY + 20;
			if (GameCanvas.recordList.rowCount > 0) {
				graphics.drawString(new StringBuffer().append(GameCanvas.recordList.cursor + 1).append("/").append(GameCanvas.recordList.rowCount).toString(), this.marginX + this.screenWidth - (this.padding << 1), headerY + (20 - GameCanvas.fontHeight >> 1), 24);
			}
			int top = headerY + (20 + this.padding);
			this.drawListHeader(graphics, top, GameText.uiLabels[2], null);
			this.drawPageArrows(graphics, top);
			this.drawIconRows(graphics, top + GameCanvas.lineHeight, true);
		} else if (this.subState == 1) {
			graphics.setColor(16514043);
			graphics.drawString(GameText.guideTabs[GameCanvas.recordList.cursor], this.marginX + (this.screenWidth >> 1), this.marginY + (20 - GameCanvas.fontHeight >> 1), 17);
			this.boxY = this.marginY + 20 + 20;
			if (GameCanvas.formatter.totalHeight() > GameCanvas.formatter.viewHeight) {
				if (GameCanvas.scrollOffset > 0) {
					UiDraw.drawArrow(graphics, this.marginX + (this.screenWidth >> 1) - GameCanvas.halfLine, this.marginY + 20 + (20 - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 1, 16776960, 0);
				} else {
					UiDraw.drawArrow(graphics, this.marginX + (this.screenWidth >> 1) - GameCanvas.halfLine, this.marginY + 20 + (20 - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 1, 1, 0);
				}
				if (GameCanvas.scrollOffset + GameCanvas.formatter.viewHeight < GameCanvas.formatter.totalHeight()) {
					UiDraw.drawArrow(graphics, this.marginX + (this.screenWidth >> 1), this.marginY + 20 + (20 - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 4, 16776960, 0);
				} else {
					UiDraw.drawArrow(graphics, this.marginX + (this.screenWidth >> 1), this.marginY + 20 + (20 - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 4, 1, 0);
				}
			}
			GameCanvas.updateScroll();
			graphics.setClip(this.marginX + this.padding, this.boxY + this.padding, this.screenWidth - (this.padding << 1), this.screenHeight - 20 - 20 - (this.padding << 2));
			GameCanvas.formatter.draw(graphics, this.marginX + this.padding, this.boxY + this.padding - GameCanvas.scrollOffset);
		}
		if (this.subState == 0) {
			GameCanvas.paintCorners(graphics, (byte)5);
		} else {
			GameCanvas.paintCorners(graphics, (byte)6);
		}
		GameCanvas.paintCorners(graphics, (byte)2);
	}

	private void handleHelpKey(int keyCode) {
		switch (keyCode) {
			case 2: {
				if (this.subState == 0) {
					GameCanvas.recordList.scroll(keyCode);
					break;
				}
				// In the page view, keys 2 and 8 change the text scroll.
				GameCanvas.changeScrollSpeed(true);
				break;
			}
			case 5:
			case 10: {
				if (this.subState == 0) {
					// Row 0 shows generated control text; row n shows guidePages[n - 1], so
					// guidePages runs one behind guideTabs.
					if (GameCanvas.recordList.cursor == 0) {
						GameCanvas.formatter.setText(UnitData.getProgressName());
						GameCanvas.resetScroll();
						this.subState = 1;
						break;
					}
					GameCanvas.formatter.setText(GameText.guidePages[GameCanvas.recordList.cursor - 1]);
					GameCanvas.resetScroll();
					this.subState = 1;
				}
				break;
			}
			case 8: {
				if (this.subState == 0) {
					GameCanvas.recordList.scroll(keyCode);
					break;
				}
				GameCanvas.changeScrollSpeed(false);
				break;
			}
			case 11: {
				if (this.subState == 0) {
					this.requestedState = 0;
					this.switchToRequestedState();
					break;
				}
				// Key 11 from a page returns to the list with the cursor unchanged.
				this.subState = 0;
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Prepares a fresh open: currentState -1 makes a requested state 0 start on tab 0, savedCursor
	 * is cleared, and the switch opens whatever requestedState already holds.
	 */
	public void reset() {
		this.currentState = -1;
		this.selectedRow = 0;
		this.subState = 0;
		this.selectedTab = 0;
		this.savedCursor = -1;
		this.switchToRequestedState();
	}

	/**
	 * Advances the countdown once per call. A positive value reaching 1 either hands state 41 to
	 * the owner, with GameCanvas.animTimer set to -7, or opens requestedState; a negative value
	 * just counts back up to 0.
	 */
	public void tick() {
		if (this.delayTimer > 0) {
			--this.delayTimer;
			if (this.delayTimer == 1) {
				if (this.requestedState == 41) {
					this.owner.nextState = 41;
					// Returning here leaves delayTimer at 1, so the next call brings it to 0
					// without switching.
					GameCanvas.animTimer = -7;
					return;
				}
				this.switchToRequestedState();
			}
		} else if (this.delayTimer < 0) {
			++this.delayTimer;
		}
	}

	/**
	 * Draws the world underneath when the main menu is up or the panel does not cover the whole
	 * screen, then the current panel, then the owner's messages on top.
	 */
	public void paint(Graphics graphics) {
		if (this.currentState == 0 || this.screenWidth < 176 || this.screenHeight < 208) {
			this.owner.paintWorld(graphics);
		}
		switch (this.currentState) {
			case 0: {
				this.drawMainMenu(graphics);
				break;
			}
			case 1: {
				this.drawSummaryScreen(graphics);
				break;
			}
			case 2: {
				this.drawBagList(graphics);
				break;
			}
			case 3: {
				this.drawExitMenu(graphics);
				break;
			}
			case 5: {
				this.drawPurchaseList(graphics);
				break;
			}
			case 6: {
				this.drawTaskList(graphics);
				break;
			}
			case 7: {
				this.drawMessageBox(graphics);
				break;
			}
			case 9: {
				this.drawEquipSlots(graphics);
				break;
			}
			case 10: {
				this.drawSlotPicker(graphics);
				break;
			}
			case 12: {
				this.drawSellList(graphics);
				break;
			}
			case 14: {
				this.drawHelpScreen(graphics);
				break;
			}
			case 60: {
				this.drawSoldList(graphics);
				break;
			}
			default: {
				break;
			}
		}
		this.owner.paintMessages(graphics);
	}

	/**
	 * Sends the key to the current panel's handler; states without one, including -1 and 41,
	 * ignore keys.
	 */
	public void handleKey(int keyCode) {
		switch (this.currentState) {
			case 0: {
				this.handleMainKey(keyCode);
				break;
			}
			case 1: {
				this.handleSummaryScreenKey(keyCode);
				break;
			}
			case 2: {
				this.handleBagListKey(keyCode);
				break;
			}
			case 3: {
				this.handleExitMenuKey(keyCode);
				break;
			}
			case 5: {
				this.handlePurchaseKey(keyCode);
				break;
			}
			case 6: {
				this.handleTaskListKey(keyCode);
				break;
			}
			case 7: {
				this.handleMessageBoxKey(keyCode);
				break;
			}
			case 9: {
				this.handleEquipSlotsKey(keyCode);
				break;
			}
			case 10: {
				this.handleSlotPickerKey(keyCode);
				break;
			}
			case 12: {
				this.handleSellListKey(keyCode);
				break;
			}
			case 14: {
				this.handleHelpKey(keyCode);
				break;
			}
			case 60: {
				this.handleSoldListKey(keyCode);
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Draws a 120 by 5 px bar of ten 12 px segments with a marker for GameState.alignment[0],
	 * whose range -200 to 200 maps onto the bar's width.
	 */
	private void drawAlignmentBar(Graphics graphics, int x, int y) {
		int width = 120;
		int colorStep = 25;
		int segment = width / 10;
		int height = 5;
		graphics.setColor(0);
		graphics.drawRoundRect(x - 3, y - 2, width + 5, height + 3, 6, 6);
		// gradient from blue on the left to red on the right
		for (int i = 9; i >= 0; --i) {
			// Segment i has red (i + 1) * 25 and blue (10 - i) * 25: segment 0 is (25, 0, 250) and
			// segment 9 is (250, 0, 25).
			graphics.setColor((i + 1) * colorStep, 0, (10 - i) * colorStep);
			graphics.fillRect(x + i * segment, y, segment, 5);
		}
		graphics.setColor(255);
		graphics.fillRect(x - 1, y + 1, 1, 3);
		graphics.setColor(16711680);
		graphics.fillRect(x + width, y + 1, 1, 3);
		// Alignment -200 puts the marker at x, 0 at x + 60 and 200 at x + 120; multiplying before
		// dividing keeps the integer result exact to the pixel.
		int markerX = x + width * (GameState.alignment[0] + 200) / 400;
		// The 6 by 13 marker starts 4 px above the bar so it overlaps it.
		y -= 4;
		graphics.setColor(14278362);
		graphics.fillRect(markerX + 1, y + 1, 4, 6);
		graphics.setColor(16777215);
		graphics.fillRect(markerX + 1, y + 2, 4, 3);
		graphics.setColor(12171192);
		graphics.fillRect(markerX + 1, y + 7, 4, 5);
		graphics.setColor(4214889);
		graphics.fillRect(markerX + 1, y, 4, 1);
		graphics.fillRect(markerX + 1, y + 12, 4, 1);
		graphics.fillRect(markerX, y + 1, 1, 11);
		graphics.fillRect(markerX + 5, y + 1, 1, 11);
	}

	/**
	 * Draws a 5 by 7 px mark with its top left at x, y: a filled inner box, a frame and two short
	 * bars.
	 */
	private void drawCheckMark(Graphics graphics, int x, int y) {
		graphics.setColor(16777215);
		graphics.fillRect(x + 1, y + 1, 3, 5);
		graphics.setColor(0);
		graphics.drawRect(x, y, 4, 6);
		graphics.fillRect(x + 2, y + 2, 2, 1);
		graphics.fillRect(x + 2, y + 4, 2, 1);
	}

	private void drawTextPopup(Graphics graphics) {
		this.boxWidth = 114;
		this.boxHeight = this.screenHeight - 40 - 20;
		this.boxX = this.marginX + (this.screenWidth - this.boxWidth >> 1);
		this.boxY = this.marginY + (this.screenHeight - this.boxHeight >> 1);
		// The scroll is advanced before drawing so the arrows and the text use the same offset.
		GameCanvas.updateScroll();
		UiDraw.drawSideHeader(graphics, this.boxX, this.boxY, this.boxHeight);
		graphics.setColor(16777215);
		graphics.drawString(GameText.uiLabels[9], this.boxX + (this.boxWidth >> 1), this.boxY + GameCanvas.textYOffset, 17);
		if (GameCanvas.scrollOffset > 0) {
			UiDraw.drawArrow(graphics, this.boxX + (this.boxWidth >> 1) - GameCanvas.halfLine - this.padding, this.boxY + this.boxHeight - GameCanvas.halfLine - (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 1, 16776960, 0);
		} else {
			UiDraw.drawArrow(graphics, this.boxX + (this.boxWidth >> 1) - GameCanvas.halfLine - this.padding, this.boxY + this.boxHeight - GameCanvas.halfLine - (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 1, 1, 0);
		}
		if (GameCanvas.scrollOffset + GameCanvas.formatter.viewHeight < GameCanvas.formatter.totalHeight()) {
			UiDraw.drawArrow(graphics, this.boxX + (this.boxWidth >> 1) + this.padding, this.boxY + this.boxHeight - GameCanvas.halfLine - (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 4, 16776960, 0);
		} else {
			UiDraw.drawArrow(graphics, this.boxX + (this.boxWidth >> 1) + this.padding, this.boxY + this.boxHeight - GameCanvas.halfLine - (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 4, 1, 0);
		}
		graphics.setColor(11189147);
		graphics.fillRect(this.boxX, this.boxY + this.boxHeight - GameCanvas.lineHeight, this.boxWidth, 1);
		graphics.setColor(0);
		// The clip leaves out the 20 px header, the footer line and padding on each side.
		graphics.setClip(this.boxX + this.padding, this.boxY + 20 + this.padding, this.boxWidth - (this.padding << 1), this.boxHeight - 20 - GameCanvas.lineHeight - (this.padding << 1));
		GameCanvas.formatter.draw(graphics, this.boxX + this.padding, this.boxY + 20 + this.padding - GameCanvas.scrollOffset);
	}

	/**
	 * Draws the column-header bar above a list at y: a placeholder icon frame, leftText after the
	 * icon and rightText right-aligned; either text may be null.
	 */
	private void drawListHeader(Graphics graphics, int y, String leftText, String rightText) {
		int left = this.marginX + (this.padding << 1);
		int width = this.screenWidth - (this.padding << 2);
		// Centres the 16 px icon vertically in the line.
		int iconOffset = GameCanvas.lineHeight - 16 >> 1;
		graphics.setColor(16777215);
		graphics.fillRect(left, y, width, GameCanvas.lineHeight);
		graphics.setColor(8543288);
		graphics.drawRect(left + this.padding, y + iconOffset, 16, 16);
		graphics.drawRect(left + this.padding + 2, y + iconOffset + 2, 12, 12);
		graphics.drawRect(left + this.padding + 4, y + iconOffset + 4, 8, 8);
		graphics.drawRect(left + this.padding + 5, y + iconOffset + 5, 6, 6);
		graphics.setColor(0);
		graphics.drawRect(left, y, width - 1, GameCanvas.lineHeight);
		if (leftText != null) {
			graphics.drawString(leftText, left + this.padding * 3 + 16, y + GameCanvas.textYOffset, 20);
		}
		if (rightText != null) {
			graphics.drawString(rightText, left + width - this.padding, y + GameCanvas.textYOffset, 24);
		}
	}

	/**
	 * Draws one two-line card at x, y: a top band whose colour marks the selection, a lower band,
	 * a frame, and an icon square with a small pictogram in the selection colour.
	 */
	private void drawRecordCard(Graphics graphics, int x, int y, boolean selected) {
		int width = this.screenWidth - (this.padding << 2);
		graphics.setFont(GameCanvas.mainFont);
		if (selected) {
			graphics.setColor(3695746);
		} else {
			graphics.setColor(8543288);
		}
		graphics.fillRect(x, y, width, GameCanvas.lineHeight);
		graphics.setColor(16183003);
		graphics.fillRect(x, y + GameCanvas.lineHeight, width, GameCanvas.lineHeight);
		graphics.setColor(4796180);
		graphics.drawRect(x, y, width - 1, (GameCanvas.lineHeight << 1) - 1);
		graphics.setColor(16777215);
		graphics.fillRect(x + 1, y + 1, GameCanvas.lineHeight - 2, GameCanvas.lineHeight - 2);
		if (selected) {
			graphics.setColor(3695746);
		} else {
			graphics.setColor(8543288);
		}
		graphics.drawRect(x + (GameCanvas.lineHeight - 16 >> 1), y + (GameCanvas.lineHeight - 16 >> 1), 15, 15);
		graphics.drawRect(x + (GameCanvas.lineHeight - 16 >> 1) + 2, y + (GameCanvas.lineHeight - 16 >> 1) + 2, 11, 11);
		graphics.drawRect(x + (GameCanvas.lineHeight - 16 >> 1) + 5, y + (GameCanvas.lineHeight - 16 >> 1) + 2, 5, 3);
		graphics.fillRect(x + (GameCanvas.lineHeight - 16 >> 1) + 4, y + (GameCanvas.lineHeight - 16 >> 1) + 8, 8, 5);
		graphics.fillRect(x + (GameCanvas.lineHeight - 16 >> 1) + 7, y + (GameCanvas.lineHeight - 16 >> 1) + 3, 3, 2);
	}

	// page arrows next to the list header: up when scrolled down, down when more rows follow
	private void drawPageArrows(Graphics graphics, int top) {
		if (GameCanvas.recordList.firstRow > 0) {
			// Both arrows are always drawn; the colour argument marks whether that direction is
			// available.
			UiDraw.drawArrow(graphics, this.marginX + this.screenWidth - this.padding * 3 - GameCanvas.halfLine, top + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 1, 16776960, 0);
		} else {
			UiDraw.drawArrow(graphics, this.marginX + this.screenWidth - this.padding * 3 - GameCanvas.halfLine, top + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 1, 1, 0);
		}
		if (GameCanvas.recordList.firstRow + GameCanvas.recordList.pageSize < GameCanvas.recordList.rowCount) {
			UiDraw.drawArrow(graphics, this.marginX + this.screenWidth - (this.padding << 2) - (GameCanvas.halfLine << 1), top + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 4, 16776960, 0);
		} else {
			UiDraw.drawArrow(graphics, this.marginX + this.screenWidth - (this.padding << 2) - (GameCanvas.halfLine << 1), top + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 4, 1, 0);
		}
	}

	// list rows with a framed placeholder icon; resetClip restores the full clip after each row
	private void drawIconRows(Graphics graphics, int listY, boolean resetClip) {
		graphics.setColor(13881784);
		for (int row = GameCanvas.recordList.pageSize - 1; row > 0; --row) {
			graphics.fillRect(this.marginX + (this.padding << 1), listY + GameCanvas.lineHeight * row, this.screenWidth - (this.padding << 2), 1);
		}
		graphics.setColor(4796180);
		graphics.drawRect(this.marginX + (this.padding << 1), listY, this.screenWidth - (this.padding << 2) - 1, GameCanvas.recordList.pageSize * GameCanvas.lineHeight - 1);
		this.visibleRows = Math.min(GameCanvas.recordList.rowCount, GameCanvas.recordList.pageSize);
		for (int row = this.visibleRows - 1; row >= 0; --row) {
			int index = row + GameCanvas.recordList.firstRow;
			if (index == GameCanvas.recordList.cursor) {
				this.highlighted = true;
				graphics.setColor(8308732);
				// The highlight covers the text part of the row, starting past the icon column.
				graphics.fillRect(this.marginX + 16 + (this.padding << 2) + 1, listY + GameCanvas.lineHeight * row + 1, this.screenWidth - this.padding * 6 - 16 - 2, GameCanvas.lineHeight - 2);
			} else {
				this.highlighted = false;
			}
			int iconX = this.marginX + this.padding * 3;
			int iconY = listY + GameCanvas.lineHeight * row + (GameCanvas.lineHeight - 16 >> 1);
			graphics.setColor(8543288);
			graphics.drawRect(iconX, iconY, 16, 16);
			graphics.drawRect(iconX + 2, iconY + 2, 12, 12);
			graphics.drawRect(iconX + 4, iconY + 4, 8, 8);
			graphics.drawRect(iconX + 5, iconY + 5, 6, 6);
			graphics.setColor(0);
			// Text width 176 - 32 - 16 = 128 px with the default size.
			RecordList.drawText(graphics, GameCanvas.recordList.rows[index].texts[0], this.marginX + 16 + this.padding * 5, listY + GameCanvas.lineHeight * row + GameCanvas.textYOffset, this.screenWidth - this.padding * 8 - 16, GameCanvas.lineHeight, 20, this.highlighted);
			if (resetClip) {
				graphics.setClip(0, 0, 176, 208);
			}
		}
	}

	/**
	 * Lists shop items 5 to 8 from GameText.shopItemNames, keyed 0 to 3, and marks those whose
	 * settingsBytes flag is non-zero with "『已售』".
	 */
	private void openSoldList() {
		this.subState = 0;
		GameCanvas.recordList.setBounds(this.screenWidth - (this.padding << 2), this.screenHeight - 20 - 20 - GameCanvas.lineHeight - (this.padding << 2), GameCanvas.mainFont, this.screenWidth - (this.padding << 2), GameCanvas.lineHeight, 0, 1);
		GameCanvas.recordList.cursor = 0;
		GameCanvas.pageIndex = 0;
		GameCanvas.formatter.reset();
		GameCanvas.formatter.setFont(GameCanvas.mainFont);
		GameCanvas.formatter.setAlign(0);
		GameCanvas.formatter.setBounds(114 - (this.padding << 1), this.screenHeight - 40 - 20 - 20 - GameCanvas.lineHeight - (this.padding << 1));
		this.lines = new String[1];
		this.lineWidths = new int[1];
		this.lineWidths[0] = this.screenWidth - this.padding * 9 - 32;
		for (int i = 0; i < 4; ++i) {
			// Row i reads flag settingsBytes[i + 1]; handleSoldListKey reads the same flag for the
			// cursor row.
			if (GameCanvas.settingsBytes[i + 5 - 4] == 0) {
				this.lines[0] = GameText.shopItemNames[i + 5];
			} else {
				this.lines[0] = new StringBuffer().append(GameText.shopItemNames[i + 5]).append("『已售』").toString();
			}
			GameCanvas.recordList.addRow(i, this.lines, this.lineWidths);
		}
	}

	/**
	 * Draws the four-item list, and over it either the paged description of the cursor item
	 * (subState 1) or the notice for an item already bought (subState 2).
	 */
	private void drawSoldList(Graphics graphics) {
		UiDraw.drawTitledPanel(graphics, this.marginX, this.marginY, this.screenWidth, this.screenHeight);
		graphics.setFont(GameCanvas.mainFont);
		graphics.setColor(16514043);
		graphics.drawString("超值商场", this.marginX + (this.screenWidth >> 1), this.marginY + (20 - GameCanvas.fontHeight >> 1), 17);
		int headerY = this.marginY + 20;
		if (GameCanvas.recordList.rowCount > 0) {
			graphics.drawString(new StringBuffer().append(GameCanvas.recordList.cursor + 1).append("/").append(GameCanvas.recordList.rowCount).toString(), this.marginX + this.screenWidth - (this.padding << 1), headerY + (20 - GameCanvas.fontHeight >> 1), 24);
		}
		int top = headerY + (20 + this.padding);
		this.drawListHeader(graphics, top, GameText.uiLabels[2], null);
		this.drawPageArrows(graphics, top);
		this.drawIconRows(graphics, top + GameCanvas.lineHeight, true);
		if (this.subState == 1) {
			this.boxWidth = 114;
			this.boxHeight = this.screenHeight - 40 - 20;
			this.boxX = this.marginX + (this.screenWidth - this.boxWidth >> 1);
			this.boxY = this.marginY + (this.screenHeight - this.boxHeight >> 1);
			GameCanvas.updateScroll();
			UiDraw.drawSideHeader(graphics, this.boxX, this.boxY, this.boxHeight);
			graphics.setColor(16777215);
			graphics.drawString(GameText.shopItemNames[GameCanvas.recordList.cursor + 5], this.boxX + (this.boxWidth >> 1), this.boxY + GameCanvas.textYOffset, 17);
			if (GameCanvas.scrollOffset > 0) {
				// Arrows in the footer line; their colour argument depends on scrollOffset and the
				// formatter's heights.
				UiDraw.drawArrow(graphics, this.boxX + this.padding, this.boxY + this.boxHeight - GameCanvas.lineHeight + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16776960, 0);
			} else {
				UiDraw.drawArrow(graphics, this.boxX + this.padding, this.boxY + this.boxHeight - GameCanvas.lineHeight + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 1, 0);
			}
			if (GameCanvas.scrollOffset + GameCanvas.formatter.viewHeight < GameCanvas.formatter.totalHeight()) {
				UiDraw.drawArrow(graphics, this.boxX + this.boxWidth - this.padding - GameCanvas.halfLine, this.boxY + this.boxHeight - GameCanvas.lineHeight + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16776960, 0);
			} else {
				UiDraw.drawArrow(graphics, this.boxX + this.boxWidth - this.padding - GameCanvas.halfLine, this.boxY + this.boxHeight - GameCanvas.lineHeight + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 1, 0);
			}
			graphics.setColor(11189147);
			graphics.fillRect(this.boxX, this.boxY + this.boxHeight - GameCanvas.lineHeight, this.boxWidth, 1);
			graphics.setColor(0);
			graphics.setClip(this.boxX + this.padding, this.boxY + 20 + this.padding, this.boxWidth - (this.padding << 1), this.boxHeight - 20 - GameCanvas.lineHeight - (this.padding << 1));
			// Draws the page numbered GameCanvas.pageIndex, which keys 4 and 6 change.
			GameCanvas.formatter.drawPageTopLeft(graphics, this.boxX + this.padding, this.boxY + 20 + this.padding, GameCanvas.pageIndex);
		} else if (this.subState == 2) {
			this.boxWidth = 114;
			this.boxHeight = GameCanvas.lineHeight * 3 + 20;
			this.boxX = this.marginX + (this.screenWidth - this.boxWidth >> 1);
			this.boxY = this.marginY + (this.screenHeight - this.boxHeight >> 1);
			UiDraw.drawSideHeader(graphics, this.boxX, this.boxY, this.boxHeight);
			graphics.setColor(0);
			GameCanvas.formatter.drawPageAligned(graphics, this.boxX + this.padding, this.boxY + 20, 20, 0, true);
		}
		if (this.subState == 2) {
			GameCanvas.paintCorners(graphics, (byte)6);
		} else {
			GameCanvas.paintCorners(graphics, (byte)1);
		}
		GameCanvas.paintCorners(graphics, (byte)2);
	}

	/**
	 * Keys that only scroll, page or go back return at once; keys 5 and 10 break out of the switch
	 * to the tail, which opens the cursor item's description or sold notice when the list has
	 * focus.
	 */
	private void handleSoldListKey(int keyCode) {
		switch (keyCode) {
			case 2: {
				if (this.subState == 0) {
					GameCanvas.recordList.scroll(keyCode);
				}
				return;
			}
			case 4: {
				if (this.subState == 1 && GameCanvas.pageIndex > 0) {
					--GameCanvas.pageIndex;
				}
				return;
			}
			case 5: {
				break;
			}
			case 6: {
				// Next page only while one exists: with three pages, pageIndex stops at 2.
				if (this.subState == 1 && GameCanvas.pageIndex + 1 < GameCanvas.formatter.getPageCount()) {
					++GameCanvas.pageIndex;
				}
				return;
			}
			case 8: {
				if (this.subState == 0) {
					GameCanvas.recordList.scroll(keyCode);
				}
				return;
			}
			case 10: {
				if (this.subState == 1) {
					// netStatePrev carries the item number, cursor + 5, for the owner's purchase
					// step.
					GameCanvas.netStatePrev = GameCanvas.recordList.cursor + 5;
					// Enough money starts the owner's purchase; otherwise the owner shows the
					// payment message in state 47 with selectedIndex 79.
					if (GameState.maxSlots >= GameText.shopItemPrices[GameCanvas.netStatePrev]) {
						this.owner.message = " ";
						this.owner.applyPendingAction();
						break;
					}
					this.owner.selectedIndex = 79;
					this.owner.nextState = 47;
					this.owner.message = new StringBuffer().append("您的金币不够。%n%您可立刻获得3万金币，").append(GameCanvas.dialog.getPrice(1)).append("%n%客服电话 010-55500000").toString();
					GameCanvas.formatter.setText(this.owner.message);
				}
				break;
			}
			case 11: {
				if (this.subState == 0) {
					this.owner.nextState = 41;
					return;
				}
				this.subState = 0;
				return;
			}
			default: {
				return;
			}
		}
		// Reached by key 5 and by key 10: in subState 0 both open the cursor item, while in
		// subState 1 key 10 has already acted and this tail does nothing.
		if (this.subState == 0) {
			// Unsold items open their description on page 0 in subState 1; a sold item shows
			// "这项功能已经开通" in subState 2.
			if (GameCanvas.settingsBytes[GameCanvas.recordList.cursor + 5 - 4] == 0) {
				GameCanvas.pageIndex = 0;
				GameCanvas.formatter.reset();
				GameCanvas.formatter.setBounds(114 - (this.padding << 1), this.screenHeight - 40 - 20 - 20 - GameCanvas.lineHeight);
				GameCanvas.formatter.setText(GameText.shopItemDescriptions[GameCanvas.recordList.cursor + 5]);
				this.subState = 1;
			} else {
				GameCanvas.formatter.reset();
				GameCanvas.formatter.setBounds(114 - (this.padding << 1), GameCanvas.lineHeight << 1);
				GameCanvas.formatter.setText("这项功能已经开通");
				GameCanvas.resetScroll();
				this.subState = 2;
			}
		}
	}
}
