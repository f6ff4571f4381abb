package jsky.science;

/**
 * Stand-in for the jsky science library's sky position: a right ascension and a declination in
 * degrees, and the conversion between the angle units the tool uses.
 */
public class Coordinates
{
    /** Angle units for convert(), each given as how many of it make one degree. */
    public static final double DEGREE = 1.0;
    public static final double ARCSEC = 3600.0;

    private final double fRa;
    private final double fDec;

    public Coordinates(double ra, double dec)
    {
        fRa = ra;
        fDec = dec;
    }

    public double getRa()
    {
        return fRa;
    }

    public double getDec()
    {
        return fDec;
    }

    /** Converts an angle from one unit to another, for example 3.6 ARCSEC to 0.001 DEGREE. */
    public static double convert(double value, double fromUnit, double toUnit)
    {
        return value / fromUnit * toUnit;
    }

    public String toString()
    {
        return "(" + fRa + ", " + fDec + ")";
    }
}
