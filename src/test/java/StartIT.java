/*
 * Covers the launch path in the headless host. Each of the three splash screens shows an image and
 * gives way on fire. The main menu then appears in English with no Continue entry and answers both
 * taps and keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class StartIT {

    @After
    public void stop() throws Exception {
        Host.stop();
    }

    @Test
    public void showsTheSplashScreensThenTheMainMenuInEnglish() throws Exception {
        Host.launch(false);
        for (int shown = 1; shown <= 3; ++shown) {
            while (Host.number(Host.canvas, "splashIndex") != shown) {
                Thread.sleep(20);
            }
            assertNotNull(Host.get(Host.canvas, "splashImage"));
            Host.key(Canvas.KEY_NUM5);
        }
        Host.await(Host.MENU);
        assertEquals("New game", Host.strings()[2]);
        assertFalse((Boolean) Host.get(Host.canvas, "hasSavedProgress")); // no Continue
    }

    @Test
    public void theMainMenuAnswersTouchAndKeys() throws Exception {
        Host.start(false);
        // This point of the 240 x 320 screen hits the About entry.
        Host.tap(120, 172);
        Host.await(Host.ABOUT);
        Host.key(Canvas.KEY_NUM5);
        Host.await(Host.MENU);
        assertEquals(4, Host.number(Host.canvas, "hotWidgetId")); // About, as left
        // Returning from About leaves that entry hot, and one step up reaches New game.
        Host.key(Canvas.KEY_NUM2);
        assertEquals(2, Host.number(Host.canvas, "hotWidgetId")); // New game
        Host.key(Canvas.KEY_NUM5);
        Host.await(Host.PLAYING);
    }
}
