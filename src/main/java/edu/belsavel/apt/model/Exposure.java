/*
 * Holds one exposure's fields and its POS TARG offset in arcsec. The constructor sets every field
 * but the offset, and the offset is the only one that can change. setPosTarg swaps in a new
 * immutable XYOffset. It fires "posTarg" only when x or y really differs.
 */
package edu.belsavel.apt.model;

import edu.belsavel.apt.model.toolinterfaces.ExposureObjectModel;
import edu.belsavel.apt.model.toolinterfaces.XYOffsetObjectModel;
import edu.belsavel.tina.model.TinaDocumentElement;

import java.util.Map;

/**
 ** An exposure of the proposal: its target, instrument config, aperture, spectral elements,
 **  optional parameters, POS TARG offset (arcsec) and, for a secondary exposure, its primary.
 **  Its listeners hear of each change to the POS TARG.
 **/
public class Exposure extends TinaDocumentElement implements ExposureObjectModel, TargetContainer
{
    private final int fNumber;
    private final Target fTarget;
    private final String fConfig;
    private final String fAperture;
    private final String fSpectralElement;
    private final String fSpectralElement2;
    private final Map<String, String> fOptionalParameters;
    private final Exposure fPrimaryExposure;
    /**
     * Starts at (0, 0), so calling setPosTarg(0, 0) on a new exposure fires nothing.
     */
    private XYOffset fPosTarg = new XYOffset();

    public Exposure(int number, Target target, String config, String aperture, String spectralElement,
            String spectralElement2, Map<String, String> optionalParameters, Exposure primaryExposure)
    {
        // An exposure has no parent element.
        super(null);
        fNumber = number;
        fTarget = target;
        fConfig = config;
        fAperture = aperture;
        fSpectralElement = spectralElement;
        fSpectralElement2 = spectralElement2;
        // The map is held as passed, and lookups read it directly, so a null map would make every
        // lookup throw NullPointerException.
        fOptionalParameters = optionalParameters;
        fPrimaryExposure = primaryExposure;
    }

    public Target getTarget()
    {
        return fTarget;
    }

    public XYOffsetObjectModel getPosTargObjectModel()
    {
        return fPosTarg;
    }

    public void setPosTarg(double x, double y)
    {
        // The old offset is kept so listeners get both values.
        XYOffset old = fPosTarg;
        fPosTarg = new XYOffset(x, y);
        // This check is needed because XYOffset keeps Object's equals, so two distinct instances
        // never compare equal and PropertyChangeSupport alone would fire on every call. For
        // example, (30, 20) then (30, 20) fires nothing, and (30, 20) then (-10, 5) fires once.
        if (x != old.getX() || y != old.getY()) firePropertyChange("posTarg", old, fPosTarg);
    }

    public String getConfig()
    {
        return fConfig;
    }

    public String getAperture()
    {
        return fAperture;
    }

    public String getSpectralElement()
    {
        return fSpectralElement;
    }

    public String getSpectralElement2()
    {
        return fSpectralElement2;
    }

    /**
     * Returns null for any name not in the map; readProposal only ever adds CAMERA-FOCUS.
     */
    public Object getOptionalParameterByName(String name)
    {
        return fOptionalParameters.get(name);
    }

    public ExposureObjectModel getPrimaryExposure()
    {
        // Null when this exposure is not a secondary of another.
        return fPrimaryExposure;
    }

    public String toString()
    {
        return "Exposure " + fNumber + ": " + fConfig + " " + fAperture;
    }
}
