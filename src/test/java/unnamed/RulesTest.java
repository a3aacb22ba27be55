package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import dradeRio.CSACTWorld;
import dradeRio.CSCDGroup;
import dradeRio.CSSprite;

/**
 * The rules the jobs rest on, through the game's own classes on the running phone (the menu
 * stays idle meanwhile).
 */
public class RulesTest
{
	@BeforeClass
	public static void phone() throws Exception
	{
		Phone.start();
	}

	static CSCDGroup box(int x, int y, int w, int h)
	{
		CSCDGroup group = new CSCDGroup();
		group.addBlock(0, -1, new byte[] { (byte) x, (byte) y, (byte) w, (byte) h });
		return group;
	}

	// A box flipped by a and then by b lies where flipTable[a][b] puts it in one step, and so
	// does a segment
	@Test
	public void boxTransformsComposeAsTheSpriteFlipTable()
	{
		for (int a = 0; a < 8; a++)
			for (int b = 0; b < 8; b++)
			{
				CSCDGroup twice = box(2, -5, 3, 7), once = box(2, -5, 3, 7);
				twice.addBlock(1, -1, new byte[] { 1, -4, 6, 3 });
				once.addBlock(1, -1, new byte[] { 1, -4, 6, 3 });
				twice.transform(a, 0, 0);
				twice.transform(b, 0, 0);
				once.transform(CSSprite.flipTable[a][b], 0, 0);
				assertArrayEquals("modes " + a + ", " + b, once.blockData[0], twice.blockData[0]);
				assertArrayEquals("segment modes " + a + ", " + b, once.blockData[1], twice.blockData[1]);
			}
		// Modes 4..7 exchange width and height; a half turn keeps them
		CSCDGroup turned = box(2, -5, 3, 7);
		turned.transform(5, 0, 0);
		assertEquals(7, turned.getWidth(0));
		assertEquals(3, turned.getHeight(0));
	}

	@Test
	public void segmentsCrossOnlyWhereTheyMeet()
	{
		assertTrue(CSCDGroup.segmentsCross(0, 0, 10, 10, 0, 10, 10, 0));
		assertTrue("touching at an end", CSCDGroup.segmentsCross(0, 0, 10, 0, 10, 0, 10, 10));
		assertFalse(CSCDGroup.segmentsCross(0, 0, 10, 0, 0, 2, 10, 2));
		assertFalse(CSCDGroup.segmentsCross(0, 0, 4, 4, 6, 0, 10, -4));
		// A segment passing through a box with both ends outside it
		assertTrue(CSCDGroup.intersectsQuad(2, 2, 4, 4, 0, 0, 10, 10));
		assertFalse(CSCDGroup.intersectsQuad(2, 2, 4, 4, 0, 9, 9, 20));
	}

	@Test
	public void savedStatsComeBackAndAShortRecordIsIgnored() throws Exception
	{
		Method load = MainCanvas.class.getDeclaredMethod("loadStats");
		load.setAccessible(true);
		MainCanvas.setStat(6, 37);
		MainCanvas.saveStats();
		MainCanvas.setStat(6, 0);
		assertTrue((Boolean) load.invoke(null));
		assertEquals(37, MainCanvas.getStat(6));

		Platform.saveRecord(new byte[] { 0, 1, 0 });
		assertFalse((Boolean) load.invoke(null));
	}

	/**
	 * Every shipped stage loads: the player's start stands on a floor tile inside the map, and
	 * the sprites every stage uses are built. (The running stage is paused meanwhile.)
	 */
	@Test
	public void everyStageLoadsWithAFloorUnderTheStart() throws Exception
	{
		int[][] starts = (int[][]) Phone.get(GameStage.class, Phone.startStage(1), "startPositions");
		Phone.tap(Phone.SOFT_LEFT);
		CSACTWorld world = new CSACTWorld();
		for (int s = 0; s < 25; s++)
		{
			world.spawnSprites(world.loadLevel(s));
			int x = starts[s][0] / world.tileWidth, floor = (starts[s][1] + 8 + world.tileHeight - 1) / world.tileHeight;
			assertTrue("stage " + s, x < world.mapWidth && floor < world.mapHeight);
			assertEquals("floor under the start of stage " + s, 1, world.getTileType(x, floor));
			for (int k : new int[] { 0, 1, 2, 24, 25, 26, 29, 30, 31, 38, 40 })
				assertNotNull("sprite " + k + " on stage " + s, CSACTWorld.sprites[k]);
		}
	}

	/**
	 * A falling body stops with its box resting on the floor, however fast it falls, and a body
	 * walking into a rock stops against it.
	 */
	@Test
	public void moveSpriteStopsOnFloorsAndAgainstWalls()
	{
		CSACTWorld world = new CSACTWorld();
		world.loadLevel(1);
		int floorTop = (world.mapHeight - 1) * world.tileHeight;
		CSSprite body = CSACTWorld.sprites[0].clone();
		for (int speed : new int[] { 40, 600 })
		{
			body.setPos(84 << 5, floorTop - 60 << 5);
			int flags = 0;
			for (int i = 0; i < 100 && (flags & 2) == 0; i++)
			{
				body.speedY = speed;
				flags = world.moveSprite(body, -1, false);
			}
			assertEquals("falling at " + speed, floorTop, body.drawY + body.currentGroup.getTop(0) + body.currentGroup.getHeight(0));
			assertEquals(0, body.speedY);
		}
		// A rock one tile to the right blocks the walk
		int row = world.mapHeight - 2, wall = 8;
		world.setTileType(1, wall, row);
		int flags = 0;
		for (int i = 0; i < 20 && (flags & 8) == 0; i++)
		{
			body.speedX = 96;
			flags = world.moveSprite(body, -1, false);
		}
		assertEquals(8, flags & 8);
		assertEquals(wall * world.tileWidth, body.drawX + body.currentGroup.getLeft(0) + body.currentGroup.getWidth(0));
	}
}
