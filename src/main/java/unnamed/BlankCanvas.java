/*
 * A Canvas with an empty paint method, so it draws nothing of its own.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BlankCanvas extends Canvas
{

    public BlankCanvas()
    {
    }

    public final void paint(Graphics g)
    {
    }
}
