/*
 * Shows one read-only row per stack in project order; getSelectedStack relies on this by mapping
 * row indices straight to project.get(row). update rebuilds every row, while changeValues rewrites
 * the existing rows in place. A right click selects the row under the cursor and opens a popup:
 * Show opens each selected stack in a StackCanvas and records its image in
 * project.listOfOpenImages; Mask opens a modal MaskDialog for each selected stack and refreshes
 * the rows after each one.
 */
package galreto.project;

import galreto.MaskDialog;
import galreto.filemanager.IO;
import galreto.stack.StackCanvas;
import galreto.stack.ZStack;

import ij.ImagePlus;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * A row per stack of the project. A right click on a row opens a popup to show the stack or to
 * choose its mask.
 */
public class ProjectTable extends JTable implements ActionListener {
	private Project project;
	private MainDialog main;
	private DefaultTableModel model = new DefaultTableModel(new String[] { "Name", "Dimensions", "Date", "Mask", "Patches" }, 0) {
		@Override
		public boolean isCellEditable(int row, int col) {
			return false;
		}
	};
	public JPopupMenu popup = new JPopupMenu();
	public JMenuItem itemShow = new JMenuItem("Show");
	public JMenuItem itemMask = new JMenuItem("Mask");

	public ProjectTable(Project project, MainDialog main) {
		this.project = project;
		this.main = main;
		setModel(model);
		popup.add(itemShow);
		popup.add(itemMask);
		itemShow.addActionListener(this);
		itemMask.addActionListener(this);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int row = rowAtPoint(e.getPoint());
				// A click outside the rows gives -1 and is ignored; right-clicking an already
				// selected row keeps a multi-row selection, so the popup acts on all of it.
				if (row >= 0 && SwingUtilities.isRightMouseButton(e)) {
					if (!isRowSelected(row))
						setRowSelectionInterval(row, row);
					popup.show(ProjectTable.this, e.getX(), e.getY());
				}
			}
		});
	}

	public JScrollPane getPane(int width, int height) {
		JScrollPane scroll = new JScrollPane(this);
		scroll.setPreferredSize(new Dimension(width, height));
		return scroll;
	}

	private Object[] values(ZStack stack) {
		return new Object[] { stack.getName(), stack.dim, stack.date, stack.getMaskFilename(), stack.patches.size() };
	}

	public void update(Project project) {
		model.setRowCount(0);
		for (ZStack stack : project)
			model.addRow(values(stack));
	}

	public void changeValues(Project project) {
		// Touches only rows present in both, adding or removing none; after stacks are added or
		// removed, update must be called instead.
		for (int row = 0; row < Math.min(project.size(), model.getRowCount()); row++) {
			Object[] values = values(project.get(row));
			for (int col = 0; col < values.length; col++)
				model.setValueAt(values[col], row, col);
		}
	}

	public ArrayList<ZStack> getSelectedStack() {
		ArrayList<ZStack> stacks = new ArrayList<>();
		// A row index is a project index only while the rows mirror the project, so the table must
		// be rebuilt after every change to it.
		for (int row : getSelectedRows())
			stacks.add(project.get(row));
		return stacks;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		for (ZStack stack : getSelectedStack()) {
			if (e.getSource() == itemShow) {
				ImagePlus imp = IO.openStack(stack.getPath());
				if (imp != null) {
					new StackCanvas(imp, stack, main);
					// Recorded so the project can close the image later.
					project.listOfOpenImages.add(imp);
				}
			} else if (e.getSource() == itemMask) {
				// The dialog is modal: the values change once it is closed.
				new MaskDialog(stack);
				// Refreshes the rows after each stack's modal dialog has closed.
				main.changeValues();
			}
		}
	}
}
