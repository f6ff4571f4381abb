package gov.nasa.gsfc.sea.targettuner;

import java.awt.geom.Point2D;

import jsky.science.Coordinates;

/**
 * Stand-in for the target tuner's canvas coordinate system: the gnomonic (tangent plane)
 * projection of the sky onto the loaded image, north up and east left, about the sky position of
 * the image's centre, at its resolution in arcsec per pixel. The image lies centred on the canvas.
 */
public class CanvasCoordinateSystem
{
    private final ImageCanvas fCanvas;
    private final Coordinates fCentre;
    private final double fResolution;
    private final int fWidth;
    private final int fHeight;

    public CanvasCoordinateSystem(ImageCanvas canvas, Coordinates centre, double resolution, int width, int height)
    {
        fCanvas = canvas;
        fCentre = centre;
        fResolution = resolution;
        fWidth = width;
        fHeight = height;
    }

    /** Arcsec per pixel. */
    public double getResolution()
    {
        return fResolution;
    }

    public Point2D.Double coordsToCanvas(Coordinates position)
    {
        double ra = Math.toRadians(position.getRa() - fCentre.getRa());
        double dec = Math.toRadians(position.getDec());
        double dec0 = Math.toRadians(fCentre.getDec());
        double cosDistance = Math.sin(dec0) * Math.sin(dec) + Math.cos(dec0) * Math.cos(dec) * Math.cos(ra);
        // A position more than 90 degrees from the centre has no place on the tangent plane.
        if (cosDistance <= 0) return new Point2D.Double(Double.NaN, Double.NaN);
        double xi = Math.cos(dec) * Math.sin(ra) / cosDistance;
        double eta = (Math.cos(dec0) * Math.sin(dec) - Math.sin(dec0) * Math.cos(dec) * Math.cos(ra)) / cosDistance;
        return imageToCanvas(new Point2D.Double(fWidth / 2.0 - xi * pixelsPerRadian(), fHeight / 2.0 - eta * pixelsPerRadian()));
    }

    public Coordinates canvasToCoords(Point2D.Double point)
    {
        Point2D.Double image = canvasToImage(point);
        double xi = (fWidth / 2.0 - image.x) / pixelsPerRadian();
        double eta = (fHeight / 2.0 - image.y) / pixelsPerRadian();
        double dec0 = Math.toRadians(fCentre.getDec());
        double across = Math.cos(dec0) - eta * Math.sin(dec0);
        double ra = fCentre.getRa() + Math.toDegrees(Math.atan2(xi, across));
        double dec = Math.toDegrees(Math.atan2(Math.sin(dec0) + eta * Math.cos(dec0), Math.hypot(xi, across)));
        return new Coordinates((ra % 360.0 + 360.0) % 360.0, dec);
    }

    public Point2D.Double canvasToImage(Point2D.Double point)
    {
        return new Point2D.Double(point.x - originX(), point.y - originY());
    }

    public Point2D.Double imageToCanvas(Point2D.Double point)
    {
        return new Point2D.Double(point.x + originX(), point.y + originY());
    }

    private double pixelsPerRadian()
    {
        return Coordinates.convert(Math.toDegrees(1.0), Coordinates.DEGREE, Coordinates.ARCSEC) / fResolution;
    }

    /** Where the image's top left corner lies on the canvas. */
    private int originX()
    {
        return Math.max(0, (fCanvas.getWidth() - fWidth) / 2);
    }

    private int originY()
    {
        return Math.max(0, (fCanvas.getHeight() - fHeight) / 2);
    }
}
