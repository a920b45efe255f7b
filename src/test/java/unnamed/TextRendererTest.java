/*
 * Checks TextRenderer with the fonts a started game has loaded: Windows-1251 decoding, line
 * breaking, and placement inside a filled box. One Phone serves the whole class, started before
 * the tests and quit after them.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TextRendererTest
{
    static Phone phone;

    // The game loads the fonts
    @BeforeClass
    public static void start()
    {
        phone = new Phone();
    }

    @AfterClass
    public static void quit()
    {
        phone.quit();
    }

    @Test
    public void decodeByteReadsWindows1251() throws Exception
    {
        // Every byte from 0xC0 to 0xFF, plus 0xA8, 0xB8 and an ASCII byte, must decode the way
        // Java's windows-1251 charset does.
        for(int code = 0xC0; code <= 0xFF; code++)
            assertEquals(new String(new byte[]{(byte)code}, "windows-1251").charAt(0), TextRenderer.decodeByte((byte)code));
        assertEquals('Ё', TextRenderer.decodeByte((byte)0xA8));
        assertEquals('ё', TextRenderer.decodeByte((byte)0xB8));
        assertEquals('.', TextRenderer.decodeByte((byte)'.'));
    }

    @Test
    public void linesBreakAtSpacesAsLongAsTheBoxIsWide()
    {
        TextRenderer.setFont(0);
        // The doubled and trailing spaces check that empty words are dropped, so the joined lines
        // must equal the words separated by single spaces.
        String text = "Туз  Двойка Тройка Четверка Пятерка Шестерка Семерка Восьмерка Девятка Десятка Паж Рыцарь   ";
        Vector lines = new Vector();
        TextRenderer.breakLines(text, 124, lines);
        assertEquals(String.join(" ", text.trim().split(" +")), String.join(" ", lines));
        for(int index = 0; index < lines.size(); index++)
        {
            String line = (String)lines.elementAt(index);
            assertTrue(line, TextRenderer.textWidth(line) <= 124);
            // Each line fits in 124 pixels, and adding the next line's first word would overflow
            // it, which shows that no line was broken early.
            if(index + 1 < lines.size())
                assertTrue(line, TextRenderer.textWidth(line + " " + ((String)lines.elementAt(index + 1)).split(" ")[0]) > 124);
        }
        assertTrue(lines.size() > 1);
    }

    // The rows and columns of an image that the text has drawn on: {top, bottom, left, right}
    static int[] ink(Image image)
    {
        // The bounds start inverted, with top past the bottom and left past the right, so the
        // first bright pixel sets all four. Only pixels whose low byte is over 0x80 count, which
        // white text passes and black does not.
        int bounds[] = {image.getHeight(), -1, image.getWidth(), -1};
        int pixels[] = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for(int index = 0; index < pixels.length; index++)
            if((pixels[index] & 0xFF) > 0x80)
            {
                int x = index % image.getWidth(), y = index / image.getWidth();
                bounds[0] = Math.min(bounds[0], y);
                bounds[1] = Math.max(bounds[1], y);
                bounds[2] = Math.min(bounds[2], x);
                bounds[3] = Math.max(bounds[3], x);
            }
        return bounds;
    }

    static Image draw(int anchor, int offset)
    {
        // Draws white font-1 text on black in a 132 x 60 image, inside the box from x 10 to 121
        // and y 20 to 49.
        Image image = Image.createImage(132, 60);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, 60);
        TextRenderer.bindGraphics(graphics);
        TextRenderer.setFont(1);
        TextRenderer.setColor(0xFFFFFFFF);
        TextRenderer.fillArea(10, 20, 112, 30);
        TextRenderer.drawText("Помощь", offset, anchor, true);
        return image;
    }

    @Test
    public void anchorAndOffsetPlaceTheTextInItsBox()
    {
        // Anchor 3 is HCENTER | VCENTER. The ink must centre on x 66, the box middle, within 2
        // pixels, and lie in the 12 rows from y 29, which is 20 + (30 - 12) / 2.
        int centred[] = ink(draw(3, 0));
        assertTrue(Math.abs((centred[2] + centred[3]) - 2 * 66) <= 4);
        assertTrue(centred[0] >= 29 && centred[1] < 29 + 12);

        // Anchor 17 is TOP | HCENTER. The ink must sit in the box's first 12 rows with the same
        // left edge as before.
        int top[] = ink(draw(17, 0));
        assertTrue(top[0] >= 20 && top[1] < 20 + 12);
        assertEquals(centred[2], top[2]);

        // An offset of -6 lifts the text so the clip cuts it at the box top, y 20, and its bottom
        // rises by 6.
        Image image = draw(17, -6);
        int scrolled[] = ink(image);
        assertEquals(20, scrolled[0]);
        assertEquals(top[1] - 6, scrolled[1]);

        // drawLabel ignores the box and its clip, so at y 0 it draws above the box.
        TextRenderer.drawLabel("Помощь", 66, 0, Graphics.TOP | Graphics.HCENTER);
        assertTrue(ink(image)[0] < 12);
    }
}
