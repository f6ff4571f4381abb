package edu.belsavel.tina.model;

import edu.belsavel.util.PropertyChangeDispatcher;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 ** An element of a proposal document: it knows the element it belongs to, if any, and tells
 **  its listeners of changes to its properties.
 **/
public abstract class TinaDocumentElement implements PropertyChangeDispatcher
{
    private final TinaDocumentElement fParent;
    /**
     * Events carry this element as their source.
     */
    private final PropertyChangeSupport fChanges = new PropertyChangeSupport(this);

    protected TinaDocumentElement(TinaDocumentElement parent)
    {
        // Null for a top-level element, as for targets and exposures.
        fParent = parent;
    }

    public TinaDocumentElement getParent()
    {
        return fParent;
    }

    /**
     * A listener added twice hears each event twice.
     */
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
        // Sends nothing when old and new are equal and non-null; two nulls do send.
        fChanges.firePropertyChange(name, oldValue, newValue);
    }
}
