import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
	static byte[] png(int w, int h, int argb) throws IOException
	{
		return png(w, h, argb, 0, h);
	}

	// A w x h PNG whose rows top..bottom-1 are filled with one ARGB colour; the rest is clear
	static byte[] png(int w, int h, int argb, int top, int bottom) throws IOException
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = top; y < bottom; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, argb);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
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
		entries.add(png(80, 16, 0xFF80C0FF));
		entries.add(png(80, 16, 0xFFC080FF));
		entries.add(png(176, 220, 0xFF204060));
		entries.add(png(176, 60, 0xFF406020));
		entries.add(utf8(ABOUT));
		entries.add(utf8(HELP));
		writePak("menu.pak", entries);
	}
}
