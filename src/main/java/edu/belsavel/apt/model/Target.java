/*
 * Base of all targets: it holds a number and name that never change, and has no parent element.
 * Its text comes from the subclass's getTypeName, giving for example "Fixed Target 1: name".
 */
package edu.belsavel.apt.model;

import edu.belsavel.tina.model.TinaDocumentElement;

/**
 ** A target of the proposal, known by its number and name.
 **/
public abstract class Target extends TinaDocumentElement
{
    private final int fNumber;
    private final String fName;

    protected Target(int number, String name)
    {
        super(null);
        fNumber = number;
        fName = name;
    }

    public abstract String getTypeName();

    public String getName()
    {
        return fName;
    }

    public int getNumber()
    {
        return fNumber;
    }

    public String toString()
    {
        return getTypeName() + " " + fNumber + ": " + fName;
    }
}
