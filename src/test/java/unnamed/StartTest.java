/*
 * Boots the game through Phone and checks that loading leaves it in scene 3 with every data table
 * filled to its expected row count and no null rows, spot-checking the last row of each table, and
 * that CsvReader keeps a table's final row whether or not a row break follows it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void loadsEveryTableAndReachesTheMainMenu() {
        GameCanvas canvas = Phone.boot();
        assertEquals(3, Phone.scene());
        GameData world = canvas.world;
        Object[][] tables = {world.trainers, world.monsters, world.speeches, world.commands, world.items, world.places};
        // Counts line up index by index with the tables above: trainers 42, monsters 40, speeches
        // 102, commands 67, items 18, places 9.
        int[] rows = {42, 40, 102, 67, 18, 9};
        for (int t = 0; t < tables.length; t++) {
            assertEquals(rows[t], tables[t].length);
            for (int i = 0; i < rows[t]; i++) assertNotNull("table " + t + " row " + i, tables[t][i]);
        }
        assertEquals("训练师42", world.trainers[41].name);
        assertEquals("风兽10", world.monsters[39].name);
        // The final speech is expected to carry -1 in next.
        assertEquals(-1, world.speeches[101].next);
        assertEquals("烟雾弹", world.commands[66].name);
        assertEquals("烟雾弹", world.items[17].name);
        assertEquals("世界大战会场", world.places[8].name);
        assertEquals(16, world.commands[48].effect);
        assertNotNull(GameCanvas.images[36]);
    }

    @Test
    public void tablesHoldTheirLastRowWithOrWithoutARowBreakAfterIt() {
        Phone.boot();
        CsvReader table = new CsvReader();
        table.load("message"); // the shipped tables end with a row break
        // rowCount - 1 addresses the final row, so a dropped last row would show up as a different
        // first cell.
        assertEquals("37", table.getCell(table.rowCount - 1, 0));
        table.load("lastrow"); // test data: two rows, no row break after the second
        assertEquals(2, table.rowCount);
        assertEquals("2", table.getCell(1, 1));
    }
}
