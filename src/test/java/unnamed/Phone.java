package unnamed;

import java.lang.reflect.Field;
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

	static void frames(int n) throws InterruptedException
	{
		Thread.sleep(n * 70L);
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
		return get(MainCanvas.class, null, "bufferedScreen");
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
