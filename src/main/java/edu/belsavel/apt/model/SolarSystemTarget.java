package edu.belsavel.apt.model;

/**
 ** A target that moves in the solar system. The proposal file holds none yet.
 **/
public abstract class SolarSystemTarget extends Target
{
    /**
     * Target keeps the number and name; subclasses give getTypeName().
     */
    protected SolarSystemTarget(int number, String name)
    {
        super(number, name);
    }
}
