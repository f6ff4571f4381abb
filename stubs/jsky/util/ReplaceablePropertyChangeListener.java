package jsky.util;

import java.beans.PropertyChangeListener;

/**
 * Stand-in for the jsky utility library's property change listener that is also told when an
 * object it listens to is replaced by another.
 */
public interface ReplaceablePropertyChangeListener extends PropertyChangeListener
{
    void replaceObject(ReplacementEvent replaceEvent);
}
