package galreto.gui;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A button whose icon is the resource name + ".png" beside this class.
 */
public class ButtonIcon extends JButton {

	public ButtonIcon(String name, String tooltip) {
		// getResource is relative to this class's package, so the png sits beside it.
		super(new ImageIcon(ButtonIcon.class.getResource(name + ".png")));
		setToolTipText(tooltip);
	}
}
