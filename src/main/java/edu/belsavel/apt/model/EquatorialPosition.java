package edu.belsavel.apt.model;

import edu.belsavel.tina.model.TinaDocumentElement;

import jsky.science.Coordinates;

/**
 ** The equatorial position of a fixed target. Its listeners hear of each new position.
 **/
public class EquatorialPosition extends TinaDocumentElement
{
    private Coordinates fCoordinates;

    public EquatorialPosition(FixedTarget target, Coordinates coordinates)
    {
        super(target);
        fCoordinates = coordinates;
    }

    public Coordinates getCoordinates()
    {
        return fCoordinates;
    }

    public void setCoordinates(Coordinates coordinates)
    {
        Coordinates old = fCoordinates;
        fCoordinates = coordinates;
        // PropertyChangeSupport sends nothing when old and new are equal by equals() and both
        // non-null, so setting an equal position notifies no one.
        firePropertyChange("coordinates", old, coordinates);
    }
}
