/*
 * A modal dialog that shows a ZStack's current mask filename and lets the user pick or clear it.
 * The constructor lays out help text, a label and three buttons, then blocks at setVisible(true)
 * until the dialog is disposed. Selecting a file opens it through ImageJ, displays it and stores
 * its path on the stack. Unselecting stores an empty string.
 */
package galreto;

import bilib.commons.components.HTMLPane;

import galreto.filemanager.IO;
import galreto.stack.ZStack;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GUI;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MaskDialog extends JDialog implements ActionListener {
	private HTMLPane info = new HTMLPane(500,200);
	private JButton bnClose     = new JButton("Close");
	private JButton bnSelect    = new JButton("Select a mask");
	private JButton bnUnselect    = new JButton("Unselect a mask");
	private JLabel  lbl    = new JLabel("                                                    ");
	private ZStack stack;

	/**
	 * Constructor
	 */
	public MaskDialog(ZStack stack) {
		// An unshown new JFrame serves as the owner window.
		super(new JFrame(), "Mask of " + stack.getName());
		this.stack = stack;
		
		info.append("p", "A mask in a 2D image which a valid area defined by a non-zero value");
		info.append("p", "To create a mask, use the ROI tools of ImageJ and the command Edit > Selection > Create Mask");
		lbl.setBorder(BorderFactory.createEtchedBorder());
		JPanel  bn = new JPanel(new FlowLayout());
		bn.add(bnClose);
		bn.add(bnSelect);
		bn.add(bnUnselect);

		// pane
		JPanel  pn = new JPanel(new BorderLayout());
		pn.add(lbl, BorderLayout.NORTH);
		pn.add(info.getPane(), BorderLayout.CENTER);
		pn.add(bn, BorderLayout.SOUTH);
		add(pn);
		
		// signals
		bnClose.addActionListener(this);
		bnSelect.addActionListener(this);
		bnUnselect.addActionListener(this);
		// display
		bold(stack.getMaskFilename());

		pack();
		// Set before setVisible, so the constructor returns only after Close disposes the dialog.
		setModal(true);
		GUI.center(this);
		setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		if (e.getSource() == bnClose) {
			dispose();
		}

		if (e.getSource() == bnUnselect) {
			// The label is filled with spaces rather than emptied, which keeps its width.
			stack.setMaskFilename("");	
			bold("         ");	
		}

		if (e.getSource() == bnSelect) {
			String filename = IO.browseOpenFile(".");
			File file = new File(filename);
			// The mask is recorded only when the file exists and IJ.openImage returns an image;
			// otherwise the label and the stack stay unchanged.
			if (file.exists()) {
				ImagePlus imp = IJ.openImage(filename);
				if (imp!= null) { 
					imp.show();
					bold(filename);	
					stack.setMaskFilename(filename);	
				}
			}
		}
	}

	/**
	 * Wraps the text in HTML bold tags.
	 */
	private void bold(String text) {
		lbl.setText("<html><b>" + text + "</b></html>");
	}
}
