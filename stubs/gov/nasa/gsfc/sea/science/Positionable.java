package gov.nasa.gsfc.sea.science;

import gov.nasa.gsfc.sea.targettuner.Selectable;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import jsky.science.Coordinates;

/**
 * Stand-in for the sea science library's positionable object: something the viewer shows at a
 * sky position. Its listeners hear of each change; being selected picks the colour it is drawn in.
 */
public abstract class Positionable implements Selectable
{
    private final PropertyChangeSupport fChanges = new PropertyChangeSupport(this);
    private Coordinates fCoords;
    private boolean fSelected;

    public Coordinates getCoords()
    {
        return fCoords;
    }

    public void setCoords(Coordinates coords)
    {
        Coordinates old = fCoords;
        fCoords = coords;
        firePropertyChange("coords", old, coords);
    }

    public boolean isSelected()
    {
        return fSelected;
    }

    public void setSelected(boolean selected)
    {
        fSelected = selected;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        fChanges.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        fChanges.removePropertyChangeListener(listener);
    }

    protected void firePropertyChange(String name, Object oldValue, Object newValue)
    {
        fChanges.firePropertyChange(name, oldValue, newValue);
    }
}
