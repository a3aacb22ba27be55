package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dradeRio.CSACTWorld;
import dradeRio.CSSprite;

/**
 * Stage 9: a shooter on the floor right of the start fires along it; droppers hang above it.
 */
public class ShooterTest
{
	private static CSACTWorld world;

	// The first list-4 sprite with these flags at height y (any height for y < 0) in animation 0
	private static CSSprite find(int flags, int y)
	{
		for (CSSprite sp : world.spriteLists[4])
			if (sp.flags == flags && (y < 0 || sp.drawY == y) && sp.animIndex == 0)
				return sp;
		return null;
	}

	@Test
	public void shotsCostALifeAndDropsFall() throws Exception
	{
		GameStage stage = Phone.startStage(9);
		world = (CSACTWorld) Phone.get(GameStage.class, stage, "world");
		CSSprite shooter = find(1, Phone.player().drawY);
		// The shooter fires sprite 11 to the left from its middle, at 4 px a frame
		Phone.waitFor("a shot", 30000, () -> find(5, shooter.drawY) != null);
		CSSprite shot = find(5, shooter.drawY);
		assertSame(CSACTWorld.sprites[11].tiles, shot.tiles);
		assertEquals(-128, shot.speedX);
		// It hits the player waiting at the start: a life, and the shot is spent
		int lives = Phone.stage("lives");
		Phone.waitFor("the hit", 10000, () -> Phone.stage("lives") == lives - 1);
		assertEquals(1, shot.animIndex);
		assertTrue(Phone.player().flashing);

		// A dropper lets sprite 9 fall from 6 px right of its middle
		Phone.waitFor("a drop", 30000, () -> find(2, -1) != null);
		CSSprite drop = find(2, -1);
		assertSame(CSACTWorld.sprites[9].tiles, drop.tiles);
		assertEquals(128, drop.speedY);
		boolean under = false;
		for (CSSprite sp : world.spriteLists[4])
			under |= sp.flags == 4 && drop.drawX == sp.drawX + 6;
		assertTrue(under);
	}
}
