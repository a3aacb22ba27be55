package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnlockTest
{
	// Types * and the code on the help page, where the digits do nothing else
	private static void typeCodeOnHelpPage() throws Exception
	{
		Phone.tap(Phone.LEFT);
		Phone.tap(Phone.LEFT);
		Phone.tap(Phone.FIRE);
		Phone.settle(1);
		Phone.type("*42337533");
		Phone.tap(Phone.SOFT_RIGHT);
		Phone.settle(0);
	}

	@Test
	public void codeUnlocksTheLevelPageAndLocksItAgain() throws Exception
	{
		Phone.start();
		Phone.tap(Phone.FIRE);
		Phone.settle(0);
		// The keys pressed so far are a half-typed code, which * clears
		typeCodeOnHelpPage();
		assertEquals(21, MainCanvas.stats[4]);
		assertEquals(21, MainCanvas.stats[5]);
		assertEquals(21, Phone.record()[4]);
		assertEquals(21, Phone.record()[5]);

		// The first ring item now opens the game page, whose item 10 opens the level page
		Phone.tap(Phone.RIGHT);
		Phone.tap(Phone.RIGHT);
		assertEquals(1, Phone.item());
		Phone.tap(Phone.FIRE);
		Phone.settle(0);
		assertEquals(3, Phone.page());
		Phone.tap(Phone.LEFT);
		Phone.tap(Phone.LEFT);
		Phone.tap(Phone.LEFT);
		assertEquals(10, Phone.item());
		Phone.tap(Phone.FIRE);
		Phone.settle(0);
		assertEquals(4, Phone.page());
		Phone.tap(Phone.SOFT_RIGHT);
		Phone.settle(0);
		assertEquals(10, Phone.item());

		// Typed again here, the code locks it: its 4 moves the cursor onto the last item, its 5
		// selects that (back), and the page loses item 10 while the ring closes, the cursor kept
		// on its last item. Then new game is back in the ring and item 10 is gone.
		Phone.type("*42337533");
		assertEquals(3, Phone.page());
		assertEquals(7, Phone.item());
		Phone.settle(0);
		assertEquals(1, Phone.page());
		assertEquals(0, MainCanvas.stats[4]);
		assertEquals(0, Phone.record()[5]);
		assertEquals(8, MainCanvas.menuPages[1][0]);
		assertEquals(4, MainCanvas.menuPages[3].length);
	}
}
