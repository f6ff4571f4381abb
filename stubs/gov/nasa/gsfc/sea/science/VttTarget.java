package gov.nasa.gsfc.sea.science;

import jsky.science.Coordinates;

/**
 * Stand-in for the sea science library's target marker: a target's type, name and number, drawn
 * as a circle at its sky position.
 */
public class VttTarget extends Positionable
{
    /** The marker's radius in canvas pixels. */
    public static final int RADIUS = 8;

    private final String fTypeName;
    private final String fName;
    private final int fNumber;

    public VttTarget(String typeName, String name, int number, Coordinates position)
    {
        fTypeName = typeName;
        fName = name;
        fNumber = number;
        setCoords(position);
    }

    public String getName()
    {
        return fName;
    }

    /** Whether this marks the target of that type, name and number. */
    public boolean marks(String typeName, String name, int number)
    {
        return fTypeName.equals(typeName) && fName.equals(name) && fNumber == number;
    }
}
