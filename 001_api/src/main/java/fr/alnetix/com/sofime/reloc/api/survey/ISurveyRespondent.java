package fr.alnetix.com.sofime.reloc.api.survey;

import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;

import java.util.List;

/**
 * An {@link IExpatriate expt} to be associated with a {@link ISurvey} template.
 *
 */
public interface ISurveyRespondent extends IUpdatable {

    /**
     * @return true if all answers to mandatory questions have been provided.
     */
    public boolean hasMandatoryAnswers();

    /**
     * @return true if the survey is flagged terminated
     */
    public boolean isDone();

    /**
     * The expatriate who owns these answers and reviews.
     */
    public IExpatUser getRespondent();

    public ISurvey getSurvey();

    /**
     * Staff reviews of the whole response. Remarks on single answers are found on each
     * ISurveyAnswer instead.
     */
    public List<ISurveyReview> getReviews();

    /**
     *
     * @return the list of submitted answers
     */
    public List<ISurveyAnswer> getAnswers();

    /**
     * Filtered {@link #getAnswers answers} list for this {@link IQuestion question}.
     * @param question
     * @return the list of answers pertaining to the designated question.
     */
    public List<ISurveyAnswer> getAnswers(IQuestion question);

    /**
     * A locked respondent has been asked to review his answers (end of response).
     * Answer edition is disabled until the user clicked on "Edit".
     * @return true if the survey is locked
     */
    public boolean isLocked();

    /**
     * @return true if the survey should not be displayed
     */
    public boolean isHidden();
}
