/*
 * Immutable review attached to a survey answer. It stores only the answer id, the staff id and the
 * remark text. It resolves the answer through the owning respondent and the reviewer through the
 * survey service on each call, so both getters return whatever those lookups hold at that moment.
 */
package fr.alnetix.com.sofime.reloc.app.survey;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.survey.IAnswerReview;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyAnswer;

import java.sql.Timestamp;

public final class AnswerReview
	extends AbstractUpdatableRecord<IAnswerReview>
	implements IAnswerReview
{
	private final SurveyService _service;
	private final SurveyRespondent _respondent;
	private final int _answerId;
	private final int _staffId;
	private final String _remarks;


	public AnswerReview(SurveyService service, SurveyRespondent respondent, int id, Timestamp ctime, Timestamp mtime, int answerId, int staffId, String remarks)
	{
		super(id, ctime, mtime);
		_service = service;
		_respondent = respondent;
		_answerId = answerId;
		_staffId = staffId;
		_remarks = remarks;
	}


	/**
	 * Gives code in this package the raw answer id without the respondent lookup that getAnswer
	 * performs.
	 */
	int getAnswerId()
	{
		return _answerId;
	}


	@Override
	public ISurveyAnswer getAnswer()
	{
		return _respondent.getAnswer(_answerId);
	}


	@Override
	public IStaffUser getReviewer()
	{
		// Looks the reviewer up through the service on every call; no reference to the staff user
		// is kept.
		return _service.getStaffUser(_staffId);
	}


	@Override
	public String getReviewText()
	{
		return _remarks;
	}
}
