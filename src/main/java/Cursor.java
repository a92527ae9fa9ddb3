// The player's cursor: each move() carries it one cell on in the last direction set,
// until stop(). The cell it stands on carries flag 2; leaving a cell clears it and
// entering one lays the trail, closes it or loses the turn (Minefield.revealCell).
public final class Cursor {
	public int col, row, prevCol, prevRow;
	public int dx = 0, dy = 0;
	public Minefield board;

	public Cursor(Minefield minefield) {
		board = minefield;
	}

	public final void stop() {
		dx = 0;
		dy = 0;
	}

	public final void setPosition(int x, int y) {
		col = prevCol = x;
		row = prevRow = y;
		board.cells[x][y] |= 2;
	}

	public final void setDirectionRight() {
		dx = 1;
		dy = 0;
	}

	public final void setDirectionLeft() {
		dx = -1;
		dy = 0;
	}

	public final void setDirectionDown() {
		dx = 0;
		dy = 1;
	}

	public final void setDirectionUp() {
		dx = 0;
		dy = -1;
	}

	public final void move() {
		int targetX = col + dx, targetY = row + dy;

		// prevCol and prevRow are set before the bounds check, so a stopped move leaves them equal
		// to col and row.
		prevCol = col;
		prevRow = row;

		// Never out of the board
		if (targetX < 0 || targetX >= Minefield.boardWidth || targetY < 0 || targetY >= Minefield.boardHeight)
			stop();
		// stop() above also catches a target off the board, so the cursor keeps its cell and its
		// flag 2.
		if (dx == 0 && dy == 0)
			return;

		board.clearMark(col, row);
		col = targetX;
		row = targetY;
		board.revealCell(col, row);
	}
}
