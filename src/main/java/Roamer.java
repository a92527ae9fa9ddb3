/**
 * Moves one diagonal step per move call across the board's cells, bouncing off blocking cells and
 * the board edge. Each step clears the flag on the old cell, picks a target, and flags the new
 * cell through flagCell, which sets the board's lost state if that cell carries bit 4.
 */
public final class Roamer {
	public int posX, posY, dx, dy, prevX = 0, prevY = 0;
	public Minefield board;
	public boolean landOnly;
		
	public Roamer(Minefield minefield, int x, int y, int xinc, int yinc, boolean landOnly) {
		dx = xinc;
		dy = yinc;
		
		posX = x;
		posY = y;
		prevX = x;
		prevY = y;
		
		board = minefield;
		this.landOnly = landOnly;
		
		board.flagCell(x, y);
	}
	
	public final void move() {
		int limitMin = 0, limitMaxW = Minefield.boardWidth-1, limitMaxH = Minefield.boardHeight-1;

		int targetX, targetY;
		
		board.unflagCell(posX, posY);

		targetX = posX + dx; targetY = posY + dy;
		
		boolean offBoardX = (targetX <  0) || (targetX > limitMaxW);
		boolean offBoardY = (targetY <  0) || (targetY > limitMaxH);
		int searchTarget = 16;
		boolean resolved = false;
		
		// Ordinary roamers bounce off cells with bit 16 set; land-only ones bounce off cells
		// without it, so they stay on filled area.
		if(landOnly) 
			searchTarget = 0;

		// Verifications for edges first
		if(offBoardY || (board.cells[posX][(targetY)] &16) == searchTarget ) {
			targetY = posY;
			resolved = true;
			dy = -dy;
		}
		if(!offBoardY) // Verify horizontal target
		if(offBoardX || (board.cells[(targetX)][posY] &16) == searchTarget ) {
			targetX = posX;
			resolved = true;
			dx = -dx;
		}
		// Verify diagonal direction
		if(!resolved) {
			// Reached only when neither axis bounced: a blocked diagonal cell reverses both
			// directions and keeps the roamer in place.
			if((board.cells[(targetX)][targetY] &16) == searchTarget) {
				targetX = posX; targetY = posY;
				dx = -dx; dy = -dy;
			}
		}

		// Last border resolution
		if(targetX < limitMin)
			targetX = limitMin;
		if(targetX > limitMaxW)
			targetX = limitMaxW;
		if(targetY < limitMin)
			targetY = limitMin;
		if(targetY > limitMaxH)
			targetY = limitMaxH;

		// Commit changes
		prevX = posX;
		prevY = posY;
		posX = targetX; posY = targetY;
		board.flagCell(posX, posY);
	}
}
