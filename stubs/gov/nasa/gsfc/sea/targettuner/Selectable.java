package gov.nasa.gsfc.sea.targettuner;

/**
 * Stand-in for the target tuner's selectable viewer object: the viewer draws a selected object
 * in its highlight colour.
 */
public interface Selectable
{
    void setSelected(boolean selected);
}
