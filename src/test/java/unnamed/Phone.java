/*
 * Launches the MIDlet through MicroEmulator's Headless entry point, finds it by polling the
 * MIDletBridge, and gives tests its canvas. Tests wait by polling a condition with await or press
 * instead of sleeping for fixed times, because the game runs on its own thread. Both give up after
 * 20 seconds.
 */
package unnamed;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import Container.GameMidlet;

// The game in headless MicroEmulator with the stubs/ device, and its keys
public final class Phone
{
    /**
     * These key codes are passed straight to the canvas's keyPressed and keyReleased.
     */
    public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, SOFT1 = -1, SOFT2 = -4;

    public GameMidlet midlet;
    public GameCanvas canvas;

    public Phone()
    {
        // The MIDlet already current is recorded so one left over from an earlier test is not
        // mistaken for the new one.
        Object previous = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[]{"--usesystemclassloader", "--device", "siemens/device.xml", "Container.GameMidlet"});
        // The phone is ready once a new GameMidlet is current and its display shows something,
        // which is the canvas that startApp set.
        await(() -> MIDletBridge.getCurrentMIDlet() != previous && MIDletBridge.getCurrentMIDlet() instanceof GameMidlet
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        midlet = (GameMidlet)MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas)Display.getDisplay(midlet).getCurrent();
    }

    // Skips the splash and the credits with fire and waits for the main menu
    public static Phone atMainMenu()
    {
        Phone phone = new Phone();
        phone.press(FIRE, () -> phone.canvas.screenState == 11);
        phone.press(FIRE, () -> phone.canvas.screenState != 11);
        phone.await(() -> phone.canvas.screenState == 1);
        return phone;
    }

    public void await(BooleanSupplier done)
    {
        // await fails the test on timeout, while awaitFor just returns false, and also returns
        // false when interrupted.
        if(!awaitFor(done, 20000))
            fail("the game did not reach the expected state");
    }

    public boolean awaitFor(BooleanSupplier done, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while(!done.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                return false;
            try
            {
                Thread.sleep(1);
            }
            catch(InterruptedException ex)
            {
                return false;
            }
        }
        return true;
    }

    // Holds the key until the game has done what it should; a press that the game's frame missed is made again
    public void press(int key, BooleanSupplier done)
    {
        // Each attempt holds the key for up to 2 seconds, then releases it, so a frame that missed
        // the press sees a fresh one on the next round.
        long end = System.currentTimeMillis() + 20000;
        while(!done.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                fail("key " + key + " did not take effect");
            canvas.keyPressed(key);
            awaitFor(done, 2000);
            canvas.keyReleased(key);
        }
    }

    public void quit()
    {
        // Quitting is skipped when the game has already stopped itself, as it does after the main
        // menu's quit item.
        if(!canvas.stopped)
            midlet.quit();
    }
}
