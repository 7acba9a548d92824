/*
 * Holds one staff user's free-text review of one respondent's survey. The owning SurveyRespondent
 * object is kept directly and returned as is. The reviewer is resolved through the service from
 * the stored id on each call.
 */
package fr.alnetix.com.sofime.reloc.app.survey;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyRespondent;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyReview;

import java.sql.Timestamp;

public final class SurveyReview extends AbstractUpdatableRecord<ISurveyReview> implements ISurveyReview
{
    private final SurveyService   _service;
    /**
     * The concrete respondent type ties each review to an object built in this package rather than
     * to any ISurveyRespondent.
     */
    private final SurveyRespondent _respondent;
    private final int             _reviewerId;
    private final String          _reviewText;

    public SurveyReview(SurveyService service, SurveyRespondent respondent, int id, Timestamp ctime, Timestamp mtime, int reviewerId, String reviewText)
    {
        super(id, ctime, mtime);

        _service = service;
        _respondent = respondent;
        _reviewerId = reviewerId;
        _reviewText = reviewText;
    }

    @Override
    public ISurveyRespondent getRespondent()
    {
        return _respondent;
    }

    @Override
    public IStaffUser getReviewer()
    {
        // The reviewer is resolved on each call, so a cached user is never held by the review.
        return _service.getStaffUser(_reviewerId);
    }

    @Override
    public String getReviewText()
    {
        return this._reviewText;
    }

}
