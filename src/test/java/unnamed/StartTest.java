/*
 * Boots the game in MicroEmulator's headless phone directly, not through Phone.start, and checks
 * that the logo screen shows first, then yields to the menu's title page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

public class StartTest
{
	@Test
	public void logoScreenGivesWayToTheMainMenu() throws Exception
	{
		// Set before the emulator starts, so AWT runs without a display.
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "unnamed.GameMIDlet" });
		Phone.waitFor("the logo", 10000, new Callable<Boolean>() {
			public Boolean call() { return Phone.screen() instanceof LogoScreen; }
		});
		// Unlike Phone.start, this does not wait for MainCanvas.transitioning to clear.
		Phone.waitFor("the main menu", 20000, new Callable<Boolean>() {
			public Boolean call() { return Phone.screen() instanceof GameScreen; }
		});
		// The title page of the menu, with its blinking cursor
		assertEquals(0, Phone.getInt(MainCanvas.class, null, "currentPage"));
	}
}
