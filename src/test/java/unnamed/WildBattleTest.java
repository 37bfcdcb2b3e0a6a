package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;

public class WildBattleTest {

    private GameCanvas canvas;
    private Hero player;

    @Before
    public void startWildBattle() {
        canvas = boot();
        freshGame();
        player = player();
        player.maxHp = player.hp = 999;
        for (Monster monster : canvas.world.monsters) monster.behaviour = 'F'; // no self-destruction: the battles run to their end
        wildBattle();
        player.current().maxHp = player.current().hp = 999; // the monster outlasts the blows that a test does not want
        Pet wild = (Pet) enemy();
        wild.skills[0] = 1; // it only strikes: no healing, buff or flight changes what a test checks
        wild.skillCount = 1;
    }

    @Test
    public void actionsSkillsAndItemsApplyAndPayTheirCost() {
        Combatant enemy = enemy();
        enemy.statusFlags = 4; // blocked: it cannot evade
        player.itemCounts[0] = 1; // a herb, usable in battle
        player.itemCounts[8] = 1; // a fruit, usable on the field only
        int skill = 0;
        while (player.current().skills[skill] != 16) skill++;
        player.gauge = 10;
        act(1, skill); // not affordable: nothing happens
        assertEquals(0, GameCanvas.flags[17]);
        player.gauge = 100;
        act(1, skill);
        // The skill costs 20 gauge: 100 becomes 80.
        until("the magic is paid", () -> player.gauge == 80, 10000);
        // With magic 30 and defense 10, the damage is (30 + 20 - 10) / 2 = 20.
        assertEquals((player.magic + 20 - enemy.getDefense()) / 2, enemy.damage); // an earth monster halves earth
        player.hp = 100;
        player.defense = 99; // the monster's blows take one HP at most
        while (player.menuPage != 2) press(DOWN);
        press(FIRE);
        assertTrue(player.actionBusy);
        // DOWN selects the fruit; it is refused in battle, so the page stays open.
        press(DOWN);
        press(FIRE);
        assertTrue(player.actionBusy);
        press(UP);
        press(FIRE);
        // Above 140 means the herb healed; the monster's blows alone take at most one HP each.
        until("the herb heals", () -> player.hp > 140, 10000);
        assertEquals(0, player.itemCounts[0]);
        assertEquals(1, player.itemCounts[8]);
    }

    @Test
    public void winAddsTheGoldExperienceAndItemItShows() {
        Combatant enemy = enemy();
        Monster data = canvas.world.monsters[enemy.id - 1];
        data.dropRate = 100;
        int gold = player.gold, exp = player.exp, herbs = player.itemCounts[data.dropItem - 1];
        while (scene() == 29) { // it may heal before the blow lands: strike again
            enemy.statusFlags = 4;
            // At 1 HP any blow that lands ends the battle.
            enemy.hp = 1;
            act(0, 0);
            until("the hero struck", () -> GameCanvas.flags[17] == 0 || scene() != 29, 10000);
        }
        waitScene(30, 10000);
        // Rewards scale with level: level 3 and a gold value of 10 give 30.
        assertEquals(enemy.level * data.gold, GameCanvas.flags[23]);
        assertEquals(enemy.level * data.exp, GameCanvas.flags[24]);
        assertEquals(gold + GameCanvas.flags[23], player.gold);
        assertEquals(exp + GameCanvas.flags[24], player.exp);
        assertEquals(data.dropItem, GameCanvas.flags[25]);
        assertEquals(herbs + 1, player.itemCounts[data.dropItem - 1]);
        assertTrue(player.leveledUp);
        waitBattleEnd();
        press(FIRE);
        // Each FIRE steps flags[27] through the result messages.
        assertEquals(1, GameCanvas.flags[27]);
        press(FIRE);
        assertEquals(2, GameCanvas.flags[27]);
        press(FIRE);
        waitScene(15, 3000);
    }

    @Test
    public void fallenMonsterIsReplacedAndFallenHeroLoses() {
        player.addChild((byte) 2, 3);
        player.current().hp = 1;
        player.current().speed = 0; // no evasion
        enemy().attack = 90;
        // flags[17] at 6 waits for the player to choose a replacement.
        waitWhileActing("the monster falls", () -> GameCanvas.flags[17] == 6);
        press(DOWN);
        press(FIRE);
        assertEquals(1, player.currentIndex);
        assertEquals(0, GameCanvas.flags[17]);
        loseTheBattle();
        waitScene(33, 3000);
        press(FIRE);
        waitScene(3, 3000);
    }

    @Test
    public void captureIsOfferedAtATenthOfTheHpAndAddsTheMonster() {
        Combatant enemy = enemy();
        enemy.statusFlags = 4;
        // Capture is not offered at full HP, so asking for it does nothing.
        act(0, 3);
        assertEquals(0, GameCanvas.flags[17]);
        until("capture is offered", () -> { // it is checked after each of the hero's actions; the monster may heal
            if (GameCanvas.flags[17] == 0) {
                // A tenth of the maximum, rounded down: 45 gives 4.
                enemy.hp = (short) (enemy.maxHp / 10);
                act(0, 2);
            }
            return player.canCapture;
        }, 60000);
        act(0, 3);
        waitScene(32, 10000);
        assertEquals(2, player.childCount);
        assertEquals(enemy.id, player.childAt(1).id);
        assertEquals(enemy.level, player.childAt(1).level);
        press(FIRE);
        waitScene(30, 3000);
    }

    @Test
    public void attackAnimationsHitOnTheFigureAndRunUntilTheirLastSprite() {
        int width = GameCanvas.images[38].getWidth(); // the hero's figure, loaded for the battle
        assertTrue(width < GameCanvas.images[38].getHeight());
        Squad left = new Squad(canvas);
        left.reset();
        left.onLeft = true;
        // lastTurn serves as the figure's x; the hit must fall within [lastTurn, lastTurn +
        // width].
        left.lastRound = 80;
        Pet right = new Pet(canvas);
        right.startBattle((byte) 1, 3);
        right.lastTurn = 160;
        right.lastRound = 80;
        Pet attacker = new Pet(canvas);
        attacker.startBattle((byte) 2, 3);
        BattleScene scene = new BattleScene();
        attacker.currentAction = canvas.world.commands[0]; // a charge (pattern 1) at the hero's side
        scene.setup(attacker, left);
        int hits = 0;
        for (boolean more = true; more; ) {
            int x = scene.positions[0][2] + 15; // the centre that the hit test reads
            more = scene.update();
            if (scene.canCounter) {
                hits++;
                // x is read before the update that reports the hit, since the hit test reads the
                // earlier position.
                assertTrue("hit at x " + x, x >= left.lastTurn && x <= left.lastTurn + width);
            }
        }
        assertTrue(hits > 0);
        attacker.currentAction = canvas.world.commands[15]; // rock slide (pattern 6) across to the right
        scene.setup(attacker, right);
        while (scene.update()) {
        }
        assertTrue(scene.positions[11][2] - 15 > 240); // it ends once the last rock has left the screen
        attacker.currentAction = canvas.world.commands[17]; // blaze (pattern 11): twelve flames
        scene.setup(attacker, right);
        while (scene.update()) assertTrue("no flame drawn at turn " + scene.turns, scene.count > 0);
    }

    @Test
    public void escapeReturnsToTheField() {
        act(0, 1);
        waitScene(15, 10000);
        // Escaping leaves the hero idle on the field, not stuck in an action.
        assertTrue(idle(player));
    }
}
