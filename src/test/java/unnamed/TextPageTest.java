package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextPageTest
{
	private static int scroll(Object box)
	{
		return Phone.getInt(MenuWidget.class, box, "scroll");
	}

	@Test
	public void helpPageShowsAndScrollsItsText() throws Exception
	{
		Phone.start();
		Phone.tap(Phone.FIRE);
		Phone.settle(0);
		Phone.tap(Phone.LEFT);
		Phone.tap(Phone.LEFT);
		assertEquals(4, Phone.item());
		Phone.tap(Phone.FIRE);
		Phone.settle(1);

		// The whole help text shows, starting at its top
		Object box = Phone.get(MainCanvas.class, null, "menuWidget");
		String text = (String) Phone.get(MenuWidget.class, box, "text");
		assertTrue(text.length() > 0);
		assertEquals(text.length(), Phone.getInt(MenuWidget.class, box, "shown"));
		assertEquals(0, scroll(box));

		// It is longer than the box: down scrolls it, up scrolls it back
		Phone.press(Phone.DOWN);
		Phone.frames(6);
		Phone.release(Phone.DOWN);
		int down = scroll(box);
		assertTrue(down > 0);
		Phone.press(Phone.UP);
		Phone.frames(3);
		Phone.release(Phone.UP);
		Phone.frames(1);
		assertTrue(scroll(box) < down);

		// The right soft key returns to the ring, on the help item; the next item is the about page
		Phone.tap(Phone.SOFT_RIGHT);
		Phone.settle(0);
		assertEquals(4, Phone.item());
		Phone.tap(Phone.LEFT);
		Phone.tap(Phone.FIRE);
		Phone.settle(2);
	}
}
