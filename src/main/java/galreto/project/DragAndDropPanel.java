/*
 * Accepts drops of file lists only and passes each dropped path to project.addEntry, where a
 * folder becomes its files; the main dialog is then updated so the new stacks show.
 */
package galreto.project;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.TransferHandler;

/**
 * The card shown while the project is empty: files and folders dropped on it join the project.
 */
public class DragAndDropPanel extends JPanel {

	public DragAndDropPanel(final MainDialog main, final Project project) {
		super(new BorderLayout());
		add(new JLabel("Drop images, z-stacks or folders here", JLabel.CENTER), BorderLayout.CENTER);
		setTransferHandler(new TransferHandler() {
			@Override
			public boolean canImport(TransferSupport support) {
				// Other drag kinds, such as plain text, are refused.
				return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
			}

			@Override
			@SuppressWarnings("unchecked")
			public boolean importData(TransferSupport support) {
				try {
					// If anything throws, false is returned without updating the dialog; stacks
					// added before the failure stay in the project.
					for (File file : (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor))
						project.addEntry(file.getAbsolutePath());
				} catch (Exception e) {
					return false;
				}
				main.update();
				return true;
			}
		});
	}
}
