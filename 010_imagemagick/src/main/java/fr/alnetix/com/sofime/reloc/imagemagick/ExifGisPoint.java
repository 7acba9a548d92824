/*
 * Holds a latitude and longitude, checked against the IGisPoint bounds and limited to six decimal
 * places; X is the longitude and Y the latitude.
 */
package fr.alnetix.com.sofime.reloc.imagemagick;

import fr.alnetix.com.sofime.reloc.api.location.IGisPoint;

import java.math.BigDecimal;

/** EXIF coordinates. */
public final class ExifGisPoint implements IGisPoint
{
    private static final int GPS_SCALE = 6;

    private final BigDecimal _lat;
    private final BigDecimal _lon;

    /** Constructor. */
    ExifGisPoint(BigDecimal lat, BigDecimal lon)
    {
        // The range checks use the values as given, before rounding.
        if (lon.compareTo(IGisPoint.MIN_LONGITUDE) < 0 ||
            lon.compareTo(IGisPoint.MAX_LONGITUDE) > 0) {
            throw new IllegalArgumentException("invalid longitude: " + lon);
        }
        if (lat.compareTo(IGisPoint.MIN_LATITUDE) < 0 ||
            lat.compareTo(IGisPoint.MAX_LATITUDE) > 0) {
            throw new IllegalArgumentException("invalid latitude: " + lat);
        }
        _lat = gpsRoundedDegrees(lat);
        _lon = gpsRoundedDegrees(lon);
    }

    /**
     * Rounds half-even only when there are more than 6 places, e.g. 38.1234567 becomes 38.123457,
     * while 38.5 keeps its scale.
     */
    private static BigDecimal gpsRoundedDegrees(BigDecimal degrees)
    {
        if (degrees.scale() > GPS_SCALE) {
            degrees = degrees.setScale(GPS_SCALE, BigDecimal.ROUND_HALF_EVEN);
        }
        return degrees;
    }

    /**
     * Always sets scale 6, so "38" gives 38.000000. Null gives null, and a non-numeric string
     * throws NumberFormatException.
     */
    static BigDecimal gpsDecimalScaled(String coordinate)
    {
        return (coordinate != null ? new BigDecimal(coordinate).setScale(GPS_SCALE, BigDecimal.ROUND_HALF_EVEN) : null);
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
    public String toString() {
        // Longitude first, then latitude, separated by a space.
        return _lon + " " + _lat;
    }
}
