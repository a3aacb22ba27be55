package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet once per test JVM in MicroEmulator's headless phone, and presses its keys
 * the way the emulator's own keyboard does. Surefire gives every test class a JVM of its own.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static boolean started;

	private Phone() {}

	// Starts the MIDlet and waits until the main menu shows.
	static synchronized void start() throws Exception
	{
		if (started)
			return;
		started = true;
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "unnamed.GameMIDlet" });
		waitFor("the main menu", 20000, new Callable<Boolean>() {
			public Boolean call() { return screen() instanceof GameScreen && !MainCanvas.transitioning; }
		});
	}

	static void press(int key)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	static void release(int key)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	// Presses and releases a key, leaving the game two frames to see each.
	static void tap(int key) throws InterruptedException
	{
		press(key);
		frames(2);
		release(key);
		frames(2);
	}

	// Taps the keys of a string of digits and stars
	static void type(String keys) throws InterruptedException
	{
		for (int i = 0; i < keys.length(); i++)
			tap(keys.charAt(i));
	}

	/**
	 * Waits until no transition runs and the menu is in the given mode (0 = the ring at rest). A
	 * text page takes its mode just before its reveal begins, so that is waited out as well.
	 */
	static void settle(final int mode) throws Exception
	{
		Callable<Boolean> settled = new Callable<Boolean>() {
			public Boolean call() { return !MainCanvas.transitioning && MainCanvas.mode == mode; }
		};
		waitFor("menu mode " + mode, 10000, settled);
		frames(2);
		waitFor("menu mode " + mode, 10000, settled);
	}

	// The saved record as its 8 big-endian shorts
	static short[] record()
	{
		byte[] data = Platform.loadRecord();
		short[] stats = new short[data.length / 2];
		for (int i = 0; i < stats.length; i++)
			stats[i] = (short) ((data[2 * i] << 8) | (data[2 * i + 1] & 255));
		return stats;
	}

	static int page()
	{
		return getInt(MainCanvas.class, null, "currentPage");
	}

	// The id of the item under the cursor
	static int item()
	{
		return MainCanvas.menuPages[page()][getInt(MainCanvas.class, null, "currentItem")];
	}

	// Waits until the game loop has run n more frames.
	static void frames(int n) throws InterruptedException
	{
		int end = getInt(MainCanvas.class, null, "frameCount") + n;
		while (getInt(MainCanvas.class, null, "frameCount") < end)
			Thread.sleep(5);
	}

	// Holds a key for n frames.
	static void hold(int key, int n) throws InterruptedException
	{
		press(key);
		frames(n);
		release(key);
	}

	/**
	 * Starts stage n (from 1) the way "continue" does after a save: with stage n saved as the
	 * current and highest stage (stats 5 and 4), the menu's game page shows "continue" first.
	 * Waits until the stage is loaded and its first state has begun.
	 */
	static GameStage startStage(int n) throws Exception
	{
		start();
		MainCanvas.setStat(4, n);
		MainCanvas.setStat(5, n);
		Method rebuild = MainCanvas.class.getDeclaredMethod("setupMenuPages");
		rebuild.setAccessible(true);
		rebuild.invoke(null);
		// Title page, then the ring's first item (play), then the game page's first (continue)
		for (int i = 0; i < 3; i++)
		{
			settle(0);
			tap(FIRE);
		}
		waitFor("stage " + n, 20000, new Callable<Boolean>() {
			public Boolean call()
			{
				return screen() instanceof GameStage && !MainCanvas.transitioning && !(Boolean) get(MainCanvas.class, null, "loading")
						&& getInt(GameStage.class, screen(), "state") != 0;
			}
		});
		return (GameStage) screen();
	}

	static dradeRio.Climber player()
	{
		return (dradeRio.Climber) get(GameStage.class, screen(), "player");
	}

	static int stage(String field)
	{
		return getInt(GameStage.class, screen(), field);
	}

	static void waitFor(String what, long ms, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	static Object screen()
	{
		return get(MainCanvas.class, null, "currentScreen");
	}

	// A field of obj (or a static field when obj is null), private ones included
	static Object get(Class<?> type, Object obj, String name)
	{
		try
		{
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(obj);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static int getInt(Class<?> type, Object obj, String name)
	{
		return ((Number) get(type, obj, name)).intValue();
	}
}
