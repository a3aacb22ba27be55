package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import dradeRio.CSACTWorld;
import dradeRio.CSSprite;

/**
 * The patrollers of stage 7 fly their stageData rows over the floor.
 */
public class PatrollerTest
{
	@Test
	public void aPatrollerTurnsAndALaunchKnocksItOut() throws Exception
	{
		GameStage stage = Phone.startStage(7);
		CSACTWorld world = (CSACTWorld) Phone.get(GameStage.class, stage, "world");
		CSSprite patroller = null;
		for (CSSprite sp : world.spriteLists[4])
			if (sp.spare == 0)
				patroller = sp;
		CSSprite row0 = patroller;
		// Row 0: 180 px to the left, then the turn (animation 1) leaves it facing right
		assertEquals(-1, patroller.scaleX);
		Phone.waitFor("the turn", 20000, () -> row0.animIndex == 1);
		Phone.waitFor("the end of the turn", 5000, () -> row0.animIndex == 0);
		assertEquals(1, patroller.scaleX);
		assertEquals(18, patroller.drawX);

		// Charge under its way back and launch as it passes over the start
		Phone.press(Phone.FIRE);
		Phone.frames(18);
		Phone.waitFor("the patroller over the start", 10000, () -> row0.drawX >= Phone.player().drawX - 6);
		Phone.release(Phone.FIRE);
		Phone.waitFor("the knock-out", 5000, () -> row0.byteData[0] == 1);
		assertEquals(2, patroller.animIndex);
		assertEquals(5, Phone.stage("lives"));
	}
}
