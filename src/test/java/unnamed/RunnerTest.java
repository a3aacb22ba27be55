package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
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
		// It crouches (puffs of jump dust), then runs 6 px a frame (landing dust) and stops. Only
		// sprites in the view move, so one that runs out of it waits there: walk towards it.
		boolean[] dust = new boolean[2];
		int[] end = new int[1];
		Vector<?> effects = (Vector<?>) Phone.get(EffectList.class, stage.effectList, "effects");
		Phone.waitFor("the end of the run", 10000, () -> {
			for (Object e : effects.toArray())
			{
				dust[0] |= ((Effect) e).images == stage.jumpEffect;
				dust[1] |= ((Effect) e).images == stage.landEffect;
			}
			if (fast.speedX == 0)
			{
				end[0] = fast.drawX;
				return true;
			}
			if (!Arrays.asList(world.getSpriteList(0)).contains(fast))
				Phone.press((fast.drawX < Phone.player().drawX) ? Phone.LEFT : Phone.RIGHT);
			return false;
		});
		Phone.release(Phone.LEFT);
		Phone.release(Phone.RIGHT);
		assertTrue(dust[0] && dust[1]);
		assertTrue(Math.abs(end[0] - x) > run - 6 && Math.abs(end[0] - x) <= run);
	}
}
