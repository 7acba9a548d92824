/*
 * Holds the shared part of an expatriate visit as an immutable record, linked to its
 * ExpatriateSummary. A map location is derived from the address once at construction. The visit
 * type is stored as an id and resolved through the expatriate's service on each call.
 * ExpatriateVisit builds on this class.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateVisitSummary;
import fr.alnetix.com.sofime.reloc.api.expatriate.IVisitType;
import fr.alnetix.com.sofime.reloc.api.location.IGisPoint;
import fr.alnetix.com.sofime.reloc.api.location.IMapPoint;
import fr.alnetix.com.sofime.reloc.app.location.MapPoint;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;

/**
 * Expatriate visit summary: subject, remarks, location, visit type and schedule.
 *
 */
public class ExpatriateVisitSummary
        extends AbstractUpdatableRecord<IExpatriateVisitSummary>
        implements IExpatriateVisitSummary {
    
    /**
     * Parent expatriate and the route to the service used by getVisitType, so it must be non-null
     * whenever the type id is positive.
     */
    private final ExpatriateSummary _expatriate;
    private final String _subject;
    private final String _remarks;
    private final IMapPoint _location;
    private final String _address;
    
    private final int _visitTypeId;
    
    private final LocalDate _visitDate;
    private final LocalTime _visitTime;
    
    ExpatriateVisitSummary(ExpatriateSummary expatriate, int id, Timestamp ctime, Timestamp mtime, String subject, String remarks, String address, String city, String postCode, IGisPoint coordinates, int visitTypeId, LocalDate visitDate, LocalTime visitTime) {
        super(id, ctime, mtime);
        _expatriate = expatriate;
        _subject = subject;
        _remarks = remarks;
        _address = address;
        // A location is built only when the post code is one or more digits. Otherwise, including
        // for a null post code, it stays null while the raw address is still kept.
        if ((postCode != null) && (postCode.matches("\\d+"))) {
            _location = new MapPoint(address, city, Integer.parseInt(postCode), coordinates);
        }
        else {
            _location = null;
        }
        _visitTypeId = visitTypeId;
        _visitDate = visitDate;
        _visitTime = visitTime;
    }

    @Override
    public final ExpatriateSummary getExpatriate() {
        return _expatriate;
    }

    
    @Override
    public final String getSubject() {
        return _subject;
    }

    
    @Override
    public final String getRemarks() {
        return _remarks;
    }

    
    @Override
    public final IMapPoint getLocation() {
        return _location;
    }

    
    @Override
    public String getAddress() {
        return _address;
    }
    
    
    @Override
    public final IVisitType getVisitType() {
        // A type id of 0 or less returns null without touching the service. A positive id is
        // looked up through the expatriate's service on every call, with nothing cached here.
        return ((_visitTypeId > 0)
                ? _expatriate.getService().getVisitType(_visitTypeId)
                : null
        );
    }
    
    
    @Override
    public final LocalDate getVisitDate() {
        return _visitDate;
    }

    
    @Override
    public final LocalTime getVisitTime() {
        return _visitTime;
    }

}
