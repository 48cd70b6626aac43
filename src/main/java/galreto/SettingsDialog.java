package galreto;

import galreto.project.Project;

import ij.gui.GUI;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Data path and processing options. Closing it marks the project as not preprocessed, so the next
 * Process detects again with the new settings.
 */
public class SettingsDialog extends JDialog implements ActionListener {
	private JButton bnClose = new JButton("Close");

	public SettingsDialog(final Project project) {
		// A new hidden JFrame is the owner, so the dialog has no ImageJ window as parent.
		super(new JFrame(), "Settings");
		JPanel bn = new JPanel(new FlowLayout());
		bn.add(bnClose);
		add(new AdvancedSettingsPanel(), BorderLayout.CENTER);
		add(bn, BorderLayout.SOUTH);
		bnClose.addActionListener(this);
		// Hidden by the Close button or by the window's close box
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent e) {
				project.isPreprocessed = false;
			}
		});
		pack();
		GUI.center(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Hidden rather than disposed, which triggers componentHidden above.
		setVisible(false);
	}
}
