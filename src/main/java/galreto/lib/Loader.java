package galreto.lib;

import galreto.Params;
import galreto.data.HyperMatrix;
import galreto.project.Project;

import java.io.File;
import java.util.ArrayList;

public class Loader {
	private static final int size = 31;   // the odd grid of the SIFT basis, u and v from -3 to 3

	/**
	 * Sets project.pathUtils to the folder of the plug-in's jar (or its classes folder), and builds
	 * the SIFT basis: the Hermite functions h_m(u) h_n(v), h_n(u) = H_n(u) exp(-u^2/2), ordered by
	 * m + n then m, each of unit l2 norm.
	 */
	public static void searchSIFTBasis(Project project) {
		File jar = new File(project.pathJar);
		// A classes folder is used as it is; a jar gives the folder that holds it.
		project.pathUtils = (jar.isDirectory() ? jar : jar.getParentFile()).getAbsolutePath() + File.separator;
		project.basisSIFT = new ArrayList<>();
		// Orders 0 to 3 give 1 + 2 + 3 + 4 = 10 elements, the count NbasisVectSIFT_max2D stops at.
		for (int order = 0; project.basisSIFT.size() < Params.NbasisVectSIFT_max2D; order++)
			for (int m = 0; m <= order && project.basisSIFT.size() < Params.NbasisVectSIFT_max2D; m++) {
				HyperMatrix h = new HyperMatrix(new int[] { size, size }, 0);
				double norm = 0;
				for (int j = 0; j < size; j++)
					for (int i = 0; i < size; i++) {
						// Index i maps to u = -3 + 6 i / 30, so i = 15 is the centre u = 0.
						double v = hermite(m, -3 + 6.0 * i / (size - 1)) * hermite(order - m, -3 + 6.0 * j / (size - 1));
						h.data[i + size * j] = v;
						norm += v * v;
					}
				project.basisSIFT.add(h.div(Math.sqrt(norm)));
			}
	}

	// h_n(u) = H_n(u) exp(-u^2/2), with H_0 = 1, H_1 = 2u and H_n+1 = 2u H_n - 2n H_n-1
	private static double hermite(int n, double u) {
		double h0 = 1, h1 = 2 * u;
		// For n = 0 or 1 the loop doesn't run; n = 2 gives 4u^2 - 2.
		for (int k = 1; k < n; k++) {
			double h2 = 2 * u * h1 - 2 * k * h0;
			h0 = h1;
			h1 = h2;
		}
		return (n == 0 ? h0 : h1) * Math.exp(-u * u / 2);
	}
}
