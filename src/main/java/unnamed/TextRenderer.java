/*
 * Keeps two fonts in static slots and draws with them on whichever Graphics was last bound. load
 * fills a slot's pixel copy and glyph tables. setFont, bindGraphics, setColor and setSpacing set
 * shared state that every drawing call reads. fillArea dims a box and remembers it, and drawText
 * then lays out, centres and clips its lines to that box, so drawText must come after fillArea. A
 * tinted sheet image is rebuilt lazily whenever the colour differs from the one it was made for.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Draws text from glyph sheets: a font is one row of white glyphs on transparent, as tall as its lines,
// described by an .ini of lines "code=x,width" (code is the character's Unicode number)
public final class TextRenderer
{
    /**
     * The untinted ARGB pixels of each font's sheet are kept so the sheet can be re-tinted for any
     * colour.
     */
    public static int sheetPixels[][] = new int[2][];
    /**
     * The tinted image for each font, and the colour it was made with. A null image or a different
     * colour makes drawLine build it again.
     */
    public static Image sheet[] = new Image[2];
    public static int sheetColor[] = new int[2];
    public static int sheetWidth[] = new int[2];
    public static int fontHeight[] = new int[2];
    /**
     * Glyph x offset and width, indexed by character code below 0x460, a range that holds every
     * code decodeByte returns. A code with no .ini entry keeps width 0 and is not drawn.
     */
    public static int glyphX[][] = new int[2][0x460];
    public static int glyphWidth[][] = new int[2][0x460];

    public static int font;
    public static Graphics graphics;
    public static int color = 0xFFFFFFFF;
    /**
     * Pixels added between adjacent glyphs. The default of -1 makes neighbouring glyphs overlap by
     * one pixel.
     */
    public static int spacing = -1;
    /**
     * The box last filled by fillArea, which drawText lays its lines out in and clips them to.
     */
    public static int boxX, boxY, boxWidth, boxHeight;
    /**
     * A single row of 176 translucent black pixels, built on first use and stamped row by row to
     * dim an area. For this reason w in fillArea must not exceed 176.
     */
    public static Image dimRow;

    public static final void load(String ini, Image image, int font, Class cls)
    {
        try
        {
            // Clearing the tinted sheet makes drawLine tint the new pixels the first time it draws
            // with this font.
            sheet[font] = null;
            sheetWidth[font] = image.getWidth();
            fontHeight[font] = image.getHeight();
            sheetPixels[font] = new int[sheetWidth[font] * fontHeight[font]];
            image.getRGB(sheetPixels[font], 0, sheetWidth[font], 0, 0, sheetWidth[font], fontHeight[font]);

            DataInputStream stream = new DataInputStream(cls.getResourceAsStream(ini));
            StringBuffer buffer = new StringBuffer();
            // Bytes are read one per char, so the .ini is read as single-byte text.
            for(int b = stream.read(); b != -1; b = stream.read())
                buffer.append((char)b);
            // Appending a newline makes the last line end like every other line, so the loop
            // parses it too.
            String text = buffer.append('\n').toString();
            for(int start = 0, end; (end = text.indexOf('\n', start)) >= 0; start = end + 1)
            {
                String entry = text.substring(start, end).trim();
                int equals = entry.indexOf('=');
                int comma = entry.indexOf(',');
                // Lines without an '=' followed by a ',' are skipped. For example, "1040=12,7"
                // sets glyph 1040 at x 12 with width 7. A bad number, or a code of 0x460 or more,
                // throws and ends the load, leaving the rest of the file unread.
                if(equals > 0 && comma > equals)
                {
                    int code = Integer.parseInt(entry.substring(0, equals));
                    glyphX[font][code] = Integer.parseInt(entry.substring(equals + 1, comma));
                    glyphWidth[font][code] = Integer.parseInt(entry.substring(comma + 1));
                }
            }
            stream.close();
        }
        catch(Exception ex)
        {
            System.out.println("Font " + ini + ": " + ex);
        }
    }

    public static final void setFont(int font)
    {
        TextRenderer.font = font;
    }

    public static final void bindGraphics(Graphics graphics)
    {
        TextRenderer.graphics = graphics;
    }

    public static final void setColor(int argb)
    {
        color = argb;
    }

    public static final void setSpacing(int px)
    {
        spacing = px;
    }

    public static final void fillArea(int x, int y, int w, int h)
    {
        if(dimRow == null)
        {
            int pixels[] = new int[176];
            for(int index = 0; index < pixels.length; index++)
                pixels[index] = 0xc0000000;
            dimRow = Image.createRGBImage(pixels, pixels.length, 1, true);
        }
        // Each row of the area gets one stamp of the strip cut to w pixels, so the area is
        // darkened over whatever was drawn there before.
        for(int index = 0; index < h; index++)
            graphics.drawRegion(dimRow, 0, 0, w, 1, Sprite.TRANS_NONE, x, y + index, Graphics.TOP | Graphics.LEFT);
        boxX = x;
        boxY = y;
        boxWidth = w;
        boxHeight = h;
    }

    public static final void drawText(String text, int offset, int anchor, boolean wrap)
    {
        Vector lines = new Vector();
        if(wrap)
            breakLines(text, boxWidth, lines);
        else
            lines.addElement(text);

        // offset moves all the lines together. A negative value scrolls the text up, and the clip
        // then cuts it at the box top.
        int y = boxY + offset;
        // For vertical centring, a 30-pixel box with two lines of a 12-pixel font starts (30 - 24)
        // / 2 = 3 pixels down. Text taller than the box gets a negative shift.
        if((anchor & Graphics.VCENTER) != 0)
            y += (boxHeight - lines.size() * fontHeight[font]) / 2;

        // The caller's clip is saved because clipRect only narrows it, and it is restored after
        // the lines are drawn.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(boxX, boxY, boxWidth, boxHeight);
        for(int index = 0; index < lines.size(); index++)
        {
            String line = (String)lines.elementAt(index);
            int x = boxX;
            // Each line is centred on its own width, not on the widest line.
            if((anchor & Graphics.HCENTER) != 0)
                x += (boxWidth - textWidth(line)) / 2;
            drawLine(line, x, y + index * fontHeight[font]);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void drawLabel(String text, int x, int y, int anchor)
    {
        // drawLabel treats x and y as the anchor point and draws without the box or its clip.
        // Centring subtracts half the text width or half the font height.
        if((anchor & Graphics.HCENTER) != 0)
            x -= textWidth(text) / 2;
        if((anchor & Graphics.VCENTER) != 0)
            y -= fontHeight[font] / 2;
        drawLine(text, x, y);
    }

    // Breaks the text at spaces into lines no wider than width; a longer word stands on a line of its own
    public static final void breakLines(String text, int width, Vector lines)
    {
        String line = "";
        int start = 0;
        // start runs up to and including text.length(), so the word after the last space is still
        // read. Empty words, from doubled, leading or trailing spaces, are dropped.
        while(start <= text.length())
        {
            int end = text.indexOf(' ', start);
            if(end < 0)
                end = text.length();
            String word = text.substring(start, end);
            start = end + 1;
            if(word.length() == 0)
                continue;
            // A word always starts a new line, even when it is wider than width.
            if(line.length() == 0)
                line = word;
            else if(textWidth(line + " " + word) <= width)
                line = line + " " + word;
            else
            {
                lines.addElement(line);
                line = word;
            }
        }
        if(line.length() > 0)
            lines.addElement(line);
    }

    public static final int textWidth(String text)
    {
        int width = 0;
        for(int index = 0; index < text.length(); index++)
            width += widthOf(text.charAt(index)) + (index > 0 ? spacing : 0);
        return width;
    }

    public static final int widthOf(char c)
    {
        // Characters at or past 0x460 have no table slot, so they count as zero width.
        return c < 0x460 ? glyphWidth[font][c] : 0;
    }

    public static final void drawLine(String text, int x, int y)
    {
        // Re-tinting keeps the colour's RGB and scales its alpha by the sheet pixel's alpha. For
        // example, sheet alpha 255 with colour alpha 0x80 gives 255 * 128 / 255 = 128.
        if(sheet[font] == null || sheetColor[font] != color)
        {
            int pixels[] = new int[sheetPixels[font].length];
            for(int index = 0; index < pixels.length; index++)
                pixels[index] = (((sheetPixels[font][index] >>> 24) * (color >>> 24) / 255) << 24) | (color & 0xFFFFFF);
            sheet[font] = Image.createRGBImage(pixels, sheetWidth[font], fontHeight[font], true);
            sheetColor[font] = color;
        }
        for(int index = 0; index < text.length(); index++)
        {
            char c = text.charAt(index);
            int width = widthOf(c);
            // A zero-width character draws nothing but still moves x by spacing.
            if(width > 0)
                graphics.drawRegion(sheet[font], glyphX[font][c], 0, width, fontHeight[font], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            x += width + spacing;
        }
    }

    public static final char decodeByte(byte b)
    {
        // Windows-1251 bytes 0xC0 to 0xFF map in order to U+0410 to U+044F, so 0xC0 becomes 0x410.
        // 0xA8 and 0xB8 are Ё and ё. Every other byte keeps its value, which matches ASCII below
        // 0x80.
        int code = b & 0xFF;
        if(code >= 0xC0)
            return (char)(code - 0xC0 + 0x410);
        if(code == 0xA8)
            return (char)0x401;
        if(code == 0xB8)
            return (char)0x451;
        return (char)code;
    }
}
