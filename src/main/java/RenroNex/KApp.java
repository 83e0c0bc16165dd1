package RenroNex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Engine;
import unnamed.GameMenuCanvas;
import unnamed.ResourceArchive;

public class KApp extends MIDlet {

	private static KApp instance;
	private static Display display;
	private Engine gameScreen; 
        public static int startCount = 0;

    protected void startApp() {
        // startApp runs again after every pause; only the first call builds the menu canvas, and
        // later calls resume the engine instead.
        if (startCount == 0) {
            (new GameMenuCanvas(this)).startThread();
            startCount++;
        } else {
            resume();
        }
    } 

    protected void pauseApp() {
        // gameScreen stays null until initialize has built the engine, so a pause before that has
        // nothing to stop.
        if (gameScreen == null) {
            return;
        }
        gameScreen.stop(); 
    } 

    protected void destroyApp(boolean unconditional) {
    }

    public static KApp getInstance() {
        return instance;
    }

    public static void exit(int sts) {
        instance.notifyDestroyed();
        instance.destroyApp(false);
    }

    public void initialize() {
        // instance and display are set only here, so getInstance and exit rely on initialize
        // having run.
        instance = this;
        display = Display.getDisplay(this);
        try {
            ResourceArchive.loadAll(new String[]{"/config.ini"});
            gameScreen = new Engine();
            display.setCurrent(gameScreen);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public void resume() {
        if (gameScreen == null) {
            return;
        }
        display.setCurrent(gameScreen);
        gameScreen.start();
    }

    public void reset() {
        initialize();
    }

    public void restart() {
        resume();
    }
}
