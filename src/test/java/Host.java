import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the packaged MIDlet suite in MicroEmulator headless and drives it through the host's
 * own key and pointer path. The game's classes come from the MIDlet class loader, so their
 * state is read by reflection.
 */
public class Host {

    /**
     * These are compared with the canvas's int screenState, so they must match the game's values
     * exactly.
     */
    public static final int PLAYING = 2, TURN_LOST = 3, LEVEL_DONE = 4, PICTURE = 6,
            LEVEL_SELECT = 7, GAME_OVER = 8, MENU = 100, ABOUT = 101, LANGUAGE = 102,
            NEW_GAME_QUESTION = 103, QUIT = 104, ALL_DONE = 105;

    public static MIDlet midlet;
    public static Object canvas;

    /** Starts the suite, with no saved progress unless kept; the record stores are files, as in the window */
    public static void launch(boolean keepProgress) throws Exception {
        // This needs the system property suite.jar. It runs a 240 x 320 device whose record stores
        // live in files.
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", System.getProperty("suite.jar")});
        if (!keepProgress) {
            try {
                // On a first run there is no store, and that case is ignored.
                MIDletBridge.getRecordStoreManager().deleteRecordStore("PREFS");
            } catch (RecordStoreNotFoundException e) {
            }
        }
        // There is no time limit here. The class is matched by name because the game's classes
        // come from the MIDlet class loader.
        do {
            Thread.sleep(20);
            midlet = MIDletBridge.getCurrentMIDlet();
            canvas = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
        } while (canvas == null || !canvas.getClass().getName().equals("LevelCanvas"));
    }

    /** Starts the suite and skips the splash screens by fire */
    public static void start(boolean keepProgress) throws Exception {
        launch(keepProgress);
        for (int splash = 0; splash < 3; ++splash) {
            key(Canvas.KEY_NUM5);
        }
        await(MENU);
    }

    /** Ends the run loop as the game's Quit does, and waits until the MIDlet is gone */
    public static void stop() throws Exception {
        set(canvas, "quitRequested", Boolean.TRUE);
        // This compares by identity and returns once the bridge reports another MIDlet or null.
        while (MIDletBridge.getCurrentMIDlet() == midlet) {
            Thread.sleep(20);
        }
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key, a few frames each */
    public static void key(int keyCode) throws InterruptedException {
        // Each press and release is held 80 ms, so the run loop sees them as separate events.
        display().keyPressed(keyCode);
        Thread.sleep(80);
        display().keyReleased(keyCode);
        Thread.sleep(80);
    }

    public static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        Thread.sleep(80);
        display().pointerReleased(x, y);
        Thread.sleep(80);
    }

    public static int state() {
        return number(canvas, "screenState");
    }

    /** Waits for a screen; fails after ten seconds */
    public static void await(int screen) throws InterruptedException {
        // Polls every 20 ms until the deadline of 10 000 ms.
        for (long end = System.currentTimeMillis() + 10000; state() != screen; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for screen " + screen + ", still " + state());
            }
        }
        Thread.sleep(100);
    }

    /** The saved record: version, level, turns, ten solved flags, language */
    public static DataInputStream prefs() throws Exception {
        // Passing false means the store is not created, so a run with no saved record throws here.
        RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("PREFS", false);
        try {
            // MIDP's getRecord returns a copy of the bytes, so the stream stays readable after the
            // store is closed.
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } finally {
            store.closeRecordStore();
        }
    }

    public static Object minefield() {
        return get(canvas, "minefield");
    }

    public static int number(Object owner, String field) {
        // The field must be an int, which reflection returns boxed.
        return ((Integer) get(owner, field)).intValue();
    }

    public static String[] strings() throws Exception {
        // Going through the canvas's loader reads the game's StringTable, not the test classpath's
        // copy.
        return (String[]) canvas.getClass().getClassLoader().loadClass("StringTable").getField("strings").get(null);
    }

    public static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        // This finds only fields declared on the owner's own class, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls a method of the game by name */
    public static Object call(Object owner, String name, Object... args) throws Exception {
        for (Method m : owner.getClass().getDeclaredMethods()) {
            // The first method with this name and argument count wins, so overloads of the same
            // arity are not told apart.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
