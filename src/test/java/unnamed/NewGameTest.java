/*
 * Checks the start of a game by key presses. It covers the story and setup screens that give the
 * hero's look, element and starting monster, the world map cursor that hides the world hall until
 * there are four badges, and the field walk with its walls, exits and wild encounters. Before each
 * test the booted game is brought to the world map. If it is not there already, it goes back to
 * the main menu through the pause menu and starts a new game with keys 1 and 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;

public class NewGameTest {

    private GameCanvas canvas;

    @Before
    public void toWorldMap() {
        canvas = boot();
        if (scene() != 13) {
            if (scene() != 3) {
                press(SOFT_LEFT);
                pauseChoose(1);
            }
            waitScene(3, 3000);
            newGame('1', '1');
        }
    }

    @Test
    public void storyAndCharacterSetupGiveTheStartingMonster() {
        // Leaves the prepared game so the setup screens can be played again from the main menu.
        press(SOFT_LEFT);
        pauseChoose(1);
        waitScene(3, 3000);
        choose(0);
        waitScene(7, 3000);
        press(FIRE, 2);
        assertEquals(7, scene());
        press(FIRE);
        waitScene(8, 3000);
        press('2');
        press('5');
        assertEquals(1, GameCanvas.flags[12]);
        press('3');
        press('2');
        assertEquals(0, GameCanvas.flags[12]);
        // The keys 2, 3 and 1 give image 86, element 3 and monster 21 at level 3, with an empty
        // inventory.
        press('2');
        press('3');
        press('1');
        waitScene(9, 3000);
        Hero player = player();
        assertEquals(86, player.image);
        assertEquals(3, player.element);
        assertEquals(1, player.childCount);
        assertEquals(21, player.current().id);
        assertEquals(3, player.current().level);
        for (int i = 0; i < 18; i++) assertEquals(0, player.itemCounts[i]);
        assertEquals(15, GameCanvas.flags[11]);
        while (scene() == 9) press(FIRE);
        waitScene(13, 3000);
    }

    @Test
    public void worldMapCursorHidesTheWorldHallUntilFourBadges() {
        GameCanvas.flags[7] = 0;
        press(RIGHT);
        assertEquals(1, GameCanvas.flags[7]);
        // Without badges the cursor wraps from 1 back to 7, passing over entry 8.
        press(LEFT, 2);
        assertEquals(7, GameCanvas.flags[7]);
        press(SOFT_RIGHT);
        waitScene(16, 3000);
        press(SOFT_LEFT);
        waitScene(13, 3000);
        // Badges count only when the world map is entered, so the test leaves through scene 17 and
        // comes back before UP can reach entry 8.
        player().badges = 0x0f;
        press(FIRE);
        waitScene(17, 3000);
        press('4');
        waitScene(13, 3000);
        press(UP);
        assertEquals(8, GameCanvas.flags[7]);
        press(FIRE);
        waitScene(18, 3000);
        assertEquals(4, GameCanvas.flags[8]);
        // Badges are reset so the shared game does not keep the world hall open for other tests.
        player().badges = 0;
    }

    @Test
    public void fieldWalkBlocksAtWallsLeavesLeftAndMeetsMonsters() {
        GameCanvas.flags[7] = 0;
        press(FIRE);
        waitScene(15, 3000);
        Sprite walker = player().saveHelper;
        assertEquals(4, walker.x);
        // A strongly negative flags[19] keeps encounters off while the walls and exits are tried.
        GameCanvas.flags[19] = -100000;
        hold(DOWN, 60);
        assertTrue(walker.y > 560);
        // The walk stops before the bottom row, where 38 tiles of 16 make 608.
        assertTrue(walker.getBottom() < 38 * 16);
        holdUntil(RIGHT, () -> walker.x >= 240, 10000); // onto the next screen
        assertEquals(15, scene());
        holdUntil(LEFT, () -> scene() != 15, 20000);
        waitScene(13, 3000);
        press(FIRE);
        waitScene(15, 3000);
        GameCanvas.flags[19] = 0;
        until("a wild monster appears", () -> {
            // Walking to and fro about x 120 keeps the hero inside the first screen until a
            // monster appears.
            if (scene() == 15) hold(walker.x < 120 ? RIGHT : LEFT, 10);
            return scene() != 15;
        }, 60000);
        waitScene(27, 1000);
        int monster = GameCanvas.flags[20];
        assertTrue(monster >= 1 && monster <= 10);
        // The monster id lies between 1 and 10, and flags[21] must match its encounter entry for
        // the area in flags[9].
        assertEquals(canvas.world.monsters[monster - 1].encounters[GameCanvas.flags[9] * 2], GameCanvas.flags[21]);
        waitScene(29, 5000);
    }
}
