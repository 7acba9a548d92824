/*
 * Builds an immutable expatriate summary on top of the fields passed up to Expatriate, adding two
 * survey id sets and a group of housing search preferences. The constructor turns the id arrays
 * into read-only int sets once, and the public counts report their sizes. The housing flags are
 * copied unchanged and read back by plain getters. All fields are final, so nothing changes after
 * construction.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateSummary;

import gnu.trove.TCollections;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.sql.Timestamp;
import java.time.LocalDate;

/**
 * Albatros expatriate in his suitcase.
 * Expatriate related entity embedded informations.
 *
 */
public class ExpatriateSummary
        extends Expatriate
        implements IExpatriateSummary {
    
    /**
     * Read-only set of hidden survey ids; never null, since a null or empty input array maps to
     * the shared empty set.
     */
    private final TIntSet _hiddenSurveyIds;
    private final TIntSet _lockedSurveyIds;
    
    // SUMMARY ONLY
    private final boolean _housingSearchFurniture;
    private final boolean _housingSearchNofurniture;
    private final boolean _housingSearchParisCenter;
    private final boolean _housingSearchParisNorth;
    private final boolean _housingSearchParisSouth;
    private final boolean _housingSearchParisWest;
    private final boolean _housingSearchParisEast;
    private final boolean _housingSearchSuburbWest;
    private final boolean _housingSearchNeuillyBoulogne;
    private final boolean _housingSearchOtherSuburbs;
    
    /**
     * The ExpatriateService and the base fields go straight to the Expatriate constructor; only
     * the survey arrays and the housing flags are handled here.
     */
    ExpatriateSummary(
            ExpatriateService service, 
            int id, 
            Timestamp ctime, 
            Timestamp mtime,
            int clientId, 
            int relocationStatusId, 
            String surName, 
            String givenName, 
            LocalDate begins,
            LocalDate ends,
            LocalDate arrivalDate,
            LocalDate visitDate,
            int[] hiddenSurveyIds,
            int[] lockedSurveyIds,
            
            boolean housingSearchFurniture,
            boolean housingSearchNofurniture,
            boolean housingSearchParisCenter,
            boolean housingSearchParisNorth,
            boolean housingSearchParisSouth,
            boolean housingSearchParisWest,
            boolean housingSearchParisEast,
            boolean housingSearchSuburbWest,
            boolean housingSearchNeuillyBoulogne,
            boolean housingSearchOtherSuburbs            
     ) {
        super(
                service, id, ctime, mtime, clientId, relocationStatusId, 
                surName, givenName, 
                begins, ends, arrivalDate, visitDate
        );
        
        // A null or zero-length array skips allocation and reuses DataAccess.EMPTY_INT_SET.
        // Otherwise the elements are copied into a hash set, so duplicates collapse and later
        // edits to the caller's array are not seen; input {4, 4, 9} gives a set of size 2.
        _hiddenSurveyIds = (
                (hiddenSurveyIds != null) 
                && (hiddenSurveyIds.length > 0)
        )
        ? TCollections.unmodifiableSet(new TIntHashSet(hiddenSurveyIds))
        : DataAccess.EMPTY_INT_SET
        ;
        _lockedSurveyIds = (
                (lockedSurveyIds != null) 
                && (lockedSurveyIds.length > 0)
        )
        ? TCollections.unmodifiableSet(new TIntHashSet(lockedSurveyIds))
        : DataAccess.EMPTY_INT_SET
        ;

        
        // The ten housing flags are independent values stored as given, so furnished and
        // unfurnished, or several zones, may all be true at once.
        _housingSearchFurniture = housingSearchFurniture;
        _housingSearchNofurniture = housingSearchNofurniture;
        _housingSearchParisCenter = housingSearchParisCenter;
        _housingSearchParisNorth = housingSearchParisNorth;
        _housingSearchParisSouth = housingSearchParisSouth;
        _housingSearchParisWest = housingSearchParisWest;
        _housingSearchParisEast = housingSearchParisEast;
        _housingSearchSuburbWest = housingSearchSuburbWest;
        _housingSearchNeuillyBoulogne = housingSearchNeuillyBoulogne;
        _housingSearchOtherSuburbs = housingSearchOtherSuburbs;
        
    }
    
    /**
     * Counts distinct ids, so it can be smaller than the length of the array given to the
     * constructor, and it is 0 for a null array.
     */
    @Override
    public final int getHiddenSurveyCount() {
        return _hiddenSurveyIds.size();
    }

    @Override
    public final int getLockedSurveyCount() {
        return _lockedSurveyIds.size();
    }

    @Override
    public boolean housingSearchFurniture() {
        return _housingSearchFurniture;
    }

    @Override
    public boolean housingSearchNofurniture() {
        return _housingSearchNofurniture;
    }

    @Override
    public boolean housingSearchParisCenter() {
        return _housingSearchParisCenter;
    }

    @Override
    public boolean housingSearchParisNorth() {
        return _housingSearchParisNorth;
    }

    @Override
    public boolean housingSearchParisSouth() {
        return _housingSearchParisSouth;
    }

    @Override
    public boolean housingSearchParisWest() {
        return _housingSearchParisWest;
    }

    @Override
    public boolean housingSearchParisEast() {
        return _housingSearchParisEast;
    }

    @Override
    public boolean housingSearchSuburbWest() {
        return _housingSearchSuburbWest;
    }

    @Override
    public boolean housingSearchNeuillyBoulogne() {
        return _housingSearchNeuillyBoulogne;
    }

    @Override
    public boolean housingSearchOtherSuburbs() {
        return _housingSearchOtherSuburbs;
    }

}
