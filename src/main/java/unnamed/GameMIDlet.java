package unnamed;

import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{
	public MainCanvas game = new MainCanvas();

	// Constructor
	public GameMIDlet()
	{
		// Set before the game thread starts, so code running on that thread can already reach this
		// MIDlet.
		Platform.midlet = this;

		// The game runs on its own thread
		(new Thread(this)).start();
	}

	// Overridden from MIDlet
	public void startApp() {}
	public void pauseApp() { Platform.paused = true; }
	public void destroyApp(boolean unconditional) { notifyDestroyed(); }

	// Implementation of Runnable.run()
	public void run()
	{
		// Run the game until it ends
		game.update();

		// Then close the MIDlet
		destroyApp(true);
	}
}
