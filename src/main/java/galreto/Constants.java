package galreto;

/**
 * This file contains some information about the program.
 */
public class Constants {
    /**
     * Title of the software
     */
    public final static String title = "(c) Example Lab";

    /**
     * Name of the software
     */
    public final static String name = "Eigen PSF";

    /**
     * Version number
     */
	public final static String version = "0.3";

    /**
     * Url of the web site
     */
    public final static String url = "https://git.example/lab/psf-extractor";

    /**
     * Copyright
     */
    public final static String copyright = "(c) Example Lab";
}
