/*
 * Drives the game through a headless phone and checks the start-up and menu screens through the
 * canvas's public fields: screen and sub-states, menu indices, texts and loaded sprites. Each test
 * builds its own Phone, and the @After method quits it so the next test gets a new MIDlet.
 * Expected menu and help texts come from the game's text resource split into lines, so the tests
 * depend on that file's line order.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

public class MenuTest
{
    Phone phone;

    @After
    public void quit()
    {
        phone.quit();
    }

    /**
     * Reads a whole class-path resource into memory, one byte at a time.
     */
    static byte[] bytes(String path) throws Exception
    {
        InputStream in = MenuTest.class.getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for(int b = in.read(); b != -1; b = in.read())
            out.write(b);
        return out.toByteArray();
    }

    // The lines of a Windows-1251 text file of the game, its first byte skipped
    static String[] lines(String path) throws Exception
    {
        // Splitting on CR LF alone assumes the file uses Windows line ends throughout.
        return new String(bytes(path), Charset.forName("windows-1251")).substring(1).split("\r\n");
    }

    @Test
    public void startFadesTheSplashThenTheCreditsAndLoadsTheSpritesIntoTheMainMenu()
    {
        phone = new Phone();
        GameCanvas canvas = phone.canvas;
        // The game opens in state 10. The test waits for its fade to reach zero, then for state 11
        // and the credits fade, before fire leaves it for the main menu, state 1.
        assertEquals(10, canvas.screenState);
        phone.await(() -> canvas.splashAlpha == 0);
        phone.await(() -> canvas.screenState == 11);
        phone.await(() -> canvas.creditsAlpha == 0);
        phone.press(FIRE, () -> canvas.screenState != 11);
        phone.await(() -> canvas.screenState == 1);
        // By the time the main menu shows, 32 resources must be loaded and every slot of the four
        // sprite arrays filled.
        assertEquals(32, canvas.loadedCount);
        for(Image sprites[] : new Image[][]{canvas.cardSprites, canvas.cardSpritesAlt, canvas.faceSprites, canvas.faceSpritesAlt})
            for(Image sprite : sprites)
                assertNotNull(sprite);
    }

    @Test
    public void thirdItemOfTheMainMenuEndsTheGame() throws Exception
    {
        phone = Phone.atMainMenu();
        GameCanvas canvas = phone.canvas;
        Thread game = canvas.gameThread;
        // From the first item, UP wraps to item 2, which quits. stopped is set, the MIDlet leaves
        // the bridge, and the game thread must end within 5 seconds.
        phone.press(UP, () -> canvas.menuIndex == 2);
        phone.press(FIRE, () -> canvas.stopped);
        phone.await(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        game.join(5000);
        assertFalse(game.isAlive());
    }

    @Test
    public void mainMenuCyclesTheFilesItemsBothWays() throws Exception
    {
        phone = Phone.atMainMenu();
        GameCanvas canvas = phone.canvas;
        assertArrayEquals(Arrays.copyOfRange(lines("/res/text.txt"), 0, 3), canvas.menuItems);
        phone.press(UP, () -> canvas.menuIndex == 2);
        phone.press(DOWN, () -> canvas.menuIndex == 0);
        phone.press(DOWN, () -> canvas.menuIndex == 1);
    }

    @Test
    public void helpDrawsItsNineLinesAndFireReturns() throws Exception
    {
        phone = Phone.atMainMenu();
        GameCanvas canvas = phone.canvas;
        phone.press(DOWN, () -> canvas.menuIndex == 1);
        phone.press(FIRE, () -> canvas.screenState == 3);
        assertArrayEquals(Arrays.copyOfRange(lines("/res/text.txt"), 23, 32), canvas.helpLines);
        // The test waits until the frame has been painted, so the display image holds the help
        // screen.
        phone.await(() -> !canvas.needsRepaint);

        // Each of the 9 lines is sought in its own 12-pixel band starting at y 20, within x 15 to
        // 114 of the 132 x 176 screen, and more than 10 white pixels count as drawn. The width
        // check sets font 1 and uses 121 - 15 = 106 as the box width.
        int screen[] = new int[132 * 176];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(screen, 0, 132, 0, 0, 132, 176);
        for(int line = 0; line < 9; line++)
        {
            int white = 0;
            for(int y = 20 + line * 12; y < 32 + line * 12; y++)
                for(int x = 15; x < 115; x++)
                    if((screen[y * 132 + x] & 0xFFFFFF) == 0xFFFFFF)
                        white++;
            assertTrue("help line " + line + " is drawn", white > 10);
            TextRenderer.setFont(1);
            assertTrue("help line " + line + " fits the box", TextRenderer.textWidth(canvas.helpLines[line]) < 121 - 15);
        }
        phone.press(FIRE, () -> canvas.screenState == 1);
    }

    @Test
    public void modeMenuGoesBackCyclesTheSpreadsAndStartsOne() throws Exception
    {
        phone = Phone.atMainMenu();
        GameCanvas canvas = phone.canvas;
        String text[] = lines("/res/text.txt");
        phone.press(FIRE, () -> canvas.screenState == 2);
        assertArrayEquals(Arrays.copyOfRange(text, 3, 6), canvas.modeItems);
        phone.press(SOFT1, () -> canvas.screenState == 1);
        phone.press(FIRE, () -> canvas.screenState == 2);
        phone.press(UP, () -> canvas.menuIndex == 2);
        phone.press(DOWN, () -> canvas.menuIndex == 0);
        phone.press(DOWN, () -> canvas.menuIndex == 1);
        phone.press(FIRE, () -> canvas.screenState == 22);
        assertEquals(201, canvas.subState);
        assertEquals(text[6], canvas.title);
    }
}
