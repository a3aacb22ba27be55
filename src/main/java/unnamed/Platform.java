package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Device helper shared by the screens and the world: screen geometry, paks, the save record,
 * drawing with anchors and transforms, text, and small number helpers.
 *
 * A .pak file is big-endian: an unsigned 16-bit entry count, then per entry a signed 32-bit length
 * and that many bytes. Colours are ARGB and anchors are MIDP Graphics anchors.
 */
public final class Platform
{
	public static MIDlet midlet;
	public static boolean quit = false;
	public static boolean paused = false;

	// Milliseconds per frame
	public static int frameTime = 66;

	// Canvas size, and the 176-pixel-wide play area inside it
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int viewX = 0;
	public static int viewY = 0;
	public static int viewHeight = 0;

	// Percent the loading bar moves toward
	public static int loadTarget = 0;

	// Entries of the last pak read with loadPak, until closePack
	public static byte[][] pakEntries;

	private static Font font = Font.getDefaultFont();
	public static int fontHeight = font.getHeight();

	private static final Random rand = new Random();

	private static final String RECORD_STORE = "save";

	private Platform() {}

	private static InputStream open(String path) throws IOException
	{
		InputStream in = Platform.class.getResourceAsStream(path);
		if (in == null)
			throw new IOException(path);
		return in;
	}

	private static byte[] readEntry(DataInputStream in) throws IOException
	{
		byte[] entry = new byte[in.readInt()];
		in.readFully(entry);
		return entry;
	}

	/**
	 * Reads every entry of a pak, keeps them in pakEntries and returns the same array. A missing
	 * pak gives null.
	 */
	public static byte[][] loadPak(String path)
	{
		pakEntries = null;
		try
		{
			DataInputStream in = new DataInputStream(open(path));
			byte[][] entries = new byte[in.readUnsignedShort()][];
			for (int i = 0; i < entries.length; i++)
				entries[i] = readEntry(in);
			in.close();
			pakEntries = entries;
		}
		catch (IOException e) {}
		return pakEntries;
	}

	// Image from entry i of the kept pak
	public static Image loadImage(int i)
	{
		return Image.createImage(pakEntries[i], 0, pakEntries[i].length);
	}

	// Drops the kept pak; an array a caller holds stays as it is.
	public static void closePack()
	{
		pakEntries = null;
	}

	// Reads entry i of another pak on its own, leaving the kept pak alone.
	public static byte[] readPackEntry(String path, int i)
	{
		try
		{
			DataInputStream in = new DataInputStream(open(path));
			in.readUnsignedShort();
			for (; i > 0; i--)
				in.skipBytes(in.readInt());
			byte[] entry = readEntry(in);
			in.close();
			return entry;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	// A whole plain resource
	public static byte[] loadFile(String path)
	{
		try
		{
			InputStream in = open(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static String decodeText(byte[] data)
	{
		try
		{
			return new String(data, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return new String(data);
		}
	}

	// Splits the decoded text at every separator, keeping empty pieces so indices stay aligned.
	public static String[] decodeStrings(byte[] data, char separator)
	{
		String text = decodeText(data);
		Vector parts = new Vector();
		int start = 0;
		for (int end; (end = text.indexOf(separator, start)) >= 0; start = end + 1)
			parts.addElement(text.substring(start, end));
		parts.addElement(text.substring(start));
		String[] strings = new String[parts.size()];
		parts.copyInto(strings);
		return strings;
	}

	// The one saved record, or null when there is none
	public static byte[] loadRecord()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
			byte[] data = (store.getNumRecords() > 0) ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		}
		catch (RecordStoreException e)
		{
			return null;
		}
	}

	// Creates the record or overwrites it
	public static void saveRecord(byte[] data)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
			if (store.getNumRecords() > 0)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		}
		catch (RecordStoreException e) {}
	}

	/**
	 * Fills with an ARGB colour: opaque when alpha is 255, blended for 1..254, nothing for alpha 0
	 * or an empty box.
	 */
	public static void fillRect(Graphics g, int x, int y, int w, int h, int argb)
	{
		int alpha = argb >>> 24;
		if (alpha == 0 || w <= 0 || h <= 0)
			return;
		if (alpha == 255)
		{
			g.setColor(argb);
			g.fillRect(x, y, w, h);
			return;
		}
		int[] row = new int[w];
		for (int i = 0; i < w; i++)
			row[i] = argb;
		for (int j = 0; j < h; j++)
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
	}

	// The point of the box (x, y, w, h) that a MIDP anchor names; anchor 0 is TOP | LEFT.
	private static int anchorX(int x, int w, int anchor)
	{
		return ((anchor & Graphics.HCENTER) != 0) ? x + (w >> 1) : ((anchor & Graphics.RIGHT) != 0) ? x + w : x;
	}

	private static int anchorY(int y, int h, int anchor)
	{
		return ((anchor & Graphics.VCENTER) != 0) ? y + (h >> 1) : ((anchor & Graphics.BOTTOM) != 0) ? y + h : y;
	}

	/**
	 * Draws the whole transformed image so that its anchor point sits on the same anchor point of
	 * the box. The box only places the image and does not clip it. The top-left corner is worked
	 * out here, because MicroEmulator's drawRegion places centred and bottom or right anchored
	 * images one pixel off.
	 */
	public static void drawAnchored(Graphics g, Image img, int x, int y, int w, int h, int transform, int anchor)
	{
		if (anchor == 0)
			anchor = Graphics.TOP | Graphics.LEFT;
		int tw = (transform < 4) ? img.getWidth() : img.getHeight();
		int th = (transform < 4) ? img.getHeight() : img.getWidth();
		drawTransformed(g, img, anchorX(x, w, anchor) - anchorX(0, tw, anchor), anchorY(y, h, anchor) - anchorY(0, th, anchor), transform);
	}

	/**
	 * Fills the box with the transformed image repeated from its top-left corner, clipped to the
	 * box. The caller's clip is restored.
	 */
	public static void drawTiled(Graphics g, Image img, int x, int y, int w, int h, int transform)
	{
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.clipRect(x, y, w, h);
		int tw = (transform < 4) ? img.getWidth() : img.getHeight();
		int th = (transform < 4) ? img.getHeight() : img.getWidth();
		for (int ty = y; ty < y + h; ty += th)
			for (int tx = x; tx < x + w; tx += tw)
				drawTransformed(g, img, tx, ty, transform);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	// Draws the whole transformed image with its top-left corner at (x, y); nothing is scaled.
	public static void drawTransformed(Graphics g, Image img, int x, int y, int transform)
	{
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// Copies the source rectangle (sx, sy, w, h) to (dx, dy); an empty rectangle draws nothing.
	public static void drawClipRegion(Graphics g, Image src, int sx, int sy, int w, int h, int dx, int dy)
	{
		if (w > 0 && h > 0)
			g.drawRegion(src, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a string with the current system font, outlined in outlineColor, placed by the anchor in the
	 * box.
	 */
	public static void drawText(Graphics g, String s, int color, int outlineColor, int x, int y, int w, int h, int style, int anchor)
	{
		g.setFont(font);
		int ax = anchorX(x, w, anchor);
		int ay = anchorY(y, h, anchor);
		// drawString takes no VCENTER: a centred line is placed by its top instead.
		if ((anchor & Graphics.VCENTER) != 0)
			ay -= fontHeight >> 1;
		int textAnchor = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
		textAnchor |= (textAnchor == 0) ? Graphics.LEFT : 0;
		textAnchor |= ((anchor & Graphics.BOTTOM) != 0) ? Graphics.BOTTOM : Graphics.TOP;
		g.setColor(outlineColor);
		for (int i = 0; i < 4; i++)
			g.drawString(s, ax + ((i == 0) ? -1 : (i == 1) ? 1 : 0), ay + ((i == 2) ? -1 : (i == 3) ? 1 : 0), textAnchor);
		g.setColor(color);
		g.drawString(s, ax, ay, textAnchor);
	}

	/**
	 * Draws a string with a bitmap font: the glyph of a character is image (character - base),
	 * glyphs are spacing pixels apart, and the whole line is placed by the anchor in the box.
	 */
	public static void drawText(Graphics g, ImageBank bank, char base, int spacing, String s, int x, int y, int w, int h, int anchor)
	{
		int width = 0, height = 0;
		for (int i = 0; i < s.length(); i++)
		{
			int glyph = s.charAt(i) - base;
			width += bank.getWidth(glyph) + ((i > 0) ? spacing : 0);
			height = Math.max(height, bank.getHeight(glyph));
		}
		int left = anchorX(x, w, anchor) - anchorX(0, width, anchor);
		int top = anchorY(y, h, anchor) - anchorY(0, height, anchor);
		for (int i = 0; i < s.length(); i++)
		{
			int glyph = s.charAt(i) - base;
			bank.drawImageAt(g, glyph, left, top);
			left += bank.getWidth(glyph) + spacing;
		}
	}

	// Selects the system font of the given size for later text
	public static void setFontSize(int size)
	{
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
		fontHeight = font.getHeight();
	}

	static Font getFont()
	{
		return font;
	}

	// A random number from min to max, both included
	public static int random(int min, int max)
	{
		return min + rand.nextInt(max - min + 1);
	}

	// Big-endian, signed
	public static short readShort(byte[] b, int off)
	{
		return (short) ((b[off] << 8) | (b[off + 1] & 255));
	}

	public static int readInt(byte[] b, int off)
	{
		return (b[off] << 24) | ((b[off + 1] & 255) << 16) | ((b[off + 2] & 255) << 8) | (b[off + 3] & 255);
	}

	public static int setBits(int value, int bits, int mask, int shift)
	{
		return (value & ~mask) | ((bits << shift) & mask);
	}

	public static int setFlag(int value, boolean on, int mask)
	{
		return on ? (value | mask) : (value & ~mask);
	}

	public static boolean hasFlag(int value, int mask)
	{
		return (value & mask) != 0;
	}

	/**
	 * Same rule as CSSprite.resizeArray: a positive delta inserts that many empty slots at index,
	 * a negative one removes -delta entries there.
	 */
	public static byte[] resizeBytes(byte[] a, int index, int delta)
	{
		return (byte[]) resize(a, new byte[a.length + delta], a.length, index, delta);
	}

	public static int[] resizeInts(int[] a, int index, int delta)
	{
		return (int[]) resize(a, new int[a.length + delta], a.length, index, delta);
	}

	// Copies array a of the given length into b around the inserted or removed slots
	private static Object resize(Object a, Object b, int length, int index, int delta)
	{
		System.arraycopy(a, 0, b, 0, index);
		if (delta > 0)
			System.arraycopy(a, index, b, index + delta, length - index);
		else
			System.arraycopy(a, index - delta, b, index, length + delta - index);
		return b;
	}

	/**
	 * The rectangle covering pixels [x, x + w) x [y, y + h) after MIDP transform mode about the
	 * lines x = cx and y = cy, as {x, y, w, h}.
	 */
	public static int[] transformRect(int x, int y, int w, int h, int cx, int cy, int mode)
	{
		// Modes 1 to 3 mirror the axes; 4 to 7 first exchange them (transpose about the centre).
		if (mode >= 4)
		{
			int t = cx - cy + y;
			y = cy - cx + x;
			x = t;
			t = w;
			w = h;
			h = t;
			mode = flipAfterTranspose[mode - 4];
		}
		if ((mode & 2) != 0)
			x = 2 * cx - x - w;
		if ((mode & 1) != 0)
			y = 2 * cy - y - h;
		return new int[] { x, y, w, h };
	}

	// After a transpose, modes 4..7 mirror nothing, the x axis, the y axis, or both.
	private static final int[] flipAfterTranspose = { 0, 2, 1, 3 };

	// Vibrates for ms milliseconds
	public static void vibrate(int ms)
	{
		Display.getDisplay(midlet).vibrate(ms);
	}
}
