package galreto.data;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.Arrays;
import java.util.function.DoubleUnaryOperator;

import org.jblas.DoubleMatrix;
import org.jtransforms.fft.DoubleFFT_1D;

/**
 * An n-dimensional array of doubles, x fastest. Missing trailing dimensions count as 1, so
 * {w, h} meets {w, h, 1}. The operations see at most three axes, except that a fourth one is
 * carried along by element-wise operations and shown as frames.
 */
public class HyperMatrix {
	/**
	 * Kept as given, so it may hold fewer than three entries; dim(k) supplies the missing 1s.
	 */
	private int[] dims;
	public double[] data;

	/**
	 * The size is the product of dims: one 0 gives no elements.
	 */
	public HyperMatrix(int[] dims, double value) {
		this.dims = dims.clone();
		int n = 1;
		for (int d : dims)
			n *= d;
		data = new double[n];
		Arrays.fill(data, value);
	}

	/**
	 * The array itself, not a copy: writing into it reshapes this matrix.
	 */
	public int[] getDimensions() {
		return dims;
	}

	private int dim(int k) {
		return k < dims.length ? dims[k] : 1;
	}

	// The value at (x, y, z), each index clamped into the matrix, so the border is repeated outside.
	private double at(int x, int y, int z) {
		x = Math.max(0, Math.min(dim(0) - 1, x));
		y = Math.max(0, Math.min(dim(1) - 1, y));
		z = Math.max(0, Math.min(dim(2) - 1, z));
		return data[x + dim(0) * (y + dim(1) * z)];
	}

	public HyperMatrix copy() {
		HyperMatrix out = new HyperMatrix(dims, 0);
		out.data = data.clone();
		return out;
	}

	private HyperMatrix map(DoubleUnaryOperator f) {
		HyperMatrix out = copy();
		for (int i = 0; i < data.length; i++)
			out.data[i] = f.applyAsDouble(data[i]);
		return out;
	}

	/**
	 * Element-wise by flat index only: shapes are not compared, and h needs at least as many
	 * values.
	 */
	public HyperMatrix add(HyperMatrix h) {
		HyperMatrix out = copy();
		for (int i = 0; i < data.length; i++)
			out.data[i] += h.data[i];
		return out;
	}

	public HyperMatrix sub(HyperMatrix h) {
		HyperMatrix out = copy();
		for (int i = 0; i < data.length; i++)
			out.data[i] -= h.data[i];
		return out;
	}

	public HyperMatrix pow(double p) {
		return map(v -> Math.pow(v, p));
	}

	public HyperMatrix div(double d) {
		return map(v -> v / d);
	}

	public HyperMatrix exp() {
		return map(Math::exp);
	}

	/**
	 * Resizes in place by linear interpolation with the corners kept: index i of an axis of n goes
	 * to i * (m - 1) / (n - 1) of the old axis of m. An axis of 1 stays 1.
	 */
	public void imresize(int n0, int n1, int n2) {
		int[] n = { n0, n1, n2 };
		// Afterwards dims always has exactly three entries.
		dims = new int[] { dim(0), dim(1), dim(2) };
		int stride = 1;
		for (int k = 0; k < 3; k++) {
			int m = dims[k];
			// An axis of 1 can't be interpolated and stays 1; an unchanged size is skipped.
			if (m > 1 && n[k] != m) {
				// stride is the product of the lower axes, outer the number of blocks over the
				// higher ones.
				int outer = data.length / (stride * m);
				double[] out = new double[stride * n[k] * outer];
				for (int o = 0; o < outer; o++)
					for (int i = 0; i < n[k]; i++) {
						// Example: m = 31 to n = 11 maps i = 1 to 3.0 and i = 10 to 30.0.
						double p = n[k] > 1 ? i * (m - 1.0) / (n[k] - 1) : 0;
						// Capped at m - 2 so i0 + 1 stays in range; at the last index f becomes 1.
						int i0 = Math.min((int) p, m - 2);
						double f = p - i0;
						for (int s = 0; s < stride; s++)
							out[s + stride * (i + n[k] * o)] = (1 - f) * data[s + stride * (i0 + m * o)]
									+ f * data[s + stride * (i0 + 1 + m * o)];
					}
				data = out;
				dims[k] = n[k];
			}
			// Uses the new size, since data already has it.
			stride *= dims[k];
		}
	}

	/**
	 * The value at each index + shift, interpolated linearly; the border is repeated outside.
	 */
	public HyperMatrix resample(double[] shift) {
		HyperMatrix out = new HyperMatrix(dims, 0);
		int[] i0 = new int[3];
		double[] f = new double[3];
		for (int z = 0; z < dim(2); z++)
			for (int y = 0; y < dim(1); y++)
				for (int x = 0; x < dim(0); x++) {
					int[] index = { x, y, z };
					for (int k = 0; k < 3; k++) {
						double p = index[k] + shift[k];
						// floor, not a cast, so negative positions take the lower neighbour.
						i0[k] = (int) Math.floor(p);
						f[k] = p - i0[k];
					}
					double v = 0;
					// Bit k of c picks the upper neighbour on axis k. Example: a shift of 0.25 on
					// x only gives 0.75 a[x] + 0.25 a[x + 1].
					for (int c = 0; c < 8; c++) {
						double w = 1;
						for (int k = 0; k < 3; k++)
							w *= ((c >> k) & 1) == 0 ? 1 - f[k] : f[k];
						if (w != 0)
							v += w * at(i0[0] + (c & 1), i0[1] + ((c >> 1) & 1), i0[2] + ((c >> 2) & 1));
					}
					out.data[x + dim(0) * (y + dim(1) * z)] = v;
				}
		return out;
	}

	/**
	 * Linear convolution of the same size, with the kernel centred, computed by FFT with zero
	 * padding.
	 */
	public HyperMatrix conv(HyperMatrix kernel) {
		int[] p = new int[3];
		for (int k = 0; k < 3; k++)
			p[k] = fastSize(dim(k) + kernel.dim(k) - 1);
		double[] a = spectrum(p);
		double[] b = kernel.spectrum(p);
		for (int i = 0; i < a.length; i += 2) {
			// Complex product of (re, im) pairs; re is held so the imaginary part still reads the
			// old a[i].
			double re = a[i] * b[i] - a[i + 1] * b[i + 1];
			a[i + 1] = a[i] * b[i + 1] + a[i + 1] * b[i];
			a[i] = re;
		}
		fft(a, p, true);
		HyperMatrix out = new HyperMatrix(dims, 0);
		// Output (x, y, z) is the full result at (x + cx, y + cy, z + cz), which centres an odd
		// kernel. Only real parts are read.
		int cx = kernel.dim(0) / 2, cy = kernel.dim(1) / 2, cz = kernel.dim(2) / 2;
		for (int z = 0; z < dim(2); z++)
			for (int y = 0; y < dim(1); y++)
				for (int x = 0; x < dim(0); x++)
					out.data[x + dim(0) * (y + dim(1) * z)] = a[2 * (x + cx + p[0] * (y + cy + p[1] * (z + cz)))];
		return out;
	}

	// The smallest size from n up whose only prime factors are 2, 3 and 5, where the FFT is fast
	private static int fastSize(int n) {
		// n must be at least 1: 0 divides by 2 forever.
		for (;; n++) {
			int m = n;
			for (int f : new int[] { 2, 3, 5 })
				while (m % f == 0)
					m /= f;
			if (m == 1)
				return n;
		}
	}

	// This matrix padded with zeros to the size p, as interleaved complex values, transformed
	private double[] spectrum(int[] p) {
		double[] c = new double[2 * p[0] * p[1] * p[2]];
		for (int z = 0; z < dim(2); z++)
			for (int y = 0; y < dim(1); y++)
				for (int x = 0; x < dim(0); x++)
					c[2 * (x + p[0] * (y + p[1] * z))] = data[x + dim(0) * (y + dim(1) * z)];
		fft(c, p, false);
		return c;
	}

	// In-place FFT of interleaved complex values of size p, one axis at a time
	private static void fft(double[] c, int[] p, boolean inverse) {
		int stride = 1;
		for (int k = 0; k < 3; k++) {
			int n = p[k];
			if (n > 1) {
				DoubleFFT_1D f = new DoubleFFT_1D(n);
				double[] line = new double[2 * n];
				// c.length / 2 complex values, in lines of n spaced by stride.
				int outer = c.length / (2 * stride * n);
				for (int o = 0; o < outer; o++)
					for (int s = 0; s < stride; s++) {
						int base = s + stride * n * o;
						for (int i = 0; i < n; i++)
							System.arraycopy(c, 2 * (base + stride * i), line, 2 * i, 2);
						// complexInverse with scaling divides by n, so a forward then inverse
						// transform returns the input.
						if (inverse)
							f.complexInverse(line, true);
						else
							f.complexForward(line);
						for (int i = 0; i < n; i++)
							System.arraycopy(line, 2 * i, c, 2 * (base + stride * i), 2);
					}
			}
			stride *= n;
		}
	}

	/**
	 * Keeps each value above threshold that is not smaller than any neighbour within radius on
	 * every axis, and 0 elsewhere.
	 */
	public HyperMatrix localMax(int radius, double threshold) {
		HyperMatrix out = new HyperMatrix(dims, 0);
		int n0 = dim(0), n1 = dim(1), n2 = dim(2);
		for (int z = 0; z < n2; z++)
			for (int y = 0; y < n1; y++)
				next: for (int x = 0; x < n0; x++) {
					double v = data[x + n0 * (y + n1 * z)];
					// Values at or below the threshold are never kept, so 0 in the output means
					// "not a maximum".
					if (v <= threshold)
						continue;
					for (int k = Math.max(0, z - radius); k <= Math.min(n2 - 1, z + radius); k++)
						for (int j = Math.max(0, y - radius); j <= Math.min(n1 - 1, y + radius); j++)
							for (int i = Math.max(0, x - radius); i <= Math.min(n0 - 1, x + radius); i++)
								if (data[i + n0 * (j + n1 * k)] > v)
									continue next;
					out.data[x + n0 * (y + n1 * z)] = v;
				}
		return out;
	}

	/**
	 * A row per non-zero element: its value, then its index on each axis.
	 */
	public DoubleMatrix find() {
		int count = 0;
		for (double v : data)
			if (v != 0)
				count++;
		DoubleMatrix m = new DoubleMatrix(count, dims.length + 1);
		int r = 0;
		for (int i = 0; i < data.length; i++)
			if (data[i] != 0) {
				m.put(r, 0, data[i]);
				int rest = i;
				for (int k = 0; k < dims.length; k++) {
					// Index on axis k by successive division, x first; dims {10, 20} and i = 57
					// give x 7, y 5.
					m.put(r, k + 1, rest % dims[k]);
					rest /= dims[k];
				}
				r++;
			}
		return m;
	}

	/**
	 * One matrix per axis, of dimensions the lengths of lin, with lin[k] laid along axis k.
	 */
	public static HyperMatrix[] meshgrid(DoubleMatrix[] lin) {
		int[] d = new int[lin.length];
		for (int k = 0; k < lin.length; k++)
			d[k] = lin[k].length;
		HyperMatrix[] X = new HyperMatrix[lin.length];
		int stride = 1;
		for (int k = 0; k < lin.length; k++) {
			X[k] = new HyperMatrix(d, 0);
			for (int i = 0; i < X[k].data.length; i++)
				X[k].data[i] = lin[k].get((i / stride) % d[k]);
			stride *= d[k];
		}
		return X;
	}

	/**
	 * The block of size sz (three axes) centred on pos, with the border values repeated outside.
	 */
	public HyperMatrix getPatch(int[] pos, int[] sz) {
		HyperMatrix out = new HyperMatrix(sz, 0);
		for (int z = 0; z < sz[2]; z++)
			for (int y = 0; y < sz[1]; y++)
				for (int x = 0; x < sz[0]; x++)
					out.data[x + sz[0] * (y + sz[1] * z)] = at(pos[0] - sz[0] / 2 + x, pos[1] - sz[1] / 2 + y, pos[2] - sz[2] / 2 + z);
		return out;
	}

	/**
	 * A 32-bit image: axes 0 and 1 are width and height, axis 2 the slices, axis 3 the frames.
	 */
	public static ImagePlus HyperMatrix2ImagePlus(HyperMatrix h) {
		if (h == null)
			return null;
		int nx = h.dim(0), ny = h.dim(1);
		ImageStack stack = new ImageStack(nx, ny);
		// Slices and frames go into one stack, z fastest, as data stores them.
		for (int s = 0; s < h.dim(2) * h.dim(3); s++) {
			float[] pixels = new float[nx * ny];
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = (float) h.data[s * nx * ny + i];
			stack.addSlice(new FloatProcessor(nx, ny, pixels));
		}
		ImagePlus imp = new ImagePlus("", stack);
		// One channel, dim(2) slices, dim(3) frames; their product equals the stack size.
		imp.setDimensions(1, h.dim(2), h.dim(3));
		return imp;
	}

	/**
	 * A matrix of dimensions {width, height, stack size}; null gives null.
	 */
	public static HyperMatrix ImagePlus2HyperMatrix(ImagePlus imp) {
		if (imp == null)
			return null;
		int n = imp.getWidth() * imp.getHeight();
		HyperMatrix h = new HyperMatrix(new int[] { imp.getWidth(), imp.getHeight(), imp.getStackSize() }, 0);
		for (int s = 0; s < imp.getStackSize(); s++) {
			// Stack processors are numbered from 1.
			ImageProcessor ip = imp.getStack().getProcessor(s + 1);
			for (int i = 0; i < n; i++)
				h.data[s * n + i] = ip.getf(i);
		}
		return h;
	}
}
