/*
 * Describes one image stack file on disk: an id, a name and path, date and dimension summary
 * strings, and its Patches. Pixels are not kept in memory. getImage, getHyperMatrix, getMIP, show
 * and edit each reopen the file through IO.openStack, so each call pays for a full read. Both
 * constructors run updateFileInfo, which sets the summary strings, or sets them to "Not found" and
 * "Invalid" when the file cannot be opened. getDimensions caches its result in dims after the
 * first read.
 */
package galreto.stack;

import galreto.data.HyperMatrix;
import galreto.filemanager.IO;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ZStack {

    public int id;

    private String name;

    private String path;

    public String date;

    public String dim;

    public Patches patches;

    /**
     * Cache for getDimensions; it stays null until that method first reads the file.
     */
    public int[] dims;

    /**
     * Starts true; isSelected reports it, and nothing shown here changes it.
     */
    private boolean selected = true;

    private String maskFilename = "";

    public ZStack(int id, String name, String path) {
        this.id = id;
        this.name = name;
        this.path = path;
        patches = new Patches();
        dims = null;
        updateFileInfo();
    }

    public ZStack(int id, ImagePlus imp, File file) {
        this.id = id;
        // The name is the file's last path component and the path is its absolute form; all later
        // reads use this path.
        this.name = file.getName();
        this.path = file.getAbsolutePath();
        patches = new Patches();
        updateFileInfo();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setMaskFilename(String maskFilename) {
        this.maskFilename = maskFilename;
    }

    public String getMaskFilename() {
        return this.maskFilename;
    }

    public ImagePlus getImage() {
        return HyperMatrix.HyperMatrix2ImagePlus(this.getHyperMatrix());
    }

    /**
     * The first call reads and converts the whole file; later calls return the cached array.
     */
    public int[] getDimensions() {
        if (this.dims == null) {
            // warning this can be very long!
            HyperMatrix im = this.getHyperMatrix();
            this.dims = im.getDimensions();
        }
        return this.dims;
    }

    public HyperMatrix getHyperMatrix() {
        return HyperMatrix.ImagePlus2HyperMatrix(IO.openStack(path));
    }

    /**
     * Builds a 32-bit maximum-intensity projection over the slices. The first slice is copied
     * unconditionally, so negative values are kept rather than compared with the new image's
     * zeros. Values 3, 7 and 5 at one pixel across three slices give 7. Returns null when the file
     * cannot be opened.
     */
    public ImagePlus getMIP() {
        ImagePlus imp = this.getImage();
        if (imp == null)
            return null;
        int nx = imp.getWidth();
        int ny = imp.getHeight();
        int nz = imp.getNSlices();
        ImagePlus mip = IJ.createImage("MIP", nx, ny, 1, 32);
        ImageProcessor op = mip.getProcessor();
        for (int k = 1; k <= nz; k++) {
            ImageProcessor ip = imp.getStack().getProcessor(k);
            for (int x = 0; x < nx; x++) {
                for (int y = 0; y < ny; y++) {
                    double v = ip.getPixelValue(x, y);
                    if (k == 1 || v > op.getPixelValue(x, y))
                        op.putPixelValue(x, y, v);
                }
            }
        }
        return mip;
    }

    public void updateFileInfo() {
        File file = new File(path);
        ImagePlus imp = IO.openStack(path);
        if (imp != null) {
            // The date uses month/day/year and 24-hour time, from the file's last-modified time.
            date = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(file.lastModified());
            // For example, "512x512x40 (2, 1)" means width x height x slices, followed by the
            // channel and frame counts.
            dim = imp.getWidth() + "x" + imp.getHeight() + "x" + imp.getNSlices();
            dim += " (" + imp.getNChannels() + ", " + imp.getNFrames() + ")";
        } else {
            date = "Not found";
            dim = "Invalid";
        }
    }

    /**
     * The opened image is added to the caller's list only when the file opened; otherwise null is
     * returned and the list is left unchanged.
     */
    public ImagePlus show(ArrayList<ImagePlus> listOfOpenImages) {
        ImagePlus imp = IO.openStack(path);
        if (imp != null) {
            imp.show();
            listOfOpenImages.add(imp);
        }
        return imp;
    }

    /**
     * Same as show, but the image is not recorded in any list.
     */
    public ImagePlus edit() {
        ImagePlus imp = IO.openStack(path);
        if (imp != null) {
            imp.show();
        }
        return imp;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

}
