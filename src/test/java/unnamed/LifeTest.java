package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Lives on stage 5: trading coins for a life, falling out of the view, and the game over.
 */
public class LifeTest
{
	static void set(String field, Object value) throws Exception
	{
		Field f = GameStage.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(Phone.screen(), value);
	}

	// Walks right until the climber falls out of the view
	static void fallIntoTheHole() throws Exception
	{
		final int lives = Phone.stage("lives");
		Phone.press(Phone.RIGHT);
		Phone.waitFor("a fall", 10000, new Callable<Boolean>() {
			public Boolean call() { return Phone.stage("lives") < lives || Phone.stage("state") == 3; }
		});
		Phone.release(Phone.RIGHT);
	}

	@Test
	public void coinsBuyLivesFallsCostThemAndTheLastEndsTheGame() throws Exception
	{
		Phone.startStage(5);
		// Key 0 trades 10 coins for a life, but never beyond 5 lives
		set("lives", (byte) 4);
		set("coins", (short) 22);
		Phone.tap('0');
		assertEquals(5, Phone.stage("lives"));
		assertEquals(12, Phone.stage("coins"));
		Phone.tap('0');
		assertEquals(5, Phone.stage("lives"));
		assertEquals(12, Phone.stage("coins"));

		// Walking off the floor's end out of the view costs a life and restarts the stage
		fallIntoTheHole();
		assertEquals(4, Phone.stage("lives"));
		Phone.waitFor("the restart", 5000, new Callable<Boolean>() {
			public Boolean call() { return !MainCanvas.transitioning && Phone.stage("state") == 1 && Phone.player().drawX == 60; }
		});

		// With no life left the game-over picture shows, and fire returns to the menu
		set("lives", (byte) 1);
		fallIntoTheHole();
		Phone.waitFor("the game-over picture", 5000, new Callable<Boolean>() {
			public Boolean call() { return Phone.stage("timer") == -10; }
		});
		// It is the red picture in the middle of the view, not the timer of this timed stage
		Image shot = Image.createImage(176, Platform.screenHeight);
		((GameStage) Phone.screen()).paint(shot.getGraphics());
		int[] middle = new int[1];
		shot.getRGB(middle, 0, 1, Platform.viewX + 88, Platform.viewY + (Platform.screenHeight - 20) / 2, 1, 1);
		assertEquals(0xFFC00000, middle[0]);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the menu", 10000, new Callable<Boolean>() {
			public Boolean call() { return Phone.screen() instanceof GameScreen; }
		});
	}
}
