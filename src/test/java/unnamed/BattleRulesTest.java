/*
 * Checks the battle rules directly on Pet, Squad and Hero objects that are built on the booted
 * game's loaded tables. Most tests need no key presses. They set stats by hand, feed a parsed
 * Command through hit to receiveAttack, and then read back damage, hp, status flags, gauges and
 * capture decisions. The last test plays a real wild battle through Phone instead. Every test
 * shares the one canvas that Phone.boot starts once per JVM, so anything written into its world
 * tables, such as a monster's behaviour, stays for the tests that run later.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules the battles rest on, through Combatant.receiveAttack and its callers, on the loaded tables. */
public class BattleRulesTest {

    private GameCanvas canvas;

    @Before
    public void bootTheGame() {
        canvas = Phone.boot();
    }

    /**
     * Builds a monster from table id and level through startBattle, then clears its battle state
     * so each test starts only from the values it sets itself.
     */
    private Pet monster(int id, int level) {
        Pet pet = new Pet(canvas);
        pet.startBattle((byte) id, level);
        pet.clearBattleState();
        return pet;
    }

    /**
     * The fixed prefix supplies id 0 and the name test. In these tests the first column after the
     * name is the element (5 means none), the second the status kind (1 sleep, 2 poison, 3
     * paralysis, 4 knock-back), the sixth the kind of effect (1 physical, 2 magic) and the eighth
     * the power.
     */
    private static Command action(String columns) {
        Command action = new Command();
        action.parse("0,test," + columns);
        return action;
    }

    /** attacker uses the action on victim: hit as Combatant.useAction does */
    private static void hit(Combatant attacker, Combatant victim, Command action) {
        // receiveAttack reads the attacker's current action, so it must be set first. The tests
        // set victim.missed and attacker.critical themselves before calling this.
        attacker.currentAction = action;
        victim.receiveAttack(attacker);
    }

    @Test
    public void physicalDamageIsAttackPlusPowerLessDefence() {
        // Worked case: attack 20 plus power 5 less defence 10 gives 15. A critical drops the
        // defence, so 20 + 5 = 25. Attack 1 with power 1 goes below zero and is raised to 1. Power
        // 0 and an evaded hit both give 0.
        Pet attacker = monster(1, 5), victim = monster(2, 5);
        attacker.attack = 20;
        victim.defense = 10;
        int hp = victim.hp;
        hit(attacker, victim, action("5,0,0,1,0,1,0,5,3,1")); // element none, effect 1, power 5
        assertEquals(15, victim.damage);
        assertEquals(hp - 15, victim.hp);
        attacker.critical = true; // a critical hit ignores defence
        hit(attacker, victim, action("5,0,0,1,0,1,0,5,3,1"));
        assertEquals(25, victim.damage);
        attacker.critical = false;
        attacker.attack = 1;
        hit(attacker, victim, action("5,0,0,1,0,1,0,1,3,1"));
        assertEquals(1, victim.damage); // at least one
        hit(attacker, victim, action("5,0,0,1,0,1,0,0,3,1"));
        assertEquals(0, victim.damage); // no power: a status move
        victim.missed = true; // evaded
        hit(attacker, victim, action("5,0,0,1,0,1,0,50,3,1"));
        assertEquals(0, victim.damage);
    }

    @Test
    public void magicDamageFollowsTheVictimsAffinity() {
        // The same hit gives 200, 50 and 100 for elements whose affinities are A, C and B, against
        // the 100 of a hit with no element. So A doubles a neutral hit and C halves it.
        Pet attacker = monster(1, 5), victim = monster(12, 5);
        attacker.magic = 100;
        victim.defense = 20;
        victim.affinities = new char[] {'A', 'C', 'B', 'B'};
        hit(attacker, victim, action("1,0,0,1,0,2,0,20,3,0"));
        assertEquals(200, victim.damage);
        hit(attacker, victim, action("2,0,0,1,0,2,0,20,3,0"));
        assertEquals(50, victim.damage);
        hit(attacker, victim, action("3,0,0,1,0,2,0,20,3,0"));
        assertEquals(100, victim.damage);
        hit(attacker, victim, action("5,0,0,1,0,2,0,20,3,0")); // no element: no affinity
        assertEquals(100, victim.damage);
        // The four hits, 450 in all, fell the victim, and a fallen combatant is expected to show
        // phase 1.
        assertFalse(victim.isAlive());
        assertEquals(1, victim.phase);
    }

    @Test
    public void healingStopsAtTheMaximumAndBuffsAndStatsAdd() {
        Squad hero = new Squad(canvas);
        hero.reset();
        hero.hp = 10;
        hit(hero, hero, canvas.world.commands[55]); // a great herb heals everything
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(999, hero.boost);
        hero.gauge = 0;
        hit(hero, hero, canvas.world.commands[47]); // concentration: MP
        // Concentration fills the gauge from 0 to 30.
        assertEquals(30, hero.gauge);
        hit(hero, hero, canvas.world.commands[10]); // strength: attack buff
        assertEquals(10, hero.attackBonus);
        // getAttack adds the buff on top of the base attack, while the strength fruit further down
        // raises the base attack itself by 2.
        assertEquals(hero.attack + 10, hero.getAttack());
        hit(hero, hero, canvas.world.commands[13]); // dispel
        assertEquals(0, hero.attackBonus);
        int attack = hero.attack;
        hit(hero, hero, canvas.world.commands[57]); // a strength fruit
        assertEquals(attack + 2, hero.attack);
    }

    @Test
    public void statusEffectsStunPoisonBlockAndKnockBack() {
        Pet attacker = monster(1, 5), victim = monster(2, 5);
        hit(attacker, victim, action("5,1,100,1,0,1,0,0,3,2")); // sleep
        assertTrue(victim.isStunned());
        victim.waitTime = 30;
        // While the victim is stunned, advanceGauge returns false and leaves waitTime as it was.
        assertFalse(victim.advanceGauge());
        assertEquals(30, victim.waitTime); // a stunned gauge stands still
        // Twenty-four calls in all are enough for sleep to wear off.
        for (int i = 0; i < 23; i++) victim.advanceGauge();
        assertFalse(victim.isStunned()); // and wakes after a while
        hit(attacker, victim, action("5,2,100,1,0,1,0,0,3,2")); // poison
        assertEquals(2, victim.statusFlags & 2);
        int hp = victim.hp;
        victim.waitTime = 0;
        victim.delay = 3;
        // With waitTime 0 and delay 3, a single advanceGauge applies the poison, which must take
        // between 10 and 29 hp.
        victim.advanceGauge();
        assertTrue(hp - victim.hp >= 10 && hp - victim.hp <= 29);
        hit(attacker, victim, action("5,3,100,1,0,1,0,0,3,2")); // paralysis blocks evasion
        assertEquals(4, victim.statusFlags & 4);
        // Speed 99 against a level 1 attacker would favour evasion, yet with paralysis none of 20
        // real attacks sets missed. Target type 2 aims at the opponent itself.
        victim.speed = 99;
        attacker.level = 1;
        attacker.currentAction = action("5,0,0,1,0,1,0,5,3,1");
        attacker.opponent = victim;
        attacker.targetType = 2;
        for (int i = 0; i < 20; i++) {
            attacker.attack(new BattleAction());
            assertFalse(victim.missed);
        }
        victim.statusFlags = 0;
        victim.waitTime = 100;
        victim.delay = 3;
        hit(attacker, victim, action("5,4,1,1,0,1,0,5,3,2")); // knock-back
        // Worked case: 120 / (3 − 1) = 60 is taken off the 100, which leaves 40.
        assertEquals(40, victim.waitTime); // 120 / (delay - 1) knocked back
    }

    @Test
    public void captureOnlyAtATenthOfTheHpWithRoomAndNotOwned() {
        Hero hero = new Hero(canvas);
        hero.inventoryMenu = new SelectionList();
        hero.addChild((byte) 1, 3);
        Pet wild = monster(5, 4);
        // Capture is allowed only at or below a tenth of maxHp. One hp above that is refused, and
        // exactly maxHp / 10 is accepted.
        wild.hp = (short) (wild.maxHp / 10 + 1);
        hero.checkCapture(wild);
        assertFalse(hero.canCapture);
        wild.hp = (short) (wild.maxHp / 10);
        hero.checkCapture(wild);
        assertTrue(hero.canCapture);
        // The library slot is indexed by id − 1, so slot 4 belongs to monster 5.
        hero.slotIds[4] = 7; // one of its kind in the library
        hero.checkCapture(wild);
        assertFalse(hero.canCapture);
        hero.slotIds[4] = 0;
        hero.addChild((byte) 5, 2); // one of its kind in the party
        hero.checkCapture(wild);
        assertFalse(hero.canCapture);
        Pet other = monster(6, 4);
        other.hp = 1;
        hero.addChild((byte) 7, 2);
        // Monsters 1, 5, 7 and 8 make a full party, so even monster 6 at 1 hp is refused.
        hero.addChild((byte) 8, 2); // a full party
        hero.checkCapture(other);
        assertFalse(hero.canCapture);
        Squad trainer = new Squad(canvas);
        trainer.reset();
        trainer.hp = 1;
        hero.removeChild(3);
        // After removeChild there is room in the party again, yet a Squad still cannot be
        // captured.
        hero.checkCapture(trainer); // only a monster
        assertFalse(hero.canCapture);
    }

    @Test
    public void wildMonstersChooseBySkillGroupAndBehaviour() {
        Pet wild = monster(1, 3); // behaviour F: group 1 and 3 only; skills 1 (group 1), 8 (group 2), 6 (group 3), 16 (none)
        Squad hero = new Squad(canvas);
        hero.reset();
        wild.opponent = hero;
        // The choice is random, so 200 rounds check that only skills 1 and 6 ever come up.
        for (int i = 0; i < 200; i++) {
            wild.chooseAction();
            assertTrue("chose " + wild.actionId, wild.actionId == 1 || wild.actionId == 6);
            wild.chooseTarget();
            assertEquals(wild.actionId == 1 ? 2 : 0, wild.targetType); // the hero has no monster: attacks go to the hero
        }
    }

    @Test
    public void wildSelfDestructHurtsTheHerosSideAndEndsTheBattleWithoutReward() {
        Phone.freshGame();
        Phone.wildBattle();
        Hero hero = Phone.player();
        Pet wild = (Pet) Phone.enemy();
        // This writes into the shared monster table, and the behaviour stays for the rest of the
        // run.
        canvas.world.monsters[wild.id - 1].behaviour = 'C';
        wild.skills[0] = 45; // self-destruct is its only choice
        wild.skillCount = 1;
        // With 999 hp on both and no defence, the 60 power lands whole and nobody falls.
        hero.maxHp = hero.hp = hero.current().maxHp = hero.current().hp = 999;
        hero.defense = hero.current().defense = 0;
        int gold = hero.gold, exp = hero.exp;
        // waitWhileActing lets the hero gather MP so the turns keep going, until the game leaves
        // the battle for scene 15.
        Phone.waitWhileActing("the battle ends", () -> Phone.scene() == 15);
        assertEquals(60, 2 * 999 - hero.hp - hero.current().hp); // its power, on the hero or its monster
        assertFalse(wild.isAlive());
        // Unchanged gold and exp show that the self-destruct gave no reward.
        assertEquals(gold, hero.gold);
        assertEquals(exp, hero.exp);
    }
}
