package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class AClosure extends Canvas
{

    public AClosure()
    {
    }

    public final void paint(Graphics g)
    {
    }
}
