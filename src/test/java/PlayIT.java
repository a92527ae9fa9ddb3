/*
 * Whole games are played in the headless host by keys, taps and a pause, and Host reads and sets
 * the game's fields by reflection. newGame opens level one, removeRoamers empties the board from
 * the in-game menu and loseTurn steers the cursor back onto its trail. completeLevel fills a level
 * and passes its done and picture screens, leaving the caller to wait for the screen that follows.
 * The checks cover turns, levels, the saved PREFS record and the routes into and out of the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Levels played in the host; the roamers are taken off the board so that play goes as steered. */
public class PlayIT {

    /**
     * Key code sent for the right soft key, which opens the in-game menu.
     */
    private static final int SOFT_KEY_RIGHT = -7;

    @After
    public void stop() throws Exception {
        Host.stop();
    }

    private static Object cursor() {
        return Host.get(Host.minefield(), "cursor");
    }

    /** A fresh start, then New game */
    private static void newGame() throws Exception {
        Host.start(false);
        Host.key(Canvas.KEY_NUM5);
        Host.await(Host.PLAYING);
    }

    /** From the in-game menu, where the game stands still */
    private static void removeRoamers() throws Exception {
        Host.key(SOFT_KEY_RIGHT);
        Host.await(Host.MENU);
        Object minefield = Host.minefield();
        Vector movers = (Vector) Host.get(minefield, "movers");
        // Each roamer's cell is unflagged before the vector is emptied, while the menu holds the
        // game still.
        for (Object roamer : movers) {
            Host.call(minefield, "unflagCell", Host.get(roamer, "posX"), Host.get(roamer, "posY"));
        }
        movers.removeAllElements();
        Host.key(Canvas.KEY_NUM5); // Continue
        Host.await(Host.PLAYING);
    }

    /** Up from the bottom edge, then back down onto the trail */
    private static void loseTurn() throws Exception {
        Host.key(Canvas.KEY_NUM2);
        // The cursor starts on row 51, so it is turned down once its row is 48 or less. Its next
        // cell is then its own trail.
        while (Host.number(cursor(), "row") > 48) {
            Thread.sleep(10);
        }
        Host.key(Canvas.KEY_NUM8);
    }

    /** Straight up across the board: with no roamer it all fills */
    private static void completeLevel() throws Exception {
        removeRoamers();
        // With no roamer left, the trail from the bottom edge closes on the far edge and the whole
        // board fills, which ends the level.
        Host.key(Canvas.KEY_NUM2);
        Host.await(Host.LEVEL_DONE);
        Host.key(Canvas.KEY_NUM5);
        Host.await(Host.PICTURE);
        Host.key(Canvas.KEY_NUM5);
    }

    @Test
    public void levelOneIsPlayedByKeysAndTaps() throws Exception {
        newGame();
        Object minefield = Host.minefield();
        assertEquals(1, Host.number(minefield, "phase"));
        assertEquals(10, Host.number(minefield, "turnsLeft"));
        removeRoamers();
        // A winPercent above 100 keeps the level going even when the whole board fills, so the
        // screen stays PLAYING.
        Host.set(minefield, "winPercent", 101);

        Host.key(Canvas.KEY_NUM2);
        while (Host.number(cursor(), "row") > 40) {
            Thread.sleep(10);
        }
        byte[][] cells = (byte[][]) Host.get(minefield, "cells");
        assertEquals(4, cells[21][45] & 4); // the trail
        int row = Host.number(cursor(), "row");
        // The point is 16 + 2 x 5 + 2 by 32 + row x 5 + 2. That is the middle of column 2 on the
        // cursor's row if cells are 5 pixels wide from an origin at (16, 32). The cursor then
        // heads left to column 0 and closes the trail.
        Host.tap(16 + 2 * 5 + 2, 32 + row * 5 + 2); // beside the cursor, to its left
        // progress stays 0 until the trail closes. It then becomes 100, because no roamer keeps
        // any region open.
        while (Host.number(minefield, "progress") == 0) {
            Thread.sleep(10);
        }
        assertEquals(0, Host.number(cursor(), "col"));
        assertEquals(100, Host.number(minefield, "progress"));
        assertEquals(16, cells[5][5] & 16);
        assertEquals(Host.PLAYING, Host.state());
    }

    @Test
    public void aLostTurnIsToldAndTheLastEndsTheGame() throws Exception {
        newGame();
        removeRoamers();
        loseTurn();
        Host.await(Host.TURN_LOST);
        Object minefield = Host.minefield();
        assertEquals(9, Host.number(minefield, "turnsLeft"));
        Host.key(Canvas.KEY_NUM5);
        Host.await(Host.PLAYING);
        // After the lost turn, play resumes with the cursor back on its starting row.
        assertEquals(51, Host.number(cursor(), "row"));

        Host.set(minefield, "turnsLeft", 1);
        loseTurn();
        Host.await(Host.GAME_OVER);
        Host.key(Canvas.KEY_NUM5);
        Host.await(Host.MENU);
        // A game over drops the progress: the menu offers no Continue and the saved level reads 0.
        assertFalse((Boolean) Host.get(Host.canvas, "hasSavedProgress"));
        DataInputStream prefs = Host.prefs();
        prefs.readInt();
        assertEquals(0, prefs.readInt()); // no level to continue
    }

    @Test
    public void aCompleteLevelShowsThePictureThenTheNextAndTheLastEndsTheGame() throws Exception {
        newGame();
        completeLevel();
        Host.await(Host.PLAYING);
        assertEquals(2, Host.number(Host.minefield(), "phase"));
        // The record after one level holds version, then 2 as the level to play, then turns, then
        // the first solved flag.
        DataInputStream prefs = Host.prefs();
        prefs.readInt();
        assertEquals(2, prefs.readInt());
        prefs.readInt();
        assertTrue(prefs.readBoolean());

        // Phase 10 makes the next completed level the last one. It leads to ALL_DONE instead of
        // another level and marks index 9 as solved.
        Host.set(Host.minefield(), "phase", 10);
        completeLevel();
        Host.await(Host.ALL_DONE);
        Host.key(Canvas.KEY_NUM5);
        Host.await(Host.MENU);
        assertTrue(((boolean[]) Host.get(Host.canvas, "levelSolved"))[9]);
    }

    @Test
    public void theMenuButtonSoftKeyAndPauseOpenTheMenuWhoseContinueGoesBack() throws Exception {
        newGame();
        Object minefield = Host.minefield();

        Host.tap(225, 308); // the menu button
        Host.await(Host.MENU);
        assertEquals(1, Host.number(Host.canvas, "hotWidgetId")); // Continue
        Host.key(Canvas.KEY_NUM5);
        Host.await(Host.PLAYING);

        Host.key(SOFT_KEY_RIGHT);
        Host.await(Host.MENU);
        Host.key(Canvas.KEY_NUM5);
        Host.await(Host.PLAYING);

        // Pausing the MIDlet through the host also opens the menu. Continue then returns to the
        // same Minefield object, still on phase 1.
        MIDletBridge.getMIDletAccess(Host.midlet).pauseApp();
        Host.await(Host.MENU);
        Host.key(Canvas.KEY_NUM5);
        Host.await(Host.PLAYING);
        assertSame(minefield, Host.minefield());
        assertEquals(1, Host.number(minefield, "phase"));
    }

    @Test
    public void progressIsContinuedAfterARestartAndSolvedLevelsAreBrowsed() throws Exception {
        newGame();
        completeLevel();
        Host.await(Host.PLAYING);
        completeLevel();
        Host.await(Host.PLAYING);
        removeRoamers();
        loseTurn();
        Host.await(Host.TURN_LOST);
        // The suite stops on the turn-lost screen. After the restart, phase 3 with 9 turns shows
        // both were saved.
        Host.stop();

        Host.start(true);
        Host.key(Canvas.KEY_NUM5); // Continue
        Host.await(Host.PLAYING);
        assertEquals(3, Host.number(Host.minefield(), "phase"));
        assertEquals(9, Host.number(Host.minefield(), "turnsLeft"));

        Host.key(SOFT_KEY_RIGHT);
        Host.await(Host.MENU);
        // Two steps down from Continue, past New game, reach Select level.
        Host.key(Canvas.KEY_NUM8);
        Host.key(Canvas.KEY_NUM8);
        Host.key(Canvas.KEY_NUM5); // Select level
        Host.await(Host.LEVEL_SELECT);
        assertEquals(1, Host.number(Host.canvas, "currentLevel"));
        // At level 2 the second step down is ignored.
        Host.key(Canvas.KEY_NUM8);
        Host.key(Canvas.KEY_NUM8);
        assertEquals(2, Host.number(Host.canvas, "currentLevel")); // only two are solved
        Host.key(Canvas.KEY_NUM2);
        assertEquals(1, Host.number(Host.canvas, "currentLevel"));
        Host.key(Canvas.KEY_NUM5);
        Host.await(Host.MENU);
    }

    @Test
    public void aNewGameOverSavedProgressAsksFirst() throws Exception {
        newGame();
        Host.key(SOFT_KEY_RIGHT);
        Host.await(Host.MENU);
        // One step down from Continue reaches New game, which asks first because progress is
        // saved.
        Host.key(Canvas.KEY_NUM8);
        Host.key(Canvas.KEY_NUM5); // New game
        Host.await(Host.NEW_GAME_QUESTION);
        Host.key(Canvas.KEY_NUM5); // No, chosen beforehand
        Host.await(Host.MENU);
        Host.key(Canvas.KEY_NUM5); // New game again, as left
        Host.await(Host.NEW_GAME_QUESTION);
        Host.key(Canvas.KEY_NUM4);
        Host.key(Canvas.KEY_NUM5); // Yes
        Host.await(Host.PLAYING);
        assertFalse((Boolean) Host.get(Host.minefield(), "running"));
    }
}
