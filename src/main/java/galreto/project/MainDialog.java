package galreto.project;

import galreto.Constants;
import galreto.Log;
import galreto.Params;
import galreto.SettingsDialog;
import galreto.data.HyperMatrix;
import galreto.filemanager.IO;
import galreto.gui.WalkBar;
import galreto.lib.Loader;
import galreto.processing.ProcessingPanel;
import galreto.stack.Patch;
import galreto.stack.Patches;
import galreto.stack.ZStack;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GUI;
import ij.process.Blitter;
import ij.process.ImageProcessor;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

/**
 * <p>
 * Main window of the application, contains a toolbar, a table listing stacks, a status bar and buttons
 * </p>
 */
public class MainDialog extends JDialog implements ActionListener, WindowListener {	
	public ProjectTable table;												// Project table 
	private Project project;												// Selected project
	public ProcessingPanel pnProcessing;									// Contains Properties, the button Process and a progress table
	public Toolbar toolbar;													// Top buttons toolbar
	private WalkBar statusbar;                                              // Status bar
	public SettingsDialog settingsDialog = null;                            // Data path and processing options    
	
	public JButton bnAdd = new JButton("Add Images or Stacks");				// Button to add files or folders
	public JButton bnRemove = new JButton("Remove Selected Files");			// Button to remove files
	private JPanel cardsLeft = new JPanel(new CardLayout());				// Contains two cards : DragAndDropPanel and ProjectTable
	
	/**
	 * <p>
	 * Creates the primary window (JDialog)
	 * </p>
	 * 
	 * @param pathJar path JAR <br>
	 * 
	 * @see Toolbar
	 * @see SettingsDialog
	 * @see ProcessingPanel
	 * @see ProjectTable
	 */
	public MainDialog(String pathJar) {
		// The dialog's owner is a new JFrame that is never shown.
		super(new JFrame(), Constants.name + " " + Constants.version);
		
		project = new Project(pathJar);
		Loader.searchSIFTBasis(project);
		
		toolbar = new Toolbar(this);
		statusbar = new WalkBar(Constants.copyright, 100);	
		settingsDialog = new SettingsDialog(project);		
		table = new ProjectTable(project, this);
		pnProcessing = new ProcessingPanel(project,this);
			
		// Toolbar between the table and pnProcessing
		JToolBar toolStack = new JToolBar("Stack");
		toolStack.setLayout(new GridLayout(1,2));
		toolStack.setFloatable(false);
		toolStack.add(bnAdd);
		toolStack.add(bnRemove);
		
		// Left panel contains two cards : A DragAndDrop and a ProjectTable		
		cardsLeft.setBorder(BorderFactory.createEtchedBorder());
		// The card names "0" and "1" must match those used in update().
		cardsLeft.add(new DragAndDropPanel(this, project), "0");
		cardsLeft.add(table.getPane(300, 200), "1");
		
		// Left Panel
		JPanel pn1 = new JPanel(new BorderLayout());
		pn1.add(cardsLeft, BorderLayout.CENTER);
		pn1.add(toolStack, BorderLayout.SOUTH);
		
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pn1, pnProcessing);
		split.setOneTouchExpandable(true);
		split.setDividerLocation(300);

		JPanel main = new JPanel(new BorderLayout());
		main.add(toolbar, BorderLayout.NORTH); 
		main.add(split, BorderLayout.CENTER);    
        main.add(statusbar, BorderLayout.SOUTH);  		
		
        // register actions
        bnAdd.addActionListener(this);
        bnRemove.addActionListener(this);
		addWindowListener(this);
 
		// finish and display
		add(main);
		pack(); 				
		GUI.center(this);   
		setVisible(true);


		Log.init(statusbar, project);
	}

	@Override
    public void actionPerformed(ActionEvent e) {
		if (e.getSource() == toolbar.bnSetting) {
			settingsDialog.setVisible(true);			
						
		} else if (e.getSource() == toolbar.bnSave) {
			// A cancelled dialog returns null, which is stored in project.path, and nothing is
			// written.
			project.path = IO.browseSaveProject(project.path);
			if (project.path != null) {
				project.save(project.path);			
				pnProcessing.table.update(project);
								
				// Export processed patch table as an ASCII file				
				File file = new File(project.path + File.separator + "patchesTable.csv");
				// Any export failure here is only printed, and the TIFF export below still runs.
				try (BufferedWriter buffer = new BufferedWriter(new FileWriter(file))) {
					System.out.printf("Coucou");
					int nrows = pnProcessing.table.getRowCount();
				    int ncols = pnProcessing.table.getColumnCount();
                    System.out.printf("Coucou-1");
                    Object value;
                    String row = "";
                    
                    // write header of CSV file
                    
                    buffer.write("Image name \t ID \t X \t Y \t Z \t Quality \t Dist \t Max \t Valid  \n");
                    
					for (int r=0;r<nrows;r++) { 
						
						row = "";
						for (int c=0;c<ncols;c++) {
							value = pnProcessing.table.getModel().getValueAt(r,c);
							row += value + ((c == ncols - 1)? "":"\t ");
						}
						buffer.write(row + "\n");
						
					}						
				}catch (Exception ex) {
					System.out.println(ex);
				}	
				
				
				// Export raw patches, processed patches, background, projected patches and PCA components
				
				int[] sz;
				if (Params.dim == 2)
					sz = new int[] { Params.psf_visible_width[0], Params.psf_visible_width[1], 1 };
				else
					sz = new int[] { Params.psf_visible_width[0], Params.psf_visible_width[1], Params.psf_visible_width[2] };
				
				// Frame i of every exported stack follows this global-id order.
				Patches sel = project.getAllPatchesSortedByGlobId();
				
				// intialize stacks
				ImagePlus imp_raw = IJ.createHyperStack("Raw Patches",sz[0], sz[1], 1, sz[2], sel.size(), 32);
				ImagePlus imp_process = IJ.createHyperStack("Processed Patches",sz[0], sz[1], 1, sz[2], sel.size(), 32);
				ImagePlus imp_back = IJ.createHyperStack("Background Patches",sz[0], sz[1], 1, sz[2], sel.size(), 32);
				ImagePlus imp_proj = IJ.createHyperStack("Projected Patches",sz[0], sz[1], 1, sz[2], sel.size(), 32);
				
				// add each patches of all z-stacks
				int[] pos;
				// ImageJ stack positions are 1-based.
				int i = 1;
								
				for (Patch patch : sel) {
					
					if (Params.dim == 2)
						pos = new int[] { patch.xp, patch.yp, 0 };
					else
						pos = new int[] { patch.xp, patch.yp, patch.zp };
					
					HyperMatrix im = patch.stack.getHyperMatrix();
					
					// copy patch and make an ImagePlus from HyperMatrix ==> slices > 1
					ImagePlus p_raw = HyperMatrix.HyperMatrix2ImagePlus(im.getPatch(pos, sz));
					// The background is the raw patch minus the patch data.
					ImagePlus p_back = HyperMatrix.HyperMatrix2ImagePlus(im.getPatch(pos, sz).sub(patch.data));
					ImagePlus p_proj = HyperMatrix.HyperMatrix2ImagePlus(project.eigen.projPatch(patch));
					ImagePlus p_process;										
					
					
					
					// After preprocessing the registered data is exported instead of the raw patch
					// data.
					if (project.isPreprocessed){
						p_process = HyperMatrix.HyperMatrix2ImagePlus(patch.data_register);
					}
					else{
						p_process = HyperMatrix.HyperMatrix2ImagePlus(patch.data);
					}
					
					
					
					// fill the stacks
					if (p_raw != null) {
						// At most sz[2] planes are copied into each frame.
						for (int z = 1; z <= Math.min(p_raw.getNSlices(), sz[2]); z++) {
							// Image
							
							ImageProcessor ip = p_raw.getStack().getProcessor(z);
														
							// This selects the target plane of channel 1, slice z and frame i, so
							// the following getProcessor() returns that plane without a display
							// refresh.
							imp_raw.setPositionWithoutUpdate(1, z, i);
							ImageProcessor op = imp_raw.getProcessor();
							op.copyBits(ip, 0, 0, Blitter.COPY);
							
							// Processed Patches
							ip =  p_process.getStack().getProcessor(z);
							imp_process.setPositionWithoutUpdate(1, z, i);
							op = imp_process.getProcessor();
							op.copyBits(ip, 0, 0, Blitter.COPY);
							
							// Residual
							ip = p_back.getStack().getProcessor(z);
							imp_back.setPositionWithoutUpdate(1, z, i);
							op = imp_back.getProcessor();
							op.copyBits(ip, 0, 0, Blitter.COPY);
							
							// Projection
							ip = p_proj.getStack().getProcessor(z);
							imp_proj.setPositionWithoutUpdate(1, z, i);
							op = imp_proj.getProcessor();
							op.copyBits(ip, 0, 0, Blitter.COPY);							
						}
					}
					
					i++;
				}
			
				
				// filling done => Save raw, processed, bg, proj		
				
				IJ.save(imp_raw, project.path + File.separator + "RawPatches" + ".tif");
				IJ.save(imp_process, project.path + File.separator + "ProcessedPatches" + ".tif");
				IJ.save(imp_back, project.path + File.separator + "BackgroundPatches" + ".tif");
				IJ.save(imp_proj, project.path + File.separator + "ProjectedPatches" + ".tif");
				
				
				// HyperMatrix -> Image Plus 
				
				ImagePlus eig = HyperMatrix.HyperMatrix2ImagePlus(project.eigen.eigenElements);
				
				// Save PCA				
				
				IJ.save(eig, project.path + File.separator + "GalreTo" + ".tif");				
				
			}
			
		} else if (e.getSource() == bnAdd) {
			// update() runs even when the chooser is cancelled.
			String path = IO.browseOpen(".");
			if (path != null)
				project.addEntry(new File(path).getAbsolutePath());
			update();

		} else if (e.getSource() == bnRemove) {
			ArrayList<ZStack> stacks = table.getSelectedStack();
			// All selected stacks are removed before a single table refresh.
			for (ZStack stack: stacks) {
				Log.write("Remove stack "+ stack.getName());				
				project.remove(stack);								
			}
			update();
			
		}
	}
	
	/**
	 * <p>
	 * Changes the values of the table and updates the panel
	 * </p>
	 */
	public void changeValues() {
		table.changeValues(project);    // Change if necessary stacks values(cal)
		pnProcessing.update();          // Update the panel
	}
	
	/**
	 * <p>
	 * Updates the table and the panel and makes the ProjectTable card visible if project has stacks or DragAndDropPanel card
	 * otherwise 
	 * </p>
	 */
	public void update() {
		table.update(project);					// Update the project table
		pnProcessing.update();          		// Update the panel
		CardLayout cl = (CardLayout)(cardsLeft.getLayout());
		// An empty project shows the drag-and-drop card, and otherwise the table.
		cl.show(cardsLeft, (project.size()==0) ? "0" : "1");        
	}

	@Override public void windowOpened(WindowEvent e) {}
	/**
	 * dispose() also fires windowClosed, so closeOpenImages can run twice on one close and must
	 * tolerate that.
	 */
	@Override public void windowClosing(WindowEvent e) {
		project.closeOpenImages();
		dispose();
	}
	@Override public void windowClosed(WindowEvent e) {
		project.closeOpenImages();
		dispose();
	}
	@Override public void windowIconified(WindowEvent e) {}
	@Override public void windowDeiconified(WindowEvent e) {}
	@Override public void windowActivated(WindowEvent e) {}
	@Override public void windowDeactivated(WindowEvent e) {}
}
