package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dradeRio.Climber;

/**
 * The enemy climber of stage 17 walks off its floor and along the player's to the left wall.
 */
public class EnemyClimberTest
{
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
