/*
 * Reads a pack's entries in order from a class-path resource. open must be called first, then
 * nextEntry and skip move forward through the pack, and close ends it. Errors are printed, not
 * thrown, so a caller sees a null entry or a skip that stops short.
 */
package unnamed;

import java.io.DataInputStream;

// Reads a .pak resource pack: entries one after another, each a 4-byte big-endian length
// and then that many bytes, every byte XOR-ed with the pack's key
public final class PakReader
{
    public DataInputStream stream;
    public byte key;

    public final void open(String path, byte key, Class cls)
    {
        try
        {
            this.key = key;
            stream = new DataInputStream(cls.getResourceAsStream(path));
        }
        catch(Exception ex)
        {
            System.out.println("Open pak " + path + ": " + ex);
        }
    }

    public final byte[] nextEntry()
    {
        try
        {
            // The length prefix sets the array size. A negative length or a stream that ends early
            // throws here, and the method returns null.
            byte data[] = new byte[stream.readInt()];
            stream.readFully(data);
            // XOR with the same key undoes the encoding byte by byte, so the result is the stored
            // entry as it was before packing.
            for(int index = 0; index < data.length; index++)
                data[index] ^= key;
            return data;
        }
        catch(Exception ex)
        {
            System.out.println("Read pak: " + ex);
            return null;
        }
    }

    public final void skip(int count)
    {
        try
        {
            // Each skipped entry reads its length and jumps over that many bytes without decoding
            // them. If the stream runs out, readInt throws and the rest of the count is dropped.
            for(int index = 0; index < count; index++)
                stream.skipBytes(stream.readInt());
        }
        catch(Exception ex)
        {
            System.out.println("Skip pak: " + ex);
        }
    }

    public final void close()
    {
        try
        {
            stream.close();
        }
        catch(Exception ex)
        {
            System.out.println("Close pak: " + ex);
        }
    }
}
