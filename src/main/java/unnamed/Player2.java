package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Player2 extends Squad {

	// the maximum number of captured monsters
	private static final int MAX_CAPTURED = 40;
	// the maximum number of appearing monsters per battle
	private static final int MAX_PER_FIGHT = 4;

	// captured monster data
	public byte[] slotIds = new byte[MAX_CAPTURED];
	public byte[] slotLevels = new byte[MAX_CAPTURED];
	public byte[] slotStates = new byte[MAX_CAPTURED];
	public byte[] slotFlags = new byte[MAX_CAPTURED];
	public int[] slotValues = new int[MAX_CAPTURED];
	public int[] slotCounters = new int[MAX_CAPTURED];

	// gold coins
	public int gold;
	// quest bits
	public byte statusFlags2;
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
	public ListMenu inventoryMenu;
	private byte menuSize;
	private byte subMenuSize;
	public short menuPage;
	private short menuCursor;
	public boolean actionBusy;

	public Player2(GameContext game)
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
		statusFlags2 = 0;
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
		reset();
		begin(flag, type);
		return true;
	}

	public final void showInfo()
	{
		GameContext.setVariable(20, 79);
		GameContext.setVariable(21, 80);
		GameContext.setVariable(38, targetIndex);
		GameContext.setVariable(39, targetIndex + 1);

		if (targetIndex == 84) {
			GameContext.setVariable(22, 81);
		}
		if (targetIndex == 86) {
			GameContext.setVariable(22, 82);
		}

		GameContext.images[40] = context.getImage(83, itemType);

		if (currentIndex != -1) {
			if (children[currentIndex] != null) {
				counterable = false;
				children[currentIndex].showInfo();
			}
		}
	}

	public final void clearInfo()
	{
		GameContext.clearVariable(38);
		GameContext.clearVariable(39);
		GameContext.clearVariable(40);
		GameContext.clearVariable(22);

		if (currentIndex != -1) {
			children[currentIndex].clearInfo();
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
		u -= originX;

		if (currentIndex != -1) {
			children[currentIndex].onTick();
		}

		drawX = u;
		drawY = 80 + v;

		if (showing) {
			if (facing == 0) {
				GameContext.drawImageOn(GameContext.graphics, GameContext.images[38],
					u, 80 + v);
			}
			else {
				GameContext.drawImageOn(GameContext.graphics, GameContext.images[39],
					u, 80 + v);
			}

			GameContext.drawImageOn(GameContext.graphics, GameContext.images[40], u + 6, 90 + v);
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
		statusFlags2 = 0;

		if (flag) {
			this.targetIndex = 84;
		}
		else {
			this.targetIndex = 86;
		}

		started = true;
		itemType = (byte) type;

		int count = super.childCount;
		for (int i = 0; i < count; i++) {
			copySlot(childAt(0).turnCounter, 0);
		}
	}

	/**
	 * Draw the "PoE" frame below the player.
	 *
	 * @param	image
	 */
	public final void drawFrame(Image image)
	{
		GameContext.drawImage(image, 0, 172);
		drawNumber(gold, 102, 178);
	}

	/**
	 * Draw the player's name, class, and status effects.
	 */
	public final void isSpecialMove()
	{
		GameContext.graphics.setColor(0x000000);

		GameContext.drawString("\u7f57\u8fbe" + " Lv" + level, 119, 14);
		GameContext.drawString("\u5c5e\u6027" + context.gameData.typeNames[itemType - 1], 119, 30);

		String status = "HP" + super.hp + "MP" + super.maxMp;
		GameContext.drawString(status, 119, 46);

		status = "\u653b\u51fb" + attack;
		GameContext.drawString(status, 119, 62);

		status = " \u56de\u907f" + super.dodge;
		GameContext.drawString(status, 119, 78);

		status = "\u9b54\u529b" + magic;
		GameContext.drawString(status, 119, 94);

		status = " \u9632\u5fa1" + defense;
		GameContext.drawString(status, 119, 110);

		status = "\u7ecf\u9a8c " + exp + "/";
		if (expToNextLevel() != -1) {
			status += expToNextLevel();
		}
		else {
			status += "----";
		}
		GameContext.drawString(status, 119, 126);

		if ((statusFlags2 & 0x01) != 0) {
			GameContext.drawSprite(32, 133, 142);
		}

		if ((statusFlags2 & 0x02) != 0) {
			GameContext.drawSprite(33, 153, 142);
		}

		if ((statusFlags2 & 0x04) != 0) {
			GameContext.drawSprite(34, 173, 142);
		}

		if ((statusFlags2 & 0x08) != 0) {
			GameContext.drawSprite(35, 193, 142);
		}
	}

	/**
	 * @param	item
	 * @return	the tag of the quest performed with this item
	 */
	public final int equipItem(int item)
	{
		for (int i = 0; i < context.gameData.questCount; i++) {
			if (context.gameData.quests[i].itemId == item) {
				byte tag = context.gameData.quests[i].tag;
				statusFlags2 |= (0x01 << (tag - 1));
				return tag;
			}
		}
		return 0;
	}

	/**
	 * @param	item
	 * @return	whether the quest has been completed
	 */
	public final boolean isEquipped(int item)
	{
		for (int i = 0; i < context.gameData.questCount; i++) {
			if (context.gameData.quests[i].itemId == item) {
				byte tag = context.gameData.quests[i].tag;
				if (((statusFlags2 >> (tag - 1)) & 0x01) != 0) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * @return	the number of quests completed
	 */
	public final int countEquipped()
	{
		int count = 0;
		for (int i = 0; i < 4; i++) {
			if (((statusFlags2 >> i) & 0x01) != 0) {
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
	public final int useItem(int item)
	{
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

		if (!target.isBoss()) {
			return;
		}

		// check whether the player has an available slot in the squad
		int id = target.turnCounter;
		if (super.childCount == MAX_PER_FIGHT) {
			return;
		}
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
			if (childAt(i).turnCounter == id) {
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
		hasItems = true;
		inventoryMenu.setFlags(itemCounts, context.gameData.itemKinds);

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

		cancel = (GameContext.keyState(61) == 1);
		okayActivate = (GameContext.keyState(8) == 1)
						|| (GameContext.keyState(53) == 1);
		up = (GameContext.keyState(1) == 1)
			|| (GameContext.keyState(50) == 1);
		down = (GameContext.keyState(6) == 1)
			|| (GameContext.keyState(56) == 1);
		left = (GameContext.keyState(2) == 1)
			|| (GameContext.keyState(52) == 1);
		right = (GameContext.keyState(5) == 1)
			|| (GameContext.keyState(54) == 1);

		// select goal performed by player
		if (!actionBusy) {
			if (up || down) {
				menuCursor = 0;
				banner = "";

				if (up) {
					menuPage--;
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
					if (canAct()) {
						subMenuSize = (byte) current().actionId;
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
				if (menuMode != 0) {
					if (menuPage == 0) {
						if (canUseItem(46 + menuCursor)) {
							gainExp((short) (46 + menuCursor));
							return true;
						}
					}
					else if (canAct()) {
						if (!hasCurrent()) {
							return false;
						}
						short item = current().skillIds[menuCursor];

						if (canUseItem(item)) {
							gainExp(item);
							return true;
						}
					}
				}
			}

		}
		else if (menuPage == 2 || menuPage == 3) {
			if (!actionBusy) {
				if (okayActivate) {
					if (menuPage == 2 && hasItems && menuMode != 1) {
						inventoryMenu.setFlags(itemCounts, context.gameData.itemKinds);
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
						if (canUseSkill(item)) {
							PetData entry = context.gameData.petData[item - 1];
							itemCounts[item - 1]--;
							gainExp(entry.hp);
							actionBusy = false;
							return true;
						}
					}
					else {
						int pick = inventoryMenu.cursor;
						if (currentIndex != pick && children[pick].isAlive()) {
							setTarget(pick);
							counterable = false;
							children[currentIndex].showInfo();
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
		GameContext.drawRegion(3, u, v, 12, 12, c * 12, 0);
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

		GameContext.graphics.setColor(0x000000);
		if (menuPage == 0) {
			GameContext.graphics.setColor(0x000000);
			if (menuMode == 0) {
			}
			GameContext.drawText("\u7f57\u8fbe", 44, 215);

			drawIcon(2, 66, 202);
			drawIcon(3, 212, 202);

			if (!canUseItem(46 + menuCursor)) {
				GameContext.graphics.setColor(0xff0000);
			}

			LevelRecord entry = context.gameData.records[46 + menuCursor - 1];
			String s = describeItem(entry);
			GameContext.drawText(entry.name, 145, 208);
			GameContext.drawText(s, 145, 224);
		}
		else if (menuPage == 1) {
			GameContext.graphics.setColor(0x000000);
			if (!canAct()) {
				GameContext.graphics.setColor(0xff0000);
			}
			if (menuMode == 0) {
			}
			GameContext.drawText("幻兽", 44, 215);

			if (!canAct()) {
				return;
			}

			drawIcon(2, 81, 202);
			drawIcon(3, 197, 202);
			short item = current().skillIds[menuCursor];

			if (!canUseItem(item)) {
				GameContext.graphics.setColor(0xff0000);
			}

			LevelRecord entry = context.gameData.records[item - 1];
			String s = describeItem(entry);
			GameContext.drawText(entry.name, 145, 208);
			GameContext.drawText(s, 145, 224);
		}
		else if (menuPage == 2) {
			if (menuMode == 1 || !hasItems) {
				GameContext.graphics.setColor(0xff0000);
			}

			GameContext.drawText("\u9053\u5177", 44, 215);
			if (menuMode == 0) {
				GameContext.drawText("\u9009\u62e9\u4f7f\u7528\u7684\u9053\u5177", 160, 215);
			}
			else {
				GameContext.drawText("\u9009\u62e9\u4f7f\u7528\u7684\u9053\u5177", 160, 208);
				GameContext.drawText("时间" + 3, 160, 224);
			}
			if (actionBusy) {
				GameContext.drawImage(image, 118, 110);
				int item = inventoryMenu.current();

				if (item != 0) {
					PetData entry = context.gameData.petData[item - 1];
					GameContext.drawSprite(19, 187, 95);
					GameContext.drawSprite(18, 107, 50);

					GameContext.graphics.setColor(0x000000);
					GameContext.drawString(entry.descriptions[0], 112, 65);
					GameContext.drawString(entry.descriptions[1], 112, 85);
				}

				GameContext.graphics.setColor(0xdfdf);
				GameContext.graphics.fillRect(122, 115 + inventoryMenu.column() * 18,
						112, 18);

				byte[] cells = inventoryMenu.bytes;
				for (int i = 0; i < MAX_PER_FIGHT; i++) {
					if (cells[i + 4 * (inventoryMenu.cursor / 4)] == 0) {
						break;
					}
					PetData entry = context.gameData.petData[cells[i + 4 * (inventoryMenu.cursor / 4)] - 1];

					if (canUseSkill(cells[i + 4 * (inventoryMenu.cursor / 4)])) {
						GameContext.graphics.setColor(0x000000);
					}
					else {
						GameContext.graphics.setColor(0xff0000);
					}

					GameContext.drawString(entry.name, 124, 110 + 17 + i * 18);
					GameContext.drawString("" + itemCounts[cells[i + (inventoryMenu.cursor / 4) * 4] - 1],
									214, 110 + 17 + i * 18);
				}

				if (inventoryMenu.inFirstRow()) {
					GameContext.drawRegion(4, 170, 108, 12, 6, 12, 0);
				}
				if (inventoryMenu.inLastRow()) {
					GameContext.drawRegion(4, 170, 186, 12, 6, 0, 0);
				}
			}
		}
		else if (menuPage == 3) {
			if (super.childCount == 0) {
				GameContext.graphics.setColor(0xff0000);
			}

			GameContext.drawText("\u66ff\u6362", 44, 215);
			if (menuMode == 0) {
				GameContext.drawText("\u9009\u62e9\u5e7b\u517d", 160, 215);
			}
			else {
				GameContext.drawText("\u9009\u62e9\u5e7b\u517d", 160, 208);
				GameContext.drawText("时间" + 0, 160, 224);
			}

			if (actionBusy) {
				GameContext.drawImage(image, 118, 110);

				GameContext.graphics.setColor(0xdfdf);
				GameContext.graphics.fillRect(122, 115 + inventoryMenu.column() * 18,
					112, 18);

				for (int i = MAX_PER_FIGHT * (inventoryMenu.cursor / MAX_PER_FIGHT);
					i < super.childCount && i < (MAX_PER_FIGHT * (inventoryMenu.cursor / MAX_PER_FIGHT) + MAX_PER_FIGHT); i++) {

					if (currentIndex != i && children[i].isAlive()) {
						GameContext.graphics.setColor(0x000000);
					}
					else {
						GameContext.graphics.setColor(0xff0000);
					}

					GameContext.drawString(children[i].status, 124, 110 + 17 + (i % MAX_PER_FIGHT) * 18);
					GameContext.drawString("Lv" + children[i].level, 198, 110 + 17 + (i % MAX_PER_FIGHT) * 18);
				}

				if (inventoryMenu.inFirstRow()) {
					GameContext.drawRegion(4, 170, 108, 12, 6, 12, 0);
				}
				if (inventoryMenu.inLastRow()) {
					GameContext.drawRegion(4, 170, 186, 12, 6, 0, 0);
				}
			}
		}
		else if (menuPage == 4) {
			GameContext.drawText(" \u4fdd\u5b58", 44, 215);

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

		okayActivate = (GameContext.keyState(8) == 1)
						|| (GameContext.keyState(53) == 1);
		up = (GameContext.keyState(1) == 1)
			|| (GameContext.keyState(50) == 1);
		down = (GameContext.keyState(6) == 1)
			|| (GameContext.keyState(56) == 1);
		left = (GameContext.keyState(2) == 1)
			|| (GameContext.keyState(52) == 1);
		right = (GameContext.keyState(5) == 1)
			|| (GameContext.keyState(54) == 1);

		switch (currentAction.opponent) {
		case 1:
		case 2:
		case 17:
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
			GameContext.drawSprite(28, 80, 100);
			x = 69;
			srcX = 0;
		}
		else if (targetType == 1) {
			GameContext.drawSprite(28, 120, 100);
			x = 109;
			srcX = 0;
		}
		else if (targetType == 2) {
			GameContext.drawSprite(28, 120, 100);
			x = 165;
			srcX = 11;
		}
		else if (targetType == 3) {
			GameContext.drawSprite(28, 80, 100);
			x = 125;
			srcX = 11;
		}
		else {
			return;
		}

		GameContext.drawRegion(29, x, 100, 11, 11, srcX, 0);
	}

	/**
	 * @param	item
	 * @return	whether the item can be used
	 */
	private boolean canUseItem(int item)
	{
		byte tag = context.gameData.records[item - 1].kind;
		if (menuMode == 1 && (tag == 14 || tag == 16)) {
			return false;
		}
		if (menuMode == 0) {
			return true;
		}
		if (super.mp < context.gameData.records[item - 1].x) {
			return false;
		}
		if (tag == 16 && !canCapture) {
			return false;
		}
		return true;
	}

	/**
	 * @param	skill
	 * @return	whether the skill can be used
	 */
	private boolean canUseSkill(int skill)
	{
		PetData entry = context.gameData.petData[skill - 1];
		byte tag = context.gameData.records[entry.hp - 1].kind;
		boolean used = (tag == 5 || (19 <= tag && tag <= 23));

		if (!hasCurrent() && used) {
			return false;
		}

		if (menuMode == 0) {
			if (entry.rank == 0) {
				return false;
			}
		}
		else {
			if (entry.rarity == 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * @param	entry
	 * @return	the description of this item
	 */
	private static String describeItem(LevelRecord entry)
	{
		String s = "MP" + entry.x;
		if (3 <= entry.kind && entry.kind <= 5) {
			if (entry.y == 9999) {
				s += "\u6062\u590d\u6240\u6709HP";
			}
			else {
				s += " \u6062\u590d" + entry.y;
			}
		}
		else if (entry.kind == 9) {
			s += " \u72b6\u6001\u6062\u590d";
		}
		else if (entry.kind == 10) {
			s += " \u653b\u51fb\u529b\u4e0a\u5347";
		}
		else if (entry.kind == 11) {
			s += " \u9632\u5fa1\u529b\u4e0a\u5347";
		}
		else if (entry.kind == 12) {
			s += " \u56de\u907f\u7387\u4e0a\u5347";
		}
		else if (entry.kind == 13) {
			s += " \u89e3\u9664\u80fd\u529b\u63d0\u5347";
		}
		else if (entry.kind == 14) {
			s += " \u9003\u8d70";
		}
		else if (entry.kind == 16) {
			s += " \u6355\u83b7";
		}
		else if (entry.kind == 17) {
			s += " \u81ea\u7206";
		}
		else if (entry.kind == 18) {
			s += " \u62b5\u6321\u653b\u51fb";
		}
		else if (entry.status == 1 && entry.y == 0) {
			s += " \u50ac\u7720";
		}
		else if (entry.status == 3 && entry.y == 0) {
			s += " \u9ebb\u75f9";
		}
		else {
			s += " \u5a01\u529b" + entry.y;
		}

		s = s + " \u65f6\u95f4" + entry.time;
		return s;
	}

	/**
	 * Perform a simple sanity check to restrict the index to within range,
	 * then set the currently acting monster.
	 *
	 * @param	index
	 */
	public final void setTarget(int index)
	{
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
			currentIndex = -1;
			return false;
		}

		inventoryMenu.setCells(children, super.childCount);
		inventoryMenu.reset();
		return true;
	}

	/**
	 * @return	whether the player confirms the action
	 */
	public final boolean confirmAction()
	{
		if (GameContext.keyState(1) == 1) {
			inventoryMenu.moveBack();
		}
		else if (GameContext.keyState(6) == 1) {
			inventoryMenu.moveForward();
		}
		else if (GameContext.keyState(8) == 1) {
			int pick = inventoryMenu.column();
			if (currentIndex != pick && children[pick].isAlive()) {
				setTarget(pick);
				showInfo();
				Combatant actor = current();
				actor.phase = 4;
				actor.countdown = 18;
				actor.showing = false;
				banner = actor.status + "!";
				return true;
			}
		}
		return false;
	}

	/**
	 * Draw the "Select PoE" menu.
	 *
	 * @param	image
	 */
	public final void drawTargetList(Image image)
	{
		GameContext.graphics.setColor(0x000000);
		GameContext.drawText("选择下一个出场的怪兽", 120, 214);
		GameContext.drawImage(image, 118, 110);

		GameContext.graphics.setColor(0xdfdf);
		GameContext.graphics.fillRect(122, 115 + inventoryMenu.column() * 18,
			112, 18);

		GameContext.graphics.setColor(0xdfdf);

		for (int i = MAX_PER_FIGHT * (inventoryMenu.cursor / MAX_PER_FIGHT);
			i < super.childCount && i < (MAX_PER_FIGHT * (inventoryMenu.cursor / MAX_PER_FIGHT) + MAX_PER_FIGHT); i++) {

			if (currentIndex != i && children[i].isAlive()) {
				GameContext.graphics.setColor(0x000000);
			}
			else {
				GameContext.graphics.setColor(0xff0000);
			}

			GameContext.drawString(children[i].status, 124, 110 + 17 + (i % MAX_PER_FIGHT) * 18);
			GameContext.drawString("Lv" + children[i].level, 198, 110 + 17 + (i % MAX_PER_FIGHT) * 18);
		}

		if (inventoryMenu.inFirstRow()) {
			GameContext.drawRegion(4, 170, 108, 12, 6, 12, 0);
		}
		if (inventoryMenu.inLastRow()) {
			GameContext.drawRegion(4, 170, 186, 12, 6, 0, 0);
		}
	}

	/**
	 * "Revive" any KO'd members with 1 HP.
	 */
	public final void clearDead()
	{
		for (int i = 0; i < super.childCount; i++) {
			if (!childAt(i).isAlive()) {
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
		saveHelper.saveState();
		super.save(store);

		context.data.writeInt(gold);
		context.data.writeByte(statusFlags2);
		context.data.writeByte(collectedFlags);

		context.saveBytes(itemCounts, 18);

		context.saveBytes(slotIds, MAX_CAPTURED);
		context.saveBytes(slotLevels, MAX_CAPTURED);
		context.saveBytes(slotStates, MAX_CAPTURED);
		context.saveBytes(slotFlags, MAX_CAPTURED);

		context.saveInts(slotValues, MAX_CAPTURED);
		context.saveInts(slotCounters, MAX_CAPTURED);
	}

	/**
	 * Load/restore the internal variables of the player.
	 *
	 * @param	store
	 */
	public final void load(RecordStore store)
	{
		saveHelper.loadState();
		super.load(store);

		gold = context.data.readInt();
		statusFlags2 = context.data.readByte();
		collectedFlags = context.data.readByte();

		context.loadBytes(itemCounts, 18);

		context.loadBytes(slotIds, MAX_CAPTURED);
		context.loadBytes(slotLevels, MAX_CAPTURED);
		context.loadBytes(slotStates, MAX_CAPTURED);
		context.loadBytes(slotFlags, MAX_CAPTURED);

		context.loadInts(slotValues, MAX_CAPTURED);
		context.loadInts(slotCounters, MAX_CAPTURED);
	}

	/**
	 * @return	whether all quests have been completed
	 */
	public final boolean isFinished()
	{
		if (statusFlags2 == 0x0f) {
			return true;
		}
		return false;
	}

	/**
	 * Record the successful capture of the current monster.
	 */
	public final void learnCurrent()
	{
		collectedFlags |= (0x01 << (itemType - 1));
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
		if (itemType == 5) {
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
		slotIds[slot - 1] = childAt(index).level;
		slotLevels[slot - 1] = childAt(index).attack;
		slotStates[slot - 1] = ((Combatant) childAt(index)).speed;
		slotFlags[slot - 1] = childAt(index).defense;
		slotValues[slot - 1] = ((Combatant) childAt(index)).maxHp;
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
		if (isFull()) {
			return;
		}

		addChild((byte) slot, slotIds[slot - 1]);
		int i = super.childCount - 1;

		childAt(i).attack = slotLevels[slot - 1];
		((Combatant) childAt(i)).speed = slotStates[slot - 1];
		childAt(i).defense = slotFlags[slot - 1];
		((Combatant) childAt(i)).maxHp = (short) slotValues[slot - 1];
		childAt(i).exp = slotCounters[slot - 1];
		childAt(i).fullRestore();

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
		if (gold > 99999999) {
			gold = 99999999;
		}
	}
}
