package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;

public class TimedStageTest
{
	@Test
	public void stageTenCountsDownFromSixtyAndMovesOnByItself() throws Exception
	{
		Phone.startStage(10);
		// The timer shows timer / 15 seconds: 60 at the start
		assertEquals(60, Phone.stage("timer") / 15);
		int before = Phone.stage("timer");
		Phone.frames(10);
		assertTrue(Phone.stage("timer") <= before - 10);

		// Close to the end (skipped ahead), the stage ends and the next one is saved
		Field timer = GameStage.class.getDeclaredField("timer");
		timer.setAccessible(true);
		timer.setInt(Phone.screen(), 20);
		Phone.waitFor("stage 11", 5000, new Callable<Boolean>() {
			public Boolean call() { return Phone.stage("stageIndex") == 11; }
		});
		assertEquals(11, MainCanvas.getStat(5));
		assertEquals(11, MainCanvas.getStat(4));
	}
}
