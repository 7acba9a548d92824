/*
 * An answer ties a survey question to a respondent and holds its value as text, a date, an int or
 * a list of choices. Check the matching isAnswer flag before reading a getter, and read staff
 * remarks through getAnswerReviews.
 */
package fr.alnetix.com.sofime.reloc.api.survey;

import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;

import java.time.LocalDate;
import java.util.List;

/**
 * A question is asked to an {@link IExpatriate expat} responds.
 *
 */
public interface ISurveyAnswer extends IUpdatable {

    public ISurveyQuestion getSurveyQuestion();

    public ISurveyRespondent getSurveyRespondent();

    public boolean isAnswerText();

    public String getAnswerText();

    public boolean isAnswerDate();

    public LocalDate getAnswerDate();

    public boolean isAnswerInt();

    public Integer getAnswerInt();

    public boolean isAnswerChoice();

    public List<ISurveyChoice> getAnswerChoices();

    public List<IAnswerReview> getAnswerReviews();
}
