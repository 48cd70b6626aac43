package galreto.processing;

import static org.junit.Assert.*;

import galreto.GalreToPlugIn;
import galreto.MainWindowTest;
import galreto.Params;
import galreto.data.HyperMatrix;
import galreto.gui.SpinnerInfoRangeInteger;
import galreto.project.MainDialog;
import galreto.project.Project;
import galreto.stack.Patch;
import galreto.stack.ZStack;

import ij.IJ;
import ij.ImagePlus;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Process then Save, through the main window, and the rules of detection and preprocessing.
 */
public class ProcessTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Gaussian beads of sigma 1.2 at (x, y, z) on a sloping background, 32-bit
	static ImagePlus beads(int w, int h, int d, double[][] centres) {
		ImagePlus imp = IJ.createImage("beads", "32-bit black", w, h, d);
		for (int z = 0; z < d; z++)
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					double v = 100 + 0.5 * x + 0.3 * y;
					for (double[] c : centres)
						v += 1000 * Math.exp(-((x - c[0]) * (x - c[0]) + (y - c[1]) * (y - c[1]) + (z - c[2]) * (z - c[2])) / (2 * 1.2 * 1.2));
					imp.getStack().getProcessor(z + 1).putPixelValue(x, y, v);
				}
		return imp;
	}

	static String save(ImagePlus imp, File dir, String name) {
		String path = new File(dir, name).getPath();
		IJ.saveAsTiff(imp, path);
		return path;
	}

	// Each centre is found within a pixel, and nothing else
	static void assertFound(double[][] centres, List<Patch> patches) {
		assertEquals(centres.length, patches.size());
		for (double[] c : centres) {
			boolean found = false;
			for (Patch p : patches)
				found |= Math.abs(p.xp + p.x - c[0]) < 1 && Math.abs(p.yp + p.y - c[1]) < 1 && Math.abs(p.zp + p.z - c[2]) < 1;
			assertTrue("bead at " + c[0] + ", " + c[1], found);
		}
	}

	@Test
	public void processFindsTheBeadsThenSaveExportsThem() throws Exception {
		for (Window w : Window.getWindows())
			w.dispose();
		new GalreToPlugIn().run("");
		MainDialog main = null;
		for (Window w : Window.getWindows())
			if (w instanceof MainDialog && w.isShowing())
				main = (MainDialog) w;
		Field field = MainDialog.class.getDeclaredField("project");
		field.setAccessible(true);
		Project project = (Project) field.get(main);
		// The first three properties are the PSF widths on x, y and z.
		List<JSpinner> properties = MainWindowTest.find(main.pnProcessing, JSpinner.class);
		((SpinnerInfoRangeInteger) properties.get(0)).set(9);
		((SpinnerInfoRangeInteger) properties.get(1)).set(9);
		((SpinnerInfoRangeInteger) properties.get(2)).set(7);

		// 2D: a bead too near the border is left out
		double[][] centres = { { 20.3, 15.6, 0 }, { 50.7, 22.2, 0 }, { 33.4, 45.5, 0 } };
		// The fourth bead, at x 2, lies within half the 9-pixel width of the border, so it is left
		// out.
		ImagePlus imp = beads(70, 60, 1, new double[][] { centres[0], centres[1], centres[2], { 2, 30, 0 } });
		project.addEntry(save(imp, tmp.getRoot(), "b2d.tif"));
		// run is called on the test thread, so Process has finished before the asserts.
		main.pnProcessing.run();
		assertEquals(2, Params.dim);
		assertFound(centres, project.get(0).patches);
		assertTrue(new String(Files.readAllBytes(new File(project.pathUtils + "LogC.txt").toPath())).endsWith("3 beads found\nend\n"));
		assertTrue(MainWindowTest.logText(main).contains("3 beads found"));
		assertEquals(3, main.pnProcessing.table.getRowCount());
		// The third dimension is 3 with three valid patches and falls to 2 below once one is
		// unselected.
		assertEquals(3, project.eigen.eigenElements.getDimensions()[2]);

		// A patch made not valid: the next Process keeps the patches and leaves it out of GalreTo
		Patch first = project.get(0).patches.get(0);
		first.select = false;
		main.pnProcessing.run();
		// The same object shows that detection was not run again.
		assertSame(first, project.get(0).patches.get(0));
		assertEquals(2, project.eigen.eigenElements.getDimensions()[2]);

		// Save writes the project, the table and the patches
		File out = new File(tmp.getRoot(), "saved");
		MainDialog dialog = main;
		// Save opens a modal chooser. It is clicked later on the event thread, and the test polls
		// for the chooser.
		SwingUtilities.invokeLater(() -> dialog.toolbar.bnSave.doClick());
		JFileChooser chooser = null;
		while (chooser == null) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w.isShowing() && !MainWindowTest.find(w, JFileChooser.class).isEmpty())
					chooser = MainWindowTest.find(w, JFileChooser.class).get(0);
		}
		JFileChooser c = chooser;
		SwingUtilities.invokeAndWait(() -> {
			c.setSelectedFile(out);
			c.approveSelection();
		});
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(4, Files.readAllLines(new File(out, "patchesTable.csv").toPath()).size());
		assertTrue(new String(Files.readAllBytes(new File(out, "project.txt").toPath())).contains("b2d.tif"));
		for (String name : new String[] { "RawPatches", "ProcessedPatches", "BackgroundPatches", "ProjectedPatches" }) {
			ImagePlus patches = IJ.openImage(new File(out, name + ".tif").getPath());
			assertEquals(9, patches.getWidth());
			// Each patch image is 9 pixels wide, the PSF width on x, with one frame per patch, the
			// unselected one included.
			assertEquals(3, patches.getNFrames());
		}
		// The stack holds 2 slices, matching the 2 elements of the last Process.
		assertEquals(2, IJ.openImage(new File(out, "GalreTo.tif").getPath()).getStackSize());

		// 3D: detection on the MIP, z from the brightest slice and the registration
		project.remove(project.get(0));
		double[][] centres3D = { { 15.3, 14.6, 8.4 }, { 32.7, 30.2, 10.6 } };
		project.addEntry(save(beads(48, 44, 20, centres3D), tmp.getRoot(), "b3d.tif"));
		main.pnProcessing.run();
		assertEquals(3, Params.dim);
		assertFound(centres3D, project.get(0).patches);
		// The dimensions are the widths 9, 9 and 7, then 2 elements for the 2 beads.
		assertArrayEquals(new int[] { 9, 9, 7, 2 }, project.eigen.eigenElements.getDimensions());
		main.dispose();
	}

	@Test
	public void backgroundDetectionAndPreprocessingRules() throws Exception {
		// Params is set directly, since the functions called below read it.
		Params.psf_visible_width = new int[] { 9, 9, 1 };
		Params.dim = 2;
		Params.threshold = 0.1;
		// The global background of a smooth slope is removed
		HyperMatrix slope = HyperMatrix.ImagePlus2HyperMatrix(beads(60, 40, 1, new double[0][]));
		for (int i = 0; i < slope.data.length; i++)
			slope.data[i] += 1e-3 * (i % 60) * (i % 60);
		for (double v : Detection.removeBackground(slope).data)
			assertEquals(0, v, 0.5);

		// Local maxima above the threshold, inside the image and where the mask is not 0
		ZStack stack = new ZStack(0, "s.tif", save(beads(40, 30, 1, new double[0][]), tmp.getRoot(), "s.tif"));
		HyperMatrix response = new HyperMatrix(new int[] { 40, 30, 1 }, 0);
		// The threshold is 0.1 × 10 = 1. (2, 15) is too near the border, (30, 20) at 0.5 is below
		// 1, and (12, 22) is masked, which leaves two beads.
		int[][] peaks = { { 10, 10 }, { 25, 12 }, { 2, 15 }, { 30, 20 }, { 12, 22 } };
		double[] values = { 10, 8, 9, 0.5, 7 };
		for (int i = 0; i < peaks.length; i++)
			response.data[peaks[i][0] + 40 * peaks[i][1]] = values[i];
		ImagePlus mask = IJ.createImage("mask", "8-bit white", 40, 30, 1);
		mask.getProcessor().putPixelValue(12, 22, 0);
		Detection.findBeads(stack, stack.getHyperMatrix(), response, mask);
		assertEquals(2, stack.patches.size());
		assertEquals(10, stack.patches.get(0).xp);
		assertEquals(25, stack.patches.get(1).xp);
		// ids count only the beads that were kept, so the second bead found has id 1.
		assertEquals(1, stack.patches.get(1).id);

		// Preprocessing: background is the median of the enlarged patch, and the shift is the bead's offset
		Params.factorDiamBack = 2;
		Params.sr = 4;
		ZStack one = new ZStack(1, "p.tif", save(beads(40, 30, 1, new double[][] { { 20.5, 15.25, 0 } }), tmp.getRoot(), "p.tif"));
		// The patch is centred at (20, 15), while the bead lies at (20.5, 15.25).
		one.patches.add(new Patch(one, 0, 20, 15, 0));
		Detection.preprocess(one, new ScaleSpaceRegistration());
		Patch p = one.patches.get(0);
		assertEquals(0.5, p.x, 0.25);
		assertEquals(0.25, p.y, 0.25);
		HyperMatrix im = one.getHyperMatrix();
		// (16, 11) is the centre minus 4 on both axes, the first pixel of the 9x9 patch.
		double corner = im.data[16 + 40 * 11];
		// The background is about the slope at the centre: 100 + 10 + 4.5 = 114.5.
		assertEquals(corner - (100 + 0.5 * 20 + 0.3 * 15), p.data.data[0], 1.5);
		// (20, 15) and (21, 15) are equally far from the bead, and the slope makes (21, 15)
		// brighter by 0.5.
		assertEquals(im.data[21 + 40 * 15], p.max, 1e-3);
		// The registered patch has its bead on the centre: even on both sides of it on x
		assertTrue(Math.abs(p.data.data[3 + 9 * 4] - p.data.data[5 + 9 * 4]) > 100);
		assertEquals(p.data_register.data[3 + 9 * 4], p.data_register.data[5 + 9 * 4], 5);
	}
}
