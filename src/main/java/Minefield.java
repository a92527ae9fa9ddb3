import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//## MINEFIELD
// Classe Minefield:
// Essa é a classe que controla o tabuleiro, o "mundo do jogo".
// Ela mantém referências para o cursor do jogador e para a lista de movers,
// além do próprio tilemap (a matriz de flags das células).
public final class Minefield {
	// ======================================================================
	// ATRIBUTOS
	// ======================================================================
	
	// O tilemap
	public byte[][] cells;
	
	// As referências
	public LevelCanvas canvas;
	
	// Os sprites
	public Cursor cursor;
	public Vector movers;
	
	// Flags
	public int status = 0;
	
	// Elementos gráficos
	public Vector dirtyCells;
	public boolean needsRedraw;
	
	public boolean 	needsCheck = false;
	public boolean 	regionSafe = true;
	public boolean 	lost = false;
	public boolean     running = false;
	
	// Constantes úteis
	public static int boardWidth = 20;
	public static int boardHeight = 30;
	public int cellSize;
	
	public int turnsLeft, phase = 1, progress;
	public int moverCount = 2, spawnCount = 1, winPercent = 50;
	
	public boolean moversMoved = false;
	
	// ======================================================================
	// CONSTRUTOR
	// ======================================================================
	public Minefield(LevelCanvas canvas, int width, int height, int cellSize) {
		// Salva referências para o Canvas
		this.canvas = canvas;
		movers = new Vector();
		
		// Instancia o vetor de elementos modificados para atualização seletiva da tela
		this.dirtyCells = new Vector();
		this.needsRedraw = true;
		
		// Salva parâmetros importantes do jogo
		this.cellSize = cellSize;
		// These are static and Roamer reads them, so the last board built sets the size for every
		// board.
		boardWidth   = width;
		boardHeight  = height;
		
		// Inicializa os campos
		this.cells = new byte[boardWidth][boardHeight];
		
		// Preparando o resto
		this.lost = false;
		needsCheck = false;
		resetState();
		buildLevel();
	}

	// ======================================================================
	// MÉTODOS GENÉRICOS
	// ======================================================================
	
	// ------ resetState() ------
	// Esse método limpa todas as flags pertinentes ao jogo, para reiniciar
	// a jogabilidade imediatamente, sem a instanciação de todos os campos/classes
	public final void resetState() {
		needsRedraw = true;
		running = false;
		lost = false;
		needsCheck = false;
		moversMoved = false;
		progress = 0;
		turnsLeft = 10;
		phase = 1;
	}
	
	// Limpa flags de status
	public final void clearStatus() {
		needsRedraw = true;
		running = false;
		status = 0;
	}
	
	// Suspend the current game
	public final void suspend() {
		needsRedraw = true;
		running = true;
	}
	
	// Instancia elementos iniciais para um novo jogo
	public final void newGame() {
		// Must run first, because startGame uses the cursor that buildLevel creates.
		buildLevel();
		startGame();
	}
	
	// Inicializa o resto do jogo
 	public final void startGame() {
 		lost = false;
 		needsCheck = false;
 
 		cursor.stop();		
 		cursor.setPosition(boardWidth/2, boardHeight-1);
 		spawnMovers();

 		needsRedraw = true;
 		status = 0;
 	}
 	
 	private void spawnMovers() {
 		int   randomSign;
 		boolean nSignX, nSignY;
 		Random rndGen = new Random();
 		int nX, nY;
 		
 		// Limpa movers excedentes
 		for(int i =0; i < movers.size(); i++) {
 			Roamer c;
 			
 			// Elimina monstros excedentes
 			if((c = (Roamer)movers.elementAt(i)).landOnly) {
 				// The i-- makes sure the element shifted into slot i is still examined.
 				movers.removeElementAt(i--);
 				// The removed mover's bit 8 must be cleared here, because nothing else will unflag
 				// its cell.
 				cells[c.posX][c.posY] &= ~8;
 			}
 		}
 		
 		// Spawn
 		for(int i = 0; i < spawnCount; ) {
			nX = Math.abs(rndGen.nextInt()) % boardWidth;
			// Row 0 is border, so these movers start on filled cells. The test below rejects free,
			// marked or occupied cells and retries until spawnCount are placed.
			nY = 0; // Spawn only up top
			
			nSignX = true;
			randomSign = Math.abs(rndGen.nextInt()) % 2;
			if(randomSign == 1)
				nSignX = false;
			
			randomSign = Math.abs(rndGen.nextInt()) % 2;
			nSignY = true;
			if(randomSign == 1)
				nSignY = false;
			
			if((cells[nX][nY] & (1|2|8)) == 0) {
				movers.addElement(new Roamer(this, nX, nY, nSignX?1:-1, nSignY?1:-1, true));
				i++;
			}
		}
 	}
	
	// Constrói o mapa (o tilemap)
	private void buildLevel() {
		// Flags iniciais
		this.progress = 0;
		
		// Inicializa os movers
		this.movers.removeAllElements();
		
		// Preenche o mapa com a borda da área de jogo
		for(int i = 0; i < boardWidth;  i++)
		for(int j = 0; j < boardHeight; j++) {
			// Cell bits as used here: 1 free, 2 marked by revealCell, 4 trail, 8 mover present, 16
			// filled or border, 32 reached by the current flood, 64 region already found to hold a
			// mover. Border cells get 16 alone, so their bit 1 is clear.
			if( ((i == 0) || (i == (boardWidth-1))) ||
				((j == 0) || (j == (boardHeight-1))) )
				this.cells[i][j] = 16;
			else
				this.cells[i][j] = 1;
		}
		
		// Instancia o cursor e define sua posição
		this.cursor = new Cursor(this);
		
		// Coloca os movers na arena
		int   randomSign;
		boolean nSignX, nSignY;
		Random rndGen = new Random();
		int nX, nY;
		
		for(int i = 0; i < this.moverCount; ) {
			// Keeps placement inside the border. With width 20, x is 1..18.
			nX = 1 + Math.abs(rndGen.nextInt()) % (boardWidth -2);
			nY = 1 + Math.abs(rndGen.nextInt()) % (boardHeight-2);
			
			nSignX = true;
			randomSign = Math.abs(rndGen.nextInt()) % 2;
			if(randomSign == 1)
				nSignX = false;
			
			randomSign = Math.abs(rndGen.nextInt()) % 2;
			nSignY = true;
			if(randomSign == 1)
				nSignY = false;
			
			// Rejects cells already holding a mover or a mark. The Roamer constructor sets bit 8,
			// so this test must run before it.
			if((cells[nX][nY] & (2|8)) == 0) {
				movers.addElement(new Roamer(this, nX, nY, nSignX?1:-1, nSignY?1:-1, false));
				i++;
			}
			
		}
		
		needsRedraw = true;
	}
	
	/**
	 * No bounds checks are needed because border cells lack bit 1 and stop the recursion. The
	 * recursion depth can reach the size of the region.
	 */
	private void floodReveal(int x, int y) {
		// Região contém um mover
		if((cells[x][y] & 8) > 0) 
			regionSafe = false;
		
		// Marca a célula como visitada
		cells[x][y] |= 32;
		
		// Diagonais não usadas
		
		// Oeste/Leste
		if((cells[x-1][y]&1) >  0 && (cells[x-1][y]&32) == 0 && (cells[x-1][y]&4) == 0)
			floodReveal(x-1, y);
		if((cells[x+1][y]&1) >  0 && (cells[x+1][y]&32) == 0 && (cells[x+1][y]&4) == 0)
			floodReveal(x+1, y);
		
		// Sul/Norte
		if((cells[x][y+1]&1) >  0 && (cells[x][y+1]&32) == 0 && (cells[x][y+1]&4) == 0)
			floodReveal(x, y+1);
		if((cells[x][y-1]&1) >  0 && (cells[x][y-1]&32) == 0 && (cells[x][y-1]&4) == 0)
			floodReveal(x, y-1);
	}
	
	private void resolveCells() {
		// Converte o rastro em área preenchida
		for(int i = 0; i < boardWidth;  i++)
		for(int j = 0; j < boardHeight; j++) {
			// Assigning 16 drops the trail and free bits, so the new wall splits the free area
			// into the regions tested below.
			if((cells[i][j] & 4) > 0) {
				cells[i][j] = 16; // Cancela o resto das flags e preenche a célula
				dirtyCells.addElement(new Point(i, j));
			}
		}
		
		// Verifica as regiões livres e preenche as que não contêm movers
		for(int i = 0; i < boardWidth;  i++)
		for(int j = 0; j < boardHeight; j++) {
			// Each free cell not yet flooded starts a flood. Cells in a checked mover region are
			// skipped by bit 64, and filled ones by losing bit 1.
			if(	(cells[i][j] & 1) > 0 &&
			 (cells[i][j] & 64) == 0  &&
			 (cells[i][j] & 32) == 0) {
				// Resolve a área
				regionSafe = true;
				floodReveal(i, j);
				
				if(regionSafe) {
					// Preenche as células da região
					for(int u = 0; u < boardWidth;  u++)
					for(int v = 0; v < boardHeight; v++) {
						if((cells[u][v] & 32) > 0) {
							// Flooded cells always have bit 1 set, so subtracting 1 clears it
							// without borrowing.
							cells[u][v] -= 32;
							cells[u][v] |= 16;
							cells[u][v] -= 1; // Remove a flag de célula livre
							dirtyCells.addElement(new Point(u, v));
						}
					}
				} else {
					// Região com mover: marca como já verificada
					for(int u = 0; u < boardWidth;  u++)
					for(int v = 0; v < boardHeight; v++) {
						if((cells[u][v] & 32) > 0) {
							cells[u][v] -= 32;
							// Turning 32 into 64 stops the outer scan from flooding this region
							// again. Bit 64 is cleared after the scan.
							cells[u][v] += 64;
						}
					}
				}
			}
		}
		
		// Limpa flags de resolvido
		for(int i = 0; i < boardWidth;  i++)
		for(int j = 0; j < boardHeight; j++) {
			if((cells[i][j] & 64) > 0)
				cells[i][j] -= 64;
		}
	}
	
	private boolean isLevelCleared() {
		// Starts at minus the border cell count, so only interior fills count. On a 20 by 30 board
		// this is -96, and the interior holds 504 cells.
		int amount = -2*boardWidth + -2*boardHeight + 4;
		
		for(int i = 0; i < boardWidth;  i++)
		for(int j = 0; j < boardHeight; j++) {
			if((cells[i][j]&16) > 0)
				amount++;
		}
		progress = ((amount*100))/((boardHeight-2)*(boardWidth-2));
		// The comparison is strict. With winPercent 50, 253 fills give 25300/504 = 50, which does
		// not win.
		if(progress > winPercent)
				return true;
		
		return false;
	}

	// ----- paint() -----
	// Método padrão para renderização de elementos do motor
	public final void paint(Graphics g) {		
		if(needsRedraw) {
			for(int i = 0; i < boardWidth;  i++)
			for(int j = 0; j < boardHeight; j++)
				canvas.drawBoardCell(g, i, j, 0, 0);
			
			// dirtyCells is not emptied here, so those cells are drawn again on the next partial
			// paint.
			needsRedraw = false;
		} else {
			// Atualiza apenas as células marcadas como dirty
			for(Enumeration c = dirtyCells.elements(); c.hasMoreElements(); ) {
				Point p = (Point)c.nextElement();
				canvas.drawBoardCell(g, p.x, p.y, 0, 0);
			}
			dirtyCells.removeAllElements();
		}
		
		// Lets tick move the cursor and movers again, so they move at most once per paint.
		moversMoved = false;
	}
	
	// ----- scroll(int xd, int yd) -----
	// Método que incita o scroll do mapa no canvas, e sua atualização pelo motor
	public final void scroll(int xd, int yd) {
		if(xd > 0) cursor.setDirectionRight();
		if(xd < 0) cursor.setDirectionLeft();
		if(yd > 0) cursor.setDirectionDown();
		if(yd < 0) cursor.setDirectionUp();
	}
	
	// ======================================================================
	// MÉTODOS DE COMANDO DO JOGADOR
	// ======================================================================
	public final void flagCell(int x, int y) {
		// A mover landing on the trail costs the turn.
		if((cells[x][y] & 4) != 0)
			lost = true;
		
		cells[x][y] |= 8;
		dirtyCells.addElement(new Point(x, y));
	}
	
	public final void revealCell(int x, int y) {		
		if( ((cells[x][y] & 1) > 0) &&
			((cells[x][y] & 4) == 0) &&
			((cells[x][y] & 8) == 0)) {
			// Célula livre: marca o rastro
			cells[x][y] |= 4;
			needsCheck = true;
		} else if( ((cells[x][y] & 8) > 0) ||
					((cells[x][y] & 4) > 0) ) { 
				// Cruzou o rastro ou um mover
			lost = true;
		} else if( ((cells[x][y] & 16) > 0) ) { 
			// Fechou o rastro na área preenchida
			if(needsCheck) {
				// Only a trail laid since the last fill reaches here, and the flag drops before
				// resolving.
				needsCheck = false;
				resolveCells();
				cursor.stop();
				
				// Vitória!
				if(isLevelCleared()) {
					// Feedback vitorioso
					status = 3; // Anuncia a vitória
				}
			}
		}
		
		// Bit 2 is set on every call, whichever branch ran.
		cells[x][y] |= 2;
		
		// Registra atualização
		dirtyCells.addElement(new Point(x, y));
	}
	
	public final void unflagCell(int x, int y) {
		if((cells[x][y] & 8) > 0) {
			cells[x][y] -= 8;
			dirtyCells.addElement(new Point(x, y));
		}
	}
	
	public final void clearMark(int x, int y) {
		// This subtracts without testing, so callers must only pass a cell whose bit 2 is set.
		cells[x][y] -= 2;
		dirtyCells.addElement(new Point(x, y));
	}
	
	// ----- tick() -----
	// Usada pelo loop principal para comandar atualizações para todos os sprites presentes
	// no jogo.
	public final void tick() {
		if(!lost) {
			if(!moversMoved) {
				moversMoved = true;
				cursor.move();
				
				// Move os sprites do mapa também
				for(Enumeration c = movers.elements(); c.hasMoreElements(); ) {
					Roamer m = (Roamer)c.nextElement();
					m.move();
				}
			}
		} else {
			// Each loss uses one of turnsLeft. Status 1 reports the loss and status 2 reports that
			// none remain.
			turnsLeft--;
			status = 1;
			if(turnsLeft <= 0) {
				// Derrota!
				needsCheck = false;
				status = 2; // Anuncia a derrota
				running = false;
				return;
			}
			// Forçando um reset de mapa local
			for(int i = 0; i < boardWidth;  i++)
			for(int j = 0; j < boardHeight; j++) {
				// Removing trail and marks leaves only filled cells and movers from the failed
				// attempt.
				if((cells[i][j] & 4) > 0)
					cells[i][j] -= 4;
				if((cells[i][j] & 2) > 0)
					cells[i][j] -= 2;
			}
		}
	}
}
