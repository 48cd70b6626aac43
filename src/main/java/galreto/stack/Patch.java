package galreto.stack;

import galreto.data.HyperMatrix;

/**
 * A bead found in a stack: its integer centre, the sub-pixel offset found by registration and the
 * patch data.
 */
public class Patch {
	public int id;                        // index in its stack
	public int glob_id;                   // index over the project
	/**
	 * The full position is the centre plus the offset below. For example, xp 20 and x 0.5 give
	 * 20.5.
	 */
	public int xp, yp, zp;                // integer centre
	public double x, y, z;                // sub-pixel offset found by registration
	public ZStack stack;
	public HyperMatrix data;              // visible patch less the local background
	public HyperMatrix data_register;     // data resampled at the offset
	/**
	 * A patch with select false stays in its stack but is left out of GalreTo.
	 */
	public boolean select = true;         // valid
	public double dist, max, ztest_value;

	public Patch(ZStack stack, int id, int xp, int yp, int zp) {
		this.stack = stack;
		this.id = id;
		this.xp = xp;
		this.yp = yp;
		this.zp = zp;
	}
}
