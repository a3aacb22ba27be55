package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import dradeRio.Climber;

/**
 * The enemy climber of stage 17 walks off its floor and along the player's to the left wall.
 */
public class EnemyClimberTest
{
	// Whether an effect is within 16 pixels of the climber's view x and 8 below its feet
	static boolean dustAt(GameStage stage, Climber climber)
	{
		TileMapView camera = (TileMapView) Phone.get(GameStage.class, stage, "camera");
		Vector<?> effects = (Vector<?>) Phone.get(EffectList.class, stage.effectList, "effects");
		for (Object effect : effects.toArray())
		{
			short[] state = (short[]) Phone.get(Effect.class, effect, "state");
			if (Math.abs((state[1] >> 5) - (climber.drawX - camera.scrollX + camera.viewX)) <= 16
					&& Math.abs((state[2] >> 5) - (climber.drawY - camera.scrollY + camera.viewY + 8)) <= 8)
				return true;
		}
		return false;
	}

	@Test
	public void touchingCostsALifeAndALaunchKnocksItOut() throws Exception
	{
		GameStage stage = Phone.startStage(17);
		Climber enemy = ((Climber[]) Phone.get(GameStage.class, stage, "enemies"))[0];
		Climber player = Phone.player();
		// Wait at the left wall, charging, for the enemy to walk into the player
		Phone.press(Phone.LEFT);
		Phone.waitFor("the left wall", 10000, () -> player.drawX <= 5);
		Phone.release(Phone.LEFT);
		Phone.press(Phone.FIRE);
		// Where it lands from its floor, the dust rises at its feet
		Phone.waitFor("the enemy's fall", 20000, () -> enemy.state == 1);
		Phone.waitFor("dust under the enemy", 20000, () -> dustAt(stage, enemy));
		Phone.waitFor("the enemy", 60000, () -> Phone.stage("lives") == 4);
		assertTrue("the player flashes", player.flashing);
		assertEquals(0, enemy.byteData[0]);

		// The hit restarted the charge; launched from under the enemy, the player knocks it out
		Phone.waitFor("a full charge", 10000, () -> Phone.getInt(Climber.class, player, "hangTimer") > 16);
		Phone.release(Phone.FIRE);
		Phone.waitFor("the knock-out", 5000, () -> enemy.byteData[0] == 1);
		assertEquals(4, enemy.animIndex);
		assertEquals(4, Phone.stage("lives"));
		assertFalse(player.flashing);
	}
}
