/*
 * The Minefield rules are checked directly, with no host. board builds a started game, removes the
 * roamers it placed and adds its own, steer moves only the cursor, and tick runs a whole game
 * step. The cell bits read here are 16 for filled, 4 for trail and 2 for the cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of play on a 20 x 12 board: the cursor starts at (10, 11) on the bottom edge. */
public class MinefieldTest {

    /**
     * Roamer arguments come as x, y pairs. Each existing roamer is taken out of the vector only
     * after unflagCell has cleared its cell, and each added one moves by (1, 1), down-right.
     */
    private static Minefield board(int... roamers) {
        Minefield m = new Minefield(null, 20, 12, 5);
        m.spawnCount = 0;
        m.startGame();
        while (!m.movers.isEmpty()) {
            Roamer r = (Roamer) m.movers.elementAt(0);
            m.unflagCell(r.posX, r.posY);
            m.movers.removeElementAt(0);
        }
        for (int i = 0; i < roamers.length; i += 2) {
            m.movers.addElement(new Roamer(m, roamers[i], roamers[i + 1], 1, 1, false));
        }
        return m;
    }

    /** Steers the cursor alone, one cell a move */
    private static void steer(Minefield m, int dx, int dy, int cells) {
        m.scroll(dx, dy);
        for (int i = 0; i < cells; ++i) {
            m.cursor.move();
        }
    }

    /** One game tick: the cursor and the roamers move */
    private static void tick(Minefield m) {
        m.moversMoved = false;
        m.tick();
    }

    private static boolean filled(Minefield m, int x, int y) {
        // Here a cell counts as filled when bit 16 is set and bit 1 is clear.
        return (m.cells[x][y] & 16) != 0 && (m.cells[x][y] & 1) == 0;
    }

    @Test
    public void closingTheTrailFillsOnlyTheRegionWithoutARoamer() {
        Minefield m = board(15, 3);
        steer(m, 0, -1, 3); // up to row 8: trail at column 10, rows 10..8
        steer(m, -1, 0, 9); // left to column 1: trail on row 8
        assertEquals(4, m.cells[1][8] & 4);
        assertEquals(0, m.progress);

        steer(m, -1, 0, 5); // onto the left edge: the trail closes, the cursor stops
        assertEquals(0, m.cursor.col);
        assertEquals(0, m.cursor.dx);
        for (int x = 1; x <= 9; ++x) {
            assertTrue(filled(m, x, 8) && filled(m, x, 9) && filled(m, x, 10));
        }
        assertTrue(filled(m, 10, 9));
        assertFalse(filled(m, 11, 9));
        assertFalse(filled(m, 5, 7));
        // 30 cells are filled: 9 x 3 in columns 1..9 plus the three trail cells in column 10. They
        // are counted against the 18 x 10 = 180 cells inside the edge, and 3000 / 180 truncates to
        // 16.
        assertEquals(30 * 100 / 180, m.progress);
        assertEquals(0, m.status);
    }

    @Test
    public void fillingMoreThanWinPercentEndsTheLevel() {
        Minefield m = board();
        steer(m, 0, -1, 1);
        steer(m, 1, 0, 10); // on the right edge: no roamer, the whole board fills
        assertEquals(100, m.progress);
        assertEquals(3, m.status);
    }

    @Test
    public void crossingTheOwnTrailCostsATurnAndTheLastEndsTheGame() {
        Minefield m = board();
        steer(m, 0, -1, 3);
        steer(m, 0, 1, 1); // back onto its trail
        // The move alone sets lost. The turn is only counted, and the trail and cursor marks
        // cleared, by the next tick.
        assertTrue(m.lost);
        tick(m);
        assertEquals(1, m.status);
        assertEquals(9, m.turnsLeft);
        for (int x = 0; x < 20; ++x) {
            for (int y = 0; y < 12; ++y) {
                assertEquals(0, m.cells[x][y] & (2 | 4));
            }
        }

        m.startGame(); // play resumes from the bottom edge
        assertFalse(m.lost);
        assertEquals(10, m.cursor.col);
        assertEquals(11, m.cursor.row);
        // Moving along the filled bottom edge lays no trail, so the cell left behind keeps only
        // bit 16.
        steer(m, 1, 0, 1);
        assertEquals(16, m.cells[10][11]);
        assertEquals(16 | 2, m.cells[11][11]);

        m.turnsLeft = 1;
        steer(m, 0, -1, 2);
        steer(m, 0, 1, 1);
        tick(m);
        assertEquals(2, m.status);
        assertEquals(0, m.turnsLeft);
    }

    @Test
    public void aRoamerTouchingTheTrailCostsATurn() {
        // One step down-right from (9, 8) lands on (10, 9), the second trail cell. The cursor is
        // stopped, so only the roamer moves, and status changes one tick after lost is set.
        Minefield m = board(9, 8); // moves down-right onto (10, 9)
        steer(m, 0, -1, 2); // trail at (10, 10) and (10, 9)
        m.cursor.stop();
        tick(m);
        assertTrue(m.lost);
        tick(m);
        assertEquals(1, m.status);
        assertEquals(9, m.turnsLeft);
    }

    @Test
    public void roamersBounceOffFilledCellsAndLandRoamersStayOnThem() {
        Minefield m = board(1, 1);
        Roamer inner = (Roamer) m.movers.elementAt(0);
        // Heading up-left from (1, 1) points the inner roamer into the corner's edge cells.
        inner.dx = -1;
        inner.dy = -1;
        Roamer land = new Roamer(m, 18, 0, 1, -1, true);
        m.movers.addElement(land);
        tick(m);
        assertEquals(1, inner.posX); // the corner turned it back
        assertEquals(1, inner.dx);
        assertEquals(1, inner.dy);
        // Over 300 ticks the inner roamer never enters an edge cell, and the land roamer never
        // leaves a filled one.
        for (int i = 0; i < 300; ++i) {
            tick(m);
            assertTrue(inner.posX > 0 && inner.posX < 19 && inner.posY > 0 && inner.posY < 11);
            assertTrue(land.posX >= 0 && land.posX < 20 && land.posY >= 0 && land.posY < 12);
            assertEquals(16, m.cells[land.posX][land.posY] & 16);
        }
        assertFalse(m.lost);
    }

    @Test
    public void theCursorStaysOnTheBoard() {
        Minefield m = board();
        // After 9 moves the cursor is on column 19. The next target is off the board, so
        // Cursor.move stops it and the remaining moves do nothing.
        steer(m, 1, 0, 15);
        assertEquals(19, m.cursor.col);
        assertEquals(11, m.cursor.row);
        assertEquals(0, m.cursor.dx);
        assertEquals(16 | 2, m.cells[19][11]);
    }
}
