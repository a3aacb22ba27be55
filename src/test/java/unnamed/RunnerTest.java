package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import dradeRio.CSACTWorld;
import dradeRio.CSSprite;

/**
 * Stage 4: two runners stand on the floor right of the start.
 */
public class RunnerTest
{
	@Test
	public void aTouchedRunnerRunsOffRaisingDust() throws Exception
	{
		GameStage stage = Phone.startStage(4);
		CSACTWorld world = (CSACTWorld) Phone.get(GameStage.class, stage, "world");
		CSSprite runner = null;
		for (CSSprite sp : world.spriteLists[8])
			if (sp.flags == 2)
				runner = sp;
		CSSprite fast = runner;
		int x = runner.drawX;
		// Walking into it sets it off
		Phone.press(Phone.RIGHT);
		Phone.waitFor("the runner's start", 10000, () -> fast.speedX != 0);
		Phone.release(Phone.RIGHT);
		int run = Math.abs(runner.byteData[0]);
		assertTrue(run >= 35 && run <= 90);
		// It crouches (puffs of jump dust), then runs 6 px a frame (landing dust) and stops
		boolean[] dust = new boolean[2];
		Vector<?> effects = (Vector<?>) Phone.get(EffectList.class, stage.effectList, "effects");
		Phone.waitFor("the end of the run", 10000, () -> {
			for (Object e : effects.toArray())
			{
				dust[0] |= ((Effect) e).images == stage.jumpEffect;
				dust[1] |= ((Effect) e).images == stage.landEffect;
			}
			return fast.speedX == 0;
		});
		assertTrue(dust[0] && dust[1]);
		assertTrue(Math.abs(runner.drawX - x) > run - 6 && Math.abs(runner.drawX - x) <= run);
	}
}
