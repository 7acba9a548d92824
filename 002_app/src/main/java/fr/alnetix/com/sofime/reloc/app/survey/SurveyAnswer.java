/*
 * Holds one respondent's answer to a survey question and exposes the value that suits the
 * question's type. The answer has text, date and integer slots, but each typed getter first
 * resolves the question through the service and throws UnsupportedOperationException when the type
 * doesn't match. Choices and reviews are not stored here; they are fetched from the owning
 * respondent by this answer's id.
 */
package fr.alnetix.com.sofime.reloc.app.survey;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.survey.IAnswerReview;
import fr.alnetix.com.sofime.reloc.api.survey.IQuestion;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyAnswer;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyChoice;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyQuestion;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyRespondent;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.EnumSet;
import java.util.List;

public final class SurveyAnswer
	extends AbstractUpdatableRecord<ISurveyAnswer>
	implements ISurveyAnswer
{
	private final SurveyService _service;
	private final SurveyRespondent _respondent;
	private final int _surveyQuestionId;
	private final String _answerText;
	private final LocalDate _answerDate;
	private final Integer _answerInt;


	public SurveyAnswer(SurveyService service, SurveyRespondent respondent, int id, Timestamp ctime, Timestamp mtime, int surveyQuestionId, String answerText,
		LocalDate answerDate, Integer answerInt)
	{
		super(id, ctime, mtime);
		_service = service;
		_respondent = respondent;
		_surveyQuestionId = surveyQuestionId;
		_answerText = answerText;
		_answerDate = answerDate;
		_answerInt = answerInt;
	}


	@Override
	public ISurveyQuestion getSurveyQuestion()
	{
		return _service.getSurveyQuestion(_surveyQuestionId);
	}


	@Override
	public ISurveyRespondent getSurveyRespondent()
	{
		return _respondent;
	}


	/**
	 * Resolves the type afresh on each call, first the survey question and then its question, and
	 * throws with the type's value string as the message when the type is outside the allowed set.
	 */
	private void checkQuestionType(EnumSet<IQuestion.QuestionType> set)
	{
		final IQuestion.QuestionType qt = getSurveyQuestion().getQuestion().getQuestionType();
		if (!set.contains(qt))
			throw new UnsupportedOperationException(qt.value());
	}


	@Override
	public boolean isAnswerText()
	{
		// The isAnswer predicates mirror the getters' type checks, so a caller can test before
		// reading; for example TextArea makes isAnswerText true and getAnswerDate throw.
		final IQuestion.QuestionType qt = getSurveyQuestion().getQuestion().getQuestionType();
		switch (qt)
		{
			case TextField:
			case TextArea:
				return true;
			default:
				return false;
		}
	}


	@Override
	public boolean isAnswerDate()
	{
		final IQuestion.QuestionType qt = getSurveyQuestion().getQuestion().getQuestionType();
		return IQuestion.QuestionType.DateField==qt;
	}


	@Override
	public boolean isAnswerInt()
	{
		final IQuestion.QuestionType qt = getSurveyQuestion().getQuestion().getQuestionType();
		return IQuestion.QuestionType.IntField==qt;
	}


	@Override
	public boolean isAnswerChoice()
	{
		final IQuestion.QuestionType qt = getSurveyQuestion().getQuestion().getQuestionType();
		switch (qt)
		{
			case Radio:
			case Checkbox:
				return true;
			default:
				return false;
		}
	}


	@Override
	public String getAnswerText()
	{
		// Only the slot that matches the question type can be read; no getter returns the other
		// slots.
		checkQuestionType(EnumSet.of(IQuestion.QuestionType.TextField, IQuestion.QuestionType.TextArea));
		return _answerText;
	}


	@Override
	public LocalDate getAnswerDate()
	{
		checkQuestionType(EnumSet.of(IQuestion.QuestionType.DateField));
		return _answerDate;
	}


	@Override
	public Integer getAnswerInt()
	{
		checkQuestionType(EnumSet.of(IQuestion.QuestionType.IntField));
		return _answerInt;
	}


	@Override
	public List<ISurveyChoice> getAnswerChoices()
	{
		checkQuestionType(EnumSet.of(IQuestion.QuestionType.Radio, IQuestion.QuestionType.Checkbox));
		// The respondent keeps choices keyed by answer id; _id is this record's own id from the
		// base class.
		return _respondent.getAnswerChoices(_id);
	}


	@Override
	public List<IAnswerReview> getAnswerReviews()
	{
		// Has no type check, unlike the value getters, so reviews can be read for any question
		// type.
		return _respondent.getAnswerReviews(_id);
	}

}
