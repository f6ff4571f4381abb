package edu.belsavel.apt.model;

/**
 ** A proposal element that points at a target, such as an exposure.
 **/
public interface TargetContainer
{
    /**
     * May give null: an exposure keeps whatever target it was built with.
     */
    Target getTarget();
}
