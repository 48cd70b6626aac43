/*
 * A Swing panel that shows spinners for the global background, SIFT detection, local background
 * and registration settings, plus a combo box for bead normalization, and copies their values into
 * static fields of Params. The constructor builds a four-column grid, loads the current Params
 * values into the controls with setGUI, and only then registers listeners, so that first load does
 * not call updateParams. After that, any spinner change, any key typed in a spinner, or any change
 * of combo selection calls updateParams, which rewrites every listed Params field from the
 * controls at once.
 */
package galreto;

import bilib.commons.components.GridPanel;

import galreto.gui.SpinnerInfoRangeDouble;
import galreto.gui.SpinnerInfoRangeInteger;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel for the advanced detection and GalreTo settings. Each edit is copied straight into the
 * static Params fields, so Params always reflects what the panel last pushed.
 */
public class AdvancedSettingsPanel extends JPanel implements ChangeListener, KeyListener, ItemListener {
	private SpinnerInfoRangeInteger spnNumberPoints = new SpinnerInfoRangeInteger(Params.nthin, 1, 100, 1, "Number of thin-plate splines used to model the global background. The smaller it is, the smoother the estimated background will be..", "http://lab.example/");
	private SpinnerInfoRangeInteger spnScaleBack = new SpinnerInfoRangeInteger(Params.scaleBack, 1, 100, 1, "Data reduction factor to speed up computation (e.g., if set to 2, then the estimation of the global background will be performed on two-times subsampled images)", "http://lab.example/");
	private SpinnerInfoRangeDouble spnScaleMin = new SpinnerInfoRangeDouble(Params.smin, 0.1, 10, 0.1, "Minimum scaling factor of the basis used in SIFT detection.", "http://lab.example/");
	private SpinnerInfoRangeDouble spnScaleMax = new SpinnerInfoRangeDouble(Params.smax, 0.1, 10, 0.1, "Maximum scaling factor of the basis used in SIFT detection.", "http://lab.example/");
	private SpinnerInfoRangeInteger spnNbScale = new SpinnerInfoRangeInteger(Params.Nscale, 2, 100, 1, "Number of scales for SIFT detection. ", "http://lab.example/");
	/**
	 * Public, unlike the other spinners. Its upper bound is read from Params.NbasisVectSIFT_max2D
	 * once, when the panel is built.
	 */
	public SpinnerInfoRangeInteger spnNbBasis = new SpinnerInfoRangeInteger(Params.NbasisVectSIFT, 1, Params.NbasisVectSIFT_max2D, 1, "Number of basis elements for SIFT detection.", "http://lab.example/");
	private SpinnerInfoRangeInteger spnUpsamplingFactor = new SpinnerInfoRangeInteger(Params.sr, 1, 100, 1, "Upsampling factor for subpixel registration.", "http://lab.example/");
	/**
	 * The chosen string is stored as-is in Params.normalize. In setGUI, a Params value that
	 * matches neither item leaves this non-editable combo's selection unchanged.
	 */
	private JComboBox < String > cmbNormalization = new JComboBox <> (new String[] {
		"l1",
		"l2"
	});
	private SpinnerInfoRangeDouble spnEnlargeFactor = new SpinnerInfoRangeDouble(Params.factorDiamBack, 1, 1000, 1, "Factor (of the PSF support parameter) that defines the enlarged patch used to estimate the local background.", "http://lab.example/");
	private SpinnerInfoRangeInteger spnNbGauss =new SpinnerInfoRangeInteger(Params.nbGauss, 1, 1000, 1, "Number of gaussian scales for subpixel registration.", "http://lab.example/");
	
	
	/**
	 * Constructor
	 */
	public AdvancedSettingsPanel() {
		cmbNormalization.setToolTipText("Normalization of detected beads before GalreTo computation..");
		// Row counter: it is incremented before the first place call, so row 0 gets no component.
		// Columns hold the group label (0), the parameter name (1), the spinner (2) and its info
		// component (3).
		int i = 0;
		GridPanel pn1 = new GridPanel(false, 4);
		i++;		
		pn1.place(i,0,4,1,new JSeparator());
		i++;
		pn1.place(i,0,4,1,"<html> <b> Detect & Preprocess </b> </html>");
		i++;	
		pn1.place(i,0,4,1,new JSeparator());
		i++;	
		pn1.place(i,0,"Global Background");
		pn1.place(i,1,"Number of splines");
		pn1.place(i,2,spnNumberPoints);
		pn1.place(i,3,spnNumberPoints.info);
		i++;

		// Later rows of a group leave column 0 empty, so each group label appears only on the
		// group's first row.
		pn1.place(i,1,"Size reduction");
		pn1.place(i,2,spnScaleBack);
		pn1.place(i,3,spnScaleBack.info);
		i++;

		pn1.place(i,0,"SIFT Detection");
		pn1.place(i,1,"Scale min");
		pn1.place(i,2,spnScaleMin);
		pn1.place(i,3,spnScaleMin.info);
		i++;
		
		pn1.place(i,1,"Scale max");
		pn1.place(i,2,spnScaleMax);
		pn1.place(i,3,spnScaleMax.info);
		i++;

		pn1.place(i,1,"Number scales");
		pn1.place(i,2,spnNbScale);
		pn1.place(i,3,spnNbScale.info);
		i++;
	
		pn1.place(i,1,"Basis size");
		pn1.place(i,2,spnNbBasis);
		pn1.place(i,3,spnNbBasis.info);
		i++;
		
		
		pn1.place(i,0,"Local Background");
		pn1.place(i,1,"Enlarged support");
		pn1.place(i,2,spnEnlargeFactor);
		pn1.place(i,3,spnEnlargeFactor.info);
		
		i++;
		pn1.place(i,0,"Registration");
		pn1.place(i,1,"Upsampling factor");
		pn1.place(i,2,spnUpsamplingFactor);
		pn1.place(i,3,spnUpsamplingFactor.info);
		
		i++;

		pn1.place(i,1,"Number of scales");
		pn1.place(i,2,spnNbGauss);
		pn1.place(i,3,spnNbGauss.info);
		
		i++;

		pn1.place(i,0,4,1,new JSeparator());
		i++;
		pn1.place(i,0,4,1,"<html> <b> Compute GalreTo </b> </html>");
		i++;	
		pn1.place(i,0,4,1,new JSeparator());
		i++;
		pn1.place(i,1,"Beads normalization");
		pn1.place(i,2,cmbNormalization);			
						
		// display
		setLayout(new BorderLayout());
		add(pn1, BorderLayout.CENTER);
		// Runs before any listener is attached, so filling the controls from Params cannot write
		// back into Params halfway through.
		setGUI();

		// Every spinner and the combo box trigger updateParams.
		spnNumberPoints.addChangeListener(this);
		spnScaleBack.addChangeListener(this);
		spnScaleMin.addChangeListener(this);
		spnScaleMax.addChangeListener(this);
		spnNbScale.addChangeListener(this);
		spnNbBasis.addChangeListener(this);
		spnEnlargeFactor.addChangeListener(this);
		spnUpsamplingFactor.addChangeListener(this);
		spnNbGauss.addChangeListener(this);
		cmbNormalization.addItemListener(this);
		
		// Keys typed in a spinner also push all values, alongside the change events registered
		// above.
		spnNumberPoints.addKeyListener(this);
		spnScaleBack.addKeyListener(this);
		spnScaleMin.addKeyListener(this);
		spnScaleMax.addKeyListener(this);
		spnNbScale.addKeyListener(this);
		spnNbBasis.addKeyListener(this);
		spnEnlargeFactor.addKeyListener(this);
		spnUpsamplingFactor.addKeyListener(this);
		spnNbGauss.addKeyListener(this);
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		updateParams();
	}
	
	@Override 
    public void itemStateChanged(ItemEvent e) {
		updateParams();
	}

	/**
	 * Any exception thrown by set is discarded without a log message.
	 */
	public void setNumberOfPoints(int npoints) {
		
		try {
			spnNumberPoints.set(npoints);
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Writes the fields in the order shown. If any get throws, the fields already written keep
	 * their new values, the later ones keep their old values, and "Wrong format" is logged. The
	 * two SIFT scales are stored in sorted order: min 3.0 and max 1.5 give smin = 1.5 and smax =
	 * 3.0. The spinners themselves are not swapped.
	 */
	private void updateParams() {
		try {
			Params.nthin = spnNumberPoints.get();
			Params.scaleBack = spnScaleBack.get();
			if (spnScaleMin.get() <= spnScaleMax.get()) {
				Params.smin = spnScaleMin.get();
				Params.smax = spnScaleMax.get();
			} else {
				Params.smax = spnScaleMin.get();
				Params.smin = spnScaleMax.get();
			}
			Params.Nscale = spnNbScale.get();
			Params.NbasisVectSIFT = spnNbBasis.get();
			Params.sr = spnUpsamplingFactor.get();
			Params.normalize = (String)(cmbNormalization.getSelectedItem());
			Params.factorDiamBack = spnEnlargeFactor.get();
			Params.nbGauss = spnNbGauss.get();
			
		} catch (Exception ex) {
			Log.write("Wrong format");
		}
	}
	
	/**
	 * Copies Params into the controls. An exception stops the remaining set calls and is ignored.
	 */
	private void setGUI() {
		try {
			spnNumberPoints.set(Params.nthin);
			spnScaleBack.set(Params.scaleBack);
			spnScaleMin.set(Params.smin);
			spnScaleMax.set(Params.smax);
			spnNbScale.set(Params.Nscale);
			spnNbBasis.set(Params.NbasisVectSIFT);
			spnUpsamplingFactor.set(Params.sr);
			cmbNormalization.setSelectedItem(Params.normalize);
			spnEnlargeFactor.set(Params.factorDiamBack);
			spnNbGauss.set(Params.nbGauss);
		} catch (Exception e) {
		}
	}	

	/**
	 * Only keyTyped reacts; pressed and released events are left empty.
	 */
	@Override
	public void keyTyped(KeyEvent e) {
		updateParams();
		
	}

	@Override
	public void keyPressed(KeyEvent e) {}

	@Override
	public void keyReleased(KeyEvent e) {}
	
}
