/*
 * Holds an immutable point exposed through IGisPoint, with X as longitude and Y as latitude. The
 * constructor checks both values against range bounds and keeps at most six decimal places.
 */
package fr.alnetix.com.sofime.reloc.geotag;

import fr.alnetix.com.sofime.reloc.api.location.IGisPoint;

import java.math.BigDecimal;

public final class GisPoint implements IGisPoint {

    private static final int GPS_SCALE = 6;
    
    
    private final BigDecimal _lat;
    private final BigDecimal _lon;
    
    GisPoint(BigDecimal lat, BigDecimal lon) {
        if(lon.compareTo(MIN_LONGITUDE) < 0 || lon.compareTo(MAX_LONGITUDE) > 0)
            throw new IllegalArgumentException("invalid longitude: " + lon);
        if(lat.compareTo(MIN_LATITUDE) < 0 || lat.compareTo(MAX_LATITUDE) > 0)
            throw new IllegalArgumentException("invalid latitude: " + lat);
        _lat = gpsRoundedDegrees(lat);
        _lon = gpsRoundedDegrees(lon);
    }
    
    private static BigDecimal gpsRoundedDegrees(BigDecimal degrees) {
        // Rounds only when the scale is above six: 48.8566134 becomes 48.856613, while 2.35 is
        // kept as it is rather than padded.
        return degrees.scale() > GPS_SCALE ? degrees.setScale(GPS_SCALE, BigDecimal.ROUND_HALF_EVEN) : degrees;
    }
    
    static BigDecimal gpsDecimalScaled(String degrees) {
        // Unlike the constructor, this always forces scale six: 2.35 becomes 2.350000, and null
        // gives null.
        return degrees != null ? new BigDecimal(degrees).setScale(GPS_SCALE, BigDecimal.ROUND_HALF_EVEN) : null;
    }

    @Override
    public BigDecimal getX() {return _lon;}

    @Override
    public BigDecimal getY() {return _lat;}

    @Override
    public String toString() {
        return _lon + " " + _lat;
    }
    
}
