/*
 * Extends the visit summary with status, supplier, contact and transport fields, plus a list of
 * visited places filled after construction. Places are appended through the package-private
 * addPlace. getPlaces hands out a read-only view of that same list, so callers see places added
 * later.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateVisit;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateVisitPlace;
import fr.alnetix.com.sofime.reloc.api.location.IGisPoint;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Expatriate visit, with its visited places.
 *
 */
public final class ExpatriateVisit
        extends ExpatriateVisitSummary
        implements IExpatriateVisit{

    private final List<IExpatriateVisitPlace> _placesData;
    private final List<IExpatriateVisitPlace> _placesView;
    
    private final boolean _cancelled;
    private final boolean _completed;
    private final int _supplierId;
    private final String _contactTel;
    private final int _refTransportation;
    
    ExpatriateVisit(ExpatriateSummary expatriate,
            int id, Timestamp ctime, Timestamp mtime,
            String subject, 
            String remarks,
            String address,
            String city,
            String postcode,
            IGisPoint coordinates,
            int visitTypeId,
            int supplierId,
            LocalDate visitDate, 
            LocalTime visitTime,
            boolean cancelled,
            boolean completed,
            String contactTel,
            int refTransportation
    ) {
        super(
            expatriate, id, ctime, mtime,
            subject, remarks, address, city, postcode, coordinates, visitTypeId,
            visitDate, visitTime
        );
        // Backing list owned by this object; 8 is only the starting capacity, not a limit.
        _placesData = new ArrayList<>(8);
        // The view wraps the backing list instead of copying it. It stays current as addPlace adds
        // entries and rejects changes made through it.
        _placesView = Collections.unmodifiableList(_placesData);
        
        _cancelled = cancelled;
        _completed = completed;
        _supplierId = supplierId;
        _contactTel = contactTel;
        _refTransportation = refTransportation;
    }
    
    @Override
    public List<IExpatriateVisitPlace> getPlaces() {
        return _placesView;
    }
    
    /**
     * Synchronized so concurrent adds cannot interleave the contains check and the add. A null is
     * ignored, and a place already present per contains, which uses equals, is not added twice.
     * The list therefore keeps insertion order with no duplicates.
     */
    synchronized void addPlace(ExpatriateVisitPlace p) {
        if (
            (p != null)
            && (_placesData.contains(p) == false)
        ) {
            _placesData.add(p);
        }
    }

    @Override
    public boolean isCancelled() {
        return _cancelled;
    }
    
    @Override
    public boolean isCompleted() {
        return _completed;
    }

    @Override
    public int getSupplierId() {
        return _supplierId;
    }

    @Override
    public String getContactTel() {
        return _contactTel;
    }

    @Override
    public int getRefTransportation() {
        return _refTransportation;
    }


}
