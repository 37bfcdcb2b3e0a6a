/*
 * Chooses the main menu's exit entry, which one LEFT press reaches by wrapping from entry 0 to
 * entry 5. The test then checks that the game reaches scene 37 and that MicroEmulator no longer
 * holds ixlaria_2 as its current MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import ixlaria.ixlaria_2;

public class ExitTest {

    @Test
    public void exitEntryEndsTheMidlet() {
        GameCanvas canvas = boot();
        press(LEFT);
        assertEquals(5, GameCanvas.flags[0]);
        canvas.keyPressed(FIRE);
        until("the MIDlet ends", () -> scene() == 37 && !(MIDletBridge.getCurrentMIDlet() instanceof ixlaria_2), 3000);
        assertEquals(37, scene());
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof ixlaria_2);
    }
}
