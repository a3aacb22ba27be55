package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Screen
{
	void setStage(int i);

	/**
	 * Loads or builds what the current stage shows.
	 */
	void prepare();

	// Advances the screen by one frame
	void update();

	void paint(Graphics g);

	void hideNotify();

	void showNotify();
}
