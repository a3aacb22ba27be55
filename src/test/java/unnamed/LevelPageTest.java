/*
 * Drives the game with key taps to check that continuing starts the saved stage, and that the
 * level page, reached from the title after leaving a stage through the in-game ring, starts stage
 * 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

public class LevelPageTest
{
	/**
	 * Polls for up to 20 seconds; stage n only counts once no transition is running and its state
	 * is 1, so a stage still in transition does not pass.
	 */
	static void waitForStage(final int n) throws Exception
	{
		Phone.waitFor("stage " + n, 20000, new Callable<Boolean>() {
			public Boolean call() { return Phone.screen() instanceof GameStage && !MainCanvas.transitioning && Phone.stage("stageIndex") == n && Phone.stage("state") == 1; }
		});
	}

	@Test
	public void continueAndTheLevelPageStartTheirStages() throws Exception
	{
		// Continue starts the saved stage
		Phone.startStage(3);
		assertEquals(3, Phone.stage("stageIndex"));

		// The in-game ring's last item leads back to the title; with everything unlocked the
		// level page's first item starts stage 1
		MainCanvas.setStat(4, 21);
		Phone.tap(Phone.SOFT_RIGHT);
		Phone.settle(0);
		Phone.tap(Phone.RIGHT);
		assertEquals(6, Phone.item());
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the title", 10000, new Callable<Boolean>() {
			public Boolean call() { return Phone.screen() instanceof GameScreen; }
		});
		Phone.settle(0);
		Phone.tap(Phone.FIRE);
		Phone.settle(0);
		Phone.tap(Phone.FIRE);
		Phone.settle(0);
		Phone.tap(Phone.RIGHT);
		Phone.tap(Phone.RIGHT);
		assertEquals(10, Phone.item());
		Phone.tap(Phone.FIRE);
		Phone.settle(0);
		assertEquals(19, Phone.item());
		Phone.tap(Phone.FIRE);
		waitForStage(1);
	}
}
