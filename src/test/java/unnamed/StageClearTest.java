package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import dradeRio.CSSprite;

/**
 * Stage 1 as a player meets it: the loading bar, the status bar, coins, the key and the exit.
 */
public class StageClearTest
{
	@Test
	public void coinsKeyAndExitClearTheStage() throws Exception
	{
		final GameStage stage = Phone.startStage(1);
		// The loading bar ran up to 100 before the stage showed, with five lives on the status bar
		assertEquals(100, Platform.loadTarget);
		CSSprite bar = (CSSprite) Phone.get(GameStage.class, stage, "statusBar");
		assertEquals(5, bar.frameIndex);

		// Walking right picks up the three coins, then the key, then reaches the exit
		Phone.press(Phone.RIGHT);
		Phone.waitFor("the key", 5000, new Callable<Boolean>() {
			public Boolean call() { return (Boolean) Phone.get(GameStage.class, stage, "hasKey"); }
		});
		Phone.release(Phone.RIGHT);
		assertEquals(3, Phone.stage("coins"));
		Phone.frames(10);
		assertEquals("the key shows on the status bar", 11, bar.frameIndex);
		Phone.press(Phone.RIGHT);
		Phone.waitFor("stage 2", 5000, new Callable<Boolean>() {
			public Boolean call() { return Phone.stage("stageIndex") == 2; }
		});
		Phone.release(Phone.RIGHT);
		assertEquals(2, MainCanvas.getStat(5));
		assertEquals(2, MainCanvas.getStat(4));
		assertEquals(3, MainCanvas.getStat(6));
		assertEquals(5, MainCanvas.getStat(7));
		assertEquals(2, GameStage.savedStage);
		assertTrue(Platform.loadRecord() != null);
	}
}
