/*
 * Holds one expat's per-survey state, such as the response id, the hide and lock flags with their
 * ids, the done and archived flags and the reviewer ids, as values fixed at construction.
 * Survey-level data (name, sections, texts, timestamps) is fetched from SurveyService on every
 * call. The lookup uses the row id passed to the superclass, which is the survey id. The expat
 * user is likewise resolved through the service from the stored expat id. The handle keeps no copy
 * of the survey, so it always reflects what the service returns at call time.
 */
package fr.alnetix.com.sofime.reloc.app.survey;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractRow;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.survey.ISurvey;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyHandle;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveySection;

import gnu.trove.TCollections;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public final class SurveyHandle extends AbstractRow implements ISurveyHandle
{
    private final SurveyService   _service;
    private final int             _expatId;
    private final int             _responseId;

    private final boolean         _hidden;
    private final int             _hideId;
    private final boolean         _locked;
    private final int             _lockId;
    private final boolean         _done;
    private final boolean         _initiallyLocked;
    private final boolean         _initiallyHidden;
    private final boolean         _sofimeFrontQuickAccess;
    private final boolean         _housing;
    private final boolean         _archived;
    /**
     * Staff ids for which hasRemarks answers true; never null, because the constructor substitutes
     * the shared empty set.
     */
    private final TIntSet         _reviewerIds;

    public SurveyHandle(SurveyService service, int surveyId, int expatId, int responseId, int[] reviewerIds,
                    boolean hidden, int hideId, boolean locked, int lockId,
                    boolean done, boolean initiallyLocked, boolean initiallyHidden,
                    boolean sofimeFrontQuickAccess, boolean housing, boolean archived)
    {
        super(surveyId);

        _service = service;
        _expatId = expatId;
        _responseId = responseId;

        _hidden = hidden;
        _hideId = hideId;
        _locked = locked;
        _lockId = lockId;
        _done = done;
        _initiallyLocked = initiallyLocked;
        _initiallyHidden = initiallyHidden;
        _sofimeFrontQuickAccess = sofimeFrontQuickAccess;
        _housing = housing;
        _archived = archived;
        // A null or empty array maps to DataAccess.EMPTY_INT_SET. Otherwise the ids are copied
        // into a hash set, so duplicates collapse and later writes to the caller's array have no
        // effect, and the set is wrapped read-only.
        _reviewerIds = reviewerIds != null && reviewerIds.length > 0 ? TCollections.unmodifiableSet(new TIntHashSet(reviewerIds)) : DataAccess.EMPTY_INT_SET;
    }

    /**
     * No caching: each delegating getter below does its own service lookup. A null survey fails
     * with a NullPointerException carrying the message "survey" rather than returning null to
     * callers.
     */
    private ISurvey getSurvey()
    {
        return Objects.requireNonNull(_service.getSurvey(getId()), "survey");
    }

    @Override
    public IExpatUser getExpatUser()
    {
        return _service.getExpatUser(_expatId);
    }

    @Override
    public int getResponseId()
    {
        return _responseId;
    }

    @Override
    public boolean hasResponse()
    {
        // Only a positive id counts as a stored response, so 0 or any negative value means the
        // expat has not answered yet.
        return _responseId > 0;
    }

    @Override
    public boolean hasRemarks(IStaffUser reviewer)
    {
        // A null reviewer throws instead of answering false. Membership is tested by staff id
        // alone, so two user objects with the same id give the same result.
        return _reviewerIds.contains(Objects.requireNonNull(reviewer, "reviewer").getId());
    }

    @Override
    public boolean isDone()
    {
        return _done;
    }

    @Override
    public boolean isInitiallyLocked()
    {
        return _initiallyLocked;
    }

    @Override
    public boolean isLocked()
    {
        return _locked;
    }

    @Override
    public int getLockId()
    {
        return _lockId;
    }

    @Override
    public boolean isInitiallyHidden()
    {
        return _initiallyHidden;
    }

    @Override
    public boolean isHidden()
    {
        return _hidden;
    }

    @Override
    public int getHideId()
    {
        return _hideId;
    }

    @Override
    public boolean isSofimeFrontQuickAccess()
    {
        return _sofimeFrontQuickAccess;
    }

    @Override
    public boolean isHousing()
    {
        return _housing;
    }

    @Override
    public List<ISurveySection> getSections()
    {
        return getSurvey().getSections();
    }

    @Override
    public ISurveySection getSection(int id)
    {
        return getSurvey().getSection(id);
    }

    @Override
    public boolean isArchived()
    {
        // The handle counts as archived if either the expat-level flag or the survey itself is
        // archived. When _archived is true the survey lookup is skipped by short-circuit
        // evaluation.
        return _archived || getSurvey().isArchived();
    }

    @Override
    public String getName()
    {
        return getSurvey().getName();
    }

    @Override
    public long getCreated()
    {
        return getSurvey().getCreated();
    }

    @Override
    public long getLastModified()
    {
        return getSurvey().getLastModified();
    }

    @Override
    public Set<Locale> getTextLocales()
    {
        return getSurvey().getTextLocales();
    }

    @Override
    public String getLocalText(Locale locale)
    {
        return getSurvey().getLocalText(locale);
    }

    @Override
    public String getGlobalText()
    {
        return getSurvey().getGlobalText();
    }

}
