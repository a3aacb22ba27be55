package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * LogoScreen shows the slides from /logo.pak, each on its own background color,
 * and then moves on to screen 2.
 */

public final class LogoScreen implements Screen
{
	// Background colors, three bytes per slide (last entry of the pak)
	private byte [] data = null;

	// Current slide
	private int index = 0;

	// Image of the current slide
	private Image frame;

	// Logo background color
	private int color;

	// Frames the current slide has been shown
	private int timer = 0;

	// Index of the last pak entry, which holds the colors
	private int lastIndex;

	public LogoScreen()
	{
		Platform.frameTime = 66;

		MainCanvas.setTransitionType(-1);

		// Load the images
		Platform.loadPak ("/logo.pak");

		// Index of the last image in images data pack
		lastIndex = Platform.pakEntries.length - 1;

		// Last item in the data pack
		data = Platform.pakEntries[ lastIndex ];

		// Show the first slide
		prepare ();
	}

	public final void setStage(int i) { index = i; }

	// Load the current slide and its background color
	public final void prepare()
	{
		frame = Platform.loadImage( index );

		// Each slide has three bytes, stored as blue, green, red: bytes 10, 20, 30 give
		// 0xFF1E140A. A slide without a full triple keeps the previous color.
		int j = index * 3;
		if (data.length > j)
			color = 0xFF << 24
					| (data[j] & 0xFF)
					| (data[j + 1] << 8) & 0xFF00
					| (data[j + 2] << 16) & 0xFF0000;

		timer = 0;
	}

	public final void update()
	{
		// A slide ends after 15 updates, or earlier on isPressed(-1).
		if ((timer >= 15) || MainCanvas.isPressed(-1))
		{
			// Slides are entries 0 to lastIndex - 1, because the last entry holds the colors.
			if (index < lastIndex - 1)
			{
				// Go to the next slide
				MainCanvas.requestTransition( index + 1 );
			}
			else // End of screen if its the last index
			{
				// Release the logo resources
				Platform.closePack ();

				MainCanvas.setTransitionType(-2);

				MainCanvas.requestScreen( 2 );
			}
		}

		// The timer keeps counting until the next prepare() resets it.
		++timer;
	}

	public final void paint(Graphics graphics)
	{
		// Fill the whole screen with the slide's background color
		MainCanvas.fillBackground( graphics, color );

		// Draw the image
		Platform.drawAnchored(graphics, frame, Platform.viewX, Platform.viewY, 176, Platform.viewHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
	}

	public final void hideNotify() { }
	public final void showNotify() { }
}
