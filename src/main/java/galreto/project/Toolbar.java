/*
 * Two buttons whose clicks both go to MainDialog, which tells them apart.
 */
package galreto.project;

import javax.swing.JButton;
import javax.swing.JToolBar;

public class Toolbar extends JToolBar {
	public JButton bnSetting = new JButton("Settings");
	public JButton bnSave = new JButton("Save");

	public Toolbar(MainDialog main) {
		setFloatable(false);
		add(bnSetting);
		add(bnSave);
		bnSetting.addActionListener(main);
		bnSave.addActionListener(main);
	}
}
