package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Effect
{
	// frames[][0] - bits 0-11 pick the state slots to change, bits 14-15 how to change them
	// frames[][1..] - the values for the picked slots
	private short [][] frames;


	// [0] - ticks to hold the current frame
	// [1-2] - position (1/32 pixel), [3-4] - velocity, [5-6] - acceleration, [7-8] - drag
	// [9] - chance in percent of being drawn, [10] - image index, [11] - image step (1/32 per tick)
	private short [] state = new short [12];


	private short frameIndex; // Index of the current frame in the effects frame list
	private short tick; // Ticks spent on the current frame
	private short subTick; // Fractional part of the image step
	public ImageBank images; // Effects images

	// Constructor
	public Effect() { initialize(); }

	/**
	 * x and y are in 1/32 pixel. The frame list is kept and plays again from the first frame.
	 */
	public final void restartAt(int x, int y)
	{
		clearState();

		// Start position
		state [ 1] = (short) x;
		state [ 2] = (short) y;
	}

	// Sets index 0 - 11 in state[] to 0
	private void clearState()
	{
		for (int i = 0; i < state.length; i++)
			state [i] = 0;

		frameIndex = 0;
		tick = 0;
		subTick = 0;
	}

	// Applies the current frame to the state
	private void decodeFrame()
	{
		int j = 1;

		// How the values are applied (set, add, clear or random)
		int mode = frames [frameIndex][0] & ~0x3FFF;

		for (int i = 0; i < 12; i++)
		{
			if ((frames [frameIndex][0] & 1 << i) != 0)
			{
				switch (mode)
				{
				case 0:
					state [i] = frames [frameIndex][j++];
					break;

				case 16384:
					state [i] += frames [frameIndex][j++];

					break;

				case -16384:
					state [i] = 0;
					j++;

					break;

				// Each picked slot uses a pair of values as the random bounds: with j = 2 it reads
				// entries 3 and 4.
				case -32768:
					state [i] = (short) Platform.random (frames [frameIndex][j * 2 - 1],
							frames [frameIndex][j * 2 - 0]);
					j++;
				} // End of switch
			} // End of if
		} // End of for(i)
	}

	public final void addFrame(short [] frame)
	{
		short [][] buf = new short [frames.length + 1][];
		System.arraycopy (frames, 0, buf, 0, frames.length);
		buf [frames.length] = frame;
		frames = buf;
	}

	public final void addFrames(short [][] newFrames)
	{
		short [][] buf = new short [frames.length + newFrames.length][];
		System.arraycopy (frames, 0, buf, 0, frames.length);
		System.arraycopy (newFrames, 0, buf, frames.length, newFrames.length);
		frames = buf;
	}

	public final boolean isFinished()
	{
		if (frameIndex >= frames.length)
			return true;

		return false;
	}

	private void initialize()
	{
		frames = new short [0][];
		images = null;
		clearState();
	}

	public final void offset(int dx, int dy)
	{
		state [1] += dx;
		state [2] += dy;
	}

	public final void update()
	{
		if (frameIndex >= frames.length)
			return;

		// A step of 16 advances one image every second tick. The remainder stays in subTick.
		subTick += state [11];
		state [10] += subTick >> 5;

		if (state [10] >= images.getCount())
			state [10] = (short) (images.getCount() - 1);

		subTick %= 32;

		if (state [3] != 0)
		{
			// Drag removes velocity * [8] / 32 + [7] against the motion: 64 * 8 / 32 + 2 = 18 turns
			// 64 into 46. Drag that would pass zero stops the velocity at zero.
			int j = ((state [3] * state [8]) >> 5) + ((state [3] > 0) ? state [7] : -state [7]);
			if (((state [3] > 0) && ((state [3] - j) > 0))
					|| ((state [3] < 0) && ((state [3] - j) < 0)))
				state [3] = (short) (state [3] - j);
			else
				state [3] = 0;
		}

		if (state [4] != 0)
		{
			int k = ((state [4] * state [8]) >> 5) + ((state [4] > 0) ? state [7] : -state [7]);
			if (((state [4] > 0) && ((state [4] - k) > 0))
					|| ((state [4] < 0) && ((state [4] - k) < 0)))
				state [4] = (short) (state [4] - k);
			else
				state [4] = 0;
		}

		state [ 3] += state [5];
		state [ 4] += state [6];
		state [ 1] += state [3];
		state [ 2] += state [4];

		// Apply frames until one is held for state[0] ticks
		while (true)
		{
			// state[0] is cleared after each frame, so a frame that sets no hold is left at once
			// and the next one applies in the same tick.
			if (tick == 0)
			{
				if (frameIndex >= frames.length)
					return;

				decodeFrame();
			}
			tick = (short) (tick + 1);

			if (tick <= state [0])
				return;

			tick = 0;
			state [0] = 0;
			frameIndex = (short) (frameIndex + 1);
		}
	}

	public final void render(Graphics graphics)
	{
		if (frameIndex >= frames.length)
			return;

		// A negative image index hides the effect. [9] is compared with a roll from 1 to 100.
		if (state [10] >= 0)
			if (Platform.random (1, 100) <= state [9])
				images.drawImageAnchored (graphics, state [10], state [1] >> 5,
						state [2] >> 5, 0, 0, 0, 0);
	}
}
