/*
 * Holds a postal location with an optional geographic point, normalizing its text fields and post
 * code on construction.
 */
package fr.alnetix.com.sofime.reloc.app.location;

import fr.alnetix.com.sofime.reloc.api.location.IGisPoint;
import fr.alnetix.com.sofime.reloc.api.location.IMapPoint;

public final class MapPoint implements IMapPoint
{
    private final IGisPoint _gisPoint;
    
    private final String _address;
    private final String _city;
    private final int _postCode;
    
    
    
    public MapPoint(String address, String city, int postCode, String gisPointEwkt) {
        // A null or empty string gives no point, and so does text that parseEwkt cannot match;
        // coordinates out of range still throw IllegalArgumentException.
        this(address, city, postCode, (gisPointEwkt == null || gisPointEwkt.isEmpty()) ? null : GisPoint.parseEwkt(gisPointEwkt));
    }
    
    public MapPoint(String address, String city, int postCode, IGisPoint gisPoint) {
        // Trimmed values are kept, while null or all-blank text becomes null.
        _address = (address == null || (address = address.trim()).isEmpty()) ? null : address;
        _city = (city == null || (city = city.trim()).isEmpty()) ? null : city;
        // Clamps into the range 0 to 99999: -5 becomes 0 and 123456 becomes 99999.
        _postCode = Math.max(0, Math.min(99999, postCode));
        _gisPoint = gisPoint;
    }
    
    
    
    
    public IGisPoint getGisPoint() {
        return _gisPoint;
    }

    public String getAddress() {
        return _address;
    }

    public String getCity() {
        return _city;
    }
    
    public int getPostCode() {
        return _postCode;
    }
    
    
    
    @Override
    public String toString() {
        // With lat 1.5, lon 2.5, post code 123, city "Town" and no address this yields "@[1.5,2.5
        // 123 Town]"; a post code of 0 is left out.
        StringBuilder s = new StringBuilder(128).append('@').append('[');
        if (_gisPoint != null)
            s.append(_gisPoint.getY()).append(',').append(_gisPoint.getX());
        if (_address != null)
            s.append(' ').append(_address);
        if (_postCode > 0 && _postCode < 100000)
            s.append(' ').append(_postCode);
        if (_city != null)
            s.append(' ').append(_city);
        return s.append(']').toString();
    }

}
