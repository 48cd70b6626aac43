package galreto;

import galreto.project.MainDialog;

import ij.IJ;
import ij.plugin.PlugIn;

import java.io.File;

/**
 * Plugins menu command "GalreTo" (plugins.config): opens the main window.
 */
public class GalreToPlugIn implements PlugIn {

	@Override
	public void run(String arg) {
		// Any exception, such as a code source location that is not a valid URI, is reported
		// through ImageJ.
		try {
			// The jar (or classes folder) this class was loaded from
			File jar = new File(GalreToPlugIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			new MainDialog(jar.getAbsolutePath());
		} catch (Exception e) {
			IJ.handleException(e);
		}
	}
}
