package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The first new game plays the tutorial (stage 0), which begins with the choice of the control
 * scheme.
 */
public class TutorialTest
{
	private static void waitForMessage(final int index) throws Exception
	{
		Phone.waitFor("message " + index, 10000, new Callable<Boolean>() {
			public Boolean call() { return Phone.stage("messageIndex") == index; }
		});
	}

	@Test
	public void schemeChosenInTheTutorialIsSaved() throws Exception
	{
		Phone.start();
		Phone.settle(0);
		Phone.tap(Phone.FIRE);
		Phone.settle(0);
		// While nothing is unlocked, the ring's first item is "new game"
		assertEquals(8, Phone.item());
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the tutorial", 20000, new Callable<Boolean>() {
			public Boolean call()
			{
				return Phone.screen() instanceof GameStage && !MainCanvas.transitioning && Phone.stage("state") == 5 && Phone.stage("timer") > 10;
			}
		});
		assertEquals(0, Phone.stage("stageIndex"));

		// 5 goes on once the greeting shows; 4 held and 6 pressed picks the classic scheme
		Phone.waitFor("the greeting", 5000, new Callable<Boolean>() {
			public Boolean call()
			{
				MenuWidget dialog = (MenuWidget) Phone.get(GameStage.class, Phone.screen(), "dialog");
				return Phone.getInt(MenuWidget.class, dialog, "shown") == ((String) Phone.get(MenuWidget.class, dialog, "text")).length();
			}
		});
		Phone.tap(Phone.FIRE);
		waitForMessage(1);
		Phone.press('4');
		waitForMessage(2);
		Phone.tap('6');
		Phone.release('4');
		waitForMessage(4);
		assertFalse((Boolean) Phone.get(GameStage.class, Phone.screen(), "fastMode"));
		assertEquals(1, MainCanvas.getStat(3));
		assertEquals(1, Phone.record()[3]);
	}
}
