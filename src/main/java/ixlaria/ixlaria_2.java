/*
 * MIDlet entry point that creates the game canvas, makes it the current display and runs it on its
 * own thread from the constructor; startApp and pauseApp forward to the canvas's restart and
 * pauseGame, and quit ends the application.
 */
package ixlaria;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;

public class ixlaria_2 extends MIDlet
{

    public ixlaria_2()
    {
        super();
        game = GameCanvas.create(this);
        Display.getDisplay(this).setCurrent(game);
        System.out.println(" here ixlaria()" + game);
        new Thread(game).start();
    }

    private GameCanvas game;

    public void startApp()
    {
        game.restart();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
    }

    public void pauseApp()
    {
        game.pauseGame();
    }

    public final void quit()
    {
        try
        {
            System.gc();
            this.destroyApp(false);
            this.notifyDestroyed();
        }
        catch (MIDletStateChangeException ex)
        {
        }
    }

}
