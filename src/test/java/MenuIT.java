/*
 * Each test launches the suite in the headless host with no saved progress, moves through the main
 * menu by keypad codes and waits for the screen number the canvas reports. It then checks the
 * loaded strings, the saved record or whether the MIDlet ended, and the @After method stops the
 * suite so the next test starts afresh.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu from a fresh start: New game, About, Quit, Language. */
public class MenuIT {

    @After
    public void stop() throws Exception {
        Host.stop();
    }

    @Test
    public void aLanguageChosenFromTheListIsShownAndKeptAfterARestart() throws Exception {
        Host.start(false);
        assertEquals("New game", Host.strings()[2]); // the locale, Italian, names no table
        Host.key(Canvas.KEY_NUM2); // up from the first entry to the last
        Host.key(Canvas.KEY_NUM5);
        Host.await(Host.LANGUAGE);
        Host.key(Canvas.KEY_NUM8);
        Host.key(Canvas.KEY_NUM8);
        Host.key(Canvas.KEY_NUM5); // English, Spanish, German
        Host.await(Host.MENU);
        assertEquals("Neues Spiel", Host.strings()[2]);
        DataInputStream prefs = Host.prefs();
        // The record begins with three 4-byte ints (version, level, turns) and ten one-byte solved
        // flags, so 12 + 10 = 22 bytes come before the language code.
        prefs.skipBytes(4 * 3 + 10);
        assertEquals("de", prefs.readUTF());

        // The restart keeps the PREFS store, so German has to come back from the saved record and
        // not from the locale.
        Host.stop();
        Host.start(true);
        assertEquals("Neues Spiel", Host.strings()[2]);
    }

    @Test
    public void aboutShowsTheSuiteVersion() throws Exception {
        Host.start(false);
        // One step down from New game reaches About.
        Host.key(Canvas.KEY_NUM8);
        Host.key(Canvas.KEY_NUM5);
        Host.await(Host.ABOUT);
        String version = new JarFile(System.getProperty("suite.jar")).getManifest().getMainAttributes()
                .getValue("MIDlet-Version");
        String about = Host.strings()[13].replace("%s", version).toUpperCase().replace('\n', ' ');
        // the glyphs laid out for the dialog; the OK button's label takes the first two since
        String characters = (String) Host.get(Host.canvas, "characters");
        int[] glyphs = (int[]) Host.get(Host.canvas, "charGlyphCodes");
        // The first two characters are copied from the text itself. From index 2 on, each glyph
        // code picks its character from the laid-out set, and a negative code stands for a space.
        StringBuffer shown = new StringBuffer(about.substring(0, 2));
        for (int i = 2; i < about.length(); ++i) {
            shown.append(glyphs[i] < 0 ? ' ' : characters.charAt(glyphs[i]));
        }
        assertTrue(about.contains(version));
        assertEquals(about, shown.toString());
        Host.key(Canvas.KEY_NUM5); // OK
        Host.await(Host.MENU);
    }

    @Test
    public void quitAsksWithNoChosenAndYesEndsTheMIDlet() throws Exception {
        Host.start(false);
        // Two steps up from New game wrap to Language and then reach Quit.
        Host.key(Canvas.KEY_NUM2);
        Host.key(Canvas.KEY_NUM2);
        Host.key(Canvas.KEY_NUM5); // Quit
        Host.await(Host.QUIT);
        Host.key(Canvas.KEY_NUM5); // No
        Host.await(Host.MENU);
        Host.key(Canvas.KEY_NUM5); // Quit, as left
        Host.await(Host.QUIT);
        // Left moves the choice from No to Yes.
        Host.key(Canvas.KEY_NUM4);
        Host.key(Canvas.KEY_NUM5); // Yes
        // The loop fails if the MIDlet is still the current one after five seconds.
        for (long end = System.currentTimeMillis() + 5000; MIDletBridge.getCurrentMIDlet() == Host.midlet; ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void everyStringTableLoadsItsEighteenTexts() throws Exception {
        Host.start(false);
        Class table = Host.canvas.getClass().getClassLoader().loadClass("StringTable");
        for (String code : (String[]) Host.get(Host.canvas, "languageCodes")) {
            // Each code's table is loaded into the game's own StringTable in turn, and
            // Host.strings reads it from there; entries 6, 7 and 13 must keep their %s
            // placeholder.
            table.getMethod("load", String.class).invoke(null, "/" + code + ".lng");
            String[] strings = Host.strings();
            for (int i = 0; i < 18; ++i) {
                assertTrue(code + " " + i, strings[i].length() > 0);
            }
            assertTrue(strings[6].contains("%s") && strings[7].contains("%s") && strings[13].contains("%s"));
        }
    }
}
