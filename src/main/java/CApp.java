/*
 * Starts the game: the first startApp creates one GameScreen, shows it and runs it on a thread of
 * its own. exitApp ends the MIDlet through the static instance, which startApp sets.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one GameScreen and runs its thread.
 */
public final class CApp extends MIDlet {

	public static CApp instance;

	private GameScreen screen;

	protected void startApp() {
		instance = this;
		// startApp runs again after a pause; the game is created and started once.
		if (screen == null) {
			screen = new GameScreen();
			Display.getDisplay(this).setCurrent(screen);
			new Thread(screen).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public static void exitApp() {
		instance.notifyDestroyed();
	}
}
