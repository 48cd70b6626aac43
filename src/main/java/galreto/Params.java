package galreto;

/**
 * Settings shared by the whole program, set by AdvancedSettingsPanel and the Properties of the
 * ProcessingPanel. The defaults suit beads 2 to 3 pixels wide.
 */
public class Params {
	public static int verbose = 1;                      // 1 shows Log.writeList2
	/**
	 * Rounded to a square grid of centres: 16 gives 4 x 4 spline centres.
	 */
	public static int nthin = 16;                       // thin-plate splines of the global background
	public static int scaleBack = 4;                    // size reduction of the global background
	public static double smin = 0.5;                    // smallest SIFT scale
	public static double smax = 2;                      // largest SIFT scale
	/**
	 * Keep at least 2, since Detection.response divides by Nscale - 1 to space the scales.
	 */
	public static int Nscale = 4;                       // number of SIFT scales
	public static int NbasisVectSIFT = 3;               // SIFT basis elements used in detection
	/**
	 * Loader builds exactly this many basis elements, so NbasisVectSIFT must not exceed it.
	 */
	public static final int NbasisVectSIFT_max2D = 10;  // SIFT basis elements that Loader builds
	public static int sr = 2;                           // upsampling factor of the registration
	public static int nbGauss = 5;                      // Gaussian scales of the registration
	public static String normalize = "l2";              // "l1" or "l2"
	public static double factorDiamBack = 1.5;          // enlarged patch of the local background
	/**
	 * Kept odd so each patch has a centre pixel; Detection uses (width - 1) / 2 as the radius.
	 */
	public static int[] psf_visible_width = {15, 15, 15}; // odd sizes on x, y, z; z is 1 in 2D
	public static int dim = 2;                          // 2 or 3
	public static double threshold = 0.1;               // detection threshold, relative to the largest response
	public static int nbElements = 5;                   // number of GalreTo elements
}
