package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import dradeRio.CSSprite;

/**
 * Stage 24: two messages, then the climber walks right by himself into the barrier, is pushed back,
 * and the talk goes on to its end, which saves stage 1 as the next stage and returns to the menu.
 */
public class EndingTest
{
	// Waits until the message shows in full, and presses fire.
	private static void next() throws Exception
	{
		Phone.waitFor("the whole message", 5000, new Callable<Boolean>() {
			public Boolean call()
			{
				MenuWidget dialog = (MenuWidget) Phone.get(GameStage.class, Phone.screen(), "dialog");
				return (Boolean) Phone.get(GameStage.class, Phone.screen(), "inCutscene") && Phone.stage("timer") > 10
						&& Phone.getInt(MenuWidget.class, dialog, "shown") == ((String) Phone.get(MenuWidget.class, dialog, "text")).length();
			}
		});
		Phone.tap(Phone.FIRE);
	}

	@Test
	public void endingSavesStageOneAndReturnsToTheMenu() throws Exception
	{
		GameStage stage = Phone.startStage(24);
		assertEquals(6, Phone.stage("state"));
		next();
		next();
		final int start = Phone.player().drawX;
		Phone.waitFor("the walk into the barrier", 10000, new Callable<Boolean>() {
			public Boolean call() { return (Boolean) Phone.get(GameStage.class, Phone.screen(), "inCutscene"); }
		});
		assertEquals(2, Phone.stage("messageIndex"));
		assertTrue(Phone.player().drawX > start);
		CSSprite barrier = ((dradeRio.CSACTWorld) Phone.get(GameStage.class, stage, "world")).spriteLists[4][0];
		assertEquals(1, barrier.animIndex);
		for (int message = 2; message < 9; message++)
			next();
		Phone.waitFor("the menu", 10000, new Callable<Boolean>() {
			public Boolean call() { return Phone.screen() instanceof GameScreen && !MainCanvas.transitioning; }
		});
		assertEquals(1, Phone.record()[5]);
	}
}
