/*
 * Walks the main menu and the screens it leads to, all by key presses: the cycling of its entries,
 * settings, help, about, the pause menu and the zero key's sound switch. Each test starts on scene
 * 3, the main menu, and returns there. All tests share the one booted game, so a test that ended
 * elsewhere would break the next one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    private GameCanvas canvas;

    @Before
    public void toMainMenu() {
        canvas = boot();
        waitScene(3, 5000);
    }

    private boolean soundOn() {
        // The asserts treat the canvas field named paused as true while sound is on.
        return (Boolean) field(canvas, "paused");
    }

    @Test
    public void mainMenuCyclesItsEntriesAndSkipsContinueWithoutASave() {
        // Without a save, moving right from 0 goes to 2 and moving left wraps round to 5, so
        // continue (entry 1) is never landed on.
        assertEquals(0, GameCanvas.flags[0]);
        press(RIGHT);
        assertEquals(2, GameCanvas.flags[0]);
        press(LEFT);
        assertEquals(0, GameCanvas.flags[0]);
        press(LEFT);
        assertEquals(5, GameCanvas.flags[0]);
        press(RIGHT);
        assertEquals(0, GameCanvas.flags[0]);
        press(SOFT_RIGHT);
        waitScene(7, 3000);
        assertEquals(2, GameCanvas.flags[11]);
        press(SOFT_LEFT);
        waitScene(35, 3000);
        pauseChoose(1);
        waitScene(3, 3000);
    }

    @Test
    public void settingsSwitchTheSoundAndTheMusicWithIt() {
        assertTrue(soundOn());
        choose(2);
        waitScene(39, 3000);
        press(DOWN);
        assertFalse(soundOn());
        // Switching sound off sets activeMode to 0. Two frames after it is switched back on,
        // activeMode is 2 with music 0 active again.
        assertEquals(0, field(canvas, "activeMode"));
        press(UP);
        assertTrue(soundOn());
        frames(2);
        assertEquals(2, field(canvas, "activeMode"));
        assertEquals(0, field(canvas, "activeId"));
        press(SOFT_LEFT);
        waitScene(3, 3000);
    }

    @Test
    public void helpPagesThroughTheCountedPages() {
        choose(3);
        waitScene(4, 3000);
        // Help opens on page 1 of the four pages counted in flags[4].
        assertEquals(1, GameCanvas.flags[3]);
        assertEquals(4, GameCanvas.flags[4]);
        press(DOWN, 3);
        assertEquals(3, GameCanvas.flags[3]);
        press(UP);
        assertEquals(2, GameCanvas.flags[3]);
        press(SOFT_LEFT);
        waitScene(3, 3000);
    }

    @Test
    public void aboutShowsAndGoesBack() {
        choose(4);
        waitScene(40, 3000);
        press(SOFT_LEFT);
        waitScene(3, 3000);
    }

    @Test
    public void pauseMenuOpensOverTheSceneAndLeadsOn() {
        choose(0);
        waitScene(7, 3000);
        press(FIRE);
        assertEquals(3, GameCanvas.flags[11]);
        press(SOFT_LEFT);
        waitScene(35, 3000);
        press(SOFT_LEFT);
        waitScene(7, 3000);
        press(SOFT_LEFT);
        waitScene(35, 3000);
        pauseChoose(0);
        waitScene(7, 3000);
        assertEquals(3, GameCanvas.flags[11]);
        press(SOFT_LEFT);
        waitScene(35, 3000);
        pauseChoose(2);
        waitScene(39, 3000);
        press(SOFT_LEFT);
        waitScene(35, 3000);
        // In the pause menu, DOWN followed by the right soft key opens help, which is scene 4.
        press(DOWN);
        press(SOFT_RIGHT);
        waitScene(4, 3000);
        press(SOFT_LEFT);
        waitScene(35, 3000);
        pauseChoose(1);
        waitScene(3, 3000);
    }

    @Test
    public void musicReachesThePlayerAndTheZeroKeySwitchesTheSoundAnywhere() {
        MidiPlayer midi = (MidiPlayer) field(canvas, "midi");
        assertEquals(0, field(canvas, "activeId"));
        // The player may still hold the request, not yet playing it, so either id may show music
        // 0.
        assertTrue(midi.requestedId == 0 || midi.playingId == 0);
        choose(4);
        waitScene(40, 3000);
        press('0');
        assertFalse(soundOn());
        press('0');
        assertTrue(soundOn());
        press(SOFT_LEFT);
        waitScene(3, 3000);
    }
}
