/*
 * Represents one option of a question, together with the cache that loads all options.
 * QuestionOption.Cache queries every option row with its translations gathered as JSON, and
 * createRecord turns each row into an immutable QuestionOption. An option keeps only its
 * question's id, and getQuestion resolves it through the survey service each time it is called.
 */
package fr.alnetix.com.sofime.reloc.app.survey;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.survey.IQuestion;
import fr.alnetix.com.sofime.reloc.api.survey.IQuestionOption;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class QuestionOption
	extends AbstractUpdatableRecord<IQuestionOption>
	implements IQuestionOption
{
	private final SurveyService _service;
	private final int _refQuestion;
	private final int _displayOrder;
	private final String _name;
	private final Map<Locale,String> _translations;
	private final boolean _archived;


	private QuestionOption(SurveyService service, int id, Timestamp ctime, Timestamp mtime, int refQuestion, int displayOrder, String name, Map<Locale, String> translations, boolean archived)
	{
		super(id, ctime, mtime);
		_service = service;
		_refQuestion = refQuestion;
		_displayOrder = displayOrder;
		_name = name;
		_translations = translations;
		_archived = archived;
	}


	@Override
	public int getQuestionId()
	{
		return _refQuestion;
	}


	@Override
	public IQuestion getQuestion()
	{
		// Goes through the service instead of holding a reference, so the result reflects what the
		// service's question lookup holds for this id at call time.
		return _service.getQuestion(_refQuestion);
	}


	@Override
	public int getDisplayOrder()
	{
		return _displayOrder;
	}


	@Override
	public String getName()
	{
		return _name;
	}


	@Override
	public String getGlobalText()
	{
		return _name;
	}


	@Override
	public Set<Locale> getTextLocales()
	{
		// Only locales that have a translation row appear here; getLocalText returns null for any
		// other locale.
		return _translations.keySet();
	}


	@Override
	public String getLocalText(Locale locale)
	{
		return _translations.get(locale);
	}


	@Override
	public boolean isArchived()
	{
		return _archived;
	}


	public static final class Cache
		extends AbstractUpdatableCache<IQuestionOption>
	{
		private final SurveyService _service;

		Cache(SurveyService service)
		{
			super(service::getDataSource, service::getLogger, "question_option");
			_service = service;
		}


		@Override
		protected String loadCacheSql()
		{
			// Rows come back ordered by id, not by display_order. The translations subquery yields
			// an empty JSON array when an option has no text rows.
			return "select\n"
				+ "qo.id, qo.ctime, qo.mtime, qo.ref_question, qo.display_order, qo.name, qo.is_archived=1 as archived,\n"
				+ "array_to_json(array( select json_build_object('code', locale_code, 'text', locale_text) from question_option_text where ref_option = qo.id )) as translations\n"
				+ "from " + _tableName + " qo\n"
				+ "order by qo.id";
		}


		@Override
		protected IQuestionOption createRecord(ResultSet row)
			throws SQLException
		{
			// Each column name here must match an alias in loadCacheSql; for example archived is
			// the alias of is_archived=1, so any flag other than 1 becomes false.
			return new QuestionOption(_service, row.getInt("id"), row.getTimestamp("ctime"), row.getTimestamp("mtime"), row.getInt("ref_question"),
				row.getInt("display_order"), row.getString("name"), DataAccess.deserializeTranslations(_service.getSharedJsonMapper(), row.getString("translations")),
				row.getBoolean("archived"));
		}


	}
}
