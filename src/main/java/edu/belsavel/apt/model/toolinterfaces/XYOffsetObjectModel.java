package edu.belsavel.apt.model.toolinterfaces;

/**
 ** An x, y offset, such as a POS TARG in arcsec.
 **/
public interface XYOffsetObjectModel
{
    /**
     * Units depend on the use; this interface fixes none.
     */
    double getX();

    double getY();
}
