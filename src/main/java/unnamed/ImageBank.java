package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds images by index. An index must be below getCount().
 */
public final class ImageBank
{
	// CLASS MEMBERS
	private Image [] images;

	// CONSTRUCTOR
	public ImageBank() { initialize(); }

	public final int getCount() { return images.length; }
	public final int getWidth(int i) { return images [i].getWidth(); }
	public final int getHeight(int i) { return images [i].getHeight(); }
	public final Image getImage(int i) { return images [i]; }

	// init the images array
	private void initialize() { images = new Image [0]; }

	/**
	 * The array grows by one per image and copies all earlier references each time.
	 */
	public final void addImage(Image image)
	{
		int j = images.length;

		// Grow the array by one
		Image [] buf = images;
		images = new Image [j + 1];

		// Copy old array into the new one and add the new image
		System.arraycopy (buf, 0, images, 0, j);
		images [j] = image;
	}

	// Draw the image with its top left corner at the given point
	public final void drawImageAt(Graphics g, int i, int xPos, int yPos)
	{
		g.drawImage (images [i], xPos, yPos, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawImageTransformed(Graphics g, int i, int x, int y, int transform)
	{
		Platform.drawTransformed (g, images [i], x, y, transform);
	}

	// Fill a region with the specified image, repeated
	public final void drawImageTiled(Graphics g, int i, int nRegionX, int nRegionY,
			int nRegionWidth, int nRegionHeight, int transform)
	{
		Platform.drawTiled (g, images [i], nRegionX, nRegionY, nRegionWidth, nRegionHeight, transform);
	}

	/**
	 * The arguments go unchanged to Platform.drawAnchored. Effect and TileMapView depend on
	 * their order.
	 */
	public final void drawImageAnchored(Graphics g, int i, int x, int y,
			int nWidth, int nHeight, int transform, int anchor)
	{
		Platform.drawAnchored (g, images [i], x, y, nWidth, nHeight, transform, anchor);
	}
}
