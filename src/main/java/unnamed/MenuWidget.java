package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of wrapped text in the current font: the help and about pages of the menu, and the
 * dialog of the talking stages, whose text is revealed a little each frame.
 */
public final class MenuWidget
{
	// Anchor of the text in the box: HCENTER centres each line, VCENTER a text shorter than the box
	public int style = Graphics.TOP | Graphics.LEFT;

	private final int width;
	private final int height;
	private final int textColor;
	private final int shadowColor;
	private final int lineGap;

	private Font font;
	private String text = "";
	private int[] lineStart = new int[0];
	private int[] lineEnd = new int[0];

	// Characters revealed so far, and the pixel row of the text shown at the top of the box
	private int shown;
	private int scroll;

	/**
	 * mode (0, or 2 on the about page) and the sixth argument are passed by the callers but change
	 * nothing here; lineGap is the extra space between lines.
	 */
	public MenuWidget(int mode, int width, int height, int textColor, int shadowColor, int unused, int lineGap)
	{
		this.width = width;
		this.height = height;
		this.textColor = textColor;
		this.shadowColor = shadowColor;
		this.lineGap = lineGap;
	}

	// Wraps the text to the box width, at spaces where it can, and starts revealing it again.
	public final void setText(String s)
	{
		font = Platform.getFont();
		text = s;
		shown = 0;
		scroll = 0;
		Vector starts = new Vector(), ends = new Vector();
		int start = 0, space = -1;
		for (int i = 0; i <= s.length(); i++)
		{
			char c = (i < s.length()) ? s.charAt(i) : '\n';
			if (c == '\n' || (font.substringWidth(s, start, i + 1 - start) > width && i > start))
			{
				int end = (c == '\n' || space <= start) ? i : space;
				starts.addElement(new Integer(start));
				ends.addElement(new Integer(end));
				start = (c == '\n' || end == space) ? end + 1 : end;
				space = -1;
				if (c != '\n' && end == i)
					i--;
				continue;
			}
			if (c == ' ')
				space = i;
		}
		lineStart = new int[starts.size()];
		lineEnd = new int[starts.size()];
		for (int i = 0; i < lineStart.length; i++)
		{
			lineStart[i] = ((Integer) starts.elementAt(i)).intValue();
			lineEnd[i] = ((Integer) ends.elementAt(i)).intValue();
		}
	}

	private int lineHeight()
	{
		return font.getHeight() + lineGap;
	}

	/**
	 * Reveals two more characters, keeping the last revealed line in the box, and tells whether
	 * the whole text shows.
	 */
	public final boolean advanceText()
	{
		shown = Math.min(text.length(), shown + 2);
		int line = 0;
		while (line < lineStart.length - 1 && lineStart[line + 1] < shown)
			line++;
		scroll = Math.max(scroll, (line + 1) * lineHeight() - height);
		return shown >= text.length();
	}

	// Shows the whole text, and scrolls it with up and down when it is longer than the box.
	public final void update()
	{
		shown = text.length();
		if (MainCanvas.wasHeld(4100))
			scroll -= 2;
		if (MainCanvas.wasHeld(8448))
			scroll += 2;
		scroll = Math.max(0, Math.min(scroll, lineStart.length * lineHeight() - height));
	}

	public final void paint(Graphics g, int x, int y)
	{
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.clipRect(x, y, width, height);
		g.setFont(font);
		int top = y - scroll;
		if ((style & Graphics.VCENTER) != 0 && lineStart.length * lineHeight() < height)
			top += (height - lineStart.length * lineHeight()) >> 1;
		int left = ((style & Graphics.HCENTER) != 0) ? x + (width >> 1) : x;
		int anchor = Graphics.TOP | (((style & Graphics.HCENTER) != 0) ? Graphics.HCENTER : Graphics.LEFT);
		for (int i = 0; i < lineStart.length && lineStart[i] < shown; i++)
		{
			String line = text.substring(lineStart[i], Math.min(lineEnd[i], shown));
			g.setColor(shadowColor);
			g.drawString(line, left + 1, top + i * lineHeight() + 1, anchor);
			g.setColor(textColor);
			g.drawString(line, left, top + i * lineHeight(), anchor);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
