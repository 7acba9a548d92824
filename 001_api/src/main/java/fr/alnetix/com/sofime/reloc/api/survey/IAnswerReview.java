package fr.alnetix.com.sofime.reloc.api.survey;

import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;

/**
 * Remarks about an answer to the survey completed by a staff member.
 *
 */
public interface IAnswerReview extends IUpdatable {

    /**
     * A review is tied to one answer and to one reviewing staff member.
     */
    public ISurveyAnswer getAnswer();

    public IStaffUser getReviewer();

    public String getReviewText();

}
