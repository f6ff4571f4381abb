package edu.belsavel.vtt;

import edu.belsavel.apt.model.Exposure;
import edu.belsavel.apt.model.FixedTarget;
import edu.belsavel.tina.controller.TinaContext;
import edu.belsavel.tina.model.TinaDocumentElement;

import gov.nasa.gsfc.sea.science.Aperture;
import gov.nasa.gsfc.sea.science.FocalPlane;
import gov.nasa.gsfc.sea.targettuner.CanvasCoordinateSystem;
import gov.nasa.gsfc.sea.targettuner.ImageCanvas;
import gov.nasa.gsfc.sea.targettuner.TargetTunerModule;
import gov.nasa.gsfc.sea.targettuner.TargetTunerViewer;

import java.awt.BorderLayout;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import jsky.science.Coordinates;

/**
 ** The Visual Target Tuner: the viewer of a sky image about the selected targets, with the
 **  apertures and POS TARG labels of the selected exposures, and the program's start.
 **/
public class VTT extends JPanel implements TargetTunerModule
{
    /**
     ** The blank image's size in pixels and resolution in arcsec per pixel: 10 arcmin across.
     **/
    static final int IMAGE_SIZE = 600;
    /**
     * So d canvas pixels equal d arcsec; the tests turn canvas distances into POS TARG by this
     * factor.
     */
    static final double IMAGE_RESOLUTION = 1.0;

    private final TargetTunerViewer fViewer = new TargetTunerViewer();
    /**
     * Read when the tool is built; a missing or malformed focal-planes.txt throws then.
     */
    private final FocalPlane[] fFocalPlanes = loadFocalPlanes();
    private Coordinates fImagePosition;
    /**
     * Package-visible and set by open() after the constructor; the drag listeners read it when an
     * event comes, so it must be set before any drag.
     */
    VTTModelContextProxy fProxy;

    public VTT()
    {
        super(new BorderLayout());
        add(fViewer);

        /**
         ** A finished drag in the viewer is handed to the proxy...
         **/
        fViewer.addPropertyChangeListener("apertureMoved", e -> fProxy.updateSelectedAperturePosition((Coordinates) e.getNewValue()));
        fViewer.addPropertyChangeListener("targetMoved", e -> fProxy.updateSelectedVttTargetPosition((Coordinates) e.getNewValue()));
    }

    public static void main(String[] args) throws IOException
    {
        // The proposal is read before any window exists; a missing argument throws.
        List<TinaDocumentElement> document = readProposal(Paths.get(args[0]));
        // The window is built on the Swing event thread.
        SwingUtilities.invokeLater(() -> open(document));
    }

    /**
     ** Opens the tool's window on a document: its targets and exposures are listed beside the
     **  viewer, and selecting some of them sets the context's selection.
     **/
    static VTT open(List<TinaDocumentElement> document)
    {
        VTT tool = new VTT();
        TinaContext context = new TinaContext();
        tool.fProxy = new VTTModelContextProxy(tool);
        // The proxy is in place before the list can change the selection.
        tool.fProxy.setContext(context);

        JList<TinaDocumentElement> list = new JList<>(new Vector<>(document));
        list.addListSelectionListener(e -> {
            // Only the settled selection is passed on; getSelectedValuesList gives list order, so
            // the earliest listed element leads, not the one clicked first.
            if (!e.getValueIsAdjusting()) context.setInferredDocumentElements(list.getSelectedValuesList());
        });

        JFrame frame = new JFrame("Visual Target Tuner");
        // Closing disposes the frame without calling System.exit.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.add(new JScrollPane(list), BorderLayout.WEST);
        frame.add(tool);
        frame.pack();
        frame.setVisible(true);
        return tool;
    }

    /**
     ** Reads a proposal file: a line a fixed target or an exposure, in key=value fields, as
     **  examples/proposal.txt shows. A primary exposure comes before its secondaries.
     **/
    static List<TinaDocumentElement> readProposal(Path file) throws IOException
    {
        List<TinaDocumentElement> document = new ArrayList<>();
        Map<String, FixedTarget> targets = new HashMap<>();
        Map<String, Exposure> exposures = new HashMap<>();

        // Files.readAllLines reads UTF-8.
        for (String[] fields : readTable(Files.readAllLines(file).stream())) {
            Map<String, String> value = new HashMap<>();
            for (int i = 1; i < fields.length; i++) {
                // Limit 2 keeps any later "=" in the value; a field without "=" throws at pair[1].
                String[] pair = fields[i].split("=", 2);
                value.put(pair[0], pair[1]);
            }
            // Targets and exposures are looked up by this text, so "01" and "1" are different
            // keys.
            String number = value.get("number");

            // Any other first field is read as an exposure.
            if (fields[0].equals("target")) {
                FixedTarget target = new FixedTarget(Integer.parseInt(number), value.get("name"),
                        new Coordinates(Double.parseDouble(value.get("ra")), Double.parseDouble(value.get("dec"))));
                targets.put(number, target);
                document.add(target);
            } else {
                Map<String, String> optionalParameters = new HashMap<>();
                // Lower-case key in the file, upper-case name in the model.
                if (value.containsKey("camera-focus")) optionalParameters.put("CAMERA-FOCUS", value.get("camera-focus"));
                // A target or primary number that is unknown, or appears later in the file, gives
                // null.
                Exposure exposure = new Exposure(Integer.parseInt(number), targets.get(value.get("target")),
                        value.getOrDefault("config", ""), value.getOrDefault("aperture", ""),
                        value.getOrDefault("spectral", ""), value.getOrDefault("spectral2", ""),
                        optionalParameters, exposures.get(value.get("primary")));
                // Default "0,0"; "30,20" gives x 30 and y 20 arcsec. A value without a comma
                // throws.
                String[] posTarg = value.getOrDefault("postarg", "0,0").split(",");
                // Set after construction, before any listener exists; "0,0" fires nothing.
                exposure.setPosTarg(Double.parseDouble(posTarg[0]), Double.parseDouble(posTarg[1]));
                // A repeated number replaces the lookup entry, but both exposures stay in the
                // document.
                exposures.put(number, exposure);
                document.add(exposure);
            }
        }
        return document;
    }

    /**
     ** The focal planes and their apertures, from focal-planes.txt.
     **/
    private static FocalPlane[] loadFocalPlanes()
    {
        // Keeps focal planes in the order their names first appear.
        Map<String, List<Aperture>> planes = new LinkedHashMap<>();
        for (String[] f : readTable(new BufferedReader(new InputStreamReader(VTT.class.getResourceAsStream("focal-planes.txt"), StandardCharsets.UTF_8)).lines())) {
            // Columns: plane, SIAF name, parity, POS TARG offset angle, width, height; a plane's
            // lines need not be adjacent.
            planes.computeIfAbsent(f[0], name -> new ArrayList<>()).add(new Aperture(f[1], Integer.parseInt(f[2]),
                    Double.parseDouble(f[3]), Double.parseDouble(f[4]), Double.parseDouble(f[5])));
        }
        return planes.values().stream().map(FocalPlane::new).toArray(FocalPlane[]::new);
    }

    /**
     ** The whitespace-separated fields of each line, leaving out blank lines and # comments.
     **/
    private static List<String[]> readTable(Stream<String> lines)
    {
        // Trimmed before the test, so indented blank and comment lines are dropped too; "#" marks
        // only whole-line comments.
        return lines.map(String::trim).filter(line -> !line.isEmpty() && !line.startsWith("#"))
                .map(line -> line.split("\\s+")).collect(Collectors.toList());
    }

    /**
     ** True while the tool's window is showing.
     **/
    public boolean isActive()
    {
        // Hiding the window makes this false.
        return isShowing();
    }

    /**
     ** Whether the loaded image holds that position. The position is kept for loadImage().
     **/
    public boolean determineIfImageIntersect(Coordinates position)
    {
        // Kept even when false is returned, so loadImage() centres on the latest position asked
        // about.
        fImagePosition = position;
        ImageCanvas canvas = fViewer.getTargetCanvas();
        // With no image loaded every position is outside.
        if (!canvas.containsImages()) return false;

        CanvasCoordinateSystem sky = canvas.getCoordinateSystem();
        Point2D.Double point = sky.canvasToImage(sky.coordsToCanvas(position));
        // Half-open range: pixels 0 to 599 are inside, 600 is not; the centre is at 300.
        return point.x >= 0 && point.y >= 0 && point.x < IMAGE_SIZE && point.y < IMAGE_SIZE;
    }

    /**
     ** Stand-in for the sky survey image server: loads a blank image centred on the position
     **  last given to determineIfImageIntersect().
     **/
    public void loadImage()
    {
        fViewer.getTargetCanvas().setImage(new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_INT_RGB), fImagePosition, IMAGE_RESOLUTION);
    }

    public JComponent getTargetPanel()
    {
        return this;
    }

    public TargetTunerViewer getViewer()
    {
        return fViewer;
    }

    public FocalPlane[] getFocalPlanes()
    {
        return fFocalPlanes;
    }
}
