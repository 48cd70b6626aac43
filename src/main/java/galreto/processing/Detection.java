package galreto.processing;

import galreto.Log;
import galreto.Params;
import galreto.data.HyperMatrix;
import galreto.filemanager.IO;
import galreto.project.Project;
import galreto.stack.Patch;
import galreto.stack.Patches;
import galreto.stack.ZStack;

import ij.ImagePlus;

import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import org.jblas.DoubleMatrix;
import org.jblas.Solve;

/**
 * Detection of the beads of the stacks, on the image in 2D and on its MIP in 3D, and preprocessing
 * of their patches. Detection reports its progress through project.pathUtils + "LogC.txt".
 */
public class Detection {

	/**
	 * Detects the beads of every selected stack: each becomes a valid patch of its stack.
	 */
	public static void detect(Project project) {
		int beads = 0;
		// Progress is counted over all stacks, selected or not.
		for (int k = 0; k < project.size(); k++) {
			ZStack stack = project.get(k);
			if (!stack.isSelected())
				continue;
			Log.progress("Detection " + stack.getName(), 100.0 * k / project.size());
			report(project, "1 Detection in " + stack.getName());
			// Replaced, so any earlier patches of this stack are dropped.
			stack.patches = new Patches();
			HyperMatrix im = stack.getHyperMatrix();
			if (im == null) {
				report(project, "2 " + stack.getName() + " is not an image");
				continue;
			}
			report(project, "2 Global background");
			// In 3D only the MIP is flattened and searched; z is found later in the raw stack.
			HyperMatrix flat = removeBackground(Params.dim == 3 ? HyperMatrix.ImagePlus2HyperMatrix(stack.getMIP()) : im);
			report(project, "2 SIFT detection");
			HyperMatrix response = response(flat, project.basisSIFT);
			// An empty mask filename means no mask.
			ImagePlus mask = stack.getMaskFilename().equals("") ? null : IO.openStack(stack.getMaskFilename());
			findBeads(stack, im, response, mask);
			report(project, "2 " + stack.patches.size() + " beads in " + stack.getName());
			beads += stack.patches.size();
		}
		report(project, "1 " + beads + " beads found\nend");
	}

	// Rewrites LogC.txt with one line
	private static void report(Project project, String line) {
		// Overwritten each time, so a reader sees only the latest step; the last one ends with
		// "end".
		try (FileWriter out = new FileWriter(project.pathUtils + "LogC.txt")) {
			out.write(line + "\n");
		} catch (Exception e) {
			Log.writeError("Can't write in " + project.pathUtils + "LogC.txt");
		}
	}

	/**
	 * The image less its global background: a thin-plate spline surface fitted by least squares
	 * to the image averaged over blocks of scaleBack x scaleBack pixels.
	 */
	public static HyperMatrix removeBackground(HyperMatrix im) {
		int w = im.getDimensions()[0], h = im.getDimensions()[1], s = Params.scaleBack;
		// At least one block per axis, even for images narrower than scaleBack; pixels past bw * s
		// fall in no block.
		int bw = Math.max(1, w / s), bh = Math.max(1, h / s);
		// nthin = 16 gives a 4 x 4 grid; the 3 extra columns hold 1, x and y.
		int g = Math.max(1, (int) Math.round(Math.sqrt(Params.nthin)));
		DoubleMatrix A = new DoubleMatrix(bw * bh, g * g + 3);
		DoubleMatrix b = new DoubleMatrix(bw * bh);
		for (int j = 0; j < bh; j++)
			for (int i = 0; i < bw; i++) {
				double sum = 0;
				int count = 0;
				for (int y = j * s; y < Math.min(h, (j + 1) * s); y++)
					for (int x = i * s; x < Math.min(w, (i + 1) * s); x++, count++)
						sum += im.data[x + w * y];
				b.put(i + bw * j, sum / count);
				// Block centre: with s = 4, block i sits at 4i + 1.5.
				A.putRow(i + bw * j, spline(i * s + (Math.min(s, w) - 1) / 2.0, j * s + (Math.min(s, h) - 1) / 2.0, g, w, h));
			}
		// Least squares, since there are usually more blocks than coefficients.
		DoubleMatrix coef = Solve.solveLeastSquares(A, b);
		HyperMatrix out = im.copy();
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				out.data[x + w * y] -= spline(x, y, g, w, h).dot(coef);
		return out;
	}

	// sum_j r_j^2 log r_j, 1, x, y at (x, y), for g x g centres on a regular grid
	private static DoubleMatrix spline(double x, double y, int g, int w, int h) {
		DoubleMatrix row = new DoubleMatrix(1, g * g + 3);
		double scale = Math.max(w, h);
		for (int j = 0; j < g; j++)
			for (int i = 0; i < g; i++) {
				// Distances are divided by the larger side, so r is at most about 1.41.
				double r = Math.hypot(x - (i + 0.5) * w / g, y - (j + 0.5) * h / g) / scale;
				// r^2 log r tends to 0 at r = 0, and 0 avoids log(0).
				row.put(i + g * j, r > 0 ? r * r * Math.log(r) : 0);
			}
		row.put(g * g, 1);
		row.put(g * g + 1, x / scale);
		row.put(g * g + 2, y / scale);
		return row;
	}

	/**
	 * The largest over Nscale scales, from smin to smax, of the square root of the sum of the
	 * squared convolutions with the first NbasisVectSIFT elements of the basis, resized to the odd
	 * size nearest scale x psf_visible_width[0].
	 */
	public static HyperMatrix response(HyperMatrix im, List<HyperMatrix> basis) {
		HyperMatrix best = new HyperMatrix(im.getDimensions(), 0);
		for (int k = 0; k < Params.Nscale; k++) {
			// Geometric steps: smin 0.5, smax 2, Nscale 4 give 0.5, 0.79, 1.26, 2.
			double scale = Params.smin * Math.pow(Params.smax / Params.smin, k / (Params.Nscale - 1.0));
			// Nearest odd size: width 15 gives 7 at scale 0.5 and 31 at scale 2.
			int n = 2 * (int) Math.round((scale * Params.psf_visible_width[0] - 1) / 2) + 1;
			double[] sum = new double[im.data.length];
			for (int j = 0; j < Params.NbasisVectSIFT; j++) {
				HyperMatrix element = basis.get(j).copy();
				element.imresize(n, n, 1);
				// Renormalised after resizing, so each scale's elements have unit l2 norm and
				// responses compare across scales.
				double[] c = im.conv(element.div(Math.sqrt(sumOf(element.pow(2))))).data;
				for (int i = 0; i < sum.length; i++)
					sum[i] += c[i] * c[i];
			}
			for (int i = 0; i < sum.length; i++)
				best.data[i] = Math.max(best.data[i], Math.sqrt(sum[i]));
		}
		return best;
	}

	private static double sumOf(HyperMatrix h) {
		return Arrays.stream(h.data).sum();
	}

	/**
	 * The local maxima of the response within (psf_visible_width[0] - 1) / 2, above the threshold
	 * times the largest response, whose visible patch lies inside the image and whose mask pixel
	 * is not 0. In 3D, zp is the brightest slice of the stack at (xp, yp).
	 */
	public static void findBeads(ZStack stack, HyperMatrix im, HyperMatrix response, ImagePlus mask) {
		int rx = (Params.psf_visible_width[0] - 1) / 2, ry = (Params.psf_visible_width[1] - 1) / 2;
		int[] d = im.getDimensions();
		// Throws on an empty response.
		double top = Arrays.stream(response.data).max().getAsDouble();
		// The threshold is relative: 0.1 keeps maxima above a tenth of the largest response.
		DoubleMatrix beads = response.localMax(rx, Params.threshold * top).find();
		for (int i = 0; i < beads.rows; i++) {
			// Columns 1 and 2 of find are x and y; column 0 is the value.
			int x = (int) beads.get(i, 1), y = (int) beads.get(i, 2), z = 0;
			// The whole visible patch must fit: with width 15, x runs from 7 to w - 8.
			if (x < rx || y < ry || x + rx >= d[0] || y + ry >= d[1])
				continue;
			if (mask != null && mask.getProcessor().getPixelValue(x, y) == 0)
				continue;
			// z is the slice with the largest raw value at (x, y); ties keep the lower slice.
			if (Params.dim == 3)
				for (int k = 1; k < d[2]; k++)
					if (im.data[x + d[0] * (y + d[1] * k)] > im.data[x + d[0] * (y + d[1] * z)])
						z = k;
			// Patch ids follow the order of find, x fastest.
			stack.patches.add(new Patch(stack, stack.patches.size(), x, y, z));
		}
	}

	/**
	 * For each patch of the stack: the local background is the median of the enlarged patch that
	 * the registration uses; data is the visible patch less it; the registration's shift gives
	 * x, y, z, and data_register is data resampled at index + shift.
	 */
	public static void preprocess(ZStack stack, ScaleSpaceRegistration registration) {
		HyperMatrix im = stack.getHyperMatrix();
		int[] sz = Params.psf_visible_width;
		int[] nn = new int[3];
		for (int k = 0; k < 3; k++)
			nn[k] = (registration.nsr[k] - 1) / Params.sr + 1;
		for (Patch patch : stack.patches) {
			int[] pos = { patch.xp, patch.yp, patch.zp };
			HyperMatrix enlarged = im.getPatch(pos, nn);
			double[] sorted = enlarged.data.clone();
			Arrays.sort(sorted);
			// Upper median for an even count.
			double background = sorted[sorted.length / 2];
			HyperMatrix visible = im.getPatch(pos, sz);
			patch.data = visible.sub(new HyperMatrix(sz, background));
			// max is taken on the raw visible patch, background included.
			patch.max = Arrays.stream(visible.data).max().getAsDouble();
			// The registration sees the enlarged patch less the same background.
			double[] shift = registration.process(enlarged.sub(new HyperMatrix(nn, background)));
			patch.x = shift[0];
			patch.y = shift[1];
			patch.z = shift[2];
			// Keeps data's size; border values are repeated where the shift reaches outside.
			patch.data_register = patch.data.resample(shift);
		}
	}
}
