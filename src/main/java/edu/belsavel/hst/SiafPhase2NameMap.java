package edu.belsavel.hst;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 ** Maps the Phase II fields of an exposure (config, aperture, spectral element and CAMERA-FOCUS)
 **  to the SIAF name of its aperture, from the table in siaf-phase2-names.txt. A spectral element
 **  of "*" stands for any.
 **/
public class SiafPhase2NameMap
{
    /** Stands for a blank CAMERA-FOCUS in the table. */
    private static final String NO_CAMERA_FOCUS = "-";

    private final Map<String, String> fSiafNames = new HashMap<>();

    public SiafPhase2NameMap()
    {
        // Each kept line needs five whitespace-separated fields, else an index exception; "-"
        // becomes the empty focus, and a repeated key keeps the last line's name.
        new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("siaf-phase2-names.txt"), StandardCharsets.UTF_8)).lines()
                .map(String::trim)
                .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                .map(line -> line.split("\\s+"))
                .forEach(f -> fSiafNames.put(getExposureKey(f[0], f[1], f[2], f[3].equals(NO_CAMERA_FOCUS) ? "" : f[3]), f[4]));
    }

    /**
     * For example "A", "B", "*" and "" give "A|B|*|".
     */
    public String getExposureKey(String config, String aperture, String spectralElement, String cameraFocus)
    {
        return config + "|" + aperture + "|" + spectralElement + "|" + cameraFocus;
    }

    /**
     ** The SIAF name mapped from that key, or null.
     **/
    public String getSiafNameFromExposureKey(String exposureKey)
    {
        // Matching is exact: "*" matches only a key built with "*" as its element.
        return fSiafNames.get(exposureKey);
    }
}
