package edu.belsavel.apt.model;

/**
 ** A target given by a description rather than a position. The proposal file holds none yet.
 **/
public abstract class GenericTarget extends Target
{
    /**
     * Target keeps the number and name; subclasses give getTypeName().
     */
    protected GenericTarget(int number, String name)
    {
        super(number, name);
    }
}
