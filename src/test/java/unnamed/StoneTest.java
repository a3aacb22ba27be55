package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dradeRio.CSACTWorld;
import dradeRio.CSSprite;
import dradeRio.Climber;

/**
 * Stage 8: a stone seed right of the start, and a dropper above it.
 */
public class StoneTest
{
	@Test
	public void aThrownStoneKnocksOutTheDropper() throws Exception
	{
		GameStage stage = Phone.startStage(8);
		CSACTWorld world = (CSACTWorld) Phone.get(GameStage.class, stage, "world");
		Climber player = Phone.player();
		CSSprite dropper = null;
		for (CSSprite sp : world.spriteLists[4])
			if (sp.flags == 4)
				dropper = sp;
		// Under the drops, the stone gripped on the way up meets the patroller flying past, or
		// else the drop that falls 9 frames after the dropper's count reaches 5: it knocks that
		// out, is spent, and frees the hand.
		Phone.press(Phone.RIGHT);
		Phone.waitFor("the hand under the drops", 5000, () -> player.drawX >= 154);
		Phone.release(Phone.RIGHT);
		CSSprite counting = dropper, seed = world.spriteLists[0][0];
		Phone.waitFor("the dropper's count", 30000, () -> counting.byteData[1] > 0 && counting.byteData[1] <= 5);
		Phone.tap(Phone.UP);
		Phone.waitFor("the seed in reach", 5000, () -> player.state == 1 && player.rightHand.drawY <= 302);
		Phone.press(Phone.RIGHT);
		Phone.waitFor("the seed taken", 5000, () -> seed.frameIndex == 0);
		Phone.waitFor("the stone spent", 5000, () -> world.spriteLists[3].length == 0);
		assertEquals(1, player.state);
		assertFalse(player.rightStoneHeld);
		Phone.release(Phone.RIGHT);
		Phone.waitFor("standing", 5000, () -> player.state == 0);
		Phone.frames(30);

		// Jump, and grip the seed with the right hand on the way up
		Phone.tap(Phone.UP);
		Phone.waitFor("the seed in reach", 5000, () -> player.state == 1 && player.rightHand.drawY <= 302);
		Phone.tap(Phone.RIGHT);
		assertEquals(1, world.spriteLists[3].length);
		CSSprite stone = world.spriteLists[3][0];
		assertSame(CSACTWorld.sprites[17].tiles, stone.tiles);
		assertTrue(player.rightStoneHeld);

		// Letting go throws it straight up, into the dropper
		Phone.tap(Phone.RIGHT);
		CSSprite target = dropper;
		Phone.waitFor("the knock-out", 5000, () -> target.byteData[0] == 1);
		assertEquals(1, stone.animIndex);
		assertEquals(5, Phone.stage("lives"));
	}
}
