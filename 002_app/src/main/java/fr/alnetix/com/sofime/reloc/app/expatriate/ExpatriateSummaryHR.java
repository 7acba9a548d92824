/*
 * Holds an HR view of an expatriate as an immutable record: names, relocation period, key dates
 * and two sets of service ids. Related objects are not stored. The client and the relocation
 * services are looked up through the ExpatriateService on every getter call, so results follow
 * whatever the service and its activator return at that moment. The id arrays are turned into
 * read-only int sets once in the constructor.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateSummaryHR;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationService;
import fr.alnetix.com.sofime.reloc.api.identity.IClient;

import gnu.trove.TCollections;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Albatros expatriate summary in HR.
 *
 * 
 */
public final class ExpatriateSummaryHR
        extends AbstractUpdatableRecord<IExpatriateSummaryHR>
        implements IExpatriateSummaryHR {
    
    /**
     * Entry point used by getClient and by the two service list getters. The constructor never
     * reads it, so it needs to be non-null only when a getter runs with a positive client id or a
     * non-empty id set.
     */
    private final ExpatriateService _service;
    
    private final int _clientId;
    private final String _surName;
    private final String _givenName;
    private final LocalDate _begins;
    private final LocalDate _ends;
    private final LocalDate _arrivalDate;
    private final LocalDate _visitDate;
    private final LocalDate _prefectureDate;
    private final LocalDate _consulateDate;
    private final TIntSet _taskCreatedServiceIds;
    private final TIntSet _taskShownInMyRelocationIds;
    
    
    
    public ExpatriateSummaryHR(
            ExpatriateService service,
            int id,
            Timestamp ctime,
            Timestamp mtime,
            int clientId,
            String surName,
            String givenName,
            LocalDate begins,
            LocalDate ends,
            LocalDate arrivalDate,
            LocalDate visitDate,
            LocalDate prefectureDate,
            LocalDate consulateDate,
            int[] taskCreatedServiceIds,
            int[] taskShownInMyRelocationIds
    )
    {
        super(id, ctime, mtime);

        _service = service;
        
        _clientId = clientId;
        _surName = surName;
        _givenName = givenName;
        _begins = begins;
        _ends = ends;
        _arrivalDate = arrivalDate;
        _visitDate = visitDate;
        _prefectureDate = prefectureDate;
        _consulateDate = consulateDate;
        
        // Null or empty arrays map to the shared DataAccess.EMPTY_INT_SET. Otherwise the ids are
        // copied into a hash set, which drops duplicates, and wrapped read-only.
        _taskCreatedServiceIds = (
                (taskCreatedServiceIds != null) 
                && (taskCreatedServiceIds.length > 0)
        )
        ? TCollections.unmodifiableSet(new TIntHashSet(taskCreatedServiceIds))
        : DataAccess.EMPTY_INT_SET
        ;
        _taskShownInMyRelocationIds = (
                (taskShownInMyRelocationIds != null) 
                && (taskShownInMyRelocationIds.length > 0)
        )
        ? TCollections.unmodifiableSet(new TIntHashSet(taskShownInMyRelocationIds))
        : DataAccess.EMPTY_INT_SET
        ;
    }
    
    
    @Override
    public IClient getClient() {
        // Returns null with no lookup when the client id is 0 or negative. Otherwise it asks the
        // activator's client directory for the id, and throws NullPointerException with message
        // "directory" if that directory is null.
        return hasClientReference() ? (
                Objects.requireNonNull(_service.getActivator().getClientDirectory(), "directory")
                        .getClient(_clientId)
        ) : null;
    }
    
    @Override
    public boolean hasClientReference() {
        // Any positive id counts as a reference; 0 and negative ids mean none.
        return _clientId > 0;
    }

    @Override
    public String getSurName() {
        return _surName;
    }

    @Override
    public String getGivenName() {
        return _givenName;
    }

    @Override
    public String getCommonName() {
        // Delegates to the static getCommonName reached through ExpatriateSummary, passing this
        // record.
        return ExpatriateSummary.getCommonName(this);
    }

    
    @Override
    public LocalDate getRelocationBegins() {
        return _begins;
    }

    @Override
    public LocalDate getRelocationEnds() {
        return _ends;
    }


    @Override
    public LocalDate getVisitDate() {
        return _visitDate;
    }


    @Override
    public LocalDate getArrivalDate() {
        return _arrivalDate;
    }


    @Override
    public LocalDate getPrefectureDate() {
        return _prefectureDate;
    }


    @Override
    public LocalDate getConsulateDate() {
        return _consulateDate;
    }


    /**
     * Builds a fresh list on each call by resolving every stored id through the service. Ids that
     * resolve to null are skipped, so stored ids {3, 8} with 8 unknown give a one-element list.
     * Order follows the hash set's iteration, not the input array.
     */
    @Override
    public List<IRelocationService> getTaskCreatedServices() {
        if (_taskCreatedServiceIds.isEmpty()) {
            // The empty case returns the shared immutable empty list, while the filled case
            // returns a new ArrayList the caller may change.
            return Collections.emptyList();
        }
        
        List<IRelocationService> list = new ArrayList<>(_taskCreatedServiceIds.size());
        TIntIterator it = _taskCreatedServiceIds.iterator();
        while (it.hasNext()) {
            IRelocationService svc = _service.getService(it.next());
            if (svc != null) {
                list.add(svc);
            }
        }
                
        return list;
    }


    /**
     * Same lookup and null skipping as getTaskCreatedServices, over the other id set.
     */
    @Override
    public List<IRelocationService> getTaskShownInMyRelocation() {
        if (_taskShownInMyRelocationIds.isEmpty()) {
            return Collections.emptyList();
        }
        
        List<IRelocationService> list = new ArrayList<>(_taskShownInMyRelocationIds.size());
        TIntIterator it = _taskShownInMyRelocationIds.iterator();
        while (it.hasNext()) {
            IRelocationService svc = _service.getService(it.next());
            if (svc != null) {
                list.add(svc);
            }
        }
                
        return list;
    }
    
}
