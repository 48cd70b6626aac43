/*
 * An ImageJ canvas that draws overlays on the image of a ZStack: optional concentric rings centred
 * on the image, a box around each patch, and a text label per patch. Boxes for selected and
 * unselected patches are styled separately. The constructor builds the ImageJ window around itself
 * and adds a toolbar whose button opens a DisplayDialog. Overlay styles are read from the static
 * Display settings on every paint, so changes show on the next repaint. Shift-click toggles a
 * patch's selection, repaints, and notifies the MainDialog if one was given.
 */
package galreto.stack;

import galreto.Params;
import galreto.display.Display;
import galreto.display.DisplayDialog;
import galreto.gui.ButtonIcon;
import galreto.project.MainDialog;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.StackWindow;

import java.awt.BasicStroke;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Panel;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JToolBar;

public class StackCanvas
        extends
            ImageCanvas
        implements
            ActionListener {

    /**
     * Supplies the patches that are drawn and toggled; paint skips all patch drawing when its
     * patches list is null.
     */
    private ZStack stack;

    private MainDialog main;

    /**
     * Image width and height in pixels, taken once at construction; paintRing centres and sizes
     * its circles from them.
     */
    private int nx, ny;

    private ButtonIcon drawing = new ButtonIcon("drawing", "Display controls");

    /**
     * Gates the shift-click toggle in mousePressed; nothing shown here changes it.
     */
    private boolean editable = true;

    public StackCanvas(ImagePlus imp, ZStack stack, MainDialog main) {
        super(imp);
        nx = imp.getWidth();
        ny = imp.getHeight();
        this.stack = stack;
        this.main = main;
        // Passing this canvas to the window constructor makes it the window's canvas; StackWindow
        // adds slice controls, so it is used only when there is more than one slice.
        if (imp.getStackSize() > 1) {
            imp.setWindow(new StackWindow(imp, this));
        } else {
            imp.setWindow(new ImageWindow(imp, this));
        }

        JToolBar tool = new JToolBar();
        tool.setFloatable(false);
        tool.add(drawing);
        // Add to the window
        ImageWindow win = imp.getWindow();
        Panel panel = new Panel();
        panel.setLayout(new FlowLayout(FlowLayout.LEFT));
        panel.add(tool);
        // Packing after adding the toolbar panel resizes the window so the toolbar fits below the
        // image.
        win.add(panel);
        win.pack();
        drawing.addActionListener(this);
        requestFocus();
    }

    /**
     * Paints the ring, the boxes and the text
     * 
     */
    @Override
    public void paint(Graphics graphics) {
        super.paint(graphics);
        Graphics2D g = (Graphics2D) graphics;
        paintRing(g);
        if (stack.patches == null)
            return;
        // Half-sizes of the patch box in image pixels: a visible width of 11 gives w = 5, and the
        // box spans xp-5 to xp+5, drawn m*10 screen pixels wide.
        int w = (Params.psf_visible_width[0] - 1) / 2;
        int h = (Params.psf_visible_width[1] - 1) / 2;
        double m = getMagnification();
        for (Patch patch : stack.patches) {
            // A patch is either selected or not, so it gets at most one box, styled by Display.box
            // or Display.boxun.
            if (patch.select && Display.box.show) {
                g.setColor(Display.box.getColor());
                Shape r = new Rectangle2D.Double(screenXD(patch.xp - w),
                        screenYD(patch.yp - h), (m * w * 2), (m * h * 2));
                // The style "Plain" draws a solid line; any other value draws a dashed line, 2 on
                // and 2 off.
                if (Display.box.config.equals("Plain"))
                    g.setStroke(new BasicStroke(Display.box.size));
                else
                    g.setStroke(new BasicStroke(Display.box.size,
                            BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, new float[]{2.0f, 2.0f}, 0.0f));
                g.draw(r);
            }
            if (!(patch.select) && Display.boxun.show) {
                g.setColor(Display.boxun.getColor());
                Shape r = new Rectangle2D.Double(screenXD(patch.xp - w),
                        screenYD(patch.yp - h), (m * w * 2), (m * h * 2));
                if (Display.boxun.config.equals("Plain"))
                    g.setStroke(new BasicStroke(Display.boxun.size));
                else
                    g.setStroke(new BasicStroke(Display.boxun.size,
                            BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, new float[]{2.0f, 2.0f}, 0.0f));
                g.draw(r);
            }
            // The label is anchored at the patch centre on screen. The config value picks one
            // field; a value matching none of the cases draws nothing.
            if (Display.text.show) {
                g.setColor(Display.text.getColor());
                g.setFont(new Font("Monospaced", Font.PLAIN, Display.text.size));
                int xp = screenXD(patch.xp);
                int yp = screenYD(patch.yp);
                if (Display.text.config.equals("ID")) {
                    g.drawString(patch.glob_id + "", xp, yp);
                }
                if (Display.text.config.equals("Distance")) {
                    g.drawString(nice(patch.dist), xp, yp);
                }
                if (Display.text.config.equals("Maximum")) {
                    g.drawString(nice(patch.max), xp, yp);
                }
                if (Display.text.config.equals("Z-test")) {
                    g.drawString(nice(patch.ztest_value), xp, yp);
                }
                if (Display.text.config.equals("X")) {
                    // Coordinate labels show the patch position plus its x, y or z offset.
                    g.drawString(nice(patch.xp + patch.x), xp, yp);
                }
                if (Display.text.config.equals("Y")) {
                    g.drawString(nice(patch.yp + patch.y), xp, yp);
                }
                if (Display.text.config.equals("Z")) {
                    g.drawString(nice(patch.zp + patch.z), xp, yp);
                }

            }
        }
    }

    /**
     * The outer circle's radius is half the smaller image side times magnification: a 512x256
     * image at magnification 2 gives 256 screen pixels. Inner circles are fractions of that
     * radius. The config names are compared case-insensitively, unlike the box and text styles.
     */
    private void paintRing(Graphics2D g) {
        if (!Display.ring.show)
            return;
        g.setColor(Display.ring.getColor());
        g.setStroke(new BasicStroke(Display.ring.size));
        double xc = screenXD(nx*0.5);
        double yc = screenYD(ny*0.5);
        double radius = getMagnification() * Math.min(nx, ny) * 0.5;
        double r = radius;
        g.draw(new Ellipse2D.Double(xc - r, yc - r, 2.0 * r, 2.0 * r));
        if (Display.ring.config.equalsIgnoreCase("4 rings")) {
            r = radius * 0.75;
            g.draw(new Ellipse2D.Double(xc - r, yc - r, 2.0 * r, 2.0 * r));
            r = radius * 0.5;
            g.draw(new Ellipse2D.Double(xc - r, yc - r, 2.0 * r, 2.0 * r));
            r = radius * 0.25;
            g.draw(new Ellipse2D.Double(xc - r, yc - r, 2.0 * r, 2.0 * r));
        } else if (Display.ring.config.equalsIgnoreCase("2 rings")) {
            r = radius * 0.5;
            g.draw(new Ellipse2D.Double(xc - r, yc - r, 2.0 * r, 2.0 * r));
        } else if (Display.ring.config.equalsIgnoreCase("10 rings")) {
            // Draws the inner circles at tenths of the radius; together with the outer circle
            // these make the ten rings.
            for (double k =0.1; k<=0.9;k+=0.1){
                r = radius*k;
                g.draw(new Ellipse2D.Double(xc - r, yc - r, 2.0 * r, 2.0 * r));
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the toolbar button is handled; the dialog is given this canvas.
        if (e.getSource() == drawing)
            new DisplayDialog(this);
    }

    /**
     * Shift-click toggles the selection of the patch under the cursor
     * 
     */
    @Override
    public void mousePressed(MouseEvent e) {
        // Converts the click to image coordinates, so the hit test matches the patch positions at
        // any zoom.
        int xm = super.offScreenX(e.getX());
        int ym = super.offScreenY(e.getY());
        boolean shift = (e.getModifiers() & Event.SHIFT_MASK) == Event.SHIFT_MASK;

        // Without shift, the click goes to ImageJ's default handling, so normal tool use is not
        // affected.
        if (editable & shift) {
            int w = (Params.psf_visible_width[0] - 1) / 2;
            // The horizontal half-width of the box is used as the hit tolerance around the click.
            Patch p = stack.patches.getPatchFromPositionXY(xm, ym, w);
            if (p != null)
                stack.patches.getPatchFromID(p.id).select = !stack.patches.getPatchFromID(p.id).select;
            // Repaints and notifies the dialog even when the click hit no patch.
            repaint();
            if (main != null)
                main.update();
        } else {
            super.mousePressed(e);
        }
    }

    /**
     * Formats a value with fewer decimals as its magnitude grows. The sign is added separately, so
     * the thresholds apply to the absolute value. For example, 12345 gives "1.235E+04", 45.678
     * gives "45.68", 5 gives "5.0000" and 0.0001 gives "1.000E-04". Both 0 and -0.0 return "0.0".
     * The decimal separator follows the default locale.
     */
    private String nice(double a) {
        double b = Math.abs(a);
        String n = a < 0 ? "-" : "";
        if (a == 0)
            return "0.0";
        if (b > 3000)
            return String.format(n + "%6.3E", b);
        if (b > 300)
            return String.format(n + "%4.1f", b);
        if (b > 30)
            return String.format(n + "%3.2f", b);
        if (b > 3)
            return String.format(n + "%2.4f", b);
        if (b > 0.003)
            return String.format(n + "%1.4f", b);
        return String.format(n + "%6.3E", b).trim();
    }

}
