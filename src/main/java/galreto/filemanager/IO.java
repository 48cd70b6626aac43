package galreto.filemanager;

import ij.IJ;
import ij.ImagePlus;

import javax.swing.JFileChooser;

public class IO {

	/**
	 * A chooser of a file or a folder; its path, or null when cancelled.
	 */
	public static String browseOpen(String dir) {
		// Callers must handle null on cancel.
		return browse(dir, JFileChooser.FILES_AND_DIRECTORIES, false);
	}

	/**
	 * A file chooser; its path, or "" when cancelled.
	 */
	public static String browseOpenFile(String dir) {
		String path = browse(dir, JFileChooser.FILES_ONLY, false);
		// Cancelling gives "", so callers get an empty path, never null.
		return path == null ? "" : path;
	}

	/**
	 * A folder chooser, where a new folder may be named; its path, or null when cancelled.
	 */
	public static String browseSaveProject(String path) {
		// A save dialog, so a folder that doesn't exist yet can be typed.
		return browse(path, JFileChooser.DIRECTORIES_ONLY, true);
	}

	private static String browse(String dir, int mode, boolean save) {
		JFileChooser chooser = new JFileChooser(dir);
		chooser.setFileSelectionMode(mode);
		int ret = save ? chooser.showSaveDialog(null) : chooser.showOpenDialog(null);
		// Cancel or an error gives null.
		return ret == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().getAbsolutePath() : null;
	}

	/**
	 * The image or stack of the file, or null when it can't be opened.
	 */
	public static ImagePlus openStack(String path) {
		// IJ.openImage reports a failure and returns null rather than throwing.
		return IJ.openImage(path);
	}
}
