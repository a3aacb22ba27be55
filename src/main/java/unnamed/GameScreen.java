package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * GameScreen forwards the {@link Screen} methods to the static game logic in MainCanvas.
 */

public final class GameScreen implements Screen
{
	public GameScreen() { MainCanvas.setupMenu (true, 0); }
	/**
	 * The stage is narrowed to a byte, so values above 127 wrap to negative.
	 */
	public final void setStage(int i) { MainCanvas.mode = (byte) i; }
	public final void prepare() { MainCanvas.buildMenuWidget(); }
	public final void update() { MainCanvas.updateState(); }
	public final void paint(Graphics g) { MainCanvas.renderScreen (g); }
	public final void hideNotify() {}
	public final void showNotify() {}
}
