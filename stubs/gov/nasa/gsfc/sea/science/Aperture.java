package gov.nasa.gsfc.sea.science;

import gov.nasa.gsfc.sea.targettuner.CanvasCoordinateSystem;
import gov.nasa.gsfc.sea.targettuner.Rotatable;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Stand-in for the sea science library's instrument aperture: its SIAF name, parity, POS
 * TARG offset angle (degrees) and size (arcsec), and, once placed in the viewer, its name,
 * position and angle.
 */
public class Aperture extends Positionable implements Rotatable
{
    private final String fSiafName;
    private final int fParity;
    private final double fPosTargOffsetAngle;
    private final double fWidth;
    private final double fHeight;
    private String fName = "";
    private double fAngle;

    public Aperture(String siafName, int parity, double posTargOffsetAngle, double width, double height)
    {
        fSiafName = siafName;
        fParity = parity;
        fPosTargOffsetAngle = posTargOffsetAngle;
        fWidth = width;
        fHeight = height;
    }

    public String getSiafName()
    {
        return fSiafName;
    }

    public int getParity()
    {
        return fParity;
    }

    public double getPosTargOffsetAngle()
    {
        return fPosTargOffsetAngle;
    }

    public String getName()
    {
        return fName;
    }

    public void setName(String name)
    {
        fName = name;
    }

    public double getAngle()
    {
        return fAngle;
    }

    public void setAngle(double angle)
    {
        double old = fAngle;
        fAngle = angle;
        firePropertyChange("angle", old, angle);
    }

    /** The aperture's outline on the canvas: its size, turned by its angle about its position. */
    public Shape getOutline(CanvasCoordinateSystem sky)
    {
        Point2D.Double centre = sky.coordsToCanvas(getCoords());
        double width = fWidth / sky.getResolution();
        double height = fHeight / sky.getResolution();
        Shape box = new Rectangle2D.Double(centre.x - width / 2, centre.y - height / 2, width, height);
        return AffineTransform.getRotateInstance(-Math.toRadians(fAngle), centre.x, centre.y).createTransformedShape(box);
    }

    /** A new aperture of the same definition, not yet named, placed or turned. */
    public Aperture clone()
    {
        return new Aperture(fSiafName, fParity, fPosTargOffsetAngle, fWidth, fHeight);
    }
}
