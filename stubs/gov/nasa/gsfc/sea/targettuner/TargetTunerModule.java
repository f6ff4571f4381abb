package gov.nasa.gsfc.sea.targettuner;

import gov.nasa.gsfc.sea.science.FocalPlane;

import javax.swing.JComponent;

/**
 * Stand-in for the target tuner's module: the tool that holds the viewer, its panel and the
 * instruments' focal planes.
 */
public interface TargetTunerModule
{
    JComponent getTargetPanel();

    TargetTunerViewer getViewer();

    FocalPlane[] getFocalPlanes();
}
