// Stand-in for the GridPanel of the bilib Swing helper library, which no registry serves:
// only the members that this plug-in calls.
package bilib.commons.components;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel on a GridBagLayout; a String is placed as a JLabel, and space is the inset.
 */
public class GridPanel extends JPanel {
	private GridBagConstraints constraints = new GridBagConstraints();

	public GridPanel(boolean border, int space) {
		super(new GridBagLayout());
		if (border)
			setBorder(BorderFactory.createEtchedBorder());
		constraints.insets = new Insets(space, space, space, space);
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
	}

	public void place(int row, int col, Component comp) {
		place(row, col, 1, 1, comp);
	}

	public void place(int row, int col, String label) {
		place(row, col, 1, 1, new JLabel(label));
	}

	public void place(int row, int col, int width, int height, String label) {
		place(row, col, width, height, new JLabel(label));
	}

	public void place(int row, int col, int width, int height, Component comp) {
		constraints.gridx = col;
		constraints.gridy = row;
		constraints.gridwidth = width;
		constraints.gridheight = height;
		add(comp, constraints);
	}
}
