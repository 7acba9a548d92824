/*
 * Holds a flat HR view of one visit as an immutable record. The expatriate and the client are kept
 * only as ids, not as linked objects. The visit type, schedule, subject and status flags are read
 * back by plain getters.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateVisitHR;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Locale;

/**
 * Expatriate visit - HR instance
 * 
 */
public final class ExpatriateVisitHR
        extends AbstractUpdatableRecord<IExpatriateVisitHR>
        implements IExpatriateVisitHR {
    
    private final int _expatId;
    private final int _clientId;
    private final int _visitTypeId;
    private final LocalDate _visitDate;
    private final LocalTime _visitTime;
    private final String _subject;
    private final boolean _cancelled;
    private final boolean _completed;
    
    
    
    /**
     * All values are stored as given, with no null or range checks on the ids.
     */
    ExpatriateVisitHR(
            int id, Timestamp ctime, Timestamp mtime,
            int expatId,
            int clientId,
            int visitTypeId,
            String subject,
            LocalDate visitDate, 
            LocalTime visitTime,
            boolean cancelled,
            boolean completed
    ) {
        super(id, ctime, mtime);
        
        _expatId = expatId;
        _clientId = clientId;
        _visitTypeId  =visitTypeId;
        _visitDate = visitDate;
        _visitTime = visitTime;
        _subject = subject;
        _cancelled = cancelled;
        _completed = completed;
    }


    @Override
    public String toString() {
        // Locale.ROOT keeps the output independent of the default locale. Id 12, no visit date,
        // expatriate 5 and visit type 3 give "[12] null, expat(5), visit_type(3)".
        return String.format(Locale.ROOT, "[%d] %s, expat(%d), visit_type(%d)",
                this.getId(),
                this.getVisitDate(),
                this.getExpatriateId(),
                this.getVisitTypeId()
        );
    }
    
    /**
     * Returns the raw expatriate id; no expatriate object is resolved from it.
     */
    public int getExpatriateId() {
        return _expatId;
    }

    @Override
    public int getClientId() {
        return _clientId;
    }

    @Override
    public int getVisitTypeId() {
        return _visitTypeId;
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
    public final String getSubject() {
        return _subject;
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
