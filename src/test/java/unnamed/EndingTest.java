/*
 * Plays the world hall by key presses through Phone. The tests cover winning its four trainer
 * battles with the ending and parade that follow, losing there, and the second round offered after
 * an ending. toWorldHall gives the hero four badges, re-enters the world map so they are counted,
 * puts the cursor on entry 8 and enters. winTheWorldHall then toughens the hero and its monster
 * and fights each battle with strikeDown. The second-round test reads the canvas field war and
 * plays the hall itself while that field is false, so it does not depend on test order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;

public class EndingTest {

    private GameCanvas canvas;
    private Hero player;

    @Before
    public void bootTheGame() {
        canvas = boot();
    }

    /** A game with the four badges, in front of the world hall. */
    private void toWorldHall() {
        toWorldMap();
        player = player();
        player.badges = 0x0f;
        press(SOFT_RIGHT); // the world map counts the badges when it is entered
        waitScene(16, 3000);
        press(SOFT_LEFT);
        waitScene(13, 3000);
        // Entry 8 of the world map cursor is the world hall.
        GameCanvas.flags[7] = 8;
        press(FIRE);
        waitScene(18, 3000);
    }

    private void winTheWorldHall() {
        toWorldHall();
        player.maxHp = player.current().maxHp = player.current().hp = 999; // hero and monster outlast the trainers' blows
        player.defense = player.current().defense = 99;
        for (int battle = 0; battle < 4; battle++) {
            assertEquals(new int[] {47, 56, 60, 63}[battle], canvas.menuBox.index);
            while (scene() == 18) press(FIRE);
            waitScene(29, 5000);
            // The four trainers come in order as enemy ids 17 to 20. strikeDown(false) strikes the
            // trainer rather than its monster.
            assertEquals(17 + battle, enemy().id);
            while (scene() == 29) strikeDown(false);
            waitBattleEnd();
            while (scene() == 30) press(FIRE);
            waitScene(18, 3000);
        }
        assertEquals(71, canvas.menuBox.index);
        press(FIRE);
        waitScene(10, 3000);
    }

    @Test
    public void winningTheWorldHallPlaysTheEndingAndRecordsTheElement() {
        winTheWorldHall();
        assertEquals(31, GameCanvas.flags[11]);
        press(FIRE, 2);
        assertEquals(33, GameCanvas.flags[11]);
        press(FIRE);
        waitScene(11, 3000);
        // A second monster is added because the parade is expected to reach a second monster.
        player.addChild((byte) 3, 4);
        until("the parade reaches the second monster", () -> GameCanvas.flags[29] == 1, 20000);
        until("the parade ends", () -> scene() == 12, 20000);
        // After the parade, element 1 is learned and the canvas field war is true.
        assertTrue(player.isLearned(1));
        assertTrue((Boolean) field(canvas, "war"));
        press(FIRE);
        waitScene(3, 3000);
    }

    @Test
    public void losingInTheWorldHallEndsTheGame() {
        toWorldHall();
        while (scene() == 18) press(FIRE);
        waitScene(29, 5000);
        loseTheBattle();
        waitScene(18, 3000);
        assertEquals(68, canvas.menuBox.index);
        press(FIRE);
        waitScene(33, 3000);
        press(FIRE);
        waitScene(3, 3000);
    }

    @Test
    public void secondRoundOffersTheFifthElementAndKeepsWhatBeginKeeps() {
        if (!(Boolean) field(canvas, "war")) {
            winTheWorldHall();
            while (scene() != 12) press(FIRE);
            press(FIRE);
            waitScene(3, 3000);
        }
        player = player();
        press(RIGHT);
        // After an ending, RIGHT from entry 0 lands on 2, so continue (entry 1) is skipped.
        assertEquals(2, GameCanvas.flags[0]); // no continue after an ending
        press(LEFT);
        player.collectedFlags = 0x0f;
        int gold = player.gold, level = player.level, first = player.childAt(0).id, firstLevel = player.childAt(0).level;
        choose(0);
        waitScene(7, 3000);
        while (scene() == 7) press(FIRE);
        waitScene(8, 3000);
        press('1');
        press('5');
        // The '5' key picks the fifth element in the setup screen.
        assertEquals(5, GameCanvas.flags[14]);
        press('1');
        waitScene(9, 3000);
        assertTrue(player.isFifthSlot());
        assertEquals(0, player.badges);
        // A second round starts with no badges and an empty party. Each former monster's level
        // waits in its library slot at id − 1, and gold, level and collected flags are kept.
        assertEquals(0, player.childCount); // the party waits in the library
        assertEquals(firstLevel, player.slotIds[first - 1]);
        assertEquals(gold, player.gold);
        assertEquals(level, player.level);
        assertEquals(0x0f, player.collectedFlags);
    }
}
