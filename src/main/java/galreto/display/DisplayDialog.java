/*
 * Builds a dialog with one row for each of the four Display styles, whose checkbox, colour list,
 * config list and size spinner start from the current static Display objects. Any change in any
 * row runs update, which copies every row back into those shared objects and repaints the canvas,
 * so StackCanvas draws the new style. The dialog shows itself from the constructor.
 */
package galreto.display;

import bilib.commons.components.GridPanel;

import galreto.stack.StackCanvas;

import ij.gui.GUI;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Display controls of a StackCanvas: for the boxes, the text and the rings, show, colour, config
 * and size. Each change sets Display and repaints the canvas.
 */
public class DisplayDialog extends JDialog implements ActionListener, ChangeListener {
	private static final String[] colorNames = { "Green", "Red", "Yellow", "Cyan", "Magenta", "Blue", "White", "Black", "Orange" };
	/**
	 * Parallel to colorNames, so a combo index picks its Color here and both arrays must keep the
	 * same order.
	 */
	private static final Color[] colors = { Color.green, Color.red, Color.yellow, Color.cyan, Color.magenta, Color.blue, Color.white, Color.black, Color.orange };
	private static final String[] labels = { "Valid patches", "Not valid patches", "Text", "Rings" };
	private static final String[][] configs = { { "Plain", "Dashed" }, { "Plain", "Dashed" },
			{ "ID", "Distance", "Maximum", "Z-test", "X", "Y", "Z" }, { "1 ring", "2 rings", "4 rings", "10 rings" } };

	private StackCanvas canvas;
	/**
	 * Row i of items, labels and configs describes the same style, for i from 0 to 3.
	 */
	private Display[] items = { Display.box, Display.boxun, Display.text, Display.ring };
	public JCheckBox[] show = new JCheckBox[4];
	public JComboBox<?>[] color = new JComboBox<?>[4];
	public JComboBox<?>[] config = new JComboBox<?>[4];
	public JSpinner[] size = new JSpinner[4];

	public DisplayDialog(StackCanvas canvas) {
		super(new JFrame(), "Display controls");
		this.canvas = canvas;
		GridPanel pn = new GridPanel(false, 4);
		for (int i = 0; i < 4; i++) {
			show[i] = new JCheckBox(labels[i], items[i].show);
			color[i] = new JComboBox<>(colorNames);
			// A colour missing from the list gives indexOf -1, so the row starts on index 0,
			// Green.
			color[i].setSelectedIndex(Math.max(0, Arrays.asList(colors).indexOf(items[i].color)));
			config[i] = new JComboBox<>(configs[i]);
			config[i].setSelectedItem(items[i].config);
			// The starting size must lie in 1..100, or the model's constructor throws.
			size[i] = new JSpinner(new SpinnerNumberModel(items[i].size, 1, 100, 1));
			pn.place(i, 0, show[i]);
			pn.place(i, 1, color[i]);
			pn.place(i, 2, config[i]);
			pn.place(i, 3, size[i]);
			// Listeners are added after the initial selections, so building the rows does not run
			// update.
			show[i].addActionListener(this);
			color[i].addActionListener(this);
			config[i].addActionListener(this);
			size[i].addChangeListener(this);
		}
		add(pn);
		pack();
		GUI.center(this);
		setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		update();
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		update();
	}

	/**
	 * All four rows are copied on each event, not just the changed one; the size cast holds
	 * because the spinner model is built from ints.
	 */
	private void update() {
		for (int i = 0; i < 4; i++) {
			items[i].show = show[i].isSelected();
			items[i].color = colors[color[i].getSelectedIndex()];
			items[i].config = (String) config[i].getSelectedItem();
			items[i].size = (Integer) size[i].getValue();
		}
		canvas.repaint();
	}
}
