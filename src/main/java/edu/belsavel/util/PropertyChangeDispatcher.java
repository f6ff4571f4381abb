package edu.belsavel.util;

import java.beans.PropertyChangeListener;

/**
 ** An object that tells its listeners of changes to its properties.
 **/
public interface PropertyChangeDispatcher
{
    /**
     * Listeners hear changes of every property, not of one name.
     */
    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
