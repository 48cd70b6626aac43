/*
 * Builds the processing tab: five spinners that write into the static Params fields, a Process
 * button, a table of every patch in the project, and an HTML log pane that Log is pointed at.
 * Process starts a background thread that runs run(). Unless the project is already preprocessed,
 * run() chooses 2D or 3D, runs detection, preprocesses each selected stack and numbers the patches
 * across the project; it then always rebuilds the GalreTo on the project. Changing any spinner
 * except the element count clears project.isPreprocessed, so the next Process detects again. After
 * a run, the main dialog's update is queued on the event thread.
 */
package galreto.processing;

import bilib.commons.components.GridPanel;
import bilib.commons.components.HTMLPane;

import galreto.Log;
import galreto.Params;
import galreto.gui.SpinnerInfoRangeDouble;
import galreto.gui.SpinnerInfoRangeInteger;
import galreto.project.MainDialog;
import galreto.project.Project;
import galreto.stack.Patch;
import galreto.stack.ZStack;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

/**
 * Contains the Properties, the button Process, the table of the patches and the log pane.
 */
public class ProcessingPanel extends JPanel implements ActionListener, ChangeListener, Runnable {
	private static final String url = "http://lab.example/";
	private Project project;
	private MainDialog main;
	/**
	 * Starts from the current Params value and steps by 2, so an odd start stays odd within 3 to
	 * 101; z allows 1 for 2D stacks.
	 */
	private SpinnerInfoRangeInteger spnWidthX = new SpinnerInfoRangeInteger(Params.psf_visible_width[0], 3, 101, 2, "Visible width of the PSF on x, in pixels (odd).", url);
	private SpinnerInfoRangeInteger spnWidthY = new SpinnerInfoRangeInteger(Params.psf_visible_width[1], 3, 101, 2, "Visible width of the PSF on y, in pixels (odd).", url);
	private SpinnerInfoRangeInteger spnWidthZ = new SpinnerInfoRangeInteger(Params.psf_visible_width[2], 1, 101, 2, "Visible width of the PSF on z, in slices (odd); 1 for 2D images.", url);
	private SpinnerInfoRangeDouble spnThreshold = new SpinnerInfoRangeDouble(Params.threshold, 0, 1, 0.01, "Detection threshold, relative to the largest detection response.", url);
	private SpinnerInfoRangeInteger spnElements = new SpinnerInfoRangeInteger(Params.nbElements, 1, 1000, 1, "Number of GalreTo elements.", url);
	public JButton bnProcess = new JButton("Process");
	public PatchTable table = new PatchTable();
	private HTMLPane info = new HTMLPane(400, 150);

	public ProcessingPanel(Project project, MainDialog main) {
		super(new BorderLayout());
		this.project = project;
		this.main = main;
		// The three arrays are parallel: grid row i + 1 gets label, spinner and info of index i,
		// so their orders must match.
		String[] names = { "PSF visible width x", "PSF visible width y", "PSF visible width z", "Detection threshold", "GalreTo elements" };
		JSpinner[] spinners = { spnWidthX, spnWidthY, spnWidthZ, spnThreshold, spnElements };
		JComponent[] infos = { spnWidthX.info, spnWidthY.info, spnWidthZ.info, spnThreshold.info, spnElements.info };
		GridPanel pn = new GridPanel(true, 3);
		pn.place(0, 0, 3, 1, "<html><b>Properties</b></html>");
		for (int i = 0; i < names.length; i++) {
			pn.place(i + 1, 0, names[i]);
			pn.place(i + 1, 1, spinners[i]);
			pn.place(i + 1, 2, infos[i]);
			spinners[i].addChangeListener(this);
		}
		// Below the last spinner row, spanning all three columns like the title in row 0.
		pn.place(names.length + 1, 0, 3, 1, bnProcess);
		bnProcess.addActionListener(this);

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), info.getPane());
		// The table above gets 60% of any extra height, the log pane below gets the rest.
		split.setResizeWeight(0.6);
		add(pn, BorderLayout.NORTH);
		add(split, BorderLayout.CENTER);
		// From here on, Log writes into this pane.
		Log.init(info);
	}

	/**
	 * A change of the PSF width or of the threshold asks for a new detection.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		// Only the element count leaves the detected patches valid; widths and threshold change
		// what detection finds.
		if (e.getSource() != spnElements)
			project.isPreprocessed = false;
		updateParams();
	}

	/**
	 * Copies all five spinners into Params; if a get throws, earlier fields are already written,
	 * later ones keep their old values, and only "Wrong format" is logged.
	 */
	private void updateParams() {
		try {
			Params.psf_visible_width[0] = spnWidthX.get();
			Params.psf_visible_width[1] = spnWidthY.get();
			Params.psf_visible_width[2] = spnWidthZ.get();
			Params.threshold = spnThreshold.get();
			Params.nbElements = spnElements.get();
		} catch (Exception ex) {
			Log.write("Wrong format");
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Each click starts a new thread running run(), so the long processing does not block the
		// event thread.
		new Thread(this).start();
	}

	/**
	 * Process
	 */
	@Override
	public void run() {
		// The catch below swallows any exception, so the button is always re-enabled and "Done"
		// always logged.
		bnProcess.setEnabled(false);
		try {
			// Reads the spinners again so Params matches the panel even if no change event fired.
			updateParams();
			if (!project.isPreprocessed) {
				// Three as soon as one selected, valid stack has more than one slice: selected
				// 40x30x1 and 40x30x5 stacks give 3; only single-slice stacks give 2, which forces
				// the z width to 1.
				Params.dim = 2;
				for (ZStack stack : project)
					if (stack.isSelected() && !stack.dim.equals("Invalid") && stack.getDimensions()[2] > 1)
						Params.dim = 3;
				if (Params.dim == 2)
					Params.psf_visible_width[2] = 1;
				Log.writeTitle("Detection");
				// Forwards the lines detection writes to LogC.txt into the log pane until stopped
				// below.
				Log.startProgressMessageFromC();
				Detection.detect(project);
				// One more poll, so that the last line of LogC.txt reaches the log pane
				Thread.sleep(600);
				Log.stopProgressMessageFromC();
				Log.writeTitle("Preprocessing");
				ScaleSpaceRegistration registration = new ScaleSpaceRegistration();
				// Numbers patches consecutively over the selected stacks in project order: stacks
				// with 3 and 2 patches get 0, 1, 2 then 3, 4.
				int glob_id = 0;
				for (ZStack stack : project)
					if (stack.isSelected()) {
						Log.progress("Preprocessing " + stack.getName(), 50);
						Detection.preprocess(stack, registration);
						for (Patch patch : stack.patches)
							patch.glob_id = glob_id++;
					}
				Log.writeList1(glob_id + " patches");
				// Set only after every stack was preprocessed; an exception before this leaves it
				// false, so the next Process starts from detection again.
				project.isPreprocessed = true;
			}
			Log.progress("GalreTo", 90);
			// Rebuilt on every Process, also when preprocessing is skipped.
			project.eigen = new GalreTo(project);
			Log.write("GalreTo computed");
		} catch (Exception ex) {
			Log.writeException(ex);
		}
		Log.progress("Done", 100);
		bnProcess.setEnabled(true);
		SwingUtilities.invokeLater(main::update);
	}

	public void update() {
		table.update(project);
	}

	/**
	 * A row per patch, in glob_id order.
	 */
	public static class PatchTable extends JTable {
		/**
		 * Read-only; X, Y and Z show the integer centre plus the sub-pixel offset, e.g. xp 20 and
		 * x 0.3 give 20.3.
		 */
		private DefaultTableModel model = new DefaultTableModel(new String[] { "Image name", "ID", "X", "Y", "Z", "Quality", "Dist", "Max", "Valid" }, 0) {
			@Override
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		};

		public PatchTable() {
			setModel(model);
		}

		public void update(Project project) {
			// Clears every row, then adds one per patch in glob_id order.
			model.setRowCount(0);
			for (Patch p : project.getAllPatchesSortedByGlobId())
				model.addRow(new Object[] { p.stack.getName(), p.glob_id, p.xp + p.x, p.yp + p.y, p.zp + p.z, p.ztest_value, p.dist, p.max, p.select });
		}
	}
}
