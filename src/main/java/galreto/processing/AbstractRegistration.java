package galreto.processing;

import galreto.data.HyperMatrix;

/**
 * Finds the sub-pixel shift of the bead of a patch from the patch centre.
 */
public abstract class AbstractRegistration {

	/**
	 * process returns three shifts, z included in 2D, since Detection.preprocess reads shift[2].
	 */
	public abstract String getName();

	/**
	 * @return the shift on x, y and z
	 */
	public abstract double[] process(HyperMatrix patch);
}
