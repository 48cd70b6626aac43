package galreto.project;

import galreto.Log;
import galreto.Params;
import galreto.data.HyperMatrix;
import galreto.processing.GalreTo;
import galreto.stack.Patches;
import galreto.stack.ZStack;

import ij.ImagePlus;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The stacks of the project, with its folders, its SIFT basis and its GalreTo.
 */
public class Project extends ArrayList<ZStack> {
	public String path = System.getProperty("user.home");            // the folder that Save writes
	public String pathJar;                                            // the plug-in's jar or classes folder
	public String pathUtils = "";                                     // folder of LogC.txt, set by Loader
	public boolean isPreprocessed = false;
	public GalreTo eigen = null;                                      // null before the first Process
	public ArrayList<HyperMatrix> basisSIFT;                          // set by Loader
	public ArrayList<ImagePlus> listOfOpenImages = new ArrayList<>(); // images that the viewer opened
	/**
	 * lastId only grows, so stack ids stay unique after removals.
	 */
	private int lastId = 0;

	public Project(String pathJar) {
		this.pathJar = pathJar;
	}

	/**
	 * A file adds one stack, a folder one stack for each file in it; an unreadable file is added
	 * too, and shows as "Invalid".
	 */
	public void addEntry(String path) {
		File file = new File(path);
		File[] files = file.isDirectory() ? file.listFiles() : new File[] { file };
		// Sorting by path gives a folder's files their ids in name order.
		Arrays.sort(files);
		// Subfolders are skipped, not searched.
		for (File f : files)
			if (!f.isDirectory())
				add(new ZStack(lastId++, f.getName(), f.getAbsolutePath()));
		// Any call clears the detection, even one that added no stack.
		isPreprocessed = false;
	}

	/**
	 * Removing a stack through this method makes the next Process detect again.
	 */
	@Override
	public boolean remove(Object stack) {
		isPreprocessed = false;
		return super.remove(stack);
	}

	public void closeOpenImages() {
		for (ImagePlus imp : listOfOpenImages)
			imp.close();
		listOfOpenImages.clear();
	}

	public Patches getAllPatchesSortedByGlobId() {
		Patches all = new Patches();
		for (ZStack stack : this)
			all.addAll(stack.patches);
		// Patches from all stacks are merged into one list ordered by glob_id. This is the order
		// the patch table shows.
		all.sort(Comparator.comparingInt(patch -> patch.glob_id));
		return all;
	}

	/**
	 * Writes the project as text into the folder: each stack's path and mask, and every Params
	 * field with its value.
	 */
	public void save(String path) {
		// mkdirs comes first, so a folder that does not exist yet can be chosen.
		new File(path).mkdirs();
		try (PrintWriter out = new PrintWriter(new File(path, "project.txt"))) {
			for (ZStack stack : this)
				out.println("stack\t" + stack.getPath() + "\t" + stack.getMaskFilename());
			// Every public field of Params is read with a null target, as a static field. An int
			// array prints as, for example, "[9, 9, 1]".
			for (Field field : Params.class.getFields()) {
				Object value = field.get(null);
				out.println(field.getName() + "\t" + (value instanceof int[] ? Arrays.toString((int[]) value) : value));
			}
		} catch (Exception e) {
			Log.writeException(e);
		}
	}
}
