/*
 * Records one selection within a choice answer: either a reference to a question option or a
 * free-text "other" entry, told apart by the isOtherChoice flag. The option is looked up through
 * the service only when it is requested.
 */
package fr.alnetix.com.sofime.reloc.app.survey;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.survey.IQuestionOption;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyChoice;

import java.sql.Timestamp;
import java.util.Objects;

public final class SurveyChoice
	extends AbstractUpdatableRecord<ISurveyChoice>
	implements ISurveyChoice
{
	private final SurveyService _service;
	private final int _answerId;
	private final int _optionId;
	private final boolean _isOtherChoice;
	private final String _otherText;


	public SurveyChoice(SurveyService service, int id, Timestamp ctime, Timestamp mtime, int answerId, int optionId, boolean isOtherChoice, String otherText)
	{
		super(id, ctime, mtime);
		_service = service;
		_answerId = answerId;
		_optionId = optionId;
		_isOtherChoice = isOtherChoice;
		_otherText = otherText;
	}


	int getAnswerId()
	{
		return _answerId;
	}


	public int getOptionId()
	{
		return _optionId;
	}


	@Override
	public IQuestionOption getOption()
	{
		// An option id below 1 counts as an other choice even when the flag is false, so ids 0 or
		// -3 throw here. A positive id that the service can't resolve raises a
		// NullPointerException with the message "option:" followed by the id.
		if (_isOtherChoice || _optionId < 1)
			throw new UnsupportedOperationException("other");
		return Objects.requireNonNull(_service.getQuestionOption(_optionId), ("option:" + _optionId));
	}


	@Override
	public boolean isOtherChoice()
	{
		return _isOtherChoice;
	}


	@Override
	public String getOtherText()
	{
		// Free text is exposed only for other choices; for a regular option the exception message
		// names the option id.
		if (!_isOtherChoice)
			throw new UnsupportedOperationException("option:" + _optionId);
		return _otherText;
	}
}
