package gov.nasa.gsfc.sea.science;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the sea science library's focal plane: the apertures of one instrument.
 */
public class FocalPlane
{
    private final List<Aperture> fApertures;

    public FocalPlane(List<Aperture> apertures)
    {
        fApertures = apertures;
    }

    public Iterator<Aperture> getApertures()
    {
        return fApertures.iterator();
    }
}
