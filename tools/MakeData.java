import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes every resource file of the game into the folder given as the first argument:
 * java tools/MakeData.java src/main/resources
 *
 * A .pak is big-endian: an unsigned 16-bit entry count, then per entry a signed 32-bit length
 * and its bytes. Images are PNG entries; the art is plain placeholder rectangles, one colour per
 * role. Texts are UTF-8.
 */
public class MakeData
{
	static File out;

	public static void main(String[] args) throws IOException
	{
		out = new File(args[0]);
		out.mkdirs();
		writeLogo();
		writeMenu();
		writeGame();
	}

	// ---------------------------------------------------------------------------------------
	// Containers and images

	static void writePak(String name, List<byte[]> entries) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeShort(entries.size());
		for (byte[] entry : entries)
		{
			data.writeInt(entry.length);
			data.write(entry);
		}
		writeFile(name, bytes.toByteArray());
	}

	static void writeFile(String name, byte[] content) throws IOException
	{
		try (FileOutputStream file = new FileOutputStream(new File(out, name)))
		{
			file.write(content);
		}
	}

	// A w x h PNG filled with one ARGB colour
	static byte[] png(int w, int h, int argb)
	{
		return png(w, h, argb, 0, h);
	}

	// A w x h PNG whose rows top..bottom-1 are filled with one ARGB colour; the rest is clear
	static byte[] png(int w, int h, int argb, int top, int bottom)
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = top; y < bottom; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, argb);
		return encode(image);
	}

	static byte[] encode(BufferedImage image)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			ImageIO.write(image, "png", bytes);
		}
		catch (IOException e)
		{
			throw new java.io.UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	static byte[] utf8(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}

	// A colour of its own for each of n roles: hues around the colour wheel
	static int hue(int i, int n)
	{
		return 0xFF000000 | java.awt.Color.HSBtoRGB((float) i / n, 0.7f, 0.95f) & 0xFFFFFF;
	}

	// ---------------------------------------------------------------------------------------
	// /logo.pak: the slides, then three bytes per slide (blue, green, red) for its background

	static void writeLogo() throws IOException
	{
		List<byte[]> entries = new ArrayList<>();
		entries.add(png(120, 40, 0xFFFFFFFF));
		entries.add(png(100, 60, 0xFFFFC000));
		entries.add(new byte[] { (byte) 0x80, 0x20, 0x10, 0x10, 0x10, 0x10 });
		writePak("logo.pak", entries);
	}

	// ---------------------------------------------------------------------------------------
	// /menu.pak: 0 cursor, 1..23 ring items, 24/25 item backdrops, 26..31 text-page frame and
	// titles, 32/33 menu background and foreground, 34 about text, 35 help text

	static final String ABOUT = "Climber\n\nA climber walks, jumps, grabs holds with two hands, swings and launches"
			+ " himself up 25 stages.\n\nPlaceholder art and texts.";

	static final String HELP = "4 or Left, 6 or Right: walk. In the air, press 4 or 6 to grab a hold with the"
			+ " left or right hand; keep it held to swing round that hand.\n"
			+ "Climb: while one hand holds, press the other hand's key over the next hold, then let go of the"
			+ " lower hand.\n"
			+ "2 or Up: jump. Hold 5 or Fire (or 4 and 6 together) to charge, release to launch.\n"
			+ "Left soft key: pause. Right soft key: menu.\n"
			+ "0: trade 10 coins for a life.\n"
			+ "In the menu, 4 or Left and 6 or Right turn the ring, 5 or Fire chooses, the right soft key goes"
			+ " back, and 2 or Up and 8 or Down scroll this text.";

	static void writeMenu() throws IOException
	{
		List<byte[]> entries = new ArrayList<>();
		entries.add(png(8, 8, 0xFFFFFFFF));
		for (int item = 1; item <= 23; item++)
			entries.add(png(24, 24, hue(item, 23)));
		entries.add(png(28, 28, 0xFF606060));
		entries.add(png(30, 30, 0xFFFFFF80));
		// The text box starts 14 rows above the bottom of the top frame, so those rows are clear.
		entries.add(png(88, 44, 0xFF3060A0, 0, 30));
		entries.add(png(8, 16, 0xFF3060A0));
		entries.add(png(88, 20, 0xFF3060A0));
		entries.add(png(12, 8, 0xFFFFFF00));
		entries.add(png(80, 10, 0xFF80C0FF));
		entries.add(png(80, 10, 0xFFC080FF));
		entries.add(png(176, 220, 0xFF204060));
		entries.add(png(176, 60, 0xFF406020));
		entries.add(utf8(ABOUT));
		entries.add(utf8(HELP));
		writePak("menu.pak", entries);
	}

	// ---------------------------------------------------------------------------------------
	// The game's data: /gameconfig, /config.pak and /imgmain.pak
	//
	// Tiles are 12x12. Tile types and collision ids: 0 empty (id 0), 1 rock, floors and walls
	// (id 1), 2 hold (id 2), 3 coin (id 2). A coin is block 0 of the block set (1x1, type 3).
	// Climber bodies have box id 1 (holds do not block them), hands box id 2, every other sprite
	// id -1 unless its role needs another.

	static final int TILE = 12;
	static final int[] TYPE_IDS = { 0, 1, 2, 2 };

	// Image groups of /imgmain.pak, in order; a group's images follow the previous group's.
	static final List<List<byte[]>> imageGroups = new ArrayList<>();

	static int imageGroup(List<byte[]> images)
	{
		imageGroups.add(images);
		return imageGroups.size() - 1;
	}

	// Sprite definitions by index (CSACTWorld.sprites[k])
	static final Def[] defs = new Def[48];

	// ---------------------------------------------------------------------------------------
	// Sprite definitions (CSSprite.setTileGroup and setData)

	static class Def
	{
		final List<byte[]> images = new ArrayList<>();
		final List<int[]> cells = new ArrayList<>(); // image, dx, dy, transform
		final List<int[]> lists = new ArrayList<>(); // cells..., then the box group
		final List<int[]> anims = new ArrayList<>(); // cell list per frame
		final List<int[][]> groups = new ArrayList<>(); // boxes: id, x, y, w, h
		int transMask = 0x04, list, order, flags, bytes, shorts, ints;

		Def(int list, int order, int flags)
		{
			this.list = list;
			this.order = order;
			this.flags = flags;
		}

		int image(byte[] png)
		{
			images.add(png);
			return images.size() - 1;
		}

		int cell(int image, int dx, int dy, int transform)
		{
			cells.add(new int[] { image, dx, dy, transform });
			return cells.size() - 1;
		}

		// A cell list drawing the given cells (the first on top) with box group 0
		int cellList(int... cells)
		{
			int[] list = Arrays.copyOf(cells, cells.length + 1);
			lists.add(list);
			return lists.size() - 1;
		}

		Def anim(int... frames)
		{
			anims.add(frames);
			return this;
		}

		// An animation of n frames all showing one cell list
		Def anim(int n, int cellList)
		{
			int[] frames = new int[n];
			Arrays.fill(frames, cellList);
			return anim(frames);
		}

		Def boxes(int[]... boxes)
		{
			groups.add(boxes);
			return this;
		}

		Def data(int bytes, int shorts, int ints)
		{
			this.bytes = bytes;
			this.shorts = shorts;
			this.ints = ints;
			return this;
		}

		byte[] encode(int group)
		{
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(group);
			b.write(1);
			b.write(0);
			b.write(images.size());
			b.write(cells.size());
			for (int[] c : cells)
				for (int v : c)
					b.write(v);
			b.write(lists.size());
			for (int[] l : lists)
			{
				b.write(l.length - 1);
				for (int v : l)
					b.write(v);
			}
			b.write(anims.size());
			for (int[] a : anims)
			{
				b.write(a.length);
				for (int v : a)
					b.write(v);
			}
			b.write(groups.size());
			for (int[][] g : groups)
			{
				b.write(g.length);
				for (int[] box : g)
					for (int v : box)
						b.write(v);
			}
			b.write(transMask);
			b.write(list << 4 | order);
			b.write(flags);
			b.write(bytes);
			b.write(shorts);
			b.write(ints);
			return b.toByteArray();
		}
	}

	// One image of w x h in one colour, centred on the sprite's origin, one frame, one box
	// covering it: the plain form of most roles.
	static Def plain(int list, int order, int flags, int w, int h, int argb)
	{
		Def d = new Def(list, order, flags);
		d.cellList(d.cell(d.image(png(w, h, argb)), -w / 2, -h / 2, 0));
		return d.anim(0).boxes(new int[] { -1, -w / 2, -h / 2, w, h });
	}

	// A climber's body: a torso and a head that goes round it, one head place for each of the 32
	// angle frames (frame k is the upright pose turned k * 11.25 degrees clockwise).
	static Def body(int list, int flags, int torso, int head)
	{
		Def d = new Def(list, 8, flags);
		int torsoCell = d.cell(d.image(png(10, 16, torso)), -5, -8, 0);
		int headImage = d.image(png(6, 6, head));
		for (int k = 0; k < 32; k++)
		{
			double a = k * Math.PI / 16;
			d.cellList(d.cell(headImage, (int) Math.round(11 * Math.sin(a)) - 3, (int) Math.round(-11 * Math.cos(a)) - 3, 0), torsoCell);
		}
		int[] turn = new int[32];
		for (int k = 0; k < 32; k++)
			turn[k] = k;
		// 0 air, 1 ground (idle, walk, charge), 2 idle loop, 3 teeter, 4 knocked out, 5 and 6
		// air lean, 7 landing
		d.anim(turn).anim(6, 0).anim(4, 0).anim(2, 0).anim(6, 16).anim(turn).anim(turn).anim(2, 0);
		// 0 the body (its bottom is the standing height), 1 under the feet, 2 front and 3 back
		// of the feet
		return d.boxes(new int[] { 1, -5, -8, 10, 16 }, new int[] { 1, -2, 8, 4, 1 }, new int[] { 1, 4, 8, 1, 1 }, new int[] { 1, -5, 8, 1, 1 });
	}

	// A hand: open (anim 0) or closed (anim 1) in each of the 32 angle frames. Box 0 grips,
	// boxes 1-4 are its corners (top-left, top-right, bottom-right, bottom-left).
	static Def hand(int open, int closed)
	{
		Def d = new Def(0, 8, 0);
		d.cellList(d.cell(d.image(png(6, 6, open)), -3, -3, 0));
		d.cellList(d.cell(d.image(png(6, 6, closed)), -3, -3, 0));
		d.anim(32, 0).anim(32, 1).data(0, 2, 2);
		return d.boxes(new int[] { 2, -3, -3, 6, 6 }, new int[] { 2, -3, -3, 1, 1 }, new int[] { 2, 2, -3, 1, 1 }, new int[] { 2, 2, 2, 1, 1 }, new int[] { 2, -3, 2, 1, 1 });
	}

	static Def arse(int argb)
	{
		Def d = new Def(0, 8, 0);
		d.cellList(d.cell(d.image(png(6, 6, argb)), -3, -3, 0));
		return d.anim(32, 0).boxes(new int[] { -1, -3, -3, 6, 6 }).data(1, 0, 2);
	}

	// An image bank used by the effects: n images of w x h, shades of one colour
	static Def bank(int n, int w, int h, int argb)
	{
		Def d = new Def(0, 0, 0);
		for (int i = 0; i < n; i++)
			d.image(png(w, h, argb - (i * 0x101010 & 0x7F7F7F)));
		d.cellList(d.cell(0, -w / 2, -h / 2, 0));
		return d.anim(0).boxes(new int[] { -1, -w / 2, -h / 2, w, h });
	}

	// Digits 0-9 on a 3x5 grid, one row of three bits per line
	static final int[] DIGITS = { 075557, 026222, 071747, 071717, 055711, 074717, 074757, 071111, 075757, 075717 };

	static byte[] digit(int n, int argb)
	{
		BufferedImage image = new BufferedImage(7, 10, BufferedImage.TYPE_INT_ARGB);
		for (int row = 0; row < 5; row++)
			for (int col = 0; col < 3; col++)
				if ((DIGITS[n] >> (3 * (4 - row) + 2 - col) & 1) != 0)
					for (int i = 0; i < 4; i++)
						image.setRGB(col * 2 + (i & 1), row * 2 + (i >> 1), argb);
		return encode(image);
	}

	static void makeSprites()
	{
		defs[0] = body(5, 0, 0xFFE04040, 0xFFFFD0A0);
		defs[1] = hand(0xFFFFD0A0, 0xFFC08040);
		defs[2] = arse(0xFF802020);
		// Enemy climbers: the same shapes in other colours, flags 3, in list 4
		defs[3] = body(4, 3, 0xFF4040E0, 0xFFA0D0FF).data(1, 0, 0);
		defs[4] = hand(0xFFA0D0FF, 0xFF4080C0);
		defs[5] = arse(0xFF202080);

		// Charge glow (anim 0), full-charge glow (anim 1, 10 frames), launch trail (anim 2)
		Def fx = new Def(7, 9, 0);
		fx.cellList(fx.cell(fx.image(png(4, 4, 0xC0FFFF80)), -2, 6, 0));
		fx.cellList(fx.cell(fx.image(png(8, 8, 0xC0FFFFFF)), -4, 4, 0));
		fx.cellList(fx.cell(fx.image(png(6, 6, 0x80FFC040)), -3, -3, 0));
		defs[24] = fx.anim(0).anim(10, 1).anim(4, 2).boxes(new int[] { -1, -2, -2, 4, 4 });

		defs[25] = bank(5, 3, 3, 0xFFFFE040); // coin sparkles
		defs[26] = bank(1, 4, 4, 0xFFFFFFFF); // hit sparks
		defs[30] = bank(1, 4, 4, 0xFFC0C0C0); // jump dust
		defs[31] = bank(1, 4, 4, 0xFFA08060); // landing dust
		defs[37] = bank(6, 4, 4, 0xFFC08040); // burst pieces

		// Key: turns (anim 0), then flies to the view's corner (anim 1)
		defs[27] = plain(8, 4, 0, 10, 10, 0xFFFFE000).anim(8, 0);
		// Exit: a door standing on the floor
		Def exit = new Def(8, 4, 1);
		exit.cellList(exit.cell(exit.image(png(20, 28, 0xFF40C040)), -10, -20, 0));
		defs[28] = exit.anim(0).boxes(new int[] { -1, -10, -20, 20, 28 });

		defs[29] = plain(0, 8, 0, 4, 4, 0xFFFFFFFF); // cupule at a gripping hand

		// Status bar, drawn with its origin at the bottom middle of the screen. Frame f shows f
		// lives (f < 6), or f - 6 lives and the key. Its last four images are the timer
		// backdrop, the pause overlay, the pause label and the game-over picture.
		Def bar = new Def(0, 0, 0);
		int back = bar.cell(bar.image(png(176, 14, 0xFF303030)), -88, -13, 0);
		int pip = bar.image(png(5, 5, 0xFFE04040));
		int[] pips = new int[5];
		for (int i = 0; i < 5; i++)
			pips[i] = bar.cell(pip, -82 + 7 * i, -9, 0);
		int keyCell = bar.cell(bar.image(png(7, 7, 0xFFFFE000)), -40, -10, 0);
		bar.image(png(40, 14, 0xFF303030));
		bar.image(png(176, 120, 0x80000000));
		bar.image(png(48, 12, 0xFFFFFFFF));
		bar.image(png(120, 48, 0xFFC00000));
		int[] frames = new int[12];
		for (int f = 0; f < 12; f++)
		{
			int lives = f % 6;
			int[] cells = new int[lives + (f / 6) + 1];
			System.arraycopy(pips, 0, cells, 0, lives);
			if (f >= 6)
				cells[lives] = keyCell;
			cells[cells.length - 1] = back;
			frames[f] = bar.cellList(cells);
		}
		defs[38] = bar.anim(frames).boxes(new int[] { -1, -88, -13, 176, 14 }).data(3, 0, 0);

		// Font: digits 0-9 for the coins, then 0-9 for the timer
		Def font = new Def(0, 0, 0);
		for (int i = 0; i < 20; i++)
			font.image(digit(i % 10, (i < 10) ? 0xFFFFFFFF : 0xFFFFE000));
		font.cellList(font.cell(0, 0, 0, 0));
		defs[40] = font.anim(0).boxes(new int[] { -1, 0, 0, 7, 10 });

		// Portrait of the talking stages. Frames: 0/1 the right speaker quiet/talking, 2/3/4 the
		// left speaker quiet/talking/blinking, 5/6 the ending's speaker quiet/talking. The right
		// speakers stand left of their origin (the view's right edge), the left one right of it.
		// The last image is the corner of the dialog frame.
		Def face = new Def(0, 0, 0);
		int king = face.image(png(40, 48, 0xFFE0B020));
		int player = face.image(png(40, 48, 0xFFE04040));
		int elder = face.image(png(40, 48, 0xFF4080E0));
		int shut = face.image(png(12, 3, 0xFF000000));
		int open = face.image(png(12, 8, 0xFF000000));
		int blink = face.image(png(24, 3, 0xFF000000));
		face.image(png(8, 8, 0xFFC0C0C0));
		int[] right = { face.cell(shut, -30, -18, 0), face.cell(open, -30, -20, 0) };
		int[] left = { face.cell(shut, 18, -18, 0), face.cell(open, 18, -20, 0) };
		int kingCell = face.cell(king, -44, -48, 0), playerCell = face.cell(player, 4, -48, 0), elderCell = face.cell(elder, -44, -48, 0);
		face.anim(face.cellList(right[0], kingCell), face.cellList(right[1], kingCell), face.cellList(left[0], playerCell),
				face.cellList(left[1], playerCell), face.cellList(face.cell(blink, 12, -36, 0), left[0], playerCell),
				face.cellList(right[0], elderCell), face.cellList(right[1], elderCell));
		defs[41] = face.boxes(new int[] { -1, 4, -48, 40, 48 }).data(0, 0, 1);

		// The boss of stage 21 (list 4, flags 0). Its first three images are the pieces it breaks
		// into, its last two the health icon and bar. Anim 0 is its jump (3 px a frame from
		// frame 4 to the one before last), anims 1 and 2 its reactions to a hit.
		Def boss = new Def(4, 6, 0);
		for (int i = 0; i < 3; i++)
			boss.image(png(12, 12, 0xFF60A030));
		int bossBody = boss.image(png(48, 72, 0xFF60A030));
		int bossHurt = boss.image(png(48, 72, 0xFFE0E0E0));
		boss.image(png(32, 32, 0xFF60A030));
		boss.image(png(100, 8, 0xFFE04040));
		int crouch = boss.cellList(boss.cell(bossBody, -24, -35, 0));
		int high = boss.cellList(boss.cell(bossBody, -24, -47, 0));
		int hurt = boss.cellList(boss.cell(bossHurt, -24, -35, 0));
		boss.anim(crouch, crouch, crouch, high, high, high, high, crouch).anim(hurt, crouch, hurt, crouch).anim(hurt, hurt, crouch, crouch);
		defs[12] = boss.boxes(new int[] { -1, -20, -33, 40, 70 }).data(3, 0, 0);

		makeMechanisms();
		makeHazards();
		makeStory();

		// Every index the code never reaches on a stage still needs a valid definition.
		for (int k = 0; k < defs.length; k++)
			if (defs[k] == null)
				defs[k] = plain(0, 0, 0, 8, 8, 0xFF808080);
	}

	// ---------------------------------------------------------------------------------------
	// Stages (config.pak entries 0..24)

	// The sprites every stage uses: the climber, effects, cupule, status bar and font
	static final int[] COMMON = { 0, 1, 2, 24, 25, 26, 29, 30, 31, 37, 38, 40 };

	static final int KEY = 27, EXIT = 28;

	static class Level
	{
		final char[][] map; // [row][column]: '.' empty, '#' rock, 'H' hold, 'c' coin
		final List<int[]> sprites = new ArrayList<>(); // index, tile x, tile y, attribute
		final List<Integer> uses = new ArrayList<>();

		Level(int w, int h)
		{
			map = new char[h][w];
			for (char[] row : map)
				Arrays.fill(row, '.');
			for (int k : COMMON)
				uses.add(k);
		}

		// Writes a text row into the map at (x, y)
		Level put(int x, int y, String row)
		{
			for (int i = 0; i < row.length(); i++)
				map[y][x + i] = row.charAt(i);
			return this;
		}

		// Places sprite k standing on the bottom of tile (x, y); attr & 3 is its facing, and
		// attr >> 2 its spare.
		Level sprite(int k, int x, int y, int attr)
		{
			sprites.add(new int[] { k, x, y, attr });
			use(k);
			return this;
		}

		Level use(int... ks)
		{
			for (int k : ks)
				if (!uses.contains(k))
					uses.add(k);
			return this;
		}

		byte[] encode()
		{
			int w = map[0].length, h = map.length;
			ByteArrayOutputStream tiles = new ByteArrayOutputStream();
			List<int[]> coins = new ArrayList<>();
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
				{
					char c = map[y][x];
					tiles.write(c == '#' ? 1 : c == 'H' ? 2 : 0);
					if (c == 'c')
						coins.add(new int[] { x, y });
				}
			ByteArrayOutputStream rest = new ByteArrayOutputStream();
			// Flip list: none
			rest.write(0);
			rest.write(0);
			// Block placements: one record per coin (block 0)
			rest.write(coins.size() >> 8);
			rest.write(coins.size());
			for (int[] c : coins)
			{
				rest.write(0);
				rest.write(c[0]);
				rest.write(c[1]);
			}
			int placementEnd = rest.size();
			// The sprites placed on the map, grouped by index
			ByteArrayOutputStream spawn = new ByteArrayOutputStream();
			spawn.write(sprites.size());
			for (int k = 0; k < 128; k++)
			{
				List<int[]> same = new ArrayList<>();
				for (int[] s : sprites)
					if (s[0] == k)
						same.add(s);
				if (same.isEmpty())
					continue;
				spawn.write(k);
				spawn.write(same.size());
				for (int[] s : same)
				{
					spawn.write(s[1]);
					spawn.write(s[2]);
					spawn.write(s[3]);
				}
			}
			rest.write(spawn.toByteArray(), 0, spawn.size());
			int spawnEnd = rest.size();
			// One byte per block of the block set
			rest.write(0);
			int listStart = rest.size();
			rest.write(uses.size());
			for (int k : uses)
				rest.write(k);

			int base = 20 + w * h;
			ByteArrayOutputStream level = new ByteArrayOutputStream();
			int[] offsets = { base, base + 2, base + placementEnd, base + spawnEnd, base + listStart };
			for (int o : offsets)
			{
				level.write(o >> 8);
				level.write(o);
			}
			// Tile set 0, block set 0, no regions; then the map size and the tile size
			level.write(new byte[] { 0, 0, 0, 0, 0, 0, (byte) w, (byte) h, TILE, TILE }, 0, 10);
			level.write(tiles.toByteArray(), 0, tiles.size());
			level.write(rest.toByteArray(), 0, rest.size());
			return level.toByteArray();
		}
	}

	// Start positions of stages 0..24, as GameStage.startPositions gives them
	static final int[][] START = { { 72, 196 }, { 84, 388 }, { 156, 724 }, { 108, 244 }, { 192, 388 }, { 60, 628 }, { 180, 436 }, { 60, 508 }, { 144, 352 }, { 72, 520 }, { 96, 316 }, { 120, 532 }, { 60, 313 }, { 60, 313 }, { 48, 349 }, { 120, 412 }, { 60, 520 }, { 84, 421 }, { 48, 601 }, { 60, 301 }, { 84, 640 }, { 108, 232 }, { 72, 232 }, { 48, 196 }, { 144, 232 } };

	/**
	 * The plain stage: a floor under the start with a hole four tiles wide at the right end to
	 * fall through (a climber hopping off the floor's end bounces off the map's edge back into
	 * it), a column of holds (every second row) starting five rows above the floor, under the
	 * left hand, three coins to the right of the start, then the key and the exit (timed stages
	 * have none).
	 */
	static Level plainStage(int stage, int minWidth, int minHeight)
	{
		int column = START[stage][0] / TILE;
		int floor = (START[stage][1] + 8 + TILE - 1) / TILE;
		int w = Math.max(column + 15, minWidth);
		Level level = new Level(w, Math.max(floor + 1, minHeight));
		floor = level.map.length - 1;
		for (int x = 0; x < w - 4; x++)
			level.map[floor][x] = '#';
		for (int y = floor - 5; y > 0; y -= 2)
			level.map[y][column - 2] = 'H';
		level.put(column + 2, floor - 1, "ccc");
		if (stage % 5 != 0)
			level.sprite(KEY, column + 6, floor - 1, 0).sprite(EXIT, column + 9, floor - 1, 0);
		return level;
	}

	static Level[] makeStages()
	{
		Level[] stages = new Level[25];
		for (int s = 0; s < 25; s++)
			stages[s] = plainStage(s, 16, 0);
		// The portrait and dialog of the talking stages
		for (int s : new int[] { 0, 6, 11, 16, 21, 24 })
			stages[s].use(41);
		// The boss
		stages[21].sprite(12, 15, 19, 0);
		// Enemy climbers (GameStage.enemySetup)
		for (int s : new int[] { 13, 16, 17, 18 })
			stages[s].use(3, 4, 5);
		placeMechanisms(stages);
		placeHazards(stages);
		placeStory(stages);
		return stages;
	}

	// ---------------------------------------------------------------------------------------
	// Stage mechanisms: levers, switches and triggers, lifts and moving blocks, list-6 objects

	// Sprite indices of the mechanisms
	static final int LEVER = 8, CRANK = 10, SPANNER = 13, FLASH = 14, SCROLL_BLOCK = 15, LIFT = 16, WHEEL_BLOCK = 18, CRANK_BLOCK = 19,
			MOVER = 20, WRAP_BLOCK = 22, GATE = 32, BURST = 33, BUMPER = 34, IDLER = 35;

	static void makeMechanisms()
	{
		// List 1, the switches. A lever is gripped with both hands, one on each of zones 1 and 2
		// (wider than its image, so that the hands find them at the top of a jump), and fires on
		// its last frame: frame i shows cell list i. The crank turns under one hand; the spanner is
		// pulled down through its zone 2 frame by frame (at most 7 frames); the flash only shows
		// its last frame when a trigger sets it off.
		defs[LEVER] = mechanism(1, 0, 3, 44, 8, 0, new int[] { -1, -24, -4, 22, 8 }, new int[] { -1, 2, -4, 22, 8 }).data(1, 0, 0);
		defs[CRANK] = mechanism(1, 1, 4, 16, 16, 1).data(1, 0, 0);
		defs[SPANNER] = mechanism(1, 2, 7, 12, 24, 2, new int[] { -1, -6, -12, 12, 12 }, new int[] { -1, -6, 0, 12, 12 }).data(1, 0, 0);
		defs[FLASH] = mechanism(1, 3, 2, 16, 16, 3);
		// List 0, the moving holds. The scroll block is gripped through zone 1; the wheel block and
		// the crank block's zone 1 carry the hand on their origin; the crank block's zone 2 is
		// pulled frame by frame, so it has 2 to 7 frames.
		defs[SCROLL_BLOCK] = mechanism(0, 0, 1, 24, 12, 4, new int[] { -1, -12, -6, 24, 12 });
		defs[LIFT] = mechanism(0, 1, 1, 24, 12, 5).data(2, 2, 0);
		defs[WHEEL_BLOCK] = mechanism(0, 4, 4, 12, 12, 6).data(2, 2, 0);
		defs[CRANK_BLOCK] = mechanism(0, 5, 7, 24, 12, 7, new int[] { -1, -12, -6, 12, 12 }, new int[] { -1, 0, -6, 12, 12 }).data(2, 2, 0);
		// The mover is placed nowhere, as no stage row fits it: the patrollers' rows make it circle
		// a point at the map's top-left corner at radius 1, stage 13's trigger row {1, 1, 2} circles
		// (-2, 0) at radius 84, mostly off the map, and every other row is too short, so that it
		// reads past the row's end.
		defs[MOVER] = mechanism(0, 3, 1, 24, 8, 8).data(2, 4, 0);
		// List 6, solid to every mover: shifted round the world, set off and played to its end,
		// burst (into sprite 37's pieces) and bumper (bumped into frame 1, then played back).
		defs[WRAP_BLOCK] = mechanism(6, 0, 1, 24, 12, 9);
		defs[GATE] = mechanism(6, 1, 4, 24, 12, 10).data(1, 0, 0);
		defs[BURST] = mechanism(6, 2, 1, 24, 12, 11).data(1, 0, 0);
		defs[BUMPER] = mechanism(6, 3, 4, 16, 16, 12);
		// List 8: the idler plays its frames after a random pause. Box 0 is its body, box 1 the
		// zone behind it.
		defs[IDLER] = mechanism(8, 4, 4, 12, 16, 13, new int[] { -1, -18, -8, 12, 16 }).data(0, 0, 1);
	}

	/**
	 * Where the mechanisms stand: stage, sprite, column and row relative to the start column and
	 * the floor row, spare and facing (3 faces left). Row floor - 6 holds what a jump from the floor
	 * reaches: at the top of a jump from the floor the hands are 63 pixels up, 13 pixels left and 12
	 * right of the body. Objects at the start column or the next, on a hold's row, are reached by
	 * the free hand of a climber hanging on the hold column. Lifts rest 84 pixels up and come down.
	 */
	static final int[][] MECHANISMS = {
			// Row 0 {1, 1} of stages 2, 16 and 17 and row 2 {3, 1} of stage 11: a lever sets off
			// the flash beside it.
			{ 2, LEVER, 0, 6, 0, 0 }, { 2, FLASH, 3, 6, 1, 0 },
			{ 11, LEVER, 0, 6, 2, 0 }, { 11, FLASH, 3, 6, 3, 0 },
			{ 16, LEVER, 5, 6, 0, 0 }, { 16, FLASH, 8, 6, 1, 0 },
			{ 17, LEVER, 0, 6, 0, 0 }, { 17, FLASH, 3, 6, 1, 0 },
			// Stage 19, rows 2 to 4: a ring of levers, each putting the next back to its first frame
			{ 19, LEVER, 0, 6, 2, 0 }, { 19, LEVER, 4, 6, 3, 0 }, { 19, LEVER, 8, 6, 4, 0 },
			// Stage 13: the crank (row 1 {1, 1, 2}) lowers the lift (row 2) beside it, and the
			// spanner (row 3 {3, 1, 4}) shifts the scroll block (spare 4). Stage 18: the crank (row 0
			// {0, 1, 1}) shifts the wrap-shifted block (spare 1).
			{ 13, CRANK, 5, 6, 1, 0 }, { 13, LIFT, 3, 13, 2, 0 }, { 13, SPANNER, 8, 6, 3, 0 }, { 13, SCROLL_BLOCK, 10, 6, 4, 0 },
			{ 18, CRANK, 10, 6, 0, 0 }, { 18, WRAP_BLOCK, 8, 12, 1, 0 },
			// Blocks, by their rows {x range, y range}: wheel blocks go with the hand that pushes
			// them that way (right: right or up, left: left); crank blocks face so that their pulled
			// zone 2 is under the right hand.
			{ 12, WHEEL_BLOCK, 6, 6, 0, 0 }, { 12, CRANK_BLOCK, 9, 6, 1, 3 },
			{ 13, WHEEL_BLOCK, 0, 6, 0, 0 },
			{ 14, CRANK_BLOCK, 6, 6, 0, 0 }, { 14, WHEEL_BLOCK, 1, 6, 1, 0 },
			{ 16, CRANK_BLOCK, 11, 6, 2, 3 },
			{ 17, WHEEL_BLOCK, -5, 6, 2, 0 }, { 17, CRANK_BLOCK, 9, 6, 3, 3 }, { 17, WHEEL_BLOCK, 6, 6, 4, 0 },
			{ 18, CRANK_BLOCK, 8, 6, 2, 3 }, { 18, WHEEL_BLOCK, 3, 6, 3, 0 }, { 18, CRANK_BLOCK, 5, 6, 5, 0 },
			{ 19, WHEEL_BLOCK, 0, 9, 0, 0 }, { 19, CRANK_BLOCK, 1, 13, 1, 3 },
			{ 20, WHEEL_BLOCK, -5, 6, 0, 0 }, { 20, WHEEL_BLOCK, 0, 6, 1, 0 }, { 20, CRANK_BLOCK, 3, 6, 2, 0 }, { 20, WHEEL_BLOCK, 7, 6, 3, 0 },
			{ 20, CRANK_BLOCK, 10, 6, 4, 3 }, { 20, WHEEL_BLOCK, 0, 9, 5, 0 }, { 20, CRANK_BLOCK, 1, 13, 6, 3 },
			// No row names these: a bumper left of the start, a burst block over it (a launch from
			// the floor breaks it) and a block that a type-6 trigger would set off (no stage has such
			// a row); an idler left of the start.
			{ 3, BUMPER, -5, 1, 0, 0 }, { 3, BURST, 0, 5, 0, 0 }, { 3, GATE, 3, 4, 0, 0 },
			{ 4, IDLER, -4, 1, 0, 0 } };

	static void placeMechanisms(Level[] stages)
	{
		for (int[] m : MECHANISMS)
		{
			Level s = stages[m[0]];
			s.sprite(m[1], START[m[0]][0] / TILE + m[2], s.map.length - 1 - m[3], m[4] << 2 | m[5]);
		}
	}

	/**
	 * A mechanism in list `list` with role `flags`: n frames, frame i showing cell list i, an
	 * image of w x h centred on the origin in the role's colour, darker frame by frame. Box 0
	 * covers the image; the given boxes follow it. Every box has id -1, so both the climber's body
	 * and its hands touch it.
	 */
	static Def mechanism(int list, int flags, int n, int w, int h, int role, int[]... zones)
	{
		Def d = new Def(list, 4, flags);
		int argb = hue(role + 1, 15);
		int[] frames = new int[n];
		for (int i = 0; i < n; i++)
		{
			// Down to half the brightness on the last frame
			float f = 1 - 0.5f * i / Math.max(1, n - 1);
			int rgb = (int) ((argb >> 16 & 255) * f) << 16 | (int) ((argb >> 8 & 255) * f) << 8 | (int) ((argb & 255) * f);
			frames[i] = d.cellList(d.cell(d.image(png(w, h, 0xFF000000 | rgb)), -w / 2, -h / 2, 0));
		}
		int[][] boxes = new int[zones.length + 1][];
		boxes[0] = new int[] { -1, -w / 2, -h / 2, w, h };
		System.arraycopy(zones, 0, boxes, 1, zones.length);
		return d.anim(frames).boxes(boxes);
	}

	// ---------------------------------------------------------------------------------------
	// Hazards: enemy climbers, patrollers, shooters, droppers, projectiles, stones, runners

	static final int PATROLLER = 36, SHOOTER = 39, DROPPER = 42, SEED = 43, SEED6 = 44, RUNNER = 45, RUNNER3 = 46;

	static void makeHazards()
	{
		// Patroller (list 4, flags 0): flies its row's patrol, its eye in front. Anim 0 flaps,
		// anim 1 turns (the eye crosses over), anim 2 is knocked out.
		Def patroller = new Def(4, 6, 0);
		int wing = patroller.image(png(16, 10, 0xFFC03080));
		int eye = patroller.image(png(4, 4, 0xFFFFFFFF));
		int hit = patroller.image(png(16, 10, 0xFF808080));
		int up = patroller.cellList(patroller.cell(eye, 2, -3, 0), patroller.cell(wing, -8, -6, 0));
		int down = patroller.cellList(patroller.cell(eye, 2, -3, 0), patroller.cell(wing, -8, -4, 0));
		int middle = patroller.cellList(patroller.cell(eye, -2, -3, 0), patroller.cell(wing, -8, -5, 0));
		int back = patroller.cellList(patroller.cell(eye, -6, -3, 0), patroller.cell(wing, -8, -5, 0));
		int out = patroller.cellList(patroller.cell(hit, -8, -5, 0));
		patroller.anim(up, up, down, down).anim(middle, middle, back, back).anim(out, out, down, down);
		defs[PATROLLER] = patroller.boxes(new int[] { -1, -8, -6, 16, 12 }).data(4, 2, 0);

		// Shooter (list 4, flags 1): a turret on the floor, its barrel in front. Anim 1 draws the
		// barrel back and fires sprite 11 on its last frame; anim 2 is knocked out.
		Def shooter = new Def(4, 6, 1);
		int base = shooter.image(png(14, 16, 0xFFE08020));
		int barrel = shooter.image(png(6, 4, 0xFF603010));
		int broken = shooter.image(png(14, 16, 0xFF808080));
		int ready = shooter.cellList(shooter.cell(barrel, 7, -4, 0), shooter.cell(base, -7, -8, 0));
		int pulled = shooter.cellList(shooter.cell(barrel, 4, -4, 0), shooter.cell(base, -7, -8, 0));
		int fired = shooter.cellList(shooter.cell(barrel, 9, -4, 0), shooter.cell(base, -7, -8, 0));
		shooter.anim(ready).anim(pulled, pulled, pulled, fired, fired).anim(shooter.cellList(shooter.cell(broken, -7, -8, 0)));
		defs[SHOOTER] = shooter.boxes(new int[] { -1, -7, -8, 14, 16 }).data(2, 0, 0);

		// Dropper (list 4, flags 4): hangs in the air and opens (anim 0) to drop sprite 9 6 px
		// right of its middle, then closes (anim 1).
		Def dropper = new Def(4, 6, 4);
		int lid = dropper.image(png(16, 8, 0xFF6040A0));
		int gap = dropper.image(png(6, 3, 0xFF000000));
		int shut = dropper.cellList(dropper.cell(lid, -8, -4, 0));
		int ajar = dropper.cellList(dropper.cell(gap, 3, 1, 0), dropper.cell(lid, -8, -4, 0));
		int open = dropper.cellList(dropper.cell(gap, 3, 0, 0), dropper.cell(lid, -8, -5, 0));
		dropper.anim(shut, ajar, ajar, open, open).anim(open, ajar, shut);
		defs[DROPPER] = dropper.boxes(new int[] { -1, -8, -4, 16, 8 }).data(2, 0, 0);

		// Projectiles (list 4): 9 the drop (flags 2), 11 the shot (flags 5). Anim 1 is the spent
		// splash, after which they are removed. Their box has the body's id 1, so rock stops
		// them but holds and coins do not.
		defs[9] = projectile(2, 6, 8, 0xFF806020);
		defs[11] = projectile(5, 8, 4, 0xFFFF3030);

		// Stones, made in a climber's stone list when a hand grips a seed: anim 0 spins, anim 1
		// is spent. Box 0 is the stone (id 1, so holds do not stop it), box 1 where a hand
		// catches it.
		defs[17] = stone(0xFFB0B0B0);
		defs[21] = stone(0xFF60C0C0);

		// Stone seeds (list 0, flags 2 gives stone 17, flags 6 stone 21). Gripping one takes its
		// stone (frame 0 is bare); after a while it grows back to its last frame.
		defs[SEED] = seed(2, 0xFFB0B0B0);
		defs[SEED6] = seed(6, 0xFF60C0C0);

		// Runners (list 8, flags 2 fast, 3 slow): touched, they crouch (frames 0-5, dust at 3-5)
		// and run off on frame 6.
		defs[RUNNER] = runner(2, 0xFF40E080);
		defs[RUNNER3] = runner(3, 0xFF20A060);
	}

	static Def projectile(int flags, int w, int h, int argb)
	{
		Def d = new Def(4, 7, flags);
		int shot = d.cellList(d.cell(d.image(png(w, h, argb)), -w / 2, -h / 2, 0));
		int splash = d.cellList(d.cell(d.image(png(w + 4, 2, argb)), -w / 2 - 2, h / 2 - 2, 0));
		return d.anim(shot).anim(splash, splash, splash, splash).boxes(new int[] { 1, -w / 2, -h / 2, w, h }).data(1, 0, 0);
	}

	static Def stone(int argb)
	{
		Def d = new Def(3, 9, 0);
		int rock = d.image(png(6, 6, argb));
		int spot = d.image(png(2, 2, 0xFF404040));
		int[] spin = new int[4];
		for (int i = 0; i < 4; i++)
			spin[i] = d.cellList(d.cell(spot, (i == 1 || i == 2) ? 0 : -2, (i >= 2) ? 0 : -2, 0), d.cell(rock, -3, -3, 0));
		d.anim(spin).anim(d.cellList(d.cell(rock, -3, -3, 0)));
		return d.boxes(new int[] { 1, -3, -3, 6, 6 }, new int[] { -1, -5, -5, 10, 10 }).data(1, 0, 0);
	}

	static Def seed(int flags, int argb)
	{
		Def d = new Def(0, 3, flags);
		int stalk = d.cell(d.image(png(4, 12, 0xFF308030)), -2, -6, 0);
		int stone = d.image(png(8, 8, argb));
		d.anim(d.cellList(stalk), d.cellList(d.cell(stone, -2, -6, 0), stalk), d.cellList(d.cell(stone, -3, -7, 0), stalk),
				d.cellList(d.cell(stone, -4, -8, 0), stalk));
		return d.boxes(new int[] { -1, -6, -6, 12, 12 }).data(1, 0, 0);
	}

	static Def runner(int flags, int argb)
	{
		Def d = new Def(8, 5, flags);
		int body = d.image(png(12, 14, argb));
		int[] frames = new int[7];
		for (int i = 0; i < 7; i++)
			frames[i] = d.cellList(d.cell(body, -6, -7 + ((i < 6) ? i / 2 : 0), 0));
		return d.anim(frames).boxes(new int[] { -1, -6, -7, 12, 14 }).data(2, 0, 0);
	}

	static void placeHazards(Level[] stages)
	{
		// Enemy climbers (GameStage.enemySetup): the maps grow to hold them (the player's floor
		// row stays), and each gets a floor where its enemyScripts row keeps it busy.
		// Stage 13: it walks left along its floor to a wall past the hole.
		stages[13] = grow(stages[13], 60, 30).put(18, 29, "##########################################");
		wall(stages[13], 18, 26, 28);
		// Stage 16: both walk right, one on a ledge over the start up to a wall, one high up.
		stages[16] = grow(stages[16], 28, 45).put(6, 41, "########").put(20, 18, "########");
		wall(stages[16], 13, 38, 40);
		wall(stages[16], 19, 16, 18);
		// Stage 17: it walks off its floor, drops onto the player's and walks left to the wall.
		stages[17] = grow(stages[17], 40, 37).put(24, 30, "################");
		// Stage 18: the first jumps from its ledge to a column of holds and swings there; the
		// second walks left along its floor, below the player's, to a wall past the hole.
		stages[18] = grow(stages[18], 36, 53).put(4, 47, "##").put(20, 52, "################");
		for (int y = 42; y > 35; y -= 2)
			stages[18].put(5, y, "H");
		wall(stages[18], 19, 49, 52);

		// Stage 7: three patrollers (rows 0, 1, 2 of stageData) flying over the floor, clear of the
		// rows of holds, each facing the way it first goes
		stages[7].sprite(PATROLLER, 16, 40, 3).sprite(PATROLLER, 1, 37, 1 << 2).sprite(PATROLLER, 15, 29, 2 << 2 | 3);
		// Stage 8: a shooter (row 0) high on the right, a patroller (row 1), and a dropper (row 2)
		// above the start, under which a jump's right hand reaches a stone seed
		stages[8].sprite(SHOOTER, 23, 22, 3).sprite(PATROLLER, 22, 16, 1 << 2).sprite(DROPPER, 13, 22, 2 << 2).use(9, 11);
		stages[8].sprite(SEED, 13, 24, 0).use(17);
		// Stage 9: shooters (rows 0, 3) and droppers (rows 1, 2)
		stages[9].sprite(SHOOTER, 16, 43, 3).sprite(DROPPER, 9, 39, 1 << 2).sprite(DROPPER, 13, 38, 2 << 2).sprite(SHOOTER, 16, 39, 3 << 2 | 3).use(9, 11);
		// Stage 11: patrollers (rows 0, 1)
		stages[11].sprite(PATROLLER, 0, 42, 0).sprite(PATROLLER, 19, 39, 1 << 2 | 3);
		// Stage 16: a dropper (row 3)
		stages[16].sprite(DROPPER, 14, 38, 3 << 2).use(9);
		// Stage 18: patrollers (rows 4, 6) and a shooter (row 7)
		stages[18].sprite(PATROLLER, 10, 48, 4 << 2).sprite(PATROLLER, 19, 46, 6 << 2).sprite(SHOOTER, 14, 50, 7 << 2 | 3).use(11);
		// The first enemy of stage 18 swings from its holds, and its left hand reaches for a
		// stone seed now and then
		stages[18].sprite(SEED6, 4, 40, 0).use(21);
		// Stage 4: the two runners on the floor right of the start
		stages[4].sprite(RUNNER, 21, 32, 0).sprite(RUNNER3, 24, 32, 0);
	}

	// A column of rock at x from row top to row bottom
	static void wall(Level level, int x, int top, int bottom)
	{
		for (int y = top; y <= bottom; y++)
			level.put(x, y, "#");
	}

	// A copy of the stage with its map widened to w columns and h rows; the new cells are empty.
	static Level grow(Level level, int w, int h)
	{
		Level big = new Level(Math.max(w, level.map[0].length), Math.max(h, level.map.length));
		for (int y = 0; y < level.map.length; y++)
			big.put(0, y, new String(level.map[y]));
		big.sprites.addAll(level.sprites);
		big.uses.clear();
		big.uses.addAll(level.uses);
		return big;
	}

	// ---------------------------------------------------------------------------------------
	// Story stages: the tutorial (0, 22, 23), the talking stages, the boss (21), the ending (24)

	static final int KING = 6, PUSH_SHAPE = 7, BOSS = 12, LEDGE = 23, PORTRAIT = 41;

	static void makeStory()
	{
		// The king of the tutorial (flags 6): tall enough to stay inside the view wherever the
		// camera is on stages 0, 22 and 23. Its box has id 1, which the hands (id 2) do not share,
		// so the list-0 king is not taken for a stone seed.
		Def king = new Def(0, 4, 6);
		king.cellList(king.cell(king.image(png(10, 4, 0xFFFFE000)), -5, -20, 0), king.cell(king.image(png(16, 40, 0xFFE0B020)), -8, -16, 0));
		defs[KING] = king.anim(0).boxes(new int[] { 1, -8, -16, 16, 40 });

		// The ending's barrier (list 4, flags 7): it shimmers (anim 0, cycled) until the climber
		// walks into it, then shows cracked (anim 1).
		Def barrier = new Def(4, 6, 7);
		int glow = barrier.cellList(barrier.cell(barrier.image(png(12, 48, 0xFF80E0FF)), -6, -24, 0));
		int dim = barrier.cellList(barrier.cell(barrier.image(png(12, 48, 0xFF40A0E0)), -6, -24, 0));
		int cracked = barrier.cellList(barrier.cell(barrier.image(png(12, 48, 0x8040A0E0)), -6, -24, 0));
		defs[PUSH_SHAPE] = barrier.anim(glow, glow, dim, dim).anim(cracked).boxes(new int[] { -1, -6, -24, 12, 48 }).data(1, 0, 0);

		// The ledges that stage 22 adds in list 6 under its two top coins; their top is the
		// sprite's origin.
		Def ledge = new Def(6, 4, 0);
		ledge.cellList(ledge.cell(ledge.image(png(24, 6, 0xFF806040)), -12, 0, 0));
		defs[LEDGE] = ledge.anim(0).boxes(new int[] { -1, -12, 0, 24, 6 });

		// The boss of stage 21 (list 4, flags 0): a body on two legs, its feet 37 pixels below its
		// origin. Its box is the body only, ending 24 pixels above the feet, so a climber can
		// stand under it and launch up into it. Its first three images are the pieces it breaks
		// into, its last two the health icon and bar. Anim 0 is its hop (dust at frame 2, 3 px a
		// frame from frame 4 to the one before last), anims 1 and 2 its reactions to a hit. The
		// box has id 1: the climber's body touches it, holds do not stop it.
		Def boss = new Def(4, 6, 0);
		for (int i = 0; i < 3; i++)
			boss.image(png(12, 12, 0xFF60A030));
		int body = boss.image(png(48, 44, 0xFF60A030));
		int hurt = boss.image(png(48, 44, 0xFFE0E0E0));
		int leg = boss.image(png(8, 28, 0xFF407020));
		boss.image(png(32, 32, 0xFF60A030));
		boss.image(png(100, 8, 0xFFE04040));
		int stand = boss.cellList(boss.cell(body, -24, -35, 0), boss.cell(leg, -18, 9, 0), boss.cell(leg, 10, 9, 0));
		int crouch = boss.cellList(boss.cell(body, -24, -29, 0), boss.cell(leg, -20, 15, 0), boss.cell(leg, 12, 15, 0));
		int high = boss.cellList(boss.cell(body, -24, -47, 0), boss.cell(leg, -18, -3, 0), boss.cell(leg, 10, -3, 0));
		int struck = boss.cellList(boss.cell(hurt, -24, -35, 0), boss.cell(leg, -18, 9, 0), boss.cell(leg, 10, 9, 0));
		boss.anim(stand, crouch, crouch, stand, high, high, high, high, high, high, stand, crouch).anim(struck, stand, struck, stand).anim(struck, struck, stand, stand);
		defs[BOSS] = boss.boxes(new int[] { 1, -20, -33, 40, 46 }).data(3, 0, 0);
	}

	// A stage of the story: w x h tiles, a floor on the bottom row, the portrait in its list
	static Level storyStage(int w, int h)
	{
		Level level = new Level(w, h).use(PORTRAIT);
		for (int x = 0; x < w; x++)
			level.map[h - 1][x] = '#';
		return level;
	}

	// A column of holds at column x, on rows from bottom up to top, every second row
	static Level holds(Level level, int x, int bottom, int top)
	{
		for (int y = bottom; y >= top; y -= 2)
			level.map[y][x] = 'H';
		return level;
	}

	static void placeStory(Level[] stages)
	{
		// Stage 0 (start tile (6, 16)): four coins on the floor and the king at the right. The
		// code adds coins at (6, 10), (3, 12) and (9, 12) once these are brought to the king.
		stages[0] = storyStage(15, 18).put(1, 16, "c.c.....c.c").sprite(KING, 13, 16, 0);
		// Stage 22 (start tile (6, 19)): two columns of holds, four coins beside them, and the
		// king. The code adds coins at (5, 4) and (11, 4), on ledges (sprite 23) at the top of
		// row 5.
		stages[22] = holds(holds(storyStage(15, 21), 3, 15, 3), 9, 15, 3).put(4, 12, "c").put(2, 8, "c").put(10, 12, "c").put(8, 8, "c").sprite(KING, 13, 19, 0).use(LEDGE);
		// Stage 23 (start tile (4, 16)): three coins on the way to the king, and holds up to the
		// key that the code adds at (6, 9). The exit comes at (14, 17).
		stages[23] = holds(storyStage(15, 18), 6, 13, 7).put(7, 16, "ccc").sprite(KING, 12, 16, 0).use(KEY, EXIT);
		// Stage 21 (start tile (9, 19)): an open floor for the boss, which starts at the right
		// facing left with its feet on the floor, and columns of holds at the sides.
		stages[21] = holds(holds(storyStage(24, 21), 3, 15, 7), 20, 15, 7).sprite(BOSS, 18, 17, 3);
		// Stage 24 (start tile (12, 19)): the barrier on the floor to the right of the start.
		stages[24] = storyStage(24, 21).sprite(PUSH_SHAPE, 18, 19, 0);
	}

	// ---------------------------------------------------------------------------------------
	// /tutorial.pak: the messages of the talking stages, separated by '`'. Entry 0: stages 0,
	// 22 and 23; entry 1: the ending (stage 24); entry 2: stages 6, 11 and 16, and 15 for the
	// boss.

	// Right speaker: the king (stages 0, 6, 11, 16, 22, 23); left speaker: the climber; stage 24's
	// right speaker: the elder at the top.
	static final String[] TUTORIAL = {
			// 0-4: the control scheme (0 waits for 5, 1 for 4; on 2, 6 pressed while 4 is held
			// picks classic, otherwise fast; on 3 and 4, 0 goes back to 1 and 5 goes on)
			"Welcome, young climber. I will teach you to climb. Press 5 to go on.",
			"First choose your controls. Press and hold 4.",
			"Hold 4 and press 6 for classic controls, or let go of 4 for fast controls.",
			"Fast controls: tap 4 or 6 to grab and let go. 0 chooses again, 5 goes on.",
			"Classic controls: hold 4 or 6 to grab and hang. 0 chooses again, 5 goes on.",
			// 5-6: stage 0, before the four coins on the floor; 7 once they are brought to the
			// king (three coins appear up high); 8 (classic) or 9 (fast) once all seven are
			"I want to climb to the top. What must I do?",
			"Walk with 4 and 6 and pick up the four coins. Then come back to me.",
			"Three coins up high: jump with 2, or hold 5 to launch. Then come back.",
			"Now climbing. In the air, press 4 or 6 to grab a hold, and keep it held.",
			"Now climbing. In the air, tap 4 or 6 to grab a hold, and tap again to let go.",
			// 10-12: stage 22, before the four coins by the holds (11 classic, 12 fast); 13
			// (classic) or 14 (fast) once they are brought to the king (two coins appear on the
			// ledges at the top); 15 once those are
			"Jump with 2 and climb the holds. Bring me the four coins by them.",
			"Swing round a hand by holding its key. Grab higher, then let go below.",
			"A gripping hand swings you round. Tap to grab higher and to let go below.",
			"Two coins are on the ledges. Hang, hold 4 and 6, then let go to launch.",
			"Two coins are on the ledges. Hang, hold 5, then press 5 to launch.",
			"You have them all. Now for the last lesson.",
			// 16-22: stage 23: three coins; 17 once they are brought (lives become 4); 18 once a
			// life is bought; 19 the key appears; 21 once it is taken (the exit appears)
			"Pick up the three coins here, then come back to me.",
			"Four lives now. Press 0 to buy one for ten coins, then come back.",
			"I traded ten coins for a life.",
			"A key has appeared up high. Climb to it, take it and come back to me.",
			"Take the key first on every stage. It opens the exit.",
			"The exit is open. Walk into it to leave.",
			"Thank you. Off I go!" };

	static final String[] ENDING = {
			// 1 ends with the climber walking right into the barrier; 2 shows after the bump; 8 is
			// the last, then stage 1 is saved and the menu returns
			"So you have reached the top of the wall, climber.",
			"Is there more to climb? I will go and look.",
			"Ouch! Something pushed me back.",
			"That is the edge of the sky. No climber passes it.",
			"Then my climb is over?",
			"Every climb ends. You climbed well.",
			"Thank you for watching over me.",
			"Farewell, climber.",
			"Then I will begin again from the first stage." };

	static final String[] TALKS = {
			// 0-5: stage 6
			"You have climbed far since my lessons.", "The walls grow higher.", "On every stage, take the key, then walk into the exit.",
			"I know. The key first, then the exit.", "Mind the gaps. A fall costs a life.", "I will be careful.",
			// 6-8: stage 11
			"The climb is getting harder.", "Watch out for what moves. Touching it costs a life.", "I will keep out of its way.",
			// 9-14: stage 16
			"Two other climbers race you up this wall.", "Can I stop them?", "Launch into them and they fall.",
			"Charge, then launch.", "Then take the key and find the exit.", "I will.",
			// 15: stage 21, the boss
			"There is the guardian. Stand under it and launch up into it ten times." };

	static void writeTutorial() throws IOException
	{
		writePak("tutorial.pak", Arrays.asList(utf8(String.join("`", TUTORIAL)), utf8(String.join("`", ENDING)), utf8(String.join("`", TALKS))));
	}

	static void writeGame() throws IOException
	{
		makeSprites();
		writeTutorial();

		// Image groups: 0 the tiles, 1 the blocks, then one group per sprite definition
		int tileGroup = imageGroup(Arrays.asList(png(TILE, TILE, 0xFF102040), png(TILE, TILE, 0xFF806040), png(TILE, TILE, 0xFF40A0A0)));
		int blockGroup = imageGroup(Arrays.asList(png(8, 8, 0xFFFFE000)));
		List<byte[]> config = new ArrayList<>();
		for (Level level : makeStages())
			config.add(level.encode());
		// Tile set 0: three images in one run, then their types (two per byte, high nibble first)
		config.add(new byte[] { 3, (byte) tileGroup, 0, 3, 0x01, 0x20 });
		// Block set 0: the coin, 1x1, drawn from the block group, layer 0, type 3
		int coin = blockGroup << 27 | 0 << 19 | 1 << 16 | 1 << 13 | 3;
		config.add(new byte[] { 1, (byte) (coin >> 24), (byte) (coin >> 16), (byte) (coin >> 8), (byte) coin });
		for (Def d : defs)
			config.add(d.encode(imageGroup(d.images)));
		writePak("config.pak", config);

		List<byte[]> images = new ArrayList<>();
		for (List<byte[]> group : imageGroups)
			images.addAll(group);
		writePak("imgmain.pak", images);

		ByteArrayOutputStream gameconfig = new ByteArrayOutputStream();
		gameconfig.write(16);
		for (int type = 0; type < 16; type++)
		{
			int id = (type < TYPE_IDS.length) ? TYPE_IDS[type] : 0;
			gameconfig.write(new byte[] { 0, (byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id, 0, 0, TILE, TILE }, 0, 9);
		}
		// Section starts: stages, tile sets, block sets, sprite definitions
		gameconfig.write(new byte[] { 4, 0, 25, 26, 27 }, 0, 5);
		gameconfig.write(imageGroups.size());
		for (List<byte[]> group : imageGroups)
			gameconfig.write(group.size());
		writeFile("gameconfig", gameconfig.toByteArray());
	}
}
