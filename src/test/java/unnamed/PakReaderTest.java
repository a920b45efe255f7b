/*
 * Checks PakReader on the game's packs by reading the width and height from the PNG header of each
 * decoded entry.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

public class PakReaderTest
{
    // The width and height in an entry's PNG header
    static String size(byte png[]) throws Exception
    {
        // A PNG stores its width and height as the two big-endian ints at bytes 16 to 23, inside
        // the IHDR chunk.
        DataInputStream header = new DataInputStream(new ByteArrayInputStream(png, 16, 8));
        return header.readInt() + "x" + header.readInt();
    }

    @Test
    public void skipAndNextEntryLandOnTheRightEntry() throws Exception
    {
        PakReader pak = new PakReader();
        pak.open("/res/res.pak", (byte)26, getClass());
        assertEquals("84x4", size(pak.nextEntry()));
        // Counting from 0, skip(3) after entry 0 passes entries 1 to 3, so entry 4 comes next.
        // skip(1) after entries 4 and 5 passes entry 6 before entry 7.
        pak.skip(3);
        assertEquals("92x144", size(pak.nextEntry()));
        assertEquals("29x45", size(pak.nextEntry()));
        pak.skip(1);
        assertEquals("112x101", size(pak.nextEntry()));
        pak.close();
    }

    @Test
    public void aMissingPackOrEntryGivesNullWithoutThrowing()
    {
        PakReader pak = new PakReader();
        pak.open("/res/none.pak", (byte)26, getClass());
        assertNull(pak.nextEntry());
        // The missing pack gives null without throwing. Pack 3 is expected to hold at most 8
        // entries, so after skipping 8 the next read is null.
        pak.open("/res/3.pak", (byte)26, getClass());
        pak.skip(8);
        assertNull(pak.nextEntry());
        pak.close();
    }
}
