package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest
{
	@Test
	public void ringTurnsOpensTheOptionsAndSavesThemOnTheWayBack() throws Exception
	{
		Phone.start();
		// The first start with an empty store is counted once, in memory and in the record
		assertEquals(1, MainCanvas.stats[0]);
		assertEquals(1, Phone.record()[0]);

		// Any key opens the ring; it turns both ways and wraps at either end
		Phone.tap(Phone.FIRE);
		Phone.settle(0);
		assertEquals(1, Phone.page());
		assertEquals(8, Phone.item());
		Phone.tap(Phone.RIGHT);
		assertEquals(6, Phone.item());
		Phone.tap(Phone.LEFT);
		Phone.tap(Phone.LEFT);
		assertEquals(3, Phone.item());

		// Options: vibration on -> off, control scheme 0 -> 1
		Phone.tap(Phone.FIRE);
		Phone.settle(0);
		assertEquals(2, Phone.page());
		Phone.tap(Phone.FIRE);
		Phone.tap(Phone.LEFT);
		Phone.tap(Phone.FIRE);
		assertArrayEquals(new byte[] { 15, 18, 7 }, MainCanvas.menuPages[2]);
		assertEquals(1, Phone.record()[2]);

		// The back item saves them and lands on the options item
		Phone.tap(Phone.LEFT);
		Phone.tap(Phone.FIRE);
		Phone.settle(0);
		assertEquals(3, Phone.item());
		short[] saved = Phone.record();
		assertEquals(0, saved[2]);
		assertEquals(1, saved[3]);

		// The right soft key closes the ring
		Phone.tap(Phone.SOFT_RIGHT);
		Phone.settle(0);
		assertEquals(0, Phone.page());
	}
}
