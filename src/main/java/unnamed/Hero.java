package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The player's squad plus the state kept between fights: a 1-based array of stored monsters,
 * items, gold, badge bits and collected bits.
 */
public final class Hero extends Squad {

	// the maximum number of captured monsters
	private static final int MAX_CAPTURED = 40;
	// the maximum number of appearing monsters per battle
	private static final int MAX_PER_FIGHT = 4;

	// captured monster data
	public byte[] slotIds = new byte[MAX_CAPTURED];
	/**
	 * All six slot arrays are indexed by monster id - 1; a zero in slotIds marks the slot as
	 * empty.
	 */
	public byte[] slotLevels = new byte[MAX_CAPTURED];
	public byte[] slotStates = new byte[MAX_CAPTURED];
	public byte[] slotFlags = new byte[MAX_CAPTURED];
	public int[] slotValues = new int[MAX_CAPTURED];
	public int[] slotCounters = new int[MAX_CAPTURED];

	// gold coins
	public int gold;
	// badges won, one bit each
	public byte badges;
	// which monsters have been captured (knows of)
	public byte collectedFlags;
	// item list
	public byte[] itemCounts = new byte[18];

	// whether the party is capable of capturing
	public boolean canCapture;

	public Sprite saveHelper;
	public int facing;
	private byte menuMode;
	// whether the item list has any entry
	private boolean hasItems;
	public SelectionList inventoryMenu;
	private byte menuSize;
	private byte subMenuSize;
	public short menuPage;
	private short menuCursor;
	public boolean actionBusy;
	public boolean started;

	public Hero(GameCanvas game)
	{
		super(game);
		reset();
		saveHelper = new Sprite(game);
	}

	/**
	 * Reset player members to a programmed default.
	 */
	public final void reset()
	{
		super.reset();

		facing = 0;
		gold = 100;
		badges = 0;
		collectedFlags = 0;

		for (int i = 0; i < 18; i++) {
			itemCounts[i] = 0;
		}

		for (int i = 0; i < MAX_CAPTURED; i++) {
			slotIds[i] = 0;
			slotLevels[i] = 0;
			slotStates[i] = 0;
			slotFlags[i] = 0;
			slotValues[i] = 0;
			slotCounters[i] = 0;
		}
	}

	/**
	 * Reset the player and begin a fight.
	 *
	 * @param	flag
	 * @return	always true
	 */
	public final boolean startTurn(boolean flag, int type)
	{
		// The reset runs first, so begin() always starts from the default gold, items and slots.
		reset();
		begin(flag, type);
		return true;
	}

	public final void loadImages()
	{
		GameCanvas.loadImage(20, 79);
		GameCanvas.loadImage(21, 80);
		GameCanvas.loadImage(38, image);
		GameCanvas.loadImage(39, image + 1);

		// Only the two images that begin() can choose get a matching slot-22 picture.
		if (image == 84) {
			GameCanvas.loadImage(22, 81);
		}
		if (image == 86) {
			GameCanvas.loadImage(22, 82);
		}

		GameCanvas.images[40] = context.loadPng(83, element);

		if (currentIndex != -1) {
			if (children[currentIndex] != null) {
				// Cleared before the active member loads its images, as in the other places that
				// switch members.
				counterable = false;
				children[currentIndex].loadImages();
			}
		}
	}

	/**
	 * Slots 20 and 21 are not cleared here, so they stay loaded after a release.
	 */
	public final void releaseImages()
	{
		GameCanvas.clearImage(38);
		GameCanvas.clearImage(39);
		GameCanvas.clearImage(40);
		GameCanvas.clearImage(22);

		if (currentIndex != -1) {
			children[currentIndex].releaseImages();
		}
	}

	/**
	 * Draw the player without an extra offset.
	 */
	public final void onTick()
	{
		drawAt(0, 0);
	}

	/**
	 * Draw the player, its effects and status icons at an offset.
	 *
	 * @param	u
	 * @param	v
	 */
	public final void drawAt(int u, int v)
	{
		// The player's drawn origin is shifted left by progress; lastTurn and lastRound record
		// where it ended up.
		u -= progress;

		if (currentIndex != -1) {
			children[currentIndex].onTick();
		}

		lastTurn = u;
		lastRound = 80 + v;

		// Facing 0 draws image slot 38 and any other value draws slot 39, matching the pair loaded
		// in loadImages.
		if (showing) {
			if (facing == 0) {
				GameCanvas.drawFullImage(GameCanvas.screen, GameCanvas.images[38],
					u, 80 + v);
			}
			else {
				GameCanvas.drawFullImage(GameCanvas.screen, GameCanvas.images[39],
					u, 80 + v);
			}

			GameCanvas.drawFullImage(GameCanvas.screen, GameCanvas.images[40], u + 6, 90 + v);
		}

		drawEffect(u + 30, 130 + v);
		drawStatusIcons(u + 45, 65 + v);
	}

	/**
	 * Set up the player for a fight and move the squad into the saved slots.
	 *
	 * @param	flag
	 * @param	type
	 */
	public final void begin(boolean flag, int type)
	{
		badges = 0;

		// 84 and 86 are the only values of image that loadImages has extra handling for.
		if (flag) {
			this.image = 84;
		}
		else {
			this.image = 86;
		}

		started = true;
		element = (byte) type;

		// The count is read once because copySlot removes a child each pass; index 0 is always
		// taken, so every member is moved.
		int count = super.childCount;
		for (int i = 0; i < count; i++) {
			copySlot(childAt(0).id, 0);
		}
	}

	/**
	 * Draw the gold frame below the player.
	 *
	 * @param	image
	 */
	public final void drawFrame(Image image)
	{
		GameCanvas.drawImageAt(image, 0, 172);
		drawNumber(gold, 102, 178);
	}

	/**
	 * Draw the player's name, class, and status effects.
	 */
	public final void drawStatus()
	{
		GameCanvas.screen.setColor(0x000000);

		GameCanvas.drawTextLeft("\u7f57\u8fbe" + " Lv" + level, 119, 14);
		GameCanvas.drawTextLeft("\u5c5e\u6027" + context.world.elements[element - 1], 119, 30);

		String status = "HP" + super.hp + "MP" + super.maxGauge;
		GameCanvas.drawTextLeft(status, 119, 46);

		status = "\u653b\u51fb" + attack;
		GameCanvas.drawTextLeft(status, 119, 62);

		status = " \u56de\u907f" + super.speed;
		GameCanvas.drawTextLeft(status, 119, 78);

		status = "\u9b54\u529b" + magic;
		GameCanvas.drawTextLeft(status, 119, 94);

		status = " \u9632\u5fa1" + defense;
		GameCanvas.drawTextLeft(status, 119, 110);

		status = "\u7ecf\u9a8c " + exp + "/";
		if (expToNextLevel() != -1) {
			status += expToNextLevel();
		}
		else {
			status += "----";
		}
		GameCanvas.drawTextLeft(status, 119, 126);

		// One bit per badge, bits 0 to 3, drawn 20 pixels apart.
		if ((badges & 0x01) != 0) {
			GameCanvas.drawSpriteAt(32, 133, 142);
		}

		if ((badges & 0x02) != 0) {
			GameCanvas.drawSpriteAt(33, 153, 142);
		}

		if ((badges & 0x04) != 0) {
			GameCanvas.drawSpriteAt(34, 173, 142);
		}

		if ((badges & 0x08) != 0) {
			GameCanvas.drawSpriteAt(35, 193, 142);
		}
	}

	/**
	 * @param	hall
	 * @return	the badge won in this hall
	 */
	public final int awardBadge(int hall)
	{
		for (int i = 0; i < context.world.placeCount; i++) {
			if (context.world.places[i].hall == hall) {
				byte tag = context.world.places[i].badge;
				// Badge tags are 1-based: tag 1 sets 0x01 and tag 4 sets 0x08, which makes
				// isFinished() see 0x0f.
				badges |= (0x01 << (tag - 1));
				return tag;
			}
		}
		// Zero means no place has this hall, and badges stay unchanged.
		return 0;
	}

	/**
	 * @param	hall
	 * @return	whether the badge of this hall has been won
	 */
	public final boolean hasBadge(int hall)
	{
		// Only the first place with this hall is checked; a hall with no place counts as not won.
		for (int i = 0; i < context.world.placeCount; i++) {
			if (context.world.places[i].hall == hall) {
				byte tag = context.world.places[i].badge;
				if (((badges >> (tag - 1)) & 0x01) != 0) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * @return	the number of badges won
	 */
	public final int countBadges()
	{
		int count = 0;
		// Only the low four bits are counted.
		for (int i = 0; i < 4; i++) {
			if (((badges >> i) & 0x01) != 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * @param	item
	 * @return	-1 if the item is -1 or would be over-stacked,
				the item on success
	 */
	public final int addItem(int item)
	{
		// Items are 1-based with at most 9 per stack; item 0 would index -1 and throw.
		if (item == -1 || (itemCounts[item - 1] == 9)) {
			return -1;
		}

		itemCounts[item - 1]++;
		return item;
	}

	/**
	 * Check whether an attack leading to a KO should be qualified as a capture,
	 * taking into account the target's remaining HP and available PoE slots.
	 *
	 * @param	target
	 */
	public final void checkCapture(Combatant target)
	{
		canCapture = false;

		// Returns early for any target where isBoss() is false, leaving canCapture false.
		if (!target.isBoss()) {
			return;
		}

		// check whether the player has an available slot in the squad
		int id = target.id;
		if (super.childCount == MAX_PER_FIGHT) {
			return;
		}
		// Integer division sets the limit: with maxHp 95, hp must be 9 or less.
		if (target.hp > target.maxHp / 10) {
			return;
		}

		// determine whether the monster has already been captured
		if (slotIds[id - 1] != 0) {
			return;
		}

		canCapture = true;

		// check if monster is already attending
		for (int i = 0; i < super.childCount; i++) {
			if (childAt(i).id == id) {
				canCapture = false;
			}
		}
	}

	/**
	 * Set a specific menu configuration.
	 *
	 * @param	config
	 */
	public final void setMenuKind(int config)
	{
		menuMode = (byte) config;

		// Mode 0 adds a fifth page, page 4, to the vertical cycle.
		menuSize = 4;
		if (config == 0) {
			menuSize = 5;
		}

		subMenuSize = 4;
		resetMenu();
	}

	/**
	 * Reset control flags including the menu position and list cursor.
	 */
	public final void resetMenu()
	{
		menuPage = 0;
		menuCursor = 0;
		// Page 0 always offers four commands, ids 46 to 49.
		subMenuSize = MAX_PER_FIGHT;

		refreshMenu();
	}

	/**
	 * Reset various menu variables, including availability of item use and
	 * switch actions.
	 */
	public final void refreshMenu()
	{
		actionBusy = false;
		// hasItems gates opening page 2; it turns false when the refreshed list is empty.
		hasItems = true;
		inventoryMenu.setFlags(itemCounts, context.world.itemCount);

		if (inventoryMenu.isEmpty()) {
			hasItems = false;
		}

		if (!canAct()) {
			if (menuCursor == 1) {
				menuPage = 0;
				menuCursor = 0;
			}
		}

		banner = "";
	}

	/**
	 * Handle input looping through menu pages and performing an action.
	 *
	 * @return	whether the action finished
	 */
	public final boolean updateInput()
	{
		boolean cancel, okayActivate;
		boolean up, down, left, right;

		// Each direction and confirm accepts two codes; the paired values match the MIDP Canvas
		// game-action and KEY_NUM constants.
		cancel = (GameCanvas.keyState(61) == 1);
		okayActivate = (GameCanvas.keyState(8) == 1)
						|| (GameCanvas.keyState(53) == 1);
		up = (GameCanvas.keyState(1) == 1)
			|| (GameCanvas.keyState(50) == 1);
		down = (GameCanvas.keyState(6) == 1)
			|| (GameCanvas.keyState(56) == 1);
		left = (GameCanvas.keyState(2) == 1)
			|| (GameCanvas.keyState(52) == 1);
		right = (GameCanvas.keyState(5) == 1)
			|| (GameCanvas.keyState(54) == 1);

		// select goal performed by player
		if (!actionBusy) {
			if (up || down) {
				// The cursor is reset on every page change so it stays below the new page's
				// subMenuSize.
				menuCursor = 0;
				banner = "";

				if (up) {
					menuPage--;
					// Wraps both ways: with menuSize 5, up from page 0 goes to 4 and down from 4
					// returns to 0.
					if (menuPage < 0) {
						menuPage = (short) (menuSize - 1);
					}
				}
				else {
					menuPage = (short) ((menuPage + 1) % menuSize);
				}

				// special cases when approaching special pages
				if (menuPage == 0) {
					subMenuSize = MAX_PER_FIGHT;
				}
				else if (menuPage == 1) {
					// When the member cannot act, subMenuSize keeps its previous value.
					if (canAct()) {
						// skillCount must be at least 1, or the modulo on the right key divides by
						// zero.
						subMenuSize = (byte) current().skillCount;
					}
				}
			}
		}

		// navigate within current page of menu
		if (menuPage == 0 || menuPage == 1) {
			if (left) {
				menuCursor--;
				if (menuCursor < 0) {
					menuCursor = (short) (subMenuSize - 1);
				}
			}
			else if (right) {
				menuCursor = (short) ((menuCursor + 1) % subMenuSize);
			}

			// initiate action
			else if (okayActivate) {
				// Commands only fire when menuMode is not 0; mode 0 just browses them.
				if (menuMode != 0) {
					if (menuPage == 0) {
						// Page 0 maps cursor 0 to 3 onto command ids 46 to 49.
						if (canUseCommand(46 + menuCursor)) {
							selectAction((short) (46 + menuCursor));
							return true;
						}
					}
					else if (canAct()) {
						if (!hasCurrent()) {
							return false;
						}
						short item = current().skills[menuCursor];

						if (canUseCommand(item)) {
							selectAction(item);
							return true;
						}
					}
				}
			}

		}
		else if (menuPage == 2 || menuPage == 3) {
			if (!actionBusy) {
				if (okayActivate) {
					// The item list opens only when items exist and menuMode is not 1; the swap
					// list needs at least one member.
					if (menuPage == 2 && hasItems && menuMode != 1) {
						inventoryMenu.setFlags(itemCounts, context.world.itemCount);
					}
					else if (menuPage == 3) {
						if (super.childCount == 0) {
							return false;
						}
						inventoryMenu.setCells(children, super.childCount);
					}
					else {
						return false;
					}

					inventoryMenu.reset();
					actionBusy = true;
				}
			}
			else {
				if (up) {
					inventoryMenu.moveBack();
				}
				else if (down) {
					inventoryMenu.moveForward();
				}

				else if (cancel) {
					actionBusy = false;
				}
				else if (okayActivate) {
					if (menuPage == 2) {
						int item = inventoryMenu.current();
						if (canUseItem(item)) {
							ItemData entry = context.world.items[item - 1];
							// The count drops before the action is queued, so the item is spent
							// even if the action later does nothing.
							itemCounts[item - 1]--;
							selectAction(entry.action);
							actionBusy = false;
							return true;
						}
					}
					else {
						int pick = inventoryMenu.cursor;
						// The member already acting and KO'd members cannot be picked; the list
						// stays open in that case.
						if (currentIndex != pick && children[pick].isAlive()) {
							setCurrent(pick);
							counterable = false;
							children[currentIndex].loadImages();
							banner = current().status + "!";
							actionBusy = false;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * @param	c
	 * @param	u
	 * @param	v
	 */
	private void drawIcon(int c, int u, int v)
	{
		GameCanvas.drawClippedSprite(3, u, v, 12, 12, c * 12, 0);
	}

	/**
	 * Draw hovering icons used to navigate through the pages and selection
	 * choices.
	 *
	 * @param	image
	 */
	public final void drawMenu(Image image)
	{
		drawIcon(0, 6, 202);
		drawIcon(1, 6, 216);

		GameCanvas.screen.setColor(0x000000);
		if (menuPage == 0) {
			GameCanvas.screen.setColor(0x000000);
			if (menuMode == 0) {
			}
			GameCanvas.drawTextAt("\u7f57\u8fbe", 44, 215);

			drawIcon(2, 66, 202);
			drawIcon(3, 212, 202);

			if (!canUseCommand(46 + menuCursor)) {
				GameCanvas.screen.setColor(0xff0000);
			}

			// Command ids are 1-based, so id 46 is read from index 45.
			Command entry = context.world.commands[46 + menuCursor - 1];
			String s = describeCommand(entry);
			GameCanvas.drawTextAt(entry.name, 145, 208);
			GameCanvas.drawTextAt(s, 145, 224);
		}
		else if (menuPage == 1) {
			GameCanvas.screen.setColor(0x000000);
			if (!canAct()) {
				GameCanvas.screen.setColor(0xff0000);
			}
			if (menuMode == 0) {
			}
			GameCanvas.drawTextAt("幻兽", 44, 215);

			if (!canAct()) {
				return;
			}

			drawIcon(2, 81, 202);
			drawIcon(3, 197, 202);
			short item = current().skills[menuCursor];

			if (!canUseCommand(item)) {
				GameCanvas.screen.setColor(0xff0000);
			}

			Command entry = context.world.commands[item - 1];
			String s = describeCommand(entry);
			GameCanvas.drawTextAt(entry.name, 145, 208);
			GameCanvas.drawTextAt(s, 145, 224);
		}
		else if (menuPage == 2) {
			if (menuMode == 1 || !hasItems) {
				GameCanvas.screen.setColor(0xff0000);
			}

			GameCanvas.drawTextAt("\u9053\u5177", 44, 215);
			if (menuMode == 0) {
				GameCanvas.drawTextAt("\u9009\u62e9\u4f7f\u7528\u7684\u9053\u5177", 160, 215);
			}
			else {
				GameCanvas.drawTextAt("\u9009\u62e9\u4f7f\u7528\u7684\u9053\u5177", 160, 208);
				GameCanvas.drawTextAt("时间" + 3, 160, 224);
			}
			if (actionBusy) {
				GameCanvas.drawImageAt(image, 118, 110);
				int item = inventoryMenu.current();

				if (item != 0) {
					ItemData entry = context.world.items[item - 1];
					GameCanvas.drawSpriteAt(19, 187, 95);
					GameCanvas.drawSpriteAt(18, 107, 50);

					GameCanvas.screen.setColor(0x000000);
					GameCanvas.drawTextLeft(entry.descriptions[0], 112, 65);
					GameCanvas.drawTextLeft(entry.descriptions[1], 112, 85);
				}

				// Highlight bar for the cursor row; rows are 18 pixels tall starting at y 115.
				GameCanvas.screen.setColor(0xdfdf);
				GameCanvas.screen.fillRect(122, 115 + inventoryMenu.column() * 18,
						112, 18);

				byte[] cells = inventoryMenu.bytes;
				for (int i = 0; i < MAX_PER_FIGHT; i++) {
					// The visible page starts at 4 * (cursor / 4): cursor 6 shows cells 4 to 7. A
					// zero cell ends the list early.
					if (cells[i + 4 * (inventoryMenu.cursor / 4)] == 0) {
						break;
					}
					ItemData entry = context.world.items[cells[i + 4 * (inventoryMenu.cursor / 4)] - 1];

					if (canUseItem(cells[i + 4 * (inventoryMenu.cursor / 4)])) {
						GameCanvas.screen.setColor(0x000000);
					}
					else {
						GameCanvas.screen.setColor(0xff0000);
					}

					GameCanvas.drawTextLeft(entry.name, 124, 110 + 17 + i * 18);
					GameCanvas.drawTextLeft("" + itemCounts[cells[i + (inventoryMenu.cursor / 4) * 4] - 1],
									214, 110 + 17 + i * 18);
				}

				if (inventoryMenu.hasPageAbove()) {
					GameCanvas.drawClippedSprite(4, 170, 108, 12, 6, 12, 0);
				}
				if (inventoryMenu.hasPageBelow()) {
					GameCanvas.drawClippedSprite(4, 170, 186, 12, 6, 0, 0);
				}
			}
		}
		else if (menuPage == 3) {
			if (super.childCount == 0) {
				GameCanvas.screen.setColor(0xff0000);
			}

			GameCanvas.drawTextAt("\u66ff\u6362", 44, 215);
			if (menuMode == 0) {
				GameCanvas.drawTextAt("\u9009\u62e9\u5e7b\u517d", 160, 215);
			}
			else {
				GameCanvas.drawTextAt("\u9009\u62e9\u5e7b\u517d", 160, 208);
				GameCanvas.drawTextAt("时间" + 0, 160, 224);
			}

			if (actionBusy) {
				GameCanvas.drawImageAt(image, 118, 110);

				GameCanvas.screen.setColor(0xdfdf);
				GameCanvas.screen.fillRect(122, 115 + inventoryMenu.column() * 18,
					112, 18);

				// Same four-row paging as the item list, bounded by childCount as well.
				for (int i = MAX_PER_FIGHT * (inventoryMenu.cursor / MAX_PER_FIGHT);
					i < super.childCount && i < (MAX_PER_FIGHT * (inventoryMenu.cursor / MAX_PER_FIGHT) + MAX_PER_FIGHT); i++) {

					if (currentIndex != i && children[i].isAlive()) {
						GameCanvas.screen.setColor(0x000000);
					}
					else {
						GameCanvas.screen.setColor(0xff0000);
					}

					GameCanvas.drawTextLeft(children[i].status, 124, 110 + 17 + (i % MAX_PER_FIGHT) * 18);
					GameCanvas.drawTextLeft("Lv" + children[i].level, 198, 110 + 17 + (i % MAX_PER_FIGHT) * 18);
				}

				if (inventoryMenu.hasPageAbove()) {
					GameCanvas.drawClippedSprite(4, 170, 108, 12, 6, 12, 0);
				}
				if (inventoryMenu.hasPageBelow()) {
					GameCanvas.drawClippedSprite(4, 170, 186, 12, 6, 0, 0);
				}
			}
		}
		else if (menuPage == 4) {
			GameCanvas.drawTextAt(" \u4fdd\u5b58", 44, 215);

		}
	}

	/**
	 * Handle input for selecting a target enemy.
	 *
	 * @return	whether the selection has been confirmed
	 */
	public final boolean updateSelection()
	{
		boolean okayActivate;
		boolean up, down, left, right;

		okayActivate = (GameCanvas.keyState(8) == 1)
						|| (GameCanvas.keyState(53) == 1);
		up = (GameCanvas.keyState(1) == 1)
			|| (GameCanvas.keyState(50) == 1);
		down = (GameCanvas.keyState(6) == 1)
			|| (GameCanvas.keyState(56) == 1);
		left = (GameCanvas.keyState(2) == 1)
			|| (GameCanvas.keyState(52) == 1);
		right = (GameCanvas.keyState(5) == 1)
			|| (GameCanvas.keyState(54) == 1);

		// targetType picks one of four cursor spots drawn by drawCursor; the effect decides
		// whether the player may choose.
		switch (currentAction.effect) {
		case 1:
		case 2:
		case 17:
			// A boss forces spot 2 and a counterable opponent forces spot 3; otherwise any
			// direction toggles between 2 and 3.
			if (opponent.isBoss()) {
				targetType = 2;
				return true;
			}
			else if (opponent.counterable) {
				targetType = 3;
				return true;
			}
			else if (left || right || up || down) {
				targetType = (short) (targetType == 2 ? 3 : 2);
			}

			if (okayActivate) {
				return true;
			}
			break;

		case 13:
		case 16:
			targetType = 3;
			if (opponent.isBoss()) {
				targetType = 2;
			}
			return true;

		case 3:
		case 4:
		case 14:
		case 18:
			targetType = 0;
			return true;

		case 5:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
			targetType = 1;
			return true;

		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			if (!hasCurrent()) {
				targetType = 0;
				return true;
			}
			if (left || right || up || down) {
				// XOR toggles between spots 0 and 1.
				targetType ^= 1;
			}
			else if (okayActivate) {
				return true;
			}
			break;
		}

		return false;
	}

	/**
	 * Draw the HUD elements for cursor control.
	 */
	public final void drawCursor()
	{
		int x, srcX;

		if (targetType == 0) {
			GameCanvas.drawSpriteAt(28, 80, 100);
			x = 69;
			srcX = 0;
		}
		else if (targetType == 1) {
			GameCanvas.drawSpriteAt(28, 120, 100);
			x = 109;
			srcX = 0;
		}
		else if (targetType == 2) {
			GameCanvas.drawSpriteAt(28, 120, 100);
			x = 165;
			srcX = 11;
		}
		else if (targetType == 3) {
			GameCanvas.drawSpriteAt(28, 80, 100);
			x = 125;
			srcX = 11;
		}
		else {
			return;
		}

		GameCanvas.drawClippedSprite(29, x, 100, 11, 11, srcX, 0);
	}

	/**
	 * @param	command
	 * @return	whether the command can be used
	 */
	private boolean canUseCommand(int command)
	{
		// Mode 1 bars effects 14 and 16; mode 0 allows everything without checking cost.
		byte tag = context.world.commands[command - 1].effect;
		if (menuMode == 1 && (tag == 14 || tag == 16)) {
			return false;
		}
		if (menuMode == 0) {
			return true;
		}
		if (super.gauge < context.world.commands[command - 1].cost) {
			return false;
		}
		// Effect 16 also needs the flag set by checkCapture.
		if (tag == 16 && !canCapture) {
			return false;
		}
		return true;
	}

	/**
	 * @param	item
	 * @return	whether the item can be used
	 */
	private boolean canUseItem(int item)
	{
		ItemData entry = context.world.items[item - 1];
		byte tag = context.world.commands[entry.action - 1].effect;
		// Effects 5 and 19 to 23 need an active member, the same group updateSelection aims at
		// spot 1.
		boolean used = (tag == 5 || (19 <= tag && tag <= 23));

		if (!hasCurrent() && used) {
			return false;
		}

		// Mode 0 requires inField to be non-zero; every other mode requires inBattle.
		if (menuMode == 0) {
			if (entry.inField == 0) {
				return false;
			}
		}
		else {
			if (entry.inBattle == 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * @param	entry
	 * @return	the description of this command
	 */
	private static String describeCommand(Command entry)
	{
		String s = "MP" + entry.cost;
		if (3 <= entry.effect && entry.effect <= 5) {
			// 9999 is used as a marker and gets its own text instead of the number.
			if (entry.value == 9999) {
				s += "\u6062\u590d\u6240\u6709HP";
			}
			else {
				s += " \u6062\u590d" + entry.value;
			}
		}
		else if (entry.effect == 9) {
			s += " \u72b6\u6001\u6062\u590d";
		}
		else if (entry.effect == 10) {
			s += " \u653b\u51fb\u529b\u4e0a\u5347";
		}
		else if (entry.effect == 11) {
			s += " \u9632\u5fa1\u529b\u4e0a\u5347";
		}
		else if (entry.effect == 12) {
			s += " \u56de\u907f\u7387\u4e0a\u5347";
		}
		else if (entry.effect == 13) {
			s += " \u89e3\u9664\u80fd\u529b\u63d0\u5347";
		}
		else if (entry.effect == 14) {
			s += " \u9003\u8d70";
		}
		else if (entry.effect == 16) {
			s += " \u6355\u83b7";
		}
		else if (entry.effect == 17) {
			s += " \u81ea\u7206";
		}
		else if (entry.effect == 18) {
			s += " \u62b5\u6321\u653b\u51fb";
		}
		else if (entry.trigger == 1 && entry.value == 0) {
			s += " \u50ac\u7720";
		}
		else if (entry.trigger == 3 && entry.value == 0) {
			s += " \u9ebb\u75f9";
		}
		else {
			s += " \u5a01\u529b" + entry.value;
		}

		s = s + " \u65f6\u95f4" + entry.delay;
		return s;
	}

	/**
	 * Perform a simple sanity check to restrict the index to within range,
	 * then set the currently acting monster.
	 *
	 * @param	index
	 */
	public final void setCurrent(int index)
	{
		// Out-of-range indexes are ignored silently and the current member is kept.
		if (0 <= index && index < super.childCount) {
			this.currentIndex = index;
		}
	}

	/**
	 * @return	whether at least one ally is alive; if so, the list is
				prepared for choosing the next one
	 */
	public final boolean checkAnyAlive()
	{
		boolean anyAlive = false;
		for (int i = 0; i < super.childCount; i++) {
			if (childAt(i).isAlive()) {
				anyAlive = true;
			}
		}
		if (!anyAlive) {
			// -1 marks no active member; the drawing and image code checks it before indexing
			// children.
			currentIndex = -1;
			return false;
		}

		// The swap list is rebuilt only when someone can still be sent out.
		inventoryMenu.setCells(children, super.childCount);
		inventoryMenu.reset();
		return true;
	}

	/**
	 * @return	whether the player confirms the action
	 */
	public final boolean confirmAction()
	{
		if (GameCanvas.keyState(1) == 1) {
			inventoryMenu.moveBack();
		}
		else if (GameCanvas.keyState(6) == 1) {
			inventoryMenu.moveForward();
		}
		else if (GameCanvas.keyState(8) == 1) {
			int pick = inventoryMenu.column();
			// The acting member and KO'd members are rejected, so confirm does nothing until a
			// valid row is chosen.
			if (currentIndex != pick && children[pick].isAlive()) {
				setCurrent(pick);
				loadImages();
				Combatant actor = current();
				actor.phase = 4;
				actor.countdown = 18;
				// The new member starts hidden, with phase 4 and countdown 18 set for the code
				// that runs it next.
				actor.showing = false;
				banner = actor.status + "!";
				return true;
			}
		}
		return false;
	}

	/**
	 * Draw the list for choosing the next monster.
	 *
	 * @param	image
	 */
	public final void drawTargetList(Image image)
	{
		GameCanvas.screen.setColor(0x000000);
		GameCanvas.drawTextAt("选择下一个出场的怪兽", 120, 214);
		GameCanvas.drawImageAt(image, 118, 110);

		GameCanvas.screen.setColor(0xdfdf);
		GameCanvas.screen.fillRect(122, 115 + inventoryMenu.column() * 18,
			112, 18);

		GameCanvas.screen.setColor(0xdfdf);

		for (int i = MAX_PER_FIGHT * (inventoryMenu.cursor / MAX_PER_FIGHT);
			i < super.childCount && i < (MAX_PER_FIGHT * (inventoryMenu.cursor / MAX_PER_FIGHT) + MAX_PER_FIGHT); i++) {

			if (currentIndex != i && children[i].isAlive()) {
				GameCanvas.screen.setColor(0x000000);
			}
			else {
				GameCanvas.screen.setColor(0xff0000);
			}

			GameCanvas.drawTextLeft(children[i].status, 124, 110 + 17 + (i % MAX_PER_FIGHT) * 18);
			GameCanvas.drawTextLeft("Lv" + children[i].level, 198, 110 + 17 + (i % MAX_PER_FIGHT) * 18);
		}

		if (inventoryMenu.hasPageAbove()) {
			GameCanvas.drawClippedSprite(4, 170, 108, 12, 6, 12, 0);
		}
		if (inventoryMenu.hasPageBelow()) {
			GameCanvas.drawClippedSprite(4, 170, 186, 12, 6, 0, 0);
		}
	}

	/**
	 * "Revive" any KO'd members with 1 HP.
	 */
	public final void clearDead()
	{
		for (int i = 0; i < super.childCount; i++) {
			if (!childAt(i).isAlive()) {
				// Only KO'd members change; living ones keep their HP.
				childAt(i).hp = 1;
			}
		}
	}

	/**
	 * Save the internal variables of the player.
	 *
	 * @param	store
	 */
	public final void save(RecordStore store)
	{
		// The field order here must match load() exactly, since the buffer is read back in
		// sequence.
		saveHelper.saveState();
		super.save(store);

		context.buffer.writeInt(gold);
		context.buffer.writeByte(badges);
		context.buffer.writeByte(collectedFlags);

		context.writeBytes(itemCounts, 18);

		context.writeBytes(slotIds, MAX_CAPTURED);
		context.writeBytes(slotLevels, MAX_CAPTURED);
		context.writeBytes(slotStates, MAX_CAPTURED);
		context.writeBytes(slotFlags, MAX_CAPTURED);

		context.writeInts(slotValues, MAX_CAPTURED);
		context.writeInts(slotCounters, MAX_CAPTURED);
	}

	/**
	 * Load/restore the internal variables of the player.
	 *
	 * @param	store
	 */
	public final void load(RecordStore store)
	{
		// Same order as save(): helper, superclass, gold, badges, collected bits, items, four byte
		// arrays, two int arrays.
		saveHelper.loadState();
		super.load(store);

		gold = context.buffer.readInt();
		badges = context.buffer.readByte();
		collectedFlags = context.buffer.readByte();

		context.readBytes(itemCounts, 18);

		context.readBytes(slotIds, MAX_CAPTURED);
		context.readBytes(slotLevels, MAX_CAPTURED);
		context.readBytes(slotStates, MAX_CAPTURED);
		context.readBytes(slotFlags, MAX_CAPTURED);

		context.readInts(slotValues, MAX_CAPTURED);
		context.readInts(slotCounters, MAX_CAPTURED);
	}

	/**
	 * @return	whether all four badges have been won
	 */
	public final boolean isFinished()
	{
		if (badges == 0x0f) {
			return true;
		}
		return false;
	}

	/**
	 * Record the successful capture of the current monster.
	 */
	public final void learnCurrent()
	{
		// Elements are 1-based: element 1 sets bit 0x01 and element 5 sets 0x10, so allLearned()
		// tests 0x1f.
		collectedFlags |= (0x01 << (element - 1));
	}

	/**
	 * @return	whether the player has captured any monster
	 */
	public final boolean hasLearned()
	{
		if (collectedFlags != 0x00) {
			return true;
		}
		return false;
	}

	/**
	 * @param	index
	 * @return	whether the chosen ID has been acquired
	 */
	public final boolean isLearned(int index)
	{
		if (((collectedFlags >> (index - 1)) & 0x01) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * @return	whether all 5 monsters have been acquired
	 */
	public final boolean allLearned()
	{
		if (collectedFlags == 0x1f) {
			return true;
		}
		return false;
	}

	/**
	 * @return	whether the collected flags are at least 0x0f
	 */
	public final boolean atLeastThree()
	{
		// This is a numeric comparison, not a bit test: any value with bit 0x10 set also passes.
		if (collectedFlags >= 0x0f) {
			return true;
		}
		return false;
	}

	/**
	 * @return	whether the current type is the fifth one
	 */
	public final boolean isFifthSlot()
	{
		if (element == 5) {
			return true;
		}
		return false;
	}

	/**
	 * Save a slot into the player squad into the list.
	 *
	 * @param	slot
	 * @param	index
	 */
	public final void copySlot(int slot, int index)
	{
		// A monster's stats are spread over the six arrays; the level stored in slotIds must be
		// non-zero for the slot to count as occupied.
		slotIds[slot - 1] = childAt(index).level;
		slotLevels[slot - 1] = childAt(index).attack;
		slotStates[slot - 1] = childAt(index).speed;
		slotFlags[slot - 1] = childAt(index).defense;
		slotValues[slot - 1] = childAt(index).maxHp;
		slotCounters[slot - 1] = childAt(index).exp;

		removeChild(index);
	}

	/**
	 * Restore a saved slot.
	 *
	 * @param	slot
	 */
	public final void restoreSlot(int slot)
	{
		// Does nothing when the squad is full; the stored data is then left in place.
		if (isFull()) {
			return;
		}

		addChild((byte) slot, slotIds[slot - 1]);
		int i = super.childCount - 1;

		childAt(i).attack = slotLevels[slot - 1];
		childAt(i).speed = slotStates[slot - 1];
		childAt(i).defense = slotFlags[slot - 1];
		// maxHp is stored as an int but narrowed back to short here.
		childAt(i).maxHp = (short) slotValues[slot - 1];
		childAt(i).exp = slotCounters[slot - 1];
		childAt(i).fullRestore();

		// Zeroing marks the slot empty again, so checkCapture allows this id once more.
		slotIds[slot - 1] = 0;
		slotLevels[slot - 1] = 0;
		slotStates[slot - 1] = 0;
		slotFlags[slot - 1] = 0;
		slotValues[slot - 1] = 0;
		slotCounters[slot - 1] = 0;
	}

	/**
	 * Add to the global gold count.
	 *
	 * @param	amount
	 */
	public final void addGold(int amount)
	{
		gold += amount;
		// Capped at 99999999; negative amounts are added without a lower bound.
		if (gold > 99999999) {
			gold = 99999999;
		}
	}
}
