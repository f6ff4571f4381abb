/*
 * Runs the tool end to end on examples/proposal.txt, with a fresh window over the parsed document
 * for each test. The tests drive it only through the context's selection, model setters and
 * synthetic mouse events on the canvas. They then check the canvas objects, the viewer's aperture
 * and the model's values. Every UI step runs inside invokeAndWait, so each assertion sees the
 * event thread's finished work. Helpers turn example numbers into document indexes and sky
 * positions into canvas pixels.
 */
package edu.belsavel.vtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import edu.belsavel.apt.model.Exposure;
import edu.belsavel.apt.model.FixedTarget;
import edu.belsavel.apt.model.toolinterfaces.XYOffsetObjectModel;
import edu.belsavel.tina.model.TinaDocumentElement;

import gov.nasa.gsfc.sea.science.Aperture;
import gov.nasa.gsfc.sea.science.Positionable;
import gov.nasa.gsfc.sea.science.VttPosTarg;
import gov.nasa.gsfc.sea.science.VttTarget;
import gov.nasa.gsfc.sea.targettuner.CanvasCoordinateSystem;
import gov.nasa.gsfc.sea.targettuner.ImageCanvas;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import jsky.science.Coordinates;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The tool's jobs on the example proposal, through the window, viewer, context and proxy as the
 * start joins them.
 */
public class VTTTest
{
    /**
     * Tolerance both for canvas pixel distances and for POS TARG arcsec values.
     */
    private static final double EPSILON = 1e-6;

    private List<TinaDocumentElement> fDocument;
    private VTT fTool;

    @Before
    public void open() throws Exception
    {
        fDocument = VTT.readProposal(Paths.get("examples/proposal.txt"));
        // open builds Swing components, so it runs on the event thread; invokeAndWait ensures
        // fTool is set before the test body reads it.
        SwingUtilities.invokeAndWait(() -> fTool = VTT.open(fDocument));
    }

    @After
    public void close() throws Exception
    {
        // Disposing the window drops this test's frame so the next test starts from a new one.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(fTool).dispose());
    }

    @Test
    public void selectingAnExposureDrawsItsTargetApertureAndPosTarg() throws Exception
    {
        select(exposure(2));
        Point2D.Double target = onCanvas(target(1).getPosition().getCoordinates());
        assertEquals(0, target.distance(onCanvas(the(VttTarget.class).getCoords())), EPSILON);
        Point2D.Double aperture = onCanvas(fTool.getViewer().getAperture().getCoords());
        // Exposure 2's POS TARG is (30, 20) arcsec, so the aperture sits hypot(30, 20) ≈ 36.06
        // arcsec from the target, which at 1 arcsec per pixel is 36.06 canvas pixels.
        assertEquals(Math.hypot(30, 20) / VTT.IMAGE_RESOLUTION, aperture.distance(target), EPSILON);
        // The POS TARG label is drawn at the aperture's centre.
        assertEquals(0, aperture.distance(onCanvas(the(VttPosTarg.class).getCoords())), EPSILON);
        assertEquals("POS TARG 30.000, 20.000", the(VttPosTarg.class).getText());

        select(exposure(1), exposure(2));
        // Each selected exposure with a mapped aperture adds its own aperture.
        assertEquals(2, all(Aperture.class).size());

        select(exposure(2), exposure(7));
        // The label must follow a model change while the exposure stays selected. Exposure 7 maps
        // to no aperture, so exactly one label remains.
        SwingUtilities.invokeAndWait(() -> exposure(2).setPosTarg(-10, 5));
        assertEquals("POS TARG -10.000, 5.000", the(VttPosTarg.class).getText());

        select(target(1));
        // A target alone leaves only its marker, so the previous selection's aperture and label
        // are cleared.
        assertEquals(1, canvas().getObjects().size());
        assertEquals(1, all(VttTarget.class).size());
    }

    @Test
    public void firstSelectionLoadsAnImageCentredOnTheTargetAndOneInsideKeepsIt() throws Exception
    {
        select(exposure(1));
        CanvasCoordinateSystem sky = canvas().getCoordinateSystem();
        Point2D.Double centre = sky.canvasToImage(onCanvas(target(1).getPosition().getCoordinates()));
        // The first selection loads an image centred on the target, at image pixel (300, 300),
        // half of IMAGE_SIZE.
        assertEquals(VTT.IMAGE_SIZE / 2.0, centre.x, EPSILON);
        assertEquals(VTT.IMAGE_SIZE / 2.0, centre.y, EPSILON);

        select(exposure(3));
        // The same coordinate system object shows no new image was loaded for a target inside the
        // current one.
        assertSame(sky, canvas().getCoordinateSystem());
    }

    @Test
    public void apertureLookupMapsExposureFieldsToSiafNames()
    {
        assertEquals("JWFCFR656N", siafName(2));
        // Each name comes from config, aperture, spectral element and CAMERA-FOCUS together.
        assertEquals("JHRCPOL0UV", siafName(3));
        assertEquals("JHRCPAR", siafName(4));
        // Exposures 5 and 6 carry different CAMERA-FOCUS values (see mappingChecks) and map to
        // different names.
        assertEquals("NIC1FOCUS12", siafName(5));
        assertEquals("NIC1FIX", siafName(6));
        // Called directly, because siafName would throw NullPointerException for an exposure with
        // no mapping.
        assertNull(fTool.fProxy.getApertureFromExposure(exposure(7)));
        assertNull(fTool.fProxy.getApertureFromExposure(exposure(8)));
    }

    @Test
    public void apertureDragWritesThePosTargAndTheApertureStaysWhereDropped() throws Exception
    {
        select(exposure(2));
        Aperture dragged = fTool.getViewer().getAperture();
        Point2D.Double from = onCanvas(dragged.getCoords());
        // The drop is 40 pixels right and 30 pixels up from the aperture's centre.
        Point2D.Double dropped = new Point2D.Double(from.x + 40, from.y - 30);
        drag(from, dropped, 0);

        // A drop replaces the aperture object rather than moving the old one.
        assertNotSame(dragged, fTool.getViewer().getAperture());
        assertEquals(0, dropped.distance(onCanvas(fTool.getViewer().getAperture().getCoords())), EPSILON);
        XYOffsetObjectModel posTarg = exposure(2).getPosTargObjectModel();
        double targetDistance = dropped.distance(onCanvas(target(1).getPosition().getCoordinates()));
        // Only the length of the POS TARG is checked: drop-to-target distance in pixels times
        // arcsec per pixel.
        assertEquals(targetDistance * VTT.IMAGE_RESOLUTION, Math.hypot(posTarg.getX(), posTarg.getY()), EPSILON);

        select(exposure(2));
        // Reselecting redraws from the model, so the stored POS TARG must put the aperture back at
        // the drop point.
        assertEquals(0, dropped.distance(onCanvas(fTool.getViewer().getAperture().getCoords())), EPSILON);

        // Exposure 5's aperture has a POS TARG offset angle of 90 degrees.
        select(exposure(5));
        from = onCanvas(fTool.getViewer().getAperture().getCoords());
        dropped = new Point2D.Double(from.x + 40, from.y + 30);
        drag(from, dropped, 0);
        select(exposure(5));
        // POS TARG writing and redrawing must apply the same offset angle, or the redrawn aperture
        // lands away from the drop.
        assertEquals(0, dropped.distance(onCanvas(fTool.getViewer().getAperture().getCoords())), EPSILON);
    }

    @Test
    public void rotateDragKeepsThePosTargAndTheRedrawKeepsTheAngle() throws Exception
    {
        select(exposure(2));
        Point2D.Double centre = onCanvas(fTool.getViewer().getAperture().getCoords());
        // A shift-drag from 35 pixels above the centre to 35 pixels left sweeps a quarter turn.
        drag(new Point2D.Double(centre.x, centre.y - 35), new Point2D.Double(centre.x - 35, centre.y), InputEvent.SHIFT_DOWN_MASK);

        Aperture turned = fTool.getViewer().getAperture();
        // The 2-degree tolerance allows for the drag being rounded to whole pixels.
        assertEquals(90, turned.getAngle(), 2);
        assertEquals(30, exposure(2).getPosTargObjectModel().getX(), EPSILON);
        // Turning leaves the POS TARG as it was.
        assertEquals(20, exposure(2).getPosTargObjectModel().getY(), EPSILON);

        drag(centre, new Point2D.Double(centre.x + 10, centre.y), 0);
        assertNotSame(turned, fTool.getViewer().getAperture());
        // A later plain drag builds a new aperture that keeps the turned angle.
        assertEquals(turned.getAngle(), fTool.getViewer().getAperture().getAngle(), EPSILON);
    }

    @Test
    public void targetDragMovesTheTargetTheApertureFollowsAndTheExposureLeads() throws Exception
    {
        // The target is selected first, so it leads until the drag.
        select(target(1), exposure(2));
        Point2D.Double from = onCanvas(target(1).getPosition().getCoordinates());
        Point2D.Double offset = minus(onCanvas(fTool.getViewer().getAperture().getCoords()), from);
        // The target is dropped 25 pixels right and 15 pixels down.
        Point2D.Double dropped = new Point2D.Double(from.x + 25, from.y + 15);
        drag(from, dropped, 0);

        assertEquals(0, dropped.distance(onCanvas(target(1).getPosition().getCoordinates())), EPSILON);
        // The aperture keeps its canvas offset from the moved target.
        assertEquals(0, offset.distance(minus(onCanvas(fTool.getViewer().getAperture().getCoords()), dropped)), EPSILON);
        // The POS TARG keeps its x of 30.
        assertEquals(30, exposure(2).getPosTargObjectModel().getX(), EPSILON);
        // The drag makes the exposure the lead element.
        assertSame(exposure(2), fTool.fProxy.getContext().getInferredDocumentElements().get(0));
    }

    @Test
    public void mappingChecks()
    {
        VTTModelContextProxy proxy = fTool.fProxy;
        // A blank second argument accepts any config.
        assertTrue(proxy.CheckConfig("ACS/WFC", " "));
        // A trailing space in the first argument still matches.
        assertTrue(proxy.CheckConfig("ACS/WFC ", "ACS/WFC"));
        // Case matters.
        assertFalse(proxy.CheckConfig("acs/wfc", "ACS/WFC"));
        // An empty second argument accepts any spectral element.
        assertTrue(proxy.CheckSpectralElement("F606W", ""));
        assertFalse(proxy.CheckSpectralElement("f606w", "F606W"));
        // The check reads the exposure's CAMERA-FOCUS against the value after the colon.
        assertTrue(proxy.CheckOptionalParameter(exposure(5), "CAMERA-FOCUS:1-2"));
        assertFalse(proxy.CheckOptionalParameter(exposure(5), "CAMERA-FOCUS:DEF"));
        assertTrue(proxy.CheckOptionalParameter(exposure(6), "CAMERA-FOCUS:DEF"));
    }

    @Test
    public void anInactiveToolIgnoresContextChanges() throws Exception
    {
        // Hiding the window makes isActive false, so the context change loads no image.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(fTool).setVisible(false));
        select(exposure(1));
        assertFalse(canvas().containsImages());
    }

    /** The example lists its two targets, then its exposures. */
    private FixedTarget target(int number)
    {
        // The two targets come first, so target n is at index n - 1.
        return (FixedTarget) fDocument.get(number - 1);
    }

    private Exposure exposure(int number)
    {
        // Exposures follow the two targets, so exposure 1 is at index 2.
        return (Exposure) fDocument.get(number + 1);
    }

    private String siafName(int exposure)
    {
        // Only for exposures with a mapped aperture.
        return fTool.fProxy.getApertureFromExposure(exposure(exposure)).getSiafName();
    }

    private void select(TinaDocumentElement... elements) throws Exception
    {
        // The proxy handles the change before invokeAndWait returns.
        SwingUtilities.invokeAndWait(() -> fTool.fProxy.getContext().setInferredDocumentElements(Arrays.asList(elements)));
    }

    private ImageCanvas canvas()
    {
        return fTool.getViewer().getTargetCanvas();
    }

    private Point2D.Double onCanvas(Coordinates position)
    {
        // The pixel of a sky position in the canvas's current coordinate system.
        return canvas().getCoordinateSystem().coordsToCanvas(position);
    }

    private <T extends Positionable> List<T> all(Class<T> type)
    {
        // Keeps the canvas objects of one class, in canvas order.
        return canvas().getObjects().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    private <T extends Positionable> T the(Class<T> type)
    {
        List<T> objects = all(type);
        // Exactly one is required, so a leftover object from an earlier selection fails the test.
        assertEquals(1, objects.size());
        return objects.get(0);
    }

    private static Point2D.Double minus(Point2D.Double a, Point2D.Double b)
    {
        return new Point2D.Double(a.x - b.x, a.y - b.y);
    }

    /** Presses at a point, drags to the other in whole pixels and releases there. */
    private void drag(Point2D.Double from, Point2D.Double to, int modifiers) throws Exception
    {
        int x = (int) Math.round(from.x), y = (int) Math.round(from.y);
        // For example, a press at (300.4, 299.6) with a drop at (340.4, 269.6) presses at (300,
        // 300) and moves by (40, -30).
        int dx = (int) Math.round(to.x - from.x), dy = (int) Math.round(to.y - from.y);
        SwingUtilities.invokeAndWait(() -> {
            mouse(MouseEvent.MOUSE_PRESSED, x, y, modifiers);
            // The held left button is reported only on the drag event.
            mouse(MouseEvent.MOUSE_DRAGGED, x + dx, y + dy, modifiers | InputEvent.BUTTON1_DOWN_MASK);
            mouse(MouseEvent.MOUSE_RELEASED, x + dx, y + dy, modifiers);
        });
    }

    private void mouse(int id, int x, int y, int modifiers)
    {
        // Sent straight to the canvas at canvas pixel coordinates: one click, no popup trigger.
        canvas().dispatchEvent(new MouseEvent(canvas(), id, System.currentTimeMillis(), modifiers, x, y, 1, false, MouseEvent.BUTTON1));
    }
}
