package unnamed;

/**
 * Fixed-point helpers. Angles are in 1/32 degree (11520 is a full turn, 2880 is upright), sines
 * and cosines are scaled by 32, and positions are in 1/32 pixel.
 */
public final class TileMath
{
	private TileMath() {}

	// 32 * sin of any int angle, rounded
	public static int sin(int a)
	{
		return (int) Math.floor(32 * Math.sin(a * Math.PI / 5760) + 0.5);
	}

	public static int cos(int a)
	{
		return sin(a + 2880);
	}

	/**
	 * The angle of the vector (x, y) with y counted upward, in (-5760, 5760]; (0, 0) gives 0. CLDC
	 * has no atan2, so the first-quadrant angle is found by halving the range.
	 */
	public static int angleOf(int y, int x)
	{
		double ax = Math.abs((double) x), ay = Math.abs((double) y);
		int lo = 0, hi = 2880;
		while (lo < hi)
		{
			int mid = (lo + hi + 1) >> 1;
			double rad = mid * Math.PI / 5760;
			if (ay * Math.cos(rad) >= ax * Math.sin(rad))
				lo = mid;
			else
				hi = mid - 1;
		}
		if (x < 0)
			lo = 5760 - lo;
		return (y < 0) ? -lo : lo;
	}

	// Square root in 1/32 units: floor(sqrt(32 * v)), 0 for v <= 0
	public static int sqrt(int v)
	{
		if (v <= 0)
			return 0;
		long n = (long) v << 5;
		long r = (long) Math.sqrt(n);
		while (r * r > n)
			r--;
		while ((r + 1) * (r + 1) <= n)
			r++;
		return (int) r;
	}

	public static int[] vector(int ax, int ay, int bx, int by)
	{
		return new int[] { ax - bx, ay - by };
	}

	public static int cross(int[] a, int[] b)
	{
		return a[0] * b[1] - a[1] * b[0];
	}

	// Position units to whole pixels
	public static int toPixel(int v)
	{
		return v >> 5;
	}

	// The per-step move that is exactly one pixel on the axis whose speed is n
	public static int scaleStep(int v, int n)
	{
		return (v << 5) / n;
	}
}
