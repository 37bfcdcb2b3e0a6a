/*
 * Checks the status screen and the save. The screen's pages wrap round. Field items heal the hero
 * or its monster, while a battle-only item is refused, and the current monster can be switched.
 * The save test sets many values away from their defaults and moves the hero in the field before
 * saving. It then quits to the main menu, continues, and compares saved text from before and
 * after. The saved text is built by saved, which recurses from the hero into its party monsters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class SaveTest {

    private GameCanvas canvas;
    private Hero player;

    @Before
    public void toWorldMap() {
        canvas = boot();
        Phone.toWorldMap();
        player = player();
    }

    /**
     * Pages go forward with DOWN only, so this loops until the page matches.
     */
    private void toPage(int page) {
        while (player.menuPage != page) press(DOWN);
    }

    @Test
    public void statusScreenTurnsItsPagesAndUsesFieldItems() {
        press(SOFT_RIGHT);
        waitScene(16, 3000);
        // UP from page 0 wraps round to page 4, the save page.
        assertEquals(0, player.menuPage);
        press(UP);
        assertEquals(4, player.menuPage);
        press(DOWN);
        assertEquals(0, player.menuPage);
        player.itemCounts[0] = 1; // a herb heals the hero
        player.itemCounts[1] = 1; // a monster medicine heals the monster
        player.itemCounts[3] = 1; // an antidote is for battles only
        // refreshMenu is needed so the item page lists the counts set just above.
        player.refreshMenu();
        player.hp = 10;
        player.current().hp = 1;
        toPage(2);
        press(FIRE);
        assertTrue(player.actionBusy);
        press(FIRE);
        // The herb takes the hero from 10 to 60, and the medicine takes the monster from 1 to 51.
        until("the herb heals", () -> player.hp == 60 && GameCanvas.flags[17] == 0, 10000);
        assertEquals(0, player.itemCounts[0]);
        press(FIRE);
        press(FIRE);
        until("the medicine heals the monster", () -> player.current().hp == 51 && GameCanvas.flags[17] == 0, 10000);
        press(FIRE);
        // The antidote is refused: its count stays 1 and the menu stays busy until the right soft
        // key.
        press(FIRE); // the antidote: refused
        assertTrue(player.actionBusy);
        assertEquals(1, player.itemCounts[3]);
        press(SOFT_RIGHT);
        assertFalse(player.actionBusy);
        player.addChild((byte) 3, 2);
        toPage(3);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        // With a second monster added, the party page makes index 1 the current one.
        assertEquals(1, player.currentIndex);
        press(SOFT_LEFT);
        waitScene(13, 3000);
    }

    @Test
    public void savingAndContinuingRestoreEverySavedValue() {
        // Each value differs from the one a new game gives, so a value the save loses shows up in
        // the comparison.
        player.addChild((byte) 12, 6);
        player.gold = 4321;
        player.badges = 5;
        player.collectedFlags = 2;
        player.itemCounts[6] = 4;
        player.slotIds[30] = 9;
        player.slotLevels[30] = 31;
        player.slotValues[30] = 321;
        player.slotCounters[30] = 77;
        player.exp = 3;
        player.current().statusFlags = 0;
        GameCanvas.flags[7] = 2;
        press(FIRE);
        waitScene(15, 3000);
        // The short walk moves the saved position away from the field's entry point.
        GameCanvas.flags[19] = -100000; // no monster meets the walk
        hold(RIGHT, 12);
        hold(DOWN, 8);
        press(SOFT_RIGHT);
        waitScene(16, 3000);
        toPage(4);
        press(FIRE);
        assertTrue((Boolean) field(canvas, "saveDone"));
        String saved = saved(player);
        press(FIRE); // the message is dismissed
        assertFalse((Boolean) field(canvas, "saveDone"));
        press(SOFT_LEFT);
        waitScene(15, 3000);
        press(SOFT_LEFT);
        pauseChoose(1);
        waitScene(3, 3000);
        // With a save present, the main menu starts on continue.
        assertEquals(1, GameCanvas.flags[0]); // continue is chosen first
        press(FIRE);
        waitScene(16, 3000);
        assertEquals(15, GameCanvas.state[11]);
        assertEquals(2, GameCanvas.flags[7]);
        assertEquals(saved, saved(player));
        press(SOFT_LEFT);
        waitScene(15, 3000);
    }

    /** Every value that the save holds, as text */
    private static String saved(Combatant c) {
        // Builds a text of every saved value, so one comparison covers them all. For a partner,
        // only whether one is set is compared.
        String s = c.id + " " + c.image + " " + c.palette + " " + c.status + " " + c.hp + " " + c.gauge + " " + c.maxHp
                + " " + c.maxGauge + " " + c.level + " " + c.element + " " + c.attack + " " + c.magic + " " + c.defense + " " + c.speed
                + " " + c.exp + " " + c.onLeft + " " + c.boss + " " + new String(c.affinities);
        if (c instanceof Pet) s += Arrays.toString(((Pet) c).skills) + ((Pet) c).skillCount + (c.partner != null);
        if (c instanceof Squad) {
            Squad squad = (Squad) c;
            s += " " + squad.currentIndex + " " + squad.childCount;
            // Each party monster is written through the same method, so the Pet part is included
            // for each one.
            for (int i = 0; i < squad.childCount; i++) s += "\n  " + saved(squad.childAt(i));
        }
        if (c instanceof Hero) {
            Hero p = (Hero) c;
            s += "\n" + p.gold + " " + p.badges + " " + p.collectedFlags + Arrays.toString(p.itemCounts) + Arrays.toString(p.slotIds)
                    + Arrays.toString(p.slotLevels) + Arrays.toString(p.slotStates) + Arrays.toString(p.slotFlags)
                    + Arrays.toString(p.slotValues) + Arrays.toString(p.slotCounters)
                    + " " + p.saveHelper.x + " " + p.saveHelper.y + " " + p.saveHelper.direction;
        }
        return s;
    }
}
