package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import dradeRio.Climber;

public class PauseTest
{
	static boolean walks() throws Exception
	{
		Climber p = Phone.player();
		int x = p.drawX;
		Phone.hold(Phone.RIGHT, 3);
		Phone.frames(1);
		return p.drawX != x;
	}

	@Test
	public void softKeysPauseAndOpenTheInGameRing() throws Exception
	{
		Phone.startStage(1);
		// The left soft key pauses and resumes
		Phone.tap(Phone.SOFT_LEFT);
		assertTrue(Platform.paused);
		assertFalse(walks());
		Phone.tap(Phone.SOFT_LEFT);
		assertFalse(Platform.paused);
		assertTrue(walks());

		// Hiding the application pauses it too
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue(Platform.paused);
		assertFalse(walks());
		Phone.tap(Phone.SOFT_LEFT);
		assertTrue(walks());

		// The right soft key opens the in-game ring; its first item, back, returns to play
		Phone.tap(Phone.SOFT_RIGHT);
		Phone.settle(0);
		assertEquals(5, Phone.page());
		assertArrayEquals(new byte[] { 7, 23, 2, 3, 4, 5, 6 }, MainCanvas.menuPages[5]);
		Phone.tap(Phone.FIRE);
		Phone.frames(2);
		assertNull(MainCanvas.menuPages);
		assertTrue(walks());
	}
}
