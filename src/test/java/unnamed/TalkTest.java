package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import dradeRio.CSSprite;

/**
 * A talking stage (11) plays its dialog before play starts. Fire goes on only from a message whose
 * text has been revealed in full.
 */
public class TalkTest
{
	private static int shown()
	{
		return Phone.getInt(MenuWidget.class, Phone.get(GameStage.class, Phone.screen(), "dialog"), "shown");
	}

	private static void waitUntilShown() throws Exception
	{
		Phone.waitFor("the whole message", 5000, new Callable<Boolean>() {
			public Boolean call()
			{
				return shown() == ((String) Phone.get(MenuWidget.class, Phone.get(GameStage.class, Phone.screen(), "dialog"), "text")).length();
			}
		});
	}

	@Test
	public void dialogGoesOnOnlyFromAFullyShownMessageThenPlayStarts() throws Exception
	{
		final GameStage stage = Phone.startStage(11);
		assertEquals(1, Phone.stage("state"));
		assertTrue((Boolean) Phone.get(GameStage.class, stage, "inCutscene"));
		assertEquals(6, Phone.stage("messageIndex"));

		// Fire while the text is still being revealed changes nothing
		Phone.waitFor("the text to start", 5000, new Callable<Boolean>() {
			public Boolean call() { return shown() > 0; }
		});
		Phone.tap(Phone.FIRE);
		assertEquals(6, Phone.stage("messageIndex"));
		CSSprite portrait = (CSSprite) Phone.get(GameStage.class, stage, "portrait");
		assertTrue(portrait.visible);

		for (int message = 6; message < 9; message++)
		{
			waitUntilShown();
			Phone.tap(Phone.FIRE);
			assertEquals(message + 1, Phone.stage("messageIndex"));
		}
		// The talk is over: the player walks
		assertTrue(!(Boolean) Phone.get(GameStage.class, stage, "inCutscene"));
		assertNull(Phone.get(GameStage.class, stage, "portrait"));
		final int x = Phone.player().drawX;
		Phone.press(Phone.RIGHT);
		Phone.waitFor("a step", 5000, new Callable<Boolean>() {
			public Boolean call() { return Phone.player().drawX > x; }
		});
		Phone.release(Phone.RIGHT);
	}
}
