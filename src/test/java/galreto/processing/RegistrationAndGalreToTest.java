/*
 * Exercises the galreto processing code on synthetic Gaussian beads: sub-pixel registration, the
 * eigen-element decomposition of hand-made patches, HyperMatrix array operations, and the
 * max-intensity projection of a stack saved as TIFF. Each test sets static Params fields before
 * building ScaleSpaceRegistration or GalreTo, and those static values persist across tests in the
 * same JVM.
 */
package galreto.processing;

import static org.junit.Assert.*;

import galreto.Params;
import galreto.data.HyperMatrix;
import galreto.project.Project;
import galreto.stack.Patch;
import galreto.stack.ZStack;

import ij.IJ;
import ij.ImagePlus;

import java.io.File;
import java.util.Random;

import org.jblas.DoubleMatrix;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RegistrationAndGalreToTest {
	/**
	 * JUnit gives each test a fresh directory for the TIFFs it writes and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// A Gaussian bead of sigma s centred on (cx, cy, cz) in a matrix of the given size
	static HyperMatrix bead(int[] size, double cx, double cy, double cz, double s) {
		HyperMatrix h = new HyperMatrix(size, 0);
		// x varies fastest: data[x + w*(y + h*z)], so (6,4,0) in an 11x11x1 matrix is index
		// 6+11*4=50; the peak value is 1, not normalised.
		for (int z = 0; z < size[2]; z++)
			for (int y = 0; y < size[1]; y++)
				for (int x = 0; x < size[0]; x++)
					h.data[x + size[0] * (y + size[1] * z)] = Math.exp(-((x - cx) * (x - cx) + (y - cy) * (y - cy) + (z - cz) * (z - cz)) / (2 * s * s));
		return h;
	}

	@Test
	public void registrationFindsTheSubPixelShiftOfABead() {
		// Params must be set before the registration is built; sr=4 makes the accepted error 1/4
		// pixel.
		Params.psf_visible_width = new int[] { 7, 7, 1 };
		Params.dim = 2;
		Params.factorDiamBack = 1.5;
		Params.sr = 4;
		Params.nbGauss = 5;
		ScaleSpaceRegistration reg = new ScaleSpaceRegistration();
		// The shift is measured from the centre 5: a bead at x=6.25 gives 1.25 and one at y=4.25
		// gives -0.75.
		double[] shift = reg.process(bead(new int[] { 11, 11, 1 }, 5 + 1.25, 5 - 0.75, 0, 1.3));
		assertEquals(1.25, shift[0], 1.0 / Params.sr);
		assertEquals(-0.75, shift[1], 1.0 / Params.sr);
		// With dim 2 the z shift must be exactly zero.
		assertEquals(0, shift[2], 0);

		// factorDiamBack and nbGauss keep their 2D values; in the 9x9x9 volume the centre is 4, so
		// a bead at (3.5,4,5) gives (-0.5,0,1) within 1/2.
		Params.psf_visible_width = new int[] { 5, 5, 5 };
		Params.dim = 3;
		Params.sr = 2;
		reg = new ScaleSpaceRegistration();
		shift = reg.process(bead(new int[] { 9, 9, 9 }, 4 - 0.5, 4, 4 + 1, 1.2));
		assertArrayEquals(new double[] { -0.5, 0, 1 }, shift, 1.0 / Params.sr);
	}

	@Test
	public void galreToGivesOrthonormalElementsAndTheOddPatchTheLargestDistance() {
		Params.dim = 2;
		Params.nbElements = 2;
		// A blank image is saved only so Project has a stack to hold the patches filled in below.
		File file = new File(tmp.getRoot(), "s.tif");
		IJ.saveAsTiff(IJ.createImage("s", "32-bit black", 20, 20, 1), file.getPath());
		Project project = new Project(tmp.getRoot().getPath());
		project.addEntry(file.getPath());
		ZStack stack = project.get(0);
		Random random = new Random(1);
		int[] size = { 9, 9, 1 };
		// Seven patches share the centred bead scaled by 1, 1/2 or 1/3; patch 5 becomes two corner
		// beads; the seeded noise keeps the result repeatable.
		for (int i = 0; i < 8; i++) {
			Patch p = new Patch(stack, i, 0, 0, 0);
			p.glob_id = i;
			p.data = bead(size, 4, 4, 0, 1.5).div(1 + i % 3);
			if (i == 5)
				p.data = bead(size, 1, 7, 0, 1).add(bead(size, 7, 1, 0, 1));
			for (int k = 0; k < p.data.data.length; k++)
				p.data.data[k] += 0.01 * random.nextGaussian();
			stack.patches.add(p);
		}
		for (String norm : new String[] { "l1", "l2" }) {
			Params.normalize = norm;
			GalreTo g = new GalreTo(project);
			assertArrayEquals(new int[] { 9, 9, 2 }, g.eigenElements.getDimensions());
			DoubleMatrix E = new DoubleMatrix(81, 2, g.eigenElements.data);
			// 81 is the 9x9 pixel count; E'E equal to the identity means the two columns are
			// orthonormal.
			assertTrue(E.transpose().mmul(E).sub(DoubleMatrix.eye(2)).normmax() < 1e-9);
			DoubleMatrix shape = new DoubleMatrix(bead(size, 4, 4, 0, 1.5).data);
			// The column has unit length, so this ratio is the cosine with the shared shape.
			assertEquals(1, E.getColumn(0).dot(shape) / shape.norm2(), 0.01);
			HyperMatrix proj = g.projPatch(stack.patches.get(0));
			assertArrayEquals(size, proj.getDimensions());
			// Index 40 is the centre pixel 4+9*4, which two elements must reproduce.
			assertEquals(stack.patches.get(0).data.data[40], proj.data[40], 0.01);
			// With the shared shape alone, the odd patch lies farthest from its projection
			Params.nbElements = 1;
			// The instance is discarded; building it rewrites dist and ztest_value on each patch,
			// and nbElements returns to 2 for the next norm.
			new GalreTo(project);
			Params.nbElements = 2;
			for (Patch p : stack.patches) {
				assertTrue(p.id == 5 || p.dist < stack.patches.get(5).dist);
				assertTrue(p.id == 5 || p.ztest_value < stack.patches.get(5).ztest_value);
			}
		}
		// A patch made not valid is left out of the elements
		stack.patches.get(5).select = false;
		// Asking for 8 elements with 7 selected patches yields 7.
		Params.nbElements = 8;
		assertEquals(7, new GalreTo(project).eigenElements.getDimensions()[2]);
	}

	@Test
	public void hyperMatrixRules() {
		// conv: the same-size linear convolution, kernel centred
		HyperMatrix im = new HyperMatrix(new int[] { 6, 5, 1 }, 0);
		im.data[2 + 6 * 3] = 1;
		im.data[5] = 2;
		HyperMatrix k = new HyperMatrix(new int[] { 3, 3 }, 0);
		k.data[0] = 1;
		k.data[5] = 3;
		HyperMatrix c = im.conv(k);
		for (int y = 0; y < 5; y++)
			for (int x = 0; x < 6; x++) {
				double v = 0;
				for (int j = 0; j < 3; j++)
					for (int i = 0; i < 3; i++) {
						// Reference: out(x,y) = sum im(x+1-i, y+1-j)*k(i,j), zero outside the
						// image.
						int xs = x + 1 - i, ys = y + 1 - j;
						if (xs >= 0 && xs < 6 && ys >= 0 && ys < 5)
							v += im.data[xs + 6 * ys] * k.data[i + 3 * j];
					}
				assertEquals(v, c.data[x + 6 * y], 1e-9);
			}
		// imresize keeps the corners and interpolates linearly; an axis of 1 stays 1
		HyperMatrix r = new HyperMatrix(new int[] { 3, 2, 1 }, 0);
		r.data = new double[] { 0, 2, 4, 10, 12, 14 };
		r.imresize(5, 3, 4);
		assertArrayEquals(new int[] { 5, 3, 1 }, r.getDimensions());
		// Row 0 {0,2,4} becomes 0..4 and the middle row averages rows 0 and 1, giving 5..9.
		assertArrayEquals(new double[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 }, r.data, 1e-12);
		// localMax keeps the largest within the radius, above the threshold; find lists them
		HyperMatrix m = new HyperMatrix(new int[] { 7, 1, 1 }, 0);
		m.data = new double[] { 5, 1, 4, 3, 6, 0.5, 0.2 };
		// Rows are value, x, y, z; 3 loses to its neighbour 6, and 0.5 and 0.2 are not at or above
		// the threshold.
		DoubleMatrix found = m.localMax(1, 1).find();
		assertEquals(new DoubleMatrix(new double[][] { { 5, 0, 0, 0 }, { 4, 2, 0, 0 }, { 6, 4, 0, 0 } }), found);
		// With radius 2, the 4 at x=2 is within reach of the 5 at x=0.
		assertEquals(2, m.localMax(2, 1).find().rows);
		// getPatch repeats the border; resample interpolates at index + shift
		HyperMatrix p = r.getPatch(new int[] { 0, 2, 0 }, new int[] { 3, 3, 1 });
		assertArrayEquals(new double[] { 5, 5, 6, 10, 10, 11, 10, 10, 11 }, p.data, 0);
		// The last column stays 4, 9 and 14 because x=4.5 lies past the edge.
		assertArrayEquals(new double[] { 0.5, 1.5, 2.5, 3.5, 4, 5.5, 6.5, 7.5, 8.5, 9, 10.5, 11.5, 12.5, 13.5, 14 },
				r.resample(new double[] { 0.5, 0, 0 }).data, 1e-12);
		// meshgrid lays lin[k] along axis k; the ImagePlus round trip keeps slices and values
		HyperMatrix[] X = HyperMatrix.meshgrid(new DoubleMatrix[] { new DoubleMatrix(new double[] { 1, 2 }), new DoubleMatrix(new double[] { 7, 8, 9 }) });
		assertArrayEquals(new double[] { 1, 2, 1, 2, 1, 2 }, X[0].data, 0);
		assertArrayEquals(new double[] { 7, 7, 8, 8, 9, 9 }, X[1].data, 0);
		HyperMatrix h = bead(new int[] { 4, 3, 2 }, 1, 1, 1, 1);
		// 32-bit ImageJ images store floats, hence the 1e-6 tolerance.
		ImagePlus imp = HyperMatrix.HyperMatrix2ImagePlus(h);
		assertEquals(2, imp.getNSlices());
		assertArrayEquals(h.data, HyperMatrix.ImagePlus2HyperMatrix(imp).data, 1e-6);
	}

	@Test
	public void mipKeepsTheLargestValueOverTheSlices() {
		ImagePlus imp = IJ.createImage("z", "32-bit black", 4, 4, 3);
		imp.getStack().getProcessor(1).putPixelValue(1, 1, 5);
		imp.getStack().getProcessor(3).putPixelValue(2, 2, 7);
		// Slice 2 puts 2 at (1,1), below slice 1's 5, so the projection must keep 5.
		imp.getStack().getProcessor(2).putPixelValue(1, 1, 2);
		File file = new File(tmp.getRoot(), "z.tif");
		IJ.saveAsTiff(imp, file.getPath());
		ImagePlus mip = new ZStack(0, "z.tif", file.getPath()).getMIP();
		assertEquals(5, mip.getProcessor().getPixelValue(1, 1), 0);
		assertEquals(7, mip.getProcessor().getPixelValue(2, 2), 0);
	}
}
