package galreto.processing;

import galreto.Params;
import galreto.data.HyperMatrix;
import galreto.project.Project;
import galreto.stack.Patch;
import galreto.stack.Patches;

import java.util.ArrayList;

import org.jblas.DoubleMatrix;
import org.jblas.Eigen;

/**
 * The GalreTo elements: the first principal directions of the valid patches, normalised by
 * Params.normalize, with no mean removed.
 */
public class GalreTo {
	public HyperMatrix eigenElements;      // {w, h, N} in 2D, {w, h, d, N} in 3D
	private DoubleMatrix elements;         // a column per element

	/**
	 * Made from each valid patch's data_register, or its data while the project is not
	 * preprocessed. Sets dist and ztest_value of every patch.
	 */
	public GalreTo(Project project) {
		// Sorted by global id, so columns of A and every dist follow that order.
		Patches patches = project.getAllPatchesSortedByGlobId();
		ArrayList<DoubleMatrix> valid = new ArrayList<>();
		for (Patch patch : patches)
			if (patch.select)
				valid.add(vector(patch, project.isPreprocessed));
		// With no valid patch, eigenElements stays null and no dist or ztest_value is set.
		if (valid.isEmpty())
			return;
		DoubleMatrix A = new DoubleMatrix(valid.get(0).length, valid.size());
		for (int k = 0; k < valid.size(); k++)
			A.putColumn(k, valid.get(k));
		// Eigenvectors of the Gram matrix, in increasing order of their eigenvalues
		DoubleMatrix V = Eigen.symmetricEigenvectors(A.transpose().mmul(A))[0];
		// Never more elements than valid patches.
		int N = Math.min(Params.nbElements, valid.size());
		elements = new DoubleMatrix(A.rows, N);
		for (int k = 0; k < N; k++) {
			// A v is an eigenvector of A A^T with the same eigenvalue, found through the small
			// patches x patches Gram matrix instead of pixels x pixels.
			DoubleMatrix u = A.mmul(V.getColumn(V.columns - 1 - k));
			u.divi(u.norm2());
			// Eigenvectors have no sign of their own; this makes each element sum to a
			// non-negative value.
			if (u.sum() < 0)
				u.negi();
			elements.putColumn(k, u);
		}
		// All patches must share this shape.
		int[] d = patches.get(0).data.getDimensions();
		eigenElements = new HyperMatrix(Params.dim == 2 ? new int[] { d[0], d[1], N } : new int[] { d[0], d[1], d[2], N }, 0);
		// Columns laid end to end, so element k is the k-th block of pixel values.
		eigenElements.data = elements.data.clone();

		double mean = 0, var = 0;
		for (Patch patch : patches) {
			DoubleMatrix a = vector(patch, project.isPreprocessed);
			// Relative residual of the normalised patch outside the elements, for every patch,
			// valid or not.
			patch.dist = a.distance2(project(a)) / a.norm2();
			mean += patch.dist / patches.size();
		}
		for (Patch patch : patches)
			var += (patch.dist - mean) * (patch.dist - mean) / patches.size();
		for (Patch patch : patches)
			patch.ztest_value = (patch.dist - mean) / Math.sqrt(var);
	}

	// The patch as a column, normalised
	private static DoubleMatrix vector(Patch patch, boolean preprocessed) {
		DoubleMatrix a = new DoubleMatrix(preprocessed ? patch.data_register.data : patch.data.data);
		// Anything other than "l1" gives the l2 norm.
		return a.div(Params.normalize.equals("l1") ? a.norm1() : a.norm2());
	}

	private DoubleMatrix project(DoubleMatrix a) {
		return elements.mmul(elements.transpose().mmul(a));
	}

	/**
	 * The projection of the patch's data onto the elements, in the patch's dimensions.
	 */
	public HyperMatrix projPatch(Patch patch) {
		HyperMatrix out = new HyperMatrix(patch.data.getDimensions(), 0);
		out.data = project(new DoubleMatrix(patch.data.data)).data;
		return out;
	}
}
