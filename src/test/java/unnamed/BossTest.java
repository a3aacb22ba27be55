package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

import dradeRio.CSSprite;

/**
 * Stage 21: after its message the boss fights. A climber launched up into it takes one of its 10
 * health; at 0 it bursts and the game moves on to the ending, stage 24.
 */
public class BossTest
{
	private static CSSprite boss()
	{
		return (CSSprite) Phone.get(GameStage.class, Phone.screen(), "bossSprite");
	}

	// Puts the player under the boss as it lands, and launches: 5 held for 20 frames, then let go.
	private static void launchUnderBoss() throws Exception
	{
		Phone.waitFor("the boss to land", 10000, new Callable<Boolean>() {
			public Boolean call() { return boss().byteData[1] == 0 && boss().byteData[2] == 1 && Phone.player().state == 0; }
		});
		Phone.player().changeToGround(boss().drawX, 232);
		Phone.hold(Phone.FIRE, 20);
	}

	@Test
	public void launchesIntoTheBossTakeItsHealthUntilItBursts() throws Exception
	{
		Phone.startStage(21);
		assertEquals(4, Phone.stage("state"));
		assertEquals(10, boss().byteData[0]);
		Phone.waitFor("the message", 5000, new Callable<Boolean>() {
			public Boolean call()
			{
				MenuWidget dialog = (MenuWidget) Phone.get(GameStage.class, Phone.screen(), "dialog");
				return Phone.getInt(MenuWidget.class, dialog, "shown") == ((String) Phone.get(MenuWidget.class, dialog, "text")).length();
			}
		});
		Phone.tap(Phone.FIRE);

		launchUnderBoss();
		Phone.waitFor("a hit", 3000, new Callable<Boolean>() {
			public Boolean call() { return boss().byteData[0] == 9; }
		});
		assertEquals(5, Phone.stage("lives"));

		// The last point of health
		boss().byteData[0] = 1;
		launchUnderBoss();
		Phone.waitFor("the ending", 20000, new Callable<Boolean>() {
			public Boolean call() { return Phone.stage("stageIndex") == 24 && !MainCanvas.transitioning && Phone.stage("state") == 6; }
		});
	}
}
