package gov.nasa.gsfc.sea.targettuner;

import gov.nasa.gsfc.sea.science.Aperture;
import gov.nasa.gsfc.sea.science.Positionable;
import gov.nasa.gsfc.sea.science.VttPosTarg;
import gov.nasa.gsfc.sea.science.VttTarget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import jsky.science.Coordinates;

/**
 * Stand-in for the target tuner's image canvas, a plain renderer: it draws the loaded image, and
 * on it the targets, the apertures turned by their angle and the POS TARG labels placed there.
 */
public class ImageCanvas extends JComponent
{
    private BufferedImage fImage;
    private CanvasCoordinateSystem fCoordinateSystem;
    private final List<Positionable> fObjects = new ArrayList<>();
    private boolean fTargetDrawn;
    private boolean fTargetNameDrawn;

    public ImageCanvas()
    {
        setPreferredSize(new Dimension(640, 640));
    }

    /** Shows an image whose centre lies at that sky position, at that many arcsec per pixel. */
    public void setImage(BufferedImage image, Coordinates centre, double resolution)
    {
        fImage = image;
        fCoordinateSystem = new CanvasCoordinateSystem(this, centre, resolution, image.getWidth(), image.getHeight());
        repaint();
    }

    public boolean containsImages()
    {
        return fImage != null;
    }

    public CanvasCoordinateSystem getCoordinateSystem()
    {
        return fCoordinateSystem;
    }

    /** The targets, apertures and labels placed on the image, in drawing order. */
    public List<Positionable> getObjects()
    {
        return fObjects;
    }

    public void removeObjectsByClass(Class type)
    {
        fObjects.removeIf(type::isInstance);
        repaint();
    }

    /** Whether targets are drawn, and whether their names are written beside them. */
    public void setTargetDrawn(boolean targetDrawn, boolean targetNameDrawn)
    {
        fTargetDrawn = targetDrawn;
        fTargetNameDrawn = targetNameDrawn;
        repaint();
    }

    protected void paintComponent(Graphics graphics)
    {
        if (fImage == null) return;
        Graphics2D g = (Graphics2D) graphics;
        Point2D.Double origin = fCoordinateSystem.imageToCanvas(new Point2D.Double(0, 0));
        g.drawImage(fImage, (int) origin.x, (int) origin.y, null);
        for (Positionable object : fObjects)
        {
            g.setColor(object.isSelected() ? Color.GREEN : Color.LIGHT_GRAY);
            Point2D.Double at = fCoordinateSystem.coordsToCanvas(object.getCoords());
            if (object instanceof Aperture) {
                Shape outline = ((Aperture) object).getOutline(fCoordinateSystem);
                g.draw(outline);
                g.drawString(((Aperture) object).getName(), outline.getBounds().x, outline.getBounds().y - 3);
            } else if (object instanceof VttPosTarg) {
                g.draw(new Line2D.Double(fCoordinateSystem.coordsToCanvas(((VttPosTarg) object).getTargetCoords()), at));
                g.drawString(((VttPosTarg) object).getText(), (float) at.x + 4, (float) at.y - 4);
            } else if (fTargetDrawn) {
                int r = VttTarget.RADIUS;
                g.draw(new Ellipse2D.Double(at.x - r, at.y - r, 2 * r, 2 * r));
                if (fTargetNameDrawn) g.drawString(((VttTarget) object).getName(), (float) at.x + r, (float) at.y + 2 * r);
            }
        }
    }
}
