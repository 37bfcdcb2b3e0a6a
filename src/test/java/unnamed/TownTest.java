/*
 * Drives the game by simulated key presses from town scene 17 and checks its services through the
 * speech index in the message box, the hero and party fields and the shared GameCanvas.flags.
 * Setup walks into the town only when the game is elsewhere; each test enters a service with a
 * number key, waits for its scene and leaves again, so the next test also starts from scene 17.
 * Hall battles boost the hero and monster to 999 HP and 99 defence so that the trainers cannot win
 * them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;

public class TownTest {

    private GameCanvas canvas;
    private Hero player;

    @Before
    public void toFirstTown() {
        canvas = boot();
        // boot() can hand back a game already in the town, so the walk from the world map runs
        // only when the scene differs from 17.
        if (scene() != 17) {
            toWorldMap();
            player = player();
            // One HP on hero and monster makes the arrival's restore visible to the first test.
            player.hp = 1;
            player.current().hp = 1;
            GameCanvas.flags[7] = 1;
            press(FIRE);
            waitScene(17, 3000);
        }
        player = player();
        if (!player.hasCurrent()) player.setCurrent(0); // a lost battle leaves the fallen monster out, as the switch page would bring it back
    }

    /** The speech shown in the message box */
    private int storage() {
        return canvas.menuBox.index;
    }

    /**
     * The panel is private, so it is read by name through Phone's field helper.
     */
    private SelectionList bag() {
        return (SelectionList) field(canvas, "bagPanel");
    }

    @Test
    public void arrivingRestoresTheHeroAndTheParty() {
        press('4');
        waitScene(13, 3000);
        player.hp = 1;
        player.current().hp = 1;
        press(FIRE);
        waitScene(17, 3000);
        assertEquals(player.maxHp, player.hp);
        assertEquals(player.current().maxHp, player.current().hp);
        assertTrue(GameCanvas.flags[10] >= 0); // the message says so
        press(FIRE);
        assertEquals(-1, GameCanvas.flags[10]);
        press(SOFT_RIGHT);
        waitScene(16, 3000);
        press(SOFT_LEFT);
        waitScene(17, 3000);
        press(SOFT_LEFT);
        waitScene(35, 3000);
        press(SOFT_LEFT);
        waitScene(17, 3000);
    }

    @Test
    public void libraryStoresAndReturnsMonstersWithTheirStats() {
        player.addChild((byte) 2, 7);
        Pet second = player.childAt(1);
        // exp is forced to 33 so the round trip is checked against a value the new monster would
        // not have by chance.
        int level = second.level, attack = second.attack, hp = second.maxHp, exp = second.exp = 33;
        press('1');
        waitScene(19, 3000);
        press('1');
        waitScene(20, 3000);
        assertEquals(2, storage());
        press(DOWN);
        press(FIRE);
        assertEquals(1, player.childCount);
        // Storing writes the monster's level into slotIds at its id minus one (id 2 goes to slot
        // 1) and leaves one party member; withdrawing sets that slot back to 0.
        assertEquals(level, player.slotIds[1]);
        press('2');
        waitScene(21, 3000);
        assertEquals(3, storage());
        press(FIRE);
        assertEquals(2, player.childCount);
        assertEquals(0, player.slotIds[1]);
        Pet back = player.childAt(1);
        assertEquals(2, back.id);
        assertEquals(level, back.level);
        assertEquals(attack, back.attack);
        assertEquals(hp, back.maxHp);
        assertEquals(exp, back.exp);
        assertEquals(6, storage()); // none left
        player.addChild((byte) 3, 2);
        player.addChild((byte) 4, 2);
        // Stored monsters with ids 11 to 15 make the list longer than one page, so paging can be
        // checked.
        for (int id = 11; id <= 15; id++) player.slotIds[id - 1] = 5;
        press('1');
        waitScene(20, 3000);
        press('2');
        waitScene(21, 3000);
        assertTrue(bag().hasPageBelow());
        assertFalse(bag().hasPageAbove());
        // Four steps down move past the first page, which turns on the page-above marker.
        press(DOWN, 4);
        assertTrue(bag().hasPageAbove());
        press(FIRE);
        assertEquals(5, storage()); // a full party is refused
        assertEquals(4, player.childCount);
        press('3');
        waitScene(17, 3000);
    }

    @Test
    public void guildSellsFromTheDrawnItemsAndBuysBack() {
        player.gold = 1000;
        press('2');
        waitScene(22, 3000);
        press('1');
        waitScene(23, 3000);
        // Item ids in slots are 1-based, so each one indexes the items table at id minus one.
        byte[] offered = (byte[]) field(canvas, "slots");
        for (int i = 0; i < 4; i++) assertEquals(1, canvas.world.items[offered[i] - 1].sold);
        int item = offered[0], price = canvas.world.items[item - 1].price, count = player.itemCounts[item - 1];
        press(FIRE);
        assertEquals(12, storage());
        assertEquals(1000 - price, player.gold);
        assertEquals(count + 1, player.itemCounts[item - 1]);
        press(FIRE);
        assertEquals(8, storage());
        // With nine held, another purchase brings speech 11 instead of 12.
        player.itemCounts[item - 1] = 9;
        press(FIRE);
        assertEquals(11, storage());
        press(FIRE);
        player.itemCounts[item - 1] = 1;
        player.gold = 0;
        // Without gold the purchase is refused with speech 10.
        press(FIRE);
        assertEquals(10, storage());
        press('2');
        waitScene(24, 3000);
        while (bag().current() != item) press(DOWN);
        press(FIRE);
        // Selling pays half the price with integer division (a price of 25 gives 12); gold was 0,
        // so it equals that amount exactly.
        assertEquals(price / 2, player.gold);
        assertEquals(0, player.itemCounts[item - 1]);
        press('3');
        waitScene(17, 3000);
    }

    /**
     * Trainer ids run 1 + battle + 4 * hall, so hall 0 meets trainers 1 to 4 and hall 1 meets 5 to
     * 8.
     */
    private void winSeries(int hall) {
        player.maxHp = player.current().maxHp = player.current().hp = 999; // hero and monster outlast the trainers' blows
        player.defense = player.current().defense = 99;
        for (int battle = 0; battle < 4; battle++) {
            while (scene() == 26) press(FIRE);
            waitScene(29, 5000);
            Squad trainer = (Squad) enemy();
            assertEquals(1 + battle + 4 * hall, trainer.id);
            assertEquals(canvas.world.trainers[trainer.id - 1].level, trainer.current().level);
            if (battle == 0) {
                while (trainer.currentIndex == 0) strikeDown(true); // its monster may heal: strike again
                assertEquals(1, trainer.currentIndex);
            }
            while (scene() == 29) strikeDown(false);
            waitBattleEnd();
            while (scene() == 30) press(FIRE);
            waitScene(26, 3000);
        }
    }

    @Test
    public void hallSeriesOfFourWinsTheBadgeAndALostSeriesEnds() {
        press('3');
        waitScene(25, 3000);
        press('1');
        waitScene(26, 3000);
        winSeries(0);
        while (GameCanvas.flags[26] == -1) press(FIRE);
        assertEquals(1, GameCanvas.flags[26]);
        assertTrue(player.hasBadge(0));
        assertEquals(1, player.countBadges());
        press(FIRE);
        waitScene(17, 3000);
        press('3');
        waitScene(25, 3000);
        press('1');
        assertEquals(14, storage()); // the badge is won already
        press('2');
        waitScene(17, 3000);
        press('4');
        waitScene(13, 3000);
        // With flags[7] at 3 before arriving again, the next series opens against trainer 5, the
        // first of hall 1.
        GameCanvas.flags[7] = 3;
        press(FIRE);
        waitScene(17, 3000);
        press('3');
        waitScene(25, 3000);
        press('1');
        waitScene(26, 3000);
        while (scene() == 26) press(FIRE);
        waitScene(29, 5000);
        assertEquals(5, enemy().id);
        loseTheBattle();
        waitScene(26, 3000);
        // A lost battle ends the series with speech 40 and no second badge.
        assertEquals(40, storage());
        press(FIRE);
        waitScene(17, 3000);
        assertFalse(player.hasBadge(1));
    }
}
