package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every combatant (enemies and the party alike) is derived from this class, which
 * holds all data and actions shared between them.
 */
public abstract class Combatant {

    // Status text ("NONE" after reset)
    public String status;
    // Current HP / Gauge
    public short hp;
    public short gauge;
    // Maximum HP / Gauge
    public short maxHp;
    public short maxGauge;
    // Character level (up to 50)
    public byte level;
    // Element (1 to 4, 5 for none)
    public byte element;
    // Attack power (up to 99)
    public byte attack;
    // Magic power (up to 999)
    public int magic;
    // Defense power (up to 99)
    public byte defense;
    // Speed stat (up to 99)
    public byte speed;
    // Accumulated EXP points
    public int exp;
    // Affinity per action type ('A': double damage, 'C': half damage)
    public char[] affinities;
    // When true, this combatant is drawn on the left side
    public boolean onLeft;
    // A boss-class combatant (max HP may go up to 9999)
    public boolean boss;
    // Monster or trainer id (starts from 1)
    public int id;
    // Number of the image file this combatant is drawn with
    public int image;
    // Palette of that image (0: the image's own)
    public int palette;
    // Partner sharing this combatant's action, or null
    public Combatant partner;
    // Progress while in phase 2, advancing by 8 up to 120
    public int progress;
    // Current phase (0: none, 1: defeated, 2: progressing, 3: done, 4: blinking)
    public int phase;
    // Id of the selected action (starts from 1)
    public short actionId;
    // The selected action
    public Command currentAction;
    // The side this Combatant is fighting against
    public Combatant opponent;
    // The target of the current action
    public Combatant victim;
    public boolean marked;
    // Target type of the current action (0: self, 2: opponent, 3: opponent's current member)
    public short targetType;
    // Gauge delay of the current action
    public short delay;
    // Action gauge, increasing up to 120; when full, the action is performed
    public short waitTime;
    // Whether to draw this combatant
    public boolean showing;
    // Countdown used by phases 1 and 4
    public short countdown;
    // Animation tick counter
    public short animTick;
    // Frames left for showing the damage/recovery number
    public short effectTimer;
    // Status bits (1: stunned, 2: poisoned, 4: blocked)
    public int statusFlags;
    // Length of the part of the gauge that was knocked back
    public short damageBar;
    // Recovery counter while stunned
    public short stunTimer;
    // Damage received
    public short damage;
    // HP or gauge recovered
    public short boost;
    // Critical hit flag of the attacker
    public boolean critical;
    // Set when the received action missed
    public boolean missed;
    public boolean counterable;
    // Set after a self-destructing action
    public boolean finishing;
    // Evasion flag, shown on the banner
    public boolean evaded;

    public String banner;  // Action banner, cleared after the action is used
    public GameCanvas context;

    public byte attackBonus;  // Stat changes during battle (Buff)
    public byte defenseBonus;
    public byte speedBonus;

    public int lastTurn;
    public int lastRound;

    /** Sets the reference to the game context */
    public Combatant(GameCanvas context) {
        this.context = context;
        affinities = new char[4];
    }

    /**
     * Initializes the base data of the combatant.
     */
    public void reset() {
        status = "NONE";

        hp = 0;
        maxHp = 0;
        gauge = 0;
        maxGauge = 0;
        level = 0;
        element = 0;
        attack = 0;
        magic = 0;
        defense = 0;
        speed = 0;
        exp = 0;

        for (int i = 0; i < 4; i++) {
            // 'B' neither doubles nor halves damage.
            affinities[i] = 'B';
        }

        id = 0;
        image = -1;
        palette = -1;

        showing = true;

        onLeft = true;

        boss = false;
        partner = null;
    }

    /** Replaces the attached context */
    public void setContext(GameCanvas newGameContext) {
        this.context = newGameContext;
    }

    public abstract void onTick();

    public abstract void drawSprites(Image image1, Image image2);

    public abstract void chooseAction();

    public abstract void chooseTarget();

    public abstract void gainLevels(int howMuch);

    /** Loads the images this combatant is drawn with */
    public abstract void loadImages();

    /** Releases the images loaded by loadImages */
    public abstract void releaseImages();

    /**
     * Clip various numerical characteristics to a range which will not break
     */
    public final void clampStats() {
        // The max HP limit depends on whether this is a boss
        if (isBoss()) {
            if (maxHp > 9999) maxHp = 9999;
        } else {
            if (maxHp > 999) maxHp = 999;
        }
        if (maxGauge > 999) maxGauge = 999;

        // These follow the max caps, so hp and gauge are limited by the already-capped maxima.
        if (hp < 0) hp = 0;
        if (hp > maxHp) hp = maxHp;
        if (gauge < 0) gauge = 0;
        if (gauge > maxGauge) gauge = maxGauge;

        if (attack > 99) attack = 99;
        if (defense > 99) defense = 99;
        if (speed > 99) speed = 99;
        if (magic > 999) magic = 999;

        // Base stats are capped first, so 99 - stat is never negative. Only the upper end is
        // capped. For example, attack 95 with bonus 10 leaves bonus 4.
        if (attack + attackBonus > 99)  attackBonus = (byte) (99 - attack);
        if (defense + defenseBonus > 99) defenseBonus = (byte) (99 - defense);
        if (speed + speedBonus > 99)  speedBonus = (byte) (99 - speed);

        if (level > 50) level = 50;
    }

    /** EXP needed to reach the next level, -1 at level 50 */
    public final int expToNextLevel() {
        if (level >= 50) return -1;
        else return level * level * 5;
    }

    /** Add EXP points; returns true if the level went up */
    public boolean gainExp(int v) {
        if (level >= 50) return false;

        byte oldLv = level;
        exp += v;

        // Thresholds are cumulative, because exp is never reduced on a level-up: level 3 needs 45
        // total, level 4 needs 80. At level 0 the threshold is 0, so any call levels up at least
        // once. The loop ends only because gainLevels raises level; it stops at 50 when
        // expToNextLevel returns -1.
        while (exp >= expToNextLevel() && expToNextLevel() != -1) {
            levelUp();
        }

        return (oldLv < level);
    }

    /** To the next level (see child class to actually do the process) */
    public final void levelUp() {
        gainLevels(1);
    }

    /** Apply the received damage to HP */
    public final void takeDamage() {
        effectTimer = 8;
        hp -= damage;

        if (!isAlive()) {
            // updatePhase counts this down once per call; the phase ends after 12 calls.
            countdown = 12;
            phase = 1;
        }
    }

    /** Look up a monster entry; monsterId starts from 1 */
    public final Monster getMonster(int monsterId) {
        // Ids start from 1; id 0 indexes -1 and throws.
        return context.world.monsters[monsterId - 1];
    }

    /** Look up a trainer; trainerId starts from 1 */
    public final Trainer getTrainer(int trainerId) {
        return context.world.trainers[trainerId - 1];
    }

    /** Full recovery */
    public void fullRestore() {
        hp = maxHp;
        gauge = maxGauge;
        statusFlags = 0;
    }

    /** Draw the knocked-back part and the action gauge */
    public final void drawGauges() {
        if (currentAction == null) return;

        // The knocked-back part of the gauge, from the left (0) or the right (240) edge
        if (damageBar != 0) {
            GameCanvas.screen.setColor(0x7F7F7F);
            if (onLeft)  GameCanvas.screen.fillRect(0, 6, damageBar, 8);
            else         GameCanvas.screen.fillRect(240 - damageBar, 6, damageBar, 8);
        }

        // The action gauge (up to 120 pixels), colored by action type
        if (waitTime == 0) return;
        if (currentAction.actionType == 1) {
            GameCanvas.screen.setColor(0xFFFF00);
        } else if (currentAction.actionType == 2) {
            GameCanvas.screen.setColor(0x0000FF);
        } else if (currentAction.actionType == 3) {
            GameCanvas.screen.setColor(0xFF0000);
        } else if (currentAction.actionType == 4) {
            GameCanvas.screen.setColor(0x00FF00);
        } else if (currentAction.actionType == 5) {
            GameCanvas.screen.setColor(0xFFFFFF);
        }
        if (onLeft)  GameCanvas.screen.fillRect(0, 6, waitTime, 8);
        else         GameCanvas.screen.fillRect(240 - waitTime, 6, waitTime, 8);
    }

    /** Banner drawing */
    public final void drawBanner() {
        // Nothing to draw without a banner
        if (banner.length() == 0) return;

        // banner must be non-null; selectAction and clearBattleState set it.
        String dispString = null;
        int dispX = 0;

        GameCanvas.screen.setColor(0);

        if (onLeft) {
            // Draw banner
            GameCanvas.drawClippedSprite(21, 6, 45, 30, 40, 0, 0);
            GameCanvas.drawSpriteAt(20, 0, 21);
            // Select text to be displayed
            if (!evaded) dispString = banner;
            else         dispString = "回避!";
            dispX = 45;
        } else {
            // Draw banner
            GameCanvas.drawClippedSprite(21, 204, 45, 30, 40, 30, 0);
            GameCanvas.drawSpriteAt(20, 240 - 7 - 85, 21);
            // Select text to be displayed
            if (!evaded) dispString = banner;
            else         dispString = "回避!";
            dispX = 240 - 45;
        }

        // Text drawing
        GameCanvas.drawTextAt(dispString, dispX, 38);
    }

    /** Draw a number right-aligned at dispX */
    public final void drawNumber(int number, int dispX, int dispY) {
        drawNumber(number, dispX, dispY, 0);
    }

    /** Draw a number right-aligned at dispX (effect selects the digit row) */
    public final void drawNumber(int number, int dispX, int dispY, int effect) {
        int x = 0;
        do {
            // Digits are 7x9 cells drawn right to left from dispX. The do-while draws a single 0
            // for zero. For example, 123 puts 3 at dispX, 2 at dispX-7 and 1 at dispX-14.
            GameCanvas.drawClippedSprite(2, dispX - x, dispY, 7, 9, (number % 10) * 7, effect * 9);
            x += 7;
        } while ((number /= 10) != 0);
    }

    /** Effect drawing (damage / recovery number) */
    public final void drawEffect(int dispX, int dispY) {
        // Exit instantly if there is no effect timer
        if (effectTimer == 0) return;

        int bias = 0;
        if (damage != 0) bias = 0;
        else if (boost != 0) bias = 1;
        else return;

        // The number rises while the timer counts down
        int value = (bias == 0) ? damage : boost;
        // effectTimer starts at 8, so the offset grows from 0 to 7 pixels as it counts down.
        drawNumber(value, dispX, dispY - (8 - effectTimer), bias);
    }

    /** Drawing of the status icons */
    public final void drawStatusIcons(int dispX, int dispY) {
        if (statusFlags == 0) return;

        for (int i = 0; i < 3; i++) {
            // Rotate the drawing order over time
            int drawIndex = ((animTick >> 4) + i) % 3;
            // Draw an icon if the status bit is on
            if (((statusFlags >> drawIndex) & 1) == 1) {
                if (onLeft) {
                    // The frame cell is x 30 on the left and x 0 on the right; the icon is at 60 +
                    // index * 30.
                    GameCanvas.drawClippedSprite(30, dispX, dispY - drawIndex * 3, 30, 30, 30, 0);
                    GameCanvas.drawClippedSprite(30, dispX, dispY - drawIndex * 3, 30, 30, 60 + drawIndex * 30, 0);
                } else {
                    GameCanvas.drawClippedSprite(30, dispX, dispY - drawIndex * 3, 30, 30, 0, 0);
                    GameCanvas.drawClippedSprite(30, dispX, dispY - drawIndex * 3, 30, 30, 60 + drawIndex * 30, 0);
                }
            }
        }
    }

    /** Initialize internal status (battle) */
    public void clearBattleState() {
        opponent = null;
        victim = null;
        currentAction = null;
        actionId = 0;
        marked = false;
        // -1 matches no branch in selectTargets, so victim stays null and useAction skips
        // receiveAttack.
        targetType = -1;
        delay = 0;
        waitTime = 0;
        statusFlags = 0;
        damageBar = 0;
        stunTimer = 0;
        damage = 0;
        boost = 0;
        critical = false;
        missed = false;
        counterable = false;
        finishing = false;
        evaded = false;
        attackBonus = 0;
        defenseBonus = 0;
        speedBonus = 0;
        progress = 0;
        phase = 0;
        showing = true;
        // An empty banner makes drawBanner return early.
        banner = "";
    }

    /** Action selection process */
    public final void selectAction(short actionId) {
        this.actionId = actionId;

        // Get the data
        currentAction = context.world.commands[actionId - 1];
        // Prepare the gauge
        delay = currentAction.delay;
        // Prepare the banner
        banner = currentAction.name + "!";
        // Mark initialization
        marked = false;

        // A high speed shortens the delay
        if (71 <= speed && speed <= 80) --delay;
        if (81 <= speed && speed <= 99) delay -= 2;

        // Keep the delay at least 1
        if (delay <= 0) delay = 1;
        // Gauges are cleared
        waitTime = 0;

        // Effects 1, 2 and 17 target the opponent, everything else targets self
        if (currentAction.effect == 1 ||
                currentAction.effect == 2 ||
                currentAction.effect == 17) {
            // targetType 3 is never chosen here.
            targetType = 2;
        } else targetType = 0;
    }

    /** Advance the gauge and process the poison damage; returns true when the gauge is full */
    public boolean advanceGauge() {
        // While stunned, the gauge does not advance
        if ((statusFlags & 1) != 0) {
            // It takes 24 calls to reach 120. stunTimer is reset on the first call after the stun
            // bit clears.
            stunTimer += 5;
            if (stunTimer >= 120) {
                statusFlags &= ~1;
            }
            return false;
        }

        stunTimer = 0;

        // Poison process
        if ((waitTime % (40 - delay)) == 0
                &&
                ((statusFlags & 2) != 0)) {
            // Poison deals 10-29 damage
            damage = (short) ((((GameCanvas.random.nextInt() & 0xFF) % 20) + 10));
            takeDamage();
            clampStats();
        }

        // Increase gauge
        waitTime += (10 - delay);

        // The gauge is full at 120
        if (waitTime >= 120) {
            // This is capped so the gauge never draws wider than 120 pixels.
            waitTime = 120;
            return true;
        }

        return false;
    }

    /**
     * Update the animation counter and the timers
     */
    public void tickTimers() {
        // The mask keeps the counter non-negative; it wraps from 32767 to 0.
        animTick = (short) ((animTick + 1) & 0x7FFF);

        if (effectTimer > 0)    --effectTimer;
        if (damageBar > 0)         --damageBar;
    }

    /** Attack from the attacker's point of view */
    public final void attack(BattleAction battleAction) {
        // Determine the target of attack
        selectTargets();

        int t = 0;
        victim.missed = false;

        // Evasion check for effects 1 and 2
        if (currentAction.effect == 1 ||
                currentAction.effect == 2
        ) {
            t = victim.getSpeed() - level;
            // A negative difference becomes a 1% chance, but an exact 0 stays at 0%. For example,
            // speed 30 against level 20 gives 10%.
            if (t < 0) t = 1;

            // Only possible while not stunned or blocked
            if ((victim.statusFlags & 5) == 0 &&
                    rollChance(t)) {
                victim.missed = true;
                victim.evaded = true;

                if (victim.partner != null) victim.partner.evaded = true;
            }
        }

        // Critical hit check
        critical = false;

        // Level 50 gives a 25% critical chance.
        if (rollChance(level / 2))
            critical = true;

        battleAction.setup(this, victim);
    }

    /** Set the victim according to the target type */
    public void selectTargets() {
        victim = null;

        // A non-boss opponent is a party
        Squad enemyParty = null;
        // A non-boss opponent must be a Squad; any other class makes this cast throw.
        if (!opponent.isBoss()) enemyParty = (Squad) opponent;

        if (targetType == 0) {
            victim = this;
        } else if (targetType == 2) {
            // The current party member is targeted only if the party is counterable
			victim = opponent;
			if (enemyParty == null) return;
			if (!enemyParty.hasCurrent()) return;
			if (enemyParty.counterable == false) return;

            victim = enemyParty.current();
        } else if (targetType == 3) {
			victim = opponent;
			if (enemyParty == null) return;
			if (!enemyParty.hasCurrent()) return;

            victim = enemyParty.current();
        }
    }

    /** Use the current action on the victim and on self */
    public final void useAction() {
        // Pay the cost from the gauge
        gauge -= currentAction.cost;

        // The victim is processed before self, so a self-destruct (effect 17) hits the target
        // before its user falls.
        if (victim != null)
            victim.receiveAttack(this);
        applyAction(currentAction);

        // This also empties the action gauge, so the next action starts from 0.
        clearBanner();
    }

    /** Receive the attacker's action */
    public final void receiveAttack(Combatant attacker) {

        effectTimer = 8;
        damage = 0;
        damageBar = 0;
        boost = 0;

        int defense = getDefense();

        // A critical hit ignores defense
        if (attacker.critical)
            defense = 0;

        Command action = attacker.currentAction;

        // Physical damage
        if (action.effect == 1 && !missed) {
            // The (short) cast truncates. A result at or below zero becomes 1, and an action with
            // value 0 always deals 0. For example, 40 + 20 - 70 = -10 gives 1.
            damage = (short) ((attacker.getAttack() + action.value - defense));
            if (damage <= 0) damage = 1;
            if (action.value == 0) damage = 0;

            takeDamage();

            // Wake up
            statusFlags &= ~1;
        }

        // Magical damage
        else if (((action.effect == 2) || (action.effect == 17)) && !missed) {
            damage = (short) ((attacker.magic + action.value - defense));

            // Affinity to the action type doubles or halves the damage
            if (action.actionType != 5) {
                // actionType 1..4 indexes affinities and 5 is neutral. The affinity applies before
                // the floor of 1, so a halved 1 becomes 0 and then 1 again. For example, magic 30
                // + value 20 - defense 10 = 40, and an 'A' affinity makes it 80.
                char chr = affinities[action.actionType - 1];
                if (chr == 'A') damage *= 2;
                if (chr == 'C') damage /= 2;
            }

            if (damage <= 0) damage = 1;
            if (action.value == 0) damage = 0;

            takeDamage();

            // Wake up
            statusFlags &= ~1;
        }

        // HP recovery
        else if ((action.effect == 3)
                || (action.effect == 5)) {
            // HP may pass maxHp here; clampStats below caps it, but boost still shows the full
            // amount.
            hp += action.value;
            boost = action.value;
        }

        // Gauge recovery
        else if (action.effect == 4) {
            gauge += action.value;
            boost = action.value;
        }

        // Status cures
        else if (action.effect == 6) {
            statusFlags &= ~1;
        } else if (action.effect == 7) {
            statusFlags &= ~2;
        } else if (action.effect == 8) {
            statusFlags &= ~4;
        } else if (action.effect == 9) {
            statusFlags = 0;
        }

        // Buffs
        else if (action.effect == 10) {
            attackBonus += 10;
        } else if (action.effect == 11) {
            defenseBonus += 10;
        } else if (action.effect == 12) {
            speedBonus += 10;
        } else if (action.effect == 13) {
            // The partner's buffs are cleared too
            attackBonus = speedBonus = defenseBonus = 0;
            if (partner != null)
                partner.attackBonus = partner.speedBonus = partner.defenseBonus = 0;
        } else if (action.effect == 18) {
            counterable = true;
        }

        // Permanent stat increases
        else if (action.effect == 19) {
            attack += action.value;
        } else if (action.effect == 20) {
            speed += action.value;
        } else if (action.effect == 21) {
            defense += action.value;
        } else if (action.effect == 22) {
            maxHp += action.value;
        } else if (action.effect == 23) {
            gainLevels(action.value);
        }

        // Additional effects, only when the action hit
        if (!missed) {
            if (action.trigger == 1) {
                if (rollChance(action.chance)) {
                    statusFlags |= 1;

                    if (partner != null) {
                        // Actions 1-45 mark the partner
                        boolean partnerSpecial = ( 1 <= partner.actionId && partner.actionId <= 45 );
                        // Only actions 1 to 45, on either side, mark the partner.
                        boolean selfSpecial = ( 1 <= actionId && actionId <= 45 );

                        if (partnerSpecial || selfSpecial)
                            partner.marked = true;
                    }
                }
            } else if (action.trigger == 2) {
                if (rollChance(action.chance)) statusFlags |= 2;
            } else if (action.trigger == 3) {
                if (rollChance(action.chance)) statusFlags |= 4;
            } else if (action.trigger == 4) {
                // waste is 1..chance, so chance must be at least 1 for trigger 4.
                int waste = (((GameCanvas.random.nextInt() & 0xFF) % action.chance) + 1);
                if (partner == null) {  // Knock back the gauge
                    damageBar = (short) (delay - waste);
                    // Amount of gauge to knock back
                    damageBar = (damageBar <= 0) ? 120 : (short) (120 / damageBar);
                    // The knockback cannot exceed the current gauge.
                    if (waitTime < damageBar) damageBar = waitTime;
                    // Decrease gauge
                    waitTime -= damageBar;
                    if (waitTime < 0) waitTime = 0;
                    // After this, damageBar spans from the edge to the old gauge position. For
                    // example, waitTime 100 and knockback 40 leave waitTime 60 and damageBar 100.
                    // drawGauges paints the gauge over the bar, so only 60..100 shows grey.
                    // tickTimers then shrinks the bar by 1 per tick.
                    damageBar += waitTime;  // The knocked-back part is drawn up to the original position
                }
            }
        }

        clampStats();

        // Non-boss recovery display is limited to 3 digits
        if ((!isBoss()) && (boost == 9999)) boost = 999;

        evaded = false;
        if (partner != null)
            partner.evaded = false;
    }

    /** Apply the own side of the used action */
    public void applyAction(Command action) {
        if (action.effect == 13) {
            speedBonus = defenseBonus = attackBonus = 0;
        } else if (action.effect == 14) {
            progress = 0;
            phase = 2;
        } else if (action.effect == 17) {
            // Self-destruct: lose all HP
            damage = hp;
            takeDamage();

            finishing = true;
        }

        // Additional effects on self
        if (action.trigger == 5) {
            if (rollChance(action.chance))
                statusFlags |= 1;
        } else if (action.trigger == 6) {
            if (rollChance(action.chance))
                statusFlags |= 4;
        }

        clampStats();
    }

    /** Copy the partner's action state */
    public final void copyFromPartner() {
        if (partner != null) {
            opponent = partner.opponent;
            currentAction = partner.currentAction;
            delay = partner.delay;
            waitTime = partner.waitTime;
        }
    }

    /** Whether a phase animation is running */
    public boolean isAnimating() {
        if (phase != 0) return true;
        return false;
    }

    /** Advance the current phase; returns false when it is over */
    public boolean updatePhase() {
        if (phase == 1) {
            // Phase 1 stays set when it ends; clearPhase resets it.
            if (--countdown <= 0) return false;
        } else if (phase == 2) {
            progress += 8;
            // This ends after 16 calls, when progress reaches 128.
            if (progress > 120) return false;
        } else {
            // Phase 3 ends at once, and any other phase keeps running.
            if (phase == 3) return false;
            if (phase == 4) {
                showing = true;
                // The combatant is hidden while countdown is above 12 and shown after that.
                if (countdown > 12) showing = false;
                if (--countdown <= 0) {
                    phase = 0;
                    return false;
                }
            }
        }
        return true;
    }

    public void save(RecordStore rs){
        // load must read these fields in exactly this order and with these types.
        context.buffer.writeInt(id);
        context.buffer.writeInt(image);
        context.buffer.writeInt(palette);
        context.buffer.writeString(status);
        context.buffer.writeShort(hp);
        context.buffer.writeShort(gauge);
        context.buffer.writeShort(maxHp);
        context.buffer.writeShort(maxGauge);
        context.buffer.writeByte(level);
        context.buffer.writeByte(element);
        context.buffer.writeByte(attack);
        context.buffer.writeInt(magic);
        context.buffer.writeByte(defense);
        context.buffer.writeByte(speed);
        context.buffer.writeInt(exp);
        context.buffer.writeBoolean(onLeft);
        context.buffer.writeBoolean(boss);
        context.writeChars(affinities,4);
    }

    public void load(RecordStore rs){
        id = context.buffer.readInt();
        image = context.buffer.readInt();
        palette = context.buffer.readInt();
        status = context.buffer.readString();
        hp = context.buffer.readShort();
        gauge = context.buffer.readShort();
        maxHp = context.buffer.readShort();
        maxGauge = context.buffer.readShort();
        level = context.buffer.readByte();
        element = context.buffer.readByte();
        attack = context.buffer.readByte();
        magic = context.buffer.readInt();
        defense = context.buffer.readByte();
        speed = context.buffer.readByte();
        exp = context.buffer.readInt();
        onLeft = context.buffer.readBoolean();
        boss = context.buffer.readBoolean();
        context.readChars(affinities,4);

    }

    /** Roll: succeeds with a probability of chance percent */
    public final boolean rollChance(int chance) {
        // (0..255) % 100 + 1 gives 1..100. A chance of 100 or more always succeeds, and 0 or less
        // never does.
        if ((((GameCanvas.random.nextInt() & 0xFF) % 100) + 1) <= chance)
            return true;
        else
            return false;
    }

    /** True for a boss-class combatant */
    public boolean isBoss() {
        return boss;
    }

    public final boolean isAlive() {
        return hp > 0;
    }

    // Stats (including bonuses)

    public final int getAttack() {
        return (attack + attackBonus);
    }

    public final int getDefense() {
        return (defense + defenseBonus);
    }

    public final int getSpeed() {
        return (speed + speedBonus);
    }

    /** Whether this combatant is stunned */
    public final boolean isStunned() {
        return ((statusFlags & 1) != 0);
    }

    /** Stop showing the effect number */
    public final void stopShake() {
        effectTimer = 0;
    }

    public int getRewardExp() {
        // For example, level 10 yields 50 EXP and 200 gold.
        return level * 5;
    }

    public int getRewardGold() {
        return level * 20;
    }

    /** -1 when there is none */
    public int getRewardItem() {
        return -1;
    }

    public final void clearPhase() {
        phase = 0;
    }

    public final void clearMark() {
        marked = false;
    }

    /** Type of the current action, -1 without one */
    public final int getActionType() {
        if (currentAction == null) return -1;
        return currentAction.actionType;
    }

    /** Clear the gauge, the knocked-back part and the banner */
    public final void clearBanner() {
        waitTime = 0;
        damageBar = 0;
        banner = "";
    }
}
