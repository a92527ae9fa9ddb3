import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
	 /**
	  * Set by the constructor, so getMIDlet returns null before then.
	  */
	 private static GameMIDlet instance = null;
	 private static LevelCanvas gameView = null;
	 
    public GameMIDlet() {
        // Instancia o Canvas
        instance = this;
        gameView = new LevelCanvas();
        
        // Exibe-o
        Display.getDisplay(this).setCurrent(gameView);     
    }

    public void startApp() {
    }

    public static GameMIDlet getMIDlet() {
    	return instance;
    }
    
    /**
     * Pausing switches the canvas to the level menu.
     */
    public void pauseApp() {
    	// Mostra o menu ao pausar
    	gameView.showLevelMenu();
    }

    /**
     * This already calls notifyDestroyed, so quit needs no further step.
     */
    public void destroyApp(boolean unconditional) {
        // Libera a tela e encerra o MIDlet
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }
    
    public void quit() {
    	destroyApp(true);
    }
}
