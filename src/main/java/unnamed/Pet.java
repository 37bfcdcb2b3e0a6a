/*
 * Builds a battle monster from monster data and keeps its learned skills. startBattle resets the
 * pet, copies the base stats and up to three base skills, then calls gainLevels to grow from level
 * 1 to the requested level. gainLevels adds stats by growth letter and grants skills or affinities
 * at the level thresholds it crosses. chooseAction and findSkill pick a skill by behaviour tag,
 * and chooseTarget picks a target type. save and load write and read the same fields in the same
 * order.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * A monster taking part in battle, together with the skills it has learned.
 */
public final class Pet extends Combatant
{
	/**
	 * Fixed room for 10 skill ids, of which only the first skillCount are in use; save and load
	 * always move all 10.
	 */
	public short[] skills;
	public int skillCount;

	public Pet(GameCanvas ctx)
	{
		super(ctx);
		context = ctx;
		skills = new short[10];
		reset();
	}

	/**
	 * Clears combat state and the learned skill list and sets the boss flag.
	 */
	public final void reset()
	{
		super.reset();
		skillCount = 0;
		// Set after super.reset(), so every reset leaves the pet marked as a boss.
		boss = true;
	}

	/**
	 * Sets up the pet from monster data without a benefactor.
	 */
	public final boolean startBattle(byte id, int level)
	{
		return startBattle(id, level, null);
	}

	/**
	 * Applies monster data to the combat fields and levels the pet up to the
	 * given level. The pet takes its side of the field from the benefactor.
	 */
	public final boolean startBattle(byte id, int level, Squad benefactor)
	{
		Monster m = getMonster(id);
		reset();
		partner = benefactor;
		this.id = id;
		image = m.image;
		status = m.name;
		element = m.element;
		maxHp = (short) m.stats[3];
		maxGauge = 9999;
		attack = (byte) m.stats[0];
		defense = (byte) m.stats[2];
		speed = (byte) m.stats[1];
		this.level = 1;
		fullRestore();
		onLeft = true;
		// onLeft stays true only when a benefactor is given and that benefactor is on the left.
		if (benefactor == null || !benefactor.onLeft)
			onLeft = false;

		for (int i = 0; i < 4; i++)
			affinities[i] = m.affinities[i];

		// Entries of -1 or 0 mean no skill and are not added.
		for (int i = 0; i < 3; i++)
			if (m.skills[i] != -1 && m.skills[i] != 0)
				skills[skillCount++] = m.skills[i];
		// The pet starts at level 1, so it gains level-1 levels; for level 5 with growth 'B',
		// gainLevels(4) adds 8 attack, 4 speed, 8 defense and 80 maxHp.
		level--;
		gainLevels(level);
		// Runs again so HP and gauge match the maxHp raised by levelling.
		fullRestore();
		return true;
	}

	@Override
	public final void loadImages()
	{
		// Image slot 41 holds the left-side sprite and slot 44 the right-side sprite.
		context.loadImage(onLeft ? 41 : 44, image);
	}

	@Override
	public final void releaseImages()
	{
		// Only the right-side slot 44 is cleared here.
		if (onLeft)
		{
			return;
		}

		context.clearImage(44);
	}

	@Override
	public final void gainLevels(int amount)
	{
		if (level >= 50)
		{
			return;
		}

		if (amount < 0)
		{
			return;
		}

	int previousLevel = level;
	Monster data = getMonster(id);
	level += amount;

	// Any other growth letter raises the level but adds no stats.
	if (data.growth == 'B')
	{
		attack += 2 * amount;
		speed += 1 * amount;
		defense += 2 * amount;
		maxHp+= 20 * amount;
	} else if (data.growth == 'A')
	{
		attack += 3 * amount;
		speed += 1 * amount;
		defense += 1 * amount;
		maxHp+= 20 * amount;
	} else if (data.growth == 'D')
	{
		attack += 1 * amount;
		speed += 1 * amount;
		defense += 3 * amount;
		maxHp+= 25 * amount;
	} else if (data.growth == 'S')
	{
		attack += 2 * amount;
		speed += 2 * amount;
		defense += 1 * amount;
		maxHp+= 15 * amount;
	}

	// The match holds when there is no partner, when the partner shares the element, or when the
	// partner's element is 5.
	boolean affinityMatch = true;
	if (partner != null)
		{
			if(partner.element != element)
			affinityMatch = false;
			if(partner.element == 5)
			affinityMatch = true;
		}

	final byte[] skillGainLevels = {3, 6,12,18,24,30};

	for (int i = 0; i < 6; i++)
		{
			// Each threshold crossed in this call grants its entry; going from level 5 to 13
			// crosses 6 and 12 and grants skillIds[1] and skillIds[2].
			if (previousLevel < skillGainLevels[i] && level >= skillGainLevels[i])
		{
				// The level-30 reward is withheld when the elements do not match.
				if (skillGainLevels[i] == 30 && !affinityMatch)
					break;

				int skillID = data.skillIds[i];

				if (skillID == 0)
					continue;

				// values above 255 set an affinity: high byte is the element digit, low byte the grade
				if (skillID > 255)
					affinities[((skillID >> 8) & 0xFF) - 48 - 1] = (char) (skillID & 0xFF);
				else
					skills[skillCount++] = (short) skillID;
			}
		}

		clampStats();
		gauge = 9999;
		maxGauge = 9999;
	}

	public final void onTick()
	{
		drawFigure(0, 0);
	}

	/**
	 * Renders the pet sprite on its side of the field and places the effect
	 * and the status icons relative to it.
	 */
	private void drawFigure(int xOffset, int yOffset)
	{
		int xPos;
		int imgWidth, imgHeight;

	if (onLeft)
	{
			// progress shifts the left sprite further left and the right sprite further right;
			// lastTurn and lastRound keep the sprite's top-left corner.
			xPos = xOffset - progress;
			imgWidth = context.images[41].getWidth();
			imgHeight = context.images[41].getHeight();
			lastTurn = 100 + xPos - imgWidth;
			lastRound = 140 + yOffset - imgHeight;
			if (showing)
				context.drawFullImage(context.screen, context.images[41], lastTurn, lastRound);

			drawEffect(100 - imgWidth / 2 + xPos, 130 + yOffset);
			drawStatusIcons(85 + xPos, 140 - imgHeight + yOffset);
		}
		else
		{
			xPos = xOffset + progress;
			imgWidth = context.images[44].getWidth();
			imgHeight = context.images[44].getHeight();
			// With no partner, the right sprite is centred in a 100-pixel-wide area.
			if (partner == null)
				xPos += (100 - imgWidth) / 2;

			lastTurn = 140 + xPos;
			lastRound = 140 + yOffset - imgHeight;

			if (showing)
				context.drawImageAt(context.images[44], lastTurn, lastRound);

			drawEffect(140 + imgWidth / 2 + xPos, 130 + yOffset);
			drawStatusIcons(125 + xPos, 140 - imgHeight + yOffset);
		}
	}

	/**
	 * Picks a random skill, weighting the skill types by the monster's
	 * behaviour tag. Some skills are excluded depending on whether the pet
	 * has a partner.
	 */
	public final void chooseAction()
	{
		char behaviour = context.world.monsters[id - 1].behaviour; 
		int skillID;
		do 
		{
		skillID = -1;
		// roll falls in 1..100; for behaviour 'D', a roll of 80 takes the third branch and asks
		// for a type-2 skill.
		int roll = ((context.random.nextInt() & 0xFF) % 100) + 1;
		if (behaviour == 'F')
		{
			if (roll <= 90)
				skillID = findSkill(1);
			else
				skillID = findSkill(3);
		} 
		else if (behaviour == 'D')
		{
			if (roll <= 70)
				skillID = findSkill(1);
			else if (roll <= 85)
				skillID = findSkill(2);
			else if (roll <= 95)
				skillID = findSkill(3);
			else if ((skillID = findSkill(4)) == -1)
				skillID= 45;
		} else if (behaviour == 'B')
		{
				if (roll <= 50)
					skillID = findSkill(1);
				else if (roll <= 65)
					skillID = findSkill(2);
				else if (roll <= 95)
					skillID = findSkill(3);
				else if ((skillID = findSkill(4)) == -1) 
					skillID = 45;
		} else if (behaviour == 'C')
		{
			if (roll <= 40)
				skillID = findSkill(1);
			else if (roll <= 60)
				skillID = findSkill(2);
			else if (roll <= 80)
				skillID = findSkill(3);
			else if ((skillID = findSkill(4)) == -1) 
				skillID = 45;
		}
		// Skills 45 and 7 are refused when there is a partner, and 29 and 31 when there is none; a
		// refused skill or a missing type sets -1, which rolls again.
		if (partner != null) 
		{
			if (skillID == 45)
				skillID = -1;
			if (skillID == 7)
				skillID = -1;
		}
		else 
		{
			if (skillID == 29)
				skillID = -1;
			if (skillID == 31) 
				skillID = -1;
		}
	} while (skillID == -1); 
	selectAction((short) skillID);
	}

	private int findSkill(int skillType)
	{
		// Starts at a random index and wraps around, so each learned skill is checked once; skill
		// ids start at 1, hence the -1 when indexing commands.
		int pos = ((context.random.nextInt() & 0xF) % skillCount);
		for (int i = 0; i < skillCount; i++)
		{
			if (skillType == context.world.commands[skills[pos] - 1].aiType)
				return skills[pos];
			pos = (pos + 1) % skillCount;
		}
		return -1;
	}

	public final void chooseTarget()
	{
		copyFromPartner();
		Squad other = (Squad) opponent;

		// Only effects 1, 2 and 17 choose between target types 2 and 3; if the opposing squad has
		// no current member, type 2 is forced.
		if (currentAction.effect == 1 || currentAction.effect == 2 || currentAction.effect == 17)
		{
			if(other.hasCurrent() == false)
			{
				targetType = 2;
				return;
			}
			
			int choice = (context.random.nextInt() & 1) == 0 ? 1 : 0;
			// Type 2 needs a coin flip of 0, an opponent that is not counterable and an aiType
			// other than 13; every other case gives type 3.
			if (choice == 0 && !other.counterable && currentAction.aiType != 13)
				targetType = 2;
			else
				targetType = 3;
		} else
		{
			targetType = 0;
		}
	}

	/**
	 * Draws the portrait and the HP number.
	 */
	public final void drawSprites(Image under, Image back)
	{
		context.drawImageAt(back, 126, 144);
		drawNumber(hp, 228, 150);
	}

	/**
	 * Draws the stat sheet: name, level, element, stats, experience, and the
	 * element names with their affinity symbols.
	 */
	public final void drawInfo()
	{
		context.screen.setColor(0);
		context.drawTextLeft(status + " Lv" + level, 119, 14);
		context.drawTextLeft("属性" + context.world.elements[element - 1], 119, 30);
		context.drawTextLeft("HP" + maxHp, 119, 46);
		context.drawTextLeft("攻击" + attack, 119, 62);
		context.drawTextLeft(" 回避" + speed, 119, 78);
		context.drawTextLeft("防御" + defense, 119, 94);
		String done = "经验 " + exp;
		done += "/";
		// A result of -1 from expToNextLevel is shown as "----".
		done += expToNextLevel() != -1 ? ("" + expToNextLevel()) : "----";
		context.drawTextLeft(done, 119, 110);
		done = "";
		String marks = "";
		for (int i=0; i<4; i++)
		{
			done+= context.world.elements[i];
			// Grades other than A, B and C add no mark.
			if (affinities[i] == 'A')
				marks+= "◎";
			else if(affinities[i] == 'B')
				marks+= "○";
			else if(affinities[i] == 'C')
				marks+= "△";
		}
		context.drawTextLeft(done, 179, 152);
		context.drawTextLeft(marks, 179, 168);
	}

	public final void save(RecordStore rs)
	{
		super.save(rs);
		// Must stay in step with load: base fields first, then 10 shorts, then the count.
		context.writeShorts(skills, 10);
		context.buffer.writeInt(skillCount);
	}

	public final void load(RecordStore rs)
	{
		super.load(rs);
		context.readShorts(skills, 10);
		skillCount = context.buffer.readInt();
	}

	public final boolean isBoss()
	{
		return true;
	}

	public final int getRewardGold()
	{
		// Rewards grow in proportion to level; monster ids start at 1.
		return level * context.world.monsters[id - 1].gold;
	}

	public final int getRewardExp()
	{
		return level * context.world.monsters[id - 1].exp;
	}

	public final int getRewardItem()
	{
		Monster d = context.world.monsters[id - 1];
		// The roll falls in 0..99 and is compared with <=, so a dropRate of 50 gives the item on
		// rolls 0 through 50.
		if (((context.random.nextInt() & 255) % 100) <= d.dropRate)
		{
			return d.dropItem;
		}

		return -1;
	}
}
