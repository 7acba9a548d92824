/*
 * Extracts orientation, date and time, GPS position, and camera make and model from text lines of
 * the form exif:Name=value. Each line is tried, in a fixed order, against the patterns of the
 * fields still unset, and the first match ends the work on that line, so the first line seen for a
 * field wins. Latitude and longitude are summed from degrees, minutes and seconds. Their
 * hemisphere letter comes from a separate Ref line or from a letter after the value. Signs are
 * applied once all lines are read, and a point is built only when both coordinates were found.
 */
package fr.alnetix.com.sofime.reloc.imagemagick;

import fr.alnetix.com.sofime.reloc.api.image.IExifInfo;
import fr.alnetix.com.sofime.reloc.api.image.IPhoto;
import fr.alnetix.com.sofime.reloc.api.location.IGisPoint;

import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** EXIF information. */
public final class ExifInfo implements IExifInfo
{
    /**
     * Matches a four-digit year and five one- or two-digit parts, separated by colons and one
     * space; the whole line is matched ignoring case.
     */
    private final Pattern EXIF_DATETIME_PATTERN = Pattern.compile("^exif:DateTime" +
            "=([0-9]{4}):([0-9]{1,2}):([0-9]{1,2})" +
            " ([0-9]{1,2}):([0-9]{1,2}):([0-9]{1,2})$", Pattern.CASE_INSENSITIVE);
    private final Pattern EXIF_ORIENTATION_PATTERN = Pattern.compile("^exif:Orientation" +
            "=([0-8])$", Pattern.CASE_INSENSITIVE);
    /**
     * Accepts any of N, E, W or S for either axis; the constructor keeps only N or S for latitude
     * and only E or W for longitude.
     */
    private final Pattern EXIF_LATLONREF_PATTERN = Pattern.compile("^exif:GPS(Latitude|Longitude)Ref=(N|E|W|S)$", Pattern.CASE_INSENSITIVE);
    /**
     * Up to three values, degrees then minutes then seconds. Each value is an integer, a decimal
     * or a fraction, optionally in parentheses, and the values are separated by a comma and a
     * space, with an optional hemisphere letter at the end.
     */
    private final Pattern EXIF_LATLONVAL_PATTERN = Pattern.compile("^exif:GPS(Latitude|Longitude)" +
            // exif:GPS{Latitude|Longitude}=
            "=\\(?([0-9]++(?:(?:/|\\.)[0-9]++)?)\\)?" +
            // [, ]
            "(?:, \\(?([0-9]++(?:(?:/|\\.)[0-9]++)?)\\)?)?" +
            // [, ]
            "(?:, \\(?([0-9]++(?:(?:/|\\.)[0-9]++)?)\\)?)?" +
            // [ <ref>]
            "(?: (N|E|W|S))?$", Pattern.CASE_INSENSITIVE);

    /**
     * Splits a fraction such as 30/1 into its numerator and denominator.
     */
    private final Pattern EXIF_LATLON_DIVISION_FORMAT_PATTERN = Pattern.compile("^([0-9]++)/([0-9]++)$");

    private static final BigDecimal DIVISOR_MINUTES = new BigDecimal(60);
    /**
     * 3600, so a seconds value is turned into degrees in one division.
     */
    private static final BigDecimal DIVISOR_SECONDS = new BigDecimal(60 * 60);

    private final Pattern EXIF_MAKE_PATTERN = Pattern.compile("^exif:Make" +
            "=(.++)$", Pattern.CASE_INSENSITIVE);
    private final Pattern EXIF_MODEL_PATTERN = Pattern.compile("^exif:Model" +
            "=(.++)$", Pattern.CASE_INSENSITIVE);

    private final IPhoto.Orientation _orientation;
    private final LocalDateTime _dateTime;
    private final ExifGisPoint _gisPoint;
    private final String _make;
    private final String _model;

    /** Constructor. */
    ExifInfo(final List<String> linesOfOutput)
    {
        IPhoto.Orientation orientation = null;
        LocalDateTime dateTime = null;
        BigDecimal lon = null;
        // A space marks a hemisphere letter not yet found.
        char lonRef = ' ';
        BigDecimal lat = null;
        char latRef = ' ';
        String make = null;
        String model = null;

        for (String line: linesOfOutput)
        {
            // The do-while(false) loop runs once; each break skips the remaining patterns for this
            // line.
            do {
                if (dateTime == null) {
                    Matcher m = EXIF_DATETIME_PATTERN.matcher(line);
                    if (m.matches())
                    {
                        // LocalDateTime.of throws DateTimeException for out-of-range parts such as
                        // month 13 or a 0000:00:00 date. Such a date is left unset.
                        try {
                            dateTime = LocalDateTime.of(
                                Integer.parseInt(m.group(1), 10),
                                Integer.parseInt(m.group(2), 10),
                                Integer.parseInt(m.group(3), 10),
                                Integer.parseInt(m.group(4), 10),
                                Integer.parseInt(m.group(5), 10),
                                Integer.parseInt(m.group(6), 10))
                            ;
                        } catch (DateTimeException e) {
                            dateTime = null;
                        }
                        // The line is consumed even when the date was rejected. dateTime then
                        // stays null, so a later DateTime line can still set it.
                        break;
                    }
                }
                if (orientation == null) {
                    Matcher m = EXIF_ORIENTATION_PATTERN.matcher(line);
                    if (m.matches())
                    {
                        // The pattern accepts the digits 0 to 8, and IPhoto.Orientation.of maps
                        // the number.
                        orientation = IPhoto.Orientation.of(Integer.parseInt(m.group(1), 10));
                        break;
                    }
                }
                // Checked while either letter is missing; once both are set, Ref lines match none
                // of the remaining patterns.
                if ((lonRef == ' ') || (latRef == ' ')) {
                    Matcher m = EXIF_LATLONREF_PATTERN.matcher(line);
                    if (m.matches())
                    {
                        char ref = Character.toUpperCase(m.group(2).charAt(0));
                        switch (m.group(1).toLowerCase(Locale.ROOT))
                        {
                        case "latitude":
                            // A letter that does not fit the axis, such as E on a latitude line,
                            // is ignored, and a letter already found is never replaced.
                            if ((latRef == ' ') && ((ref == 'N') || (ref == 'S'))) {
                                latRef = ref;
                            }
                            break;
                        case "longitude":
                            if ((lonRef == ' ') && ((ref == 'E') || (ref == 'W'))) {
                                lonRef = ref;
                            }
                            break;
                        }
                        break;
                    }
                }

                // exif:GPS{Latitude|Longitude}=38/1, 753495059/22528, 0
                // exif:GPS{Latitude|Longitude}=38.12650, ...
                // exif:GPS{Latitude|Longitude}=38.12650 E
                // exif:GPS{Latitude|Longitude}=38.12650 N
                // exif:GPS{Latitude|Longitude}=38.12650 W
                if ((lon == null) || (lat == null)) {
                    // Once both values are set, later GPS value lines are skipped.
                    Matcher m = EXIF_LATLONVAL_PATTERN.matcher(line);
                    if (m.matches())
                    {
                        BigDecimal decimal = null;

                        // first group: degrees
                        decimal = parseLatLonUnit(m.group(2), null);
                        // decimal is null only when the degrees fraction has a zero denominator;
                        // then nothing is stored, but the line is still consumed.
                        if (decimal != null) {

                            // L1 : minutes
                            BigDecimal decimalMinutes = parseLatLonUnit(m.group(3), DIVISOR_MINUTES);
                            if (decimalMinutes != null) {
                                decimal = decimal.add(decimalMinutes);

                                // L2 : seconds
                                BigDecimal decimalSeconds = parseLatLonUnit(m.group(4), DIVISOR_SECONDS);
                                if (decimalSeconds != null) {
                                    decimal = decimal.add(decimalSeconds);
                                }

                            }

                            // REF indicator
                            char ref = ' ';
                            String ref_str = m.group(5);
                            if ((ref_str != null) && !ref_str.isEmpty()) {
                                ref = Character.toUpperCase(ref_str.charAt(0));
                            }

                            switch (m.group(1).toLowerCase(Locale.ROOT))
                            {
                            case "latitude":
                                // The first value wins, but while the other axis is still missing,
                                // a trailing letter on a later line can still fill an unset
                                // latitude letter.
                                if (lat == null) {
                                    lat = decimal;
                                }
                                if ((latRef == ' ') && ((ref == 'N') || (ref == 'S'))) {
                                    latRef = ref;
                                }
                                break;
                            case "longitude":
                                if (lon == null) {
                                    lon = decimal;
                                }
                                if ((lonRef == ' ') && ((ref == 'E') || (ref == 'W'))) {
                                    lonRef = ref;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                if (make == null) {
                    Matcher m = EXIF_MAKE_PATTERN.matcher(line);
                    if (m.matches())
                    {
                        // Taken as is, with any surrounding spaces kept; the pattern needs at
                        // least one character after the equals sign.
                        make = m.group(1);
                        break;
                    }
                }
                if (model == null) {
                    Matcher m = EXIF_MODEL_PATTERN.matcher(line);
                    if (m.matches())
                    {
                        model = m.group(1);
                        break;
                    }
                }

            } while (false);
        }

        // Signs are applied only when both values are present. A W or S letter negates a positive
        // value, while zero or an already negative value is left as is.
        if (lon != null && lat != null)
        {
            if (lonRef == 'W') {
                if (lon.compareTo(BigDecimal.ZERO) > 0) {
                    lon = lon.negate();
                }
            }
            if (latRef == 'S') {
                if (lat.compareTo(BigDecimal.ZERO) > 0) {
                    lat = lat.negate();
                }
            }
            // ExifGisPoint throws IllegalArgumentException for a value outside the IGisPoint
            // bounds, and that exception ends this constructor.
            _gisPoint = new ExifGisPoint(lat, lon);
        } else {
            _gisPoint = null;
        }
        // A missing orientation becomes Undefined rather than null; the date, make and model stay
        // null when absent.
        _orientation = orientation != null ? orientation : IPhoto.Orientation.Undefined;
        _dateTime = dateTime;
        _make = make;
        _model = model;
    }

    /**
     * Null or empty input gives null. Each division keeps the 6-place scale of the dividend. For
     * example, "1/3" gives 0.333333, and with the minutes divisor 0.005556. A zero denominator
     * gives null.
     */
    private BigDecimal parseLatLonUnit(String expr, BigDecimal divisor)
    {
        BigDecimal ret;
        if ((expr != null) && !expr.isEmpty()) {
            // step 1 : matching division pattern ?
            Matcher m = EXIF_LATLON_DIVISION_FORMAT_PATTERN.matcher(expr);
            if (m.matches()) {
                ret = ExifGisPoint.gpsDecimalScaled(m.group(1));
                String divideBy = m.group(2);
                // A denominator of exactly "1" skips the division; "01" still divides and gives
                // the same value.
                if (!"1".equals(divideBy)) {
                    BigDecimal denominator = new BigDecimal(divideBy);
                    if (denominator.signum() == 0) {
                        return null;
                    }
                    ret = ret.divide(denominator, BigDecimal.ROUND_HALF_EVEN);
                }
            } else {
                ret = ExifGisPoint.gpsDecimalScaled(expr);
            }
            // The unit divisor is 60 for minutes and 3600 for seconds; null or one leaves the
            // value in degrees unchanged.
            if ((divisor != null) && !BigDecimal.ONE.equals(divisor)) {
                ret = ret.divide(divisor, BigDecimal.ROUND_HALF_EVEN);
            }
        }
        else {
            ret = null;
        }
        return ret;
    }

    /**
     * Null unless both coordinates were found.
     */
    public IGisPoint getGpsCoordinates() {
        return _gisPoint;
    }

    public IPhoto.Orientation getOrientation() {
        return _orientation;
    }

    public LocalDateTime getDateTime() {
        return _dateTime;
    }

    public String getMake() {
        return _make;
    }

    public String getModel() {
        return _model;
    }

}
