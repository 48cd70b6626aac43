package galreto.processing;

import galreto.Params;
import galreto.data.HyperMatrix;

import java.util.ArrayList;
import java.util.List;

import org.jblas.DoubleMatrix;

public class ScaleSpaceRegistration extends AbstractRegistration {

	public int K = Params.nbGauss;  // number of Gaussian convolved
	public int[] nsr; // upscale number of pixels
	
	// Gaussian convolution matrices
	public List<HyperMatrix> g; // one kernel per scale, g1, g2 ... gK

	public ScaleSpaceRegistration() {
		int[] nn = new int[3];
		
		// number of pixels of gaussian
		nn[0] = (int) Math.round(Params.psf_visible_width[0] * Params.factorDiamBack);
		nn[1] = (int) Math.round(Params.psf_visible_width[1] * Params.factorDiamBack);
		nn[2] = (int) Math.round(Params.psf_visible_width[2] * Params.factorDiamBack);
		// Rounding up to an odd count gives each kernel a centre pixel, e.g. 10 becomes 11 and 11
		// stays 11.
		nn[0] = nn[0] + Math.floorMod(nn[0] - 1, 2);
		nn[1] = nn[1] + Math.floorMod(nn[1] - 1, 2);
		nn[2] = nn[2] + Math.floorMod(nn[2] - 1, 2);	
		if (Params.psf_visible_width[2] == 1)   
			nn[2] = 1; // 2D
			
		// physical support of gaussian
		double support = Math.max(Math.max(nn[0], nn[1]), nn[2]);
		
		// smallest scale
		double lb = 3.0 / support;
		
		// Multi-scale values
		double fac = Math.pow(lb, 1.0 / K);
		double[] sigma_list = new double[K];
		for (int k = 0; k < K; k++)
			sigma_list[k] = Math.pow(fac, k);
			
		// Sampling
		int sr = Params.sr;
		nsr = new int[3];
		for (int k = 0; k < 3; k++)
			nsr[k] = (nn[k] - 1) * sr + 1;
		
		// Normalized coordinate system
		DoubleMatrix[] lin; // to be able to use 3D or 2D
		if (Params.dim == 2) {
			lin = new DoubleMatrix[2];
			for (int k = 0; k < 2; k++) 
				lin[k] = DoubleMatrix.linspace(-1, 1, nsr[k]).divi(2);
		}
		else {
			lin = new DoubleMatrix[3];
			for (int k = 0; k < 3; k++) 
				lin[k] = DoubleMatrix.linspace(-1, 1, nsr[k]).divi(2);
		}
		HyperMatrix[] X = HyperMatrix.meshgrid(lin);
		
		//Gaussian kernels
		g = new ArrayList<>();
		for (int k = 0; k < K; k++) {
			HyperMatrix gg = new HyperMatrix(X[0].getDimensions(), 0.0d);
			for (int j = 0; j < Params.dim; j++)
				gg = gg.add(X[j].pow(2));
			gg = gg.div(-2 * sigma_list[k] * sigma_list[k]).exp();
			g.add(gg);
		}
	}

	@Override
	public String getName() {
		return "Scale Space";
	}

	@Override
	public double[] process(HyperMatrix patch) {
		// upscaling (upscale * nb points of gaussian)
		HyperMatrix patch_sr = patch.copy();
		patch_sr.imresize(nsr[0], nsr[1], nsr[2]);

		// multiscale conv
		HyperMatrix corr = null;
		DoubleMatrix LocMax = null;
		// Integer division is exact because nsr is odd; a 2D axis of size 1 gives 0.
		double[] center = {(nsr[0]-1)/2, (nsr[1]-1)/2, (nsr[2]-1)/2};
		if (Params.dim == 2) center[2] = 0;
		double[] pos = {center[0], center[1], center[2]}; // x, y, z of current maximum 
		// Coarse to fine, each scale moves pos to the local maximum nearest the previous one. A
		// scale with no maxima leaves pos unchanged.
		for (int k = 0; k < K; k++) {
			corr = patch_sr.conv(g.get(k));
			
			// multiple maxima search
			LocMax = corr.localMax(1, 1e-5).find(); // matrix containing: max_corr, maxloc_1, ...,maxloc_dim for each max
			
			if (LocMax.rows != 0) {
				// find the closer max
				double dist = 0;
				int idx = 0;
				for (int j = 0; j < Params.dim; j++)
					dist += Math.pow(pos[j] - LocMax.get(0, j + 1), 2);
				for (int i = 1; i < LocMax.rows; i++) {
					double dist_tmp = 0;
					for (int j = 0; j < Params.dim; j++)
						dist_tmp += Math.pow(pos[j] - LocMax.get(i, j + 1), 2);
					if (dist_tmp < dist) {
						dist = dist_tmp;
						idx = i;
					}
				}
				// update of the maximum position
				for (int j = 0; j < Params.dim; j++)
					pos[j] = LocMax.get(idx, j + 1);
			}
		}
		
		double[] shift = new double[3];
		// Dividing by sr converts fine-grid pixels back to original pixels.
		shift[0] = (pos[0] - center[0]) / Params.sr;
		shift[1] = (pos[1] - center[1]) / Params.sr;
		shift[2] = (pos[2] - center[2]) / Params.sr;
		
		// error handling : if the shift is larger than half the visible PSF width => do nothing
		if (Math.abs(shift[0]) > (Params.psf_visible_width[0] - 1) / 2 ||
			Math.abs(shift[1]) > (Params.psf_visible_width[1] - 1) / 2 ||
			Math.abs(shift[2]) > (Params.psf_visible_width[2] - 1) / 2) {
			
			shift[0] = 0;
			shift[1] = 0;
			shift[2] = 0;
		}
		
		return shift;
	}

	

}
