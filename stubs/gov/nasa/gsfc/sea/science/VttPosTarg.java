package gov.nasa.gsfc.sea.science;

import java.util.Locale;

import jsky.science.Coordinates;

/**
 * Stand-in for the sea science library's POS TARG label: drawn as a line from the target to the
 * POS TARG position, where the offset is written in arcsec.
 */
public class VttPosTarg extends Positionable
{
    private Coordinates fTargetCoords;
    private double fX;
    private double fY;

    public VttPosTarg(Coordinates posTargPosition, Coordinates targetPosition, double x, double y)
    {
        set(posTargPosition, targetPosition, x, y);
    }

    public void set(Coordinates posTargPosition, Coordinates targetPosition, double x, double y)
    {
        fTargetCoords = targetPosition;
        fX = x;
        fY = y;
        setCoords(posTargPosition);
    }

    public Coordinates getTargetCoords()
    {
        return fTargetCoords;
    }

    public String getText()
    {
        return String.format(Locale.ROOT, "POS TARG %.3f, %.3f", fX, fY);
    }
}
