package gov.nasa.gsfc.sea.targettuner;

import gov.nasa.gsfc.sea.science.Aperture;
import gov.nasa.gsfc.sea.science.FocalPlane;
import gov.nasa.gsfc.sea.science.Positionable;
import gov.nasa.gsfc.sea.science.VttPosTarg;
import gov.nasa.gsfc.sea.science.VttTarget;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.List;

import javax.swing.JPanel;

import jsky.science.Coordinates;

/**
 * Stand-in for the target tuner's viewer, a plain renderer around its image canvas. It places
 * targets, apertures and POS TARG labels there and keeps the last of each, or the one last
 * picked, as the one its update calls move. A mouse press picks a target or an aperture, a drag
 * moves it, a Shift+drag turns an aperture about its centre, and the release fires the property
 * change "apertureMoved" or "targetMoved" with the object's new position.
 */
public class TargetTunerViewer extends JPanel
{
    private final ImageCanvas fCanvas = new ImageCanvas();
    private Aperture fAperture;
    private VttTarget fTarget;
    private VttPosTarg fPosTarg;
    private Selectable fSelectedObject;
    private boolean fApertureRotateDrag;

    /** The object being dragged, whether it has moved, and the pointer's last place. */
    private Positionable fDragged;
    private boolean fMoved;
    private Point2D.Double fLastPoint;

    public TargetTunerViewer()
    {
        super(new BorderLayout());
        add(fCanvas);
        MouseAdapter mouse = new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                press(e);
            }

            public void mouseDragged(MouseEvent e)
            {
                drag(e);
            }

            public void mouseReleased(MouseEvent e)
            {
                if (fDragged != null && fMoved) firePropertyChange(fDragged instanceof Aperture ? "apertureMoved" : "targetMoved", null, fDragged.getCoords());
                fDragged = null;
            }
        };
        fCanvas.addMouseListener(mouse);
        fCanvas.addMouseMotionListener(mouse);
    }

    public ImageCanvas getTargetCanvas()
    {
        return fCanvas;
    }

    public Aperture getAperture()
    {
        return fAperture;
    }

    public boolean addAperture(Aperture aperture, Coordinates position)
    {
        if (!fCanvas.containsImages()) return false;
        aperture.setCoords(position);
        fAperture = place(aperture);
        return true;
    }

    public VttTarget addTarget(FocalPlane focalPlane, String typeName, String name, int number, Coordinates position)
    {
        return fTarget = place(new VttTarget(typeName, name, number, position));
    }

    public void removeTarget(String typeName, String name, int number)
    {
        fCanvas.getObjects().removeIf(object -> object instanceof VttTarget && ((VttTarget) object).marks(typeName, name, number));
    }

    public VttPosTarg addVttPosTargLabel(FocalPlane focalPlane, String typeName, String name, int number,
            Coordinates posTargPosition, Coordinates targetPosition, double x, double y)
    {
        return fPosTarg = place(new VttPosTarg(posTargPosition, targetPosition, x, y));
    }

    public void updateAperturePosition(Coordinates position)
    {
        fAperture.setCoords(position);
    }

    public void updateVttTargetPosition(Coordinates position)
    {
        fTarget.setCoords(position);
    }

    public void updatePosTargLabel(Coordinates posTargPosition, Coordinates targetPosition, double x, double y)
    {
        fPosTarg.set(posTargPosition, targetPosition, x, y);
    }

    public void closeApertureList(List<?> apertures)
    {
        fCanvas.getObjects().removeAll(apertures);
    }

    public void closeTargetList(List<?> targets)
    {
        fCanvas.getObjects().removeAll(targets);
    }

    public void closePosTargList(List<?> labels)
    {
        fCanvas.getObjects().removeAll(labels);
    }

    public void setSelectedObject(Selectable object)
    {
        fSelectedObject = object;
    }

    public Selectable getSelectedObject()
    {
        return fSelectedObject;
    }

    /** Whether the last drag turned an aperture rather than moved it. */
    public boolean isApertureRotateDrag()
    {
        return fApertureRotateDrag;
    }

    private <T extends Positionable> T place(T object)
    {
        fCanvas.getObjects().add(object);
        return object;
    }

    /** Picks the target, else the aperture, under the pointer. */
    private void press(MouseEvent e)
    {
        fDragged = null;
        fMoved = false;
        fLastPoint = new Point2D.Double(e.getX(), e.getY());
        if (!fCanvas.containsImages()) return;
        CanvasCoordinateSystem sky = fCanvas.getCoordinateSystem();
        for (Positionable object : fCanvas.getObjects())
            if (object instanceof VttTarget && sky.coordsToCanvas(object.getCoords()).distance(fLastPoint) <= VttTarget.RADIUS) {
                fDragged = fTarget = (VttTarget) object;
                fApertureRotateDrag = false;
                fSelectedObject = fTarget;
                return;
            }
        for (Positionable object : fCanvas.getObjects())
            if (object instanceof Aperture && ((Aperture) object).getOutline(sky).contains(fLastPoint)) {
                fDragged = fAperture = (Aperture) object;
                fApertureRotateDrag = e.isShiftDown();
                fSelectedObject = fAperture;
                return;
            }
    }

    private void drag(MouseEvent e)
    {
        if (fDragged == null) return;
        CanvasCoordinateSystem sky = fCanvas.getCoordinateSystem();
        Point2D.Double point = new Point2D.Double(e.getX(), e.getY());
        Point2D.Double at = sky.coordsToCanvas(fDragged.getCoords());
        if (fApertureRotateDrag) {
            // Screen y grows downwards, so a counter-clockwise turn lowers the pointer's atan2;
            // the step is taken the short way round.
            double turn = Math.IEEEremainder(Math.atan2(point.y - at.y, point.x - at.x) - Math.atan2(fLastPoint.y - at.y, fLastPoint.x - at.x), 2 * Math.PI);
            fAperture.setAngle(fAperture.getAngle() - Math.toDegrees(turn));
        } else {
            fDragged.setCoords(sky.canvasToCoords(new Point2D.Double(at.x + point.x - fLastPoint.x, at.y + point.y - fLastPoint.y)));
        }
        fLastPoint = point;
        fMoved = true;
        fCanvas.repaint();
    }
}
