package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void exitItemQuitsTheMidlet() throws Exception
	{
		Phone.start();
		Phone.tap(Phone.FIRE);
		Phone.settle(0);
		Phone.tap(Phone.RIGHT);
		assertEquals(6, Phone.item());
		Phone.tap(Phone.FIRE);
		// The game loop ends and the MIDlet calls notifyDestroyed, after which the headless
		// emulator starts its launcher in place of the game.
		Phone.waitFor("the MIDlet to be destroyed", 5000, new Callable<Boolean>() {
			public Boolean call() { return (Boolean) Phone.get(MIDlet.class, Platform.midlet, "destroyed"); }
		});
		assertTrue(Platform.quit);
	}
}
