/*
 * Helps the tests run the game inside MicroEmulator with no display and an in-memory record store.
 * start() boots CApp once, then finds the running GameScreen and the thread that runs it. The
 * reflection helpers read, write and call the screen's private members. hold() and release() pause
 * the host's event thread so that writes from a test land between two game frames.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

import javax.microedition.lcdui.Display;

import org.junit.Rule;
import org.junit.rules.Timeout;
import org.microemu.app.Headless;

/**
 * Test helper: starts CApp once in MicroEmulator (headless, record store in memory), gives keys to
 * its running GameScreen and reads the game's private fields back.
 */
public class GameHarness {

	/**
	 * The running screen, read from CApp's private screen field.
	 */
	static GameScreen game;

	/**
	 * Found by its stack, and only while the thread is directly inside GameScreen.run rather than
	 * in a method run calls; the loop polls until that happens.
	 */
	static Thread gameThread;

	/**
	 * parked is released by the runnable on the event thread; resume lets that runnable finish.
	 */
	static final Semaphore parked = new Semaphore(0), resume = new Semaphore(0);

	/** Ends a test whose wait for the game never comes true. */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	static synchronized GameScreen start() throws Exception {
		if (game == null) {
			System.setProperty("java.awt.headless", "true");
			// Boots CApp in MicroEmulator, with its record stores in memory and its classes loaded
			// by the system class loader.
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "CApp"});
			long end = System.currentTimeMillis() + 10000;
			// CApp sets its screen before it starts the screen's thread, so wait for both.
			while (gameThread == null && System.currentTimeMillis() < end) {
				Thread.sleep(50);
				if (CApp.instance != null)
					game = (GameScreen) get(CApp.instance, "screen");
				for (Iterator i = Thread.getAllStackTraces().keySet().iterator(); i.hasNext(); ) {
					Thread t = (Thread) i.next();
					if (firstGameMethod(t).equals("run"))
						gameThread = t;
				}
			}
		}
		return game;
	}

	/** A second screen that no thread runs, for driving one routine at a time. */
	static GameScreen idle() throws Exception {
		start();
		// A GameScreen is only built after start(), once the emulator is running.
		return new GameScreen();
	}

	static Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	static int num(Object o, String name) throws Exception {
		return ((Number) get(o, name)).intValue();
	}

	static boolean flag(Object o, String name) throws Exception {
		return ((Boolean) get(o, name)).booleanValue();
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	static Object call(Object o, String name, Object[] args) throws Exception {
		// Matches by name and argument count only, so among same-count overloads the first one
		// declared is taken.
		Method[] ms = o.getClass().getDeclaredMethods();
		for (int i = 0; i < ms.length; i++)
			if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
				ms[i].setAccessible(true);
				return ms[i].invoke(o, args);
			}
		throw new NoSuchMethodException(name);
	}

	static Object call(Object o, String name) throws Exception {
		return call(o, name, new Object[0]);
	}

	/** Presses and releases a key on the running game, holding it for two frames. */
	static void press(int key) throws Exception {
		game.keyPressed(key);
		Thread.sleep(150);
		game.keyReleased(key);
		Thread.sleep(80);
	}

	static String firstGameMethod(Thread t) {
		// Element 0 is the newest call, so this gives the innermost GameScreen method the thread
		// is in.
		StackTraceElement[] stack = t.getStackTrace();
		for (int i = 0; i < stack.length; i++)
			if (stack[i].getClassName().equals("GameScreen"))
				return stack[i].getMethodName();
		return "";
	}

	/**
	 * Keeps the host's event thread busy until release(), and returns once the game's thread
	 * has finished a frame's update and waits for its paint; so calls from this thread land
	 * between two frames, where the host makes its own calls.
	 */
	static void hold() throws Exception {
		// The runnable blocks the event thread until release(). Every hold() needs a matching
		// release(), or the host's serial calls stop.
		Display.getDisplay(CApp.instance).callSerially(new Runnable() {
			public void run() {
				parked.release();
				resume.acquireUninterruptibly();
			}
		});
		parked.acquire();
		// Spins until the game thread is waiting directly in run, that is, parked between its
		// update and its paint.
		while (gameThread.getState() != Thread.State.WAITING || !firstGameMethod(gameThread).equals("run"))
			Thread.sleep(1);
	}

	static void release() {
		resume.release();
	}

	/** Waits until the running game is in the state, or fails after the time. */
	static void waitState(int state, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (num(game, "state") != state) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("state " + num(game, "state") + ", expected " + state);
			Thread.sleep(20);
		}
	}
}
