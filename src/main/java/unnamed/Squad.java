/*
 * A battle combatant that owns four Pet slots and fights alongside the one picked by currentIndex,
 * which is -1 when no child is active. enterStage builds the squad from a Trainer record: it
 * resets stats, takes the trainer's image, element and level, then adds the trainer's listed
 * monsters at the squad's new level. Per-frame calls such as advanceGauge, tickTimers, isAnimating
 * and updatePhase go to the current child first and then to the Combatant behaviour.
 * compactChildren keeps living children packed at the front, so childCount is also the index of
 * the next free slot.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Squad extends Combatant {
  public boolean leveledUp;
  public boolean childLeveledUp;

  public int currentIndex;
  public int childCount;

  public Pet[] children;

  public Squad(GameCanvas context) {
    super(context);

    this.context = context;

    children = new Pet[4];
  }

  public void reset() {
    super.reset();

    attack = 10;
    speed = 60;
    magic = 100;
    defense = 10;
    
    hp = maxHp = 100;
    gauge = maxGauge = 100;

    childCount = 0;
    currentIndex = -1;

    level = 1;
    exp = 0;

    // Every slot gets a Pet here, so setContext and compactChildren can call into all four slots.
    for (int i = 0; i < 4; ++i) {
      children[i] = new Pet(context);
      children[i].reset();
    }
  }

  public final void setContext(GameCanvas context) {
    this.context = context;
    super.setContext(context);

    for (int i = 0; i < 4; ++i) {
      children[i].setContext(context);
    }
  }

  public final boolean enterStage(byte level) {
    reset();

    Trainer trainer = getTrainer(level);

    id = level;
    image = trainer.image;
    palette = trainer.palette;
    status = trainer.name;

    onLeft = false;

    element = trainer.element; 
    
    // Affinities are derived from element, so this must run after element is assigned.
    updateSlots();

    // Trainer level 1 adds nothing; level 5 adds 4 levels, giving maxHp 100 + 40 = 140 and magic
    // 100 + 8 = 108 before clampStats.
    gainLevels(trainer.level - 1);

    // addChild passes this.level, so children are created after gainLevels to match the squad's
    // raised level.
    currentIndex = 0;

    for (int i = 0; i < 4; ++i) {
      if (trainer.monsters[i] != -1) {
        addChild((byte) trainer.monsters[i], this.level);
      }
    }

    // Calls the Combatant version directly, so the children's own fullRestore is not run here.
    super.fullRestore();

    return true;
  }

  /**
   * Element 1 to 4 marks the matching slot 'C', element 5 marks every slot 'c', and any other
   * element leaves all four at 'B'.
   */
  public final void updateSlots() {
    for (int i = 0; i < 4; ++i) {
      affinities[i] = 'B';
    }

    if (element == 1) {
      affinities[0] = 'C';
    } else if (element == 2) {
      affinities[1] = 'C';
    } else if (element == 3) {
      affinities[2] = 'C';
    } else if (element == 4) {
      affinities[3] = 'C';
    } else if (element == 5) {
      for (int i = 0; i < 4; ++i) {
        affinities[i] = 'c';
      }
    }
  }


  public void loadImages() {
    if (palette != 0) {
      GameCanvas.images[42] = context.loadPng(image, palette + 1);
    } else {
      GameCanvas.loadImage(42, image);
    }

    if (hasEmblem()) {
      GameCanvas.images[43] = context.loadPng(83, element);
    }

    if (currentIndex != -1 && children[currentIndex] != null) {
      counterable = false;
      children[currentIndex].loadImages();
    }
  }

  public void releaseImages() {
    GameCanvas.clearImage(42);

    if (currentIndex != -1 && children[currentIndex] != null) {
      children[currentIndex].releaseImages();
    }
  }

  final public boolean addChild(byte type, int level) {
    // Compacting first frees the slots of dead children; the add fails only when four living
    // children remain.
    childCount = compactChildren();

    if (childCount == 4) {
      return false;
    }

    children[childCount].setContext(context);
    // Post-increment starts the Pet in the old free slot, then counts it.
    children[childCount++].startBattle(type, level, this);

    return true;
  }

  public final void removeChild(int index) {
    if (childCount == 0) {
      return;
    }

    // The child is removed by zeroing its hp and compacting.
    children[index].hp = 0;
    childCount = compactChildren();

    // Survivors shift left, so the current index follows them: current 2 with index 0 removed
    // becomes 1.
    if (currentIndex == index) {
      currentIndex = -1;
    } else if (currentIndex > index) {
      --currentIndex;
    }

    if (currentIndex != -1 && children[currentIndex] != null) {
      children[currentIndex].loadImages();
    }
  }

  // Moves living children to the front and refills the remaining slots with fresh ones.
  public final int compactChildren() {
    // j counts survivors and is the next write position; since j never passes i, a copy never
    // overwrites a slot not yet read.
    int j = 0;
    for (int i = 0; i < 4; ++i) {
      if (children[i].isAlive()) {
        children[j] = children[i];
        ++j;
      } else {
        children[i].reset();
      }
    }

    // Slots freed by the shift get new Pets, so a survivor is not left in two slots.
    for (int i = j; i < 4; ++i) {
      children[i] = new Pet(context);
      children[i].reset();
    }

    return j;
  }

  public final void gainLevels(int n) {
    if (n < 0) {
      return;
    }

    // The cap is checked on the level before n is added, so a large n can pass it and relies on
    // clampStats afterwards.
    if (level >= 99) {
      return;
    }

    level += n;
    maxHp += 10 * n;
    maxGauge += 10 * n;
    attack += 1 * n;
    speed += 1 * n;
    magic += 2 * n;
    defense += 1 * n;

    clampStats();
  }

  public final boolean gainExp(int exp) {
    if (hasCurrent()) {
      // Both flags stay set until clearBattleState clears them.
      childLeveledUp = current().gainExp(exp);
    }

    leveledUp = super.gainExp(exp);
    return leveledUp;
  }

  public final void fullRestore() {
    super.fullRestore();

    for (int i = 0; i < childCount; ++i) {
      children[i].fullRestore();
    }
  }

  public final void updateMessage() {
    if (onLeft) {
      boolean firstLine = rollChance(50);
      if (image == 84) {
        banner = firstLine ? "走吧!" : "决不会输!";
      } else {
        banner = firstLine ? "走吧!" : "决不会输!";
      }
    } else {
      // For the right-hand side, id holds the stage level from enterStage and the trainers array
      // starts at zero, hence id - 1.
      banner = context.world.trainers[id - 1].note;
    }
  }

  public final void clearBattleState() {
    leveledUp = childLeveledUp = false;

    super.clearBattleState();
    for (int i = 0; i < childCount; ++i) {
      childAt(i).clearBattleState();
    }
  }

  public final boolean advanceGauge() {
    if (hasCurrent()) {
      // The child copies from its partner before its own gauge advances.
      current().copyFromPartner();
      current().advanceGauge();
    }

    return super.advanceGauge();
  }

  public final void tickTimers() {
    if (hasCurrent()) {
      current().tickTimers();
    }

    super.tickTimers();
  }

  public final boolean isAnimating() {
    // A child in phase 1 or 4 takes over the squad's animation state and reports animating without
    // asking the Combatant.
    if (hasCurrent()) {
      if (current().phase == 1) {
        clearBanner();
        phase = 5;
        return true;
      } else if (current().phase == 4) {
        phase = 0;
        return true;
      }
    }

    return super.isAnimating();
  }

  public final boolean updatePhase() {
    if (hasCurrent()) {
      // Phase 2 is pushed down to the child, and while the child's updatePhase returns false the
      // squad's own phase does not advance.
      if (phase == 2) {
        current().phase = 2;
      }
      if (!current().updatePhase()) {
        return false;
      }
    }

    return super.updatePhase();
  }

  public final void applyAction(Command action) {
    // Effects 14 and 16 change only the squad's phase and return; effect 13 clears the bonuses and
    // is still forwarded to the child.
    switch (action.effect) {
      case 13: {
        speedBonus = defenseBonus = attackBonus = 0;
        break;
      }

      case 14: {
        progress = 0;
        phase = 2;
        return;
      }

      case 16: {
        phase = 3;
        return;
      }
    }

    if (hasCurrent()) {
      current().applyAction(action);
    }
  }

  public final void selectTargets() {
    super.selectTargets();

    // With no victim chosen and target type 1, the current child is the fallback target, or the
    // squad itself when none is active.
    if (victim == null && targetType == 1) {
      victim = hasCurrent() ? current() : this;
    }
  }

  public void onTick() {
    drawAt(0, 0);
  }

  public void drawAt(int dx, int dy) {
    dx += progress;

    if (currentIndex != -1) {
      children[currentIndex].onTick();
    }

    // The sprite position is kept in lastTurn and lastRound after the child is drawn.
    lastTurn = dx + 180;
    lastRound = dy + 80;

    if (showing) {
      GameCanvas.drawSpriteAt(42, lastTurn, lastRound);

      if (hasEmblem()) {
        GameCanvas.drawSpriteAt(43, dx + 234 - 17, dy + 90);
      }
    }
    drawEffect(dx + 210, dy + 130);

    drawStatusIcons(dx + 165, dy + 65);
  }

  public final void drawSprites(Image modeOn, Image modeOff) {
    if (onLeft) {
      GameCanvas.drawImageAt(modeOn, 0, 166 - 22);
      drawNumber(hp, 102, 149);
      drawNumber(gauge, 102, 159, 1);

      if (!hasCurrent()) {
        return;
      }

      GameCanvas.drawImageAt(modeOff, 0, 194 - 22);
      drawNumber(current().hp, 102, 178);
    } else {
      GameCanvas.drawImageAt(modeOn, 126, 166 - 22);
      drawNumber(hp, 228, 149);
      drawNumber(gauge, 228, 159, 1);

      if (!hasCurrent()) {
        return;
      }

      GameCanvas.drawImageAt(modeOff, 126, 194 - 22);
      drawNumber(current().hp, 228, 178);
    }
  }

  public final void chooseAction() {
    // Action 46 is taken on the 5 percent roll or when no active child can act.
    if (!rollChance(95) || !canAct()) {
      selectAction((short) 46);
    } else {
      boolean friendly_special;
      boolean hostile_special;
      // The child's pick is rerolled while it is rejected: effect 18 while counterable, effect 13
      // when own bonuses are set or the opponent has none, effect 3 at full hp.
      do {
        current().chooseAction();
        currentAction = current().currentAction;
        banner = current().banner;

        friendly_special = attackBonus != 0 || defenseBonus != 0 || speedBonus != 0;
        hostile_special = opponent.attackBonus != 0 || opponent.defenseBonus != 0 || opponent.speedBonus != 0;

        // Without enough gauge for the cost the action becomes 48 on an 80 percent roll, otherwise
        // 46.
        if (gauge < currentAction.cost) {
          selectAction(rollChance(80) ? (short) 48 : (short) 46);
        }
      } while (counterable && currentAction.effect == 18 || 
          (friendly_special && currentAction.effect == 13) ||
          (!hostile_special && currentAction.effect == 13) ||
          (hp == maxHp && currentAction.effect == 3));
    }
  }

  public final void chooseTarget() {
    current().chooseTarget();
    targetType = current().targetType;
  }

  public final boolean nextChild() {
    // With childCount 2 and currentIndex 1 there is no next child and false is returned.
    if (currentIndex + 1 >= childCount) {
      return false;
    }

    ++currentIndex;

    if (children[currentIndex] != null) {
      counterable = false;
      children[currentIndex].loadImages();
      // Phase 4 hidden with a countdown of 18 starts the entry that isAnimating watches for.
      children[currentIndex].phase = 4;
      children[currentIndex].showing = false;
      children[currentIndex].countdown = 18;
      banner = children[currentIndex].status + "!";
    }

    return true;
  }

  public void save(RecordStore rs) {
    super.save(rs);

    // Written after the Combatant data in the same order load reads it.
    context.buffer.writeInt(currentIndex);
    context.buffer.writeInt(childCount);
    for (int i = 0; i < childCount; ++i) {
      children[i].save(rs);
    }
  }

  public void load(RecordStore rs) {
    super.load(rs);
    currentIndex = context.buffer.readInt();
    childCount = context.buffer.readInt();
    for (int i = 0; i < childCount; ++i) {
      children[i].load(rs);
      // The partner link is set again on load because save does not write it.
      children[i].partner = this;
    }
  }

  /**
   * Only valid when hasCurrent is true; with currentIndex -1 the array access throws.
   */
  public final Pet current() {
    return children[currentIndex];
  }

  public final Pet childAt(int index) {
    return children[index];
  }

  public final boolean isFull() {
    return childCount == 4;
  }

  public final boolean hasCurrent() {
    return currentIndex != -1;
  }

  public final boolean canAct() {
    return hasCurrent() && !current().isStunned();
  }

  /**
   * Only image ids 85, 87, 92 and 93 show an emblem.
   */
  private boolean hasEmblem() {
    if (image == 0) {
      return false;
    }
    if ((image == 85) || (image == 87) || (image == 92) || (image == 93)) {
      return true;
    } else {
      return false;
    }
  }

}
