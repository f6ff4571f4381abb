/*
 * Pairs a Target with one EquatorialPosition, built in the constructor with this target as parent.
 * The position object stays for the target's life, and only its coordinates change.
 */
package edu.belsavel.apt.model;

import jsky.science.Coordinates;

/**
 ** A target at a fixed equatorial position.
 **/
public class FixedTarget extends Target
{
    private final EquatorialPosition fPosition;

    public FixedTarget(int number, String name, Coordinates coordinates)
    {
        super(number, name);
        fPosition = new EquatorialPosition(this, coordinates);
    }

    public EquatorialPosition getPosition()
    {
        return fPosition;
    }

    public String getTypeName()
    {
        return "Fixed Target";
    }
}
