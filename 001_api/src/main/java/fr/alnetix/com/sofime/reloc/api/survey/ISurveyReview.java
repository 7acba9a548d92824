package fr.alnetix.com.sofime.reloc.api.survey;

import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;

/**
 * Remarks about the survey completed by a staff member.
 *
 */
public interface ISurveyReview extends IUpdatable {

    /**
     * Covers the whole respondent; remarks on one answer use IAnswerReview.
     */
    public ISurveyRespondent getRespondent();

    public IStaffUser getReviewer();

    public String getReviewText();
}
