/*
 * An immutable x, y pair; the no-argument form is (0, 0). A new offset is always a new instance,
 * compared by value only where a caller checks x and y.
 */
package edu.belsavel.apt.model;

import edu.belsavel.apt.model.toolinterfaces.XYOffsetObjectModel;

public class XYOffset implements XYOffsetObjectModel
{
    private final double fX;
    private final double fY;

    public XYOffset()
    {
        this(0.0, 0.0);
    }

    public XYOffset(double x, double y)
    {
        fX = x;
        fY = y;
    }

    public double getX()
    {
        return fX;
    }

    public double getY()
    {
        return fY;
    }

    public String toString()
    {
        return "(" + fX + ", " + fY + ")";
    }
}
