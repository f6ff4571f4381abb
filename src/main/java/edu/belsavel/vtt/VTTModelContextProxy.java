/*
 * Keeps a Visual Target Tuner canvas in step with a Tina document. When the context's inferred
 * selection changes, contextChanged clears the apertures, targets and postarg labels drawn before,
 * loads an image if needed, and rebuilds them from the selected exposures, positions and fixed
 * targets. Exposure fields are mapped to a SIAF aperture name through SiafPhase2NameMap and then
 * to a focal-plane aperture. Postarg offsets in arcseconds are rotated into V2,V3 offsets in
 * degrees and then into image pixels. The reverse path turns a dragged aperture or target back
 * into a model postarg, and model and canvas objects call back through propertyChange.
 */
package edu.belsavel.vtt;

import edu.belsavel.apt.model.EquatorialPosition;
import edu.belsavel.apt.model.FixedTarget;
import edu.belsavel.apt.model.GenericTarget;
import edu.belsavel.apt.model.SolarSystemTarget;
import edu.belsavel.apt.model.Target;
import edu.belsavel.apt.model.TargetContainer;
import edu.belsavel.apt.model.XYOffset;
import edu.belsavel.apt.model.toolinterfaces.ExposureObjectModel;
import edu.belsavel.apt.model.toolinterfaces.XYOffsetObjectModel;
import edu.belsavel.hst.SiafPhase2NameMap;
import edu.belsavel.tina.controller.TinaContext;
import edu.belsavel.tina.controller.TinaContextListener;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.util.PropertyChangeDispatcher;

import gov.nasa.gsfc.sea.science.Aperture;
import gov.nasa.gsfc.sea.science.FocalPlane;
import gov.nasa.gsfc.sea.science.Positionable;
import gov.nasa.gsfc.sea.science.VttPosTarg;
import gov.nasa.gsfc.sea.science.VttTarget;
import gov.nasa.gsfc.sea.targettuner.CanvasCoordinateSystem;
import gov.nasa.gsfc.sea.targettuner.Rotatable;
import gov.nasa.gsfc.sea.targettuner.Selectable;
import gov.nasa.gsfc.util.MessageLogger;

import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import jsky.science.Coordinates;
import jsky.util.ReplaceablePropertyChangeListener;
import jsky.util.ReplacementEvent;

/**
 ** Keeps the Visual Target Tuner viewer in sync with the Tina document context:
 **  the apertures, targets and postarg labels shown follow the selected
 **  exposures and targets.
 **/
public class VTTModelContextProxy implements TinaContextListener, PropertyChangeListener, ReplaceablePropertyChangeListener
{
    /**
     * Context whose inferred document elements drive contextChanged. The one-argument constructor
     * leaves it null until setContext is called.
     */
    private TinaContext fContext;
    /**
     * Owning tool. It supplies the viewer and canvas, the target panel, the focal planes and image
     * loading.
     */
    private VTT fParent;

    /**
     * Aperture last built or selected. Many methods return early, or give a zero offset, while it
     * is null.
     */
    private Aperture fAperture;
    private VttTarget fVttTarget;
    private VttPosTarg fVttPosTarg;

    /**
     * Items added to the viewer since the last context change. contextChanged closes them in the
     * viewer and then empties the lists.
     */
    private ArrayList fApertures;
    private ArrayList fTargets;
    private ArrayList fPosTargList;

    /**
     * fPosTarg is the current postarg offset in arcseconds and is never null after setPosTarg.
     * fNewPosTarg holds the offset derived by setNewPosTargOffset until a caller copies it over.
     */
    private XYOffsetObjectModel fPosTarg, fNewPosTarg;
    /**
     * Orientation given to each newly built aperture. A rotation drag updates it, and initialize
     * resets it to zero.
     */
    private double fOrientationAngle;
    /**
     * Cosine and sine of the aperture's postarg offset angle. getV2V3OffsetFromPosTarg caches them
     * and getPosTargFromV2V3Offset reads them, so the inverse uses whatever angle the last forward
     * conversion saw (zero for both before any forward conversion).
     */
    private double fCosThetaRad;
    private double fSinThetaRad;

    /**
     * Only read and written through its getter and setter; the conversions in this class ask the
     * viewer's target canvas for its coordinate system instead.
     */
    private CanvasCoordinateSystem fCanvasCoordinateSystem;

    /**
     * Sky positions: the target, the aperture (target plus postarg offset), and the postarg
     * label's point. initialize sets all three to the origin rather than null.
     */
    private Coordinates fAperturePosition;
    private Coordinates fTargetPosition;
    private Coordinates fPosTargPosition;

    /**
     * Holds both directions for each aperture added: exposure to aperture and aperture to
     * exposure.
     */
    private Hashtable fExposureKeyTable;

    /**
     ** Maps exposure parameters to SIAF aperture names.
     **/
    private SiafPhase2NameMap f_SiafPhase2NameMap = null;
    private File f_MappingFile;

    /**
     * Document elements last passed to createApertures, createTargets and createPosTargLabels. The
     * drag handlers and setTinaPosTarg read them back to find which model object to update.
     */
    private Object fCurrentApertureElement, fCurrentTargetElement, fCurrentPosTargElement;



    public VTTModelContextProxy(VTT ParentTool)
    {
        // Builds with no context, so setContext must run before contextChanged can read fContext.
        this(ParentTool, null);
    }

    public VTTModelContextProxy(VTT ParentTool, TinaContext TinaRoot)
    {


        this.fParent = ParentTool;
        this.fContext = TinaRoot;

        fApertures = new ArrayList();
        fTargets = new ArrayList();
        fPosTargList = new ArrayList();
        fExposureKeyTable = new Hashtable();

        /**
         ** Listen for properties from the Target Panel...
         **/
        fParent.getTargetPanel().addPropertyChangeListener(this);

        // Runs after the lists exist, so every per-context field starts in its reset state.
        initialize();

        // If the name map cannot be built it stays null, and getApertureFromExposure then reports
        // the missing map and returns null instead of failing here.
        try
        {
            f_SiafPhase2NameMap = new SiafPhase2NameMap();
        }
        catch(Exception e)
        {
            System.out.println("Exception: " + e.getMessage() + " caught while creating SiafPhase2NameMap.");
            e.printStackTrace();
            f_SiafPhase2NameMap = null;
        }


    }

    /**
     * Resets only the per-context fields. The lists and the key table are cleared separately by
     * contextChanged right after calling this.
     */
    public void initialize()
    {
        fAperture = null;
        fVttTarget = null;
        fVttPosTarg = null;

        fPosTarg = new XYOffset(0.0, 0.0);
        fNewPosTarg = new XYOffset(0.0, 0.0);

        fCurrentApertureElement = null;
        fCurrentTargetElement = null;
        fCurrentPosTargElement = null;

        fCanvasCoordinateSystem = null;

        fTargetPosition = new Coordinates(0.0,0.0);
        fAperturePosition = new Coordinates(0.0,0.0);
        fPosTargPosition = new Coordinates(0.0,0.0);

        fOrientationAngle =  0.0;
    }


    public Object getCurrentApertureElement()
    {
        return fCurrentApertureElement;
    }

    public void setCurrentApertureElement(Object Element)
    {
        fCurrentApertureElement = Element;
    }

    public Object getCurrentTargetElement()
    {
        return fCurrentTargetElement;
    }

    public VTT getParent()
    {
        return fParent;
    }

    public void setCurrentTargetElement(Object Element)
    {
        fCurrentTargetElement = Element;
    }

    public Object getCurrentPosTargElement()
    {
        return fCurrentPosTargElement;
    }

    public void setCurrentPosTargElement(Object Element)
    {
        fCurrentPosTargElement = Element;
    }

    public CanvasCoordinateSystem getCoordinateSystem()
    {
        return fCanvasCoordinateSystem;
    }

    public void setCoordinateSystem(CanvasCoordinateSystem coordinateSystem)
    {
        fCanvasCoordinateSystem = coordinateSystem;
    }


    /**
     * get new coordinates by applying an x,y offset (in degrees) to the given
     * position in image space
     **/
    public Coordinates getNewCoordsFromImage(Coordinates fromPoint, Point2D.Double Offset)
    {
        // Offset.x and Offset.y are in degrees; the result is a new sky position read back through
        // the canvas.
        Coordinates toPoint = null;

        //coordinate system of this view
        CanvasCoordinateSystem sky =fParent.getViewer().getTargetCanvas().getCoordinateSystem();

        //image resolution in arcsecs per pixel
        double arcsecsPerPixel = sky.getResolution();

        System.out.println("\n");
        MessageLogger.getInstance().writeDebug(this, "getNewCoordsFromImage():");
        MessageLogger.getInstance().writeDebug(this, "incoming position = " + fromPoint);
        MessageLogger.getInstance().writeDebug(this, "incoming offset = " + Offset);

        //get image point from world point
        Point2D.Double imagePoint = sky.canvasToImage(sky.coordsToCanvas(fromPoint));

        MessageLogger.getInstance().writeDebug(this, "image position = " + imagePoint);

        //offset relative to where it was
        double rx = Offset.x;
        double ry = Offset.y;

        // Converting to arcseconds lets the next step divide by arcseconds per pixel to get
        // pixels.
        rx = Coordinates.convert(rx, Coordinates.DEGREE, Coordinates.ARCSEC);
        ry = Coordinates.convert(ry, Coordinates.DEGREE, Coordinates.ARCSEC);

        // Example: an offset of (0.002, 0.002) degree is 7.2 arcsec each way; at 0.5 arcsec per
        // pixel that is 14.4 pixels, so image point (100, 200) becomes (114.4, 185.6). The y term
        // is subtracted, so a positive y offset moves to a smaller image row.
        rx = imagePoint.x + (rx / arcsecsPerPixel);
        ry = imagePoint.y - (ry / arcsecsPerPixel);

        //calculate new image point...
        Point2D.Double new_imagePoint = new Point2D.Double(rx, ry);

        MessageLogger.getInstance().writeDebug(this, "new image position = " + new_imagePoint);

        //calculate new position from canvas
        toPoint = sky.canvasToCoords(sky.imageToCanvas(new_imagePoint));

        MessageLogger.getInstance().writeDebug(this, "New Coords = " + toPoint);

        return toPoint;
    }


    /**
     ** Returns the Coordinates of the aperture currently used in the viewer.
     **/
    public Coordinates getAperturePosition()
    {
        // A null position is replaced lazily with the origin, so callers never receive null even
        // after setAperturePosition(null).
        if(fAperturePosition == null) fAperturePosition = new Coordinates(0.0, 0.0);
        return fAperturePosition;
    }

    public void setAperturePosition(Coordinates position)
    {
        fAperturePosition = position;
    }

    /**
     * Places the aperture at the target position moved by the exposure's postarg. It does nothing
     * while fAperture is null, and Element is cast to ExposureObjectModel. It reads
     * fTargetPosition, so the target must be set first.
     */
    public void setAperturePositionWithPosTargOffset(Object Element)
    {
        if(fAperture == null) {

            MessageLogger.getInstance().writeDebug(this, "setApertuePosition:  aperture = null...");
            return;
        }


        System.out.println("\n");
        MessageLogger.getInstance().writeDebug(this, "setAperturePositionWithPosTargOffset(): ");
        ExposureObjectModel myExposure = (ExposureObjectModel)Element;

        /**
         ** incoming postarg
         **/
        setPosTarg(myExposure.getPosTargObjectModel());

        MessageLogger.getInstance().writeDebug(this, "get APT PosTarg = " + myExposure.getPosTargObjectModel());

        // Only an exact (0, 0) postarg skips the conversion; any non-zero component goes through
        // the V2,V3 rotation and the image offset.
        if(getPosTarg().getX() == 0.0 && getPosTarg().getY() == 0.0)
        {
            setAperturePosition(getTargetPosition());
            MessageLogger.getInstance().writeDebug(this, "No PosTarg Offset -> Aperture Position = Target Position...");

        }
        else
        {
            MessageLogger.getInstance().writeDebug(this, "We Have a POSTARG OFFSET...");
            /**
             ** convert incoming postarg to a v2V3
             **/
            Point2D.Double v2V3Offset = getV2V3OffsetFromPosTarg();

            MessageLogger.getInstance().writeDebug(this, "V2V3 offset = " + v2V3Offset);

            /**
             ** get the postarg from the converted V2,V3 (for testing)
             **/
            XYOffsetObjectModel newPostarg = getPosTargFromV2V3Offset(v2V3Offset);

            // The round-trip postarg is only logged and is not stored.
            MessageLogger.getInstance().writeDebug(this, "TEST >>> Refind Postarg offset = " + newPostarg);

            /**
             ** set the aperture position based on postarg offset passed in...
             **/
            Coordinates newPosition = getNewCoordsFromImage(getTargetPosition(), v2V3Offset);
            // The aperture position is the target's image point shifted by the V2,V3 offset in
            // degrees.
            setAperturePosition(newPosition);
        }
    }

    public Coordinates getTargetPosition()
    {
        return fTargetPosition;
    }

    public void setTargetPosition(Coordinates position)
    {
        fTargetPosition = position;
    }

    public Coordinates getPosTargPosition()
    {
        return fPosTargPosition;
    }

    public void setPosTargPosition(Coordinates position)
    {
        fPosTargPosition = position;
        // A null argument is replaced with the origin, so getPosTargPosition never returns null.
        if(fPosTargPosition == null) fPosTargPosition = new Coordinates(0.0, 0.0);
    }

    /**
     * convenience variables...
     **/
    public XYOffsetObjectModel getPosTarg()
    {
        return fPosTarg;
    }

    public void setPosTarg(XYOffsetObjectModel pt)
    {
        fPosTarg = pt;
        // A null model value becomes a zero offset, so getPosTarg never returns null.
        if(fPosTarg == null) fPosTarg = new XYOffset(0.0, 0.0);
    }

    /**
     ** These methods write and read the PosTarg value of
     **  the model...
     **/
    public void setTinaPosTarg(XYOffsetObjectModel pt)
    {
        // Writes to the model only when the current postarg element is an exposure; otherwise
        // nothing happens. A null argument writes the current fPosTarg.
        Object element = getCurrentPosTargElement();

        if(element instanceof ExposureObjectModel){

            XYOffsetObjectModel value = (pt != null) ? pt : getPosTarg();
            ((ExposureObjectModel)element).setPosTarg(value.getX(), value.getY());

        }
    }

    /**
     * Returns null when the current postarg element is not an exposure.
     */
    public XYOffsetObjectModel getTinaPosTarg()
    {
        Object element = getCurrentPosTargElement();

        if(element instanceof ExposureObjectModel){
            XYOffsetObjectModel pos = ((ExposureObjectModel)element).getPosTargObjectModel();
            return pos;
        } else return null;
    }



    /**
     * Rotates the current postarg (arcseconds) into a V2,V3 offset in degrees. It returns (0, 0)
     * when fAperture is null or the viewer has no aperture, and in the second case the cached
     * cosine and sine keep their previous values.
     */
    public Point2D.Double getV2V3OffsetFromPosTarg()
    {
        Point2D.Double V2V3Off = new Point2D.Double(0.0, 0.0);


        if(fAperture == null)
        {
            return V2V3Off;
        }

        MessageLogger.getInstance().writeDebug(this, "getV2V3OffsetFromPosTarg:  incoming PosTarg = " + getPosTarg());


        if(fParent.getViewer().getAperture() != null)
        {
            double offset_x=0.0, offset_y=0.0;
            double v2 = 0.0, v3 = 0.0;


            // Parity multiplies the x term, so a parity of -1 mirrors x before the rotation.
            int     parity          = fAperture.getParity();
            double  offset_angle    = fAperture.getPosTargOffsetAngle();

            //calculate coefficients for apertures of any angle...
            offset_angle = (offset_angle * Math.PI) / 180.0; //convert to radians
            // Cached in fields so that getPosTargFromV2V3Offset can invert with the same angle.
            fCosThetaRad = Math.cos(offset_angle);
            fSinThetaRad = Math.sin(offset_angle);


            // Postarg values are taken as arcseconds and converted to degrees here.
            offset_x = Coordinates.convert(getPosTarg().getX(), Coordinates.ARCSEC, Coordinates.DEGREE);
            offset_y = Coordinates.convert(getPosTarg().getY(), Coordinates.ARCSEC, Coordinates.DEGREE);

            // Example: offset angle 90, parity 1, postarg (3.6, 0) arcsec gives offset_x 0.001
            // degree, cos about 0 and sin 1, so v2 is about 0 and v3 is -0.001. With parity -1, v3
            // would be +0.001.
            v2 = (parity * offset_x * fCosThetaRad) + (offset_y * fSinThetaRad);
            v3 = (-parity * offset_x * fSinThetaRad) + (offset_y * fCosThetaRad);


            V2V3Off = new Point2D.Double(v2, v3);
        }

        MessageLogger.getInstance().writeDebug(this, "getV2V3OffsetFromPosTarg: V2,V3 = " + V2V3Off);
        return V2V3Off;
    }

    /**
     * Inverts the rotation of getV2V3OffsetFromPosTarg using the cosine and sine cached there, so
     * that method must have run for the same aperture first. With no aperture it returns a default
     * XYOffset.
     */
    public XYOffsetObjectModel getPosTargFromV2V3Offset(Point2D.Double v2v3offset)
    {
        MessageLogger.getInstance().writeDebug(this, "getPosTargFromV2V3Off: incoming V2V3Offset = " + v2v3offset);
        XYOffsetObjectModel newPostarg = new XYOffset();

        //just return if aperture is null...
        if(fAperture == null)
        {
            return newPostarg;
        }


        double v2=0.0, v3=0.0;
        double d1, d2;
        double x = 0.0, y =0.0;

        int parity = 0;

        // For a cached angle, sin squared plus cos squared is 1, so denom is 1.
        double sin2 = Math.pow(fSinThetaRad, 2.0);
        double cos2 = Math.pow(fCosThetaRad, 2.0);

        double denom = (sin2+cos2);

        parity = fAperture.getParity();
        v2 = v2v3offset.getX();
        v3 = v2v3offset.getY();


        // d1 is v2*sin + v3*cos, which recovers the y offset. Continuing the 90 degree example: v2
        // 0 and v3 -0.001 give d1 = 0, while d2 = 0*0 - (-0.001)*1 = 0.001, so x is 3.6 arcsec and
        // the postarg (3.6, 0) is recovered.
        d1 =  v2*fSinThetaRad;
        d1 += v3*fCosThetaRad/denom;

        // Solves the rotation for x: v2*cos - v3*sin = parity*x*(cos^2 + sin^2), so x = (v2*cos -
        // v3*sin) / parity. This holds for every offset angle, 90 and 270 degrees included.
        d2 = v2*fCosThetaRad - v3*fSinThetaRad;
        d2 = d2/parity;

        // Converted back from degrees to arcseconds; x comes from d2 and y from d1.
        x  = Coordinates.convert(d2, Coordinates.DEGREE, Coordinates.ARCSEC);
        y  = Coordinates.convert(d1, Coordinates.DEGREE, Coordinates.ARCSEC);


        newPostarg = new XYOffset(x, y);
        MessageLogger.getInstance().writeDebug(this, "getPosTargFromV2V3Offset: X, Y PosTarg Offset = " + newPostarg);
        return newPostarg;
    }


    /**
     * Computes where the postarg label sits for a target position by applying the current postarg
     * through the forward rotation and the image offset. With no aperture the offset is zero and
     * the label lands on the target.
     */
    public void updatePosTargPositionFromVttTargetPosition(Coordinates targPos)
    {
        System.out.println("\n");
        MessageLogger.getInstance().writeDebug(this, "updatePosTargPositionFromVttTargetPosition(): ");

        //get the incoming postarg stuff...
        MessageLogger.getInstance().writeDebug(this, "incoming PosTarg offset = " + getPosTarg());
        MessageLogger.getInstance().writeDebug(this, "incoming TargetPosition = " + targPos);

        Coordinates returnPos = getNewCoordsFromImage(targPos, getV2V3OffsetFromPosTarg());

        //update the PosTarg position with the new position...
        setPosTargPosition(returnPos);

    }


    /**
     * Holds its own Coordinates built from the RA and Dec of the argument; aptPos must not be
     * null.
     */
    public void updatePosTargPositionFromAperturePosition(Coordinates aptPos)
    {
        //set the postarg position to the aperture position passed in ...
        fPosTargPosition = new Coordinates(aptPos.getRa(), aptPos.getDec());

    }

    /**
     ** Generates a new postarg offset from the offset, in image space, between
     **  the tool's Target position and the given position.
     **/
    public void setNewPosTargOffset(Coordinates newPosTargPosition)
    {
        // Derives a postarg from how far the given position lies from the target in image pixels.
        // The result goes only to fNewPosTarg, and fPosTarg is unchanged until the caller copies
        // it.
        MessageLogger.getInstance().writeDebug(this, "setNewPosTargOffset: newPosTargPosition = " + newPosTargPosition);
        MessageLogger.getInstance().writeDebug(this, " and TargetPosition = " + getTargetPosition());

        // Uses the viewer canvas's coordinate system, the same one used by getNewCoordsFromImage,
        // so the two calls invert each other.
        CanvasCoordinateSystem sky =fParent.getViewer().getTargetCanvas().getCoordinateSystem();

        //image resolution in arcsecs per pixel
        double arcsecsPerPixel = sky.getResolution();


        //get image point from world point
        Point2D.Double imageTgPoint = sky.canvasToImage(sky.coordsToCanvas(getTargetPosition()));

        //get image point from new aperture coos
        Point2D.Double imageAptPoint = sky.canvasToImage(sky.coordsToCanvas(newPosTargPosition));


        double dx=0.0, dy=0.0;
        double local_x =0.0, local_y = 0.0;
        Point2D.Double V2V3Offset = new Point2D.Double(0.0, 0.0);

        //delta of new position, minus target coords...
        dx = imageAptPoint.x - imageTgPoint.x;
        // Image y is negated so that a smaller row gives a positive offset: this is the inverse
        // of getNewCoordsFromImage. Example: a 36 pixel
        // delta at 0.1 arcsec per pixel is 3.6 arcsec, which is 0.001 degree.
        dy = -1 * (imageAptPoint.y - imageTgPoint.y);

        //convert new delta's into arcsecs
        local_x = dx * arcsecsPerPixel;
        // Example: a 20 pixel dx at 0.5 arcsec per pixel is 10 arcsec, which converts to about
        // 0.00278 degree.
        local_y = dy * arcsecsPerPixel;

        local_x = Coordinates.convert(local_x, Coordinates.ARCSEC, Coordinates.DEGREE);
        local_y = Coordinates.convert(local_y, Coordinates.ARCSEC, Coordinates.DEGREE);

        //V2V3offset is delta of x,y offset
        V2V3Offset = new Point2D.Double(local_x, local_y);
        MessageLogger.getInstance().writeDebug(this, "setNewPosTargOffset:  new V2V3Offset = " + V2V3Offset);

        //lastly create the new postarg from the new v2v3off...
        setNewPosTarg(getPosTargFromV2V3Offset(V2V3Offset));
        // The pixel delta is treated as a V2,V3 offset and un-rotated with the cached angle and
        // parity.
        MessageLogger.getInstance().writeDebug(this, "Check it got in -> newPostarg = " + getNewPosTarg());
    }


    /**
     * Plain setter; setNewPosTargOffset calls it with the derived postarg.
     */
    public void setNewPosTarg(XYOffsetObjectModel newPt)
    {
        fNewPosTarg = newPt;
    }
    public XYOffsetObjectModel getNewPosTarg()
    {
        return fNewPosTarg;
    }

    /**
     * Distance of the offset from zero, in the offset's own units; for example (3, 4) arcsec gives
     * 5.
     */
    public double getPosTargRadius(XYOffsetObjectModel pt)
    {
        double r = Math.abs(Math.sqrt(Math.pow(pt.getX(), 2.0) + Math.pow(pt.getY(), 2.0)));
        return r;
    }


    /**
     ** Context management methods...
     **/
    public TinaContext getContext()
    {
        return fContext;
    }

    /**
     * Detaches from the old context first, so only the new context's changes reach contextChanged.
     */
    public void setContext(TinaContext rootCtx)
    {
        if(fContext != null) fContext.removeContextListener(this);
        fContext = rootCtx;
        fContext.addContextListener(this);
    }


    /**
     ** The context for the Tina tool has changed.  This code decides how the tool
     **  should respond based on the new inferred context (the list of document
     **  elements currently selected).
     **
     ** RULE:  Create the Aperture for the incoming Config and Aperture names
     **        then sets the Target Position based on the target passed
     **        in with the ExposureModel
     **/
    public void contextChanged()
    {
        // While the tool is inactive, context changes are ignored and nothing drawn is cleared.
        if (!fParent.isActive()) return;

        // Always true in the shown code, so the rebuild below always runs after cleanup.
        boolean runContextChanged=true;

        MessageLogger.getInstance().writeDebug(this, ".... Context Changed ....");

        List InferredContext = fContext.getInferredDocumentElements();
        MessageLogger.getInstance().writeDebug(this, "VTTProxy inferredContext List of Elements = " + InferredContext);


        try
        {

            /**
             ** Clean/reset before the next guy comes along...
             **/
            MessageLogger.getInstance().writeDebug(this, "Perform cleanup first ....");

            // The viewer is told to close only the lists that hold items.
            if (fApertures.size() > 0) fParent.getViewer().closeApertureList(fApertures);
            if (fTargets.size() > 0) fParent.getViewer().closeTargetList(fTargets);
            if (fPosTargList.size() > 0) fParent.getViewer().closePosTargList(fPosTargList);

            //remove from image canvas...
            fParent.getViewer().getTargetCanvas().removeObjectsByClass(Positionable.class);
            // Removes every canvas object of these classes, not just the ones this proxy added.
            fParent.getViewer().getTargetCanvas().removeObjectsByClass(Rotatable.class);
            fParent.getViewer().getTargetCanvas().removeObjectsByClass(Selectable.class);


            /**
             ** reset lists and variables
             **/
            initialize();
            // The lists and the key table are emptied here because initialize does not touch them.
            fApertures.clear();
            fTargets.clear();
            fPosTargList.clear();
            fExposureKeyTable.clear();
        }
        catch (Exception e)
        {
            // A failure during cleanup is logged and the rebuild still goes ahead.
            MessageLogger.getInstance().writeError(this, e.toString());
            e.printStackTrace();
        }

        if(runContextChanged){
            // Declared outside the loop and not reset per element, so an element that yields no
            // position repeats the image check with the previous element's position.
            EquatorialPosition  TargetEquPosition = null;

            /**
             ** For the leading exposures, positions and targets: load an image
             **  if none is loaded yet, otherwise offer to load a new one when the
             **  position falls outside the current image.
             **/
            Object inferredContext = null;

            // First pass: only for image loading; no drawing happens in this loop.
            for(Object  selectedElem : InferredContext){

                inferredContext = selectedElem;

                MessageLogger.getInstance().writeDebug(this, "New Context Element = " + inferredContext);

                // Stops at the first element of any other type, so only the leading run of
                // exposures, positions and targets can trigger image loading.
                if (! (inferredContext instanceof ExposureObjectModel
                        || inferredContext instanceof EquatorialPosition
                        || inferredContext instanceof FixedTarget
                        || inferredContext instanceof Target)) {

                    break;
                }

                // An exposure's position comes from its fixed target, and is null for any other
                // kind of target.
                if(inferredContext instanceof ExposureObjectModel){
                    TargetEquPosition = getEquatorialPosition((ExposureObjectModel)inferredContext);

                } else if(inferredContext instanceof EquatorialPosition){

                    TargetEquPosition = (EquatorialPosition)inferredContext;

                } else if(inferredContext instanceof TargetContainer
                        || inferredContext instanceof FixedTarget
                        || inferredContext instanceof Target){

                    // Only a FixedTarget has a position. Other targets give no position here.
                    if(inferredContext instanceof FixedTarget && ((FixedTarget)inferredContext).getPosition() != null
                            && (((FixedTarget)inferredContext).getPosition() instanceof EquatorialPosition))
                    {
                        TargetEquPosition = ((FixedTarget)inferredContext).getPosition();
                    }

                }

                // Elements that yield no position and follow none that did are skipped.
                if (TargetEquPosition != null) {


                    Coordinates imCenter = null;
                    boolean haveImage = false;

                    /**
                     ** Get the location of the new exposure target
                     **/
                    imCenter = getEquatorialTargetPosition(TargetEquPosition);
                    // Whether the current image covers the new position decides whether the user
                    // is asked to replace it.
                    haveImage = fParent.determineIfImageIntersect(imCenter);


                    /**
                     ** Don't load image if the canvas has one already...
                     **/
                    if(! fParent.getViewer().getTargetCanvas().containsImages()){

                        // The first image is loaded without a prompt and the target is marked as
                        // drawn.
                        fParent.loadImage();
                        fParent.getViewer().getTargetCanvas().setTargetDrawn(true, false);

                    } else if( fParent.getViewer().getTargetCanvas().containsImages()){ //we have a loaded image...


                        /**
                         ** ... might need to replace it...
                         **/
                        if(!haveImage && promptUserToLoadImage()){

                            // An image already on the canvas is replaced only when the position
                            // falls outside it and the user chooses to load.
                            fParent.loadImage();
                        }
                    }
                }
            }

            /**
             ** Create apertures for exposures (or elements inside an exposure)
             **  and targets for positions and targets (or elements inside them).
             **/
            Object element = null;
            // Each element is classified afresh: it, or else its parent, selects the aperture path
            // or the target path.
            boolean create_apt = false;
            boolean create_tg = false;


            // Second pass: every element is handled, including any past the point where the first
            // pass stopped.
            for(Object  selectedElem : InferredContext)
            {
                element = selectedElem;

                create_apt = false;
                create_tg = false;

                if(element instanceof ExposureObjectModel){
                    create_apt = true;

                } else
                {
                    // A non-exposure element is cast to TinaDocumentElement so that its parent
                    // exposure, if it has one, can be used.
                    element = ((TinaDocumentElement)element).getParent();
                    if(element instanceof ExposureObjectModel)
                    {
                        create_apt = true;

                    }
                }

                if (!create_apt)
                {
                    // Resets to the selected element, since element may now hold the parent from
                    // the aperture check.
                    element = selectedElem;
                    if (element instanceof EquatorialPosition
                            || element instanceof Target
                            || element instanceof FixedTarget)
                    {
                        create_tg = true;

                    }
                    else
                    {
                        element = ((TinaDocumentElement)element).getParent();
                        if (element instanceof EquatorialPosition
                                || element instanceof Target
                                || element instanceof FixedTarget)
                        {
                            create_tg = true;
                        }
                    }
                }

                if (create_apt)
                {
                    // Order matters: createTargets sets fTargetPosition, createApertures places
                    // the aperture from it, and createPosTargLabels returns early unless an
                    // aperture was built.
                    createTargets(element);
                    createApertures(element);
                    createPosTargLabels(element);

                    // Makes the viewer's aperture the selected object, so later drags arrive at
                    // updateSelectedAperturePosition.
                    fParent.getViewer().setSelectedObject(fParent.getViewer().getAperture());

                }
                else if (create_tg)
                {
                    // Targets and positions get only a target marker, with no aperture or label.
                    createTargets(element);
                }
                else
                {
                    MessageLogger.getInstance().writeDebug(this, "contextChange:  current inferredContext not defined... = " + InferredContext);
                }

            } //for selected document elements

            // One repaint after all elements are processed.
            refreshView();

        } //if run context is true...


    }



    /**
     * Returns true only when "Load New Image" (option index 0, equal to YES_OPTION) is chosen;
     * choosing Cancel or closing the dialog returns false.
     */
    protected boolean promptUserToLoadImage()
    {
        String dialogText = new String("The new image does not fit within the current view area.\nWould you like to load the new image?");

        return
                JOptionPane.showOptionDialog(fParent,
                dialogText,
                "Visual Target Tuner",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                new String[]{"Load New Image", "Cancel"},
                "Load New Image") == JOptionPane.YES_OPTION;
    }


    public void propertyChange(PropertyChangeEvent evt)
    {
        // An exposure change rebuilds its drawn items; a position change moves the target marker;
        // any other source only causes the repaint at the end.
        if(evt.getSource() instanceof ExposureObjectModel){

            ExposureObjectModel ex = (ExposureObjectModel)evt.getSource();

            if(ex != null)
            {

                // Keeps the current aperture's angle so the rebuilt aperture keeps its
                // orientation. With no current aperture the last orientation is kept.
                if(fAperture != null) fOrientationAngle = fAperture.getAngle();


                /**
                 ** Now remove the existing aperture from the image canvas...
                 **/
                fParent.getViewer().getTargetCanvas().removeObjectsByClass(Positionable.class);
                fParent.getViewer().getTargetCanvas().removeObjectsByClass(Rotatable.class);
                fParent.getViewer().getTargetCanvas().removeObjectsByClass(Selectable.class);

                // The target is rebuilt first because addAperture places the aperture from the
                // target position set here.
                fVttTarget = addTarget(ex);

                /**
                 ** This sets the new position of the aperture based on the target
                 **  position and the cur/incoming postarg values.
                 **/
                fAperture = addAperture(ex, fOrientationAngle);
                // Needs the aperture just assigned; a null aperture yields no label.
                fVttPosTarg = addPosTargLabel(ex);

                fParent.getViewer().setSelectedObject(fParent.getViewer().getAperture());

            }
        }
        else if(evt.getSource() instanceof EquatorialPosition){

            // Raised by positions registered in addAperture when their coordinates change.
            EquatorialPosition newPosition = (EquatorialPosition)evt.getSource();
            Coordinates newCoords  = newPosition.getCoordinates();

            if(newCoords != null){
                // Compares references, so an event whose coordinates object is the current target
                // position changes nothing.
                if(getTargetPosition() != newCoords){
                    newPosition.setCoordinates(newCoords);

                    setTargetPosition(newCoords);
                    fParent.getViewer().updateVttTargetPosition(getTargetPosition());

                }
            }
        }

        // Repaints for every event, whether or not anything changed.
        refreshView();
    }

    /**
     * Called after the user drags or rotates the selected aperture. It casts the viewer's selected
     * object to Aperture, returns if none, and then writes the resulting postarg back into the
     * exposure model.
     */
    public void updateSelectedAperturePosition(Coordinates currentPos)
    {
        fAperture = (Aperture)fParent.getViewer().getSelectedObject();

        Object element = null;

        if(fAperture == null) {

            return;
        }

        else {

            // The exposure recorded by createApertures; for any other element only the logging
            // below runs.
            element = getCurrentApertureElement();

            if(element instanceof ExposureObjectModel)
            {
                ExposureObjectModel ex = (ExposureObjectModel)element;

                //is this a drag or rotate???
                if(!(fParent.getViewer().isApertureRotateDrag()) ){

                    /**
                     ** This is a drag which changes the POSTARG offset even
                     **  though it may not be displayed in the viewer.
                     **/

                    MessageLogger.getInstance().writeDebug(this, "Dragging the Aperture...");

                    // On a drag, the aperture and the postarg label point both follow the pointer
                    // position.
                    setAperturePosition(currentPos);
                    fParent.getViewer().updateAperturePosition(getAperturePosition());
                    updatePosTargPositionFromAperturePosition(currentPos);


                }  else {

                    /**
                     ** This is a rotation; keep the orientation and the aperture
                     **  position in sync...
                     **/

                    MessageLogger.getInstance().writeDebug(this, "Rotating the Aperture...");

                    // On a rotation, the angle is kept so that apertures rebuilt later keep this
                    // orientation.
                    fOrientationAngle = fAperture.getAngle();

                    setAperturePosition(fAperture.getCoords());
                    updatePosTargPositionFromAperturePosition(getAperturePosition());

                }




                /**
                 ** At this point there should be a new PosTarg offset --
                 **  now take the new Postarg value and set it to the PosTarg Model
                 **/

                setNewPosTargOffset(getPosTargPosition());
                // Writes the derived postarg to the model and then to fPosTarg, so the label shows
                // the values that were stored.
                setTinaPosTarg(getNewPosTarg());
                setPosTarg(getNewPosTarg());

                MessageLogger.getInstance().writeDebug(this, "check newTinaPosTarg = " + getTinaPosTarg());

                // The label is redrawn between the postarg point and the target with the new
                // offset values.
                fParent.getViewer().updatePosTargLabel(getPosTargPosition(), getTargetPosition(), getPosTarg().getX(), getPosTarg().getY());

            }

            MessageLogger.getInstance().writeDebug(this, "new APT PosTarg = " + getPosTarg());
            // The radius is computed only for the debug log.
            MessageLogger.getInstance().writeDebug(this, "PosTarg Radius r = " + getPosTargRadius(getPosTarg()));
        }
    }

    /**
     * Called after a target drag. Only an exposure or an EquatorialPosition as the current target
     * element gets updated; anything else returns without change.
     */
    public void updateSelectedVttTargetPosition(final Coordinates newPosition)
    {
        EquatorialPosition pos = null;
        Object element = getCurrentTargetElement();

        /**
         ** This method is called after a drag is completed.
         **/
        if(element instanceof ExposureObjectModel){

            pos = getEquatorialPosition((ExposureObjectModel)element);

        } else if(element instanceof EquatorialPosition){

            pos = ((EquatorialPosition)element);
        }

        if(pos == null) {

            return;
        }
        else {

            // The model position is updated first, then the local copy, then the viewer marker.
            pos.setCoordinates(newPosition);
            setTargetPosition(newPosition);

            // If an aperture exists, the steps below move the label and aperture with the target
            // while keeping the same postarg offset.
            fParent.getViewer().updateVttTargetPosition(getTargetPosition());

            //update and move aperture's and it's corresponding postarg labels...
            if(fAperture != null){

                //update selected postarg position based on new target position
                updatePosTargPositionFromVttTargetPosition(getTargetPosition());

                //update the aperture position based on the incoming posTarg offset
                setAperturePositionWithPosTargOffset(element);


                //update the displays...
                fParent.getViewer().updateAperturePosition(getAperturePosition());
                // Redraws the label with the unchanged postarg values.
                fParent.getViewer().updatePosTargLabel(getPosTargPosition(), getTargetPosition(), fPosTarg.getX(), fPosTarg.getY());
            }

            /**
             ** targets become the context's lead element...
             **/

            if(element instanceof TinaDocumentElement)
                fContext.setLeadDocumentElement((TinaDocumentElement)element);

        }

    }

    /**
     * Replacement events cause no action.
     */
    public void replaceObject(ReplacementEvent replaceEvent)
    {

    }


    /**
     * Records the element and then builds its aperture; the cast requires an exposure.
     */
    private void createApertures(Object theElement)
    {
        setCurrentApertureElement(theElement);

        fAperture = addAperture((ExposureObjectModel)getCurrentApertureElement(), fOrientationAngle);
    }

    /**
     * Records the element and builds its target marker, which also sets fTargetPosition.
     */
    private void createTargets(Object element)
    {
        setCurrentTargetElement(element);
        fVttTarget = addTarget(getCurrentTargetElement());
    }

    private void createPosTargLabels(Object element)
    {


        // No label without an aperture, since the label's offset depends on the aperture's angle
        // and parity.
        if(fAperture == null){
            return;
        }

        setCurrentPosTargElement(element);
        fVttPosTarg = addPosTargLabel((ExposureObjectModel)getCurrentPosTargElement());

    }


    /**
     * Repaints the viewer only; no model state changes.
     */
    private void refreshView()
    {
        fParent.getViewer().repaint();
    }


    /***
     **  Visual Target Tuner functionality...
     **/
    private Aperture addAperture(Object theElement, double orientation)
    {

        //do we have an image loaded???
        if(fParent.getViewer().getTargetCanvas().containsImages() == false){
            // With no image loaded nothing is drawn and null is returned.
            MessageLogger.getInstance().writeDebug(this, "Vtt Aperture: No Image Loaded to Canvas...");
            return null;
        }

        Aperture aper = null;
        ExposureObjectModel ex = null;
        EquatorialPosition  exEquPos = null;


        // Any other element leaves ex null, so the position lookup gives null and the method
        // returns null.
        if(theElement instanceof ExposureObjectModel){

            ex = (ExposureObjectModel)theElement;
        }


        exEquPos = getEquatorialPosition(ex);


        if(exEquPos != null){

            /**
             ** Now add a property listener (from the model side -- not the Tina context side --
             **  to listen for updates...
             **/
            exEquPos.removePropertyChangeListener(this);
            // Registering here routes later coordinate edits on this position into
            // propertyChange's EquatorialPosition branch.
            exEquPos.addPropertyChangeListener(this);



            /**
             ** Retrieve the aperture from the exposure model...
             **/
            aper = getApertureFromExposure(ex);
            // Assigned even when null, so the following steps and later calls see no aperture for
            // this exposure.
            fAperture = aper;   //associate this aperture to this exposure

            if(fAperture != null){

                /**
                 ** Set position directly on the aperture...
                 **/
                System.out.println("");
                // The position is computed before the viewer add, using the target position set
                // earlier by createTargets.
                setAperturePositionWithPosTargOffset(ex);


                // If the viewer refuses the aperture, it is not named, listed, keyed or listened
                // to.
                boolean aperStat = fParent.getViewer().addAperture(aper, getAperturePosition());


                // The angle applied is fOrientationAngle, so a rebuilt aperture keeps the last
                // known orientation.
                if(aperStat){

                    //set name...
                    aper.setName(ex.toString());

                    /**
                     ** This sets the orientation immediately for the expoModel element...
                     **/
                    aper.setAngle(fOrientationAngle);


                    //add on our lists...
                    fApertures.add(aper);

                    /**
                     ** Now add a property listener (from the model side -- not the Tina context side --
                     **  to listen for updates...
                     **/
                    aper.removePropertyChangeListener(this);
                    // Registers on both the aperture and the exposure, so exposure edits reach
                    // propertyChange's rebuild branch.
                    aper.addPropertyChangeListener(this);


                    ((PropertyChangeDispatcher)ex).removePropertyChangeListener(this);
                    ((PropertyChangeDispatcher)ex).addPropertyChangeListener(this);

                    // The new aperture is shown as selected.
                    aper.setSelected(true);


                    /**
                     ** Associate this expo model with the aperture science object
                     **/
                    this.fExposureKeyTable.put(ex, aper);

                    // Both keys are stored, so either object can be used to find the other.
                    this.fExposureKeyTable.put(aper, ex);

                    MessageLogger.getInstance().writeDebug(this, ex.toString() + " added to viewer...\n");

                }
            }
            else {

                MessageLogger.getInstance().writeDebug(this, "Aperture = null\n");
            }
        }

        return aper;
    }


    /**
     **  Retrieve Aperture from Tool Config, Aperture combination.
     **/
    public Aperture getApertureFromExposure(ExposureObjectModel ex)
    {


        // Builds exposure keys from the config, the aperture, each candidate spectral element and
        // the CAMERA-FOCUS value, and returns the result of clone() on the first focal-plane
        // aperture whose SIAF name matches. It returns null if any step fails.
        if(ex == null) {

            MessageLogger.getInstance().writeDebug(this, "getApFromExpo:  Exposure = null...");
            return null;
        }



        String siafApertureName=null;
        Aperture myAper = null;

        StringBuffer msgBuffer = new StringBuffer("Unknown");

        // Both config and aperture must be non-blank after trimming before any lookup is made.
        if( !ex.getConfig().trim().equals("") && !ex.getAperture().trim().equals("") )
        {

            if(f_SiafPhase2NameMap != null)
            {

                String target_config = ex.getConfig().trim();

                String target_opt_param = new String("");

                /**
                 ** There may be no CAMERA-FOCUS parameter; then a blank is used.
                 **/
                Object updated_opt_param = ex.getOptionalParameterByName("CAMERA-FOCUS");

                // CAMERA-FOCUS defaults to a blank string when it is absent; a present value must
                // be a String.
                if(updated_opt_param != null) target_opt_param = (String)updated_opt_param;

                /**
                 ** The primary exposure's value, if any, has the final say in the
                 **  mapping to SIAF name...
                 **/
                ExposureObjectModel targetExposure = ex.getPrimaryExposure();

                // A primary exposure other than this one overrides CAMERA-FOCUS when it has a
                // value.
                if(targetExposure != null && (targetExposure != ex)){

                    updated_opt_param = targetExposure.getOptionalParameterByName("CAMERA-FOCUS");

                    if(updated_opt_param != null) target_opt_param = (String)updated_opt_param;
                }


                String exp_aperture = ex.getAperture().trim();

                if(targetExposure != null && targetExposure != ex){

                    // Example: primary aperture "P" and this exposure's aperture "S" give the
                    // combined key part "P-S".
                    exp_aperture = targetExposure.getAperture().trim() + "-" + ex.getAperture().trim();

                }


                /**
                 ** get list of spectral elements...
                 **   ACS -- spectral primary is F[1:2]XXX, secondary is POLXXV
                 **   ACS -- spectral primary is PR200L spectral secondary is POLXXV
                 **/
                ArrayList SpElements = getSpectralElementList(ex);
                String spectral_element = null;



                // For a non-null exposure the list always ends with "*", so at least one key is
                // tried.
                if(SpElements.size() > 0){


                    /**
                     ** try each in succession...
                     **  it will return the first successful map...
                     **/
                    for(int num=0; num<SpElements.size(); num++){

                        spectral_element = (String)SpElements.get(num);

                        String key1 = f_SiafPhase2NameMap.getExposureKey( target_config,
                                exp_aperture,
                                spectral_element,
                                target_opt_param);


                        MessageLogger.getInstance().writeDebug(this, "Trying ExposureKey = " + key1);

                        siafApertureName = f_SiafPhase2NameMap.getSiafNameFromExposureKey(key1);

                        // The first spectral element whose key maps to a SIAF name wins, so list
                        // order sets the priority.
                        if(siafApertureName != null)  break;   //it's a match!
                    }
                }


                if(siafApertureName != null){

                    MessageLogger.getInstance().writeDebug(this, "Matching Siaf Name Found = " + siafApertureName );
                    // The focal-plane search can still return null, which falls through to the
                    // not-found path below.
                    myAper = getApertureFromSiafName(siafApertureName);

                }
                else {
                    msgBuffer.append("Matching entry not found in SiafPhase2NameMap.");
                }
            }
            else
            {
                msgBuffer.append("SiafPhase2NameMap is null.");
            }
        }
        else
        {
            msgBuffer.append("Exposure Config and Exposure Aperture fields must be set.");
        }


        if(myAper != null){

            MessageLogger.getInstance().writeDebug(this, "Aperture Found !!!");
            // The clone() result is returned, not the focal-plane entry that matched.
            return myAper.clone();
        }
        else {

            MessageLogger.getInstance().writeDebug(this, "Aperture Not Found: " + msgBuffer + "\n");
            return null;
        }
    }

    /**
     ** Creates the list of spectral elements to try for this Exposure...
     **/
    ArrayList getSpectralElementList(ExposureObjectModel ex){

        // Lists the spectral elements to try, in order, when building exposure keys.
        ArrayList spEle = null;


        if(ex == null) {

            MessageLogger.getInstance().writeDebug(this, "getSpElement: Exposure = null...");
            return null;
        }


        /**
         ** If we have two spectral elements then check for unique
         **  combinations that we know about.
         **/

        if( ex.getSpectralElement() != null && ex.getSpectralElement2() != null &&  ex.getSpectralElement().trim().length() > 0 && ex.getSpectralElement2().trim().length() > 0 ){

            // For ACS/WFC with an element starting "FR" and one starting "POL", only the FR
            // element and "*" are tried.
            if( ex.getConfig().trim().equalsIgnoreCase("ACS/WFC") ){


                String frElem = null;
                String polElem = null;

                if(ex.getSpectralElement().trim().startsWith("FR")){
                    frElem = ex.getSpectralElement().trim();
                } else if(ex.getSpectralElement2().trim().startsWith("FR")){
                    frElem = ex.getSpectralElement2().trim();
                }

                if(ex.getSpectralElement().trim().startsWith("POL")){
                    polElem = ex.getSpectralElement().trim();
                } else if(ex.getSpectralElement2().trim().startsWith("POL")){
                    polElem = ex.getSpectralElement2().trim();
                }

                if(frElem != null && polElem != null){
                    spEle = new ArrayList();
                    spEle.add(frElem);
                    spEle.add(new String("*"));
                }

            }

            // For ACS/HRC with PR200L and an element starting "POL", only the POL element and "*"
            // are tried.
            if( ex.getConfig().trim().equalsIgnoreCase("ACS/HRC")){

                String pr200l = null;
                String polElem = null;


                if(ex.getSpectralElement().trim().equalsIgnoreCase("PR200L")){
                    pr200l = ex.getSpectralElement().trim();
                } else if(ex.getSpectralElement2().trim().equalsIgnoreCase("PR200L")){
                    pr200l = ex.getSpectralElement2().trim();
                }


                if(ex.getSpectralElement().trim().startsWith("POL")){
                    polElem = ex.getSpectralElement().trim();
                } else if(ex.getSpectralElement2().trim().startsWith("POL")){
                    polElem = ex.getSpectralElement2().trim();
                }

                if(pr200l != null && polElem != null){
                    spEle = new ArrayList();
                    spEle.add(polElem);
                    spEle.add(new String("*"));
                }

            }
        }


        /**
         ** otherwise just add each spectral element and the wildcard
         **/
        if(spEle == null){
            // The default list holds the first element, then the second unless it duplicates the
            // first; for example two equal elements give one entry plus "*".
            spEle = new ArrayList();

            if(ex.getSpectralElement() != null && ex.getSpectralElement().trim().length() > 0)
                spEle.add( ex.getSpectralElement().trim() );

            if(ex.getSpectralElement2() != null && ex.getSpectralElement2().trim().length() > 0 && !spEle.contains(ex.getSpectralElement2().trim()))
                spEle.add( ex.getSpectralElement2().trim() );


            // The wildcard is added last, so specific elements are tried before it.
            spEle.add(new String("*"));
        }


        return spEle;
    }

    public Aperture getApertureFromSiafName(String siafName)
    {
        // Searches each focal plane in order and returns the first aperture whose trimmed SIAF
        // name equals siafName, ignoring case. The argument itself is not trimmed.
        FocalPlane myFps[] = fParent.getFocalPlanes();

        for(int f=0; f<myFps.length; ++f){

            Iterator apertures = myFps[f].getApertures();

            Aperture mapped_aper = null;
            String aper_siaf_name = null;

            while(apertures.hasNext()){

                mapped_aper = (Aperture)apertures.next();
                aper_siaf_name = mapped_aper.getSiafName();

                if(aper_siaf_name.trim().equalsIgnoreCase(siafName)) return mapped_aper;
            }
        }

        return null;
    }



    //supports Config/Aperture mapping...
    public boolean CheckConfig(String exp_config, String siaf_config)
    {
        boolean match = false;

        // A blank mapping config matches any exposure; otherwise the trimmed strings must match
        // exactly, case included.
        if(siaf_config.trim().length() == 0) return true;  //no config defined in maping = * (anything works);

        if( exp_config.trim().equals( siaf_config.trim() ) ) match = true;

        return match;
    }

    public boolean CheckSpectralElement(String exp_spelement, String siaf_spelement)
    {

        boolean match = false;

        // Same rule as CheckConfig, applied to spectral elements.
        if(siaf_spelement.trim().length() == 0) return true;  //no spectral element defined in maping = * (anything works);

        if( exp_spelement.trim().equals( siaf_spelement.trim() ) ) match = true;

        return match;
    }

    public boolean CheckOptionalParameter(ExposureObjectModel ex, String parameter_name)
    {

        // Starts as a match, so a blank or malformed parameter, or an exposure with no string
        // value, counts as matching.
        boolean opt_param_match = true;


        String opt_param_parameter = null, opt_param_parameter_value = null, exp_param_value = null;


        if(parameter_name.trim().length() > 0){


            // Expects "NAME:VALUE", for example "P:V"; a single token leaves the match true and
            // tokens after the second are ignored.
            StringTokenizer st = new StringTokenizer(parameter_name.trim(), ":");
            int tokens = st.countTokens();

            if(tokens > 1){

                opt_param_parameter = st.nextToken().trim();
                opt_param_parameter_value = st.nextToken().trim();

                if(opt_param_parameter != null){

                    Object val = ex.getOptionalParameterByName(opt_param_parameter);

                    if(val != null && val instanceof String)
                    {
                        exp_param_value = (String)val;
                    }
                }
            }
        }


        // Fails only when the exposure has a string value for the name and it differs from the
        // value after trimming.
        if(exp_param_value != null && opt_param_parameter_value != null)
        {

            opt_param_match = (exp_param_value.trim().equals(opt_param_parameter_value.trim()));
        }


        return opt_param_match;
    }

    private VttTarget addTarget(Object theElement)
    {

        //do we have an image loaded???
        if(fParent.getViewer().getTargetCanvas().containsImages() == false){

            // With no image loaded no marker is drawn and null is returned.
            MessageLogger.getInstance().writeDebug(this, "VttTarget: No Image Loaded to Canvas...");
            return null;
        }

        // Set only in the generic and solar-system branches, and not used afterwards.
        String targetName=null;

        VttTarget vtarg = null;

        ExposureObjectModel ex = null;
        EquatorialPosition  exEquPos = null;
        FixedTarget    fe = null;


        /**
         ** Get the target and position from the exposure or target...
         **  Draw on canvas...
         **/

        if(theElement instanceof ExposureObjectModel){

            ex = (ExposureObjectModel)theElement;
            exEquPos = getEquatorialPosition(ex);
            // The target position is set even when the exposure has no equatorial position, in
            // which case it becomes null.
            setTargetPosition( getEquatorialTargetPosition(exEquPos) );

            Target targ =  getTargetFromExposureObjectModel(ex);

            // Markers are drawn on the first focal plane, labelled with the target's type name,
            // name and number.
            if( exEquPos != null) {

                vtarg = fParent.getViewer().addTarget(fParent.getFocalPlanes()[0],
                targ.getTypeName(),
                targ.getName(),
                targ.getNumber(),
                getTargetPosition());
            }
            else {
                MessageLogger.getInstance().writeDebug(this, "Exposure Equatorial Position = null!! \n");
            }

        } else if(theElement instanceof FixedTarget){

            // A fixed target is drawn only if it has a position, with the fixed type label.
            fe = (FixedTarget)theElement;
            EquatorialPosition pt = fe.getPosition();

            if( pt != null) {
                setTargetPosition( getEquatorialTargetPosition(pt) );
                vtarg = fParent.getViewer().addTarget(fParent.getFocalPlanes()[0],
                "Fixed Target",
                fe.getName(),
                fe.getNumber(),
                getTargetPosition());
            }
            else {

                MessageLogger.getInstance().writeDebug(this, "Fixed Target Equatorial pOSition = null! ");
            }

        } else if(theElement instanceof GenericTarget) {

            // Generic and solar-system targets produce no marker, so null is returned.
            MessageLogger.getInstance().writeDebug(this, "NOTE:  Generic Target to be implemented.");
            targetName = "Generic Target";


        }  else if(theElement instanceof SolarSystemTarget) {

            MessageLogger.getInstance().writeDebug(this, "NOTE:  Solar System Target to be implemented.");
            targetName = "Solar System Target";

        } else {

            MessageLogger.getInstance().writeDebug(this, "AddTarget:  inferredContext = " + theElement );
        }

        /**
         ** Add the VttTarget to the array of targets...
         **/
        if(vtarg != null){

            // Tracked so the next contextChanged can close it, and registered so its events reach
            // propertyChange.
            fTargets.add(vtarg);

            vtarg.removePropertyChangeListener(this);
            vtarg.addPropertyChangeListener(this);
            vtarg.setSelected(true);
        }
        else {

            MessageLogger.getInstance().writeDebug(this, "addTarget: VttTarget = null");
        }

        return vtarg;
    }


    private VttPosTarg addPosTargLabel(Object theElement)
    {

        /**
         ** Make sure we have an aperture first...
         **/
        if(fAperture == null) return null;


        //do we have an image loaded???
        if(fParent.getViewer().getTargetCanvas().containsImages() == false){

            MessageLogger.getInstance().writeDebug(this, "VttPosTargLabel:  No Image Loaded to Canvas...");
            return null;
        }

        System.out.println("");
        MessageLogger.getInstance().writeDebug(this, "Add PosTargLabel(): ");


        // Reads the exposure's postarg into fPosTarg, rotates it into V2,V3, and offsets the
        // exposure's target position to find the label point.
        VttPosTarg vpt = null;


        /**
         ** Retrieve the PosTarg Model...
         **/

        ExposureObjectModel exp = (ExposureObjectModel)theElement;

        MessageLogger.getInstance().writeDebug(this, "Tina getPosTarg() = " + exp.getPosTargObjectModel());
        setPosTarg(exp.getPosTargObjectModel());


        /**
         ** Get the Coordinates of the postarg position...
         **/
        Point2D.Double v2V3OffsetFromPosTarg = getV2V3OffsetFromPosTarg();

        Target myTarget = null;

        Coordinates  targetCoords=null;

        /**
         ** Do the addPostarg work...
         **/
        if(theElement instanceof ExposureObjectModel){


            // The target coordinates come from the exposure's fixed target, and are null
            // otherwise.
            targetCoords = getEquatorialTargetPosition( getEquatorialPosition(exp) );
            myTarget = getTargetFromExposureObjectModel(exp);


            // Sets fPosTargPosition to the target shifted by the postarg in image space.
            setPosTargPosition( getNewCoordsFromImage(targetCoords, v2V3OffsetFromPosTarg) );

            MessageLogger.getInstance().writeDebug(this, "final postarg Position = " + fPosTargPosition);

            // The inverse result is only logged.
            XYOffsetObjectModel test_postarg = getPosTargFromV2V3Offset(v2V3OffsetFromPosTarg);
            MessageLogger.getInstance().writeDebug(this, "test -> postarg fromV2V3 = " + test_postarg);

            XYOffsetObjectModel current_postarg = getPosTarg();

            // Compares references, so the label is added only when the computed point is a
            // different object from the target coordinates.
            if(fPosTargPosition != null && targetCoords != null && fPosTargPosition != targetCoords){

                vpt = fParent.getViewer().addVttPosTargLabel(fParent.getFocalPlanes()[0],
                myTarget.getTypeName(),
                myTarget.getName(),
                myTarget.getNumber(),
                fPosTargPosition, targetCoords,
                current_postarg.getX(), current_postarg.getY());
            }
        }

        if(vpt != null){

            fPosTargList.add(vpt);

            vpt.removePropertyChangeListener(this);
            vpt.addPropertyChangeListener(this);
            vpt.setSelected(true);

            // Moves the aperture onto the label point, so the aperture and its label coincide.
            setAperturePosition(fPosTargPosition);
            fParent.getViewer().updateAperturePosition(getAperturePosition());

            MessageLogger.getInstance().writeDebug(this, "addPosTargLabel:  AperturePosition now = " + getAperturePosition());
        }
        else {

            MessageLogger.getInstance().writeDebug(this, "addPosTargLabel: VttPosTarg = null");
        }

        return vpt;
    }



    /**
     * Removes the viewer's target identified by the exposure's target type name, name and number,
     * and only when the exposure has an equatorial position with coordinates.
     */
    private void removeTarget(ExposureObjectModel ex)
    {

        EquatorialPosition  exEquPos = getEquatorialPosition(ex);

        if( exEquPos != null && getEquatorialTargetPosition(exEquPos) != null) {

            Target targ =  getTargetFromExposureObjectModel(ex);
            //remove target...
            fParent.getViewer().removeTarget(targ.getTypeName(), targ.getName(), targ.getNumber() );
        }

        return;
    }

    private Coordinates getEquatorialTargetPosition(EquatorialPosition ep)
    {

        // Returns null for a null position.
        Coordinates newPos = null;

        if((ep != null)){
            newPos = ep.getCoordinates();
        }

        return newPos;
    }


    private EquatorialPosition getEquatorialPosition(ExposureObjectModel ex)
    {

        // Only a fixed target with an equatorial position yields a result; any other target gives
        // null.
        EquatorialPosition  exEquPos = null;


        if(ex != null && getTargetFromExposureObjectModel(ex) != null){

            Target targ =  getTargetFromExposureObjectModel(ex);

            if(targ instanceof FixedTarget && ((FixedTarget)targ).getPosition() != null   &&  ((FixedTarget)targ).getPosition() instanceof EquatorialPosition )
            {
                exEquPos = ((FixedTarget)targ).getPosition();
            }
        }


        return exEquPos;
    }

    private Target getTargetFromExposureObjectModel(ExposureObjectModel ex)
    {

        // Only exposures that are also TargetContainers have a target here; others give null.
        Target tobject=null;

        if(ex != null)
        {

            if(ex instanceof TargetContainer){

                tobject = ((TargetContainer) ex).getTarget();
            }
        }


        return tobject;
    }
}
