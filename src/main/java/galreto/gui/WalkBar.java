package galreto.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Status bar: the about text and a progress bar that shows a message and a value in 0..100.
 */
public class WalkBar extends JPanel {
	private JProgressBar bar = new JProgressBar(0, 100);

	public WalkBar(String about, int width) {
		super(new BorderLayout());
		bar.setStringPainted(true);
		bar.setString("");
		bar.setPreferredSize(new Dimension(width, 20));
		add(new JLabel(" " + about + " "), BorderLayout.WEST);
		add(bar, BorderLayout.CENTER);
	}

	public void progress(String msg, double value) {
		// Rounded to an int; the bar's model clamps values outside 0 to 100.
		bar.setValue((int) Math.round(value));
		bar.setString(msg);
	}
}
