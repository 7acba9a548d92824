/*
 * Holds one immutable row read by a geotag collection: an id, a last-modified time in epoch
 * milliseconds, and the address, city and postcode that the worker sends to the search API.
 */
package fr.alnetix.com.sofime.reloc.geotag;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;

import java.sql.Timestamp;

public final class GeotagRecord {
    private final int _id;
    private final long _mtime;
    private final String _address;
    private final String _city;
    private final int _postcode;
    
    public GeotagRecord(int id, Timestamp mtime, String address, String city, int postcode) {
        _id = id;
        // A null timestamp falls back to a fixed millisecond constant instead of failing;
        // otherwise the value is derived through DataAccess.utc and then DataAccess.msec.
        _mtime = mtime != null ? DataAccess.msec(DataAccess.utc(mtime)) : 1569888000000L;
        _address = address;
        _city = city;
        _postcode = postcode;
    }

    /**
     * Identity rests on the id alone, so two records with equal ids are the same map key even when
     * their addresses differ.
     */
    @Override
    public int hashCode() {
        return _id;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this)
            return true;
        else if(obj == null || !getClass().equals(obj.getClass()))
            return false;
        else
            return _id == ((GeotagRecord)obj)._id;
    }
    
    @Override
    public String toString() {
        return _id + ": " + _address + ", " + _postcode + " " + _city;
    }

    public int getId() { return _id;}

    public long getLastModified() {
        return _mtime;
    }

    public String getAddress() {
        return _address;
    }

    public String getCity() {
        return _city;
    }

    public int getPostcode() {
        return _postcode;
    }
}
