package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import dradeRio.Climber;

/**
 * Stage 1 with the default (quick) controls: walk, jump, charge and launch, grab a hold in the
 * air, climb hand over hand, let go and land; then a charged launch from one hand with the classic
 * controls.
 */
public class ClimbTest
{
	static final Callable<Boolean> ON_GROUND = new Callable<Boolean>() {
		public Boolean call() { return Phone.player().state == 0 && Phone.player().animIndex == 1; }
	};

	// Taps a key every few frames until the climber's hand on that side grips
	static void grab(final int key) throws Exception
	{
		final Climber p = Phone.player();
		for (int i = 0; i < 40 && !(key == Phone.LEFT ? p.leftGrabbing : p.rightGrabbing); i++)
			Phone.tap(key);
		assertTrue("grabbed with " + key, key == Phone.LEFT ? p.leftGrabbing : p.rightGrabbing);
	}

	// The highest point (smallest y) the body reaches before it stands again
	static int peak() throws Exception
	{
		int top = Phone.player().drawY;
		Phone.frames(2);
		while (!ON_GROUND.call())
		{
			top = Math.min(top, Phone.player().drawY);
			Phone.frames(1);
		}
		return top;
	}

	@Test
	public void walkJumpLaunchGrabClimbAndLand() throws Exception
	{
		Phone.startStage(1);
		Climber p = Phone.player();
		int floorY = p.drawY, startX = p.drawX;

		Phone.hold(Phone.RIGHT, 4);
		assertTrue("walked right", p.drawX >= startX + 9);
		Phone.waitFor("standing", 3000, ON_GROUND);

		Phone.tap(Phone.UP);
		// In the air the hands hang on 20-pixel arms: 25 pixels apart, 16 above the body
		assertEquals(1, p.state);
		assertEquals(25, p.rightHand.drawX - p.leftHand.drawX);
		assertEquals(16, p.drawY - p.leftHand.drawY);
		int jump = floorY - peak();
		assertTrue("jumped " + jump, jump > 20);
		assertEquals(floorY, p.drawY);

		// Holding fire charges; letting go after the glow launches higher than a jump
		Phone.hold(Phone.FIRE, 22);
		Phone.frames(1);
		assertTrue(p.launched);
		int launch = floorY - peak();
		assertTrue("launched " + launch + " above a jump of " + jump, launch > jump + 10);

		// Back under the holds, jump and grab the lowest one with the left hand
		Phone.hold(Phone.LEFT, 4);
		Phone.waitFor("standing", 3000, ON_GROUND);
		int underX = p.drawX;
		Phone.tap(Phone.UP);
		grab(Phone.LEFT);
		int first = p.leftHand.drawY;
		// The body turns round the left hand until the right hand reaches the next hold up
		grab(Phone.RIGHT);
		assertTrue(p.rightHand.drawY < first - 12);
		// Let go with the left hand and swing round the right one up to the third hold
		Phone.tap(Phone.LEFT);
		grab(Phone.LEFT);
		assertTrue("climbed from " + first + " to " + p.leftHand.drawY, p.leftHand.drawY < first - 36);

		// Letting go of both drops the climber back onto the floor
		Phone.tap(Phone.LEFT);
		Phone.tap(Phone.RIGHT);
		Phone.waitFor("landing", 5000, ON_GROUND);
		assertEquals(floorY, p.drawY);

		// Options in the in-game ring: the classic scheme, where a hand grips while its key is held
		Phone.tap(Phone.SOFT_RIGHT);
		Phone.settle(0);
		for (int i = 0; i < 3; i++)
			Phone.tap(Phone.LEFT);
		Phone.tap(Phone.FIRE);
		Phone.settle(0);
		Phone.tap(Phone.LEFT);
		Phone.tap(Phone.FIRE);
		Phone.tap(Phone.SOFT_RIGHT);
		Phone.settle(0);
		Phone.tap(Phone.SOFT_RIGHT);
		Phone.waitFor("play", 5000, () -> MainCanvas.menuPages == null);
		assertEquals(1, MainCanvas.getStat(3));

		// Hanging by the left hand, the right key charges; letting go of the left key first
		// keeps the full charge for a frame, and letting go of the right one then launches
		Phone.press(Phone.LEFT);
		Phone.waitFor("under the holds", 5000, () -> p.drawX <= underX);
		Phone.release(Phone.LEFT);
		Phone.waitFor("standing", 3000, ON_GROUND);
		Phone.tap(Phone.UP);
		Phone.waitFor("the top of the jump", 3000, () -> p.state == 1 && p.speedY >= -32);
		Phone.press(Phone.LEFT);
		Phone.frames(2);
		assertTrue(p.leftGrabbing && !p.rightGrabbing);
		Phone.press(Phone.RIGHT);
		Phone.frames(20);
		Phone.release(Phone.LEFT);
		Phone.frames(1);
		assertTrue("the charge kept", p.leftGrabbing);
		Phone.release(Phone.RIGHT);
		Phone.frames(1);
		assertTrue(p.launched);
	}
}
