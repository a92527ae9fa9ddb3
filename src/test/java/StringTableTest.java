import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The string tables on a standard Java runtime, outside the host's class loader. */
public class StringTableTest {

    @Test
    public void aTableIsLoadedFromTheApplicationsResources() throws Exception {
        // This is read from the test classpath through the plain class loader; strings is static.
        StringTable.load("/en.lng");
        assertEquals("New game", StringTable.strings[2]);
    }
}
