package galreto.gui;

import java.text.ParseException;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A spinner of integers in a range; info is a "?" label whose tooltip tells what the value is.
 */
public class SpinnerInfoRangeInteger extends JSpinner {
	public JLabel info = new JLabel(" ? ");

	public SpinnerInfoRangeInteger(int value, int min, int max, int step, String info, String url) {
		super(new SpinnerNumberModel(value, min, max, step));
		// Info and url on two lines of an HTML tooltip.
		this.info.setToolTipText("<html>" + info + "<br>" + url + "</html>");
	}

	/**
	 * Commits the typed text first; throws when it isn't a number.
	 */
	public int get() throws ParseException {
		// Without commitEdit, text still being typed would be ignored and the old value returned.
		commitEdit();
		return ((Number) getValue()).intValue();
	}

	public void set(int value) {
		setValue(value);
	}
}
