package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

import dradeRio.CSACTWorld;
import dradeRio.CSSprite;
import dradeRio.Climber;

/**
 * The stage mechanisms as a player meets them: each test starts the stage that holds one, grips or
 * touches it with the keys and checks what it does.
 */
public class MechanismTest
{
	@Test
	public void leverSetsOffTheFlash() throws Exception
	{
		// Stage 2: the lever hangs over the start; row 0 {1, 1} sends its trigger to the flash.
		play(2);
		CSSprite lever = find(1, 0), flash = find(1, 3);
		jumpAndGrab(Phone.UP);
		waitFor("the flash", () -> flash.frameIndex == 1);
		assertEquals(2, lever.frameIndex);
		assertTrue(Phone.player().leftHold == lever && Phone.player().rightHold == lever);
	}

	@Test
	public void leverPutsTheNextLeverBack() throws Exception
	{
		// Stage 19: three levers in a ring, each firing puts the next back to its first frame.
		play(19);
		CSSprite first = find(1, 0);
		jumpAndGrab(Phone.UP);
		waitFor("the first lever", () -> first.frameIndex == 2);
		release(Phone.UP);
		CSSprite last = world().spriteLists[1][2];
		place(last.drawX - 6);
		jumpAndGrab(Phone.UP);
		waitFor("the last lever", () -> last.frameIndex == 2);
		waitFor("the first lever back", () -> first.frameIndex == 0);
	}

	@Test
	public void crankLowersTheLiftThatCarriesTheClimberUp() throws Exception
	{
		// Stage 13: row 1 {1, 1, 2} passes the crank's turn to the lift (spare 2), 84 pixels down.
		play(13);
		CSSprite crank = find(1, 1), lift = find(0, 1);
		int home = lift.drawY;
		place(crank.drawX - 12);
		jumpAndGrab(Phone.RIGHT);
		waitFor("the lift down", () -> lift.byteData[0] == 100);
		Phone.frames(1);
		assertEquals(home + 83, lift.drawY);
		// The free hand catches the lift as it swings past, and the crank is let go.
		Climber player = Phone.player();
		waitFor("the hand at the lift", () -> Math.abs(player.leftHand.drawX - lift.drawX) < 14 && Math.abs(player.leftHand.drawY - lift.drawY) < 8);
		Phone.tap(Phone.LEFT);
		Phone.tap(Phone.RIGHT);
		assertTrue(player.leftGrabbing && player.leftHold == lift && !player.rightGrabbing);
		int low = player.leftHand.drawY;
		waitFor("the lift home", () -> lift.drawY == home);
		assertTrue(player.leftGrabbing && player.leftHand.drawY <= low - 80);
	}

	@Test
	public void spannerShiftsTheScrollBlock() throws Exception
	{
		// Stage 13: row 3 {3, 1, 4} passes the spanner's pull to the scroll block (spare 4), 3% of
		// the world's width for each frame the spanner turns.
		play(13);
		CSSprite spanner = find(1, 2), block = find(0, 0);
		int x = block.drawX;
		place(spanner.drawX - 12);
		jumpAndGrab(Phone.RIGHT);
		waitFor("the spanner pulled", () -> spanner.frameIndex == 6);
		Phone.frames(2);
		// Six steps, each wrapping round past 12 pixels from the right edge
		int w = world().pixelWidth;
		for (int i = 0; i < 6; i++)
			x += (x + 3 * w / 100 > w - 12) ? 3 * w / 100 - w - 24 : 3 * w / 100;
		assertEquals(x, block.drawX);
	}

	@Test
	public void wheelBlockCarriesTheClimber() throws Exception
	{
		// Stage 14: row 1 {108, 0}. The right hand grips the wheel block over the start and pushes it
		// right, carrying the climber.
		play(14);
		CSSprite wheel = find(0, 4);
		int x = wheel.drawX;
		jumpAndGrab(Phone.RIGHT);
		waitFor("the block at its end", () -> wheel.drawX == x + 108);
		Phone.frames(1);
		assertTrue(Phone.player().rightGrabbing && Phone.player().rightHold == wheel);
		assertEquals(wheel.drawX, Phone.player().rightHand.drawX);
	}

	@Test
	public void crankBlockIsPulledUp() throws Exception
	{
		// Stage 14: row 0 {0, -96}; each pull of zone 2 moves the block up 3 pixels a frame.
		play(14);
		CSSprite block = find(0, 5);
		int y = block.drawY;
		place(block.drawX - 6);
		jumpAndGrab(Phone.RIGHT);
		waitFor("the block up", () -> block.drawY <= y - 30);
		assertTrue(Phone.player().rightHold == block);
		waitFor("the block back", () -> block.drawY == y);
	}

	@Test
	public void crankShiftsTheWrapBlock() throws Exception
	{
		// Stage 18: row 0 {0, 1, 1} passes the crank's turn to the list-6 block (spare 1), which
		// goes right 1% of the world's width a frame and comes back round from the left.
		play(18);
		CSSprite crank = find(1, 1), block = find(6, 0);
		int x = block.drawX;
		place(crank.drawX - 12);
		jumpAndGrab(Phone.RIGHT);
		waitFor("the block round the world", () -> block.drawX < x);
		waitFor("the block back", () -> block.drawX >= x);
	}

	@Test
	public void bumperIsBumped() throws Exception
	{
		// Stage 3: walking left into the bumper sets its frame 1 and pushes the climber back.
		play(3);
		CSSprite bumper = find(6, 3);
		Phone.press(Phone.LEFT);
		waitFor("the bump", () -> bumper.frameIndex != 0);
		Phone.release(Phone.LEFT);
		waitFor("the bumper back", () -> bumper.frameIndex == 0);
	}

	@Test
	public void launchBreaksTheBurstBlock() throws Exception
	{
		// Stage 3: a charged launch from the start breaks the block over it into sprite 37's pieces.
		play(3);
		CSSprite burst = find(6, 2);
		Vector<?> effects = (Vector<?>) Phone.get(EffectList.class, Phone.get(GameStage.class, Phone.screen(), "effectList"), "effects");
		Phone.hold(Phone.FIRE, 20);
		waitFor("the pieces", () -> {
			for (Object effect : effects.toArray())
				if (((Effect) effect).images == CSACTWorld.sprites[37].tiles)
					return true;
			return false;
		});
		assertTrue(!contains(6, burst));
	}

	@Test
	public void gateStandsAndPlaysToItsEnd() throws Exception
	{
		// Stage 3: the flags-1 block is solid: a jump under it stops at its bottom. No stage row
		// has type 6, so nothing in the game sets it off; here its byteData[0] is set as a type-6
		// trigger would, and it plays to its last frame.
		play(3);
		CSSprite gate = find(6, 1);
		place(gate.drawX);
		Climber player = Phone.player();
		int top = player.drawY;
		Phone.tap(Phone.UP);
		for (int i = 0; i < 20; i++)
		{
			top = Math.min(top, player.drawY);
			Phone.frames(1);
		}
		assertTrue(top - 8 >= gate.drawY + 6);
		gate.byteData[0] = 1;
		waitFor("the gate played", () -> gate.byteData[0] == 2);
		assertEquals(3, gate.frameIndex);
	}

	@Test
	public void idlerRestartsAndTurnsWhenTouched() throws Exception
	{
		// Stage 4: the idler left of the start plays its frames after a pause; walking into its
		// box 0 starts them at once.
		play(4);
		CSSprite idler = find(8, 4);
		waitFor("a pause", () -> idler.intData[0] > 40);
		Phone.press(Phone.LEFT);
		waitFor("the restart", () -> idler.frameIndex != 0);
		// Standing in box 1 only, behind it, turns it round.
		waitFor("the climber behind it", () -> Phone.player().drawX <= idler.drawX - 13);
		Phone.release(Phone.LEFT);
		waitFor("the turn", () -> idler.scaleX == -1);
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * Starts stage n, leaving a stage already played through the in-game menu's exit. Enemy
	 * climbers are knocked out (byteData[0] = 1 stops their input), and the climber flashes as
	 * after a hit, which keeps any hazard near it from hurting it: only the mechanism acts.
	 */
	private static void play(int n) throws Exception
	{
		if (Phone.screen() instanceof GameStage)
		{
			Phone.tap(Phone.SOFT_RIGHT);
			Phone.settle(0);
			Phone.tap(Phone.RIGHT);
			assertEquals(6, Phone.item());
			Phone.tap(Phone.FIRE);
			waitFor("the main menu", () -> Phone.screen() instanceof GameScreen && !MainCanvas.transitioning);
		}
		Phone.startStage(n);
		for (Climber enemy : (Climber[]) Phone.get(GameStage.class, Phone.screen(), "enemies"))
			if (enemy != null)
				enemy.byteData[0] = 1;
		Phone.player().flashCount = 30000;
		Phone.player().flashing = true;
		Phone.frames(30);
	}

	private static CSACTWorld world()
	{
		return (CSACTWorld) Phone.get(GameStage.class, Phone.screen(), "world");
	}

	// The first sprite of the list with those flags
	private static CSSprite find(int list, int flags)
	{
		for (CSSprite sp : world().spriteLists[list])
			if (sp.flags == flags)
				return sp;
		throw new AssertionError("no flags-" + flags + " sprite in list " + list);
	}

	private static boolean contains(int list, CSSprite sp)
	{
		for (CSSprite s : world().spriteLists[list])
			if (s == sp)
				return true;
		return false;
	}

	// Puts the climber on the floor at x, standing still.
	private static void place(int x) throws Exception
	{
		Climber player = Phone.player();
		player.speedX = 0;
		player.speedY = 0;
		player.changeToGround(x, player.drawY);
		waitFor("the climber standing", () -> player.state == 0 && player.animIndex == 1);
		Phone.frames(3);
	}

	// Jumps and presses the key at the top of the jump, where the hands reach row floor - 6.
	private static void jumpAndGrab(int key) throws Exception
	{
		Phone.tap(Phone.UP);
		waitFor("the top of the jump", () -> Phone.player().state == 1 && Phone.player().speedY >= -32);
		Phone.tap(key);
	}

	// Lets go (a second press) and waits until the climber stands again.
	private static void release(int key) throws Exception
	{
		Phone.tap(key);
		waitFor("the climber landed", () -> Phone.player().state == 0 && Phone.player().animIndex == 1);
	}

	private static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		Phone.waitFor(what, 30000, condition);
	}
}
