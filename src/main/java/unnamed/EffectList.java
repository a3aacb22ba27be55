package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The running effects of a stage. Finished effects are dropped on update.
 */
public final class EffectList
{
	private final Vector effects = new Vector();

	public final void add(Effect effect)
	{
		effects.addElement(effect);
	}

	// Moves every effect by (dx, dy) in 1/32 pixel
	public final void setOffset(int dx, int dy)
	{
		for (int i = 0; i < effects.size(); i++)
			((Effect) effects.elementAt(i)).offset(dx, dy);
	}

	public final void update()
	{
		for (int i = effects.size() - 1; i >= 0; i--)
		{
			Effect effect = (Effect) effects.elementAt(i);
			effect.update();
			if (effect.isFinished())
				effects.removeElementAt(i);
		}
	}

	public final void render(Graphics g)
	{
		for (int i = 0; i < effects.size(); i++)
			((Effect) effects.elementAt(i)).render(g);
	}
}
