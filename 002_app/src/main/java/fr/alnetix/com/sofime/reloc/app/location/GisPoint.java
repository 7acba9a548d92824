/*
 * Holds an immutable geographic point as BigDecimal latitude and longitude, built from EWKT point
 * text via parseEwkt or directly within this package. The constructor checks ranges before storing
 * values rounded to at most six decimals, and both equals and hashCode ignore trailing zeros, so
 * 1.5 and 1.500000 give the same point.
 */
package fr.alnetix.com.sofime.reloc.app.location;

import fr.alnetix.com.sofime.reloc.api.location.IGisPoint;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GisPoint implements IGisPoint
{
    private static final int GPS_SCALE = 6;
    /**
     * This pattern requires the SRID= prefix; group 2 is x and group 3 is y, and exponent notation
     * is not accepted.
     */
    private static final Pattern POINT_EWKT_PATTERN = Pattern.compile(
            "^(?:SRID=([0-9]++);)POINT\\((-?[0-9]++(?:\\.[0-9]++)?) (-?[0-9]++(?:\\.[0-9]++)?)\\)$",
            Pattern.CASE_INSENSITIVE);
    
    
    private final BigDecimal _lat;
    private final BigDecimal _lon;
    
    
    
    /**
     * Returns null both for null input and for text the pattern does not match; it never throws on
     * bad syntax. Out-of-range values still throw from the constructor. POINT(x y) is (lon lat).
     */
    public static GisPoint parseEwkt(String pointEwkt) {
        if (pointEwkt == null)
            return null;
        Matcher m = POINT_EWKT_PATTERN.matcher(pointEwkt);
        // Text "SRID=1;POINT(2.5 -1.25)" gives x 2.5 and y -1.25, so the constructor receives lat
        // -1.25 and lon 2.5.
        return m.matches() ? new GisPoint(new BigDecimal(m.group(3)), new BigDecimal(m.group(2))) : null;
    }
    
    
    GisPoint(BigDecimal lat, BigDecimal lon) {
        if (lon.compareTo(IGisPoint.MIN_LONGITUDE) < 0 || lon.compareTo(IGisPoint.MAX_LONGITUDE) > 0)
            throw new IllegalArgumentException("invalid longitude: " + lon);
        if (lat.compareTo(IGisPoint.MIN_LATITUDE) < 0 || lat.compareTo(IGisPoint.MAX_LATITUDE) > 0)
            throw new IllegalArgumentException("invalid latitude: " + lat);
        _lat = gpsRoundedDegrees(lat);
        _lon = gpsRoundedDegrees(lon);
    }
    
    
    private static BigDecimal gpsRoundedDegrees(BigDecimal degrees) {
        // Rounds only when needed: 1.23456789 becomes 1.234568 with half-even rounding, while 1.5
        // keeps scale 1.
        return (degrees.scale() > GPS_SCALE) ? degrees.setScale(GPS_SCALE, BigDecimal.ROUND_HALF_EVEN) : degrees;
    }
    
    static BigDecimal gpsDecimalScaled(String degrees) {
        // Unlike the constructor's rounding, this always forces scale six, so "1.5" becomes
        // 1.500000; text that is not a number throws NumberFormatException.
        return (degrees != null) ? new BigDecimal(degrees).setScale(GPS_SCALE, BigDecimal.ROUND_HALF_EVEN) : null;
    }
    
    
    
    @Override
    public BigDecimal getX() {
        return _lon;
    }

    @Override
    public BigDecimal getY() {
        return _lat;
    }
    
    
    
    @Override
    public int hashCode() {
        // setScale without a rounding mode is exact here because stored scales never exceed six,
        // which keeps hashCode consistent with the compareTo-based equals.
        return _lat.setScale(GPS_SCALE).hashCode() ^ _lon.setScale(GPS_SCALE).hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null || !getClass().equals(obj.getClass()))
            return false;
        GisPoint x = (GisPoint) obj;
        return _lat.compareTo(x._lat) == 0 && _lon.compareTo(x._lon) == 0;
    }
    
    @Override
    public String toString() {
        return _lon + " " + _lat;
    }
}
