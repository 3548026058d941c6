/*
 * Runs the game as a MIDlet: the first startApp builds, shows and starts one GameCanvas, and later
 * calls only show that canvas again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Billy extends MIDlet {

	private static Billy instance;
	private GameCanvas canvas;

	public Billy() {
	   instance = this;
	}

	public void startApp() {
		// On a resume after pauseApp the running canvas and its loop go on.
		if (canvas != null) {
			Display.getDisplay(this).setCurrent(canvas);
			return;
		}
		canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

	public void pauseApp() {
	    notifyPaused();
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Ends the MIDlet through the instance stored by the constructor, then drops that reference.
	 */
	public static void quit() {
		instance.destroyApp(true);
	    instance.notifyDestroyed();
	    instance = null;
	}
}
