/*
 * Builds the game canvas the first time startApp runs, shows it and starts it. destroyApp stops
 * the canvas, and quit does that before telling the platform the MIDlet is gone.
 */
package Container;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public final class GameMidlet extends MIDlet
{
    public GameCanvas canvas;

    public GameMidlet()
    {
        canvas = null;
    }

    public final void startApp()
    {
        // startApp can run again after a pause, and this null check keeps a second canvas from
        // being made.
        if(canvas == null)
        {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startGame();
        }
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
        if(canvas != null)
            canvas.stopGame();
    }

    public final void quit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
