/*
 * Runs the in-game menu overlay: a main tab bar (status, equipment, bag items, chapter text,
 * treasures) plus shop, battle-item, save and system screens, with all state in static fields.
 * enterScreen picks the tab set for a screen type, loads sheets and team portraits, and switches
 * the game state. After that, update handles key presses each frame and render draws the result.
 * Input goes to the first open layer in this order: the option or target popup, then the quantity
 * popup, then the tab bar (subState -1), then the handler of the current tab chosen by
 * menuCodes[cursor]. Handlers change GameState and set needsRedraw; render repaints in full only
 * while that flag is set. reset releases sheets and portraits and returns to the state saved on
 * entry.
 */
package unnamed;

public final class MenuScreen
{
	/**
	 * Tab codes for the current screen type, indexed by cursor; render and update both switch on
	 * menuCodes[cursor] to pick the page.
	 */
	private static int[] menuCodes;
	private static int messageLineCount;
	/**
	 * Glyph label id shown on the save page: 35 or 36 before saving depending on the slot row,
	 * then 37 or 38 after a save attempt.
	 */
	private static int saveLabel;
	/**
	 * Game state that was active when enterScreen ran; reset and the tab bar's back key hand it to
	 * changeState.
	 */
	public static int previousScreen = -1;
	public static GameImage treasureSheet;
	public static GameImage tempSheet;
	public static GameImage itemSheet;
	public static GameImage menuSheet;
	/**
	 * Screen type given to enterScreen; several pages branch on it (1 is the shop with a sell tab,
	 * 2 is battle items, 3 is direct save, 4 is a single-tab shop, 5 is the system menu).
	 */
	private static int screenType = -1;
	/**
	 * Depth inside the current tab: -1 means the tab bar has focus; 0, 1 and 2 mean deeper focus
	 * whose meaning depends on the tab.
	 */
	public static int subState = -1;
	/**
	 * Index of the highlighted tab in menuCodes; left and right wrap it over menuCount.
	 */
	public static int cursor = 0;
	/**
	 * Multi-purpose index: team member on the status, equipment and cultivation pages, category
	 * column on the items page, action row on the system page, shop row, and treasure type 0 to 3
	 * on the treasure page.
	 */
	public static int selectedSlot = 0;
	/**
	 * Row in filteredItems on the items page; on the equipment page it holds the equipment slot 0
	 * to 2 instead.
	 */
	public static int itemCursor = 0;
	/**
	 * Row in filteredItems on the equipment candidate list (equipment subState 2).
	 */
	public static int scrollIndex = 0;
	/**
	 * Position of the cursor inside the visible window, 0 to visibleRows - 1; the list row shown
	 * at the top is scrollOffset, so the selected row is scrollOffset + rowIndex.
	 */
	public static int rowIndex = 0;
	private static int[] iconIds;
	private static int menuCount;
	public static GameImage frameSheet;
	public static GameImage arrowSheet;
	public static GameImage menuIconSheet;
	private static byte animFrame = 0;
	/**
	 * Multiplies every shop table price, both in the row display and in the price passed to
	 * openPurchase.
	 */
	private static int quantityMultiplier = 1;
	/**
	 * When true, the next render repaints the whole menu and then clears the flag; handlers set it
	 * after any visible change.
	 */
	public static boolean needsRedraw = false;
	private static String[] textLines = null;
	/**
	 * itemSheet icon index for each equipment slot row on the equipment page; index 3 is also the
	 * icon drawn for the treasure slot.
	 */
	private static byte[] slotIcons = { 0, 4, 5, 3 };
	/**
	 * Option codes or unit ids listed in the open popup; selectionIndex wraps over selectionCount
	 * entries.
	 */
	private static int[] selectionList;
	private static int selectionCount;
	private static int selectionIndex;
	/**
	 * Working copy of bag rows for the current filter, up to 100 rows of 15 shorts. Column 0 is
	 * the id (category = id / 100), 1 the owner unit or -1, 2 the level, 3 the count, 4 and 5 the
	 * main stat and its value, 6 the bonus count in its units digit, and 7 onward the bonus
	 * stat/value pairs.
	 */
	public static short[][] filteredItems = new short[100][15];
	public static int filteredCount = 0;
	/**
	 * Paired with statIndexes by position: entry i draws glyph statIconIds[i] next to
	 * maxStats[hero][statIndexes[i]], so entry 2 shows glyph 26 with stat 4.
	 */
	private static final int[] statIconIds = new int[] { 23, 24, 26, 27, 25 };
	public static final int[] barLabelIds = new int[] { 20, 21 };
	private static final byte[] statIndexes = new byte[] { 0, 1, 4, 5, 6 };
	/**
	 * Number of list rows visible at once; the main menu sets 3 for the equipment tab and 4 for
	 * items, and it also bounds scrolling and cultivation rows.
	 */
	private static byte visibleRows = 4;
	/**
	 * Stats of the item currently equipped in the slot being compared; renderStatDiffs draws
	 * itemStats minus this.
	 */
	private static int[] baseStats;
	private static int[] itemStats;
	/**
	 * Index of the first list row drawn; kept between 0 and count - visibleRows by the up/down
	 * handlers.
	 */
	public static int scrollOffset = 0;
	/**
	 * Shop rows copied from bonusTable for the current tab; column 0 is the item id and column 1
	 * the base price.
	 */
	public static short[][] shopItems = new short[100][2];
	public static int shopCount = 0;
	/**
	 * Pixel offsets of the four treasure grid cells from (142, 161): bottom, right, top and left.
	 * renderTreasure draws the cursor on cell 0.
	 */
	public static int[][] gridOffsets = { { 25, 50 }, { 50, 25 }, { 25, 0 }, { 0, 25 } };
	/**
	 * Vertical scroll of the treasure description in pixels; -75 restarts it from below the
	 * 75-pixel window.
	 */
	public static int scrollPixel = 0;
	public static int scrollTicks = 0;
	/**
	 * True while the popup chain started from the treasure tab; target and option choices then
	 * move treasures instead of bag items.
	 */
	private static boolean treasureFlow = false;

	/**
	 * Indexed [treasure type][current level], so each entry is the price of reaching the next
	 * level. Types 0 and 1 are paid in crystals, types 2 and 3 in coins; raising type 2 from level
	 * 2 costs 6000 coins.
	 */
	public static int[][] upgradeCosts = { { 0, 20, 30, 50, 70 }, { 0, 20, 30, 50, 70 }, { 0, 4000, 6000, 10000, 15000 }, { 0, 500, 2000, 3500, 10000 } };
	/**
	 * Level 0 to 5 of each of the four treasure types; 0 means not yet obtained, and the upgrade
	 * path refuses to go past 5.
	 */
	public static int[] equipLevels = { 0, 0, 0, 0 };
	/**
	 * Per unit: {label id shown in its treasure slot, treasure type it holds or -1}. No type is
	 * held by two units, because setEquipSlot swaps entries.
	 */
	public static int[][] equipSlots = { { 54, -1 }, { 54, -1 }, { 54, -1 } };
	private static int memberCount;
	/**
	 * Column index into treasureSheet for each treasure type, kept in step with equipLevels by
	 * buildDescription(..., true). Callers that change equipLevels must rebuild it, or the grid
	 * icons lag behind.
	 */
	public static int[] treasureColumns = { 0, 0, 0, 0 };
	public static String[] descLines = null; // 法宝描述文本行
	public static String[] altDescLines = null; // 第二套描述文本行
	/**
	 * Team unit ids filled by loadMembers; memberCount says how many entries are valid.
	 */
	private static int[] memberIds = new int[3];
	/**
	 * Portrait actors parallel to memberIds; they exist only after loadMembers(true, ...).
	 */
	private static Actor[] portraits = new Actor[3];
	public static String equipStatusText = null;

	/** 修仙目标境界下标 */
	private static int cultivationTarget = 0;

	/** 各角色当前修仙境界(-1 为无) */
	public static int[] cultivationLevels = { -1, -1, -1 };
	/**
	 * Crystal cost per target realm index; reaching realm 2 costs 30.
	 */
	private static int[] cultivationCosts = { 10, 20, 30, 40, 50, 60, 70, 80, 90, 100 };

	/** 修仙境界标签ID */
	private static final int[] cultivationIcons = { 102, 103, 104, 105, 106, 107, 108, 109, 110, 111 };
	private static final String[] realmNames = { "散人", "灵虚", "和合", "元婴", "空冥", "履霜", "渡劫", "寂灭", "大乘", "上仙" };
	private static String messageText = null; // 成长描述文本
	private static int[] realmStatGains = { 30, 10, 60, 36, 0, 1 }; // 每级境界属性成长值: 0攻击 1防御 2生命 3魔力 5速度
	private static String[] messageLines; // 消息文本行列表
	/** 系统菜单项 */
	private static final int[] menuActions = { 0, 1, 5, 6, 7, 8 };
	/**
	 * Set once a save has been attempted, so the save page waits for a dismiss key instead of
	 * saving again.
	 */
	private static boolean actionDone = false;
	/**
	 * Help text paging: scrollPos is the first visible line, scrollMax the number of start
	 * positions, and scrollWindow the number of lines drawn.
	 */
	private static short scrollPos = 0;
	private static short scrollMax = 0;
	private static short scrollWindow = 0;
	/**
	 * Quantity popup state: purchaseMode shows it, purchaseAction (0 discard, 1 buy, 2 sell) picks
	 * the outcome and the purchaseIcons label, and purchaseQty stays within 1 to purchaseMaxQty.
	 */
	private static boolean purchaseMode = false;
	private static byte purchaseAction = -1;
	private static int purchaseMaxQty = 99;
	private static int purchaseQty = 1;
	private static int purchasePrice = 1;
	private static int purchaseItemId = 1;
	private static boolean purchaseRefresh = false;
	/**
	 * Glyph label per purchaseAction, drawn as the popup title.
	 */
	private static int[] purchaseIcons = { 16, 39, 40 };
	private static boolean popupOpen = false;
	/**
	 * Popup sub-modes; renderPopup and update test them in a fixed order, so only the first one
	 * set takes effect.
	 */
	private static boolean selectingTarget = false;
	private static boolean equipMode = false;
	private static boolean confirmStage = false;
	private static boolean upgradeMode = false;
	private static boolean appraiseMode = false;
	private static boolean appraiseEquipMode = false;
	/**
	 * Owner unit that an item is restricted to, or -1; while it is set, the target list holds one
	 * entry and up/down are ignored.
	 */
	private static int pendingOwner = -1;
	/**
	 * Independent scroll offsets and tick counters for the two description boxes in the upgrade
	 * and compare popups; each box starts scrolling after 15 frames.
	 */
	private static int descScroll = 0;
	private static int scrollTickA = 0;
	private static int scrollOffsetB = 0;
	private static int scrollTickB = 0;

	/**
	 * Column 9 of the current save slot row picks the label: any value other than -1 gives 36, -1
	 * gives 35. Clearing actionDone lets the next confirm start a new save.
	 */
	private static void updateSaveLabel()
	{
		if (GameScreen.saveSlots[GameScreen.saveSlot][9] != -1) saveLabel = 36;
		else saveLabel = 35;
		actionDone = false;
	}

	/**
	 * Replaces the option popup with the quantity popup, starting at quantity 1. maxQty sets the
	 * wrap-around limit used in update, and price is per unit, so the price box shows price ×
	 * quantity.
	 */
	private static void openPurchase(byte action, int maxQty, int itemId, int price, boolean refresh)
	{
		popupOpen = false;
		purchaseMode = true;
		purchaseAction = action;
		purchaseQty = 1;
		purchaseMaxQty = maxQty;
		purchaseItemId = itemId;
		purchasePrice = price;
		purchaseRefresh = false;
		GameScreen.resetInput();
	}

	/** 按主类别过滤背包物品
	 * @param category 类别号(物品ID/100) @param autoSelect 是否自动选中 */
	private static void filterItems(byte category, boolean autoSelect)
	{
		// Copies every bag row whose id / 100 equals category into filteredItems, keeping bag
		// order; rows with a negative id count as empty and are skipped.
		filteredCount = 0;
		for (int i = 0; i < GameState.bagItems.length; i++)
			if (GameState.bagItems[i][0] >= 0 && GameState.bagItems[i][0] / 100 == category)
			{
				System.arraycopy(GameState.bagItems[i], 0,
					filteredItems[filteredCount], 0, GameState.bagItems[i].length);
				filteredCount++;
			}

		// With autoSelect, an empty result only shows a message and subState stays where it is;
		// otherwise the list takes focus at its first row.
		if (autoSelect)
		{
			if (filteredCount == 0)
			{
				UiRenderer.showMessage("无可用物品", 3085102);
			}
			else
			{
				subState = 1;
				itemCursor = 0;
			}
		}
	}

	/** 进入二级菜单 @param screen 菜单类型 */
	public static void enterScreen(int screen)
	{
		// Entering the menu saves the current scene first, so changeState(11) can be undone later
		// by reset.
		previousScreen = GameScreen.currentScene;
		screenType = screen;
		GameScreen.changeState(11);
		animFrame = 0;
		popupOpen = false;
		purchaseMode = false;
		UiRenderer.messageActive = false;
		UiRenderer.dualMessageActive = false;
		needsRedraw = true;
		// Every cursor and scroll position restarts at zero, so nothing from an earlier visit
		// carries over.
		cursor = 0;
		selectedSlot = 0;
		itemCursor = 0;
		scrollIndex = 0;
		rowIndex = 0;
		scrollOffset = 0;
		switch (screenType)
		{
			case 0:
				// Main menu tabs in order: status (0), equipment (14), items (2), chapter text (3)
				// and treasures (114). iconIds holds the five category glyphs for the items page.
				menuCodes = new int[] { 0, 14, 2, 3, 114 };
				iconIds = new int[] { 80, 81, 82, 83, 85 };
				menuCount = menuCodes.length;
				subState = -1;
				itemSheet = ResourceLoader.loadPackedImage("/u/p");
				treasureSheet = ResourceLoader.loadPackedImage("/u/t");
				// Portrait positions include the map scroll, using the same offsets that
				// placePortrait calls use in update.
				loadMembers(true, TileMap.getScrollX() + 76 + 19 + 20,
					TileMap.getScrollY() + 161 - 4 + 50);
				break;
				
			case 1: // 商店
				// When unlockCheck is set, requirement 12 is checked and the price multiplier goes
				// back to 1 before the shop opens.
				if (GameScreen.unlockCheck)
				{
					GameScreen.checkRequirement(12);
					quantityMultiplier = 1;
				}
				visibleRows = 4;
				// The first four tabs are buy lists; their cursor position is passed to filterShop
				// as category 0 to 3. The fifth tab, code 2, reuses the items page with screenType
				// 1, which makes it a sell list.
				menuCodes = new int[] { 81, 82, 83, 80, 2 };
				iconIds = new int[] { 80, 81, 82, 83, 85 };
				menuCount = menuCodes.length;
				filterShop(0);
				subState = -1;
				break;
				
			case 2: // 战斗中使用物品
				visibleRows = 4;
				// Battle item use has one tab and goes straight into the consumable list (filter
				// tab 0, category 3) with autoSelect, so the category column is skipped.
				menuCodes = new int[] { 98 };
				menuCount = menuCodes.length;
				if (screenType == 2)
				{
					filterByCategory(0, true);
				}
				else
				{
					subState = 0;
					filterByCategory(0, false);
				}
				loadMembers(false, 0, 0);
				break;
				
			case 3: // 直接进入存档
				// Opens directly on the save page: selectedSlot 2 selects menuActions[2], which is
				// action 5, and subState 1 skips the action list.
				menuCodes = new int[] { 4 };
				menuCount = menuCodes.length;
				subState = 1;
				selectedSlot = 2;
				updateSaveLabel();
				break;
				
			case 4: // 商店
				visibleRows = 4;
				// Single-tab shop limited to category 3, starting with the row cursor active
				// (subState 0), so back closes the menu.
				menuCodes = new int[] { 99 };
				menuCount = menuCodes.length;
				filterShop(3);
				subState = 0;
				break;
				
			case 5: // 系统菜单
				menuCodes = new int[] { 4 };
				menuCount = menuCodes.length;
				subState = 0;
				updateSaveLabel();
				break;

			default:
				break;
		}
	}

	/** 应用境界属性成长 */
	private static void applyRealmGain(int unit, int multiplier, int unused)
	{
		// Adds gain × multiplier to both base and current values of all six stats, so current
		// values rise with the base. Multiplier 3 adds 90 to stat 0, 180 to stat 2 and 3 to stat
		// 5.
		for (int i = 0; i < realmStatGains.length; i++)
		{
			GameState.unitStats[unit][i] += realmStatGains[i] * multiplier;
			GameState.currentStats[unit][i] += realmStatGains[i] * multiplier;
		}
	}

	/** 按类别和单位ID过滤装备 */
	private static void filterEquipment(int slot, int unit, boolean autoSelect)
	{
		filteredCount = 0;
		// Scans all 100 bag rows. slot is the category (id / 100), and a row with owner -1 may be
		// worn by any unit.
		for (int i = 0; i < 100; i++)
			if (GameState.bagItems[i][0] >= 0 && GameState.bagItems[i][0] / 100 == slot && (GameState.bagItems[i][1] == unit || GameState.bagItems[i][1] == -1))
			{
				System.arraycopy(GameState.bagItems[i], 0,
					filteredItems[filteredCount], 0, GameState.bagItems[i].length);
				filteredCount++;
			}
		// Candidates are sorted by id before the first row is used for the initial comparison.
		sortFiltered();

		if (autoSelect)
		{
			if (filteredCount == 0)
			{
				UiRenderer.showMessage("无可用装备", 3085102);
			}
			else
			{
				// Compares the item now in this slot with the first candidate, which gives
				// renderStatDiffs its starting values.
				baseStats = computeStats(GameState.equippedItems[unit][slot]);
				itemStats = computeStats(filteredItems[0]);
				subState = 2;
				scrollIndex = 0;
			}
		}
		else
		{
			baseStats = computeStats(GameState.equippedItems[unit][slot]);
			itemStats = computeStats(filteredItems[0]);
		}
	}

	/** 按页签过滤物品, 0-3 对应类别 3/0/1/2, 其余为全部 */
	private static void filterByCategory(int category, boolean autoSelect)
	{
		// Tab numbers do not equal category numbers: tab 0 shows category 3, then tabs 1 to 3 show
		// categories 0 to 2.
		switch (category)
		{
			case 0:
				filterItems((byte) 3, autoSelect);
				break;
			case 1:
				filterItems((byte) 0, autoSelect);
				break;
			case 2:
				filterItems((byte) 1, autoSelect);
				break;
			case 3:
				filterItems((byte) 2, autoSelect);
				break;
			default: // 全部
				// Any other tab, including tab 4 (the fifth icon), lists every non-empty bag row.
				filteredCount = 0;
				for (int i = 0; i < GameState.bagItems.length; i++)
					if (GameState.bagItems[i][0] >= 0)
					{
						System.arraycopy(GameState.bagItems[i], 0,
							filteredItems[filteredCount], 0, GameState.bagItems[i].length);
						filteredCount++;
					}
				if (autoSelect)
				{
					if (filteredCount == 0)
					{
						UiRenderer.showMessage("无可用物品", 3085102);
					}
					else
					{
						subState = 1;
						itemCursor = 0;
					}
				}
				break;
		}
		// Every branch ends here, so each filter leaves the list in ascending id order.
		sortFiltered();
	}

	/** 渲染菜单界面 */
	public static void render(GameGraphics g)
	{
		// A full repaint draws the backdrop, the main panel, the tab bar and the current page.
		// Otherwise only the treasure page, popups and messages are drawn again over the previous
		// frame.
		if (needsRedraw)
		{
			switch (previousScreen)
			{
				// Coming from scene 8, the battle view is the backdrop; from any other scene, the
				// tile map and scene sprites are.
				case 8:
					GameScreen.battle.render(g);
					UiRenderer.paintBackground(g, 0, 136);
					break;
				default:
					TileMap.paint(g, TileMap.getScrollX(), TileMap.getScrollY());
					UiRenderer.paintScene(g);
					UiRenderer.paintBackground(g, 0, 136);
					break;
			}
			UiRenderer.paintMainPanel(g);
			// 绘制标签页
			if (screenType != 5 && screenType != 3)
				if (screenType == 1)
				{
					// Tab bars are skipped for screen types 2 to 5. Shop tabs are 52 pixels apart
					// from x 76; the selected tab uses the larger sprite at column 40 and moves
					// one pixel up and left, so cursor 2 draws at x 179.
					for (int i = 0; i < menuCount; i++)
					{
						if (i == cursor) UiRenderer.drawImageAt(g, menuIconSheet, 40, i * 21, 42, 21, 0, i * 52 + 76 - 1, 135);
						else UiRenderer.drawImageAt(g, menuIconSheet, 0, i * 21, 40, 19, 0, i * 52 + 76, 136);
					}
				}
				else if (screenType != 4 && screenType != 2)
				{
					// Main menu tabs are 41 pixels apart, so the third tab starts at x 158; the
					// selected tab uses the sprite column at 35.
					for (int i = 0; i < menuCount; i++)
					{
						if (i == cursor) UiRenderer.drawImageAt(g, menuSheet, 35, i * 25, 35, 22, 0, i * 41 + 76 - 1, 135);
						else UiRenderer.drawImageAt(g, menuSheet, 0, i * 25, 33, 20, 0, i * 41 + 76, 136);
					}
				}
			switch (menuCodes[cursor])
			{
				case 0: // 角色属性
				{
					// Status page: portrait, name box, level, stat bars, experience bar and five
					// stats drawn from maxStats.
					drawFrame(g, true, true);
					// 绘制单位肖像
					UiRenderer.paintStyledButton(g, 91, 161, 46, 50, 6);
					portraits[selectedSlot].paint(g);
					renderLabelBox(g, 180, 161, 60, GameState.sequenceIds[memberIds[selectedSlot]]);
					if (subState == 0)
					{
						// With more than one member, arrows show that left and right switch
						// heroes; a single member gets the idle cursor frame instead.
						if (memberCount > 1)
						{
							UiRenderer.paintArrows(g, 91, 178, 46, animFrame >> 3, false);
						}
						else
						{
							drawIfIdle(g, 176, 160, 68, 22, -(animFrame >> 3));
						}
					}
					// 绘制当前选中单元的属性信息
					int heroId = memberIds[selectedSlot];
					UiRenderer.paintPanel(g, 87, 211, 60, 20, 1);
					UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[19], 92, 216, 15526577, 0);
					renderValue(g, GameState.getLevel(heroId), 128, 216, 0);
					UiRenderer.paintPanel(g, 152, 187, 108, 50, 1);
					UiRenderer.paintStatBars(g, 157, 197, memberIds[selectedSlot], 56, 15526577, true, true);
					UiRenderer.paintPanel(g, 86, 250, 188, 72, 1);
					UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[22], 91, 262, 15526577, 0);
					UiRenderer.paintExpBar(g, 127, 262, memberIds[selectedSlot]);
					// Even i goes in the left column at x 91 and odd i in the right column at x
					// 180. Rows are i / 2 + 1 and (i + 1) / 2, so entries (0, 1), (2, 3) and (4)
					// share rows 276, 290 and 304.
					for (int i = 0; i < statIconIds.length; i++)
						if (i % 2 == 0)
						{
							// 绘制属性图标
							UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[statIconIds[i]], 91, (i / 2 + 1) * 14 + 262, 15526577, 0);
							// 绘制属性值
							renderValue(g, GameState.maxStats[memberIds[selectedSlot]][statIndexes[i]], 127, (i / 2 + 1) * 14 + 262, getStatMode(statIndexes[i]));
						}
						else
						{
							UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[statIconIds[i]], 180, (i + 1) / 2 * 14 + 262, 15526577, 0);
							renderValue(g, GameState.maxStats[memberIds[selectedSlot]][statIndexes[i]], 216, (i + 1) / 2 * 14 + 262, getStatMode(statIndexes[i]));
						}
					break;
				}
				case 2: // 道具
				case 98: // 战斗中道具
				{
					int screen = screenType;
					drawFrame(g, true, true);
					renderFooter(g);
					// Battle item use has no category column, so the info panel and the list start
					// at x 86 and use the full width.
					if (screen == 2)
					{
						// 物品信息面板
						UiRenderer.paintPanel(g, 86, (visibleRows - 1) * 24 + 166, 186, 78, 1);
						if (!selectingTarget && subState == 1) renderItemRow(g, itemCursor, 91, (visibleRows - 1) * 24 + 166 + 5, screen);
						renderItemList(g, 0);
						break;
					}
					// Category column: five 26-pixel cells from y 161, each with its iconIds glyph
					// centred.
					for (int i = 0; i < iconIds.length; i++)
					{
						int iconY;
						UiRenderer.paintPanel(g, 86, iconY = i * 26 + 161, 36, 26, 1);
						// 类别图标
						UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[iconIds[i]], 104, iconY + 13, 15526577, 3);
					}
					// The cursor frame sits on the category cell only while that column has focus
					// (subState 0).
					if (subState == 0) drawIfIdle(g, 84, selectedSlot * 26 + 160, 40, 28, -(animFrame >> 3));
					// 道具描述面板
					UiRenderer.paintPanel(g, 122, (visibleRows - 1) * 24 + 166, 152, 78, 1);
					if (!selectingTarget && (subState == 1 || subState == 0)) renderItemRow(g, itemCursor, 127, (visibleRows - 1) * 24 + 166 + 5, screen);
					renderItemList(g, 36);
					break;
				}
				case 3:
					drawFrame(g, false, true);
					UiRenderer.setFullClip(g);
					// Chapter text lines are centred vertically in a 183-pixel area starting at y
					// 161.
					for (int i = 0; i < textLines.length; i++)
						UiRenderer.drawText(g, textLines[i], 86, (183 - textLines.length * GameText.fontHeight) / 2 + 161 + GameText.fontHeight * i, 6, 65280);
					break;
				case 4: // 系统
					if (subState == 0)
					{
						drawFrame(g, true, true);
						// Each arrowSheet row is menuActions[i] × 25. With six actions the list is
						// centred on a 480-pixel height and starts at y (480 - 150) / 2 = 165.
						for (int i = 0; i < menuActions.length; i++)
							if (i == selectedSlot) UiRenderer.drawImageAt(g, arrowSheet, 94, menuActions[i] * 25, 94, 25, 0, 134, (480 - menuActions.length * 25) / 2 + i * 25 - 1);
							else
								UiRenderer.drawImageAt(g, arrowSheet, 0, menuActions[i] * 25, 91, 23, 0, 135, (480 - menuActions.length * 25) / 2 + i * 25);
						break;
					}
					// subState 1 draws the page for the chosen action: save (5), volume (6), help
					// text (7) or the confirmation for action 8.
					switch (menuActions[selectedSlot])
					{
						case 5:
							drawFrame(g, true, true);
							UiRenderer.paintPanel(g, 100, 210, 160, 60, 1);
							UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[saveLabel], 180, 240, 15526577, 3);
							break;

						case 6:
							drawFrame(g, true, false);
							renderVolume(g);
							break;

						case 7:
							drawFrame(g, true, true);
							// The help page draws scrollWindow lines starting at scrollPos; the
							// scroll bar gets scrollMax start positions.
							UiRenderer.paintScrollBar(g, 265, 159, 158, scrollMax, scrollPos);
							UiRenderer.setFullClip(g);
							for (int i = 0; i < scrollWindow; i++)
								UiRenderer.drawText(g, GameScreen.textBlocks[scrollPos + i], 86, i * 24 + 166, 20, 15526577);
							break;

						case 8:
							drawFrame(g, true, true);
							UiRenderer.paintPanel(g, 100, 210, 160, 60, 1);
							UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[33], 180, 240, 15526577, 3);
							break;

						default:
							break;
					}
					break;
				case 14: // 装备
				{
					drawFrame(g, true, true);
					// Equipment page: hero name box, three equipment slots, the treasure slot, a
					// detail panel and the candidate list column.
					renderLabelBox(g, 150, 158, 60, GameState.sequenceIds[memberIds[selectedSlot]]);
					if (subState == 0)
					{
						if (memberCount > 1)
						{
							UiRenderer.paintArrows(g, 150, 163, 62, animFrame >> 3, false);
						}
						else
						{
							drawIfIdle(g, 146, 157, 68, 22, -(animFrame >> 3));
						}
					}
					// 绘制装备槽
					for (int i = 0; i < 3; i++)
					{
						// Slot rows are 22 pixels apart from y 181 and match equippedItems[hero][0
						// to 2].
						int rowY = i * 22 + 181;
						int heroId = memberIds[selectedSlot];
						UiRenderer.paintPanel(g, 86, rowY, 26, 23, 1);
						UiRenderer.paintPanel(g, 112, rowY, 54, 23, 1);
						// A negative id marks an empty slot, which shows label 54 instead of an
						// item name.
						short itemId = GameState.equippedItems[heroId][i][0];
						if (itemId >= 0)
						{
							drawSlotIcon(g, slotIcons[i], 99, rowY + 13);
							UiRenderer.drawGlyphs(g, GameState.itemDataRaw[itemId / 100][itemId % 100], 139, rowY + 13, 15526577, 3);
						}
						else
						{
							drawSlotIcon(g, slotIcons[i], 99, rowY + 13);
							UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[54], 139, rowY + 13, 15526577, 3);
						}
					}

					// 法宝槽
					UiRenderer.paintPanel(g, 86, 247, 26, 23, 1);
					UiRenderer.paintPanel(g, 112, 247, 144, 23, 1);
					// The treasure slot shows the label id kept in equipSlots for this hero, so it
					// changes with setEquipSlot.
					UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[equipSlots[memberIds[selectedSlot]][0]], 184, 260, 15526577, 3);
					drawSlotIcon(g, 3, 99, 260);

					UiRenderer.paintPanel(g, 86, 269, 188, 50, 1);
					// Candidate list panels at x 165 are drawn in every subState, but their
					// contents only appear in subStates 1 and 2.
					for (int i = 0; i < visibleRows; i++)
						UiRenderer.paintPanel(g, 86 + 79, i * 22 + 161 + 20, 90, 23, 1);
					if (!popupOpen)
					{
						if (subState == 2)
						{
							int selected = scrollIndex;
							if (selected < filteredCount)
							{
								short itemId = filteredItems[selected][0];
								if (itemId >= 0)
								{
									// Column 6 values 1 to 9 are the state in which option 15 (鉴定)
									// is offered. Such items show glyph 32 in place of the stat
									// comparison.
									if (filteredItems[selected][6] > 0 && filteredItems[selected][6] < 10)
									{
										UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[32], 91, 260, 0xff0000, 0);
									}
									else
									{
										renderStatDiffs(g, itemId, 91, 274, 0);
									}
								}
							}
						}

						if (subState == 1 || subState == 2)
						{
							// Short lists draw each row from the top and fill the remaining rows
							// with the empty label. Longer lists draw visibleRows rows from
							// scrollOffset.
							if (filteredCount < visibleRows)
							{
								for (int i = 0; i < filteredCount; i++)
								{
									int rowY = i * 23 + 161 + 25;
									short itemId = filteredItems[scrollOffset + i][0];
									UiRenderer.drawGlyphs(g, GameState.itemDataRaw[itemId / 100][itemId % 100], 79 + 90, rowY, 15526577, 4 + 16);
									renderQuantity(g, i, 79 + 79 + 59, rowY);
								}

								for (int i = filteredCount; i < visibleRows; i++)
								{
									UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[54], 79 + 75 + 59, i * 23 + 161 + 32, 15526577, 3);
								}
							}
							else
							{
								for (int i = 0; i < visibleRows; i++)
								{
									int rowY = i * 23 + 161 + 25;
									short itemId = filteredItems[scrollOffset + i][0];
									UiRenderer.drawGlyphs(g, GameState.itemDataRaw[itemId / 100][itemId % 100], 79 + 89, rowY, 15526577, 4 + 16);
									renderQuantity(g, scrollOffset + i, 79 + 79 + 58, rowY);
								}
							}
						}

						if (subState == 2)
							drawIfIdle(g, 79 + 80 + 5 - 1, rowIndex * 22 + 161 + 19, 94, 24, -(animFrame >> 3));
						UiRenderer.paintScrollBar(g, 270, 180, visibleRows * 24 - 4, subState == 2 ? filteredCount : 0, scrollIndex);
					}
					// 显示已装备物品属性
					if (subState == 1)
					{
						// With a slot selected, the detail panel shows that slot's equipped item:
						// its main stat, its level, then its bonus pairs.
						drawIfIdle(g, 79 + 17 + 14, itemCursor * 22 + 180, 57, 24, -(animFrame >> 3));
						short[] equipData = GameState.equippedItems[memberIds[selectedSlot]][itemCursor];
						if (equipData[0] >= 0)
						{
							UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[GameState.skillIds[equipData[4]]], 91, 274, 3085102, 0);
							int xOffset = 24;
							renderValue(g, equipData[5], 91 + xOffset, 274, 1);
							UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[18], 180, 274, 3085102, 16 + 4);
							renderValue(g, equipData[2], 180 + 60, 274, 0);

							if (equipData[6] > 0)
							{
								int yOffset = 0;
								yOffset += 14;

								// Column 6 modulo 10 is the number of bonus pairs, stored at 7 +
								// 2i (stat) and 8 + 2i (value). They fill two columns and move
								// down after each odd i, so three bonuses use two rows.
								for (int i = 0; i < equipData[6] % 10; i++)
								{
									UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[GameState.skillIds[equipData[i * 2 + 7]]], 91 + (i % 2 == 0 ? 0 : 89), yOffset + 274, 3085102, 0);
									renderValue(g, equipData[i * 2 + 8], 91 + (i % 2 == 0 ? 0 : 89) + xOffset, yOffset + 274, getBonusMode(equipData[i * 2 + 7]));
									yOffset = (i % 2 == 0) ? yOffset : yOffset + 14;
								}
							}
						}
					}
					break;
				}
				case 80: // 商店
				case 81:
				case 82:
				case 83:
				case 84:
				case 99:
				{
					int screen = screenType;
					drawFrame(g, true, true);
					renderFooter(g);
					UiRenderer.paintPanel(g, 86, 238, 188, 78, 1);
					int slotIndex = selectedSlot;
					// The detail panel shows the row under selectedSlot; the guard covers an empty
					// shop tab.
					if (slotIndex < shopCount)
					{
						short itemId = shopItems[slotIndex][0];
						// Consumables (category 3) show a name and one effect; other items also
						// show owner, level and bonuses.
						if (itemId / 100 == 3)
						{
							UiRenderer.drawGlyphs(g, GameState.itemDataRaw[itemId / 100][itemId % 100], 79 + 12, 243, 15526577, 0);
							renderShopItemStat(g, slotIndex, 79 + 12, 257);
						}
						else
						{
							// 物品名称
							UiRenderer.drawGlyphs(g, GameState.itemDataRaw[itemId / 100][itemId % 100], 79 + 12, 243, 15526577, 0);
							if (GameState.itemData[itemId / 100][itemId % 100][0] >= 0)
							{
								UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[GameState.sequenceIds[GameState.itemData[itemId / 100][itemId % 100][0]]], 245, 257, 15526577, 24);
								UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[17], 269, 257, 15526577, 24);
							}

							UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[18], 91, 257, 15526577, 20);
							renderValue(g, GameState.itemData[itemId / 100][itemId % 100][1], 151, 257, 0);
							// rowY is an offset from y 243. The main stat goes at 257 + 14, and
							// the bonus pairs start at 243 + 42.
							int rowY = 14 + 14;
							// itemData column 5 plays the role of bag column 6: the units digit
							// counts bonus pairs, stored at 6 + 2i and 7 + 2i.
							int cardInfo = GameState.itemData[itemId / 100][itemId % 100][5];
							if (cardInfo > 0)
							{
								renderShopItemStat(g, slotIndex, 79 + 12, 257 + rowY / 2);
								rowY += 14;
								for (int i = 0; i < cardInfo % 10; i++)
								{
									UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[GameState.skillIds[GameState.itemData[itemId / 100][itemId % 100][i * 2 + 6]]], 79 + 12 + (i % 2 == 0 ? 0 : 89), rowY + 243, 15526577, 0);
									renderValue(g, GameState.itemData[itemId / 100][itemId % 100][i * 2 + 7], 79 + 12 + (i % 2 == 0 ? 0 : 89) + 36, rowY + 243, getBonusMode(GameState.itemData[itemId / 100][itemId % 100][i * 2 + 6]));
									rowY = (i % 2 == 0) ? rowY : rowY + 14;
								}
							}
							else
							{
								renderShopItemStat(g, slotIndex, 79 + 12, 257 + rowY / 2);
							}
						}
					}

					// The shop list is hidden while the quantity or appraise popup covers it.
					if (!purchaseMode && !appraiseMode)
					{
						for (int i = 0; i < visibleRows; i++)
						{
							int rowY = i * 19 + 161;
							if (i >= shopCount)
							{
								UiRenderer.paintPanel(g, 86, rowY, 183, 20, 1);
								continue;
							}

							UiRenderer.paintPanel(g, 86, rowY, 183, 20, 1);
							short itemId = shopItems[scrollOffset + i][0];
							UiRenderer.drawGlyphs(g, GameState.itemDataRaw[itemId / 100][itemId % 100], 91, rowY + 5, 15526577, 0);
							// 价格
							int amount = shopItems[scrollOffset + i][1] * quantityMultiplier;
							rowY += 3;
							// The row price is the base price times quantityMultiplier, drawn
							// right-aligned with the coin icon (mode 5).
							renderValue(g, amount, 259, rowY, 5);
						}

						// The row cursor appears only after the list has focus, not while the tab
						// bar does.
						if (subState != -1)
						{
							drawIfIdle(g, 79 + 3, rowIndex * 19 + 161 - 1, 191, 21, -(animFrame >> 3));
						}
						UiRenderer.paintScrollBar(g, 269, 160, visibleRows * 20, shopCount, selectedSlot);
					}
					break;
				}

				case 87: // 修仙界面
					drawFrame(g, true, true);
					if (subState == -1 || subState == 0)
					{
						// 左侧肖像
						UiRenderer.paintStyledButton(g, 86, 161, 40, 50, 6);
						portraits[selectedSlot].paint(g);
						if (subState == 0 && memberCount > 1)
						{
							UiRenderer.paintArrows(g, 155, 171, 60, animFrame >> 3, false);
						}
						renderLabelBox(g, 155, 166, 60, GameState.sequenceIds[memberIds[selectedSlot]]);
						// 当前境界
						UiRenderer.paintStyledButton(g, 131, 191, 108, 20, 0);
						UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[112], 138, 201, 3085102, 6);
						// Level -1 means no realm yet and shows glyph 113; otherwise the realm
						// icon at that index is shown.
						if (cultivationLevels[memberIds[selectedSlot]] == -1)
							UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[113], 198, 201, 3085102, 6);
						else
							UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[cultivationIcons[cultivationLevels[memberIds[selectedSlot]]]], 198, 201, 3085102, 6);
						// 历练值显示
						UiRenderer.paintStyledButton(g, 140, 318, 80, 20, 0);
						UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[88], 150, 322, 3085102, 20);
						renderValue(g, GameState.getCrystals(), 186, 322, 0);
						// At the last realm (level 9 of 10 icons), the message built by
						// buildMessage(-1) replaces the target list.
						if (cultivationLevels[memberIds[selectedSlot]] + 1 == cultivationIcons.length)
						{
							// 已达最高境界
							UiRenderer.paintStyledButton(g, 86, 216, 188, 96, 0);
							for (int i = 0; i < messageLineCount; i++)
								UiRenderer.drawText(g, messageLines[i], 180, GameText.lineHeight * i + 221, 17, 3085102);
						}
						else
						{
							// Rows list the realms above the current one, starting at
							// scrollOffset. At level 2 with offset 0, the rows show icons 3 to 6,
							// and rows past the last realm stay blank.
							for (int i = 0; i < visibleRows; i++)
							{
								UiRenderer.paintStyledButton(g, 86, i * 24 + 216, 178, 24, 0);
								if (scrollOffset + i + cultivationLevels[memberIds[selectedSlot]] + 1 <= cultivationIcons.length - 1)
									UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[cultivationIcons[scrollOffset + i + cultivationLevels[memberIds[selectedSlot]] + 1]], 170, i * 24 + 216 + 12, 3085102, 3);
							}
							if (subState == 0)
							{
								// The highlighted row is cultivationTarget - scrollOffset - level
								// - 1, so the first realm above the current level appears on row
								// 0.
								drawIfIdle(g, 84, (cultivationTarget - scrollOffset - cultivationLevels[memberIds[selectedSlot]] - 1) * 24 + 161 + 50 + 5, 182, 24, -(animFrame >> 3));
							}
							UiRenderer.paintScrollBar(g, 266, 216, visibleRows * 24, subState == 0 ? cultivationIcons.length - cultivationLevels[memberIds[selectedSlot]] - 1 : 0, cultivationTarget - cultivationLevels[memberIds[selectedSlot]] - 1);
						}
					}
					else if (subState == 1)
					{
						for (int i = 0; i < messageLineCount; i++)
							UiRenderer.drawText(g, messageLines[i], 86, GameText.lineHeight * i + 161, 20, 15526577);
					}
					break;

				case 114: // 法宝
					renderTreasure(g);
					break;

				default:
					break;
			}
			// 弹出层绘制在最上面
			renderPopup(g);
			renderPurchase(g);

			UiRenderer.updateMessage(g);
			UiRenderer.updateDualMessage(g);

			// The flag is cleared only after the full repaint, so any later change sets it again
			// for the next frame.
			needsRedraw = false;
		}
		else
		{
			// 只刷新动态部分
			switch (menuCodes[cursor])
			{
				// Only the treasure page animates (its description scrolls), so it alone is drawn
				// again on frames without a full repaint.
				case 114: // 法宝
					renderTreasure(g);
					break;
				default:
					break;
			}

			renderPopup(g);
			renderPurchase(g);

			UiRenderer.updateMessage(g);
			UiRenderer.updateDualMessage(g);
		}
	}

	/**
	 * indent moves the list right past the category column: 36 on the items page, 0 for battle
	 * use.
	 */
	private static void renderItemList(GameGraphics g, int indent)
	{
		// 物品列表背景
		for (int i = 0; i < visibleRows; i++)
			UiRenderer.paintPanel(g, indent + 86, i * 19 + 161, 178 - indent, 20, 1);

		if (subState == 1 || subState == 0)
		{
			// With fewer items than rows, rows are drawn from index 0 and scrollOffset is not
			// used; otherwise the window starts at scrollOffset.
			if (filteredCount < visibleRows)
			{
				for (int i = 0; i < filteredCount; i++)
				{
					int x = indent + 86 + 5;
					int y = i * 19 + 161 + 5;
					short itemId = filteredItems[i][0];
					UiRenderer.drawGlyphs(g, GameState.itemDataRaw[itemId / 100][itemId % 100], x, y, 15526577, 0);
					renderQuantity(g, i, x + 60, y);
				}
			}
			else
			{
				for (int i = 0; i < visibleRows; i++)
				{
					int x = indent + 86 + 5;
					int y = i * 19 + 161 + 5;
					short itemId = filteredItems[scrollOffset + i][0];
					UiRenderer.drawGlyphs(g, GameState.itemDataRaw[itemId / 100][itemId % 100], x, y, 15526577, 0);
					renderQuantity(g, scrollOffset + i, x + 60, y);
				}
			}
		}

		// Battle use draws a wider cursor and a taller scroll bar. In both layouts the bar shows a
		// range only while the list has focus.
		if (screenType == 2)
		{
			if (subState == 1)
			{
				drawIfIdle(g, 82, rowIndex * 19 + 161 - 1, 186, 21, -(animFrame >> 3));
			}

			UiRenderer.paintScrollBar(g, 269, 160, visibleRows * 20, subState == 1 ? filteredCount : 0, itemCursor);
		}
		else
		{
			if (subState == 1)
			{
				drawIfIdle(g, indent + 86 - 4, rowIndex * 19 + 161 - 1, 186 - indent, 21, -(animFrame >> 3));
			}
			UiRenderer.paintScrollBar(g, 266, 159, visibleRows * 24 - 15, subState == 1 ? filteredCount : 0, itemCursor);
		}
	}

	/**
	 * Draws the item count (column 3) with the mode 4 prefix glyph.
	 */
	private static void renderQuantity(GameGraphics g, int index, int x, int y)
	{
		for (int j = 0; j < GameState.bagItems.length; j++)
		{
			renderValue(g, filteredItems[index][3], x, y, 4);
		}
	}

	/**
	 * screen 1 (the sell tab) also shows the sale price, column 2 × 10, which is the unit price
	 * openPurchase uses for selling.
	 */
	private static void renderItemRow(GameGraphics g, int index, int x, int y, int screen)
	{
		if (filteredCount != 0)
		{
			short itemId = filteredItems[index][0];
			if (itemId >= 0)
			{
				if (screen == 1)
				{
					UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[43], 180, y, 13762815, 0);
					UiRenderer.drawNumber(g, filteredItems[index][2] * 10, 216, y + 3, 2, 2, 0);
				}
				// rollY is the line offset below the name for the stat rows; it grows by 14 for
				// each extra line shown.
				int rollY = 14;
				if (itemId / 100 == 3)
				{
					UiRenderer.drawGlyphs(g, GameState.itemDataRaw[itemId / 100][itemId % 100], x, y, 15526577, 0);
					int effectY = y + 14;
					UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[GameState.skillIds[filteredItems[index][4]]], x, effectY, 15526577, 0);
					// Consumables show their effect glyph and a value with the suffix glyph (mode
					// 2); effects 12 and 11 place the value 84 and 48 pixels right of x, and other
					// effects 24.
					if (filteredItems[index][4] == 12)
					{
						renderValue(g, filteredItems[index][5], x + 84, effectY, 2);
					}
					else if (filteredItems[index][4] == 11)
					{
						renderValue(g, filteredItems[index][5], x + 48, effectY, 2);
					}
					else
					{
						renderValue(g, filteredItems[index][5], x + 24, effectY, 2);
					}
				}
				else
				{
					// Owner-restricted items show the owner's name followed by glyph 17.
					if (filteredItems[index][1] >= 0)
					{
						UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[GameState.sequenceIds[filteredItems[index][1]]], x, y, 15526577, 16 + 4);
						UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[17], x + 36, y, 15526577, 16 + 4);
					}
					// The level line appears only for levels above 1; when it does, the stat rows
					// move down one more line.
					if (filteredItems[index][2] > 1)
					{
						UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[18], x, y + 14, 15526577, 16 + 4);
						renderValue(g, filteredItems[index][2], x + 60, y + 14, 0);
						rollY = 14 + 14;
					}
					if (filteredItems[index][6] > 0)
					{
						renderItemStat(g, index, x, y + rollY);
						rollY += 14;
						for (int i = 0; i < filteredItems[index][6] % 10; i++)
						{
							// (200 - x) × (i % 2) + x puts odd bonuses at x 200 whatever the left
							// column is, with values 24 pixels to the right of each.
							UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[GameState.skillIds[filteredItems[index][i * 2 + 7]]], x + (200 - x) * (i % 2), y + rollY, 15526577, 0);
							renderValue(g, filteredItems[index][i * 2 + 8], (200 - x) * (i % 2) + x + 24, y + rollY, getBonusMode(filteredItems[index][i * 2 + 7]));
							rollY = (i % 2 == 0) ? rollY : rollY + 14;
						}
					}
					else
					{
						renderItemStat(g, index, x, y + rollY);
					}
				}
			}
		}
	}

	/** 没有弹出层和提示时才绘制光标 */
	private static void drawIfIdle(GameGraphics g, int x, int y, int width, int height, int frame)
	{
		if (!UiRenderer.messageActive && !UiRenderer.dualMessageActive && !popupOpen && !purchaseMode)
		{
			UiRenderer.paintFrame(g, x, y, width, height, frame);
		}
	}

	/**
	 * Selected options use button style 0 and a different text colour; the label is centred in the
	 * given width.
	 */
	private static void renderOption(GameGraphics g, int x, int y, int width, int labelId, boolean selected)
	{
		UiRenderer.paintStyledButton(g, x, y, width, 20, selected ? 0 : 2);
		UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[labelId], x + (width >> 1), y + 11, selected ? 3085102 : 15526577, 3);
	}

	/**
	 * Draws the bottom corner sprites at y 327: the left one at x 80 and the right one at x 266.
	 */
	public static void drawFrame(GameGraphics g, boolean left, boolean right)
	{
		UiRenderer.setFullClip(g);
		if (left)
			UiRenderer.drawImageAt(g, frameSheet, 0, 0, 14, 13, 0, 80, 327);
		if (right)
			UiRenderer.drawImageAt(g, frameSheet, 14, 0, 14, 13, 0, 266, 327);
	}

	/**
	 * Team entries 0 to teamCount are scanned inclusively, and only ids 0 to 2 are kept, so at
	 * most 3 units fit memberIds. Portrait actors are created only when load is true.
	 */
	private static void loadMembers(boolean load, int x, int y)
	{
		memberCount = 0;
		for (int i = 0; i <= GameState.teamCount; i++)
			if (GameState.teamSlots[i] >= 0 && GameState.teamSlots[i] <= 2)
			{
				memberIds[memberCount] = GameState.teamSlots[i];
				memberCount++;
			}
		if (load)
		{
			for (int j = 0; j < memberCount; j++)
			{
				portraits[j] = Actor.copyOf(ResourceLoader.objects[memberIds[j]]);
				portraits[j].place(x, y, (byte) 1);
			}
		}
	}

	/**
	 * Opens the option list at its first entry and clears the 鉴定 flags and pendingOwner, so arrow
	 * keys can move the cursor.
	 */
	private static void startSelection(int[] selections, boolean equipping)
	{
		popupOpen = true;
		selectingTarget = false;
		appraiseMode = false;
		appraiseEquipMode = false;
		selectionIndex = 0;
		selectionList = selections;
		selectionCount = selections.length;
		pendingOwner = -1;
		GameScreen.resetInput();
	}

	/** 计算物品属性值, @return 13个属性值数组 */
	private static int[] computeStats(short[] item)
	{
		// Returns a 13-slot array indexed by stat id. Stat 4 of the row is the main stat, and
		// bonus pairs add on top, so the same stat can stack; an item with main (0, 20) and a
		// bonus (0, 5) gives stats[0] = 25.
		int[] stats = new int[13];
		// An empty row (negative id) gives all zeros, so equipping into an empty slot compares
		// against nothing.
		if (item[0] >= 0)
		{
			stats[item[4]] += item[5];
			for (int i = 0; i < item[6] % 10; i++)
				stats[item[i * 2 + 7]] += item[i * 2 + 8];
			return stats;
		}
		return stats;
	}

	/**
	 * Adds the bonus of the treasure type the unit holds to its maxStats. Type 2 and no type (-1)
	 * add nothing here. Percentages are read from the value they change, so applying this twice to
	 * the same stats would compound.
	 */
	public static void applyEquipBonus(int unit)
	{
		// Each case reads the level of the type it handles; type 0 at level 2 turns attack 100
		// into 130 and also adds 2 to stat 5 and 10 to stat 6.
		switch (equipSlots[unit][1])
		{
			case 0: // 攻击
				if (equipLevels[0] == 1)
				{
					// The percentage is truncated by integer division before the short cast;
					// attack 33 at 20% gains 6.
					GameState.maxStats[unit][0] += (short) ((GameState.maxStats[unit][0] * 20) / 100);
					GameState.maxStats[unit][5] += 1;
				}
				else if (equipLevels[0] == 2)
				{
					GameState.maxStats[unit][0] += (short) ((GameState.maxStats[unit][0] * 30) / 100);
					GameState.maxStats[unit][5] += 2;
					GameState.maxStats[unit][6] += 10;
				}
				else if (equipLevels[0] == 3)
				{
					GameState.maxStats[unit][0] += (short) ((GameState.maxStats[unit][0] * 40) / 100);
					GameState.maxStats[unit][5] += 4;
					GameState.maxStats[unit][6] += 20;
				}
				else if (equipLevels[0] == 4)
				{
					GameState.maxStats[unit][0] += (short) ((GameState.maxStats[unit][0] * 50) / 100);
					GameState.maxStats[unit][6] += 30;
				}
				else if (equipLevels[0] == 5)
				{
					GameState.maxStats[unit][0] += (short) ((GameState.maxStats[unit][0] * 80) / 100);
					GameState.maxStats[unit][6] += 40;
				}
				break;
			case 1: // 防御
				if (equipLevels[1] == 1)
				{
					GameState.maxStats[unit][1] += (short) ((GameState.maxStats[unit][1] * 25) / 100);
				}
				else if (equipLevels[1] == 2)
				{
					GameState.maxStats[unit][1] += (short) ((GameState.maxStats[unit][1] * 30) / 100);
				}
				else if (equipLevels[1] == 3)
				{
					GameState.maxStats[unit][1] += (short) ((GameState.maxStats[unit][1] * 35) / 100);
				}
				else if (equipLevels[1] == 4)
				{
					GameState.maxStats[unit][1] += (short) ((GameState.maxStats[unit][1] * 40) / 100);
				}
				else if (equipLevels[1] == 5)
				{
					GameState.maxStats[unit][1] += (short) ((GameState.maxStats[unit][1] * 60) / 100);
				}
				break;
			// Type 3 gives flat increases to stats 2 and 3 instead of percentages; level 3 adds
			// 260 and 80.
			case 3: // 生命/内力
				if (equipLevels[3] == 1)
				{
					GameState.maxStats[unit][2] += 150;
				}
				else if (equipLevels[3] == 2)
				{
					GameState.maxStats[unit][2] += 210;
					GameState.maxStats[unit][3] += 60;
				}
				else if (equipLevels[3] == 3)
				{
					GameState.maxStats[unit][2] += 260;
					GameState.maxStats[unit][3] += 80;
				}
				else if (equipLevels[3] == 4)
				{
					GameState.maxStats[unit][2] += 300;
					GameState.maxStats[unit][3] += 110;
				}
				else if (equipLevels[3] == 5)
				{
					GameState.maxStats[unit][2] += 360;
					GameState.maxStats[unit][3] += 140;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Any unit already holding this type receives the target unit's old label and type, so types
	 * swap between units. The target unit then gets label 115, 117, 119 or 121 for levels 1 to 3,
	 * and 116, 118, 120 or 122 for levels 0, 4 and 5 (type 2 at level 4 gives 120).
	 */
	private static void setEquipSlot(int unit, int slot)
	{
		// 法宝只能装备在一个角色身上, 先与原持有者交换
		for (int i = 0; i < 3; i++)
			if (equipSlots[i][1] == slot)
			{
				equipSlots[i][1] = equipSlots[unit][1];
				equipSlots[i][0] = equipSlots[unit][0];
			}
		// Only the label id depends on the level band; the type column is set to slot in both
		// branches.
		if (equipLevels[slot] > 0 && equipLevels[slot] <= 3)
		{
			if (slot == 0)
			{
				equipSlots[unit][0] = 115;
			}
			else if (slot == 1)
			{
				equipSlots[unit][0] = 117;
			}
			else if (slot == 2)
			{
				equipSlots[unit][0] = 119;
			}
			else if (slot == 3)
			{
				equipSlots[unit][0] = 121;
			}
			equipSlots[unit][1] = slot;
		}
		else
		{
			if (slot == 0)
			{
				equipSlots[unit][0] = 116;
			}
			else if (slot == 1)
			{
				equipSlots[unit][0] = 118;
			}
			else if (slot == 2)
			{
				equipSlots[unit][0] = 120;
			}
			else if (slot == 3)
			{
				equipSlots[unit][0] = 122;
			}
			equipSlots[unit][1] = slot;
		}
		updateEquipStatus(slot);
	}

	/**
	 * Moves the portrait at index unit to the given position; callers pass the same offsets that
	 * loadMembers used.
	 */
	private static void placePortrait(int unit, int x, int y)
	{
		for (int i = 0; i < memberCount; i++)
			portraits[unit].place(x, y, (byte) 1);
	}

	/**
	 * Volume page: label 6, eight bars and left/right arrows.
	 */
	public static void renderVolume(GameGraphics g)
	{
		UiRenderer.paintPanel(g, 110, 210, 140, 60, 1);
		UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[6], 180, 238, 15526577, 16 + 16 + 1);
		// 音量格
		for (int i = 0; i < 8; i++)
		{
			// Bar i is (i + 1) × 2 pixels high with its top at (7 - i) × 2 + 241, so every bar
			// ends at y 257. The first musicMode bars are lit.
			UiRenderer.fillRect(g, i * 10 + 140, (7 - i) * 2 + 241, 9, (i + 1) * 2,
				i < ResourceLoader.musicMode ? 0xffff00 : 0);
		}
		UiRenderer.paintArrows(g, 111 + 19, 240, 100, animFrame >> 3, false);
	}

	/**
	 * Coin box: the money icon plus the total, centred at x 190.
	 */
	private static void renderPriceBox(GameGraphics g, int y, int price)
	{
		// 金钱
		UiRenderer.paintStyledButton(g, 140, y, 80, 20, 0);
		UiRenderer.drawImage(g, ResourceLoader.imageMon, 0, 150, y + 4, 0);
		UiRenderer.drawNumber(g, price, 190, y + 14, 2, 2, 16 + 16 + 1);
	}

	/**
	 * Draws the row's main stat glyph and value, with the mode 1 prefix glyph.
	 */
	private static void renderItemStat(GameGraphics g, int index, int x, int y)
	{
		// stat图标
		UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[GameState.skillIds[filteredItems[index][4]]], x, y, 15526577, 0);
		// stat数值
		renderValue(g, filteredItems[index][5], x + 24, y, 1);
	}

	/**
	 * index is an item id, and its category (id / 100) selects a row of formationTable listing the
	 * stats to compare. Each stat shows an up, down or equal sprite from imageA at columns 14, 25
	 * and 36, followed by the absolute difference.
	 */
	private static void renderStatDiffs(GameGraphics g, int index, int x, int y, int offset)
	{
		int heightMult = 0;
		// Odd entries go to the right column at offset + 180, and the row advances after each odd
		// entry; with x 91 and offset 0, the right column is at 180.
		for (int i = 0; i < GameState.formationWidth; i++)
		{
			// stat图标
			UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[GameState.skillIds[GameState.formationTable[index / 100][i]]], x + (offset + 180 - x) * (i % 2), y + heightMult, 15526577, 0);
			byte member = GameState.formationTable[index / 100][i];
			if (itemStats[member] > baseStats[member])
			{
				UiRenderer.drawImageAt(g, ResourceLoader.imageA, 14, 0, 11, 11, 0, x + (offset + 180 - x) * (i % 2) + 24, y + heightMult);
				renderValue(g, itemStats[member] - baseStats[member], x + (offset + 180 - x) * (i % 2) + 36, y + heightMult, getStatMode(member));
			}
			else if (itemStats[member] < baseStats[member])
			{
				UiRenderer.drawImageAt(g, ResourceLoader.imageA, 25, 0, 11, 11, 0, x + (offset + 180 - x) * (i % 2) + 24, y + heightMult);
				renderValue(g, baseStats[member] - itemStats[member], x + (offset + 180 - x) * (i % 2) + 36, y + heightMult, getStatMode(member));
			}
			else
			{
				UiRenderer.drawImageAt(g, ResourceLoader.imageA, 36, 0, 11, 11, 0, x + (offset + 180 - x) * (i % 2) + 24, y + heightMult);
				renderValue(g, 0, x + (offset + 180 - x) * (i % 2) + 36, y + heightMult, getStatMode(member));
			}
			heightMult = (i % 2 == 0) ? heightMult : heightMult + 14;
		}
	}

	/**
	 * Picks the text for a treasure type and level (level 0 meaning not obtained) and wraps it to
	 * 178 pixels. A type outside 0 to 3 wraps an empty string.
	 */
	private static String[] buildDescription(int type, int level, boolean includeAlt)
	{
		String desc = "";
		switch (type)
		{
			case 0: // 攻击
				desc = (level == 0) ? "$法宝$尚未获得" :
					(level == 1) ? "$桃木剑$攻击力+20%，速度+1" :
					(level == 2) ? "$桃木剑$攻击力+30%，速度+2，暴击概率+10%，暴击伤害2倍的普通攻击" :
					(level == 3) ? "$桃木剑$攻击力+40%，速度+4，暴击概率+20%，暴击伤害3倍的普通攻击" :
					(level == 4) ? "$伏魔杖$攻击力+50%，攻击次数+1，暴击概率+30%，暴击伤害4倍的普通攻击" :
					"$伏魔杖$攻击力+80%，攻击次数+2，暴击概率+40%，暴击伤害5倍的普通攻击";
				break;
			case 1: // 防御
				desc = (level == 0) ? "$法宝$尚未获得" :
					(level == 1) ? "$玄武印$防御力+25%" :
					(level == 2) ? "$玄武印$防御力+30%，伤害豁免+5%" :
					(level == 3) ? "$玄武印$防御力+35%，伤害豁免+7%" :
					(level == 4) ? "$凌霄珠$防御力+40%，反弹30%的物理伤害" :
					"$凌霄珠$防御力+60%，反弹30%的物理伤害，反弹20%的技能伤害";
				break;
			case 2: // 掉落
				desc = (level == 0) ? "$法宝$尚未获得" :
					(level == 1) ? "$聚宝盆$金钱掉落+15%" :
					(level == 2) ? "$聚宝盆$物品掉落率+10%，金钱掉落+20%，获得经验值+10%" :
					(level == 3) ? "$聚宝盆$物品掉落率+12%，金钱掉落+25%，获得经验值+25%" :
					(level == 4) ? "$乾坤戒$物品掉落率+15%，金钱掉落+30%，获得经验值+40%" :
					"$乾坤戒$物品掉落率+18%，金钱掉落+50%，获得经验值+60%";
				break;
			case 3: // 生命/内力
				desc = (level == 0) ? "$法宝$尚未获得" :
					(level == 1) ? "$青铜镜$生命上限+150" :
					(level == 2) ? "$青铜镜$生命上限+210，内力上限+60" :
					(level == 3) ? "$青铜镜$生命上限+260，内力上限+80" :
					(level == 4) ? "$六合镜$生命上限+300，内力上限+110，每回合自动回复30%生命" :
					"$六合镜$生命上限+360，内力上限+140，每回合自动回复80%生命和50%内力";
				break;
			default:
				break;
		}
		String[] lines = GameText.wrapText(desc, 178);
		if (includeAlt)
		{
			// Side effect when includeAlt is true: this refreshes every treasureColumns entry, and
			// renderTreasure uses that value as the column in treasureSheet. Level 0 maps to 2,
			// levels 1 to 3 map to 0, and levels 4 to 5 map to 1.
			for (int i = 0; i < equipLevels.length; i++)
				if (equipLevels[i] == 0) treasureColumns[i] = 2;
				else if (equipLevels[i] > 0 && equipLevels[i] <= 3) treasureColumns[i] = 0;
				else treasureColumns[i] = 1;
			return lines;
		}
		return lines;
	}

	/**
	 * Drops sheet references and portraits, then returns to the state saved by enterScreen.
	 * memberCount becomes -1 until the next loadMembers.
	 */
	public static void reset()
	{
		tempSheet = null;
		itemSheet = null;
		treasureSheet = null;
		for (int i = 0; i < memberCount; i++)
			portraits[i] = null;
		memberCount = -1;
		GameScreen.changeState(previousScreen);
	}

	/**
	 * itemData column 3 is the main stat and column 4 its value. Consumables use the suffix glyph
	 * (mode 2), and effect 11 moves the value to x + 60; other items use the prefix glyph (mode
	 * 1).
	 */
	private static void renderShopItemStat(GameGraphics g, int slotIndex, int x, int y)
	{
		short itemId = shopItems[slotIndex][0];
		UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[GameState.skillIds[GameState.itemData[itemId / 100][itemId % 100][3]]], x, y, 15526577, 0);
		if (itemId / 100 == 3)
		{
			if (GameState.itemData[itemId / 100][itemId % 100][3] == 11)
			{
				renderValue(g, GameState.itemData[itemId / 100][itemId % 100][4], x + 60, y, 2);
			}
			else
			{
				renderValue(g, GameState.itemData[itemId / 100][itemId % 100][4], x + 36, y, 2);
			}
		}
		else
		{
			renderValue(g, GameState.itemData[itemId / 100][itemId % 100][4], x + 36, y, 1);
		}
	}

	/**
	 * Draws a 60 by 20 panel with the label centred at x + 30.
	 */
	private static void renderLabelBox(GameGraphics g, int x, int y, int width, int labelId)
	{
		UiRenderer.paintPanel(g, x, y, 60, 20, 1);
		UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[labelId], x + 30, y + 11, 15526577, 3);
	}

	private static int getBonusMode(int stat)
	{
		int mode;
		switch (stat)
		{
			case 4:
			case 6:
			case 8:
			case 9:
				mode = 3;
				break;
			default:
				mode = 1;
				break;
		}
		return mode;
	}

	public static void update()
	{
		// While a message is showing, update returns at once, so every menu state waits until it
		// is dismissed.
		if (UiRenderer.messageActive || UiRenderer.dualMessageActive) return;

		// The open popup takes all input and update returns afterwards, so keys never reach the
		// tab or list underneath.
		if (popupOpen)
		{
			if (UiRenderer.messageActive || UiRenderer.dualMessageActive) return;
			// Appraising costs column 2 × 20 coins, so a level-5 item costs 100. Success adds 10
			// to column 6 of every bag row with the same id, then rebuilds the list for the
			// current category tab.
			if (appraiseMode)
			{
				if (GameScreen.consumeKey(0x40000))
				{
					popupOpen = false;
					appraiseMode = false;
					needsRedraw = true;
				}
				else if (GameScreen.consumeKey(0x30020))
				{
					popupOpen = false;
					appraiseMode = false;
					// The coin check comes before any change, so a shortfall only closes the popup
					// and shows a message.
					if (GameState.getCoins() >= filteredItems[itemCursor][2] * 20)
					{
						GameState.addCoins(-(filteredItems[itemCursor][2] * 20));
						for (int i = 0; i < GameState.bagItems.length; i++)
							if (GameState.bagItems[i][0] == filteredItems[itemCursor][0]) GameState.bagItems[i][6] += 10;
						filterByCategory(selectedSlot, false);
						UiRenderer.showMessage("鉴定成功", 3085102);
					}
					else
					{
						UiRenderer.showMessage("金币不足", 0xff0000);
					}
					needsRedraw = true;
				}
			}
			else if (appraiseEquipMode)
			{
				if (GameScreen.consumeKey(0x40000))
				{
					popupOpen = false;
					appraiseEquipMode = false;
					needsRedraw = true;
				}
				else if (GameScreen.consumeKey(0x30020))
				{
					popupOpen = false;
					appraiseEquipMode = false;
					if (GameState.getCoins() >= filteredItems[scrollIndex][2] * 20)
					{
						GameState.addCoins(-(filteredItems[scrollIndex][2] * 20));
						filteredItems[scrollIndex][6] += 10;
						UiRenderer.showMessage("鉴定成功", 3085102);
					}
					else
					{
						UiRenderer.showMessage("金币不足", 0xff0000);
					}
					needsRedraw = true;
				}
			}
			else if (equipMode)
			{
				if (GameScreen.consumeKey(0x40000))
				{
					// Back first steps out of the confirm stage; a second back closes the compare
					// view and resets the treasure scroll.
					if (!confirmStage)
					{
						popupOpen = false;
						equipMode = false;
						treasureFlow = false;
						scrollPixel = 0;
						scrollTicks = 0;
					}
					else
					{
						confirmStage = false;
					}
					needsRedraw = true;
				}
				else if (GameScreen.consumeKey(0x30020))
				{
					// Confirm needs two presses: the first sets confirmStage to show the question,
					// the second moves the treasure (selectedSlot is the treasure type here) and
					// recomputes all three units.
					if (confirmStage)
					{
						setEquipSlot(selectionList[selectionIndex], selectedSlot);
						for (int i = 0; i < 3; i++)
							GameState.computeStats(i);
						UiRenderer.showMessage("装备成功", 3085102);
						popupOpen = false;
						selectingTarget = false;
						equipMode = false;
						confirmStage = false;
						treasureFlow = false;
					}
					else
					{
						confirmStage = true;
					}
					needsRedraw = true;
				}
			}
			else if (upgradeMode)
			{
				if (GameScreen.consumeKey(0x40000))
				{
					// Back handling matches the compare view: the first press leaves the confirm
					// stage, the second closes the upgrade view.
					if (!confirmStage)
					{
						popupOpen = false;
						upgradeMode = false;
						treasureFlow = false;
						scrollPixel = 0;
						scrollTicks = 0;
					}
					else
					{
						confirmStage = false;
					}
					needsRedraw = true;
				}
				else if (GameScreen.consumeKey(0x30020))
				{
					if (confirmStage)
					{
						// Types 0 and 1 are paid in crystals and types 2 and 3 in coins, using the
						// cost at the current level. A shortfall returns early, leaving the
						// upgrade view open.
						if (selectedSlot != 0 && selectedSlot != 1)
						{
							if (GameState.getCoins() < upgradeCosts[selectedSlot][equipLevels[selectedSlot]])
							{
								UiRenderer.showMessage("金币不足", 0xff0000);
								confirmStage = false;
								return;
							}
							GameState.addCoins(-upgradeCosts[selectedSlot][equipLevels[selectedSlot]]);
						}
						else
						{
							if (GameState.getCrystals() < upgradeCosts[selectedSlot][equipLevels[selectedSlot]])
							{
								UiRenderer.showMessage("历练不足", 0xff0000);
								confirmStage = false;
								return;
							}
							GameState.addCrystals(-upgradeCosts[selectedSlot][equipLevels[selectedSlot]]);
						}
						// The level goes up before the holder is refreshed, so setEquipSlot
						// chooses the label for the new level.
						equipLevels[selectedSlot]++;
						// Running setEquipSlot again for the current holder updates its label
						// band; type 0 moving from level 3 to 4 changes label 115 to 116.
						for (int i = 0; i < 3; i++)
							if (equipSlots[i][1] == selectedSlot)
								setEquipSlot(i, selectedSlot);
						// includeAlt true rebuilds treasureColumns, so the grid shows the new
						// level's icon column.
						descLines = buildDescription(selectedSlot, equipLevels[selectedSlot], true);
						updateEquipStatus(selectedSlot);
						for (int i = 0; i < 3; i++)
							GameState.computeStats(i);
						UiRenderer.showMessage("升级成功", 3085102);
						// Each treasure upgrade adds 80 to GameScreen.statB.
						GameScreen.statB += 80;
						popupOpen = false;
						selectingTarget = false;
						upgradeMode = false;
						confirmStage = false;
						treasureFlow = false;
					}
					else
					{
						confirmStage = true;
					}
					needsRedraw = true;
				}
			}
			else if (selectingTarget)
			{
				// Back closes the target list and ends the treasure flow, leaving the bag and
				// treasures unchanged.
				if (GameScreen.consumeKey(0x40000))
				{
					popupOpen = false;
					selectingTarget = false;
					treasureFlow = false;
					needsRedraw = true;
				}
				else if (GameScreen.consumeKey(0x30020))
				{
					// In the treasure flow, a target with no treasure equips at once. A target
					// that already holds one opens a compare view first.
					if (treasureFlow)
					{
						if (equipSlots[selectionList[selectionIndex]][0] == 54) // 54: 未装备法宝
						{
							treasureFlow = false;
							setEquipSlot(selectionList[selectionIndex], selectedSlot);
							for (int i = 0; i < 3; i++)
							{
								GameState.computeStats(i);
							}
							UiRenderer.showMessage("装备成功", 3085102);
							popupOpen = false;
							selectingTarget = false;
						}
						else
						{
							// altDescLines describes the treasure the target holds now and is
							// shown as 当前装备 above descLines, the treasure being placed.
							altDescLines = buildDescription(equipSlots[selectionList[selectionIndex]][1],
								equipLevels[equipSlots[selectionList[selectionIndex]][1]], false);
							selectingTarget = false;
							equipMode = true;
							descScroll = 0;
							scrollTickA = 0;
							scrollOffsetB = 0;
							scrollTickB = 0;
						}
						needsRedraw = true;
					}
					else
					{
						popupOpen = false;
						selectingTarget = false;
						// Category 3 rows are consumables and go through the use checks; other
						// categories are equipped.
						if (filteredItems[itemCursor][0] / 100 == 3)
						{
							// Units whose stat 2 is 0 or less can only take effect 12; effects 10
							// and 11 are refused when stat 2 or stat 3 is already at its max.
							if (GameState.currentStats[selectionList[selectionIndex]][2] <= 0 && filteredItems[itemCursor][4] != 12)
							{
								UiRenderer.showMessage("阵亡人物无法使用", 0xff0000);
							}
							else
							{
								if (filteredItems[itemCursor][4] == 10
									&& GameState.currentStats[selectionList[selectionIndex]][2] == GameState.maxStats[selectionList[selectionIndex]][2])
								{
									UiRenderer.showMessage("血已满", 3085102);
									return;
								}
								if (filteredItems[itemCursor][4] == 11
									&& GameState.currentStats[selectionList[selectionIndex]][3] == GameState.maxStats[selectionList[selectionIndex]][3])
								{
									UiRenderer.showMessage("内力已满", 3085102);
									return;
								}
								// After use the list is rebuilt from the bag; if it comes back
								// empty, focus returns to the category column (subState 0).
								GameState.applyBonus(selectionList[selectionIndex], itemCursor);
								itemCursor = 0;
								rowIndex = 0;
								scrollOffset = 0;
								filterByCategory(selectedSlot, false);
								if (filteredCount == 0) subState = 0;
								UiRenderer.showMessage("使用成功", 3085102);
								// In battle, the chosen target index is passed to BattleScreen and
								// the whole menu closes.
								if (screenType == 2)
								{
									BattleScreen.itemTargetSlot = selectionIndex;
									reset();
								}
							}
						}
						else
						{
							// Column 2 is the required level; equipping is refused when it is
							// above the target's level.
							if (filteredItems[itemCursor][2] > GameState.getLevel(selectionList[selectionIndex]))
							{
								UiRenderer.showMessage("等级不足", 0xff0000);
							}
							else
							{
								// The category is read before equipItem and the rebuild, because
								// filteredItems[itemCursor] refers to a different row afterwards.
								int category = filteredItems[itemCursor][0] / 100;
								GameState.equipItem(selectionList[selectionIndex], itemCursor);
								itemCursor = 0;
								rowIndex = 0;
								scrollOffset = 0;
								filterByCategory(selectedSlot, false);
								if (filteredCount == 0) subState = 0;
								UiRenderer.showMessage("装备成功", 3085102);
								baseStats = computeStats(GameState.equippedItems[selectionList[selectionIndex]][category]);
								itemStats = computeStats(filteredItems[itemCursor]);
							}
						}
						needsRedraw = true;
					}
				}
				else if (GameScreen.consumeKey(0x4004))
				{
					// Moving is ignored while the list is locked to one owner. baseStats uses
					// memberIds[selectionIndex], which matches selectionList here because an
					// unlocked list is a copy of memberIds.
					if (pendingOwner == -1)
					{
						if (--selectionIndex < 0) selectionIndex = (byte) (selectionCount - 1);
						if (filteredItems[itemCursor][0] / 100 != 3)
						{
							baseStats = computeStats(GameState.equippedItems[memberIds[selectionIndex]][filteredItems[itemCursor][0] / 100]);
						}
						needsRedraw = true;
					}
				}
				else if (GameScreen.consumeKey(0x8100))
				{
					if (pendingOwner == -1)
					{
						if (++selectionIndex > selectionCount - 1) selectionIndex = 0;
						if (filteredItems[itemCursor][0] / 100 != 3)
						{
							baseStats = computeStats(GameState.equippedItems[memberIds[selectionIndex]][filteredItems[itemCursor][0] / 100]);
						}
						needsRedraw = true;
					}
				}
			}
			else
			{
				// Plain option list: back closes it, up and down wrap through the options, and
				// confirm acts on the option code.
				if (GameScreen.consumeKey(0x40000))
				{
					popupOpen = false;
					treasureFlow = false;
					needsRedraw = true;
				}
				else if (GameScreen.consumeKey(0x4004))
				{
					if (pendingOwner == -1)
					{
						if (--selectionIndex < 0) selectionIndex = (byte) (selectionCount - 1);
						needsRedraw = true;
					}
				}
				else if (GameScreen.consumeKey(0x8100))
				{
					if (pendingOwner == -1)
					{
						if (++selectionIndex > selectionCount - 1) selectionIndex = 0;
						needsRedraw = true;
					}
				}
				else if (GameScreen.consumeKey(0x30020))
				{
					// Option codes also serve as glyph label ids, which renderOption draws by
					// selectionList[i].
					switch (selectionList[selectionIndex])
					{
						case 13: // 使用
						case 14: // 装备
							// In the treasure flow, 使用/装备 opens a target list of all team members;
							// the popup stays open in target mode.
							if (treasureFlow)
							{
								selectingTarget = true;
								popupOpen = true;
								selectionIndex = 0;
								selectionList = new int[memberCount];
								for (int i = 0; i < memberCount; i++)
									selectionList[i] = memberIds[i];
								selectionCount = selectionList.length;
								GameScreen.resetInput();
							}
							else
							{
								// Owner -1 fits any unit. Otherwise the owner must be in the team,
								// and it becomes pendingOwner, the only entry in the target list.
								short equipType = filteredItems[itemCursor][1];
								boolean canEquip;
								if (equipType == -1)
								{
									canEquip = true;
								}
								else
								{
									canEquip = false;
									for (int j = 0; j < memberCount; j++)
									{
										if (memberIds[j] == equipType)
										{
											canEquip = true;
											break;
										}
									}
								}

								// For equipment, both comparison arrays are prepared for the first
								// target before the popup first draws.
								if (canEquip)
								{
									selectingTarget = true;
									popupOpen = true;
									selectionIndex = 0;
									pendingOwner = filteredItems[itemCursor][1];
									if (pendingOwner == -1)
									{
										selectionList = new int[memberCount];
										for (int k = 0; k < memberCount; k++)
											selectionList[k] = memberIds[k];
									}
									else
									{
										selectionList = new int[] { pendingOwner };
									}
									selectionCount = selectionList.length;
									if (filteredItems[itemCursor][0] / 100 != 3)
									{
										baseStats = computeStats(GameState.equippedItems[selectionList[selectionIndex]][filteredItems[itemCursor][0] / 100]);
										itemStats = computeStats(filteredItems[itemCursor]);
									}
									GameScreen.resetInput();
								}
								else
								{
									UiRenderer.showMessage("无可装备对象", 0xff0000);
								}
							}
							needsRedraw = true;
							return;
						case 15: // 鉴定
							// popupOpen stays true, so from the next call on, the appraise branch
							// at the top of the popup handling takes over.
							appraiseMode = true;
							return;
						case 16: // 丢弃
							// Discarding lets the player choose up to the whole stack (column 3)
							// at price 0; renderPurchase shows no price box for action 0.
							openPurchase((byte) 0, filteredItems[itemCursor][3], filteredItems[itemCursor][0], 0, false);
							break;
						case 123: // 升级法宝
							// Level 5 is the cap. Below it, the upgrade view compares the current
							// description (descLines) with the next level's text in altDescLines.
							if (equipLevels[selectedSlot] >= 5)
							{
								UiRenderer.showMessage("已到最高级", 3085102);
							}
							else
							{
								descScroll = 0;
								scrollTickA = 0;
								scrollOffsetB = 0;
								scrollTickB = 0;
								upgradeMode = true;
								altDescLines = buildDescription(selectedSlot, equipLevels[selectedSlot] + 1, false);
							}
							needsRedraw = true;
							return;
						default:
							break;
					}
					// Options that open another layer return earlier; all others end here by
					// closing the option list.
					popupOpen = false;
					needsRedraw = true;
				}
			}
			return;
		}
		// 数量选择弹窗
		if (purchaseMode)
		{
			if (UiRenderer.messageActive || UiRenderer.dualMessageActive) return;
			// Back closes the quantity popup without applying anything.
			if (GameScreen.consumeKey(0x40000))
			{
				purchaseMode = false;
			}
			else if (GameScreen.consumeKey(0x1010))
			{
				// Quantity wraps around: with maximum 5, decreasing from 1 gives 5 and increasing
				// from 5 gives 1. A maximum of 1 keeps it fixed.
				if (purchaseMaxQty > 1 && --purchaseQty <= 0) purchaseQty = purchaseMaxQty;
				needsRedraw = true;
				return;
			}
			else if (GameScreen.consumeKey(0x2040))
			{
				if (purchaseMaxQty > 1 && ++purchaseQty > purchaseMaxQty) purchaseQty = 1;
				needsRedraw = true;
				return;
			}
			else if (GameScreen.consumeKey(0x30020))
			{
				purchaseMode = false;
				switch (purchaseAction)
				{
					case 0: // 丢弃物品
						GameState.removeItem(itemCursor, purchaseQty);
						rowIndex = 0;
						scrollOffset = 0;
						itemCursor = 0;
						filterByCategory(selectedSlot, false);
						if (filteredCount == 0) subState = 0;
						break;
					case 1: // 购买物品
						// Buying checks the total price against coins first, then calls
						// canAddItems(1): a true result refuses the purchase with the full-bag
						// message, otherwise coins are taken and the items added.
						if (purchasePrice * purchaseQty <= GameState.getCoins())
						{
							if (GameState.canAddItems(1))
							{
								UiRenderer.showMessage("背包空间不足", 0xff0000);
							}
							else
							{
								GameState.addCoins(-(purchasePrice * purchaseQty));
								GameState.addItemById(purchaseItemId, purchaseQty);
								UiRenderer.showMessage("购买成功", 3085102);
								if (purchaseRefresh) GameScreen.onPurchaseDone();
							}
						}
						else
						{
							UiRenderer.showMessage("金币不足", 0xff0000);
						}
						break;
					case 2: // 出售物品
						// Selling pays price × quantity, removes that many from the bag row under
						// itemCursor, then rebuilds the list from the top.
						GameState.addCoins(purchasePrice * purchaseQty);
						GameState.removeItem(itemCursor, purchaseQty);
						rowIndex = 0;
						scrollOffset = 0;
						itemCursor = 0;
						filterByCategory(selectedSlot, false);
						if (filteredCount == 0) subState = 0;
						break;
					default:
						break;
				}
			}
			else
			{
				return;
			}
			needsRedraw = true;
			return;
		}
		// subState -1: the tab bar has focus. Left and right change the tab and prepare its data;
		// confirm moves focus into the tab.
		if (subState == -1)
		{
			// 主菜单导航
			if (GameScreen.consumeKey(0x40000))
			{
				// 退出
				if (screenType == 1) enterScreen(5);
				else
				{
					GameScreen.changeState(previousScreen);
					reset();
				}
			}
			else if (GameScreen.consumeKey(0x1010))
			{
				// 向左
				if (--cursor < 0) cursor = menuCount - 1;
				// Left wraps from the first tab to the last. On the main menu, the equipment tab
				// sets 3 visible rows and the items tab 4, and each change resets selectedSlot
				// where it matters.
				switch (screenType)
				{
					case 0:
						if (cursor == 0)
						{
							selectedSlot = 0;
							placePortrait(0, TileMap.getScrollX() + 76 + 19 + 20,
								TileMap.getScrollY() + 161 - 4 + 50);
						}
						else if (cursor == 1)
						{
							selectedSlot = 0;
							visibleRows = 3;
						}
						else if (cursor == 2)
						{
							selectedSlot = 0;
							visibleRows = 4;
						}
						else if (cursor == 3)
						{
							// Chapter text comes from chapterStrings at index currentQuest × 2 +
							// 1, wrapped to 178 pixels.
							textLines = GameText.wrapText("$" + ScriptPlayer.chapterStrings[(GameScreen.currentQuest << 1) + 1], 178);
						}
						else if (cursor == 4) // 法宝
						{
							// The treasure tab uses selectedHero as its treasure type index and
							// rebuilds treasureColumns.
							descLines = buildDescription(selectedSlot = GameState.selectedHero, equipLevels[selectedSlot], true);
							updateEquipStatus(selectedSlot);
						}
						break;
					case 1: // 商店
						filterShop(cursor);
						break;
					default:
						break;
				}
				needsRedraw = true;
			}
			else if (GameScreen.consumeKey(0x2040))
			{
				// 向右
				if (++cursor > menuCount - 1) cursor = 0;
				switch (screenType)
				{
					case 0:
						if (cursor == 0)
						{
							selectedSlot = 0;
							placePortrait(0, TileMap.getScrollX() + 76 + 19 + 20,
								TileMap.getScrollY() + 161 - 4 + 50);
						}
						else if (cursor == 1)
						{
							selectedSlot = 0;
							visibleRows = 3;
						}
						else if (cursor == 2)
						{
							selectedSlot = 0;
							visibleRows = 4;
						}
						else if (cursor == 3)
						{
							textLines = GameText.wrapText("$" + ScriptPlayer.chapterStrings[(GameScreen.currentQuest << 1) + 1], 178);
						}
						else if (cursor == 4) // 法宝
						{
							descLines = buildDescription(selectedSlot = GameState.selectedHero, equipLevels[selectedSlot], true);
							updateEquipStatus(selectedSlot);
						}
						break;
					case 1: // 商店
						filterShop(cursor);
						break;
					default:
						break;
				}
				needsRedraw = true;
			}
			else if (GameScreen.consumeKey(0x38120))
			{
				// 进入子菜单
				switch (screenType)
				{
					case 0:
						// The items tab prefilters filter tab 0 (category 3). The chapter text tab
						// has no inner focus, so confirm does nothing there.
						if (cursor == 2) filterByCategory(0, false);
						else if (cursor == 3) return;
						else if (cursor == 4) // 法宝
						{
							// The treasure tab uses the selected hero index as its first treasure
							// type and returns without resetting selectedSlot.
							subState = 0;
							descLines = buildDescription(selectedSlot = GameState.selectedHero, equipLevels[selectedSlot], true);
							updateEquipStatus(selectedSlot);
							needsRedraw = true;
							return;
						}
						break;
					case 1: // 出售
						if (menuCodes[cursor] == 2) filterByCategory(0, false);
						break;
					default:
						break;
				}
				// Every other tab takes focus with its first entry selected.
				subState = 0;
				selectedSlot = 0;
				itemCursor = 0;
				needsRedraw = true;
			}
		}
		else
		{
			// A tab has focus: input goes to the handler for the current tab code.
			switch (menuCodes[cursor])
			{
				case 0: // 角色属性
					handleHeroSwitch();
					break;
				case 4: // 系统
					// System action list: back calls changeState(10), and up and down wrap over
					// the six actions.
					if (subState == 0)
					{
						if (GameScreen.consumeKey(0x40000))
						{
							GameScreen.changeState(10);
						}
						else if (GameScreen.consumeKey(0x30020))
						{
							// Actions 0 and 1 leave this page (startMenu, or the shop through
							// enterScreen(1)). Save first checks that no countdown is running.
							// Help wraps its text before the page opens.
							switch (menuActions[selectedSlot])
							{
								case 0:
								case 100:
									GameScreen.startMenu(1, true);
									break;
								case 1:
								case 101:
									enterScreen(1);
									return;
								case 5: // 存档
									if (UiRenderer.countdownActive)
									{
										UiRenderer.showMessage("不能存档", 3085102);
										return;
									}
									updateSaveLabel();
									break;
								case 7: // 帮助
									GameScreen.textBlocks = GameText.wrapText(GameText.helpText, 184);
									scrollPos = 0;
									// A help text of 10 lines gives 5 start positions (0 to 4)
									// with a 6-line window. At 5 lines or fewer, scrollMax is 1
									// and all lines are drawn.
									GameScreen.textScrollCount = GameScreen.textBlocks.length - 6 + 1;
									if (GameScreen.textScrollCount > 0)
									{
										scrollMax = (short) GameScreen.textScrollCount;
										scrollWindow = 6;
									}
									else
									{
										scrollMax = 1;
										scrollWindow = (short) GameScreen.textBlocks.length;
									}
									itemCursor = 0;
									break;
								default:
									break;
							}
							subState = 1;
							needsRedraw = true;
						}
						else if (GameScreen.consumeKey(0x4004))
						{
							if (--selectedSlot < 0) selectedSlot = menuActions.length - 1;
							needsRedraw = true;
						}
						else if (GameScreen.consumeKey(0x8100))
						{
							if (++selectedSlot > menuActions.length - 1) selectedSlot = 0;
							needsRedraw = true;
						}
						break;
					}
					// subState 1: the page of the chosen action handles input.
					switch (menuActions[selectedSlot])
					{
						case 5:
							// After a save attempt, only the 0x70020 keys are read. On the
							// direct-save screen (type 3) they close the whole menu; otherwise
							// they return to the action list.
							if (actionDone)
							{
								if (GameScreen.consumeKey(0x70020))
								{
									if (screenType == 3) reset();
									else subState = 0;
									needsRedraw = true;
								}
							}
							else if (GameScreen.consumeKey(0x30020))
							{
								// The slot is read first, and actionDone and saveSettings run
								// before the slot file is written.
								byte saveSlot = (byte) GameScreen.saveSlot;
								final boolean success;
								actionDone = true;
								GameScreen.saveSettings();
								// Slot 0 writes ws_l1 and slot 1 writes ws_l2, showing label 37 on
								// success and 38 on failure. Any other slot writes nothing but
								// still sets actionDone.
								switch (saveSlot)
								{
									case 0:
										success = GameScreen.saveSlotFile("ws_l1");
										saveLabel = success ? 37 : 38;
										break;
									case 1:
										success = GameScreen.saveSlotFile("ws_l2");
										saveLabel = success ? 37 : 38;
										break;
									default:
										break;
								}
								needsRedraw = true;
							}
							else if (GameScreen.consumeKey(0x40000))
							{
								if (screenType == 3) reset();
								else subState = 0;
								needsRedraw = true;
							}
							break;
						case 6: // 音量
							if (GameScreen.consumeKey(0x30020))
							{
								GameScreen.writeSettings();
								subState = 0;
								needsRedraw = true;
							}
							else if (GameScreen.consumeKey(0x2040))
							{
								// The volume level stays between 0 and 8, and the current track is
								// played again at each change.
								if (ResourceLoader.musicMode < 8)
								{
									ResourceLoader.musicMode++;
									ResourceLoader.playMusic(ResourceLoader.musicTrack);
								}
								needsRedraw = true;
							}
							else if (GameScreen.consumeKey(0x1010))
							{
								if (ResourceLoader.musicMode > 0)
								{
									ResourceLoader.musicMode--;
									ResourceLoader.playMusic(ResourceLoader.musicTrack);
								}
								needsRedraw = true;
							}
							break;
						case 7:
							if (GameScreen.pollInput(0x4004))
							{
								// Help scrolling keeps scrollPos between 0 and scrollMax - 1.
								if (scrollPos > 0) scrollPos--;
								needsRedraw = true;
							}
							else if (GameScreen.pollInput(0x8100))
							{
								if (scrollPos < scrollMax - 1) scrollPos++;
								needsRedraw = true;
							}
							else if (GameScreen.consumeKey(0x70020))
							{
								subState = 0;
								needsRedraw = true;
							}
							break;
						case 8:
							if (GameScreen.consumeKey(0x40000))
							{
								subState = 0;
								needsRedraw = true;
							}
							else if (GameScreen.consumeKey(0x30020))
							{
								// Action 8 confirms by entering scene 13; back returns to the
								// action list.
								GameScreen.enterScene((byte) 13);
							}
							break;
						default:
							break;
					}
					break;
				case 80: // 商店
				case 81:
				case 82:
				case 83:
				case 84:
				case 99:
				{
					// Shop list: back returns to the tab bar, or closes the single-tab shop (type
					// 4); confirm opens the buy popup.
					int screen = screenType;
					if (GameScreen.consumeKey(0x40000))
					{
						if (screen == 4)
						{
							reset();
							break;
						}
						subState = -1;
						selectedSlot = 0;
						scrollOffset = 0;
						rowIndex = 0;
						needsRedraw = true;
					}
					else if (GameScreen.consumeKey(0x30020))
					{
						// Stacks hold at most 99. The buy limit is what is left, so an item
						// already at 90 can be bought up to 9 more times.
						if (GameState.getItemCount(shopItems[selectedSlot][0]) == 99)
						{
							UiRenderer.showMessage("该物品已到上限", 0xff0000);
						}
						else
						{
							openPurchase((byte) 1, 99 - GameState.getItemCount(shopItems[selectedSlot][0]), shopItems[selectedSlot][0], shopItems[selectedSlot][1] * quantityMultiplier, false);
						}
						needsRedraw = true;
					}
					else if (GameScreen.consumeKey(0x4004))
					{
						// Moving up scrolls only when the cursor is on the top visible row and the
						// selection is not inside the last window. Selection and row both stop at
						// 0.
						if (selectedSlot <= shopCount - visibleRows && rowIndex == 0)
						{
							scrollOffset = scrollOffset - 1 < 0 ? 0 : scrollOffset - 1;
						}
						selectedSlot = selectedSlot - 1 < 0 ? 0 : selectedSlot - 1;
						rowIndex = rowIndex - 1 < 0 ? 0 : rowIndex - 1;
						needsRedraw = true;
					}
					else if (GameScreen.consumeKey(0x8100))
					{
						// Moving down scrolls only from the bottom visible row. With 6 rows and 4
						// visible, scrollOffset stops at 2 and the selection at 5.
						if (rowIndex == visibleRows - 1 && selectedSlot >= visibleRows - 1)
						{
							scrollOffset = scrollOffset + 1 > shopCount - 1 - (visibleRows - 1) ? scrollOffset : scrollOffset + 1;
						}
						selectedSlot = selectedSlot + 1 > shopCount - 1 ? selectedSlot : selectedSlot + 1;
						rowIndex = rowIndex + 1 > (shopCount < visibleRows ? shopCount
							: visibleRows) - 1 ? rowIndex : rowIndex + 1;
						needsRedraw = true;
					}
					break;
				}
				case 98: // 战斗中道具
				case 2: // 道具
				{
					int screen = screenType;
					// subState 0 moves through the five category cells and rebuilds the list each
					// time; the 0x32060 keys move focus into the list when it has rows.
					if (subState == 0)
					{
						if (GameScreen.consumeKey(0x40000))
						{
							subState = -1;
							selectedSlot = 0;
							itemCursor = 0;
							needsRedraw = true;
						}
						else if (GameScreen.consumeKey(0x4004))
						{
							int next;
							if (selectedSlot - 1 < 0)
							{
								next = iconIds.length - 1;
							}
							else
							{
								next = selectedSlot - 1;
							}
							selectedSlot = next;
							// The list is rebuilt right away, so the panel beside the column
							// previews the new category.
							filterByCategory(next, false);
							needsRedraw = true;
						}
						else if (GameScreen.consumeKey(0x8100))
						{
							int next;
							if (selectedSlot + 1 > iconIds.length - 1)
							{
								next = 0;
							}
							else
							{
								next = selectedSlot + 1;
							}
							selectedSlot = next;
							filterByCategory(next, false);
							needsRedraw = true;
						}
						else if (GameScreen.consumeKey(0x32060))
						{
							filterByCategory(selectedSlot, true);
							needsRedraw = true;
						}
					}
					if (subState == 1)
					{
						// Back from the list returns to the category column, or closes the menu
						// during battle use, where no category column exists.
						if (GameScreen.consumeKey(0x41010))
						{
							if (screen == 2)
							{
								reset();
							}
							else
							{
								subState = 0;
							}
							itemCursor = 0;
							rowIndex = 0;
							scrollOffset = 0;
							needsRedraw = true;
						}
						else if (GameScreen.consumeKey(0x30020))
						{
							switch (screen)
							{
								case 0:
									// On the main items page, consumables need a count above 0 and
									// offer 使用 and 丢弃. Other items offer 装备 and 丢弃, plus 鉴定 while
									// column 6 is 1 to 9.
									if (filteredItems[itemCursor][0] / 100 == 3)
									{
										if (filteredItems[itemCursor][3] > 0)
										{
											startSelection(new int[] { 13, 16 }, false);
										}
										else
										{
											UiRenderer.showMessage("请先购买", 0xff0000);
										}
									}
									else
									{
										startSelection(filteredItems[itemCursor][6] > 0 && filteredItems[itemCursor][6] < 10 ? new int[] { 14, 15, 16 } : new int[] { 14, 16 }, false);
									}
									break;
								case 1: // 出售: column 2 times 10 each, as the row shows
									openPurchase((byte) 2, filteredItems[itemCursor][3], filteredItems[itemCursor][0], filteredItems[itemCursor][2] * 10, false);
									break;
								case 2:
									// In battle, the chosen item index goes to the battle screen,
									// which rebuilds its portraits before the menu closes.
									if (filteredItems[itemCursor][3] > 0)
									{
										GameScreen.battle.selectItem(itemCursor);
										GameScreen.battle.buildPortraits();
										reset();
									}
									break;
								default:
									break;
							}
							needsRedraw = true;
						}
						else if (GameScreen.consumeKey(0x4004))
						{
							// List scrolling follows the same rules as the shop list, using
							// itemCursor and filteredCount.
							if (itemCursor <= filteredCount - visibleRows && rowIndex == 0)
							{
								scrollOffset = scrollOffset - 1 < 0 ? 0 : scrollOffset - 1;
							}
							itemCursor = itemCursor - 1 < 0 ? 0 : itemCursor - 1;
							rowIndex = rowIndex - 1 < 0 ? 0 : rowIndex - 1;
							needsRedraw = true;
						}
						else if (GameScreen.consumeKey(0x8100))
						{
							if (rowIndex == visibleRows - 1 && itemCursor >= visibleRows - 1)
							{
								scrollOffset = scrollOffset + 1 > filteredCount - 1 - (visibleRows - 1) ? scrollOffset : scrollOffset + 1;
							}
							itemCursor = itemCursor + 1 > filteredCount - 1 ? itemCursor : itemCursor + 1;
							// When the whole list fits, the visible row equals the item index, so
							// no scroll is needed.
							rowIndex = filteredCount < visibleRows ? itemCursor : rowIndex + 1 > visibleRows - 1 ? rowIndex : rowIndex + 1;
							needsRedraw = true;
						}
					}
					break;
				}

				case 14: // 装备
				{
					// subState 2 is the candidate list for the slot in itemCursor; scrollIndex is
					// the candidate row.
					if (subState == 2)
					{
						if (GameScreen.consumeKey(0x41010))
						{
							subState = 1;
							scrollIndex = 0;
							rowIndex = 0;
							scrollOffset = 0;
							needsRedraw = true;
						}
						else if (GameScreen.consumeKey(0x30020))
						{
							if (scrollIndex < filteredCount && filteredItems[scrollIndex][0] >= 0)
							{
								// Candidates above the hero's level are refused. On success the
								// candidates are rebuilt for the same slot, and an empty result
								// returns focus to the slot column.
								if (filteredItems[scrollIndex][2] > GameState.getLevel(memberIds[selectedSlot]))
								{
									UiRenderer.showMessage("等级不足", 0xff0000);
								}
								else
								{
									GameState.equipItem(memberIds[selectedSlot], scrollIndex);
									rowIndex = 0;
									scrollOffset = 0;
									scrollIndex = 0;
									filterEquipment(itemCursor, memberIds[selectedSlot], false);
									if (filteredCount == 0) subState = 1;
									UiRenderer.showMessage("装备成功", 3085102);
									baseStats = computeStats(GameState.equippedItems[memberIds[selectedSlot]][itemCursor]);
									itemStats = computeStats(filteredItems[scrollIndex]);
								}
							}
							needsRedraw = true;
						}
						else if (GameScreen.consumeKey(0x4004))
						{
							if (scrollIndex <= filteredCount - visibleRows && rowIndex == 0)
							{
								scrollOffset = scrollOffset - 1 < 0 ? 0 : scrollOffset - 1;
							}
							scrollIndex = scrollIndex - 1 < 0 ? 0 : scrollIndex - 1;
							rowIndex = rowIndex - 1 < 0 ? 0 : rowIndex - 1;
							// Moving keeps itemStats in step with the highlighted candidate, so
							// the stat comparison follows the cursor.
							if (scrollIndex < filteredCount && filteredItems[scrollIndex][0] >= 0)
							{
								itemStats = computeStats(filteredItems[scrollIndex]);
							}
							needsRedraw = true;
						}
						else if (GameScreen.consumeKey(0x8100))
						{
							if (rowIndex == visibleRows - 1 && scrollIndex >= visibleRows - 1)
							{
								scrollOffset = scrollOffset + 1 > filteredCount - 1 - (visibleRows - 1) ? scrollOffset : scrollOffset + 1;
							}
							scrollIndex = scrollIndex + 1 > filteredCount - 1 ? scrollIndex : scrollIndex + 1;
							rowIndex = filteredCount < visibleRows ? scrollIndex : rowIndex + 1 > visibleRows - 1 ? rowIndex : rowIndex + 1;
							if (scrollIndex < filteredCount && filteredItems[scrollIndex][0] >= 0)
							{
								itemStats = computeStats(filteredItems[scrollIndex]);
							}
							needsRedraw = true;
						}
					}
					else if (subState == 0)
					{
						handleHeroSwitch();
						// On the hero row, confirm (0x38120) moves focus to the slot column after
						// the hero switch keys are checked.
						if (GameScreen.consumeKey(0x38120))
						{
							subState = 1;
							filterEquipment(itemCursor, memberIds[selectedSlot], false);
							needsRedraw = true;
						}
					}
					else if (subState == 1)
					{
						// In the slot column, 0x32060 opens the candidate list when the slot has
						// any; up and down wrap over slots 0 to 2 and refilter for each.
						if (GameScreen.consumeKey(0x32060))
						{
							filterEquipment(itemCursor, memberIds[selectedSlot], true);
							needsRedraw = true;
						}
						else if (GameScreen.consumeKey(0x4004))
						{
							int next;
							if (itemCursor - 1 < 0)
							{
								next = 2;
							}
							else
							{
								next = itemCursor - 1;
							}
							itemCursor = next;
							filterEquipment(next, memberIds[selectedSlot], false);
							needsRedraw = true;
						}
						else if (GameScreen.consumeKey(0x8100))
						{
							int next;
							if (itemCursor + 1 > 2)
							{
								next = 0;
							}
							else
							{
								next = itemCursor + 1;
							}
							itemCursor = next;
							filterEquipment(next, memberIds[selectedSlot], false);
							needsRedraw = true;
						}
						else if (GameScreen.consumeKey(0x40000))
						{
							itemCursor = 0;
							subState = 0;
							needsRedraw = true;
						}
					}
				}
				break;

				case 87: // 修仙
				{
					// Cultivation page: subState 0 chooses a hero and a target realm, and subState
					// 1 shows the cost message and confirms.
					if (subState == 0)
					{
						if (GameScreen.consumeKey(0x40000))
						{
							subState = -1;
							cultivationTarget = 0;
							scrollOffset = 0;
							selectedSlot = 0;
							// Leaving refills messageLines with the top-realm text that this page
							// draws once a hero reaches the last realm.
							buildMessage(-1);
						}
						else if (GameScreen.consumeKey(0x20000) || GameScreen.consumeKey(0x10020))
						{
							// A hero at realm 9 cannot go higher, so confirm is ignored; otherwise
							// the cost message for the target is built.
							if (cultivationLevels[memberIds[selectedSlot]] != 9)
							{
								buildMessage(cultivationTarget + 1);
								subState = 1;
							}
						}
						else if (GameScreen.consumeKey(0x1010))
						{
							if (--selectedSlot < 0) selectedSlot = memberCount - 1;
							placePortrait(selectedSlot, TileMap.getScrollX() + 86 + 20, TileMap.getScrollY() + 161 - 4 + 50);
							// After a hero switch, the target starts at the realm above that
							// hero's current one and the list scrolls back to the top.
							cultivationTarget = cultivationLevels[memberIds[selectedSlot]] + 1;
							scrollOffset = 0;
							buildMessage(-1);
						}
						else if (GameScreen.consumeKey(0x2040))
						{
							if (++selectedSlot > memberCount - 1) selectedSlot = 0;
							placePortrait(selectedSlot, TileMap.getScrollX() + 86 + 20, TileMap.getScrollY() + 161 - 4 + 50);
							cultivationTarget = cultivationLevels[memberIds[selectedSlot]] + 1;
							scrollOffset = 0;
							buildMessage(-1);
						}
						else if (GameScreen.consumeKey(0x4004))
						{
							// The target cannot go below the realm above the current one.
							if (--cultivationTarget < cultivationLevels[memberIds[selectedSlot]] + 1)
							{
								cultivationTarget = cultivationLevels[memberIds[selectedSlot]] + 1;
							}
							else if (cultivationTarget < cultivationIcons.length - visibleRows
								&& cultivationTarget - scrollOffset == cultivationLevels[memberIds[selectedSlot]] - 1 + 1)
							{
								// When the target moves above the first visible row, the list
								// scrolls back one row.
								scrollOffset--;
							}
						}
						else if (GameScreen.consumeKey(0x8100))
						{
							// The target stops at the last realm, 9; moving past the bottom
							// visible row scrolls the list by one.
							if (++cultivationTarget > cultivationIcons.length - 1)
							{
								cultivationTarget = cultivationIcons.length - 1;
							}
							else if (cultivationTarget > visibleRows - 1 + cultivationLevels[memberIds[selectedSlot]] + 1
								&& cultivationTarget - scrollOffset == visibleRows + cultivationLevels[memberIds[selectedSlot]] + 1)
							{
								scrollOffset++;
							}
						}
					}
					else if (subState == 1)
					{
						if (GameScreen.consumeKey(0x20000) || GameScreen.consumeKey(0x10020))
						{
							// The current realm must be at least target - 1. The cost is
							// cultivationCosts[target] crystals, and gains are multiplied by
							// target + 1, so target 2 costs 30 and adds 90 to stat 0.
							if (cultivationLevels[memberIds[selectedSlot]] < cultivationTarget - 1)
							{
								UiRenderer.showMessage("未达到修仙级别", 0xff0000);
							}
							else
							{
								if (cultivationCosts[cultivationTarget] <= GameState.getCrystals())
								{
									GameState.addCrystals(-cultivationCosts[cultivationTarget]);
									// Gains are applied before computeStats, so the new base
									// values are included when derived stats are rebuilt.
									applyRealmGain(memberIds[selectedSlot], cultivationTarget + 1, 1);
									GameState.computeStats(memberIds[selectedSlot]);
									cultivationLevels[memberIds[selectedSlot]] = cultivationTarget;
									cultivationTarget++;
									UiRenderer.showMessage("升级成功", 0xff0000);
								}
								else
								{
									UiRenderer.showMessage("历练不足", 0xff0000);
								}
							}
						}
						else if (GameScreen.consumeKey(0x40000))
						{
							subState = 0;
						}
					}
				}
				break;
				case 114: // 法宝
				{
					// Back returns to the tab bar, resetting the description scroll and setting
					// selectedSlot back to the selected hero.
					if (GameScreen.consumeKey(0x40000))
					{
						scrollPixel = 0;
						scrollTicks = 0;
						selectedSlot = GameState.selectedHero;
						subState = -1;
					}
					else if (GameScreen.consumeKey(0x30020))
					{
						// A type not yet obtained cannot be moved or upgraded; otherwise the
						// option list opens with 装备 and 升级 in treasure mode.
						if (equipLevels[selectedSlot] == 0)
						{
							UiRenderer.showMessage("尚未获得", 3085102);
						}
						else
						{
							startSelection(new int[] { 14, 123 }, false);
							treasureFlow = true;
						}
						needsRedraw = true;
						break;
					}
					else if (GameScreen.consumeKey(0x1010))
					{
						scrollPixel = 0;
						scrollTicks = 0;
						// Left raises the type and right lowers it, both wrapping over 0 to 3,
						// which turns the grid around the bottom cell.
						if (++selectedSlot >= 4) selectedSlot = 0;
					}
					else if (GameScreen.consumeKey(0x2040))
					{
						scrollPixel = 0;
						scrollTicks = 0;
						if (--selectedSlot < 0) selectedSlot = 3;
					}
					else
					{
						break;
					}
					// includeAlt false leaves treasureColumns unchanged; it only needs rebuilding
					// when equipLevels changes.
					descLines = buildDescription(selectedSlot, equipLevels[selectedSlot], false);
					updateEquipStatus(selectedSlot);
					needsRedraw = true;
				}
				break;
				default:
					break;
			}
		}
	}

	/** 法宝图标 */
	private static void drawSlotIcon(GameGraphics g, int index, int x, int y)
	{
		// itemSheet is a grid of 16-pixel cells, six per row; icon 3 comes from (48, 0) and icon 7
		// from (16, 16). The icon is centred on (x, y).
		UiRenderer.drawImageAt(g, itemSheet, index % 6 << 4, index / 6 << 4, 16, 16, 0, x - 8, y - 8);
	}

	/** 绘制数值, mode 决定附加的符号图形 */
	public static void renderValue(GameGraphics g, int value, int x, int y, int mode)
	{
		// Mode 1 adds a prefix glyph, 2 a suffix glyph, 3 both, 4 another prefix, and 5
		// right-aligns the number with the coin icon. Other modes draw the bare number, 2 pixels
		// below y.
		int drawY = y + 2;
		switch (mode)
		{
			case 1:
			{
				UiRenderer.drawImageAt(g, ResourceLoader.images[2], 77, 0, 7, 9, 0, x, drawY);
				UiRenderer.drawNumber(g, value, x + 7, drawY, 2, 2, 0);
				break;
			}
			case 2:
			{
				// The suffix is placed from the digit count drawNumber returns, 6 pixels per
				// digit; value 125 puts it at x + 19.
				int digits = UiRenderer.drawNumber(g, value, x, drawY, 2, 2, 0);
				UiRenderer.drawImageAt(g, ResourceLoader.images[2], 84, 0, 7, 9, 0, x + 1 + digits * 6, drawY);
				break;
			}
			case 3:
			{
				UiRenderer.drawImageAt(g, ResourceLoader.images[2], 77, 0, 7, 9, 0, x, drawY);
				int digits = UiRenderer.drawNumber(g, value, x + 6, drawY, 2, 2, 0);
				UiRenderer.drawImageAt(g, ResourceLoader.images[2], 84, 0, 7, 9, 0, x + 7 + digits * 6, drawY);
				break;
			}
			case 4:
			{
				UiRenderer.drawImageAt(g, ResourceLoader.images[2], 91, 0, 7, 9, 0, x, drawY);
				UiRenderer.drawNumber(g, value, x + 7, drawY, 2, 2, 0);
				break;
			}
			case 5:
			{
				// Mode 5 ends the number 24 pixels left of x and puts the coin icon just before
				// it.
				UiRenderer.drawNumber(g, value, x - 24, drawY, 2, 2, 20);
				UiRenderer.drawImage(g, ResourceLoader.imageMon, 0, x - 24 - 5, drawY - 1, 24);
				break;
			}
			default:
			{
				UiRenderer.drawNumber(g, value, x, drawY, 2, 2, 0);
				break;
			}
		}
	}

	/**
	 * Sets all four types back to level 0 and every unit to label 54 with no type. treasureColumns
	 * stays as it was until the next buildDescription(..., true).
	 */
	public static void resetEquipLevels()
	{
		for (int i = 0; i < 4; i++)
			equipLevels[i] = 0;
		for (int i = 0; i < 3; i++)
		{
			equipSlots[i][0] = 54;
			equipSlots[i][1] = -1;
		}
	}

	/** 法宝界面 */
	private static void renderTreasure(GameGraphics g)
	{
		// Shows coins and crystals at the top, the four-cell grid, then the scrolling description
		// with equipStatusText after the first line's title.
		drawFrame(g, true, true);
		UiRenderer.paintPanel(g, 101, 322, 79, 20, 1);
		UiRenderer.paintPanel(g, 180, 322, 79, 20, 1);
		UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[88], 182, 324, 15526577, 20);
		UiRenderer.drawImage(g, ResourceLoader.imageMon, 0, 103, 324, 0);
		// Treasure rows in the sheet are 25 pixels high and one column per level band.
		UiRenderer.drawNumber(g, GameState.getCoins(), 124, 334, 2, 2, 36);
		renderValue(g, GameState.getCrystals(), 216, 324, 0);
		for (int i = 0; i < 4; i++)
		{
			// The grid is rotated so the selected type always sits at gridOffsets[0], the bottom
			// cell, where the cursor is drawn. The sheet row is the type * 25 and the column comes
			// from treasureColumns. For example, with selectedSlot 2, type 2 is drawn at the bottom, 3
			// on the right, 0 at the top and 1 on the left.
			UiRenderer.drawImageAt(g, treasureSheet, treasureColumns[(selectedSlot + i) % 4] * 25, (selectedSlot + i) % 4 * 25, 25, 25, 0, gridOffsets[i][0] + 142, gridOffsets[i][1] + 161);
		}
		UiRenderer.paintPanel(g, 86, 239, 188, 80, 1);
		UiRenderer.setClip(g, 86, 242, 188, 74);
		// Description text is clipped to a 74-pixel window, and scrollPixel moves every line up
		// together.
		UiRenderer.drawText(g, equipStatusText, GameText.cjkCharWidth * 3 + 91 + 5, 244 - scrollPixel, 20, 15526577);
		for (int i = 0; i < descLines.length; i++)
		{
			UiRenderer.drawText(g, descLines[i], 91, GameText.fontHeight * i + 244 - scrollPixel, 20, i == 0 ? 16711680 : 15526577);
		}
		if (subState == 0)
		{
			// 描述超出区域时滚动
			if (descLines.length * GameText.fontHeight > 75)
			{
				// Scrolling starts only when the text is taller than 75 pixels (for example, five
				// lines at 16 pixels) and after 10 frames of ticks. It then moves one pixel per
				// frame.
				if (++scrollTicks > 10) scrollPixel++;
				// Once the text has fully scrolled out of the top, it restarts 75 pixels below, so
				// it scrolls in again from the bottom of the window.
				if (descLines.length * GameText.fontHeight - scrollPixel <= 0) scrollPixel = -75;
			}
			// The cursor sits on grid cell 0, where the selected type is always drawn.
			drawIfIdle(g, gridOffsets[0][0] + 140, gridOffsets[0][1] + 159, 29, 29, -1);
		}
	}

	/** 数量选择弹窗 */
	private static void renderPurchase(GameGraphics g)
	{
		// Quantity popup: title by action, the quantity with arrows when more than one can be
		// chosen, and a total price box for buying and selling.
		if (purchaseMode)
		{
			UiRenderer.paintStyledButton(g, 86, 161, 188, 72, 0);
			UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[purchaseIcons[purchaseAction]], 180, 168, 3085102, 24);
			UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[42], 180, 168, 3085102, 20);
			UiRenderer.drawNumber(g, purchaseQty, 180, 189, 2, 2, 17);
			if (purchaseMaxQty > 1)
			{
				UiRenderer.paintArrows(g, 160, 186, 40, animFrame >> 3, false);
			}
			if (purchaseAction != 0)
			{
				renderPriceBox(g, 204, purchasePrice * purchaseQty);
			}
		}
	}

	/**
	 * Popup modes are drawn in the same priority order that update checks them.
	 */
	private static void renderPopup(GameGraphics g)
	{
		if (!popupOpen)
		{
			return;
		}
		if (appraiseMode)
		{
			UiRenderer.paintStyledButton(g, 86, 161, 188, 72, 0);
			UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[52], 180, 171, 3085102, 17);
			renderPriceBox(g, 189, filteredItems[itemCursor][2] * 20);
			UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[53], 180, 216, 255, 17);
		}
		else if (appraiseEquipMode)
		{
			UiRenderer.paintStyledButton(g, 86, 161, 188, 72, 0);
			UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[52], 180, 171, 3085102, 17);
			renderPriceBox(g, 189, filteredItems[scrollIndex][2] * 20);
			UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[53], 180, 216, 255, 17);
		}
		else if (selectingTarget)
		{
			// 选择目标角色
			UiRenderer.paintStyledButton(g, 140, 200 - (selectionCount * 12 + 10), 80, selectionCount * 24 + 16, 2);
			for (int i = 0; i < selectionCount; i++)
			{
				renderOption(g, 150, 200 - selectionCount * 12 + i * 24, 60, GameState.sequenceIds[selectionList[i]], selectionIndex == i);
			}
			UiRenderer.paintFrame(g, 146, 200 - selectionCount * 12 + selectionIndex * 24 - 4, 68, 28, -(animFrame >> 3));
			if (!treasureFlow)
			{
				// For bag items, a preview of the effect on the highlighted target is drawn in the
				// info panel under the list.
				int current = itemCursor;
				int textY = (visibleRows - 1) * 24 + 166 + 5;
				short itemId = filteredItems[current][0];
				if (itemId >= 0)
				{
					if (itemId / 100 == 3)
					{
						UiRenderer.drawGlyphs(g, GameState.itemDataRaw[itemId / 100][itemId % 100], 127, textY, 15526577, 0);
						short hp = GameState.currentStats[memberIds[selectionIndex]][2];
						// Targets whose stat 2 is 0 or less get glyph 58 instead of a preview,
						// unless the effect is 12.
						if (hp <= 0 && filteredItems[current][4] != 12)
						{
							textY += 14;
							UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[58], 127, textY, 16711680, 0);
							return;
						}
						short mp = GameState.currentStats[memberIds[selectionIndex]][3];
						short maxHp = GameState.maxStats[memberIds[selectionIndex]][2];
						short maxMp = GameState.maxStats[memberIds[selectionIndex]][3];
						UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[56], 127, textY + 14, 15526577, 0);
						switch (filteredItems[current][4])
						{
							case 10:
							{
								UiRenderer.paintProgressBar(g, 151, textY + 14, memberIds[selectionIndex], hp, 70, 0);
								// Effects 10 and 11 restore a percent of the maximum. With stat 2
								// at 50, value 30 and maximum 200, the second bar shows 50 + 60 =
								// 110.
								int after = hp + filteredItems[current][5] * maxHp / 100;
								UiRenderer.paintProgressBar(g, 151, textY + 42, memberIds[selectionIndex], after, 70, 0);
								break;
							}
							case 11:
							{
								UiRenderer.paintProgressBar(g, 151, textY + 14, memberIds[selectionIndex], mp, 70, 1);
								int after = mp + filteredItems[current][5] * maxMp / 100;
								UiRenderer.paintProgressBar(g, 151, textY + 42, memberIds[selectionIndex], after, 70, 1);
								break;
							}
							case 12:
								UiRenderer.paintProgressBar(g, 151, textY + 14, memberIds[selectionIndex], hp, 70, 0);
								// Effect 12 previews the unit at full stat 2.
								UiRenderer.paintProgressBar(g, 163, textY + 42, memberIds[selectionIndex], maxHp, 70, 0);
								break;
							default:
								break;
						}
						textY += 42;
						UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[57], 127, textY, 15526577, 0);
						return;
					}
					UiRenderer.drawGlyphs(g, GameState.itemDataRaw[itemId / 100][itemId % 100], 127, textY, 3085102, 0);
					UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[18], 190, textY, 15526577, 20);
					renderValue(g, filteredItems[current][2], 238, textY, 0);
					UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[55], 127, textY + 14, 15526577, 0);
					renderStatDiffs(g, itemId, 127, textY + 28, 28);
				}
			}
		}
		else if (upgradeMode)
		{
			// Upgrade view: the current description (升级前) above, the next level's text (升级后)
			// below, each box scrolling on its own once taller than 75 pixels.
			UiRenderer.paintButton(g, 86, 159, 188, 80, 0);
			UiRenderer.setClip(g, 86, 162, 188, 74);
			for (int i = 0; i < descLines.length; i++)
			{
				UiRenderer.drawText(g, descLines[i], 91, GameText.fontHeight * i + 164 - descScroll, 20, i == 0 ? 16711680 : 3085102);
			}
			UiRenderer.drawText(g, "升级前", GameText.cjkCharWidth * 3 + 91, 164 - descScroll, 20, 3085102);
			// Each box restarts at -75 after scrolling out, the same way as the treasure page
			// description.
			if (descLines.length * GameText.fontHeight > 75)
			{
				if (++scrollTickA > 15) descScroll++;
				if (descLines.length * GameText.fontHeight - descScroll <= 0) descScroll = -75;
			}
			UiRenderer.paintButton(g, 86, 241, 188, 80, 0);
			UiRenderer.setClip(g, 86, 244, 188, 74);
			for (int i = 0; i < altDescLines.length; i++)
			{
				UiRenderer.drawText(g, altDescLines[i], 91, GameText.fontHeight * i + 246 - scrollOffsetB, 20, i == 0 ? 16711680 : 3085102);
			}
			UiRenderer.drawText(g, "升级后", GameText.cjkCharWidth * 3 + 91, 246 - scrollOffsetB, 20, 3085102);
			if (altDescLines.length * GameText.fontHeight > 75)
			{
				if (++scrollTickB > 15) scrollOffsetB++;
				if (altDescLines.length * GameText.fontHeight - scrollOffsetB <= 0) scrollOffsetB = -75;
			}
			if (confirmStage)
			{
				// The confirm overlay shows the cost at the current level, labelled as coins or
				// crystals by the same type split the payment code uses.
				UiRenderer.paintButton(g, 76, 240 - (GameText.fontHeight + 10), 208, (GameText.fontHeight + 10) * 2, 0);
				if (selectedSlot != 0 && selectedSlot != 1)
				{
					UiRenderer.drawText(g, "需" + upgradeCosts[selectedSlot][equipLevels[selectedSlot]] + "金钱", 180, 240, 33, 16711680);
				}
				else
				{
					UiRenderer.drawText(g, "需" + upgradeCosts[selectedSlot][equipLevels[selectedSlot]] + "历练", 180, 240, 33, 16711680);
				}
				UiRenderer.drawText(g, "是否升级？", 180, 240, 17, 3085102);
			}
		}
		else if (equipMode)
		{
			UiRenderer.paintButton(g, 86, 159, 188, 80, 0);
			UiRenderer.setClip(g, 86, 162, 188, 74);
			for (int i = 0; i < altDescLines.length; i++)
			{
				UiRenderer.drawText(g, altDescLines[i], 91, GameText.fontHeight * i + 164 - descScroll, 20, i == 0 ? 16711680 : 3085102);
			}
			UiRenderer.drawText(g, "当前装备", GameText.cjkCharWidth * 3 + 91, 164 - descScroll, 20, 3085102);
			if (altDescLines.length * GameText.fontHeight > 75)
			{
				if (++scrollTickA > 15) descScroll++;
				if (altDescLines.length * GameText.fontHeight - descScroll <= 0) descScroll = -75;
			}
			UiRenderer.paintButton(g, 86, 241, 188, 80, 0);
			UiRenderer.setClip(g, 86, 244, 188, 74);
			for (int i = 0; i < descLines.length; i++)
			{
				UiRenderer.drawText(g, descLines[i], 91, GameText.fontHeight * i + 246 - scrollOffsetB, 20, i == 0 ? 16711680 : 3085102);
			}
			UiRenderer.drawText(g, "替换装备", GameText.cjkCharWidth * 3 + 91, 246 - scrollOffsetB, 20, 3085102);
			if (descLines.length * GameText.fontHeight > 75)
			{
				if (++scrollTickB > 15) scrollOffsetB++;
				if (descLines.length * GameText.fontHeight - scrollOffsetB <= 0) scrollOffsetB = -75;
			}
			if (confirmStage)
			{
				UiRenderer.paintButton(g, 76, 220, 208, 40, 0);
				UiRenderer.drawText(g, "是否替换？", 180, 240 - GameText.halfFontHeight, 17, 3085102);
			}
		}
		else
		{
			// 操作选项列表
			UiRenderer.paintStyledButton(g, 150, 205 - (selectionCount * 12 + 10), 60, selectionCount * 24 + 16, 2);
			// Option list centred on y 205; each option's glyph label is its option code.
			for (int i = 0; i < selectionCount; i++)
			{
				renderOption(g, 160, 205 - selectionCount * 12 + i * 24, 40, selectionList[i], selectionIndex == i);
			}
			UiRenderer.paintFrame(g, 156, 205 - selectionCount * 12 + selectionIndex * 24 - 4, 48, 28, -(animFrame >> 3));
		}
	}

	/**
	 * Footer coin box at the bottom of the shop and items pages.
	 */
	private static void renderFooter(GameGraphics g)
	{
		UiRenderer.paintPanel(g, 140, 320, 80, 20, 1);
		UiRenderer.drawImage(g, ResourceLoader.imageMon, 0, 150, 324, 0);
		UiRenderer.drawNumber(g, GameState.getCoins(), 190, 334, 2, 2, 16 + 16 + 1);
	}

	/** 左右切换当前角色 */
	private static void handleHeroSwitch()
	{
		// Back returns to the tab bar with the first hero. Left and right cycle selectedSlot over
		// memberCount entries and place that portrait; other keys change nothing.
		if (GameScreen.consumeKey(0x40000))
		{
			subState = -1;
			selectedSlot = 0;
		}
		else if (GameScreen.consumeKey(0x1010))
		{
			if (--selectedSlot < 0) selectedSlot = memberCount - 1;
			placePortrait(selectedSlot, TileMap.getScrollX() + 76 + 19 + 20,
				TileMap.getScrollY() + 161 - 4 + 50);
			needsRedraw = true;
			return;
		}
		else if (GameScreen.consumeKey(0x2040))
		{
			if (++selectedSlot > memberCount - 1) selectedSlot = 0;
		}
		else return;
		placePortrait(selectedSlot, TileMap.getScrollX() + 76 + 19 + 20,
			TileMap.getScrollY() + 161 - 4 + 50);
		needsRedraw = true;
	}

	private static void filterShop(int tab)
	{
		// shopCount restarts at 0, and rows keep their order in bonusTable.
		shopCount = 0;
		// A shop tab lists table rows whose id / 100 equals the tab, so tab 2 shows ids 200 to
		// 299. Rows are copied into shopItems.
		for (int i = 0; i < GameState.bonusRows; i++)
			if (GameState.bonusTable[i][0] / 100 == tab)
			{
				System.arraycopy(GameState.bonusTable[i], 0, shopItems[shopCount], 0, GameState.bonusTable[i].length);
				shopCount++;
			}
	}

	private static void updateEquipStatus(int idx)
	{
		// Level 0 leaves the text empty. Otherwise it reads 已装备 when any unit's type column equals
		// idx, and 未装备 when none does.
		if (equipLevels[idx] != 0)
		{
			for (int i = 0; i < 3; i++)
				if (equipSlots[i][1] == idx)
				{
					equipStatusText = "已装备";
					return;
				}
				else equipStatusText = "未装备";
		}
		else equipStatusText = "";
	}

	/**
	 * Bubble sort by id over the first filteredCount rows. It swaps row references instead of
	 * copying values, and keeps equal ids in their current order.
	 */
	private static void sortFiltered()
	{
		short[][] temp = new short[100][15];
		for (int i = 0; i < filteredCount - 1; i++)
			for (int j = 0; j < filteredCount - 1 - i; j++)
				if (filteredItems[j + 1][0] < filteredItems[j][0])
				{
					temp[j] = filteredItems[j];
					filteredItems[j] = filteredItems[j + 1];
					filteredItems[j + 1] = temp[j];
				}
	}

	private static void buildMessage(int level)
	{
		// -1 builds the top-realm message, wrapped to 168 pixels. Any other value is the gain
		// multiplier, and the text lists the gains, the required realm and the cost, wrapped to
		// 188.
		if (level == -1)
		{
			messageText = "$恭喜您！$" + GameState.nameList[memberIds[selectedSlot]] + "已经修炼到最高境界。";
			messageLines = GameText.wrapText(messageText, 168);
			messageLineCount = messageLines.length;
		}
		else
		{
			// Target 0 needs no previous realm. Otherwise the required realm is the name one below
			// the target, so target 3 asks for realmNames[2].
			if (cultivationTarget == 0)
			{
				messageText = "$需修仙级别:无$生命+" + realmStatGains[2] * level + ",魔力+" + realmStatGains[3] * level + ",攻击+" + realmStatGains[0] * level + ",防御+" + realmStatGains[1] * level + ",速度+" + realmStatGains[5] * level + ".升级需" + cultivationCosts[cultivationTarget] + "个精魄,是否升级?";
			}
			else
			{
				messageText = "$需修仙级别:" + realmNames[cultivationTarget - 1] + "$生命+" + realmStatGains[2] * level + ",魔力+" + realmStatGains[3] * level + ",攻击+" + realmStatGains[0] * level + ",防御+" + realmStatGains[1] * level + ",速度+" + realmStatGains[5] * level + ".升级需" + cultivationCosts[cultivationTarget] + "个精魄,是否升级?";
			}
			// The gains shown use the same multiplier as applyRealmGain, so level 3 reads 生命+180
			// and 攻击+90.
			messageLines = GameText.wrapText(messageText, 188);
			messageLineCount = messageLines.length;
		}
	}

	/**
	 * Stats 4, 6, 8 and 9 use the suffixed renderValue mode 2, and all others mode 0.
	 * getBonusMode makes the same split as modes 3 and 1.
	 */
	private static int getStatMode(int statType)
	{
		int mode;
		switch (statType)
		{
			case 4:
			case 6:
			case 8:
			case 9:
				mode = 2;
				break;
			default:
				mode = 0;
				break;
		}
		return mode;
	}
}
