/*
 * Static helpers for the worker: they strip accents from query text and build a SQL geography
 * literal from a point.
 */
package fr.alnetix.com.sofime.reloc.geotag;

import fr.alnetix.com.sofime.reloc.api.location.IGisPoint;

import java.text.Normalizer;
import java.util.regex.Pattern;

public final class GeotagUtil {

    private GeotagUtil(){}
    
    private static final Pattern NORMALIZE_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
    
    /**
     * Decomposes the text with NFD, then removes the combining marks, so Évry becomes Evry; null
     * and empty strings pass through unchanged.
     */
    public static String normalize(String s) {
        if(s == null || s.isEmpty())
            return s;
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = NORMALIZE_PATTERN.matcher(s).replaceAll("");
        return s;
    }
    
    /**
     * X goes first: longitude 2.35 and latitude 48.85 give POINT(2.35 48.85).
     */
    public static String toGeographyLiteral(IGisPoint gisPoint) {
        if(gisPoint == null)
            return null;
        else
            return "ST_GeographyFromText('SRID=4326;POINT("
                    + gisPoint.getX() + " " + gisPoint.getY() + ")')";
    }
    
}
