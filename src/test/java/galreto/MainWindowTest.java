/*
 * GUI tests that drive the real main window through its own components. Before each test every
 * window is disposed, the plug-in started, the showing MainDialog found, and its private project
 * read by reflection; the dialog is disposed after each test. find and button locate components by
 * type or text, and flush waits for queued event-thread tasks. The tests cover drop and remove,
 * settings reaching Params, the viewer and mask dialog, closing, and the log pane.
 */
package galreto;

import static org.junit.Assert.*;

import galreto.display.Display;
import galreto.gui.ButtonIcon;
import galreto.gui.SpinnerInfoRangeDouble;
import galreto.gui.SpinnerInfoRangeInteger;
import galreto.project.DragAndDropPanel;
import galreto.project.MainDialog;
import galreto.project.Project;
import galreto.stack.Patch;
import galreto.stack.StackCanvas;

import ij.IJ;
import ij.ImagePlus;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler.TransferSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the main window, run as a user runs them (needs a display: xvfb-run).
 */
public class MainWindowTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private MainDialog main;
	private Project project;

	@Before
	public void open() throws Exception {
		// Leaves only windows opened by this test, so the search below finds the fresh dialog.
		for (Window w : Window.getWindows())
			w.dispose();
		new GalreToPlugIn().run("");
		for (Window w : Window.getWindows())
			if (w instanceof MainDialog && w.isShowing())
				main = (MainDialog) w;
		// Reflection, because the field is private.
		Field field = MainDialog.class.getDeclaredField("project");
		field.setAccessible(true);
		project = (Project) field.get(main);
	}

	@After
	public void close() {
		main.dispose();
	}

	static File image(File dir, String name, int slices) {
		// A 40x30 ramp; with 5 slices the table shows "40x30x5 (1, 1)".
		ImagePlus imp = IJ.createImage(name, "32-bit ramp", 40, 30, slices);
		IJ.saveAsTiff(imp, new File(dir, name).getPath());
		return new File(dir, name);
	}

	/**
	 * Depth-first over every descendant, not c itself, in component order; callers rely on that
	 * order with get(0) and get(1).
	 */
	public static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	private static AbstractButton button(Container c, String text) {
		for (AbstractButton b : find(c, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		return null;
	}

	private static void flush() throws Exception {
		// An empty task that returns once every event queued before it has run.
		SwingUtilities.invokeAndWait(() -> {});
	}

	@Test
	public void dropAddsFilesAndFoldersAndRemoveEmptiesTheTable() throws Exception {
		File folder = tmp.newFolder("stacks");
		image(folder, "a.tif", 1);
		image(folder, "b.tif", 5);
		File noImage = tmp.newFile("notes.bin");
		// Three bytes that are no image, so this file becomes an "Invalid" row.
		java.nio.file.Files.write(noImage.toPath(), new byte[] { 1, 2, 3 });
		DragAndDropPanel drop = find(main.getContentPane(), DragAndDropPanel.class).get(0);
		assertTrue(drop.isShowing());
		Transferable files = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
			public boolean isDataFlavorSupported(DataFlavor f) { return f.equals(DataFlavor.javaFileListFlavor); }
			// A folder and a file dropped together: the folder gives a.tif and b.tif in sorted
			// order, then notes.bin, three rows in all.
			public Object getTransferData(DataFlavor f) { return Arrays.asList(folder, noImage); }
		};
		assertTrue(drop.getTransferHandler().importData(new TransferSupport(drop, files)));
		assertEquals(3, main.table.getRowCount());
		assertEquals("40x30x5 (1, 1)", main.table.getValueAt(1, 1));
		assertEquals("Invalid", main.table.getValueAt(2, 1));
		// Once the project has stacks, the table replaces the drop card.
		assertFalse(drop.isShowing());
		assertTrue(main.table.isShowing());

		main.table.setRowSelectionInterval(0, 1);
		// Removes rows 0 and 1, so notes.bin moves to row 0.
		main.bnRemove.doClick();
		assertEquals("notes.bin", main.table.getValueAt(0, 0));
		main.table.setRowSelectionInterval(0, 0);
		main.bnRemove.doClick();
		assertEquals(0, project.size());
		// An empty project brings the drop card back.
		assertTrue(drop.isShowing());
	}

	@Test
	public void settingsReachParamsAndClosingAsksForANewDetection() throws Exception {
		main.toolbar.bnSetting.doClick();
		JDialog settings = main.settingsDialog;
		assertTrue(settings.isShowing());
		List<JSpinner> spinners = find(settings.getContentPane(), JSpinner.class);
		// In the dialog's spinner order, matching the Params asserted below, from nthin to
		// nbGauss; integer spinners get only whole values, so the cast loses nothing.
		double[] values = { 25, 3, 0.7, 2.5, 6, 4, 2.5, 3, 7 };
		for (int i = 0; i < values.length; i++) {
			if (spinners.get(i) instanceof SpinnerInfoRangeInteger)
				((SpinnerInfoRangeInteger) spinners.get(i)).set((int) values[i]);
			else
				((SpinnerInfoRangeDouble) spinners.get(i)).set(values[i]);
		}
		// Params changes as soon as a spinner is set, before the dialog closes.
		assertEquals(25, Params.nthin);
		assertEquals(3, Params.scaleBack);
		assertEquals(0.7, Params.smin, 0);
		assertEquals(2.5, Params.smax, 0);
		assertEquals(6, Params.Nscale);
		assertEquals(4, Params.NbasisVectSIFT);
		assertEquals(2.5, Params.factorDiamBack, 0);
		assertEquals(3, Params.sr);
		assertEquals(7, Params.nbGauss);
		// Set true first so that closing can be seen to clear it.
		project.isPreprocessed = true;
		button(settings.getContentPane(), "Close").doClick();
		flush();
		assertFalse(project.isPreprocessed);
	}

	@Test
	public void showOpensTheViewerWhoseDisplayControlsRepaintAndMaskCanBeUnselected() throws Exception {
		project.addEntry(image(tmp.getRoot(), "z.tif", 4).getPath());
		main.update();
		main.table.setRowSelectionInterval(0, 0);
		main.table.itemShow.doClick();
		ImagePlus imp = project.listOfOpenImages.get(0);
		assertTrue(imp.getCanvas() instanceof StackCanvas);
		// A shift-click toggles the patch under the cursor, a plain click does not
		StackCanvas canvas = (StackCanvas) imp.getCanvas();
		// A patch at pixel (20, 15) of stack 0, the target of the clicks below.
		Patch patch = new Patch(project.get(0), 0, 20, 15, 0);
		project.get(0).patches.add(patch);
		// Shift with button 1 at the screen position of pixel (20, 15) turns select from true to
		// false.
		canvas.mousePressed(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, InputEvent.SHIFT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK,
				canvas.screenX(20), canvas.screenY(15), 1, false, MouseEvent.BUTTON1));
		assertFalse(patch.select);
		// A plain click must leave select unchanged.
		canvas.mousePressed(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
				canvas.screenX(20), canvas.screenY(15), 1, false, MouseEvent.BUTTON1));
		assertFalse(patch.select);
		main.table.setRowSelectionInterval(0, 0);

		// The first icon button of the viewer window opens the "Display controls" dialog.
		find(imp.getWindow(), ButtonIcon.class).get(0).doClick();
		JDialog display = null;
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && "Display controls".equals(((JDialog) w).getTitle()))
				display = (JDialog) w;
		button(display.getContentPane(), "Rings").doClick();
		assertTrue(Display.ring.show);

		project.get(0).setMaskFilename("mask.tif");
		// Rewrites the mask cell in place, without rebuilding the rows.
		main.changeValues();
		assertEquals("mask.tif", main.table.getValueAt(0, 3));
		// The mask dialog is modal and would block this thread, so the click is queued and the
		// test polls every 50 ms for a showing dialog titled "Mask of".
		SwingUtilities.invokeLater(() -> main.table.itemMask.doClick());
		JDialog mask = null;
		while (mask == null) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().startsWith("Mask of"))
					mask = (JDialog) w;
		}
		JDialog dialog = mask;
		// Run on the event thread; closing the modal dialog returns to actionPerformed, whose
		// changeValues empties the mask cell.
		SwingUtilities.invokeAndWait(() -> {
			button(dialog.getContentPane(), "Unselect a mask").doClick();
			button(dialog.getContentPane(), "Close").doClick();
		});
		flush();
		assertEquals("", main.table.getValueAt(0, 3));

		// Closing the main window must close the viewer's image and empty the list of open images.
		main.dispatchEvent(new java.awt.event.WindowEvent(main, java.awt.event.WindowEvent.WINDOW_CLOSING));
		assertNull(imp.getWindow());
		assertTrue(project.listOfOpenImages.isEmpty());
	}

	@Test
	public void logMessagesAppearInTheLogPane() throws Exception {
		Log.write("hello beads");
		assertTrue(logText(main).contains("hello beads"));
		// Each line of LogC.txt is forwarded once, however many ticks read it
		LogScheduler task = new LogScheduler(Log.info, null, project);
		java.nio.file.Files.write(new File(project.pathUtils + "LogC.txt").toPath(), "1 first bead\n2 second bead\n".getBytes());
		task.run();
		task.run();
		String text = logText(main);
		assertTrue(text.contains("second bead"));
		// Equal first and last index means "first bead" appears exactly once.
		assertEquals(text.indexOf("first bead"), text.lastIndexOf("first bead"));
	}

	public static String logText(MainDialog main) throws Exception {
		flush();
		// The second scroll pane of the processing panel holds the log pane, the first the patch
		// table.
		JScrollPane pane = find(main.pnProcessing, JScrollPane.class).get(1);
		javax.swing.text.Document doc = ((javax.swing.JEditorPane) pane.getViewport().getView()).getDocument();
		return doc.getText(0, doc.getLength());
	}
}
