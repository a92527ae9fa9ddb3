import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// ======================================================================
// Tabela de Strings
// Class content : arrays de Strings usadas
// ======================================================================
public final class StringTable {

    /**
     * Refilled by load. The entries are left unchanged if reading or the count check fails.
     */
    public static String[] strings = new String[18];

    // loads the packed strings from a resource
    public static void load(String fileName)
    throws java.io.IOException
    {
        Class cls = StringTable.class;
        InputStream in;
        DataInputStream input;
        String packStrings, packStructure;
        int offset, length;

        // open the input stream
        in = cls.getResourceAsStream(fileName);
        if (in == null) {
            throw new java.io.IOException(fileName + ": File not found");
        }
        input = new DataInputStream(in);

        // retrieve the strings from the stream
        try {
            // The first string holds all texts back to back. The second holds one char per text
            // giving that text's length.
            packStrings = input.readUTF();
            packStructure = input.readUTF();
        } finally {
            // The stream is closed even when a read throws.
            input.close();
        }

        // reconstruct the individual Strings from the packed data
        if ((length = packStructure.length()) != 18) {
            throw new java.io.IOException("Wrong string count: " + length);
        }

        // The offset carries over between texts. For example, lengths 3 and 5 give substrings
        // [0,3) and [3,8).
        for (int i = offset = 0; i < 18; ++i)
        {
            strings[i] =
                packStrings.substring(offset,
                                      offset += packStructure.charAt(i) & 0xFFFF);
        }
    }
}
