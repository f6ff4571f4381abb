package edu.belsavel.apt.model.toolinterfaces;

/**
 ** What the tools read and write of an exposure. Unset strings are "", not null.
 **/
public interface ExposureObjectModel
{
    /** The POS TARG offset in arcsec. */
    XYOffsetObjectModel getPosTargObjectModel();

    /**
     * Both in arcsec; listeners hear of it only when x or y differs from the current offset.
     */
    void setPosTarg(double x, double y);

    String getConfig();

    String getAperture();

    String getSpectralElement();

    String getSpectralElement2();

    /** The value of an optional parameter such as CAMERA-FOCUS, or null when it is not set. */
    Object getOptionalParameterByName(String name);

    /** The exposure this one is the secondary of, or null. */
    ExposureObjectModel getPrimaryExposure();
}
