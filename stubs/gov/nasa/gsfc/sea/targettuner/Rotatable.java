package gov.nasa.gsfc.sea.targettuner;

/**
 * Stand-in for the target tuner's rotatable viewer object: one that a Shift+drag turns, its angle
 * in degrees counter-clockwise on the screen.
 */
public interface Rotatable
{
    double getAngle();

    void setAngle(double angle);
}
