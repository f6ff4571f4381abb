package edu.belsavel.tina.controller;

/**
 ** Told by a TinaContext each time its selection or lead element changes.
 **/
public interface TinaContextListener
{
    /**
     * Called after the change, once per setter call, with nothing about what changed.
     */
    void contextChanged();
}
