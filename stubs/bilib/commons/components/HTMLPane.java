// Stand-in for the HTMLPane of the bilib Swing helper library, which no registry serves:
// only the members that this plug-in calls.
package bilib.commons.components;

import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * A read-only HTML text pane that grows by appended pieces of HTML.
 */
public class HTMLPane extends JEditorPane {
	private String html = "";
	private Dimension size;

	public HTMLPane(int width, int height) {
		size = new Dimension(width, height);
		setContentType("text/html");
		setEditable(false);
	}

	public void append(String tag, String content) {
		append("<" + tag + ">" + content + "</" + tag + ">");
	}

	public void append(String content) {
		html += content;
		setText("<html>" + html + "</html>");
	}

	public void clear() {
		html = "";
		append("");
	}

	public JScrollPane getPane() {
		JScrollPane scroll = new JScrollPane(this);
		scroll.setPreferredSize(size);
		return scroll;
	}
}
